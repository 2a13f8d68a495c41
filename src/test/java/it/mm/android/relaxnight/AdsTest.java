/*
 * Robolectric tests of ad consent, the banner, interstitial pacing and retries, and app-open ads.
 * Each test starts the activity with AppStart.launch() and drives it with helpers imported
 * statically from PremiumTest. Assertions read the activity's counters, interstitialCount and
 * interstitialLoadFailures, and read the app-open manager's private field by reflection, so
 * renaming those members breaks these tests.
 */
package it.mm.android.relaxnight;

import static it.mm.android.relaxnight.PremiumTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.View;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.viewpager.widget.ViewPager;
import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

  @After
  public void tearDown() {
    MobileAds.setServeAds(false);
    BillingClient.reset();
  }

  /**
   * A banner counts as shown when its container is visible and holds an AdView as its first child.
   */
  static void assertBanner(MainActivity a) {
    ViewGroup container = a.findViewById(R.id.adContainerView);
    assertEquals(View.VISIBLE, container.getVisibility());
    assertTrue(container.getChildAt(0) instanceof AdView);
  }

  /** Job 14: the first start's consent dialog (privacy link, Yes) loads the banner; a second start keeps the status without it. */
  @Test
  public void consentYesKeptForNextStart() {
    MainActivity a = (MainActivity) AppStart.launch();
    Dialog consent = dialog();
    consent.findViewById(R.id.label_privacy_policy).performClick();
    // The privacy link must start an ACTION_VIEW intent with some data URI; the exact address is
    // not checked.
    Intent privacy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, privacy.getAction());
    assertNotNull(privacy.getData());
    consent.findViewById(R.id.btnYes).performClick();
    idle();
    assertFalse(consent.isShowing());
    assertBanner(a);
    // A second launch must not show a new consent dialog: the latest dialog is still the one from
    // the first start.
    MainActivity b = (MainActivity) AppStart.launch();
    assertSame(consent, dialog());
    assertBanner(b);
    assertTrue(MainActivity.appSettings.isAdPersonalized());
  }

  /** Job 14: No stores non-personalised ads, loads the banner and explains the choice. */
  @Test
  public void consentNoLoadsNonPersonalised() {
    MainActivity a = (MainActivity) AppStart.launch();
    dialog().findViewById(R.id.btnNo).performClick();
    idle();
    assertFalse(MainActivity.appSettings.isAdPersonalized());
    assertEquals(str(R.string.btn_consent_no_msg), msg());
    assertBanner(a);
  }

  /** Job 14: from the 4th page change one interstitial per trigger, and none once the user is premium. */
  @Test
  public void interstitialOncePerTriggerNeverPremium() throws Exception {
    // Serving is turned on so interstitials can load; tearDown turns it off again.
    MobileAds.setServeAds(true);
    product();
    MainActivity a = (MainActivity) AppStart.launch();
    dialog().findViewById(R.id.btnYes).performClick();
    idle();
    ViewPager pager = a.findViewById(R.id.viewPager);
    // Changes to pages 1 to 3 show nothing. The change to page 4 shows exactly one interstitial,
    // and pages 5 and 6 do not add another, so the count stays at 1.
    for (int i = 1; i <= 6; i++) {
      pager.setCurrentItem(i);
      idle();
      assertEquals(i < 4 ? 0 : 1, a.interstitialCount);
    }
    // After a premium purchase, confirming the timer must leave the interstitial count at 1.
    BillingClient.addPurchase(purchase(1, true));
    upgrade(a);
    View timer = a.findViewById(R.id.btnTimer);
    timer.performClick();
    positive();
    idle();
    assertEquals(1, a.interstitialCount);
    timer.performClick();
  }

  /** Job 14: a failed interstitial load retries 60 s later for no fill, and the 31st failure stops retrying. */
  @Test
  public void interstitialRetriesUpTo30Times() {
    MainActivity a = (MainActivity) AppStart.launch();
    dialog().findViewById(R.id.btnNo).performClick();
    idle();
    // Choosing No starts the first load, which fails with serving off, giving one failure.
    assertEquals(1, a.interstitialLoadFailures);
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // 59 s is one second short of the retry delay, so nothing runs. The next second reaches 60 s,
    // and the second attempt fails.
    looper.idleFor(Duration.ofSeconds(59));
    assertEquals(1, a.interstitialLoadFailures);
    looper.idleFor(Duration.ofSeconds(1));
    assertEquals(2, a.interstitialLoadFailures);
    // 29 more minutes allow 29 more retries at 60 s each, so 2 + 29 = 31. A further hour adds
    // none, which shows retrying has stopped.
    looper.idleFor(Duration.ofMinutes(29));
    assertEquals(31, a.interstitialLoadFailures);
    looper.idleFor(Duration.ofHours(1));
    assertEquals(31, a.interstitialLoadFailures);
  }

  /** Job 14: for a base user each process ON_START fetches an app-open ad or shows the held one, in turn. */
  @Test
  public void appOpenAdFetchedThenShown() {
    MobileAds.setServeAds(true);
    AppStart.launch();
    Object manager = null;
    // The AppOpenManager is found among the application's registered activity lifecycle callbacks,
    // read by reflection from the framework's private list.
    for (Object c : (List<?>) ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks")) {
      if (c instanceof AppOpenManager) {
        manager = c;
      }
    }
    LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    // The expected state flips each cycle. An ON_START with no ad held must fetch one, and an
    // ON_START with an ad held must use it and clear the field.
    boolean held = ReflectionHelpers.getField(manager, "appOpenAd") != null;
    for (int i = 0; i < 3; i++) {
      process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
      process.handleLifecycleEvent(Lifecycle.Event.ON_START);
      idle();
      held = !held;
      assertEquals(held, ReflectionHelpers.getField(manager, "appOpenAd") != null);
    }
  }
}
