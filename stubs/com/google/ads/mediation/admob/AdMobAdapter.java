// Stand-in for the AdMob mediation adapter: the app only uses its class as the key of its network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
