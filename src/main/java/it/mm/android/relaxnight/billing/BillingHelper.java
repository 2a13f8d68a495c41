/*
 * Wraps a Play Billing client for MainActivity: it opens the connection, runs purchase, SKU and
 * purchase-query requests once connected, checks each purchase's signature, acknowledges new ones
 * and reports the outcome through BillingCallback. Every public request goes through
 * executeWhenConnected, which runs the work at once while the connected flag is set and otherwise
 * starts a new connection and runs it from the setup callback. Purchase-flow results arrive in
 * onPurchasesUpdated and query results in handleQueryResult; both pass the raw list through
 * processPurchases, which shares the acknowledging flag across calls. Once endConnection clears
 * the client, every request is only logged.
 */
package it.mm.android.relaxnight.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import it.mm.android.relaxnight.MainActivity;
import it.mm.android.relaxnight.R;
import it.mm.android.relaxnight.RelaxApplication;
import it.mm.android.relaxnight.security.PublicKeyProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Handles Google Play Billing Library requests
 */
public class BillingHelper implements PurchasesUpdatedListener {

    /**
     * Instance of a MainActivity
     */
    private final MainActivity activity;

    /**
     * An instance of {@link BillingCallback}
     */
    private final BillingCallback callback;

    /**
     * GooglePlay public key used to verify signature
     */
    private final String publicKey;

    /**
     * Billing client
     */
    private BillingClient billingClient;

    /**
     * True if we are connected to GooglePlay
     */
    private boolean connected;

    /**
     * To know the state of our connection
     */
    private int lastResponseCode = -1;

    /**
     * To prevent consuming/acknowledging the same purchase more times
     */
    private boolean acknowledging = false;

    /**
     * Billing callback interface
     */
    public interface BillingCallback {

        /**
         * Called once connection with GooglePlay is open
         */
        void onBillingReady();

        /**
         * Called when a connection error occurs
         */
        void onBillingError(int errorCode);

        /**
         * Called when checked retrieved purchases
         * @param purchases map of checked purchases
         * @param setUserBase in case there are not purchases, if true, we set the user as base
         */
        void onPurchasesChecked(HashMap<Purchase, Boolean> purchases, boolean setUserBase);

        /**
         * Called when purchases were updated with an OK response code.
         * @param purchases Map of checked purchases
         */
        void onPurchasesUpdated(HashMap<Purchase, Boolean> purchases);
    }

