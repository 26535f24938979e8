/*
 * Replaces the billing service inside the app's BillingManager singleton, through install, with
 * one that keeps purchases in memory. getBuyIntent records a purchase for the sku and hands back a
 * PendingIntent whose Intent already carries the purchase result. getPurchases then reports every
 * recorded purchase, and consumePurchase removes one by its token. All three methods are
 * synchronized on the shared map of owned purchases, and a sku is owned only after getBuyIntent
 * was called for it.
 */
package it.brinotor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingServiceStandIn;

import it.brinotor.v3inappbilling.BillingManager;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Test code only: Play's billing as a paying user meets it. A purchase completes (the BUY_INTENT
 * carries the result Play gives back) and is then owned; the app's billing manager is pointed at
 * it in place of the unpaid stand-in.
 */
class PaidBilling extends InAppBillingServiceStandIn {

    /**
     * Used only to build the purchase's PendingIntent.
     */
    private final Context context;
    // sku -> purchase JSON
    private final LinkedHashMap<String, String> owned = new LinkedHashMap<>();

    private PaidBilling(Context context) {
        super(context);
        this.context = context;
    }

    /** From now on the app's purchases are paid. */
    static void install(Context context) {
        // Writes the private service field of the BillingManager singleton, so every later billing
        // call in the process goes to this object.
        ReflectionHelpers.setField(BillingManager.get(), "mService", new PaidBilling(context));
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        if (owned.containsKey(sku)) {
            b.putInt("RESPONSE_CODE", 7); // ITEM_ALREADY_OWNED
            return b;
        }
        try {
            JSONObject o = new JSONObject();
            // Numbered from the current count: the first purchase is "paid.1", the second
            // "paid.2".
            o.put("orderId", "paid." + (owned.size() + 1));
            o.put("packageName", packageName);
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", developerPayload);
            // consumePurchase rebuilds the token in this same format, "paid." + package + "." +
            // sku, so the two must change together.
            o.put("purchaseToken", "paid." + packageName + "." + sku);
            owned.put(sku, o.toString());
        } catch (Exception e) {
            // A JSON failure leaves the sku unrecorded and reports code 6.
            b.putInt("RESPONSE_CODE", 6); // ERROR
            return b;
        }
        Intent result = new Intent("com.android.vending.billing.PURCHASE");
        result.putExtra("RESPONSE_CODE", 0);
        result.putExtra("INAPP_PURCHASE_DATA", owned.get(sku));
        // The signature is empty; nothing here signs the purchase data.
        result.putExtra("INAPP_DATA_SIGNATURE", "");
        b.putInt("RESPONSE_CODE", 0);
        // Request code 0 is shared by every sku and the intents differ only in extras, so
        // FLAG_UPDATE_CURRENT makes each new purchase's extras replace those of the previous
        // PendingIntent.
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Starts from the superclass's bundle so any keys it sets are kept, then overwrites the
        // three purchase lists.
        Bundle b = super.getPurchases(apiVersion, packageName, type, continuationToken);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        // One empty signature for each owned purchase, so all three lists have the same length.
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < owned.size(); i++)
            signatures.add("");
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Finds the sku whose token the caller passed; two skus never share a token because the
        // sku is part of it.
        for (String sku : owned.keySet()) {
            if (purchaseToken.equals("paid." + packageName + "." + sku)) {
                owned.remove(sku);
                // Returning right after remove stops the loop, so the iterator is never advanced
                // over the changed key set.
                return 0;
            }
        }
        // An unknown token, or a purchase consumed already, gives code 8.
        return 8; // ITEM_NOT_OWNED
    }
}
