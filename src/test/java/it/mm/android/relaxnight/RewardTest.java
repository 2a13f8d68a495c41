/*
 * Checks the rewarded-video offers for favourites and for a locked music track, then the 24-hour
 * expiry of rewards stored in AppSettings. It uses PremiumTest's dialog helpers, and
 * MobileAds.setServeAds decides whether an ad is served. tearDown turns serving off so no later
 * test inherits a served ad.
 */
package it.mm.android.relaxnight;

import static it.mm.android.relaxnight.PremiumTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import com.google.android.gms.ads.MobileAds;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {

  @After
  public void tearDown() {
    MobileAds.setServeAds(false);
  }

  /** Job 12: the favourites offer, its loading dialog and a served ad reward favourites, whose list then opens. */
  @Test
  public void rewardedVideoUnlocksFavourites() {
    MainActivity a = (MainActivity) AppStart.launch();
    View list = a.findViewById(R.id.btnListFavorites);
    list.performClick();
    // For a base user with no reward, the favourites button opens an offer whose message joins the
    // premium and reward texts.
    assertEquals(str(R.string.label_premium) + str(R.string.label_reward), msg());
    MobileAds.setServeAds(true);
    positive();
    // The loading dialog is open right after accepting and closes only once idling runs the ad
    // result.
    Dialog loading = dialog();
    assertTrue(loading.isShowing());
    idle();
    assertFalse(loading.isShowing());
    assertEquals(str(R.string.label_reward_success), msg());
    assertTrue(MainActivity.appSettings.hasRewardedFavorites());
    list.performClick();
    assertNotNull(dialog().findViewById(R.id.list_sounds));
  }

  /** Job 12: a locked music track's offer reports a failed load, then a served ad unlocks that track. */
  @Test
  public void soundRewardAfterFailedLoad() {
    MainActivity a = (MainActivity) AppStart.launch();
    a.findViewById(R.id.btnMusic).performClick();
    View track = a.findViewById(R.id.btnNocturne);
    // A locked track is drawn at half opacity, and a reward restores full opacity.
    assertEquals(0.5f, track.getAlpha(), 0);
    track.performClick();
    // With serving off, accepting reports a load error and stores no reward.
    positive();
    idle();
    assertEquals(str(R.string.label_reward_error), msg());
    MobileAds.setServeAds(true);
    track.performClick();
    positive();
    idle();
    assertEquals(str(R.string.label_reward_success), msg());
    assertTrue(MainActivity.appSettings.hasRewardedSound("nocturne"));
    // Rewards are stored per track name, so eventide stays locked after nocturne is unlocked.
    assertFalse(MainActivity.appSettings.hasRewardedSound("eventide"));
    assertEquals(1f, track.getAlpha(), 0);
  }

  /** AppSettings: a favourites or sound reward lasts 24 hours from the time stored with it. */
  @Test
  public void rewardsExpireAfter24Hours() {
    AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
    long now = System.currentTimeMillis();
    long day = 24 * 60 * 60 * 1000L;
    settings.setRewardFavoritesTime(now);
    // One minute inside the 24-hour window still counts as rewarded; one millisecond past it,
    // below, does not.
    settings.setRewardSound("eventide", now - day + 60000);
    assertTrue(settings.hasRewardedFavorites());
    assertTrue(settings.hasRewardedSound("eventide"));
    settings.setRewardFavoritesTime(now - day - 1);
    settings.setRewardSound("eventide", now - day - 1);
    assertFalse(settings.hasRewardedFavorites());
    assertFalse(settings.hasRewardedSound("eventide"));
  }
}
