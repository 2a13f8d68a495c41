/*
 * Drives four extra tracks. Each button starts or stops its track in MainActivity's static
 * soundsService, and each seekbar changes that track's volume live. The parallel arrays are
 * indexed by track 0 to 3, and playing[] records which tracks this controller has added to the
 * service. To start a track, it must be unlocked and the service bound, and audio focus must
 * either be held already (another player is running) or be granted now. Focus is abandoned when
 * the last player stops, and lock state shows as dimmed buttons.
 */
package it.mm.android.relaxnight;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

/**
 * The music panel: four tracks that play over the night sound through the bound service, each a
 * button with its own volume row. A track is locked unless the user is premium, on the Amazon
 * build, or rewarded for it.
 */
public class ButtonsController {

  /**
   * TRACK_NAMES, TRACK_IDS and the id arrays in the constructor are parallel: index i names the
   * same track in every one of them, so their order must change together.
   */
  private static final String[] TRACK_NAMES = {"nocturne", "stress_relief", "eventide", "deep_serenity"};
  private static final int[] TRACK_IDS = {R.raw.nocturne, R.raw.stress_relief, R.raw.eventide, R.raw.deep_serenity};

  private final MainActivity activity;
  private final View[] buttons = new View[4];
  private final SeekBar[] seekBars = new SeekBar[4];
  private final TextView[] texts = new TextView[4];
  private final boolean[] playing = new boolean[4];
  /**
   * Each track's last chosen volume, starting at 50. It is kept while the track is stopped, so
   * playing it again resumes at that level.
   */
  private final int[] volumes = {50, 50, 50, 50};

