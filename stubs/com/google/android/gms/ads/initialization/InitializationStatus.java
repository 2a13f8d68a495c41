// Stand-in for the Mobile Ads SDK 20.x InitializationStatus: passed to the listener; the app reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
