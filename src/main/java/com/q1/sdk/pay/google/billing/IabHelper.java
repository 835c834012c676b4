/*
 * Wraps the bound billing service for "inapp" items. startSetup binds the service and marks the
 * helper ready only after the support check passes. checkReady requires that before any other
 * operation, and dispose ends its use. launchPurchaseFlow and handleActivityResult form one
 * operation split across the purchase screen: the first records the request code and listener, and
 * the second matches the result and calls the listener on the caller's thread. queryInventoryAsync
 * and consumeAsync each run a synchronous step on a new thread and post the result. Every async
 * operation is bracketed by flagStartAsync and flagEndAsync under asyncLock, and flagEndAsync also
 * carries out a dispose deferred by disposeWhenFinished.
 */
package com.q1.sdk.pay.google.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store in-app billing service (API version 3) through its bound AIDL
 * interface: setup, inventory query, purchase flow and consumption of "inapp" items.
 * <p>
 * Only one asynchronous operation runs at a time; starting another one throws
 * {@link IabAsyncInProgressException}. Results of async operations are posted to the main thread.
 * <p>
 * Signatures are checked locally with {@link SignatureVerifier} only when a public key is given;
 * with an empty key (as GooglePayHelper uses) the purchase is handed on as received and the
 * server checks it.
 */
public class IabHelper {
    // Response codes of the billing service
    static final int RESPONSE_OK = 0;
    /**
     * Compared against the RESPONSE_CODE of service replies; only RESPONSE_OK (0) is treated as
     * success.
     */
    static final int RESPONSE_USER_CANCELED = 1;
    static final int RESPONSE_SERVICE_UNAVAILABLE = 2;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    static final int RESPONSE_DEVELOPER_ERROR = 5;
    static final int RESPONSE_ERROR = 6;
    static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    static final int RESPONSE_ITEM_NOT_OWNED = 8;

    // Codes produced by the helper itself
    static final int HELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's own codes are all negative, so they never clash with the service codes 0 to 8
     * above.
     */
    static final int HELPER_BAD_RESPONSE = -1002;
    static final int HELPER_VERIFICATION_FAILED = -1003;
    static final int HELPER_SEND_INTENT_FAILED = -1004;
    static final int HELPER_USER_CANCELLED = -1005;
    static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int HELPER_MISSING_TOKEN = -1007;
    static final int HELPER_UNKNOWN_ERROR = -1008;
    static final int HELPER_INVALID_CONSUMPTION = -1010;

    static final String ITEM_TYPE_INAPP = "inapp";

    // Service protocol
    private static final int API_VERSION = 3;
    /**
     * The action together with the package restricts binding and the service lookup to the store's
     * billing service.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * A non-empty value in a getPurchases reply means more pages follow.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    /** The service answers at most this many SKUs per getSkuDetails call. */
    private static final int SKU_DETAILS_BATCH = 20;

