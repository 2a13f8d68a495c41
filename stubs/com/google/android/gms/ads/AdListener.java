// Stand-in for the Mobile Ads SDK 20.x AdListener: the banner's load-failure callback, empty by default.
package com.google.android.gms.ads;

/**
 * Only the load-failure callback exists here, while the real AdListener also has onAdLoaded,
 * onAdOpened, onAdClosed and others.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
