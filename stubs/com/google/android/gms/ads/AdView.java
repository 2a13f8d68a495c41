// Stand-in for the Mobile Ads SDK 20.x banner: a real (empty) FrameLayout; a load answers "no fill"
// (code 3) through its AdListener on the main looper, unless MobileAds.setServeAds(true) was called.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener adListener;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Unlike the real AdView, nothing checks that an ad size and unit id were set, and when
        // serving is on the load ends silently with no onAdLoaded call and no ad shown.
        if (MobileAds.isServingAds()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    /** After destroy, no pending callback reaches the listener. */
    public void destroy() {
        destroyed = true;
    }
}
