package it.brinotor.navinapp;

import java.util.HashMap;
import java.util.Vector;

/**
 * Receives the products list, by type ("CHART", "UPGRADE", "APP"); null on error.
 */
public interface NavInAppProductsListRequest {
    void onProductsListReady(HashMap<String, Vector<InAppBillingProduct>> productsMap);
}
