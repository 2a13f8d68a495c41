/*
 * Load callback for MainActivity's interstitial ad that stores the result on the activity and
 * schedules retries. Each failure clears mInterstitialAd, raises interstitialLoadFailures and, up
 * to 30 consecutive failures, posts a RetryLoadRunnable on a new Handler. Past 30, the stored
 * pending retry is removed. A success stores the ad, logs the failure count before resetting it,
 * and attaches an InterstitialShowCallback that keeps this callback's personalization flag.
 */
package it.mm.android.relaxnight;

import android.os.Handler;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class InterstitialLoadCallback extends InterstitialAdLoadCallback {
   final boolean isAdPersonalized;
   final MainActivity mainActivity;

   InterstitialLoadCallback(MainActivity activity, boolean isAdPersonalized) {
      this.mainActivity = activity;
      this.isAdPersonalized = isAdPersonalized;
   }

   public void onAdFailedToLoad(LoadAdError error) {
      this.mainActivity.mInterstitialAd = null;
      // Consecutive load failures; a successful load resets the count to 0.
      ++this.mainActivity.interstitialLoadFailures;
      RelaxApplication.logSelectContent("errors_admob", "Interstitial (load) - code: " + error.getCode() + " - " + error.getMessage());
      // Example: the 30th failure in a row still schedules a retry, while the 31st logs
      // max_interstitial_failure and stops retrying.
      if (this.mainActivity.interstitialLoadFailures <= 30) {
         // Retry later; sooner when the error code is 3
         this.mainActivity.handler = new Handler();
         this.mainActivity.runnable = new RetryLoadRunnable(this);
         if (error.getCode() == 3) {
            // Waits one minute for code 3 and three minutes for any other code.
            this.mainActivity.handler.postDelayed(this.mainActivity.runnable, 60000L);
         } else {
            this.mainActivity.handler.postDelayed(this.mainActivity.runnable, 180000L);
         }
      } else {
         RelaxApplication.logSelectContent("interstitial", "max_interstitial_failure");
         if (this.mainActivity.handler != null && this.mainActivity.runnable != null) {
            // Only the most recently stored runnable is removed, from the most recently stored
            // handler.
            this.mainActivity.handler.removeCallbacks(this.mainActivity.runnable);
         }
      }

   }

   public void onAdLoaded(InterstitialAd ad) {
      this.mainActivity.mInterstitialAd = ad;
      // Logs the failure count before it is reset, so the event shows how many attempts this load
      // needed.
      RelaxApplication.logSelectContent("interstitial", "interstitial_loaded_after_" + this.mainActivity.interstitialLoadFailures);
      this.mainActivity.interstitialLoadFailures = 0;
      this.mainActivity.mInterstitialAd.setFullScreenContentCallback(new InterstitialShowCallback(this));
   }
}
