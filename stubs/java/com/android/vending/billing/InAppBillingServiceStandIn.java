// Stand-in for Google Play's in-app billing service (the Play Store side of IInAppBillingService,
// API v3), which cannot be had here. It answers "unpaid": billing is supported, every requested
// SKU gets plain details with one plain price, no purchase is owned, and a purchase does not
// complete (getBuyIntent answers USER_CANCELED).
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Answers each v3 call in-process with fixed values and keeps no state between calls.
 */
public class InAppBillingServiceStandIn implements IInAppBillingService {

    private static final String TAG = "InAppBillingStandIn";

    private static final String PLAIN_PRICE = "€4,99";

    public InAppBillingServiceStandIn(Context context) {
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Play can also report "subs" as supported; this stub answers BILLING_UNAVAILABLE for any
        // type but "inapp".
        return "inapp".equals(type) ? 0 : 3; // OK / BILLING_UNAVAILABLE
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("productId", sku);
                    o.put("type", type);
                    o.put("price", PLAIN_PRICE);
                    o.put("price_amount_micros", 4990000);
                    o.put("price_currency_code", "EUR");
                    o.put("title", sku);
                    o.put("description", "");
                    details.add(o.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "getSkuDetails", e);
                }
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.d(TAG, "getBuyIntent " + sku + ": unpaid, canceled");
        // Play answers OK with a BUY_INTENT PendingIntent; this bundle holds no BUY_INTENT.
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 1); // USER_CANCELED
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        b.putString("INAPP_CONTINUATION_TOKEN", null);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8; // ITEM_NOT_OWNED
    }
}