  public ButtonsController(MainActivity activity) {
    this.activity = activity;
    int[] buttonIds = {R.id.btnNocturne, R.id.btnStressRelief, R.id.btnEventide, R.id.btnDeepSerenity};
    int[] seekBarIds = {R.id.sbNocturne, R.id.sbStressRelief, R.id.sbEventide, R.id.sbDeepSerenity};
    int[] textIds = {R.id.txtNocturne, R.id.txtStressRelief, R.id.txtEventide, R.id.txtDeepSerenity};
    for (int i = 0; i < 4; i++) {
      // A final copy of the loop index that the anonymous listeners can capture.
      final int track = i;
      buttons[i] = activity.findViewById(buttonIds[i]);
      seekBars[i] = activity.findViewById(seekBarIds[i]);
      texts[i] = activity.findViewById(textIds[i]);
      buttons[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          playStopTrack(track);
        }
      });
      seekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        // The volume and label update even when the service is unbound, so the stored level is
        // used by the next addPlayer.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          volumes[track] = progress;
          texts[track].setText(String.valueOf(progress));
          if (MainActivity.serviceBound) {
            MainActivity.soundsService.setPlayerVolume(TRACK_IDS[track], progress);
          }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
    }
  }

  private boolean isUnlocked(int track) {
    // && binds tighter than ||, so this reads as (premiumManager set and premium) or the store
    // check or a sound reward. The null check guards only the premium call.
    return MainActivity.premiumManager != null && MainActivity.premiumManager.isPremium()
            || MainActivity.amazonChecker.isAmazonStore()
            || MainActivity.appSettings.hasRewardedSound(TRACK_NAMES[track]);
  }

  private void showToast(int message) {
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * The branches run in order and the first match wins: locked, service unbound, focus lost for a
   * while, stop if playing, otherwise play.
   */
  private void playStopTrack(int track) {
    if (!isUnlocked(track)) {
      MainActivity.showAlertWithRewardOption(activity, activity.getText(R.string.label_premium).toString(), 1, TRACK_NAMES[track]);
    } else if (!MainActivity.serviceBound) {
      showToast(R.string.error_no_service);
    } else if (activity.isFocusTransientlyLost()) {
      showToast(R.string.error_focus);
    } else if (playing[track]) {
      RelaxApplication.logSelectContent("buttons", "stop_" + TRACK_NAMES[track]);
      stopTrack(track);
      // The size is read after removePlayer, so 0 means no other player is still running, and only
      // then is focus released.
      if (MainActivity.soundsService.getPlayers().size() == 0) {
        activity.abandonAudioFocus();
      }
    } else if (MainActivity.soundsService.getPlayers().size() > 0 || activity.requestAudioFocus()) {
      RelaxApplication.logSelectContent("buttons", "play_" + TRACK_NAMES[track]);
      MainActivity.soundsService.addPlayer(TRACK_IDS[track], volumes[track]);
      playing[track] = true;
      setButtonOn(buttons[track], seekBars[track], texts[track], volumes[track]);
      // Rebuilding the options menu lets it reflect the new playing state.
      activity.invalidateOptionsMenu();
    } else {
      showToast(R.string.error_focus);
    }
  }

  /**
   * Calls the service directly, so the service must be bound. resetPlayers checks serviceBound
   * before calling this.
   */
  private void stopTrack(int track) {
    MainActivity.soundsService.removePlayer(TRACK_IDS[track]);
    playing[track] = false;
    setButtonOff(buttons[track], seekBars[track], texts[track]);
    activity.invalidateOptionsMenu();
  }

  /**
   * Shows a button as on; a seekbar and text given show the volume.
   */
  public void setButtonOn(View button, SeekBar seekBar, TextView text, int volume) {
    button.setBackgroundResource(R.drawable.shape_btn_timer_on);
    if (seekBar != null) {
      seekBar.setProgress(volume);
      seekBar.setVisibility(View.VISIBLE);
    }
    if (text != null) {
      text.setText(String.valueOf(volume));
      text.setVisibility(View.VISIBLE);
    }
  }

  public void setButtonOff(View button, SeekBar seekBar, TextView text) {
    button.setBackgroundResource(R.drawable.shape_btn_timer_off);
    if (seekBar != null) {
      seekBar.setVisibility(View.GONE);
    }
    if (text != null) {
      text.setVisibility(View.GONE);
    }
  }

  /**
   * Only removes the dimming. A name that matches no track changes nothing.
   */
  public void unlockSound(String name) {
    for (int i = 0; i < 4; i++) {
      if (TRACK_NAMES[i].equals(name)) {
        buttons[i].setAlpha(1f);
      }
    }
  }

  /**
   * Stops every playing track.
   */
  public void resetPlayers() {
    for (int i = 0; i < 4; i++) {
      // A track marked as playing while the service is unbound stays marked, because stopping it
      // needs the service.
      if (playing[i] && MainActivity.serviceBound) {
        stopTrack(i);
      }
    }
  }

  public boolean isSecondarySoundPlaying() {
    for (boolean trackPlaying : playing) {
      if (trackPlaying) {
        return true;
      }
    }
    return false;
  }

  /**
   * Locked tracks show dimmed.
   */
  public void showSecondaryButtons() {
    for (int i = 0; i < 4; i++) {
      // Lock state is checked again on every show, so a purchase or reward since the last call
      // changes the dimming.
      buttons[i].setAlpha(isUnlocked(i) ? 1f : 0.5f);
      buttons[i].setVisibility(View.VISIBLE);
      // Only tracks that are playing get their volume row back.
      if (playing[i]) {
        seekBars[i].setVisibility(View.VISIBLE);
        texts[i].setVisibility(View.VISIBLE);
      }
    }
  }

  public void hideSecondaryButtons() {
    for (int i = 0; i < 4; i++) {
      buttons[i].setVisibility(View.GONE);
      seekBars[i].setVisibility(View.GONE);
      texts[i].setVisibility(View.GONE);
    }
  }

  /**
   * The night sound of the current page.
   */
  public int getCurrentSoundId() {
    ViewPager pager = activity.findViewById(R.id.viewPager);
    int[] soundIds = SoundIds.getSoundIds();
    // The pager position is taken modulo the sound count, so any repeated page maps back to a
    // sound index. With 14 sounds, position 7003 gives index 3.
    return soundIds[pager.getCurrentItem() % soundIds.length];
  }
}
