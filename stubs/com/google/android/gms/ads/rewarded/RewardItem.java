// Stand-in for the Mobile Ads SDK 20.x RewardItem: passed to the reward listener; the app reads nothing from it.
package com.google.android.gms.ads.rewarded;

/**
 * This RewardItem has no members, while the real one offers getAmount and getType.
 */
public interface RewardItem {
}
