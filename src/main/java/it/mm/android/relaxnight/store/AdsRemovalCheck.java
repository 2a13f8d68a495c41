/*
 * Reads the installer package once, in the constructor, and caches the result. A null installer
 * compares unequal to the constant, so it counts as not that store.
 */
package it.mm.android.relaxnight.store;

import android.content.Context;

/**
 * Tells whether the Amazon Appstore installed the app: that build has no ads and no billing.
 */
public class AdsRemovalCheck {

    private final boolean amazonStore;

    public AdsRemovalCheck(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        amazonStore = "com.amazon.venezia".equals(installer);
    }

    public boolean isAmazonStore() {
        return amazonStore;
    }
}
