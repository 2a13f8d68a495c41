/*
 * End-to-end Robolectric tests of the main screen, plus static helpers that other test classes
 * import. The helpers find the visible page, read an ImageView's resource id, select drawer items,
 * click dialog buttons and consume toasts. Helpers that act on the UI then idle the main looper,
 * so posted work, dialogs and toasts exist before assertions run. Tests share state through
 * SharedPreferences and MainActivity's static fields, so the order of steps within a test matters.
 */
package it.mm.android.relaxnight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static String[] titles() {
    return app().getResources().getStringArray(R.array.night_title_array);
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app());
  }

  /**
   * Two rounds of one simulated second plus a full draw into an off-screen bitmap. Work posted
   * during the first draw gets its own second of looper time and another draw.
   */
  static void frame(MainActivity a) {
    for (int i = 0; i < 2; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      View d = a.getWindow().getDecorView();
      d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
    }
  }

  /**
   * The visible page is the child whose left edge equals the pager's scroll offset. Returns null
   * when no child lines up, for example part way through a scroll.
   */
  static View page(MainActivity a) {
    ViewPager p = a.findViewById(R.id.viewPager);
    for (int i = 0; i < p.getChildCount(); i++) {
      if (p.getChildAt(i).getLeft() == p.getScrollX()) {
        return p.getChildAt(i);
      }
    }
    return null;
  }

  static CharSequence title(MainActivity a) {
    return ((TextView) page(a).findViewById(R.id.pageTitle)).getText();
  }

  /**
   * Robolectric records the resource id a drawable was created from, which is compared against
   * R.drawable values.
   */
  static int res(View image) {
    return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
  }

  /**
   * Calls the activity's listener directly with the menu item instead of tapping the drawer.
   */
  static void nav(MainActivity a, int id) {
    a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id));
    shadowOf(Looper.getMainLooper()).idle();
  }

  static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static ListView list() {
    return dialog().findViewById(R.id.list_sounds);
  }

  static void click(AlertDialog d, int button) {
    d.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Reset after reading, so a later call returns null unless a new toast appears, never the same
   * text again.
   */
  static String toast() {
    String text = ShadowToast.getTextOfLatestToast();
    ShadowToast.reset();
    return text;
  }

  /**
   * Drags by 60% of the width times pages: leftwards for positive pages (next sound) and
   * rightwards for negative ones. From sound 0, pages = -1 wraps to sound 13, as browse() checks.
   */
  private static void swipe(MainActivity a, int pages) {
    ViewPager p = a.findViewById(R.id.viewPager);
    p.beginFakeDrag();
    p.fakeDragBy(-pages * p.getWidth() * 0.6f);
    p.endFakeDrag();
    frame(a);
  }

  /**
   * Takes the next started activity off Robolectric's queue; each call consumes one.
   */
  private static String uri() {
    return shadowOf(app()).getNextStartedActivity().getDataString();
  }

  /** Job 1: the main screen, service, receivers, channel and billing after the app's start. */
  @Test
  public void start() {
    MainActivity a = (MainActivity) AppStart.launch();
    Toolbar toolbar = a.findViewById(R.id.toolbar);
    assertNotNull(toolbar.getNavigationIcon());
    assertNotNull(toolbar.getMenu().findItem(R.id.action_relaxing_apps));
    assertNotNull(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_night_sounds));
    assertEquals(titles()[0], title(a));
    // The device volume bar's range must equal the music stream's maximum volume.
    SeekBar device = a.findViewById(R.id.sbVolumeDevice);
    assertTrue(device.isShown());
    assertEquals(a.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_MUSIC), device.getMax());
    assertTrue(a.findViewById(R.id.btnTimer).isShown());
    assertTrue(a.findViewById(R.id.btnMusic).isShown());
    assertTrue(MainActivity.serviceBound);
    assertNotNull(MainActivity.soundsService);
    // Collects the actions of every registered receiver to check that both notification actions
    // and becoming-noisy are all listened for.
    Set<String> actions = new HashSet<>();
    for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
      w.getIntentFilter().actionsIterator().forEachRemaining(actions::add);
    }
    assertTrue(actions.contains("pausePlayRelaxNight"));
    assertTrue(actions.contains("stopRelaxNight"));
    assertTrue(actions.contains(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    // A notification channel with id "default" must exist once the app has started.
    assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("default"));
    assertTrue(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_premium).isVisible());
  }

  /** Job 2: swipes show the neighbouring sounds and, while playing, swap the service's player. */
  @Test
  public void browse() {
    MainActivity a = (MainActivity) AppStart.launch();
    // One page back from sound 0 wraps to the last sound, 13, with its portrait art.
    swipe(a, -1);
    assertEquals(titles()[13], title(a));
    assertEquals(SoundIds.getPortraitPageIds()[13], res(page(a).findViewById(R.id.pageArt)));
    swipe(a, 1);
    assertEquals(titles()[0], title(a));
    // With sound 0 playing, a swipe replaces its player rather than adding one: the service still
    // holds a single player, now for sound 1.
    a.findViewById(R.id.btnPlayStop).performClick();
    assertEquals(SoundIds.getSoundIds()[0], MainActivity.soundsService.getPlayers().keyAt(0));
    swipe(a, 1);
    assertEquals(titles()[1], title(a));
    assertEquals(1, MainActivity.soundsService.getPlayers().size());
    assertEquals(SoundIds.getSoundIds()[1], MainActivity.soundsService.getPlayers().keyAt(0));
  }

  /** Job 3: the drawer's list and the list button's icon rows jump the pager to the chosen sound. */
  @Test
  public void pickFromLists() {
    MainActivity a = (MainActivity) AppStart.launch();
    nav(a, R.id.nav_night_sounds);
    // Clicking position 5 of the drawer list jumps the pager to sound 5.
    list().performItemClick(null, 5, 5);
    frame(a);
    assertEquals(titles()[5], title(a));
    a.findViewById(R.id.btnListSounds).performClick();
    ListView lv = list();
    // getView builds row 9 directly so its title and icon can be checked before it is clicked.
    View row = lv.getAdapter().getView(9, null, lv);
    assertEquals(titles()[9], ((TextView) row.findViewById(R.id.rowTitle)).getText());
    assertEquals((int) SoundIds.getSoundIcons()[9], res(row.findViewById(R.id.rowIcon)));
    lv.performItemClick(row, 9, 9);
    frame(a);
    assertEquals(titles()[9], title(a));
    // Choosing from the list must also dismiss its dialog.
    assertFalse(dialog().isShowing());
  }

  /** Job 16: drawer and toolbar extras start their intents, or toast when nothing resolves them. */
  @Test
  public void extras() {
    MainActivity a = (MainActivity) AppStart.launch();
    nav(a, R.id.nav_rating);
    // Rating opens the store details URI for this package.
    assertEquals("market://details?id=it.mm.android.relaxnight", uri());
    nav(a, R.id.nav_sharing);
    Intent share = shadowOf(app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
            .endsWith(" https://play.google.com/store/apps/details?id=it.mm.android.relaxnight"));
    nav(a, R.id.nav_other_apps);
    assertEquals("market://search?q=pub:exampledev", uri());
    nav(a, R.id.nav_info);
    assertEquals(a.getString(R.string.menu_info), ((TextView) dialog().findViewById(R.id.alertTitle)).getText());
    // No activity handles the email chooser yet, so confirming the contact dialog toasts
    // error_no_client_email. After a mail activity is registered for ACTION_CHOOSER, the same
    // steps start the chooser.
    nav(a, R.id.nav_contact);
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(a.getString(R.string.error_no_client_email), toast());
    ComponentName mail = new ComponentName("mail", "mail.Send");
    IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
    chooser.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(a.getPackageManager()).addActivityIfNotPresent(mail);
    shadowOf(a.getPackageManager()).addIntentFilterForActivity(mail, chooser);
    nav(a, R.id.nav_contact);
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("support@developer.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    // The message body includes the device's API level, 35 under this Robolectric setup.
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("API Level: 35\n"));
    a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_relaxing_apps));
    ViewGroup links = (ViewGroup) dialog().findViewById(R.id.btnRainyDay).getParent();
    // The relaxing apps dialog holds nine links under one parent, each with a click listener.
    assertEquals(9, links.getChildCount());
    for (int i = 0; i < 9; i++) {
      assertTrue(links.getChildAt(i).hasOnClickListeners());
    }
    dialog().findViewById(R.id.btnWhiteNoise).performClick();
    assertEquals("market://details?id=it.mm.android.relaxnoise", uri());
    // checkActivities(true) makes Robolectric throw for intents that no activity resolves. The
    // store links must then fall back to the error_app_store_not_found toast.
    shadowOf(app()).checkActivities(true);
    dialog().findViewById(R.id.btnRainyDay).performClick();
    assertEquals(a.getString(R.string.error_app_store_not_found), toast());
    nav(a, R.id.nav_rating);
    assertEquals(a.getString(R.string.error_app_store_not_found), toast());
    nav(a, R.id.nav_other_apps);
    assertEquals(a.getString(R.string.error_app_store_not_found), toast());
  }

  /** Job 17: back closes the drawer, then the rating prompt's three exits, then a plain exit. */
  @Test
  public void back() {
    MainActivity a = (MainActivity) AppStart.launch();
    swipe(a, 1);
    DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
    drawer.openDrawer(Gravity.START);
    frame(a);
    // With the drawer open, back only closes it and the activity stays.
    a.onBackPressed();
    frame(a);
    assertFalse(drawer.isDrawerOpen(Gravity.START));
    assertFalse(a.isFinishing());
    // The second back shows the rating prompt. Negative exits, saves volume 50 and the last sound
    // (sound 1 after the swipe), and leaves the prompt enabled.
    a.onBackPressed();
    click(dialog(), DialogInterface.BUTTON_NEGATIVE);
    assertTrue(a.isFinishing());
    assertEquals(50, prefs().getInt("night_volume", -1));
    assertEquals(SoundIds.getSoundIds()[1], prefs().getInt("last_sound_id", -1));
    assertTrue(prefs().getBoolean("rating_enabled", true));
    a = (MainActivity) AppStart.launch();
    a.onBackPressed();
    // Neutral exits and disables the prompt. The test turns it back on by hand so the positive
    // path can run.
    click(dialog(), DialogInterface.BUTTON_NEUTRAL);
    assertTrue(a.isFinishing());
    assertFalse(prefs().getBoolean("rating_enabled", true));
    prefs().edit().putBoolean("rating_enabled", true).commit();
    a = (MainActivity) AppStart.launch();
    a.onBackPressed();
    // Positive opens the store page and also disables the prompt.
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(a.isFinishing());
    assertEquals("market://details?id=it.mm.android.relaxnight", uri());
    assertFalse(prefs().getBoolean("rating_enabled", true));
    // With the prompt disabled, back finishes at once and unbinds the service. The latest dialog
    // is unchanged, so no prompt was shown.
    a = (MainActivity) AppStart.launch();
    AlertDialog prompt = dialog();
    a.onBackPressed();
    assertTrue(a.isFinishing());
    assertFalse(MainActivity.serviceBound);
    assertSame(prompt, dialog());
  }
}
