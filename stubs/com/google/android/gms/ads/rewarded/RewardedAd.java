// Stand-in for the Mobile Ads SDK 20.x RewardedAd: a load answers "no fill" (code 3) unless MobileAds.setServeAds(true);
// a served ad's show reports shown, then the reward, then dismissed. All callbacks are posted on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {

    private FullScreenContentCallback fullScreenContentCallback;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        MobileAds.answerLoad(callback, new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        // Nothing is displayed, and every show grants the reward with an empty RewardItem, whereas
        // the real SDK grants it only once the user has watched the ad.
        MobileAds.show(fullScreenContentCallback, listener == null ? null : () -> listener.onUserEarnedReward(new RewardItem() {
        }));
    }
}
