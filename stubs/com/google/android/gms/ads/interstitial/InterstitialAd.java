// Stand-in for the Mobile Ads SDK 20.x InterstitialAd: a load answers "no fill" (code 3) unless MobileAds.setServeAds(true);
// a served ad's show reports shown, then dismissed. All callbacks are posted on the main looper.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {

    private FullScreenContentCallback fullScreenContentCallback;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        MobileAds.answerLoad(callback, new InterstitialAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        // Nothing is displayed and the activity is unused, and shown and dismissed are posted back
        // to back, whereas a real ad is dismissed only when the user closes it.
        MobileAds.show(fullScreenContentCallback, null);
    }
}
