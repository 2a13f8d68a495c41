// Stand-in for Play Billing 3.x BillingClient: connects OK and answers unpaid (no purchases, no details); a flow ends ITEM_UNAVAILABLE for a product not held, USER_CANCELED for a held one without purchase, else OK; callbacks come on the main looper.
// Test hooks, the only way to hold anything (all "inapp"): static addProduct(SkuDetails), addPurchase(Purchase), reset() (drops both).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the store now offers this product (its details answer querySkuDetailsAsync). */
    public static void addProduct(SkuDetails details) {
        products.add(details);
    }

    /** Test hook: the user now holds this purchase (queryPurchases lists it; a flow for its product answers OK). */
    public static void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** Test hook: drops every product and purchase, back to unpaid. */
    public static void reset() {
        products.clear();
        purchases.clear();
    }

    /**
     * The context is ignored, and build never checks for a listener or enablePendingPurchases,
     * whereas Play Billing's build throws IllegalArgumentException without them.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always succeeds and marks the client ready before the callback runs, and
     * onBillingServiceDisconnected is never called; Play Billing binds to the Play Store service
     * and becomes ready only once bound.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> held = SkuType.INAPP.equals(skuType) ? new ArrayList<>(purchases) : new ArrayList<Purchase>();
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), held);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        if (SkuType.INAPP.equals(params.skuType)) {
            for (SkuDetails details : products) {
                if (params.skusList.contains(details.getSku())) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    /**
     * The activity is ignored and no purchase screen shows; the returned code is OK for any
     * offered product, even when the posted answer is USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails != null ? params.skuDetails.getSku() : null;
        boolean offered = false;
        for (SkuDetails details : products) {
            offered |= details.getSku().equals(sku);
        }
        Purchase bought = null;
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                bought = purchase;
            }
        }
        final int code;
        final List<Purchase> updated;
        if (!offered) {
            code = BillingResponseCode.ITEM_UNAVAILABLE;
            updated = null;
        } else if (bought == null) {
            code = BillingResponseCode.USER_CANCELED;
            updated = null;
        } else {
            code = BillingResponseCode.OK;
            updated = Collections.singletonList(bought);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchasesUpdated(new BillingResult(code), updated);
                }
            }
        });
        return new BillingResult(offered ? BillingResponseCode.OK : BillingResponseCode.ITEM_UNAVAILABLE);
    }

    /**
     * Marks the held Purchase object itself as acknowledged, and an unknown or null token answers
     * ITEM_NOT_OWNED.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.setAcknowledged();
                code = BillingResponseCode.OK;
            }
        }
        final int answer = code;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(answer));
            }
        });
    }
}
