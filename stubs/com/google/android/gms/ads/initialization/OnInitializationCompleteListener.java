// Stand-in for the Mobile Ads SDK 20.x OnInitializationCompleteListener: told when MobileAds.initialize is done.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}
