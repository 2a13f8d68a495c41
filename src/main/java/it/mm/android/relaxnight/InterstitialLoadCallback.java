package it.mm.android.relaxnight;

import android.os.Handler;

import com.google.android.gms.ads.m;

class InterstitialLoadCallback extends com.google.android.gms.ads.c0.b_2 {
   final boolean shouldShow;
   final MainActivity mainActivity;

   InterstitialLoadCallback(MainActivity activity, boolean show) {
      this.mainActivity = activity;
      this.shouldShow = show;
   }

   public void a(m error) {
      this.mainActivity.interstitialAd = null;
      // unusedCounter counts consecutive load failures, and a successful load resets it to 0.
      ++this.mainActivity.unusedCounter;
      RelaxApplication.logSelectContent("errors_admob", "Interstitial (load) - code: " + error.a() + " - " + error.c());
      // Allows up to 30 retries. The 31st failure stops retrying and cancels any pending retry.
      if (this.mainActivity.unusedCounter <= 30) {
         // Retry later; sooner when the error code is 3
         this.mainActivity.mainHandler = new Handler();
         this.mainActivity.handlerTask = new RetryLoadRunnable(this);
         if (error.a() == 3) {
            // 60,000 ms is one minute, while the other path waits 180,000 ms, which is three
            // minutes.
            this.mainActivity.mainHandler.postDelayed(this.mainActivity.handlerTask, 60000L);
         } else {
            this.mainActivity.mainHandler.postDelayed(this.mainActivity.handlerTask, 180000L);
         }
      } else {
         RelaxApplication.logSelectContent("interstitial", "max_interstitial_failure");
         if (this.mainActivity.mainHandler != null && this.mainActivity.handlerTask != null) {
            this.mainActivity.mainHandler.removeCallbacks(this.mainActivity.handlerTask);
         }
      }

   }

   public void b(com.google.android.gms.ads.c0.a ad) {
      this.mainActivity.interstitialAd = ad;
      RelaxApplication.logSelectContent("interstitial", "interstitial_loaded_after_" + this.mainActivity.unusedCounter);
      this.mainActivity.unusedCounter = 0;
      // Each loaded ad gets a show callback that clears it and triggers the next load.
      this.mainActivity.interstitialAd.b(new InterstitialShowCallback(this));
   }
}
