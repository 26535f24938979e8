/*
 * Parses one purchase's JSON once, at construction, and keeps the raw text and signature beside
 * the few fields read from it. The getters only return those stored values. Absent fields give
 * defaults rather than errors.
 */
package it.brinotor.v3inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase, as returned by the billing service (v3) in INAPP_PURCHASE_DATA.
 */
public class Purchase {

    private String mOriginalJson;
    private String mSignature;
    private String mSku;
    private String mToken;
    private int mPurchaseState;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Throws JSONException, so no Purchase is made, when the text is not a JSON object.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        // A "token" field wins; without it "purchaseToken" is used, and without either the token
        // is an empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
        // An absent purchaseState reads as 0.
        mPurchaseState = o.optInt("purchaseState");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    /** 0 = purchased, 1 = canceled, 2 = refunded */
    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase:" + mOriginalJson;
    }
}
