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
    private static float appVolume = 1f;

    private MobileAds() {
    }

    /** Calls the listener back on the main looper. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationComplete(new InitializationStatus() {
                    });
                }
            }
        });
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }

    /** Test hook: true makes loads serve an ad, false (the default) answers "no fill" (code 3). */
    public static void setServeAds(boolean serve) {
        serveAds = serve;
    }

    /** Read by the stand-in's ad classes. */
    public static boolean isServingAds() {
        return serveAds;
    }
}
