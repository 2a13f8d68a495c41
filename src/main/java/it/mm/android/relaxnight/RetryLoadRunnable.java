package it.mm.android.relaxnight;

class RetryLoadRunnable implements Runnable {
   final InterstitialLoadCallback loadCallback;

   RetryLoadRunnable(InterstitialLoadCallback callback) {
      this.loadCallback = callback;
   }

   /**
    * Retries the load with the same ad personalisation as the attempt that failed.
    */
   public void run() {
      this.loadCallback.mainActivity.loadInterstitialAd(this.loadCallback.isAdPersonalized);
   }
}
