// Stand-in for the Mobile Ads SDK 20.x LoadAdError: the error a failed load reports (code 3 is "no fill").
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
