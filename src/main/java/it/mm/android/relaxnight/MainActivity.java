/*
 * Runs the app's main screen: a paging set of night sounds whose selected page is started, stopped
 * and swapped through a bound SoundsService, plus a device volume bar, a sleep timer, favorites
 * and settings dialogs and a navigation drawer. onCreate builds the views, picks tablet landscape
 * or portrait paging, binds the service asynchronously and registers two broadcast receivers, and
 * most calls into soundsService first check the static serviceBound flag. Playback state lives in
 * isPlaying, currentSoundId and previousSoundId, and audio focus is requested for the first player
 * and given up when the last one stops or on release. Ads depend on premium status, store flavor
 * and consent, and rewarded videos grant a sound or the favorites feature through the static
 * RewardType and RewardSound. releaseResources runs before every finish call and from onDestroy,
 * and resourcesReleased keeps a completed release from running twice.
 */
package it.mm.android.relaxnight;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import it.mm.android.relaxnight.audio.SoundsService;
import it.mm.android.relaxnight.billing.BillingHelper;
import it.mm.android.relaxnight.billing.PremiumManager;
import it.mm.android.relaxnight.database.FavoritesStore;
import it.mm.android.relaxnight.store.AdsRemovalCheck;
import it.mm.android.relaxnight.viewpager.InfinitePagerAdapter;
import it.mm.android.relaxnight.viewpager.InfiniteViewPager;
import it.mm.android.relaxnight.viewpager.SoundPagerAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Registers itself as the drawer listener, so onNavigationItemSelected receives every drawer tap
 * once onCreate calls setNavigationItemSelectedListener(this). Several fields are static and
 * persist beyond any one instance, a recreated one included: the service handle and its bound
 * flag, the countdown CDT, the reward state and the shared settings, premium and button helpers.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

  /**
   * Trigger keys for showInterstitial; each key selects its own shown-once flag and is logged with
   * a type_ prefix when an ad is shown for it.
   */
  private static final String CLOSE_BTN_INTERSTITIAL = "btn_close";
  private static final String SOUNDS_INTERSTITIAL = "sounds";
  private static final String TIMER_INTERSTITIAL = "timer";
  /**
   * Public and static, so other classes can reach the service through this class; releaseResources
   * sets serviceBound back to false after unbinding.
   */
  public static SoundsService soundsService;
  public static boolean serviceBound = false;
  /**
   * Non-null while a countdown started by startSleepTimer is pending; openCloseTimer chooses
   * between opening the timer dialog and cancelling by this null test, and both the cancel branch
   * and releaseResources set it back to null.
   */
  private static CountDownTimer CDT = null;
  /**
   * Loading dialog shown while a rewarded ad loads; both load callbacks and releaseResources
   * dismiss it if it is still on screen.
   */
  private static Dialog RewardDialog = null;
  /**
   * What the next earned rewarded ad grants: 1 unlocks the sound named by RewardSound, 2 stores a
   * favorites reward time, and any other value only logs no_reward. showAlertWithRewardOption
   * writes both values when it offers the video, so the reward follows the latest offer.
   */
  private static int RewardType = 0;
  /**
   * Sound name passed to setRewardSound and unlockSound for a type 1 reward; the type 2 offers in
   * this class pass null.
   */
  private static String RewardSound = null;
  // BUTTONS CONTROLLER
  private static ButtonsController buttonsController;
  // CLASSE PER IL FLAVOR AMAZON
  public static AdsRemovalCheck amazonChecker;
  // IMPOSTAZIONI
  public static AppSettings appSettings;
  // BILLING
  public static PremiumManager premiumManager;
  /**
   * Time the user chose to watch a rewarded ad; onAdLoaded subtracts it from the current time to
   * log which loading-time bucket the wait fell into.
   */
  private static long RewardRequestTime;
  /**
   * currentSoundId is the sound of the selected page and previousSoundId the one it replaced, kept
   * so replacePlayer can swap the playing player when the page changes during playback.
   */
  private int currentSoundId, previousSoundId;
  // BOTTONI SUL MENU SUPERIORE
  private MenuItem pausePlayMenuItem = null;
  // DIALOGHI
  private Dialog listSoundsDialog, listAllSoundsDialog;
  // ELENCO PREFERITI
  private FavoritesStore favoritesStore;
  // GDPR INFORMATION
  private ConsentInformation consentInformation;
  // PAGINATORE
  private InfiniteViewPager mPager;
  // MESSAGGI
  private TextView tvPowerSaving,
          tvAudiofocus,
          tvTimer;
  // PULSANTI
  private View viewBtn2,
          viewBtnNightVolume;
  private ImageView closeBtn2;
  // RIGA VOLUME NIGHT
  private ImageView imgVolumeNight;
  private SeekBar sbVolumeNight;
  /**
   * Volume for newly added players, shown on a bar whose max playStopNight sets to 100. It is
   * loaded from settings in onCreate, changes only when the user lifts a finger from sbVolumeNight
   * and is saved back in releaseResources.
   */
  private int nightVolume = 50;
  private TextView txtVolumeNight;
  // RIGA VOLUME DISPOSITIVO
  private ImageView imgVolumeDevice;
  private SeekBar sbVolumeDevice;
  private TextView txtVolumeDevice;
  // OPEN CLOSE SECONDARY OPTIONS
  private ImageView btnTimer,
          btnMusic;
  private ImageView buttonSound;
  private FrameLayout adContainer;
  private AdView mAdView;
  /**
   * Read by showInterstitial and cleared in releaseResources; while it is null no interstitial is
   * shown.
   */
  InterstitialAd mInterstitialAd;
  /**
   * Holds a loaded rewarded ad until it shows, fails to show or is dismissed, each of which sets
   * it back to null.
   */
  private RewardedAd mRewardedVideoAd;
  /**
   * True while the secondary buttons panel is open; closeButtons and openCloseBtnMusic read it and
   * change it.
   */
  private boolean secondaryButtonsOpen = false;
  // INTERSTITIAL ADS RELATED
  private boolean soundsInterstitialShown = false;
  private boolean closeInterstitialShown = false;
  private boolean timerInterstitialShown = false;

  /**
   * Logged with a free_ prefix in releaseResources for users for whom both appSettings.isPremium()
   * and isAmazonStore() are false.
   */
  int interstitialCount = 0;
  /**
   * Counts page selections; from the fourth one on every selection asks for the sounds
   * interstitial, and the total is logged on release.
   */
  private int soundChangeCount = 0;
  int interstitialLoadFailures = 0;
  /**
   * Whether the selected page's sound is playing; only playStopNight flips it, after a successful
   * add or a remove.
   */
  boolean isPlaying = false;
  /**
   * Cleared when the settings dialog opens and set by its Close button; the dismiss listener
   * restores the starting settings while it is still false.
   */
  boolean saved = false;
  /**
   * Pending callbacks of runnable are removed on release only when both handler and runnable are
   * non-null.
   */
  Handler handler;
  Runnable runnable;
  /**
   * Fetched in onCreate and used for audio focus and for reading and setting the music stream
   * volume.
   */
  private AudioManager audioManager;
  private AudioManager.OnAudioFocusChangeListener audioFocusListener;
  private ServiceConnection serviceConnection;
  /**
   * The toast this activity last showed; each new toast first cancels it so messages replace one
   * another instead of queuing.
   */
  private Toast lastToast;
  // BILLING
  private BillingHelper billingManager;
  /**
   * Premium product details, set by queryPremiumProduct when the query returns the premium SKU.
   * While null the premium dialog shows a dash as price and the upgrade button leads to the
   * not-available message.
   */
  private SkuDetails premiumSkuDetails;
  /**
   * Dialog style picked in onCreate from the night mode setting and passed to every dialog builder
   * in this instance.
   */
  private int dialogTheme;
  private NoisyAudioReceiver noisyAudioReceiver;
  private PlaybackActionReceiver playbackActionReceiver;
  /**
   * Mode chosen in the timer dialog: true means the picker gives a duration, false a clock time to
   * stop at. It is a field so the two flag listeners and the Close button share one value.
   */
  private boolean timerDurationMode;
  /**
   * Set at the end of a complete releaseResources run so later calls return at once; an exception
   * part way through leaves it false.
   */
  private boolean resourcesReleased = false;
  /**
   * Set when a transient focus loss pauses playback and cleared on focus gain; while it is true
   * playStopNight only shows a toast, and isFocusTransientlyLost exposes it.
   */
  private boolean pausedByFocus = false;
  /**
   * Error text for the premium dialog; setBillingErrorMessage sets it from a billing response
   * code, and the dialog shows its error view only when the text is not empty.
   */
  private String premiumErrorMessage = "";

  /**
   * Pauses playback when audio output is about to become noisy, but only with a bound service that
   * has players and is not already paused; the menu icon switches to play. Any exception thrown
   * here is ignored.
   */
  private class NoisyAudioReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
          RelaxApplication.logSelectContent("events", "cuffie_staccate");
          if (serviceBound && soundsService.getPlayers()
                  .size() > 0
                  && !soundsService.isPaused()) {
            soundsService.pause(true);
            pausePlayMenuItem.setIcon(R.drawable.ic_menu_play);
          }
        }
      } catch (Exception e) {
        // Ignored
      }
    }
  }

  /**
   * Handles the two custom actions registered in onCreate. Pause/play toggles the service between
   * paused and resumed and keeps the menu icon in step, doing nothing without a bound service,
   * players or a created menu item; stop releases everything and closes the activity. Exceptions
   * are logged rather than thrown.
   */
  private class PlaybackActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        if ("pausePlayRelaxNight".equals(intent.getAction())) {
          if (serviceBound && soundsService.getPlayers()
                  .size() != 0 && pausePlayMenuItem != null) {
            if (soundsService.isPaused()) {
              soundsService.resume(true);
              pausePlayMenuItem.setIcon(R.drawable.ic_menu_pause);

            } else {
              soundsService.pause(true);
              pausePlayMenuItem.setIcon(R.drawable.ic_menu_play);
            }
          }
        }
        // releaseResources runs before finish so the receivers, countdown, billing connection and
        // service binding are let go before the activity closes.
        if ("stopRelaxNight".equals(intent.getAction())) {
          releaseResources();
          finish();
        }
      } catch (Exception e) {
        RelaxApplication.logSelectContent("errors", "NotificationReceiver => " + e.getMessage());
      }
    }
  }

  /**
   * Turns the hours and minutes from the timer dialog into a countdown length, saves the choice
   * and starts the countdown. 0 hours and 0 minutes means no timer: the timer button goes off and
   * nothing is saved or started. The value passed to setTimerMinutes is a minute count in both
   * modes: the duration itself, or the stop time as minutes past midnight.
   */
  private void applyTimerSettings(boolean durationMode, int h, int m) {
    int currentSleepTimerTime;
    if (h == 0 && m == 0) {
      // Reset the timer button
      buttonsController.setButtonOff(btnTimer, null, null);
    } else {
      int timerDuration;
      // Example in duration mode: h = 1, m = 30 gives 3600000 + 1800000 = 5400000 ms, saved as 90
      // minutes. The largest pick, 23:59, gives 86340000 ms, well inside int range.
      if (durationMode) {
        // Get timer duration in millis
        timerDuration = (h > 0 ? (h * 60 * 60 * 1000) : 0) + (m * 60 * 1000);
        // Convert your time to minutes
        currentSleepTimerTime = timerDuration / 1000 / 60;
        // Save minutes on preferences
        appSettings.setTimerMinutes(currentSleepTimerTime);
      } else {
        // Get timer stop time as Calendar
        Calendar now = Calendar.getInstance();
        // specificTime keeps today's date and the current seconds and milliseconds; only hour and
        // minute are replaced.
        Calendar specificTime = Calendar.getInstance();
        specificTime.set(Calendar.HOUR_OF_DAY, h);
        specificTime.set(Calendar.MINUTE, m);
        // Set the timer to next day if it's already passed
        if (specificTime.before(now)) {
          // Example in stop-time mode: at 23:00 a pick of 06:30 lies earlier today, so it moves to
          // tomorrow and the countdown is 7.5 hours, 27000000 ms; the saved value is 6 * 60 + 30 =
          // 390.
          specificTime.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Get how much time to sleep
        timerDuration = (int) (specificTime.getTimeInMillis() - now.getTimeInMillis());
        // Save time as minutes on preferences
        currentSleepTimerTime = specificTime.get(Calendar.HOUR_OF_DAY) * 60 + specificTime.get(Calendar.MINUTE);
        appSettings.setTimerMinutes(currentSleepTimerTime);
      }
      // Save timer mode on preferences
      appSettings.setTimerDurationMode(durationMode);
      // Both the minute value and the mode are saved before the countdown starts.
      startSleepTimer(timerDuration);
    }
  }

  /**
   * Dispatches drawer items and logs each choice; after any branch the drawer closes and true is
   * returned. Showing favorites and erasing them are open to premium users, users with a favorites
   * reward and the flavor where isAmazonStore() is true; anyone else gets the reward offer of type
   * 2, which grants the favorites reward.
   */
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {

    int id = item.getItemId();

    // The drawer's sound list dialog is built once in onCreate, so the null test only matters if
    // this ran before that.
    if (id == R.id.nav_night_sounds) {

      RelaxApplication.logSelectContent("left_menu", "list_sounds");

      if (listSoundsDialog != null) {

        listSoundsDialog.show();
      }

    } else if (id == R.id.nav_favorite_night_sounds) {

      RelaxApplication.logSelectContent("left_menu", "list_favorite_sounds");
      // && binds tighter than ||, so this reads (premiumManager exists and is premium) or rewarded
      // favorites or isAmazonStore(); on that last flavor onCreate never creates premiumManager,
      // but the last term is already true there.
      if (premiumManager != null && premiumManager.isPremium() || appSettings.hasRewardedFavorites() || amazonChecker.isAmazonStore()) {
        showFavoriteSoundsDialog();
      } else {
        showAlertWithRewardOption(this, getText(R.string.label_premium)
                .toString(), 2, null);
      }

    } else if (id == R.id.nav_premium) {
      RelaxApplication.logSelectContent("left_menu", "premium");
      AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
      builder.setTitle(R.string.alert_upgrade_title);
      builder.setIcon(R.drawable.ic_material_premium);
      // Get the layout inflater
      LayoutInflater inflater = getLayoutInflater();
      // Pass null as the parent view because its going in the dialog layout
      View priceView = inflater.inflate(R.layout.premium, null);
      builder.setView(priceView);

      TextView btnPrice = priceView.findViewById(R.id.price);
      btnPrice.setTypeface(null, Typeface.BOLD);

      // The price shows only when product details were fetched and their price string is not
      // empty; otherwise a dash stands in the price field.
      if (premiumSkuDetails != null && !premiumSkuDetails.getPrice()
              .isEmpty()) {
        btnPrice.setText(premiumSkuDetails.getPrice());
      } else {
        btnPrice.setText("-");
      }

      // A billing error recorded by setBillingErrorMessage is shown inside the premium dialog
      // below the price.
      if (!premiumErrorMessage.equals("")) {
        TextView errorMessage = priceView.findViewById(R.id.errorMessage);
        errorMessage.setText(premiumErrorMessage);
        errorMessage.setVisibility(View.VISIBLE);
      }

      builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {

          RelaxApplication.logSelectContent("billing_v3", "premium_cancel");

          dialog.cancel();
        }
      });

      builder.setPositiveButton(R.string.alert_upgrade, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {

          // The purchase flow starts only with product details, a billing helper and a last
          // response code above -1; otherwise the tap is logged as an error and the not-available
          // message is shown.
          if (premiumSkuDetails != null && billingManager != null && billingManager.getLastResponseCode() > -1) {

            RelaxApplication.logSelectContent("billing_v3", "premium_upgrade");

            billingManager.launchPurchaseFlow(premiumSkuDetails);

          } else {

            RelaxApplication.logSelectContent("billing_v3", "premium_upgrade_error");

            showMessageDialog(null, getText(R.string.label_upgrade_not_available)
                    .toString());
          }
        }
      });

      builder.show();

    } else if (id == R.id.nav_rating) {

      RelaxApplication.logSelectContent("left_menu", "rating");

      openStoreForRating();

    } else if (id == R.id.nav_sharing) {

      RelaxApplication.logSelectContent("left_menu", "sharing");

      // The share text ends with a link to this app's own listing in the store of the running
      // flavor; the leading space separates it from the share text.
      String packname = amazonChecker.isAmazonStore() ? " http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName() : " https://play.google.com/store/apps/details?id=" + getPackageName();

      String sharing = getString(R.string.label_share_text) + packname;

      ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);

      builder.setType("text/plain");

      builder.setChooserTitle(R.string.label_menu_share);

      builder.setText(sharing);

      builder.startChooser();

    } else if (id == R.id.nav_other_apps) {

      RelaxApplication.logSelectContent("left_menu", "other_apps");

      // With no app able to open the store link, startActivity throws ActivityNotFoundException,
      // which is turned into a toast instead of a crash.
      try {

        if (amazonChecker.isAmazonStore()) {
          Intent intent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName() + "&showAll=1"));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);

        } else {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse("market://search?q=pub:exampledev"));
          startActivity(intent);
        }

      } catch (ActivityNotFoundException e) {

        if (lastToast != null) {
          lastToast.cancel();
        }

        lastToast =
                Toast.makeText(this, R.string.error_app_store_not_found,
                        Toast.LENGTH_SHORT);

        lastToast.show();

      }

    } else if (id == R.id.nav_contact) {

      RelaxApplication.logSelectContent("left_menu", "contact");

      AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);

      builder.setIcon(R.drawable.ic_material_mail);

      builder.setTitle(R.string.alert_mail_title);

      builder.setMessage(R.string.alert_mail_message);

      builder.setNegativeButton(R.string.alert_cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                }
              });

      builder.setPositiveButton(R.string.alert_send,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                  // ACQUISIZIONE DELLA VERSIONE
                  final PackageManager pm = getPackageManager();

                  String appVersion = "Not available";
                  try {
                    // versionName keeps the Not available text when the package lookup fails.
                    appVersion = pm.getPackageInfo(getPackageName(), 0).versionName;
                  } catch (PackageManager.NameNotFoundException e) {
                    // Keep the default value
                  }

                  // Device and app details prefilled in the mail body, followed by the power
                  // saving setting.
                  final String VERSION = "*** DO NOT REMOVE ***" + "\n"
                          + "Android Version: " + android.os.Build.VERSION.RELEASE + "\n"
                          + "API Level: " + android.os.Build.VERSION.SDK_INT + "\n"
                          + "CPU Architecture: " + System.getProperty("os.arch") + "\n"
                          + "Device: " + android.os.Build.MODEL + " " + android.os.Build.PRODUCT + "\n"
                          + "App Version: " + appVersion + "\n";

                  final String POWER_SAVING = "Power Saving: " + appSettings.isPowerSavingEnabled() + "\n";

                  // The subject gets a suffix for the isAmazonStore() flavor or for a premium
                  // user; the flavor check comes first, so that suffix wins.
                  String object = getText(R.string.label_object_mail).toString();
                  if (amazonChecker.isAmazonStore()) {
                    object += " - Amazon version";
                  } else if (premiumManager != null && premiumManager.isPremium()) {
                    object += " - Premium version";
                  }

                  final String MESSAGE = VERSION + POWER_SAVING + "\n";

                  ShareCompat.IntentBuilder builderSubMenu = ShareCompat.IntentBuilder.from(MainActivity.this);
                  builderSubMenu.setType("text/plain");
                  builderSubMenu.setChooserTitle(R.string.label_menu_send);
                  builderSubMenu.setEmailTo(new String[]{"support@developer.example"});
                  builderSubMenu.setSubject(object);
                  builderSubMenu.setText(MESSAGE);
                  // When resolveActivity finds no handler for the chooser intent, a toast is shown
                  // in place of the chooser.
                  Intent intent = builderSubMenu.createChooserIntent();
                  if (intent.resolveActivity(pm) != null) {
                    startActivity(intent);
                  } else {
                    if (lastToast != null) {
                      lastToast.cancel();
                    }
                    lastToast = Toast.makeText(MainActivity.this, R.string.error_no_client_email,
                            Toast.LENGTH_SHORT);

                    lastToast.show();
                  }
                }
              });

      builder.show();

    } else if (id == R.id.nav_info) {

      RelaxApplication.logSelectContent("left_menu", "attributions");

      AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);

      builder.setTitle(R.string.menu_info);

      builder.setIcon(R.drawable.ic_material_cc);

      // Get the layout inflater
      LayoutInflater inflater = getLayoutInflater();

      // Pass null as the parent view because its going in the dialog layout
      builder.setView(inflater.inflate(R.layout.attributions, null));

      builder.setPositiveButton(R.string.alert_close,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                  dialog.cancel();
                }
              });

      builder.show();

    } else if (id == R.id.nav_settings) {

      RelaxApplication.logSelectContent("left_menu", "settings");

      showSettingsDialog();

    } else if (id == R.id.nav_delete_favorites) {

      RelaxApplication.logSelectContent("left_menu", "delete_favorites");

      if (premiumManager != null && premiumManager.isPremium() || appSettings.hasRewardedFavorites() || amazonChecker.isAmazonStore()) {

        showEraseFavoritesDialog();

      } else {
        showAlertWithRewardOption(MainActivity.this, getText(R.string.label_premium)
                .toString(), 2, null);
      }
    } else {

      RelaxApplication.logSelectContent("left_menu", "not_identified");
    }

    // Runs after every branch, so the drawer also closes when the item opened a dialog or another
    // app.
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawer(Gravity.START);

    return true;
  }

  /**
   * Builds the screen in a set order: settings and theme, content view and view lookups, billing
   * for flavors other than isAmazonStore(), the favorites store, the drawer, the pager and its
   * listeners, the two volume bars, the service binding, the receivers and finally the two sound
   * list dialogs. Settings come first because the theme, backgrounds and starting page all read
   * them.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Init appSettings
    appSettings = new AppSettings(this);
    // The theme must be set before super.onCreate and setContentView to affect the inflated views.
    // dialogTheme supplies the matching dialog style to every dialog builder.
    if (appSettings.isNightMode()) {
      setTheme(R.style.AppThemeNightMode);
      dialogTheme = R.style.CustomAlertDialogNightMode;
    } else {
      dialogTheme = R.style.CustomAlertDialog;
    }

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Created before the billing branch below, which skips PremiumManager and BillingHelper when
    // isAmazonStore() is true; code that uses premiumManager or billingManager therefore tests
    // them for null.
    amazonChecker = new AdsRemovalCheck(this);

    tvTimer = findViewById(R.id.tvTimer);
    tvPowerSaving = findViewById(R.id.tvMsgPowerSaving);
    tvAudiofocus = findViewById(R.id.tvMsgAudiofocus);
    View viewBtn = findViewById(R.id.backgroundButtons);
    viewBtn2 = findViewById(R.id.backgroundSecondaryButtons);
    viewBtnNightVolume = findViewById(R.id.backgroundNightVolume);
    if (appSettings.isNightMode()) {
      // MESSAGES
      tvPowerSaving.setBackgroundResource(R.color.nm_msgBackground);
      tvAudiofocus.setBackgroundResource(R.color.nm_msgBackground);
      // BACKGROUNDS
      tvTimer.setBackgroundResource(R.color.nm_timerBackground);
      viewBtn.setBackgroundResource(R.color.nm_buttonsBackground);
      viewBtn2.setBackgroundResource(R.color.nm_secondaryButtonsBackground);
      viewBtnNightVolume.setBackgroundResource(R.color.nm_secondaryButtonsBackground);
    }

    closeBtn2 = findViewById(R.id.ivCloseSecondaryButtons);

    // ROW 1 NIGHT VOLUME
    imgVolumeNight = findViewById(R.id.imgVolumeNight);
    sbVolumeNight = findViewById(R.id.sbVolumeNight);
    txtVolumeNight = findViewById(R.id.txtVolumeNight);
    // ROW 2 DEVICE VOLUME
    imgVolumeDevice = findViewById(R.id.imgVolumeDevice);
    sbVolumeDevice = findViewById(R.id.sbVolumeDevice);
    txtVolumeDevice = findViewById(R.id.txtVolumeDevice);

    btnTimer = findViewById(R.id.btnTimer);
    btnMusic = findViewById(R.id.btnMusic);

    buttonsController = new ButtonsController(this);

    if (!amazonChecker.isAmazonStore()) {

      // PremiumManager's listener is handed to BillingHelper, so billing results are delivered
      // through it.
      premiumManager = new PremiumManager(this);

      billingManager = new BillingHelper(this, premiumManager.getListener());

    } else {

      RelaxApplication.logSelectContent("user_status", "amazon_user");
    }

    // Opened here and closed in releaseResources, which also sets the field to null.
    favoritesStore = new FavoritesStore(this);
    favoritesStore.open();

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    // The toggle ties the drawer to the toolbar's navigation button, and syncState draws the
    // indicator for the drawer's present state.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    final NavigationView nv = findViewById(R.id.nav_view);

    // Offset the header by the status bar height
    View headerView = nv.getHeaderView(0);
    // Pushes the drawer header below the status bar by a top margin of its height;
    // getStatusBarHeight gives 0 when the system has no such dimension, and the header then stays
    // in place.
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
    lp.setMargins(0, getStatusBarHeight(), 0, 0);
    headerView.setLayoutParams(lp);

    if (appSettings.isNightMode()) {
      // Set nav view background
      nv.setBackgroundResource(R.color.nm_navigationViewBackground);
    }

    nv.setNavigationItemSelectedListener(this);

    // CHECK IF TABLET OR PHONE AND IF LANDSCAPE OR PORTRAIT
    boolean isTablet = getResources()
            .getBoolean(R.bool.isTablet);
    int landscape;

    // Landscape is kept only on a tablet already in landscape; every other device is locked to
    // portrait. The result also picks which page id array feeds the pager.
    if (isTablet && (getResources()
            .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {

      landscape = 1;
      RelaxApplication.logSelectContent("events", "landscape_usage");
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      // L'app funziona in orizzontale solo su tablet
      landscape = 0;
      RelaxApplication.logSelectContent("events", "portrait_usage");
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // CREAZIONE ARRAY DATI SULLA BASE DELL'ORIENTAMENTO
    int[] soundIds = landscape == 1 ? SoundIds.getLandscapePageIds()
            : SoundIds.getPortraitPageIds();

    // The adapter gets the page ids for the chosen orientation, the titles from night_title_array
    // and the favorites store.
    SoundPagerAdapter adapter = new SoundPagerAdapter(this, soundIds, getResources()
            .getStringArray(R.array.night_title_array), favoritesStore);

    // Wrapped in InfinitePagerAdapter; pager positions are reduced modulo the page count before
    // they are used as indexes.
    InfinitePagerAdapter infiniteAdapter = new InfinitePagerAdapter(adapter);

    mPager = findViewById(R.id.viewPager);
    mPager.setAdapter(infiniteAdapter);

    // Final copy so the anonymous page listener below can read the array.
    final int[] currentSoundIds = soundIds;

    mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Example: with 20 pages, position 45 gives index 5. The index picks from
        // SoundIds.getSoundIds(), not from the page array itself.
        int index = position % currentSoundIds.length;
        currentSoundId = SoundIds.getSoundIds()[index];
        soundChangeCount++;
        // From the fourth page change on, every change asks for the sounds interstitial;
        // showInterstitial lets that trigger show only once.
        if (soundChangeCount >= 4) {
          showInterstitial(SOUNDS_INTERSTITIAL);
        }
        // Swap the playing sound for the newly selected one
        if (serviceBound && isPlaying) {
          // While a sound plays, the old page's player is swapped for the new sound at the current
          // bar volume; previousSoundId is updated afterwards so the next swap knows which player
          // to replace.
          soundsService.replacePlayer(previousSoundId, currentSoundId, sbVolumeNight.getProgress());
        }
        previousSoundId = currentSoundId;
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    // Id of the first favorite, or -1 when there is none.
    int idxToSet = favoritesStore.getFirstFavoriteId();

    // A user entitled to favorites starts on the first favorite; anyone else starts on the pager's
    // current item reduced modulo the page count. In both cases idxToSet then selects the starting
    // sound id, so both sound ids begin equal. Entitlement here reads appSettings.isPremium()
    // rather than premiumManager.
    if ((appSettings.isPremium() || appSettings.hasRewardedFavorites() || amazonChecker.isAmazonStore()) && idxToSet != -1) {
      mPager.setCurrentItem(idxToSet);
    } else {
      idxToSet = mPager.getCurrentItem() % soundIds.length;
    }

    previousSoundId = currentSoundId = SoundIds.getSoundIds()[idxToSet];

    // Init Volume Night
    nightVolume = appSettings.getNightVolume();
    sbVolumeNight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onStopTrackingTouch(SeekBar seekBar) {
        // nightVolume changes only when the thumb is released, so new players start at the last
        // value the user settled on.
        nightVolume = seekBar.getProgress();
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
        // Every change, including setProgress calls from playStopNight, is applied to the current
        // sound's player; without a bound service neither the volume nor the label changes.
        if (serviceBound) {
          soundsService.setPlayerVolume(currentSoundId, progress);
          txtVolumeNight.setText(String.valueOf(progress));
        }
      }
    });

    // GET THE AUDIOMANAGER
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // IMPOSTAZIONI BARRA RIGA 2
    sbVolumeDevice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // isVolumeFixed exists from Lollipop on; on a fixed-volume device the user gets a toast as
        // soon as dragging starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed()) {

          RelaxApplication.logSelectContent("errors", "volume_modification_not_allowed");

          if (lastToast != null) {
            lastToast.cancel();
          }

          lastToast =
                  Toast.makeText(MainActivity.this, R.string.error_volume_device,
                          Toast.LENGTH_SHORT);

          lastToast.show();
        }

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so setProgress calls from onResume and adjustDeviceVolume also
        // reach this listener and each of them writes the stream volume, icon and label.
        if (progress == 0) {
          imgVolumeDevice.setImageResource(R.drawable.ic_material_volume_off);
        } else {
          imgVolumeDevice.setImageResource(R.drawable.ic_material_volume_on);
        }
        txtVolumeDevice.setText(String.valueOf(progress));
        try {
          audioManager
                  .setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        } catch (Exception e) {
          // Il corretto livello sarà impostato in onResume
        }
      }
    });

    // Binding con il Servizio
    serviceConnection = new ServiceConnection() {
      // soundsService and serviceBound are set only here, and bindService is asynchronous. Every use
      // of soundsService is guarded by serviceBound for that reason.
      public void onServiceConnected(ComponentName className, IBinder service) {
        SoundsService.LocalBinder binder = (SoundsService.LocalBinder) service;
        soundsService = binder.getService();
        serviceBound = true;
      }

      // Only serviceBound is cleared on disconnect, and soundsService keeps its last value.
      public void onServiceDisconnected(ComponentName arg0) {
        serviceBound = false;
      }
    };

    // Imposta un listener audiofocus
    audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
      // Focus events act only while serviceBound is true, players exist and the service is not
      // paused. With no sound playing they are ignored.
      @Override
      public void onAudioFocusChange(int focusChange) {
        try {

          if (serviceBound && soundsService.getPlayers()
                  .size() > 0 && !soundsService.isPaused()) {
            switch (focusChange) {

              // Gain clears pausedByFocus and resumes the service, which lets the play button work
              // again.
              case AudioManager.AUDIOFOCUS_GAIN:
                RelaxApplication.logSelectContent("events", "audiofocus_gain");

                pausedByFocus = false;
                soundsService.resume(false);
                break;

              // A duckable loss is treated like a transient one: playback pauses and pausedByFocus
              // blocks the play button until focus returns.
              case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
              case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                RelaxApplication.logSelectContent("events", "audiofocus_loss_transient");

                pausedByFocus = true;
                soundsService.pause(false);
                break;

              // A permanent loss only shows the audio focus message; playback is not paused by
              // this branch.
              case AudioManager.AUDIOFOCUS_LOSS:

                RelaxApplication.logSelectContent("events", "audiofocus_loss_permanent");

                tvAudiofocus.setVisibility(View.VISIBLE);
                break;

            }
          }
        } catch (Exception e) {

          // Exceptions from the service calls are logged, so a focus change never escapes this
          // listener.
          RelaxApplication.logSelectContent("errors", "OnAudioFocusChangeListener: " + e.getMessage());

        }
      }
    };

    // AGGANCIO AL SERVIZIO
    Intent intent = new Intent(this, SoundsService.class);
    // The binding is undone in releaseResources only while serviceBound is true.
    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

    // LISTENER PER LA DISCONNESSIONE CUFFIE
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    // Both receivers are registered here and unregistered together in releaseResources.
    noisyAudioReceiver = new NoisyAudioReceiver();
    registerReceiver(noisyAudioReceiver, filter);

    // LISTENER PER I PULSANTI DELLA NOTIFICA
    IntentFilter actionFilter = new IntentFilter();
    // Custom action strings that PlaybackActionReceiver compares against.
    actionFilter.addAction("pausePlayRelaxNight");
    actionFilter.addAction("stopRelaxNight");
    playbackActionReceiver = new PlaybackActionReceiver();
    registerReceiver(playbackActionReceiver, actionFilter);

    // Create the Sound Dialog List then
    buildSoundPickerDialog();
    // Create the another Sound Dialog List
    buildSoundListDialog();

    // Only logs whether the device was online at start; nothing else depends on the result.
    if (isNetworkConnected()) {
      RelaxApplication.logSelectContent("events", "device_online");
    } else {
      RelaxApplication.logSelectContent("events", "device_offline");
    }
  }

  /**
   * Builds, without showing, the plain title list opened from the drawer. Titles come from
   * night_title_array, so a tapped position is used directly as the pager index. The tap handler
   * dismisses through listSoundsDialog, which is assigned at the end of this method, before any
   * tap can happen.
   */
  private void buildSoundListDialog() {

    final String[] items = this.getResources()
            .getStringArray(R.array.night_title_array);

    AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
    builder.setTitle(R.string.alert_select_title);
    builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    // Get the layout inflater
    LayoutInflater inflater = getLayoutInflater();
    View v = inflater.inflate(R.layout.list_sounds, null);

    // Pass null as the parent view because its going in the dialog layout
    builder.setView(v);
    // list_item is the row layout for each title.
    ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, R.layout.list_item, items);

    ListView lv = v.findViewById(R.id.list_sounds);
    lv.setAdapter(listAdapter);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, final View v,
                              int position, long id) {

        RelaxApplication.logSelectContent("list_sounds", String.valueOf(position));

        mPager.setCurrentItem(position);

        listSoundsDialog.dismiss();
      }
    });

    listSoundsDialog = builder.create();
  }

  /**
   * Builds a new dialog on every call from the current favorite titles, so erasures made since
   * show up. An empty list shows the no-favorites message in place of the list. A tapped title is
   * looked up in night_title_array to find its page index, and indexOf gives -1 for a title that
   * is not in that array.
   */
  private void showFavoriteSoundsDialog() {

    List<String> favoriteList = favoritesStore.getFavoriteTitles();

    AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
    builder.setTitle(R.string.alert_select_title);
    builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    // Get the layout inflater
    LayoutInflater inflater = getLayoutInflater();
    View v = inflater.inflate(R.layout.list_sounds, null);

    // Pass null as the parent view because its going in the dialog layout
    builder.setView(v);
    ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, R.layout.list_item, favoriteList);

    ListView lv = v.findViewById(R.id.list_sounds);
    lv.setAdapter(listAdapter);

    TextView messageView = v.findViewById(R.id.list_message);
    if (favoriteList.size() == 0) {
      messageView.setVisibility(View.VISIBLE);
      messageView.setText(R.string.alert_select_no_title);
      lv.setVisibility(View.GONE);
    }

    // The click listener is attached after show because it needs the shown dialog in order to
    // dismiss it.
    final Dialog dialog = builder.show();

    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, final View v,
                              int position, long id) {

        String selection = (String) (parent.getItemAtPosition(position));

        int indexOfSelectedItem =
                Arrays.asList(MainActivity.this.getResources()
                        .getStringArray(R.array.night_title_array)).indexOf(selection);

        RelaxApplication.logSelectContent("list_favorite_sounds", String.valueOf(indexOfSelectedItem));

        mPager.setCurrentItem(indexOfSelectedItem);

        dialog.dismiss();
      }
    });
  }

  /**
   * Asks before erasing all favorites; the toast tells whether anything was removed, and an
   * exception from the store is shown as an error dialog instead.
   */
  private void showEraseFavoritesDialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
    builder.setTitle(R.string.alert_erase_title);
    builder.setIcon(R.drawable.ic_material_warning);
    builder.setMessage(R.string.alert_erase_message);
    builder.setPositiveButton(R.string.alert_erase,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                try {

                  // clearFavorites reports how many favorites were removed, and 0 means there were none
                  // to erase.
                  if (favoritesStore.clearFavorites() != 0) {
                    if (lastToast != null) {
                      lastToast.cancel();
                    }
                    lastToast = Toast.makeText(MainActivity.this, R.string.toast_erase_done,
                            Toast.LENGTH_SHORT);

                    lastToast.show();
                  } else {
                    if (lastToast != null) {
                      lastToast.cancel();
                    }
                    lastToast = Toast.makeText(MainActivity.this, R.string.toast_erase_no_sounds,
                            Toast.LENGTH_SHORT);

                    lastToast.show();

                  }
                } catch (Exception e) {
                  showMessageDialog(null, getText(R.string.error_erase_favorite_sounds)
                          .toString());
                }
              }
            });
    builder.setNegativeButton(R.string.alert_cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
    builder.show();
  }

  /**
   * Shows the list of related apps, then wires each entry to openStoreListing with its own package
   * name; the entries are found in the inflated layout kept in relaxingApps.
   */
  private void showRelaxingAppsDialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, dialogTheme);
    builder.setTitle(R.string.relaxing_apps_title);
    builder.setIcon(R.drawable.ic_material_download);
    builder.setNegativeButton(R.string.alert_cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
              }
            });

    // Get the layout inflater
    LayoutInflater inflater = getLayoutInflater();

    // Pass null as the parent view because its going in the dialog layout
    View relaxingApps = inflater.inflate(R.layout.relaxing_apps, null);

    builder.setView(relaxingApps);

    final Dialog dialog = builder.create();

    dialog.show();

    TextView btnRainyDay = relaxingApps.findViewById(R.id.btnRainyDay);
    TextView btnAmbience = relaxingApps.findViewById(R.id.btnAmbience);
    TextView btnWaterGong = relaxingApps.findViewById(R.id.btnWaterGong);
    TextView btnRelaxOcean = relaxingApps.findViewById(R.id.btnRelaxOcean);
    TextView btnRelaxRain = relaxingApps.findViewById(R.id.btnRelaxRain);
    TextView btnRelaxForest = relaxingApps.findViewById(R.id.btnRelaxForest);
    TextView btnRelaxCountry = relaxingApps.findViewById(R.id.btnRelaxCountry);
    TextView btnRelaxMountain = relaxingApps.findViewById(R.id.btnRelaxMountain);
    TextView btnWhiteNoise = relaxingApps.findViewById(R.id.btnWhiteNoise);

    btnRainyDay.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        openStoreListing("it.mm.android.rainyday");
      }
    });

    btnAmbience.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        openStoreListing("it.mm.android.ambience");
      }
    });

    btnWaterGong.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        openStoreListing("it.mm.android.relaxwater");
      }
    });

    btnRelaxOcean.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        openStoreListing("it.mm.android.relaxbeach");
      }
    });

    btnRelaxRain.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        openStoreListing("it.mm.android.relaxrain");
      }
    });

    btnRelaxForest.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        openStoreListing("it.mm.android.relaxforest");
      }
    });

    btnRelaxCountry.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        openStoreListing("it.mm.android.relaxcountryside");
      }
    });

    btnRelaxMountain.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        openStoreListing("it.mm.android.relaxmountain");
      }
    });

    btnWhiteNoise.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        openStoreListing("it.mm.android.relaxnoise");
      }
    });
  }

  /**
   * The switches and the spinner write to appSettings as soon as they change; the starting values
   * captured here let the dismiss listener roll every one of them back unless Close was pressed.
   * Close then acts on what changed: it updates the consent status, resets players when power
   * saving changed and recreates the activity when night mode changed.
   */
  private void showSettingsDialog() {
    // Set initial variables
    saved = false;
    // Store initial values in case the user cancel settings
    final boolean wasAdPersonalized = appSettings.isAdPersonalized();
    final boolean wasNightMode = appSettings.isNightMode();
    final boolean wasPowerSaving = appSettings.isPowerSavingEnabled();
    final int wasFadeOut = appSettings.getFadeOut();

    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, dialogTheme);
    builder.setTitle(R.string.menu_settings);
    builder.setIcon(R.drawable.ic_material_settings);
    builder.setPositiveButton(R.string.alert_close,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {

                // Logs the final value of each setting on Close, whether or not it changed.
                RelaxApplication.logSelectContent("anal_settings", "isAdPersonalized=" + appSettings.isAdPersonalized());
                RelaxApplication.logSelectContent("anal_settings", "isNightMode=" + appSettings.isNightMode());
                RelaxApplication.logSelectContent("anal_settings", "isPowerSavingEnabled=" + appSettings.isPowerSavingEnabled());
                RelaxApplication.logSelectContent("anal_settings", "fadeOut=" + appSettings.getFadeOut());
                // Set saved
                saved = true;
                // Set consentInformation if AdPersonalized is changed
                if (appSettings.isAdPersonalized() != wasAdPersonalized && consentInformation != null) {
                  // consentInformation is assigned only in initConsent, so before that runs a
                  // changed choice only updates the setting. No ad is reloaded here.
                  consentInformation.setConsentStatus(appSettings.isAdPersonalized() ?
                          ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
                }
                // Reinitialize player if power saving changed
                if (appSettings.isPowerSavingEnabled() != wasPowerSaving) {
                  // A power saving change stops the playing sound through playStopNight, which
                  // works because buttonSound was set when that sound started; the players,
                  // secondary panel and music button are then reset.
                  if (isPlaying) {
                    playStopNight(buttonSound);
                  }
                  buttonsController.resetPlayers();
                  closeButtons(null);
                  buttonsController.setButtonOff(btnMusic, null, null);
                }
                // Recreate activity to apply night mode
                if (appSettings.isNightMode() != wasNightMode) {
                  dialog.cancel();
                  // Recreation runs onCreate again, which reads isNightMode before super.onCreate
                  // to pick the activity theme and the dialog style in dialogTheme.
                  MainActivity.super.recreate();
                } else {
                  dialog.cancel();
                }
              }
            });
    builder.setNegativeButton(R.string.alert_cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
    // Get the layout inflater
    LayoutInflater inflater = getLayoutInflater();

    View alertSettings = inflater.inflate(R.layout.alert_settings, null);

    builder.setView(alertSettings);
    Dialog dialog = builder.create();
    dialog.show();
    // On cancel dialog, reset settings to initial values
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // The dismiss listener runs for every way the dialog closes, Close included, but Close has
        // already set saved, so nothing is rolled back then.
        if (!saved) {
          appSettings.setAdPersonalized(wasAdPersonalized);
          appSettings.setNightMode(wasNightMode);
          appSettings.setPowerSavingEnabled(wasPowerSaving);
          appSettings.setFadeOut(wasFadeOut);
        }
      }
    });

    SwitchCompat adMobSwitch = alertSettings.findViewById(R.id.switch_ad_personalization);
    // The personalization switch appears only when consent was resolved, the flavor is not the
    // isAmazonStore() one and the user is not premium; otherwise it is hidden.
    if (appSettings.isConsentResolved() && !amazonChecker.isAmazonStore()
            && (premiumManager == null || !premiumManager.isPremium())) {
      adMobSwitch.setChecked(appSettings.isAdPersonalized());
      adMobSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          appSettings.setAdPersonalized(isChecked);
        }
      });
    } else {
      adMobSwitch.setVisibility(View.GONE);
    }

    SwitchCompat nightModeSwitch = alertSettings.findViewById(R.id.switch_night_mode);
    nightModeSwitch.setChecked(appSettings.isNightMode());
    nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        appSettings.setNightMode(isChecked);
      }
    });

    SwitchCompat powerSavingSwitch = alertSettings.findViewById(R.id.switch_power_saving);
    powerSavingSwitch.setChecked(appSettings.isPowerSavingEnabled());
    powerSavingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        appSettings.setPowerSavingEnabled(isChecked);
        // Switching power saving on clears the hidden flag so its message shows again on the next
        // play.
        if (isChecked) {
          appSettings.setPowerSavingMessageHidden(false);
        }
      }
    });

    String[] fadeOutValues = getResources().getStringArray(R.array.settings_fade_out_values);
    ArrayAdapter<String> fadeOutSpinnerAdapter =
            new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fadeOutValues);
    fadeOutSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    Spinner fadeOutSpinner = alertSettings.findViewById(R.id.spinner_fade_out);
    fadeOutSpinner.setAdapter(fadeOutSpinnerAdapter);
    fadeOutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Values look like "10s": strip the unit and convert to millis
        String item = parent.getItemAtPosition(position).toString();
        // Each value must be digits followed by one unit character. Example: 10s becomes 10, then
        // 10000 ms.
        int fadeOutSeconds = Integer.parseInt(item.substring(0, item.length() - 1));
        int fadeOutMillis = fadeOutSeconds * 1000;
        // When the selected value equals the stored one, as for the initial selection set below,
        // nothing is written.
        if (fadeOutMillis != appSettings.getFadeOut()) {
          appSettings.setFadeOut(fadeOutMillis);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    // The stored milliseconds are turned back into the same label form, for example 30000 becomes
    // 30s; getPosition returns -1 when that label is not in the list.
    fadeOutSpinner.setSelection(fadeOutSpinnerAdapter.getPosition(
            (appSettings.getFadeOut() / 1000) + "s"));
  }

  /**
   * Opens a package's page in the store of the running flavor. With no app to handle it a short
   * toast is shown on the application context; unlike the other toasts here it does not go through
   * lastToast.
   */
  private void openStoreListing(String app_package) {

    RelaxApplication.logSelectContent("download", app_package);

    try {

      if (amazonChecker.isAmazonStore()) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + app_package));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      } else {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + app_package));
        startActivity(intent);
      }
    } catch (ActivityNotFoundException e) {

      Toast.makeText(this.getApplicationContext(), this.getResources()
              .getString(R.string.error_app_store_not_found), Toast.LENGTH_SHORT)
              .show();

    }

  }

  /**
   * Computes an anchored adaptive banner size for the current orientation from the screen width in
   * dp.
   */
  private AdSize getBannerAdSize() {
    // Determine the screen width (less decorations) to use for the ad width.
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float widthPixels = outMetrics.widthPixels;
    float density = outMetrics.density;

    // Width in dp is pixels divided by density, truncated: 1080 px at density 2.75 gives 392.
    int adWidth = (int) (widthPixels / density);

    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
  }

  /**
   * Looks up the system status bar dimension by name; getIdentifier returns 0 when it does not
   * exist, and the height is then 0.
   */
  private int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * Opens this app's own store page for the running flavor, or shows a toast when no app can open
   * it.
   */
  private void openStoreForRating() {

    try {

      if (amazonChecker.isAmazonStore()) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      } else {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
      }
    } catch (ActivityNotFoundException e) {

      if (lastToast != null) {
        lastToast.cancel();
      }

      lastToast =
              Toast.makeText(this, R.string.error_app_store_not_found,
                      Toast.LENGTH_SHORT);

      lastToast.show();

    }

  }

  // Pads a number to two digits (for the countdown timer)
  private static String formatTwoDigits(int n) {
    // The pattern "00" pads to at least two digits: 7 becomes "07" and 123 stays "123".
    return new DecimalFormat("00").format(n);
  }

  /**
   * A missing ConnectivityManager, no active network or any exception all count as offline.
   */
  private boolean isNetworkConnected() {
    try {
      final ConnectivityManager cm =
              (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
      if (ni == null) {
        // There are no active networks.
        return false;
      } else
        return ni.isConnected();
    } catch (Exception e) {

      e.printStackTrace();

      return false;

    }
  }

  /**
   * Builds a default request when personalization is on, or attaches an extras bundle for the
   * AdMob adapter when it is off, then loads the interstitial asynchronously; the result goes to
   * InterstitialLoadCallback along with the same personalization flag.
   */
  final void loadInterstitialAd(boolean isAdPersonalized) {
    AdRequest adRequest;
    if (isAdPersonalized) {
      adRequest = new AdRequest.Builder().build();
    } else {
      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      adRequest = new AdRequest.Builder()
              .addNetworkExtrasBundle(AdMobAdapter.class, extras)
              .build();
    }

    InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialLoadCallback(MainActivity.this, isAdPersonalized));
  }

  /**
   * Lets other classes read pausedByFocus.
   */
  public boolean isFocusTransientlyLost() {
    return pausedByFocus;
  }

  /**
   * Wraps the base context with ViewPump before the activity uses it, so view inflation goes
   * through the wrapper.
   */
  @Override
  protected void attachBaseContext(Context base) {

    super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
  }

  /**
   * Closes the secondary panel only when it is open. When a secondary sound is playing the close
   * interstitial is requested and btnMusic stays on; otherwise btnMusic turns off.
   */
  public void closeButtons(View v) {
    if (secondaryButtonsOpen) {
      if (buttonsController.isSecondarySoundPlaying()) {
        showInterstitial(CLOSE_BTN_INTERSTITIAL);
      }
      closeBtn2.setVisibility(View.GONE);
      buttonsController.hideSecondaryButtons();
      viewBtn2.setVisibility(View.GONE);
      if (!buttonsController.isSecondarySoundPlaying()) {
        buttonsController.setButtonOff(btnMusic, null, null);
      }
      secondaryButtonsOpen = false;
    }
  }

  public void closeMessageAudiofocus(View v) {

    v.setVisibility(View.GONE);
  }

  /**
   * Hides the power saving message and remembers that, so playStopNight does not show it again
   * until power saving is switched on anew.
   */
  public void closeMessagePowerSaving(View v) {

    v.setVisibility(View.GONE);

    appSettings.setPowerSavingMessageHidden(true);
  }

  /**
   * Runs on creation and on every invalidateOptionsMenu, such as those from playStopNight. The
   * pause/play item is shown with the play icon when the service is paused and the pause icon when
   * it is playing, and hidden when there is no bound service or no player. Exceptions are logged.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    try {

      pausePlayMenuItem = menu.findItem(R.id.action_pause_play);

      if (pausePlayMenuItem != null) {

        if (serviceBound && soundsService.getPlayers()
                .size() > 0) {

          if (soundsService.isPaused()) {

            pausePlayMenuItem.setIcon(R.drawable.ic_menu_play);

          } else {

            pausePlayMenuItem.setIcon(R.drawable.ic_menu_pause);

          }

          pausePlayMenuItem.setVisible(true);
        } else {
          pausePlayMenuItem.setVisible(false);
          soundsService.setPaused(false);
        }
      }
    } catch (Exception e) {

      RelaxApplication.logSelectContent("errors", "menu_error: " + e.getMessage());

    }

    return true;

  }

  @Override
  protected void onDestroy() {

    // Release comes before super.onDestroy; if an exit path already released, resourcesReleased
    // makes this call return at once.
    releaseResources();
    super.onDestroy();

  }

  @Override

  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // The volume keys step the on-screen device volume bar by one; the bar's listener then sets
    // the stream volume, and returning true keeps the system from handling the key as well.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

      adjustDeviceVolume(1);

      return true;
    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      adjustDeviceVolume(-1);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Pause and resume need a bound service with players; otherwise the tap does nothing but is
    // still consumed.
    if (id == R.id.action_pause_play) {

      if (serviceBound && soundsService.getPlayers()
              .size() > 0 && !soundsService.isPaused()) {

        RelaxApplication.logSelectContent("top_menu", "pause");
        // Pausa
        soundsService.pause(true);
        item.setIcon(R.drawable.ic_menu_play);

      } else if (serviceBound && soundsService.getPlayers()
              .size() > 0 && soundsService.isPaused()) {
        RelaxApplication.logSelectContent("top_menu", "play");
        // Resume
        soundsService.resume(true);
        item.setIcon(R.drawable.ic_menu_pause);
      }

      return true;

    } else if (id == R.id.action_relaxing_apps) {

      RelaxApplication.logSelectContent("top_menu", "relaxingApps");

      showRelaxingAppsDialog();

      return true;
    }

    return super.onOptionsItemSelected(item);

  }

  @Override
  public void onPause() {
    // Call the super class method first.
    super.onPause();
    // The banner is paused with the activity and resumed in onResume.
    if (mAdView != null) {
      mAdView.pause();
    }
  }

  /**
   * Refreshes purchases when the last billing response code is 0, resumes the banner and reloads
   * the device volume bar from the music stream, because the volume may have changed while the
   * activity was hidden. setProgress here also fires the bar's listener, which writes the same
   * volume back.
   */
  @Override
  public void onResume() {
    // Call the super class method first.
    super.onResume();
    // Reconnect the billing client if it is disconnected
    if (billingManager != null && billingManager.getLastResponseCode() == 0) {
      billingManager.queryPurchases(false);
    }
    if (mAdView != null) {
      mAdView.resume();
    }
    // SETUP OF THE DEVICE VOLUME BAR
    // Get the max volume
    int max = audioManager
            .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Get the current volume
    int progress = audioManager
            .getStreamVolume(AudioManager.STREAM_MUSIC);
    // Refresh the seekbar
    sbVolumeDevice.setMax(max);
    // The max is set before the progress so the progress falls inside the new range.
    sbVolumeDevice.setProgress(progress);
    // Refresh progress text
    txtVolumeDevice.setText(String.valueOf(progress));
  }

  /**
   * Toggles the secondary panel. Closing works like closeButtons; opening shows the panel and
   * turns btnMusic on. The flag flips at the end in both cases.
   */
  public void openCloseBtnMusic(View v) {
    if (secondaryButtonsOpen) {
      if (buttonsController.isSecondarySoundPlaying()) {
        showInterstitial(CLOSE_BTN_INTERSTITIAL);
      }
      closeBtn2.setVisibility(View.GONE);
      buttonsController.hideSecondaryButtons();
      viewBtn2.setVisibility(View.GONE);
      if (!buttonsController.isSecondarySoundPlaying()) {
        // Only if playback is not on
        buttonsController.setButtonOff(btnMusic, null, null);
      }

    } else {
      closeBtn2.setVisibility(View.VISIBLE);
      buttonsController.showSecondaryButtons();
      viewBtn2.setVisibility(View.VISIBLE);
      buttonsController.setButtonOn(btnMusic, null, null, 0);
    }
    secondaryButtonsOpen = !secondaryButtonsOpen;
  }

  /**
   * With no countdown it opens the timer dialog preset from the saved mode and time; with one
   * running it cancels the service timer and CDT, hides the countdown text and turns the button
   * off.
   */
  public void openCloseTimer(View v) {

    // NO TIMER RUNNING
    if (CDT == null) {

      RelaxApplication.logSelectContent("buttons", "timer_set");

      AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
      builder.setTitle(R.string.action_timer);

      LayoutInflater inflater = getLayoutInflater();
      View view = inflater.inflate(R.layout.timer_clock, null);
      builder.setView(view);
      // Find timer type TextViews
      final TextView tvDurationFlag = view.findViewById(R.id.tvDuration);
      final TextView tvStopTimeFlag = view.findViewById(R.id.tvStopTime);
      // Set drawables, colors and timer flag on opening depending timer on appsettings
      if (appSettings.isTimerDurationMode()) {
        // The dialog opens in the saved mode with that flag highlighted; timerDurationMode then
        // follows taps on the two flags.
        timerDurationMode = true;
        tvDurationFlag.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_btn_timer_on));
        tvDurationFlag.setTextColor(ContextCompat.getColor(this, R.color.btnOn));
      } else {
        timerDurationMode = false;
        tvStopTimeFlag.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_btn_timer_on));
        tvStopTimeFlag.setTextColor(ContextCompat.getColor(this, R.color.btnOn));
      }
      // Event Listeners
      tvDurationFlag.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Tapping the flag that is already active does nothing; tapping the other flips the mode
          // and swaps both highlights.
          if (!timerDurationMode) {
            // Set local property
            timerDurationMode = true;
            // Set drawables and text colors
            tvStopTimeFlag.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.shape_btn_timer_off));
            tvStopTimeFlag.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.btnOff));
            tvDurationFlag.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.shape_btn_timer_on));
            tvDurationFlag.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.btnOn));
          }
        }
      });

      tvStopTimeFlag.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (timerDurationMode) {
            // Set local property
            timerDurationMode = false;
            // Set drawables and text colors
            tvDurationFlag.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.shape_btn_timer_off));
            tvDurationFlag.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.btnOff));
            tvStopTimeFlag.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.shape_btn_timer_on));
            tvStopTimeFlag.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.btnOn));
          }
        }
      });

      // Set TimePicker from appSettings
      final int[] savedTimerTime = appSettings.getTimerTime();
      // getTimerTime gives the hour at index 0 and the minute at index 1.
      final TimePicker tp = view.findViewById(R.id.timerPicker);
      // 24-hour view, so the picked hour is 0 to 23 as applyTimerSettings expects.
      tp.setIs24HourView(true);
      tp.setCurrentHour(savedTimerTime[0]);
      tp.setCurrentMinute(savedTimerTime[1]);
      // Buttons
      builder.setPositiveButton(R.string.alert_close,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // Apply selected timer settings
                  applyTimerSettings(timerDurationMode, tp.getCurrentHour(), tp.getCurrentMinute());
                }
              });
      builder.setNegativeButton(R.string.alert_cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                }
              });
      // Cancel, back and outside taps all end here and turn the timer button off again.
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          buttonsController.setButtonOff(btnTimer, null, null);
        }
      });
      builder.show();
      // The button turns on while the dialog is open. Cancel, back or a tap outside turns it off,
      // and a 0:00 confirmation does the same.
      buttonsController.setButtonOn(btnTimer, null, null, 0);
    } else {

      RelaxApplication.logSelectContent("buttons", "timer_remove");

      // Annulla il timer del servizio
      soundsService.cancelTimer();
      // Clearing CDT makes the next tap open the dialog again.
      CDT.cancel();
      CDT = null;
      tvTimer.setVisibility(View.GONE);
      buttonsController.setButtonOff(btnTimer, null, null);
    }
  }

  // PLAY PAUSE STOP NIGHT
  public void playStopNight(View v) {

    // The tapped view is kept in buttonSound so its icon can change and so the settings dialog can
    // stop this sound later.
    buttonSound = (ImageView) v;
    // Check if the service is up and running
    if (serviceBound) {

      // Check if focus has been lost temporarily
      if (pausedByFocus) {
        if (lastToast != null) {
          lastToast.cancel();
        }
        lastToast =
                Toast.makeText(this,
                        R.string.error_focus,
                        Toast.LENGTH_SHORT);

        lastToast.show();
        // While focus is transiently lost the button only shows a toast; playback resumes through
        // the focus listener when focus comes back.
        return;
      }

      // La musica è in play
      if (isPlaying) {
        // Stopping removes only the current sound's player, hides the night volume row and gives
        // up focus once no player is left, so remaining players keep it.
        RelaxApplication.logSelectContent("buttons", "stop");
        // Rimuove il player corrente dal servizio
        soundsService.removePlayer(currentSoundId);
        // Cambia immagine a pulsante
        buttonSound.setImageResource(R.drawable.ic_material_play);
        viewBtnNightVolume.setVisibility(View.GONE);
        imgVolumeNight.setVisibility(View.GONE);
        sbVolumeNight.setVisibility(View.GONE);
        txtVolumeNight.setVisibility(View.GONE);
        // Invalidates options menu
        invalidateOptionsMenu();
        // Abbandona l'audiofocus se non ci sono player
        if (soundsService.getPlayers()
                .size() == 0) abandonAudioFocus();
      } else {
        // FIRST REQUEST FOCUS, THEN START PLAYER
        boolean hasFocus = false;
        // if first player, request focus
        if (soundsService.getPlayers().size() == 0) {
          // Focus is requested only for the first player; later players reuse the focus already
          // held.
          hasFocus = requestAudioFocus();
        } else {
          hasFocus = true;
        }
        if (hasFocus) {
          RelaxApplication.logSelectContent("buttons", "play");
          // The new player starts at nightVolume and the bar is then set to match, so its listener
          // applies the same value.
          soundsService.addPlayer(currentSoundId, nightVolume);
          buttonSound.setImageResource(R.drawable.ic_material_stop);
          // REFRESH THE SEEKBAR
          sbVolumeNight.setMax(100);
          sbVolumeNight.setProgress(nightVolume);
          // Refresh progress text
          txtVolumeNight.setText(String.valueOf(nightVolume));
          viewBtnNightVolume.setVisibility(View.VISIBLE);
          imgVolumeNight.setVisibility(View.VISIBLE);
          sbVolumeNight.setVisibility(View.VISIBLE);
          txtVolumeNight.setVisibility(View.VISIBLE);
          // Invalidates options menu
          invalidateOptionsMenu();
          // Check if power saving has to be shown
          if (appSettings.isPowerSavingEnabled() && !appSettings.isPowerSavingMessageHidden()) {
            tvPowerSaving.setVisibility(View.VISIBLE);
          }
        } else {
          if (lastToast != null) {
            lastToast.cancel();
          }
          lastToast =
                  Toast.makeText(this,
                          R.string.error_focus,
                          Toast.LENGTH_SHORT);

          lastToast.show();
          // Nothing started, so the state stays as it was.
          return;
        }
      }
      // Inverte la condizione
      isPlaying = !isPlaying;
    } else {

      // Without a bound service a tap only logs and shows a toast, and isPlaying stays as it was.
      RelaxApplication.logSelectContent("errors", "no_service_running");

      if (lastToast != null) {
        lastToast.cancel();
      }

      lastToast =
              Toast.makeText(this,
                      R.string.error_no_service,
                      Toast.LENGTH_SHORT);

      lastToast.show();
    }
  }

  /**
   * Shows the favorites with their icons. The gate blocks only when premiumManager exists and the
   * user is neither premium, rewarded nor on the isAmazonStore() flavor; where onCreate did not
   * create premiumManager it never blocks.
   */
  public void listPreviewFavoriteSounds(View v) {

    RelaxApplication.logSelectContent("buttons", "btnListPreviewFavoriteSounds");

    if (premiumManager != null && !premiumManager.isPremium() && !appSettings.hasRewardedFavorites() && !amazonChecker.isAmazonStore()) {
      showAlertWithRewardOption(this, getText(R.string.label_premium)
              .toString(), 2, null);
      return;
    }

    List<String> favoriteTitles = favoritesStore.getFavoriteTitles();
    String[] titles = favoriteTitles.toArray(new String[0]);

    List<Integer> favoriteIds = favoritesStore.getFavoriteIds();

    Integer[] soundsIcons = SoundIds.getSoundIcons();

    List<Integer> favoriteIcons = new ArrayList<>();
    for (Integer id : favoriteIds) {
      // Each favorite id is used as an index into the sound icon array, so ids and icon positions
      // must line up.
      favoriteIcons.add(soundsIcons[id]);
    }

    Integer[] icons = favoriteIcons.toArray(new Integer[0]);

    // Costruzione del dialog base
    AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);

    builder.setIcon(R.drawable.ic_nav_favorite_night_sounds);
    builder.setTitle(R.string.alert_select_favorite_title);

    // Gestione layout dialog con lista suoni
    LayoutInflater inflater = getLayoutInflater();
    View v2 = inflater.inflate(R.layout.list_sounds, null);

    // Pass null as the parent view because its going in the dialog layout
    builder.setView(v2);

    ListView lv = v2.findViewById(R.id.list_sounds);
    SoundListAdapter listAdapter = new SoundListAdapter(this, titles, icons, appSettings.isNightMode());
    lv.setAdapter(listAdapter);

    TextView messageView = v2.findViewById(R.id.list_message);
    if (titles.length == 0) {
      messageView.setVisibility(View.VISIBLE);
      messageView.setText(R.string.alert_select_no_title);
      lv.setVisibility(View.GONE);
    }

    final Dialog dialog = builder.show();

    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, final View v,
                              int position, long id) {
        // OTTIENE IL TITOLO SULLA BASE DEL QUALE INDIVIDUA POI L'ID
        String selection = (String) (parent.getItemAtPosition(position));
        // The page index is recovered by title; indexOf returns -1 for a title that is not in
        // night_title_array.
        int indexOfSelectedItem =
                Arrays.asList(MainActivity.this.getResources()
                        .getStringArray(R.array.night_title_array)).indexOf(selection);

        RelaxApplication.logSelectContent("list_favorite_sounds", String.valueOf(indexOfSelectedItem));

        mPager.setCurrentItem(indexOfSelectedItem);

        dialog.dismiss();
      }
    });
  }

  /**
   * Shows the list with icons built once in onCreate by buildSoundPickerDialog.
   */
  public void listPreviewSounds(View v) {

    RelaxApplication.logSelectContent("buttons", "btnListPreviewSounds");

    if (listAllSoundsDialog != null) {
      listAllSoundsDialog.show();
    }
  }

  /**
   * Requests a rewarded ad with the same personalization handling as interstitials. On load it
   * dismisses the loading dialog and shows the ad at once; on failure it clears the ad, dismisses
   * the loading dialog and shows an error, unless the activity is already destroyed.
   */
  public void loadRewardedAd(boolean isAdPersonalized) {
    AdRequest adRequest;
    if (isAdPersonalized) {
      adRequest = new AdRequest.Builder().build();
    } else {
      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      adRequest = new AdRequest.Builder()
              .addNetworkExtrasBundle(AdMobAdapter.class, extras)
              .build();
    }

    RewardedAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY", adRequest,
            new RewardedAdLoadCallback() {
              @Override
              public void onAdFailedToLoad(LoadAdError adError) {

                mRewardedVideoAd = null;

                RelaxApplication.logSelectContent("errors_admob", "Rewarded (load) - code: " + adError.getCode() + " - " + adError.getMessage());

                // A failure that arrives after the activity is destroyed is only logged, since no
                // dialog can be shown then.
                if (isDestroyed()) {
                  return;
                }

                if (RewardDialog != null && RewardDialog.isShowing()) {
                  RewardDialog.dismiss();
                }

                showMessageDialog(null, getText(R.string.label_reward_error)
                        .toString());

              }

              @Override
              public void onAdLoaded(RewardedAd rewardedAd) {

                mRewardedVideoAd = rewardedAd;

                long loadingTime = System.currentTimeMillis() - RewardRequestTime;

                // Example: a load taking 7200 ms lands in loading_time_5_10_secs. Each bound is
                // inclusive, so exactly 5000 ms falls in the first bucket.
                RelaxApplication.logSelectContent("rewarded_video",
                        loadingTime <= 5000 ? "loading_time_less_5_secs" :
                                loadingTime <= 10000 ? "loading_time_5_10_secs" :
                                        loadingTime <= 15000 ? "loading_time_10_15_secs" :
                                                loadingTime <= 20000 ? "loading_time_15_20_secs" :
                                                        loadingTime <= 25000 ? "loading_time_20_25_secs" :
                                                                loadingTime <= 30000 ? "loading_time_25_30_secs" :
                                                                        "loading_time_more_30_secs");

                // Playback pauses while the ad is on screen and resumes when it is dismissed; the
                // ad field is cleared on show, on failure to show and on dismissal, so one ad is
                // never shown twice.
                mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                  @Override
                  public void onAdDismissedFullScreenContent() {

                    // So that the ad is not shown again
                    mRewardedVideoAd = null;

                    // Resume playback
                    if (serviceBound) {
                      soundsService.resume(false);
                    }

                  }

                  @Override
                  public void onAdFailedToShowFullScreenContent(AdError adError) {

                    mRewardedVideoAd = null;

                    RelaxApplication.logSelectContent("errors_admob", "Rewarded (show) - code: " + adError.getCode() + " - " + adError.getMessage());

                  }

                  @Override
                  public void onAdShowedFullScreenContent() {

                    mRewardedVideoAd = null;

                    // Pause playback while the ad is shown
                    if (serviceBound) {
                      soundsService.pause(false);
                    }
                  }
                });

                // Checked after the callback is set but before the dismissal and show; a destroyed
                // activity leaves the loaded ad unshown.
                if (isDestroyed()) {
                  return;
                }

                if (RewardDialog != null && RewardDialog.isShowing()) {
                  RewardDialog.dismiss();
                }

                mRewardedVideoAd.show(MainActivity.this, new OnUserEarnedRewardListener() {

                  @Override
                  public void onUserEarnedReward(RewardItem rewardItem) {

                    // RewardType and RewardSound are static values written when the offer dialog
                    // was shown, so the reward matches the latest offer.
                    switch (RewardType) {

                      case 1:
                        RelaxApplication.logSelectContent("rewarded_video", "reward_sound_" + RewardSound);
                        appSettings.setRewardSound(RewardSound, System.currentTimeMillis());
                        buttonsController.unlockSound(RewardSound);
                        break;
                      case 2:
                        RelaxApplication.logSelectContent("rewarded_video", "reward_favorites");
                        appSettings.setRewardFavoritesTime(System.currentTimeMillis());
                        break;
                      default:
                        RelaxApplication.logSelectContent("rewarded_video", "no_reward");
                        break;
                    }

                    showMessageDialog(null, getText(R.string.label_reward_success)
                            .toString());

                  }

                });

              }
            });

  }

  /**
   * Asks billing for the premium SKU unless the activity is finishing. A non-zero response code is
   * logged and turned into the error message; otherwise the matching entry, if any, becomes
   * premiumSkuDetails, which the premium dialog reads for its price and purchase flow.
   */
  private void queryPremiumProduct() {

    if (!isFinishing()) {

      List<String> skuList = new ArrayList<>();
      skuList.add("it.mm.android.relaxnight.premium");

      billingManager.querySkuDetails("inapp", skuList, new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
          if (billingResult.getResponseCode() != 0) {

            RelaxApplication.logSelectContent("billing_v3", "query_sku_error: " + billingResult.getResponseCode());
            setBillingErrorMessage(billingResult.getResponseCode());
          } else if (skuDetailsList != null && skuDetailsList.size() > 0) {

            for (SkuDetails skuDetails : skuDetailsList) {
              if ("it.mm.android.relaxnight.premium".equals(skuDetails.getSku())) {

                premiumSkuDetails = skuDetails;
              }
            }
          }
        }
      });
    }
  }

  /**
   * Public entry to queryPremiumProduct; it needs billingManager, which onCreate creates only when
   * isAmazonStore() is false.
   */
  public void refreshPremiumProduct() {

    queryPremiumProduct();
  }

  /**
   * Passes the same listener object given to requestAudioFocus, which is how the system matches
   * the release to the request.
   */
  public void abandonAudioFocus() {
    audioManager.abandonAudioFocus(audioFocusListener);
  }

  // DESTROY BANNER ADS
  public void destroyBannerAd() {

    // Only a live banner is destroyed; the container is looked up again and hidden.
    if (mAdView != null) {

      adContainer = findViewById(R.id.adContainerView);

      mAdView.destroy();
      mAdView = null;

      adContainer.setVisibility(View.GONE);
    }

  }

  /**
   * Builds once the full list with icons that listPreviewSounds opens; a tapped position is used
   * as the pager index, and the dialog is dismissed through listAllSoundsDialog, which is assigned
   * before any tap can happen.
   */
  private void buildSoundPickerDialog() {
    // Create sound list adapter
    String[] titleArray = getResources().getStringArray(R.array.night_title_array);
    Integer[] imageIconArray = SoundIds.getSoundIcons();
    // Init the dialog object
    AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
    builder.setIcon(R.drawable.ic_material_list_sounds);
    builder.setTitle(R.string.alert_select_title);

    // Gestione layout dialog con lista suoni
    LayoutInflater inflater = getLayoutInflater();
    View v = inflater.inflate(R.layout.list_sounds, null);

    builder.setView(v);

    ListView listView = v.findViewById(R.id.list_sounds);
    SoundListAdapter soundListAdapter = new SoundListAdapter(this, titleArray,
            imageIconArray, appSettings.isNightMode());
    listView.setAdapter(soundListAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, final View v,
                              int position, long id) {

        RelaxApplication.logSelectContent("list_sounds", String.valueOf(position));

        mPager.setCurrentItem(position);

        listAllSoundsDialog.dismiss();
      }
    });
    listAllSoundsDialog = builder.create();
  }

  /**
   * Shows the drawer's premium item; the navigation view is looked up on each call.
   */
  public void showPremiumMenuItem() {

    final NavigationView nv = findViewById(R.id.nav_view);
    final Menu menu = nv.getMenu();
    final MenuItem itemPremium = menu.findItem(R.id.nav_premium);
    itemPremium.setVisible(true);
  }

  /**
   * Hides the drawer's premium item, looked up the same way.
   */
  public void hidePremiumMenuItem() {

    final NavigationView nv = findViewById(R.id.nav_view);
    final Menu menu = nv.getMenu();
    final MenuItem itemPremium = menu.findItem(R.id.nav_premium);
    itemPremium.setVisible(false);
  }

  /**
   * Shows the loaded interstitial for a trigger unless that trigger already showed one. Nothing
   * happens when premiumManager is null, as on the isAmazonStore() flavor, for premium users or
   * with no ad loaded; in that last case the flag stays false so the trigger can show an ad later.
   * A trigger string outside the three keys passes both switches unchanged.
   */
  public void showInterstitial(String triggerEvent) {
    // Show interstitial only if user doesn't remove ads (and not amazon)
    if (premiumManager != null && !premiumManager.isPremium() && !amazonChecker.isAmazonStore()) {
      // Each trigger shows at most one interstitial
      switch (triggerEvent) {
        case SOUNDS_INTERSTITIAL:
          if (soundsInterstitialShown) {
            return;
          }
          break;
        case CLOSE_BTN_INTERSTITIAL:
          if (closeInterstitialShown) {
            return;
          }
          break;
        case TIMER_INTERSTITIAL:
          if (timerInterstitialShown) {
            return;
          }
          break;
      }
      // Show interstitial if prepared
      if (mInterstitialAd != null) {
        RelaxApplication.logSelectContent("interstitial", "type_" + triggerEvent);
        mInterstitialAd.show(this);
        switch (triggerEvent) {
          case SOUNDS_INTERSTITIAL:
            soundsInterstitialShown = true;
            break;
          case CLOSE_BTN_INTERSTITIAL:
            closeInterstitialShown = true;
            break;
          case TIMER_INTERSTITIAL:
            timerInterstitialShown = true;
            break;
        }
      }
    }
  }

  /**
   * Maps billing response codes to the premium dialog's message: 3 and -2 give the setup error, 2,
   * -3 and 6 the connection error, and any other code, 0 for example, clears it.
   */
  public void setBillingErrorMessage(int errorCode) {

    switch (errorCode) {

      case 3:
      case -2:
        premiumErrorMessage = getString(R.string.label_error_billing_setup);
        break;
      case 2:
      case -3:
      case 6:
        premiumErrorMessage = getText(R.string.label_error_conn_title) + ": " + getText(R.string.label_error_conn_msg);
        break;
      default:
        premiumErrorMessage = "";
    }
  }

  /**
   * Tears down in order: logs counters, saves the night volume and last sound, drops pending
   * callbacks and the reward dialog, gives up audio focus, unregisters both receivers, ends
   * billing, closes favorites, cancels CDT, unbinds the service and drops the ads. The receivers
   * have their own try so a failed unregister does not skip the rest; an exception elsewhere stops
   * the remaining steps and is logged.
   */
  private void releaseResources() {
    // Prevent destroying resources twice
    if (resourcesReleased) {
      return;
    }
    // Release all resources
    try {
      RelaxApplication.logSelectContent("number_pages", String.valueOf(soundChangeCount));

      if (!appSettings.isPremium() && !amazonChecker.isAmazonStore()) {
        RelaxApplication.logSelectContent("number_interstitial", "free_" + interstitialCount);
      }
      // Store current volume and sound
      appSettings.setNightVolume(nightVolume);
      // The last sound id comes from buttonsController, not from currentSoundId.
      appSettings.setLastSoundId(buttonsController.getCurrentSoundId());
      // Remove pending callbacks
      if (handler != null && runnable != null) {
        handler.removeCallbacks(runnable);
      }
      // Destroy reward loading dialog
      if (RewardDialog != null && RewardDialog.isShowing()) {
        RewardDialog.dismiss();
      }
      // Abbandona l'audiofocus
      if (audioManager != null) {
        // Focus is abandoned here whether playing or paused.
        audioManager.abandonAudioFocus(audioFocusListener);
      }
      try {
        // Deregister receivers
        unregisterReceiver(noisyAudioReceiver);
        unregisterReceiver(playbackActionReceiver);
      } catch (Exception e) {
        // Ignored
      }
      if (billingManager != null) {
        billingManager.endConnection();
      }
      if (favoritesStore != null) {
        favoritesStore.close();
        favoritesStore = null;
      }
      // Clearing the static CDT means the next openCloseTimer call starts with no timer.
      if (CDT != null) {
        CDT.cancel();
        CDT = null;
      }
      // unbindService is called only when serviceBound says the connection is live, and
      // serviceBound is cleared so later code stops using soundsService.
      if (serviceBound) {
        unbindService(serviceConnection);
        serviceBound = false;
      }
      if (mAdView != null) {
        mAdView.destroy();
        mAdView = null;
      }
      if (mInterstitialAd != null) {
        RelaxApplication.logSelectContent("interstitial", "canceled_upon_release");
        mInterstitialAd = null;
      }
      // Only the close button flag is reset here; the sounds and timer flags keep their values.
      closeInterstitialShown = false;
      resourcesReleased = true;
    } catch (Exception e) {
      RelaxApplication.logSelectContent("errors", "releaseResources: " + e.getMessage());
    }
  }

  /**
   * Steps the device volume bar by n and stays inside its range: with max 15, current 15 and n = 1
   * it stays 15; current 0 and n = -1 stays 0; current 7 and n = 1 gives 8. setProgress fires the
   * bar's listener, which sets the stream volume, icon and label.
   */
  private void adjustDeviceVolume(int n) {
    int max = sbVolumeDevice.getMax(), current = sbVolumeDevice.getProgress(), volume = 0;
    // Change the volume only if it does not go past the bounds
    if (((current == max) && n < 0) || ((current == 0) && n > 0) || (current != max && current != 0)) {
      volume = n + current;
    } else {
      volume = current;
    }
    sbVolumeDevice.setMax(max);
    // Refresh the seekbar
    sbVolumeDevice.setProgress(volume);
    // Refresh progress text
    txtVolumeDevice.setText(String.valueOf(volume));
  }

  /**
   * Static so other classes can offer a reward through a MainActivity. Types 1 and 2 store the
   * reward kind and sound name before the user decides, add the reward text and offer a video; any
   * other type shows a plain message with Close. Choosing the video records the request time,
   * shows a cancellable loading dialog and starts loading the ad.
   */
  public static void showAlertWithRewardOption(final MainActivity ma, String message, final int type, final String name) {

    // Theme depending on nightMode
    final int theme;
    // The theme comes from appSettings directly, so this works without the instance's dialogTheme.
    if (appSettings.isNightMode()) {
      theme = R.style.CustomAlertDialogNightMode;
    } else {
      theme = R.style.CustomAlertDialog;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(ma, theme);
    // Condition for the two types of reward (sound or feature)
    if ((type == 2) || (type == 1)) {

      // Remember what to reward once the ad has been watched
      RewardType = type;
      // Set together with RewardType so onUserEarnedReward knows which sound to unlock.
      RewardSound = name;

      builder.setMessage(message + ma.getText(R.string.label_reward));
      builder.setNegativeButton(R.string.alert_cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                  RelaxApplication.logSelectContent("rewarded_video_proposal", "cancel");

                  dialog.cancel();
                }
              });
      builder.setPositiveButton(R.string.label_watch_video,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                  RewardRequestTime = System.currentTimeMillis();

                  RelaxApplication.logSelectContent("rewarded_video_proposal", "watch");

                  AlertDialog.Builder builder = new AlertDialog.Builder(ma, theme);
                  builder.setTitle(R.string.label_reward_loading);
                  final ProgressBar item = new ProgressBar(ma);
                  item.setPadding(50, 50, 50, 50);
                  builder.setView(item);
                  RewardDialog = builder.create();
                  // Cancelling the loading dialog does not stop the load; a later onAdLoaded still
                  // shows the ad.
                  RewardDialog.setCancelable(true);
                  RewardDialog.show();

                  // Load Ad
                  ma.loadRewardedAd(appSettings.isAdPersonalized());

                }
              });
    } else {
      builder.setMessage(message);
      builder.setPositiveButton(R.string.alert_close,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                }
              });
    }
    builder.show();
  }

  // Starts the sleep timer countdown
  private void startSleepTimer(int millis) {
    // Show timer textView
    tvTimer.setVisibility(View.VISIBLE);
    // The text is filled at once so the full time shows before the first tick.
    formatCountdown(tvTimer, millis);

    // Ticks once a second. Once the remaining time is at or below the fade-out length and the
    // service timer is not yet running, the service timer starts with that length, so with a
    // fade-out of 10000 ms it starts about 10 seconds before the end. onFinish releases everything
    // and closes the activity.
    CDT = new CountDownTimer(millis, 1000) {
      public void onTick(long millisUntilFinished) {
        // Fade out triggered
        if (millisUntilFinished <= appSettings.getFadeOut() && !soundsService.isTimerActive()) {
          soundsService.startSleepTimer(appSettings.getFadeOut());
        }
        // Refresh timer
        formatCountdown(tvTimer, millisUntilFinished);
      }

      public void onFinish() {
        // Exit application releasing resources
        releaseResources();
        finish();
      }
    }.start();

    // Each started timer asks for the timer interstitial, which shows only once.
    showInterstitial(TIMER_INTERSTITIAL);
  }

  /**
   * Example: 5400000 ms gives 1 hour, 90 % 60 = 30 minutes and 5400 % 60 = 0 seconds, shown as
   * 01:30:00. Hours wrap modulo 24, so 25 hours shows as 01.
   */
  private static void formatCountdown(TextView tv, long millisUntilFinished) {
    // Format time into string
    String hh = formatTwoDigits((int) (millisUntilFinished / 3600000 % 24));
    String mm = formatTwoDigits((int) (millisUntilFinished / 60000 % 60));
    String ss = formatTwoDigits((int) (millisUntilFinished / 1000) % 60);
    tv.setText(hh + ":" + mm + ":" + ss);
  }

  /**
   * Requests the consent state and then loads the banner and interstitial with the matching
   * personalization. A failed update, or a location outside the EEA, loads personalized ads and
   * marks consent unresolved, which hides the settings switch; inside the EEA or for an unknown
   * location consent is marked resolved, and an unknown status shows the consent dialog, whose
   * buttons load the ads.
   */
  public void initConsent() {
    consentInformation = ConsentInformation.getInstance(this);
    String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
    consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
      @Override
      public void onFailedToUpdateConsentInfo(String errorDescription) {
        // On failure ads still load, defaulting to personalized.
        RelaxApplication.logSelectContent("gdpr", "error: " + errorDescription);
        // Default to show personalized ads
        loadBannerAd(true);
        loadInterstitialAd(true);
        appSettings.setAdPersonalized(true);
        appSettings.setConsentResolved(false);
      }

      @Override
      public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        // Whether the user is protected by GDPR
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
          appSettings.setConsentResolved(true);
          switch (consentStatus) {
            case PERSONALIZED:
              RelaxApplication.logSelectContent("gdpr", "europe_yes_consent_yes");
              loadBannerAd(true);
              loadInterstitialAd(true);
              appSettings.setAdPersonalized(true);
              break;
            case NON_PERSONALIZED:
              RelaxApplication.logSelectContent("gdpr", "europe_yes_consent_no");
              loadBannerAd(false);
              loadInterstitialAd(false);
              appSettings.setAdPersonalized(false);
              break;
            case UNKNOWN:
              RelaxApplication.logSelectContent("gdpr", "europe_yes_consent_unknown");
              showConsentDialog();
              break;
          }
        } else {
          RelaxApplication.logSelectContent("gdpr", "europe_no");
          loadBannerAd(true);
          loadInterstitialAd(true);
          appSettings.setAdPersonalized(true);
          appSettings.setConsentResolved(false);
        }
      }
    });
  }

  /**
   * Not cancellable, so the user must pick yes or no; each choice stores the consent status and
   * the setting, loads both ad kinds to match and closes the dialog, and no also shows an
   * explanation. Skipped while the activity is finishing.
   */
  private void showConsentDialog() {
    if (isFinishing()) {
      return;
    }
    final AlertDialog.Builder dialog = new AlertDialog.Builder(this, dialogTheme)
            .setTitle(R.string.label_gdpr_title);

    // Get the layout inflater
    LayoutInflater inflater = getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.consent, null);
    // Pass null as the parent view because its going in the dialog layout
    dialog.setView(dialogView);
    dialog.setCancelable(false);
    final AlertDialog alertDialog = dialog.create();

    // Privacy policy text view
    TextView tvPrivacyPolicy = dialogView.findViewById(R.id.label_privacy_policy);
    // A failure to open the privacy page is logged and shown as a toast.
    tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RelaxApplication.logSelectContent("gdpr_dialog", "privacy");
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse("http://developer.example/privacy/privacy_policy_relax_night.html"));
          startActivity(intent);
        } catch (Exception e) {
          RelaxApplication.logSelectContent("gdpr_dialog", "error: " + e.getMessage());

          if (lastToast != null) {
            lastToast.cancel();
          }

          lastToast =
                  Toast.makeText(MainActivity.this, R.string.error_label_privacy_policy,
                          Toast.LENGTH_SHORT);

          lastToast.show();
        }
      }
    });
    // Yes button
    final Button btnYes = dialogView.findViewById(R.id.btnYes);
    btnYes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RelaxApplication.logSelectContent("gdpr_dialog", "yes");
        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
        appSettings.setAdPersonalized(true);
        loadBannerAd(true);
        loadInterstitialAd(true);
        alertDialog.dismiss();
      }
    });
    // No button
    final TextView btnNo = dialogView.findViewById(R.id.btnNo);
    btnNo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RelaxApplication.logSelectContent("gdpr_dialog", "no");
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        appSettings.setAdPersonalized(false);
        loadBannerAd(false);
        loadInterstitialAd(false);
        alertDialog.dismiss();
        showMessageDialog(null, getText(R.string.btn_consent_no_msg).toString());
      }
    });
    // Show dialog
    alertDialog.show();
  }

  /**
   * Creates a new AdView on every call and adds it to the container, sets the adaptive size before
   * loadAd, and loads with a personalized or non-personalized request; load failures are only
   * logged.
   */
  private void loadBannerAd(boolean isAdPersonalized) {
    adContainer = findViewById(R.id.adContainerView);

    mAdView = new AdView(this);
    // The banner unit id comes from a string resource.
    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
    adContainer.addView(mAdView);

    AdRequest adRequest;
    if (isAdPersonalized) {
      adRequest = new AdRequest.Builder().build();
    } else {
      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      adRequest = new AdRequest.Builder()
              .addNetworkExtrasBundle(AdMobAdapter.class, extras)
              .build();
    }

    mAdView.setAdSize(getBannerAdSize());

    mAdView.setAdListener(new AdListener() {

      @Override
      public void onAdFailedToLoad(LoadAdError adError) {

        super.onAdFailedToLoad(adError);

        RelaxApplication.logSelectContent("errors_admob", "Banner - code: " + adError.getCode() + " - " + adError.getMessage());
      }

    });

    mAdView.loadAd(adRequest);
    adContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Requests lasting focus for the music stream and reports whether it was granted; the same
   * listener later receives focus changes.
   */
  public boolean requestAudioFocus() {
    // Ottiene l'audiofocus da parte del sistema
    return audioManager.requestAudioFocus(audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  /**
   * Skipped while the activity is finishing; a null title or message is simply left out.
   */
  public void showMessageDialog(String title, String message) {

    if (isFinishing()) {
      return;
    }

    final AlertDialog.Builder dialog = new AlertDialog.Builder(this, dialogTheme);
    if (title != null) {
      dialog.setTitle(title);
    }
    if (message != null) {
      dialog.setMessage(message);
    }
    dialog.setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    dialog.show();
  }

  /**
   * Back closes an open drawer first. Otherwise, when the rating prompt is due, the buttons decide
   * only whether the prompt is turned off and whether the store opens, and each then releases
   * resources and finishes. With no prompt, resources are released before the default back
   * handling.
   */
  @Override
  public void onBackPressed() {

    DrawerLayout drawer = findViewById(R.id.drawer_layout);

    if (drawer.isDrawerOpen(Gravity.START)) {

      drawer.closeDrawer(Gravity.START);

    } else if (appSettings.shouldShowRatingPrompt()) {
      // Let the user rate the app before exiting

      new AlertDialog.Builder(this, dialogTheme)
              .setIcon(R.drawable.ic_material_info)
              .setTitle(R.string.label_rating_title)
              .setMessage(R.string.label_rating_message)
              .setNeutralButton(R.string.label_rating_never, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  RelaxApplication.logSelectContent("exit", "rating_never");
                  appSettings.setRatingEnabled(false);
                  dialog.cancel();
                  releaseResources();
                  finish();
                }
              })
              .setNegativeButton(R.string.label_rating_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  RelaxApplication.logSelectContent("exit", "rating_later");
                  dialog.cancel();
                  releaseResources();
                  finish();
                }
              })
              .setPositiveButton(R.string.label_rating_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  RelaxApplication.logSelectContent("exit", "rating_confirm");
                  openStoreForRating();
                  appSettings.setRatingEnabled(false);
                  releaseResources();
                  finish();
                }
              })
              .show();
    } else {
      releaseResources();
      super.onBackPressed();
    }

  }
}
