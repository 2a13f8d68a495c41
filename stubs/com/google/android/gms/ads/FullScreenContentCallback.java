// Stand-in for the Mobile Ads SDK 20.x FullScreenContentCallback: what a shown full-screen ad reports.
package com.google.android.gms.ads;

public class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
