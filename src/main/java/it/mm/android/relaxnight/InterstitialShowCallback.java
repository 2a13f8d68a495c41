package it.mm.android.relaxnight;

import com.google.android.gms.ads.l;

class InterstitialShowCallback extends l {
   final InterstitialLoadCallback loadCallback;

   InterstitialShowCallback(InterstitialLoadCallback callback) {
      this.loadCallback = callback;
   }

   /**
    * Loads the next interstitial, keeping the shouldShow flag of the original load.
    */
   public void a() {
      this.loadCallback.mainActivity.loadInterstitialAd(this.loadCallback.shouldShow);
   }

   public void b(com.google.android.gms.ads.a error) {
      RelaxApplication.logSelectContent("errors_admob", "Interstitial (show) - code: " + error.a() + " - " + error.c());
   }

   public void d() {
      // Clears the used ad and counts one more shown interstitial.
      this.loadCallback.mainActivity.interstitialAd = null;
      this.loadCallback.mainActivity.interstitialCount++;
   }
}
