/*
 * Full-screen callback for a shown interstitial. On show it clears mInterstitialAd and increments
 * interstitialCount; on dismissal it starts the next load; a show failure is only logged.
 */
package it.mm.android.relaxnight;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class InterstitialShowCallback extends FullScreenContentCallback {
   final InterstitialLoadCallback loadCallback;

   InterstitialShowCallback(InterstitialLoadCallback callback) {
      this.loadCallback = callback;
   }

   /**
    * Loads the next interstitial, keeping the ad personalisation of the original load.
    */
   public void onAdDismissedFullScreenContent() {
      this.loadCallback.mainActivity.loadInterstitialAd(this.loadCallback.isAdPersonalized);
   }

   public void onAdFailedToShowFullScreenContent(AdError error) {
      // No reload happens here, so mInterstitialAd keeps the ad that failed to show.
      RelaxApplication.logSelectContent("errors_admob", "Interstitial (show) - code: " + error.getCode() + " - " + error.getMessage());
   }

   public void onAdShowedFullScreenContent() {
      // mInterstitialAd stays null while the ad is on screen, and the next ad is requested only
      // once this one is dismissed.
      this.loadCallback.mainActivity.mInterstitialAd = null;
      this.loadCallback.mainActivity.interstitialCount++;
   }
}
