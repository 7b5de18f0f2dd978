/*
 * Answers billing calls in this process, keeping owned purchase data and signatures in parallel
 * lists that own() appends to and consumePurchase trims by purchase token.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's billing service, which is not on these machines. It answers unpaid:
 * in-app billing (API 3) is supported, nothing is owned and nothing is charged. Its purchase screen
 * is an intent for the Play Store that only comes back through the test that receives it. Only a
 * test's own call to own() gives it an owned purchase.
 */
public class StandInBillingService extends Service {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    static final String ITEM_TYPE_INAPP = "inapp";
    static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_NOT_OWNED = 8;

    private final ArrayList<String> ownedData = new ArrayList<String>();
    private final ArrayList<String> ownedSignatures = new ArrayList<String>();

    /** For tests only: makes the service own a purchase, as Play would after a payment. */
    public synchronized void own(String purchaseData, String signature) {
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle bundle = new Bundle();
            if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
                bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return bundle;
            }
            Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage(PACKAGE)
                    .putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0,
                    purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            Bundle bundle = new Bundle();
            synchronized (StandInBillingService.this) {
                // Every owned purchase comes back in one page, whatever the package, type or
                // continuationToken, and with no INAPP_CONTINUATION_TOKEN; Play pages long lists.
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
            }
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (StandInBillingService.this) {
                for (int i = 0; i < ownedData.size(); i++) {
                    if (field(ownedData.get(i), "purchaseToken").equals(purchaseToken)) {
                        ownedData.remove(i);
                        ownedSignatures.remove(i);
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    private static String field(String purchaseData, String name) {
        try {
            return new JSONObject(purchaseData).optString(name);
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
