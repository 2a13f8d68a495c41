/*
 * Turns billing results into premium or base status: BillingHelper calls the single
 * PremiumListener, and each outcome ends in applyPremiumUser or applyBaseUser. Those update the
 * activity's ads and menu, the shared MainActivity.appSettings premium flag and the local premium
 * field. A purchase counts only when its SKU equals the premium SKU string and its map value is
 * not true, meaning pending.
 */
package it.mm.android.relaxnight.billing;

import com.android.billingclient.api.Purchase;

import it.mm.android.relaxnight.MainActivity;
import it.mm.android.relaxnight.R;
import it.mm.android.relaxnight.RelaxApplication;

import java.util.HashMap;

/**
 * Manages premium status
 */
public class PremiumManager {

    /**
     * The only PremiumListener, since its constructor is private; callers hand it to BillingHelper
     * through getListener.
     */
    private final PremiumListener listener = new PremiumListener();
    private final MainActivity activity;
    private boolean premium;

    /**
     * Constructor
     *
     * @param activity The instance of {@link MainActivity}
     */
    public PremiumManager(MainActivity activity) {
        this.activity = activity;
    }

    public class PremiumListener implements BillingHelper.BillingCallback {

        private PremiumListener() {}

        @Override
        public void onBillingReady() {
            // after connection is established, refresh the premium product
            activity.refreshPremiumProduct();
        }

        @Override
        public void onBillingError(int errorCode) {
            // if user is already premium we don't show the error
            if (!MainActivity.appSettings.isPremium()) {
                RelaxApplication.logSelectContent("user_status", "base_user_after_billing_error");
                applyBaseUser();
                activity.setBillingErrorMessage(errorCode);
            } else {
                RelaxApplication.logSelectContent("user_status", "premium_user_after_billing_error");
                // Re-applying premium also runs destroyBannerAd and hides the menu item again, so
                // the UI follows the stored flag even without a working connection.
                applyPremiumUser();
            }
        }

        @Override
        public void onPurchasesChecked(HashMap<Purchase, Boolean> purchases, boolean setUserBase) {
            // An empty map means no kept purchases and downgrades the user even when setUserBase
            // is false.
            if (purchases.isEmpty()) {
                applyBaseUser();
            } else {
                boolean isPremium = false;
                for (Purchase purchase : purchases.keySet()) {
                    if ("it.mm.android.relaxnight.premium".equals(purchase.getSku())) {
                        Boolean pending = purchases.get(purchase);
                        // A pending premium purchase alone does not grant premium: a single
                        // pending entry with setUserBase true ends in applyBaseUser, and with
                        // false nothing changes.
                        if (pending != null && pending) {
                            RelaxApplication.logSelectContent("billing_v3", "premium_upgrade_still_pending");
                        } else {
                            isPremium = true;
                        }
                    }
                }
                if (isPremium) {
                    // The success dialog appears only on a switch from base to premium, such as a
                    // purchase completed outside the app.
                    if (!MainActivity.appSettings.isPremium()) {
                        RelaxApplication.logSelectContent("billing_v3", "premium_upgrade_success_out_app");
                        activity.showMessageDialog(null, activity.getText(R.string.label_premium_ok).toString());
                    }
                    applyPremiumUser();
                } else if (setUserBase) {
                    applyBaseUser();
                }
            }
        }

        @Override
        public void onPurchasesUpdated(HashMap<Purchase, Boolean> purchases) {
            // Other SKUs are ignored and an update never downgrades; only a completed premium
            // purchase changes state here.
            for (Purchase purchase : purchases.keySet()) {
                if ("it.mm.android.relaxnight.premium".equals(purchase.getSku())) {
                    Boolean pending = purchases.get(purchase);
                    if (pending != null && pending) {
                        RelaxApplication.logSelectContent("billing_v3", "premium_upgrade_pending");
                        activity.showMessageDialog(null, activity.getText(R.string.label_upgrade_pending).toString());
                    } else {
                        // the purchase was made: apply premium status
                        RelaxApplication.logSelectContent("billing_v3", "premium_upgrade_success");
                        activity.showMessageDialog(null, activity.getText(R.string.label_premium_ok).toString());
                        applyPremiumUser();
                    }
                }
            }
        }
    }

    /**
     * Gives to the user the ad free service
     */
    private void applyPremiumUser() {
        RelaxApplication.logSelectContent("user_status", "premium_user");
        // The local field and the shared settings flag are set together; isPremium reads the
        // field, while the listener's checks above read MainActivity.appSettings.
        premium = true;
        activity.destroyBannerAd();
        activity.hidePremiumMenuItem();
        MainActivity.appSettings.setPremium(true);
    }

    /**
     * Gives to the user the advertised service
     */
    private void applyBaseUser() {
        RelaxApplication.logSelectContent("user_status", "base_user");
        premium = false;
        activity.showPremiumMenuItem();
        activity.initConsent();
        MainActivity.appSettings.setPremium(false);
    }

    public PremiumListener getListener() {
        return listener;
    }

    public boolean isPremium() {
        return premium;
    }

}
