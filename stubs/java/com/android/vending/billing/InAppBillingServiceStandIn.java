// Stand-in for Google Play's in-app billing service (the Play Store side of IInAppBillingService,
// API v3), which cannot be had here. It answers "unpaid": billing is supported, every requested
// SKU gets plain details with one plain price, no purchase is owned, and a purchase does not
// complete (getBuyIntent answers USER_CANCELED). Only test code may call setPaid(true): then a
// purchase completes (the BUY_INTENT carries the result Play would give back) and getPurchases
// lists it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class InAppBillingServiceStandIn implements IInAppBillingService {

    private static final String TAG = "InAppBillingStandIn";

    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    private static final String PLAIN_PRICE = "€4,99";

    private static boolean sPaid = false;
    // sku -> purchase JSON, owned purchases (only while paid)
    private static final LinkedHashMap<String, String> sOwned = new LinkedHashMap<String, String>();
    private static int sOrderCounter = 0;

    private Context mContext;

    public InAppBillingServiceStandIn(Context context) {
        mContext = context;
    }

    /**
     * For test code only: true makes purchases complete and be listed, false forgets them and
     * goes back to answering unpaid.
     */
    public static synchronized void setPaid(boolean paid) {
        sPaid = paid;
        if (!paid)
            sOwned.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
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
        Bundle b = new Bundle();
        synchronized (InAppBillingServiceStandIn.class) {
            if (!sPaid) {
                Log.d(TAG, "getBuyIntent " + sku + ": unpaid, canceled");
                b.putInt("RESPONSE_CODE", 1); // USER_CANCELED
                return b;
            }
            if (sOwned.containsKey(sku)) {
                b.putInt("RESPONSE_CODE", 7); // ITEM_ALREADY_OWNED
                return b;
            }
            String json;
            try {
                JSONObject o = new JSONObject();
                o.put("orderId", "standin." + (++sOrderCounter));
                o.put("packageName", packageName);
                o.put("productId", sku);
                o.put("purchaseTime", System.currentTimeMillis());
                o.put("purchaseState", 0);
                o.put("developerPayload", developerPayload);
                o.put("purchaseToken", "standin." + packageName + "." + sku);
                json = o.toString();
            } catch (JSONException e) {
                b.putInt("RESPONSE_CODE", 6); // ERROR
                return b;
            }
            sOwned.put(sku, json);
            Log.d(TAG, "getBuyIntent " + sku + ": paid, " + json);

            // What Play's purchase screen gives back to onActivityResult
            Intent result = new Intent(PURCHASE_ACTION);
            result.putExtra("RESPONSE_CODE", 0);
            result.putExtra("INAPP_PURCHASE_DATA", json);
            result.putExtra("INAPP_DATA_SIGNATURE", "");
            PendingIntent pi = PendingIntent.getActivity(mContext, 0, result,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", pi);
            return b;
        }
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (InAppBillingServiceStandIn.class) {
            for (String sku : sOwned.keySet()) {
                items.add(sku);
                data.add(sOwned.get(sku));
                signatures.add("");
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        b.putString("INAPP_CONTINUATION_TOKEN", null);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (InAppBillingServiceStandIn.class) {
            for (String sku : sOwned.keySet()) {
                if (purchaseToken.equals("standin." + packageName + "." + sku)) {
                    sOwned.remove(sku);
                    return 0;
                }
            }
        }
        return 8; // ITEM_NOT_OWNED
    }
}
