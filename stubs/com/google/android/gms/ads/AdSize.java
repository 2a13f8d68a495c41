// Stand-in for the Mobile Ads SDK 20.x AdSize: the banner's size, which the stand-in's AdView does not use.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private AdSize() {
    }

    /**
     * Context and width are ignored and the size has no dimensions, whereas the real SDK computes
     * an anchored adaptive height for the given width.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
