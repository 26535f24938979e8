package it.brinotor.product.predicate;

import com.google.common.base.Predicate;

import it.brinotor.navinapp.InAppBillingProduct;

/**
 * A bought, not expired product; with onlyChart set, only a chart.
 */
public class ProductIsActive implements Predicate<InAppBillingProduct> {

    private final boolean mOnlyChart;

    public ProductIsActive(boolean onlyChart) {
        mOnlyChart = onlyChart;
    }

    @Override
    public boolean apply(InAppBillingProduct product) {
        return product.ismBought() && !product.ismExpired() && (!mOnlyChart || product.isChart());
    }
}
