/*
 * Drives the settings dialog opened from the drawer. It covers the ad-personalisation switch's
 * visibility and night mode recreating MainActivity with the night theme. It also covers power
 * saving stopping playback and making the next player a LoopMediaPlayer, the fade-out spinner, and
 * Cancel restoring values. Switches and the spinner write default SharedPreferences as soon as
 * they change. OK therefore applies side effects to the running activity, while Cancel must write
 * back the values held when the dialog opened.
 */
package it.mm.android.relaxnight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import it.mm.android.relaxnight.audio.LoopMediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  @After
  public void tearDown() {
    BillingClient.reset();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void click(View v) {
    v.performClick();
    idle();
  }

  /**
   * Goes through the navigation handler, as a drawer tap would, and idles before returning the
   * latest dialog.
   */
  private static AlertDialog settings(MainActivity a) {
    a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings));
    idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void fadeOut(AlertDialog d, int position) {
    ((Spinner) d.findViewById(R.id.spinner_fade_out)).setSelection(position);
    idle();
  }

  /** Job 15: the ad-personalisation switch shows only when consent is required, for a non-premium user. */
  @Test
  public void adSwitchOnlyWhenConsentRequired() throws Exception {
    MainActivity a = (MainActivity) AppStart.launch();
    AlertDialog d = settings(a);
    // In the default consent state the switch shows for a base user. It hides when consent is not
    // resolved, and after relaunch it hides for a premium user.
    assertEquals(View.VISIBLE, d.findViewById(R.id.switch_ad_personalization).getVisibility());
    click(d.getButton(DialogInterface.BUTTON_NEGATIVE));
    MainActivity.appSettings.setConsentResolved(false);
    assertEquals(View.GONE, settings(a).findViewById(R.id.switch_ad_personalization).getVisibility());
    MainActivity.appSettings.setConsentResolved(true);
    // Consent is marked resolved again so that only premium status can hide the switch after
    // relaunch.
    BillingClient.addPurchase(new Purchase("{\"productId\":\"it.mm.android.relaxnight.premium\",\"purchaseState\":1,\"acknowledged\":true,\"purchaseToken\":\"t\",\"orderId\":\"o\"}", "sig"));
    a = (MainActivity) AppStart.launch();
    assertTrue(MainActivity.premiumManager.isPremium());
    assertEquals(View.GONE, settings(a).findViewById(R.id.switch_ad_personalization).getVisibility());
  }

  /** Job 15: night mode on + OK recreates the activity with the night theme. */
  @Test
  public void nightModeRecreates() {
    MainActivity a = (MainActivity) AppStart.launch();
    final Activity[] created = new Activity[1];
    // Records the activity created next, because recreate destroys the old instance and a new
    // MainActivity replaces it.
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      public void onActivityCreated(Activity activity, Bundle b) {
        created[0] = activity;
      }

      public void onActivityStarted(Activity activity) {
      }

      public void onActivityResumed(Activity activity) {
      }

      public void onActivityPaused(Activity activity) {
      }

      public void onActivityStopped(Activity activity) {
      }

      public void onActivitySaveInstanceState(Activity activity, Bundle b) {
      }

      public void onActivityDestroyed(Activity activity) {
      }
    });
    AlertDialog d = settings(a);
    click(d.findViewById(R.id.switch_night_mode));
    click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    assertTrue(prefs.getBoolean("night_mode", false));
    assertTrue(a.isDestroyed());
    assertTrue(created[0] instanceof MainActivity);
    // The new instance must use the night theme and the night colour, read from the background
    // view's ColorDrawable.
    assertEquals(R.style.AppThemeNightMode, (int) shadowOf(created[0]).callGetThemeResId());
    assertEquals(a.getColor(R.color.nm_buttonsBackground),
            ((ColorDrawable) created[0].findViewById(R.id.backgroundButtons).getBackground()).getColor());
  }

  /** Job 15: power saving + OK while playing stops play, resets the music, next player is a LoopMediaPlayer; fade-out is stored. */
  @Test
  public void powerSavingAndFadeOut() {
    // Unlocking nocturne lets the track play next to the night sound, which gives two players.
    new AppSettings(app).setRewardSound("nocturne", System.currentTimeMillis());
    MainActivity a = (MainActivity) AppStart.launch();
    click(a.findViewById(R.id.btnPlayStop));
    click(a.findViewById(R.id.btnMusic));
    click(a.findViewById(R.id.btnNocturne));
    assertEquals(2, MainActivity.soundsService.getPlayers().size());
    AlertDialog d = settings(a);
    click(d.findViewById(R.id.switch_power_saving));
    // Position 2 is saved as 30000 once OK is pressed.
    fadeOut(d, 2);
    click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    assertEquals(30000, prefs.getInt("fade_out", 0));
    // Turning power saving on with OK stops both players, hides the music panel and turns the
    // Music button off.
    assertEquals(0, MainActivity.soundsService.getPlayers().size());
    assertEquals(View.GONE, a.findViewById(R.id.backgroundSecondaryButtons).getVisibility());
    assertEquals(R.drawable.shape_btn_timer_off, shadowOf(a.findViewById(R.id.btnMusic).getBackground()).getCreatedFromResId());
    click(a.findViewById(R.id.btnPlayStop));
    // The next play creates a LoopMediaPlayer; valueAt(0) is the only player in the map.
    assertTrue(MainActivity.soundsService.getPlayers().valueAt(0) instanceof LoopMediaPlayer);
  }

  /** Job 15: Cancel restores every value changed in the dialog. */
  @Test
  public void cancelRestores() {
    MainActivity a = (MainActivity) AppStart.launch();
    AlertDialog d = settings(a);
    for (int id : new int[]{R.id.switch_ad_personalization, R.id.switch_night_mode, R.id.switch_power_saving}) {
      click(d.findViewById(id));
    }
    fadeOut(d, 0);
    // These values are already written before either button is pressed, which is why Cancel has to
    // restore them.
    assertFalse(prefs.getBoolean("ad_personalized", true));
    assertTrue(prefs.getBoolean("night_mode", false));
    assertTrue(prefs.getBoolean("power_saving", false));
    assertEquals(5000, prefs.getInt("fade_out", 0));
    click(d.getButton(DialogInterface.BUTTON_NEGATIVE));
    assertTrue(prefs.getBoolean("ad_personalized", false));
    assertFalse(prefs.getBoolean("night_mode", true));
    assertFalse(prefs.getBoolean("power_saving", true));
    // Cancel writes back the earlier values, including fade-out 10000, and leaves the activity
    // running.
    assertEquals(10000, prefs.getInt("fade_out", 0));
    assertFalse(a.isFinishing());
  }
}
