/*
 * Drives Google Play in-app billing for one-time items. startSetup binds the billing service and
 * checks API 3 support. launchPurchaseFlow and handleActivityResult then carry a purchase through
 * the Play screen. queryInventoryAsync and consumeAsync call the service on a new thread and post
 * their result through a main-looper Handler. All calls share mService, which is set only once the
 * connection arrives, so setup must finish before anything else. Every purchase string must pass
 * verifyPurchase before it becomes a Purchase, and a counter of running background calls lets
 * disposeWhenFinished put off unbinding until the last one ends.
 */
package com.valtador.sheepong.helper.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * In-app billing (API 3) over Google Play's billing service. Setup binds the service; inventory
 * queries and consumption run off the UI thread and answer their listeners on it. Every purchase is
 * checked against its signature with the app's RSA public key.
 */
public class IabHelper {
    /**
     * Response codes that the billing service itself returns. Any other code it sends is carried
     * unchanged into IabResult, so listeners can see values beyond these three.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper's own failures
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    static final String TAG = "IabHelper";
    static final String ITEM_TYPE_INAPP = "inapp";

    boolean mDebugLog = false;
    boolean mSetupDone = false;
    /**
     * Set by disposeWhenFinished while background calls are still running; flagEndAsync reads it
     * when the count drops to zero.
     */
    boolean mDisposeAfterAsync = false;
    /**
     * Number of background queries or consumes still running; it changes only inside the
     * synchronized flag methods.
     */
    int mAsyncInProgress = 0;

    Context mContext;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    String mSignatureBase64;

    /**
     * Only one purchase is tracked at a time. A second launchPurchaseFlow replaces this code and
     * mPurchaseListener, so the first flow's result is then either ignored or sent to the newer
     * listener.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so binding and unbinding don't depend on the lifetime of
        // whatever Activity or Service was passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Binds Google Play's billing service and asks it for in-app billing (API 3). The listener gets
     * 0 on success, else the service's code, or 3 when no service answers.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Both callbacks arrive on the main thread, so when binding succeeds the setup listener is
        // called there.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only mService is cleared here; mSetupDone keeps its value.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // dispose nulls mServiceConn, so a connection that arrives after disposal is
                // dropped without calling the listener.
                if (mServiceConn == null) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks for API version 3 with item type "inapp". Any non-zero answer, e.g. 3
                    // for billing unavailable, ends setup with that code and leaves mSetupDone
                    // false.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // The only place mSetupDone becomes true; dispose resets it.
                mSetupDone = true;
                logDebug("Setup successful. In-app billing version 3 supported.");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A false return means no matching service was found. The listener is then called at once
        // on the caller's thread rather than through the connection.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            logDebug("Billing service unavailable on device.");
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service now, or once the running async operations end. */
    public synchronized void disposeWhenFinished() {
        // Synchronized with flagStartAsync and flagEndAsync, so a call ending between this check
        // and the assignment can't leave the flag set with nobody left to act on it.
        if (mAsyncInProgress > 0) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    synchronized void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // Unbinds only when a connection was actually made. mServiceConn is cleared either way,
        // which also makes a late onServiceConnected ignore itself.
        if (mServiceConn != null && mService != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the service for a buy intent and starts it under requestCode; the result comes back
     * through handleActivityResult. A non-zero code from the service goes to the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData goes to the service as the developer payload, which Purchase later reads
            // back from the purchase JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A bundle without RESPONSE_CODE counts as success here (see getResponseCode).
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only after the service agreed, so a refused request leaves any earlier
            // pending purchase in place.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the purchase screen's result. Returns false for any other request code; else hands the
     * outcome to the purchase listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the Activity forward every result; codes other than the one from launchPurchaseFlow
        // are left to the caller.
        if (requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before use, so a second result with the same code returns true without calling
        // anyone.
        mPurchaseListener = null;
        if (listener == null) return true;

        IabResult result;
        Purchase purchase = null;
        // Cancel is checked before the data, so a canceled flow reports 1 even when Play sent no
        // Intent.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // Missing extras and a missing RESPONSE_CODE both count as 0 here, so the purchase
            // strings decide the outcome.
            int responseCode = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
            } else if (!verifyPurchase(purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Asks the service for the owned in-app purchases off the UI thread; those whose signature
     * verifies go into the Inventory. The listener runs on the UI thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Created on the caller's thread but bound to the main looper, so the listener runs on the
        // main thread whichever thread called.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Counted before the thread starts, so a disposeWhenFinished call made right after this
        // waits for the query.
        flagStartAsync();
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = new Inventory();
                try {
                    String continueToken = null;
                    // Pages through owned items. Each call passes the previous page's
                    // INAPP_CONTINUATION_TOKEN, starting from null; e.g. a first page with token
                    // "t" and a second page with none makes two calls and adds the items from
                    // both.
                    do {
                        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                        int response = getResponseCode(owned);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                            break;
                        }
                        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        if (dataList == null || signatureList == null) {
                            result = new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                            break;
                        }
                        // The two lists are matched by index: data i is verified with signature i.
                        for (int i = 0; i < dataList.size(); ++i) {
                            if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                            } else {
                                // An item that fails verification is skipped without failing the
                                // query.
                                Log.w(TAG, "Purchase signature verification FAILED. Not adding item.");
                            }
                        }
                        continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (continueToken != null && continueToken.length() > 0);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // Ended before the listener is posted, so a deferred dispose runs here and the
                // listener may then find the service unbound.
                flagEndAsync();
                final IabResult finalResult = result;
                // On any error the whole inventory is dropped, even items from pages read before
                // the failure, and the listener gets null.
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /** Consumes the purchase's token off the UI thread; the listener runs on the UI thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        flagStartAsync();
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                try {
                    // Purchase uses optString, so JSON without purchaseToken gives an empty token
                    // and ends here with -1007 without calling the service.
                    if (token == null || token.length() == 0) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                    } else {
                        int response = mService.consumePurchase(3, mContext.getPackageName(), token);
                        // The service's code is passed through as the result, and only 0 counts as
                        // success in IabResult.
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    // Whatever the outcome, the listener gets the same Purchase object it was
                    // asked to consume.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                flagEndAsync();
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    synchronized void flagStartAsync() {
        mAsyncInProgress++;
    }

    synchronized void flagEndAsync() {
        mAsyncInProgress--;
        // Example: two calls are running and disposeWhenFinished has been called. The first end
        // brings the count to 1 and nothing happens; the second brings it to 0 and disposes.
        if (mAsyncInProgress == 0 && mDisposeAfterAsync) {
            dispose();
        }
    }

    /** A missing RESPONSE_CODE means success; Play has sent it as an int or a long. */
    static int getResponseCode(Bundle b) {
        // A null bundle and a bundle without RESPONSE_CODE both count as success (0).
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // A Long such as 7L is narrowed to 7; any other type, e.g. a String, gives -1002.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /** True only when signature is the SHA1withRSA signature of signedData under the app's key. */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded from mSignatureBase64 on every call. A malformed key throws here
            // and lands in the catch, so every purchase then fails verification.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // signedData is checked as the exact string Play sent, so reformatting the JSON before
            // this call would break the match.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        // Debug lines appear only after enableDebugLogging(true); warnings and errors are logged
        // regardless.
        if (mDebugLog) Log.d(TAG, msg);
    }
}
