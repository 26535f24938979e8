/*
 * Guava predicate that accepts a product when its own isForRegion check passes for at least one
 * code in the vector given to the constructor.
 */
package it.brinotor.product.predicate;

import com.google.common.base.Predicate;

import it.brinotor.navinapp.InAppBillingProduct;

import java.util.Vector;

/**
 * A product for one of the given region codes.
 */
public class ProductsForGivenRegions implements Predicate<InAppBillingProduct> {

    private final Vector<String> mRegions;

    public ProductsForGivenRegions(Vector<String> regions) {
        mRegions = regions;
    }

    @Override
    public boolean apply(InAppBillingProduct product) {
        // Stops at the first match; an empty vector rejects every product.
        for (String region : mRegions) {
            if (product.isForRegion(region)) {
                return true;
            }
        }
        return false;
    }
}
