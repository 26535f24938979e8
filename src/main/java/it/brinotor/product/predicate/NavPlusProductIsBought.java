/*
 * Guava predicate over in-app products that leaves both checks to the product's own methods.
 */
package it.brinotor.product.predicate;

import com.google.common.base.Predicate;

import it.brinotor.navinapp.InAppBillingProduct;

/**
 * A bought Nav+ ("npl2") product.
 */
public class NavPlusProductIsBought implements Predicate<InAppBillingProduct> {

    @Override
    public boolean apply(InAppBillingProduct product) {
        // Short-circuits, so ismBought is not asked of a product that isNavPlus rejects.
        return product.isNavPlus() && product.ismBought();
    }
}
