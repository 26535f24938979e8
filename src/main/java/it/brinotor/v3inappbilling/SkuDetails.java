package it.brinotor.v3inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one product on Google Play, as returned by the billing service (v3) in DETAILS_LIST.
 */
public class SkuDetails {

    private String mSku;
    private String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    /** Formatted price with currency, e.g. "€4,99" */
    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mSku + " " + mPrice;
    }
}
