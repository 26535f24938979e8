package it.brinotor.v3inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingServiceStandIn;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Google Play in-app billing (API v3) helper: setup, inventory (SKU details and owned purchases),
 * purchase flow and consumption. One instance for the whole application.
 */
public class BillingManager {

    private static final String TAG = "BillingManager";

    public static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public enum IAPSupportStatus {
        SUPPORTED, NOT_SUPPORTED
    }

    public interface OnPurchaseFinished {
        void onPurchaseFinished(boolean success, String sku, String message, Purchase purchase);
    }

    private static BillingManager sInstance = null;

    private Context mContext;
    private IInAppBillingService mService;

    private List<String> mSkus = new ArrayList<String>();
    private HashMap<String, SkuDetails> mItems = new HashMap<String, SkuDetails>();
    private Map<String, Purchase> mPurchases = new ConcurrentHashMap<String, Purchase>();

    private int mPurchaseRequestCode = -1;
    private String mPurchaseSku;
    private OnPurchaseFinished mPurchaseListener;

    private BillingManager() {
    }

    public static synchronized BillingManager get() {
        if (sInstance == null)
            sInstance = new BillingManager();
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        // Play's service is bound with "com.android.vending.billing.InAppBillingService.BIND";
        // it cannot be had here, so the stand-in is taken directly.
        mService = new InAppBillingServiceStandIn(mContext);
    }

    public IAPSupportStatus startSetup() {
        IAPSupportStatus status;
        try {
            int code = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
            status = code == BILLING_RESPONSE_RESULT_OK ? IAPSupportStatus.SUPPORTED : IAPSupportStatus.NOT_SUPPORTED;
        } catch (RemoteException e) {
            Log.e(TAG, "isBillingSupported", e);
            status = IAPSupportStatus.NOT_SUPPORTED;
        }
        Log.d(TAG, "Billing support: " + status);
        return status;
    }

    public void setProductSkus(List<String> skus) {
        mSkus = new ArrayList<String>(skus);
    }

    public List<String> getProductSkus() {
        return mSkus;
    }

    public SkuDetails getItem(String sku) {
        return mItems.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    /**
     * Asks Play for the owned purchases and for the details of the SKUs set with setProductSkus.
     * Blocking: not on the UI thread. Returns false if Play did not answer OK.
     */
    public boolean loadInventory() {
        Map<String, Purchase> purchases = new ConcurrentHashMap<String, Purchase>();
        HashMap<String, SkuDetails> items = new HashMap<String, SkuDetails>();
        String pkg = mContext.getPackageName();
        try {
            String token = null;
            do {
                Bundle b = mService.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, token);
                if (getResponseCode(b) != BILLING_RESPONSE_RESULT_OK)
                    return false;
                ArrayList<String> data = b.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = b.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                for (int i = 0; i < data.size(); i++) {
                    Purchase p = new Purchase(data.get(i), signatures.get(i));
                    purchases.put(p.getSku(), p);
                }
                token = b.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(token));

            // Play takes at most 20 SKUs per request
            for (int i = 0; i < mSkus.size(); i += 20) {
                Bundle query = new Bundle();
                query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(mSkus.subList(i, Math.min(i + 20, mSkus.size()))));
                Bundle b = mService.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, query);
                if (getResponseCode(b) != BILLING_RESPONSE_RESULT_OK)
                    return false;
                for (String json : b.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                    SkuDetails d = new SkuDetails(json);
                    items.put(d.getSku(), d);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "loadInventory", e);
            return false;
        } catch (JSONException e) {
            Log.e(TAG, "loadInventory", e);
            return false;
        }
        mPurchases = purchases;
        mItems = items;
        Log.d(TAG, "Inventory: " + items.size() + " items, " + purchases.size() + " purchases");
        return true;
    }

    /**
     * Starts Play's purchase screen; the result comes back through onActivityResult of act,
     * which must hand it to onActivityResult here.
     */
    public void purchase(Activity act, int requestCode, String sku, OnPurchaseFinished listener) {
        try {
            Bundle b = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int code = getResponseCode(b);
            if (code != BILLING_RESPONSE_RESULT_OK) {
                Log.d(TAG, "getBuyIntent for " + sku + " answered " + code);
                listener.onPurchaseFinished(false, sku, "Google Play response " + code, null);
                return;
            }
            PendingIntent pendingIntent = b.getParcelable(RESPONSE_BUY_INTENT);
            mPurchaseRequestCode = requestCode;
            mPurchaseSku = sku;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            Log.e(TAG, "purchase", e);
            mPurchaseListener = null;
            listener.onPurchaseFinished(false, sku, "Remote exception", null);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "purchase", e);
            mPurchaseListener = null;
            listener.onPurchaseFinished(false, sku, "Send intent failed", null);
        }
    }

    /**
     * Returns true only for the result of the purchase started by purchase().
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mPurchaseRequestCode)
            return false;
        OnPurchaseFinished listener = mPurchaseListener;
        String sku = mPurchaseSku;
        mPurchaseListener = null;
        mPurchaseRequestCode = -1;

        if (data == null) {
            listener.onPurchaseFinished(false, sku, "No data from Google Play", null);
            return true;
        }
        int code = getResponseCode(data.getExtras());
        String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (resultCode == Activity.RESULT_OK && code == BILLING_RESPONSE_RESULT_OK && json != null) {
            try {
                Purchase p = new Purchase(json, signature);
                mPurchases.put(p.getSku(), p);
                listener.onPurchaseFinished(true, p.getSku(), "", p);
            } catch (JSONException e) {
                listener.onPurchaseFinished(false, sku, "Bad purchase data", null);
            }
        } else {
            listener.onPurchaseFinished(false, sku, "Purchase not completed, response " + code, null);
        }
        return true;
    }

    /**
     * Blocking: not on the UI thread.
     */
    public boolean consume(Purchase purchase) {
        try {
            int code = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            if (code == BILLING_RESPONSE_RESULT_OK) {
                mPurchases.remove(purchase.getSku());
                return true;
            }
            Log.d(TAG, "consume " + purchase.getSku() + " answered " + code);
        } catch (RemoteException e) {
            Log.e(TAG, "consume", e);
        }
        return false;
    }

    private static int getResponseCode(Bundle b) {
        Object o = b != null ? b.get(RESPONSE_CODE) : null;
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK; // Play leaves it out when OK
        return ((Number) o).intValue();
    }
}
