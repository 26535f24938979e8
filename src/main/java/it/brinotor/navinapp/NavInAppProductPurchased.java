package it.brinotor.navinapp;

/**
 * Told when the server registered a purchase (storeID null on failure) or deleted one.
 */
public interface NavInAppProductPurchased {
    void onNPurchase(String storeID);
    void onNPurchaseDeleted(String storeID);
}
