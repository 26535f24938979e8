/*
 * Wraps the BillingManager singleton for the in-app store. The constructor initialises it with the
 * Application, and setProductsSKUs hands it the SKU list. requestBillingInformationFromPlay runs
 * setup and inventory loading synchronously. purchase starts a purchase flow whose result is
 * turned into a receipt and forwarded to the OnPurchase listener. Every call goes through
 * BillingManager.get(), so all instances share its state; only the listener is kept per instance.
 */
package it.brinotor.navinapp;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import it.brinotor.v3inappbilling.BillingManager;
import it.brinotor.v3inappbilling.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Google Play side of the in-app store: SKUs, billing information (prices and owned purchases),
 * purchases and consumption, through BillingManager.
 */
public class GooglePlayProductsManager {

    private static final String TAG = GooglePlayProductsManager.class.getSimpleName();

    public interface OnSetupComplete {
        /**
         * inventoryLoaded is false whenever status is not SUPPORTED, because the inventory is then
         * never requested.
         */
        void onSetupComplete(int reqID, BillingManager manager, BillingManager.IAPSupportStatus status, boolean inventoryLoaded);
    }

    public interface OnPurchase {
        /**
         * On success msg is the receipt for the server: {"data":"<purchase JSON>","signature":"<signature>"}.
         */
        void onGPurchase(int requestId, String sku, boolean success, String msg, Purchase purchase);
    }

    /**
     * Read when a purchase finishes, so the listener set at that moment receives the result; while
     * it is null, results are dropped.
     */
    private OnPurchase mOnPurchaseListener = null;

    public GooglePlayProductsManager(Application application) {
        BillingManager.get().init(application);
    }

    public void setOnPurchaseListener(OnPurchase listener) {
        mOnPurchaseListener = listener;
    }

    public void setProductsSKUs(List<String> productsStoreIDs) {
        BillingManager.get().setProductSkus(productsStoreIDs);
    }

    /**
     * Blocking (Play is asked on the calling thread): not on the UI thread. The answer comes to
     * listener before this returns.
     */
    public void requestBillingInformationFromPlay(int reqID, OnSetupComplete listener) {
        BillingManager manager = BillingManager.get();
        BillingManager.IAPSupportStatus status = manager.startSetup();
        boolean inventoryLoaded = false;
        // The inventory is asked for only after setup reports SUPPORTED.
        if (status == BillingManager.IAPSupportStatus.SUPPORTED) {
            inventoryLoaded = manager.loadInventory();
        }
        Log.i(TAG, "Billing information: " + status + ", inventory loaded " + inventoryLoaded);
        if (listener != null) {
            listener.onSetupComplete(reqID, manager, status, inventoryLoaded);
        }
    }

    public void purchase(Activity act, final int requestCode, String sku) {
        BillingManager.get().purchase(act, requestCode, sku, new BillingManager.OnPurchaseFinished() {
            @Override
            public void onPurchaseFinished(boolean success, String sku, String message, Purchase purchase) {
                // On failure msg keeps BillingManager's message; on success it is replaced by the
                // receipt JSON.
                String msg = message;
                if (success) {
                    msg = buildReceipt(purchase);
                } else {
                    Log.i(TAG, "Purchase of " + sku + " not done: " + message);
                }
                if (mOnPurchaseListener != null) {
                    // requestCode is the final parameter captured by the anonymous callback, so
                    // the listener can match the answer to its request.
                    mOnPurchaseListener.onGPurchase(requestCode, sku, success, msg, purchase);
                }
            }
        });
    }

    public void consumePurchase(Purchase purchase) {
        // Only a true result from consume is logged; a false result gives no log and no callback.
        if (BillingManager.get().consume(purchase)) {
            Log.i(TAG, "Consumed " + purchase.getSku());
        }
    }

    private static String buildReceipt(Purchase purchase) {
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("data", purchase.getOriginalJson());
            receipt.put("signature", purchase.getSignature());
            return receipt.toString();
        } catch (JSONException e) {
            // A JSONException gives an empty receipt instead of an exception inside the purchase
            // callback.
            return "";
        }
    }
}
