package it.brinotor.navinapp;

/**
 * Receives a product's resource once it is on disk; all null on error.
 */
public interface NavInAppProductsResourcesRequest {
    void onProductResourcesAvailable(String storeID, InAppBillingProduct product, String localPath);
}
