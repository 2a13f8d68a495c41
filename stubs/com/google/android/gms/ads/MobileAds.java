// Stand-in for the Mobile Ads SDK 20.x entry point: initialisation calls back, and no ad is served.
// Test hook: MobileAds.setServeAds(true) makes every later load (banner, interstitial, rewarded, app-open) serve.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private static boolean serveAds = false;

    private MobileAds() {
    }

    /** Calls the listener back on the main looper. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The status carries no adapter states, unlike the real one, and the callback
                    // does not wait for any adapter to start.
                    listener.onInitializationComplete(new InitializationStatus() {
                    });
                }
            }
        });
    }

    /**
     * Does nothing here, while the real SDK applies this volume to ad audio.
     */
    public static void setAppVolume(float volume) {
    }

    /** Test hook: true makes loads serve an ad, false (the default) answers "no fill" (code 3). */
    public static void setServeAds(boolean serve) {
        serveAds = serve;
    }

    /** Read by the stand-in's ad classes. */
    public static boolean isServingAds() {
        return serveAds;
    }

    /** Used by the stand-in's full-screen ads: posts a load's answer, the ad when serving, else "no fill". */
    public static <T> void answerLoad(final AdLoadCallback<T> callback, final T ad) {
        final boolean serve = serveAds;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (serve) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }

    /** Used by the stand-in's full-screen ads: posts shown, then the reward if any, then dismissed. */
    public static void show(final FullScreenContentCallback callback, Runnable reward) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (callback != null) {
            handler.post(callback::onAdShowedFullScreenContent);
        }
        if (reward != null) {
            handler.post(reward);
        }
        if (callback != null) {
            handler.post(callback::onAdDismissedFullScreenContent);
        }
    }
}