    public interface SetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, ProductRegistry inv);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Another asynchronous operation is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Guards asyncInProgress, asyncOperation and disposeAfterAsync, which are read and written
     * both from callers and from worker threads.
     */
    private final Object asyncLock = new Object();
    /**
     * Used to deliver inventory and consume results on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the application context; dispose sets it to null.
     */
    private Context context;
    private final String publicKey;
    private boolean debugLog = false;
    private String debugTag = "IabHelper";

    /**
     * volatile, because it is set in the connection callback and read on worker threads.
     */
    private volatile IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Becomes true only after isBillingSupported returns RESPONSE_OK.
     */
    private volatile boolean setupDone = false;
    private volatile boolean disposed = false;

    private boolean asyncInProgress = false;
    private String asyncOperation = "";
    private boolean disposeAfterAsync = false;

    // The purchase waiting for its activity result
    private boolean purchasePending = false;
    /**
     * Meaningful only while purchasePending is true. These fields are cleared by
     * handleActivityResult, by the send-failure path and by dispose.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Binding on the application context is not tied to the activity that built the helper.
        this.context = ctx.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    /**
     * Turns the helper's log on or off and sets its log tag.
     */
    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports "inapp" billing. The listener is called
     * once: at once when the store is absent, otherwise when the service has connected.
     */
    public void startSetup(final SetupFinishedListener listener) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
        if (setupDone) {
            throw new IllegalStateException("IabHelper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        // A repeated setup first drops the earlier binding before binding again.
        if (serviceConnection != null) {
            // a previous setup bound the service but did not succeed
            context.unbindService(serviceConnection);
            serviceConnection = null;
            service = null;
        }

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        // Looking the service up before binding lets a device without the store be reported at
        // once, on the calling thread.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and setupDone stays false.
                if (disposed) {
                    return;
                }
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = context.getPackageName();
                try {
                    // Any non-zero reply ends setup with that code as the result, and setupDone
                    // stays false.
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != RESPONSE_OK) {
                        listener.onIabSetupFinished(new IabResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                    logDebug("In-app billing version 3 supported for " + packageName);
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(HELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set before the listener runs, so the listener can start an operation right away
                // and pass checkReady.
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                service = null;
            }
        };
        // A refused bind is reported the same way as a missing service.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the service. Throws while an async operation runs; see disposeWhenFinished().
     */
    public void dispose() throws IabAsyncInProgressException {
        // Only the check is under the lock; the teardown below runs after it has been released.
        synchronized (asyncLock) {
            if (asyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation ("
                        + asyncOperation + ") is in progress.");
            }
        }
        logDebug("Disposing.");
        setupDone = false;
        // On a second dispose, context and serviceConnection are already null, so nothing is
        // unbound twice.
        if (serviceConnection != null && context != null) {
            context.unbindService(serviceConnection);
        }
        // From here on, startSetup and checkReady throw. Worker threads check this flag before
        // posting their results.
        disposed = true;
        context = null;
        serviceConnection = null;
        service = null;
        // Drops any waiting purchase, so a later handleActivityResult returns false for it.
        purchasePending = false;
        purchaseListener = null;
    }

    /**
     * Disposes now, or as soon as the running async operation ends.
     */
    public void disposeWhenFinished() {
        synchronized (asyncLock) {
            if (asyncInProgress) {
                logDebug("Will dispose after async operation finishes.");
                // flagEndAsync reads this flag when the running operation ends and disposes then.
                disposeAfterAsync = true;
                return;
            }
        }
        try {
            dispose();
        } catch (IabAsyncInProgressException e) {
            // not reached: no operation is running
        }
    }

    /**
     * Asks the service for a buy intent for `sku` and starts it with `act`. The outcome arrives
     * through handleActivityResult (request code `requestCode`); a refusal by the service (for
     * example 7, item already owned) is reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // checkReady throws an unchecked IllegalStateException before the async flag is set, so
        // nothing needs to be undone.
        checkReady("launchPurchaseFlow");
        // The flag stays set until handleActivityResult matches requestCode or one of the failure
        // paths below clears it. Until then, other async calls throw.
        flagStartAsync("launchPurchaseFlow");
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + ITEM_TYPE_INAPP);
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(),
                    sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != RESPONSE_OK) {
                logError("Unable to buy item, error response: " + IabResult.describe(response));
                // The flag is cleared before the listener runs, so the listener may start another
                // operation.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable(BUY_INTENT);
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // The pending state is recorded before the screen is started, so a result that comes
            // back is matched to this flow.
            purchasePending = true;
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // Passes an empty fill-in intent with no flag changes, so the PendingIntent is sent as
            // the service built it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku);
            // No activity result will come, so the pending state is cleared here.
            purchasePending = false;
            purchaseListener = null;
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(HELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            // getBuyIntent threw before any pending state was set, so only the async flag needs
            // clearing.
            logError("RemoteException while launching purchase flow for sku " + sku);
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(HELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the result of the purchase screen to the helper. Returns false when no purchase flow
     * is waiting for `requestCode`, true when the result was handled (the purchase listener has
     * then been called).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: with a flow pending on code 10001, a result for 10002 returns false and leaves
        // the pending state untouched.
        if (!purchasePending || requestCode != purchaseRequestCode) {
            return false;
        }
        // Pending state and the async flag are cleared before the listener is called, and the
        // listener is called directly on this thread.
        purchasePending = false;
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();

        if (data == null) {
            logError("Null data in IAB activity result.");
            notifyPurchase(listener, new IabResult(HELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // An absent RESPONSE_CODE counts as OK, so a RESULT_OK intent without a code is treated as
        // success.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);

        // The cases are: RESULT_OK with code 0 goes on to parse; RESULT_OK with another code
        // reports that code; RESULT_CANCELED reports -1005 whatever the code; any other result
        // code reports -1006.
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
            logDebug("Successful resultcode from purchase activity.");
            logDebug("Purchase data: " + purchaseData);
            logDebug("Data signature: " + dataSignature);
            if (purchaseData == null || dataSignature == null) {
                logError("BUG: either purchaseData or dataSignature is null.");
                notifyPurchase(listener, new IabResult(HELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
            } catch (JSONException e) {
                logError("Failed to parse purchase data.");
                notifyPurchase(listener, new IabResult(HELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            // On a failed check the parsed purchase is still passed to the listener, with code
            // -1003.
            if (!signatureAccepted(purchaseData, dataSignature)) {
                logError("Purchase signature verification FAILED for sku " + purchase.getSku());
                notifyPurchase(listener, new IabResult(HELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            notifyPurchase(listener, new IabResult(RESPONSE_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            logDebug("Result code was OK but in-app billing response was not OK: "
                    + IabResult.describe(response));
            notifyPurchase(listener, new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled - Response: " + IabResult.describe(response));
            notifyPurchase(listener, new IabResult(HELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            logError("Purchase failed. Result code: " + resultCode + ". Response: "
                    + IabResult.describe(response));
            notifyPurchase(listener, new IabResult(HELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries the owned "inapp" purchases (and their product details) on a worker thread; the
     * listener is called on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkReady("queryInventory");
        flagStartAsync("refresh inventory");
        // Each call uses a new thread, not the Request executors.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(RESPONSE_OK, "Inventory refresh successful.");
                ProductRegistry inv = null;
                try {
                    // On an IabException, inv stays null, so the listener gets a null registry
                    // with the error result.
                    inv = queryInventory();
                } catch (IabException e) {
                    result = e.getResult();
                }
                // Ending the operation here may run a deferred dispose on this worker thread. The
                // check below then sees disposed and drops the result.
                flagEndAsync();
                final IabResult finalResult = result;
                final ProductRegistry finalInv = inv;
                // disposed is checked on the worker thread. A dispose that happens after the post
                // still lets the listener run.
                if (!disposed && listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(finalResult, finalInv);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Consumes `purchase` on a worker thread; the listener is called on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkReady("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Every failure arrives as an IabException, with RemoteException already
                    // wrapped inside consume.
                    consume(purchase);
                    result = new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku());
                } catch (IabException e) {
                    result = e.getResult();
                }
                flagEndAsync();
                final IabResult finalResult = result;
                if (!disposed && listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    });
                }
            }
        }).start();
    }

    private ProductRegistry queryInventory() throws IabException {
        ProductRegistry inv = new ProductRegistry();
        try {
            // Owned purchases are read first, because the details query asks only for the SKUs
            // collected here.
            int response = queryPurchases(inv);
            if (response != RESPONSE_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            response = queryProductDetails(inv);
            if (response != RESPONSE_OK) {
                throw new IabException(response, "Error refreshing inventory (querying prices of items).");
            }
        } catch (RemoteException e) {
            throw new IabException(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            // JSONException comes from parsing purchase or product JSON in Purchase and
            // ProductInfo.
            throw new IabException(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    /**
     * Reads every page of owned purchases into `inv`.
     */
    private int queryPurchases(ProductRegistry inv) throws RemoteException, JSONException {
        // A failed signature does not stop the scan; the other purchases are still added. The
        // final -1003 then makes queryInventory throw, so the collected inventory is not
        // delivered.
        boolean verificationFailed = false;
        String continuationToken = null;
        do {
            logDebug("Calling getPurchases with continuation token: " + continuationToken);
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(),
                    ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != RESPONSE_OK) {
                logDebug("getPurchases() failed: " + IabResult.describe(response));
                return response;
            }
            if (!owned.containsKey(INAPP_PURCHASE_ITEM_LIST)
                    || !owned.containsKey(INAPP_PURCHASE_DATA_LIST)
                    || !owned.containsKey(INAPP_DATA_SIGNATURE_LIST)) {
                logError("Bundle returned from getPurchases() doesn't contain required fields.");
                return HELPER_BAD_RESPONSE;
            }
            ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // Data and signature lists are read by the same index, so entry i of one pairs with
            // entry i of the other.
            for (int i = 0; i < dataList.size(); i++) {
                String purchaseData = dataList.get(i);
                String signature = signatureList.get(i);
                if (signatureAccepted(purchaseData, signature)) {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    // A purchase without a token is still added, but consume rejects it later with
                    // -1007.
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        logDebug("Purchase has no token: " + purchaseData);
                    }
                    inv.addPurchase(purchase);
                } else {
                    logDebug("Purchase signature verification FAILED: " + purchaseData);
                    verificationFailed = true;
                }
            }
            // A null or empty token ends the loop after this page.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return verificationFailed ? HELPER_VERIFICATION_FAILED : RESPONSE_OK;
    }

    /**
     * Reads the product details of the owned SKUs into `inv`.
     */
    private int queryProductDetails(ProductRegistry inv) throws RemoteException, JSONException {
        List<String> skus = inv.getAllOwnedSkus(ITEM_TYPE_INAPP);
        // Example: 45 owned SKUs are requested as batches starting at 0, 20 and 40, of sizes 20,
        // 20 and 5. With no owned SKUs the loop is skipped and the result is OK.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            // Copies the subList view into an ArrayList, which is the type putStringArrayList
            // takes.
            ArrayList<String> batch = new ArrayList<>(
                    skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size())));
            Bundle query = new Bundle();
            query.putStringArrayList(ITEM_ID_LIST, batch);
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(),
                    ITEM_TYPE_INAPP, query);
            // Without DETAILS_LIST the reply is either an error code, which is returned, or has no
            // code at all, which counts as OK and is reported as a bad response.
            if (!details.containsKey(DETAILS_LIST)) {
                int response = getResponseCode(details);
                if (response != RESPONSE_OK) {
                    logDebug("getSkuDetails() failed: " + IabResult.describe(response));
                    return response;
                }
                logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
                return HELPER_BAD_RESPONSE;
            }
            for (String json : details.getStringArrayList(DETAILS_LIST)) {
                ProductInfo info = new ProductInfo(ITEM_TYPE_INAPP, json);
                logDebug("Got sku details: " + info);
                inv.addProductInfo(info);
            }
        }
        return RESPONSE_OK;
    }

    private void consume(Purchase purchase) throws IabException {
        // Every Purchase this class builds is "inapp", so only purchases built elsewhere can fail
        // this check.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            throw new IabException(HELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String token = purchase.getToken();
        String sku = purchase.getSku();
        if (TextUtils.isEmpty(token)) {
            logError("Can't consume " + sku + ". No token.");
            throw new IabException(HELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: "
                    + sku + " " + purchase);
        }
        try {
            logDebug("Consuming sku: " + sku + ", token: " + token);
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
            if (response != RESPONSE_OK) {
                logDebug("Error consuming sku " + sku + ". " + IabResult.describe(response));
                throw new IabException(response, "Error consuming sku " + sku);
            }
            logDebug("Successfully consumed sku: " + sku);
        } catch (RemoteException e) {
            throw new IabException(HELPER_REMOTE_EXCEPTION,
                    "Remote exception while consuming. PurchaseInfo: " + purchase, e);
        }
    }

    /**
     * With no public key configured the local check is skipped (the server verifies).
     */
    private boolean signatureAccepted(String purchaseData, String signature) {
        // isEmpty covers both a null key and "".
        if (TextUtils.isEmpty(publicKey)) {
            return true;
        }
        return SignatureVerifier.verify(publicKey, purchaseData, signature);
    }

    private void notifyPurchase(PurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /**
     * RESPONSE_CODE of a service reply or result extras; absent means OK.
     */
    private int getResponseCode(Bundle bundle) {
        // A null bundle and a missing key both give OK. Integer and Long are both accepted, with a
        // Long narrowed to int, and any other type gives -1002.
        Object o = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (o == null) {
            return RESPONSE_OK;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        logError("Unexpected type for response code: " + o.getClass().getName());
        return HELPER_BAD_RESPONSE;
    }

    private void checkReady(String operation) {
        // disposed is checked first, because dispose also resets setupDone and would otherwise be
        // reported as "not set up".
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot perform " + operation);
        }
        if (!setupDone) {
            throw new IllegalStateException("IabHelper is not set up. Can't perform " + operation);
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Test and set happen under one lock, so two threads can never both start an operation.
        synchronized (asyncLock) {
            if (asyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + asyncOperation + ") is in progress.");
            }
            asyncOperation = operation;
            asyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    private void flagEndAsync() {
        boolean disposeNow;
        synchronized (asyncLock) {
            logDebug("Ending async operation: " + asyncOperation);
            asyncOperation = "";
            asyncInProgress = false;
            // The deferred flag is read and cleared under the lock. dispose runs after the lock is
            // released, and its own check passes because asyncInProgress is already false.
            disposeNow = disposeAfterAsync;
            disposeAfterAsync = false;
        }
        if (disposeNow) {
            try {
                dispose();
            } catch (IabAsyncInProgressException e) {
                // not reached: the operation has just ended
            }
        }
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(debugTag, msg);
        }
    }

    private void logError(String msg) {
        // Errors are logged whatever the debugLog setting.
        Log.e(debugTag, "In-app billing error: " + msg);
    }
}