    /**
     * Constructor for Billing Helper
     *
     * @param activity Instance of {@link MainActivity}
     * @param callback {@link BillingCallback} instance
     */
    public BillingHelper(MainActivity activity, BillingCallback callback) {
        this.activity = activity;
        this.callback = callback;

        // initialize billing client
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        // Registers this object so purchase-flow results reach onPurchasesUpdated below.
        builder.setListener(this);
        // The library requires this call before build(); it also lets purchases in the pending
        // state reach processPurchases, which reports them with the value true.
        builder.enablePendingPurchases();
        billingClient = builder.build();

        // start connection
        Runnable attemptPurchase = new Runnable() {
            // Runs from the setup callback after a successful connection: it reports readiness
            // first, then queries purchases with setUserBase true, so a purchase made outside the
            // app is applied and an account with none is set as base user.
            @Override
            public void run() {
                // set billing as ready
                callback.onBillingReady();
                // check if user made purchases out of the app
                queryPurchases(true);
            }
        };

        // If setup fails, onBillingError is called instead and this initial readiness call and
        // purchase query never run.
        startConnection(attemptPurchase);

        // This key string is used for every signature check in verifySignature.
        PublicKeyProvider provider = new PublicKeyProvider();
        publicKey = provider.getPublicKey();
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result,
                                   List<Purchase> purchases) {
        // Only OK carries purchases to process; each one is signature-checked and, if new,
        // acknowledged before the map of purchase to pending flag is passed on.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // user has purchased an item
            HashMap<Purchase, Boolean> purchaseList = processPurchases(purchases);
            callback.onPurchasesUpdated(purchaseList);

        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // handle an error caused by a user cancelling the purchase flow
            RelaxApplication.logSelectContent("billing_v3", "purchases_updated_error: " + result.getResponseCode());
            // A cancelled flow shows its own message; neither error branch looks at the purchase
            // list.
            activity.showMessageDialog(null, activity.getText(R.string.label_upgrade_canceled).toString());
        } else {
            // handle any other error codes
            RelaxApplication.logSelectContent("billing_v3", "purchases_updated_error: " + result.getResponseCode());
            // Every response code other than OK and USER_CANCELED shares this one message; both
            // error branches log the code first.
            activity.showMessageDialog(null, activity.getText(R.string.label_upgrade_not_available).toString());
        }
    }

    /**
     * Ends the connection with GooglePlay
     */
    public void endConnection() {
        // Only a ready client is ended and cleared; a client that never finished connecting stays
        // set, so a later request can still try to reconnect it.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            // connected is not cleared here, so later requests take the immediate path in
            // executeWhenConnected and stop at their own null checks.
            billingClient = null;
        }
    }

    /**
     * @return The last connection response code
     */
    public int getLastResponseCode() {
        // -1 until the first setup callback finishes; afterwards it holds the code of the most
        // recent setup attempt, OK or not.
        return lastResponseCode;
    }

    /**
     * Initiate purchase on the billing client
     */
    public void launchPurchaseFlow(final SkuDetails details) {
        // The SkuDetails is the kind returned to a querySkuDetails listener; the purchase outcome
        // comes back later in onPurchasesUpdated, not from this method.
        executeWhenConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(details);
                BillingFlowParams flowParams = builder.build();
                // The client is checked again inside the runnable because endConnection may have
                // cleared it between scheduling and running.
                if (billingClient != null) {
                    billingClient.launchBillingFlow(activity, flowParams);
                } else {
                    RelaxApplication.logSelectContent("billing_v3", "billing_client_null_launch_billing_flow");
                }
            }
        });
    }

    /**
     * Queries the in-app purchases once connected
     *
     * @param setUserBase if we retrieve nothing there could be a problem on the receiver side; in
     *                    such case we do nothing
     */
    public void queryPurchases(final boolean setUserBase) {
        // Only INAPP purchases are asked for, and the client returns the result directly, so
        // handleQueryResult runs inside this same runnable.
        executeWhenConnected(new Runnable() {
            @Override
            public void run() {
                if (billingClient != null) {
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    handleQueryResult(result, setUserBase);
                } else {
                    RelaxApplication.logSelectContent("billing_v3", "billing_client_null_query_purchases");
                }

            }
        });
    }

    /**
     * Queries SKU details once connection is established
     *
     * @param skuType     The SKU type
     * @param skuList     Item SKUs list
     * @param listener    Listener called on result
     */
    public void querySkuDetails(final String skuType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        // The inner listener only forwards the result, so the caller's listener must handle non-OK
        // codes and a null or empty list itself.
        executeWhenConnected(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList);
                builder.setType(skuType);
                if (billingClient != null) {
                    billingClient.querySkuDetailsAsync(builder.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult result,
                                                             List<SkuDetails> skuDetailsList) {
                                    listener.onSkuDetailsResponse(result, skuDetailsList);
                                }
                            });
                } else {
                    // With a null client the caller's listener is never called.
                    RelaxApplication.logSelectContent("billing_v3", "billing_client_null_query_sku");
                }
            }
        });
    }

    /**
     * Verify all purchases signature
     *
     * @param purchases Purchases list
     * @return Map of checked purchases; the value is true if the purchase is pending
     */
    private HashMap<Purchase,Boolean> processPurchases(List<Purchase> purchases) {

        // Each kept purchase maps to false when treated as completed and true when pending;
        // purchases with a bad signature or an unknown state are left out, so the map can be
        // smaller than the input and is empty for a null list.
        HashMap<Purchase,Boolean> found = new HashMap<>();
        if (purchases != null) {
            for (Purchase purchase: purchases) {
                // In the library's PurchaseState constants, 1 is PURCHASED and 2 is PENDING.
                if (purchase.getPurchaseState() == 1) {
                    // if I haven't ever acknowledged a request and I'm not acknowledging...
                    if (!purchase.isAcknowledged() && !acknowledging) {
                        // acknowledge only if signature is correct
                        if (verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                            // A verified, unacknowledged purchase is put in the map before its
                            // asynchronous acknowledgement finishes.
                            found.put(purchase, false);
                            AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder();
                            acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                            AcknowledgePurchaseParams acknowledgePurchaseParamsObject = acknowledgePurchaseParams.build();
                            // asynchronous call; the listener will be triggered after acknowledge finished
                            acknowledging = true;
                            // acknowledging is set before this asynchronous call and cleared only
                            // in its listener, so until the listener runs, any other
                            // unacknowledged purchase in this loop or in a later call takes the
                            // else branch below, with no signature check and no acknowledgement.
                            billingClient.acknowledgePurchase(acknowledgePurchaseParamsObject,
                                    new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            // Either outcome is only logged; the purchase was
                                            // already reported as completed in the map.
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                RelaxApplication.logSelectContent("billing_v3", "premium_upgrade_ack_ok");
                                            } else {
                                                RelaxApplication.logSelectContent("billing_v3", "premium_upgrade_ack_failed: " + billingResult.getResponseCode());
                                            }
                                            // it ends the operation
                                            acknowledging = false;
                                        }
                                    });
                        } else {
                            // bad signature: the purchase is skipped
                            RelaxApplication.logSelectContent("billing_v3", "bad_signature_purchase: " + purchase.getSku());
                            // A bad signature drops the purchase from the map, so callers see it
                            // as absent, not as pending.
                            RelaxApplication.logSelectContent("billing_v3", "bad_signature_order: " + purchase.getOrderId());
                        }
                    } else {
                        // here we can assume the purchase was already acknowledged: premium is ok
                        found.put(purchase, false);
                    }
                } else if (purchase.getPurchaseState() == 2) {
                    // Pending purchases are reported with true and are never acknowledged here.
                    found.put(purchase, true);
                } else {
                    // Any other state, such as 0 (UNSPECIFIED_STATE), is only logged and left out
                    // of the map.
                    RelaxApplication.logSelectContent("billing_v3", "purchase_status_not_identified");
                }
            }
        } else {
            // A null list yields an empty map, which PremiumManager treats as having no purchases.
            RelaxApplication.logSelectContent("billing_v3", "list_purchases_null");
        }

        return found;
    }

    /**
     * Runs operations as soon as connection is established: if a connection is closed, it is restarted
     *
     * @param operation the operation to run
     */
    private void executeWhenConnected(Runnable operation) {
        // connected is set in the setup callback and cleared on disconnect, so after the service
        // drops, the next request reconnects first; the operation then runs only if setup returns
        // OK, otherwise it is dropped and onBillingError is called.
        if (connected) {
            operation.run();
        } else {
            // Each request made while disconnected makes its own startConnection call, carrying
            // only its own operation.
            RelaxApplication.logSelectContent("billing_v3", "billing_connection_retry");
            // reconnect
            startConnection(operation);

        }
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the UI
     *
     * @param result      the result from a {@link BillingClient#queryPurchases(String)} call
     * @param setUserBase if true, the result is always reported; otherwise only when it changes
     *                    the premium status
     */
    private void handleQueryResult(Purchase.PurchasesResult result, boolean setUserBase) {

        // A null client stops here without calling the callback.
        if (billingClient == null) {
            RelaxApplication.logSelectContent("billing_v3", "billing_client_null_query_purchases_finished");
        } else if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // if result was not ok, something gone bad
            RelaxApplication.logSelectContent("billing_v3", "query_purchases_error: " + result.getResponseCode());
            // A failed query reaches the callback as a billing error carrying the query's own
            // response code.
            callback.onBillingError(result.getResponseCode());
        } else {

            // we now process the purchases retrieved
            HashMap<Purchase, Boolean> purchases = processPurchases(result.getPurchasesList());

            // With setUserBase false, the callback runs only when the result disagrees with the
            // stored flag: stored base with at least one entry (even a pending one) reports,
            // stored premium with an empty map reports, and matching states report nothing. With
            // true, every OK result is reported.
            if (setUserBase) {
                // if user has no purchases get him as base user
                callback.onPurchasesChecked(purchases, true);

            } else if ( (!MainActivity.appSettings.isPremium() && purchases.size() > 0)
                    || (MainActivity.appSettings.isPremium() && purchases.size() == 0)) {
                // false tells the callback not to downgrade when only pending purchases are found.
                callback.onPurchasesChecked(purchases, false);
            }
        }
    }

    /**
     * Connects to the GooglePlay service and executes given runnable when connection is established
     *
     * @param onConnect runnable to execute
     */
    private void startConnection(final Runnable onConnect) {

        // A null client means endConnection already ran; the operation is dropped with only a log
        // entry.
        if (billingClient != null) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // connected is set before onConnect runs, so any request the runnable makes
                    // takes the immediate path.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // set connected status
                        connected = true;
                        // ok, do what we have scheduled
                        if (onConnect != null) {
                            onConnect.run();
                        }
                    } else {
                        // The billing client was not set up successfully
                        RelaxApplication.logSelectContent("billing_v3", "billing_connection_error: " + billingResult.getResponseCode());
                        // On failure onConnect never runs and connected keeps its previous value.
                        callback.onBillingError(billingResult.getResponseCode());
                    }
                    // Recorded after onConnect or the error callback has run, so those still see
                    // the previous attempt's code; for example, the first successful setup runs
                    // onConnect while getLastResponseCode still returns -1.
                    lastResponseCode = billingResult.getResponseCode();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only the flag is cleared; no reconnect starts until the next request passes
                    // through executeWhenConnected.
                    connected = false;
                }
            });
        } else {
            RelaxApplication.logSelectContent("billing_v3", "billing_client_null_start_connection");
        }
    }

    /**
     * Verify valid SHA1 signature only
     *
     * @param signedData Signed data
     * @param signature  Signature
     * @return True if signature is valid
     */
    private boolean verifySignature(String signedData, String signature) {

        try {
            // A key that fails X.509 parsing raises IOException, which becomes false here; an
            // empty key, data or signature also gives false, without parsing.
            return SignatureVerifier.verifyPurchase(publicKey, signedData, signature);
        } catch (IOException e) {
            // invalid signature
            return false;
        }
    }


}
