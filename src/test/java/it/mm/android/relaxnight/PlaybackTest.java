/*
 * Exercises night-sound playback end to end under Robolectric. It covers the play/stop button, the
 * audio-focus request through the shadow AudioManager, and the choice between ExoSoundPlayer and
 * LoopMediaPlayer. It also covers the volume sliders and keys, pause and resume from the toolbar,
 * notification actions and a noisy-audio broadcast, and stopping from the notification. Helpers
 * find the player for the page shown in the ViewPager and read the first posted notification.
 * MainActivity.soundsService and serviceBound are static and shared between the activity and each
 * test, so tearDown idles pending work and destroys the service.
 */
package it.mm.android.relaxnight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.Player;

import it.mm.android.relaxnight.audio.ExoSoundPlayer;
import it.mm.android.relaxnight.audio.LoopMediaPlayer;
import it.mm.android.relaxnight.audio.NotificationBroadcastReceiver;
import it.mm.android.relaxnight.audio.SoundPlayer;
import it.mm.android.relaxnight.audio.SoundsService;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
  private MainActivity a;

  /**
   * Reads a private field declared on ExoSoundPlayer by reflection. Field.get throws
   * IllegalArgumentException for a player of any other class, so it only works on ExoSoundPlayer
   * instances.
   */
  static Object field(SoundPlayer p, String name) throws Exception {
    Field f = ExoSoundPlayer.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(p);
  }

  /**
   * Play state is read from the player's play-when-ready flag rather than from the service,
   * because focus loss silences output without marking the service paused.
   */
  static boolean playing(SoundPlayer p) throws Exception {
    return ((Player) field(p, "player")).getPlayWhenReady();
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void tapPlay() {
    a.findViewById(R.id.btnPlayStop).performClick();
    idle();
  }

  private SoundPlayer player() {
    // Pager positions wrap modulo 14 into the SoundIds array; for example, item 15 maps to index
    // 1. The id at that index keys the service's player map, and null means that page has no
    // player.
    int i = ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem() % 14;
    return MainActivity.soundsService.getPlayers().get(SoundIds.getSoundIds()[i]);
  }

  private Notification notification() {
    Notification[] all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getAllNotifications().toArray(new Notification[0]);
    // Returns null when nothing is posted, which the stop assertions rely on; only the first
    // notification is ever examined.
    return all.length == 0 ? null : all[0];
  }

  private void notificationAction(int i) {
    // Takes the Intent saved in the action's PendingIntent and checks that it targets
    // NotificationBroadcastReceiver. It then hands the Intent straight to a new receiver instead
    // of sending the PendingIntent.
    Intent intent = shadowOf(notification().actions[i].actionIntent).getSavedIntent();
    assertEquals(NotificationBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
    new NotificationBroadcastReceiver().onReceive(app, intent);
    idle();
  }

  private int visibility(int id) {
    return a.findViewById(id).getVisibility();
  }

  @After
  public void tearDown() {
    // Idles first so queued work finishes against the live service, then destroys the service so
    // no players or notification carry over.
    idle();
    MainActivity.soundsService.onDestroy();
  }

  /** Job 4: play/stop the night sound, the no-service toast, and a denied focus that plays nothing. */
  @Test
  public void playStopNight() throws Exception {
    a = (MainActivity) AppStart.launch();
    // With serviceBound false, a tap must only show the no-service toast and must create no
    // player.
    MainActivity.serviceBound = false;
    tapPlay();
    assertEquals(a.getString(R.string.error_no_service), ShadowToast.getTextOfLatestToast());
    assertEquals(0, MainActivity.soundsService.getPlayers().size());
    MainActivity.serviceBound = true;
    // The shadow answers only the next focus request with the given result. A failed request shows
    // the focus error and plays nothing, while the granted one below goes on to play.
    shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    tapPlay();
    assertEquals(a.getString(R.string.error_focus), ShadowToast.getTextOfLatestToast());
    shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    tapPlay();
    // Playback asks for AUDIOFOCUS_GAIN, and a fresh player starts at volume 50 before any slider
    // moves.
    assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(am).getLastAudioFocusRequest().durationHint);
    assertTrue(player() instanceof ExoSoundPlayer);
    assertEquals(50, player().getVolume());
    Notification n = notification();
    assertEquals(a.getString(R.string.label_action_pause), n.actions[0].title.toString());
    assertEquals(a.getString(R.string.label_action_stop), n.actions[1].title.toString());
    assertEquals(View.VISIBLE, visibility(R.id.backgroundNightVolume));
    assertEquals(View.GONE, visibility(R.id.tvMsgPowerSaving));
    // A second tap stops playback: the players are cleared, the notification is removed, and the
    // focus listener abandoned is the same one that requested focus.
    tapPlay();
    assertEquals(0, MainActivity.soundsService.getPlayers().size());
    assertNull(notification());
    assertEquals(View.GONE, visibility(R.id.backgroundNightVolume));
    assertSame(shadowOf(am).getLastAudioFocusRequest().listener, shadowOf(am).getLastAbandonedAudioFocusListener());
  }

  /** Job 4: power saving plays through LoopMediaPlayer and shows its notice. */
  @Test
  public void playPowerSaving() throws Exception {
    // commit writes synchronously, so the flag is stored before launch reads it.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("power_saving", true).commit();
    a = (MainActivity) AppStart.launch();
    tapPlay();
    assertTrue(player() instanceof LoopMediaPlayer);
    assertEquals(View.VISIBLE, visibility(R.id.tvMsgPowerSaving));
  }

  /** Job 5: the night volume slider sets the current player's volume. */
  @Test
  public void nightVolume() throws Exception {
    a = (MainActivity) AppStart.launch();
    tapPlay();
    ((SeekBar) a.findViewById(R.id.sbVolumeNight)).setProgress(20);
    assertEquals(20, player().getVolume());
  }

  /** Job 6: device volume slider and keys, bounded at 0 and max. */
  @Test
  public void deviceVolume() {
    a = (MainActivity) AppStart.launch();
    SeekBar sb = a.findViewById(R.id.sbVolumeDevice);
    // The maximum comes from the shadow AudioManager, so the bounds checked below follow whatever
    // range the stream has.
    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    sb.setProgress(max);
    assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    // Volume up at the maximum leaves the volume at the maximum, each volume down lowers it by
    // exactly one, and at 0 it stays at 0.
    a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
    a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
    assertEquals(max - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    sb.setProgress(0);
    a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
    assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  /** Job 7: pause/resume from the toolbar, the notification and unplugged headphones. */
  @Test
  public void pauseResume() throws Exception {
    a = (MainActivity) AppStart.launch();
    tapPlay();
    // The toolbar item toggles playback. The first selection pauses and relabels the
    // notification's first action to play, and the second selection resumes.
    MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_pause_play);
    a.onOptionsItemSelected(item);
    assertTrue(MainActivity.soundsService.isPaused());
    assertFalse(playing(player()));
    assertEquals(a.getString(R.string.label_action_play), notification().actions[0].title.toString());
    a.onOptionsItemSelected(item);
    assertFalse(MainActivity.soundsService.isPaused());
    assertTrue(playing(player()));
    // Notification action 0 toggles pause the same way; action 1 is stop, exercised in
    // stopFromNotification.
    notificationAction(0);
    assertTrue(MainActivity.soundsService.isPaused());
    notificationAction(0);
    assertFalse(MainActivity.soundsService.isPaused());
    // A noisy-audio broadcast, as sent when the audio output is disconnected, must leave the
    // service paused.
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    idle();
    assertTrue(MainActivity.soundsService.isPaused());
  }

  /** Job 7: audio focus loss and gain. */
  @Test
  public void audioFocus() throws Exception {
    a = (MainActivity) AppStart.launch();
    tapPlay();
    AudioManager.OnAudioFocusChangeListener l = shadowOf(am).getLastAudioFocusRequest().listener;
    // A transient loss silences the player without setting the service's paused state, so playback
    // can resume when focus returns.
    l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertFalse(playing(player()));
    assertFalse(MainActivity.soundsService.isPaused());
    // Tapping during the transient loss shows the focus error and keeps the player rather than
    // stopping it.
    tapPlay();
    assertEquals(a.getString(R.string.error_focus), ShadowToast.getTextOfLatestToast());
    assertNotNull(player());
    // Regaining focus restarts the same player. A permanent loss afterwards shows the audio-focus
    // message.
    l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(playing(player()));
    l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertEquals(View.VISIBLE, visibility(R.id.tvMsgAudiofocus));
  }

  /** Job 8: the notification's Stop releases resources and finishes. */
  @Test
  public void stopFromNotification() throws Exception {
    a = (MainActivity) AppStart.launch();
    tapPlay();
    // Stop records one unbound connection, clears serviceBound, saves the night volume and last
    // sound id to default preferences, and finishes the activity.
    notificationAction(1);
    assertFalse(MainActivity.serviceBound);
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    assertTrue(prefs.contains("night_volume") && prefs.contains("last_sound_id"));
    assertTrue(a.isFinishing());
  }
}
