package it.brinotor.product.predicate;

import android.text.format.Time;
import android.util.TimeFormatException;

import com.google.common.base.Predicate;

import it.brinotor.navinapp.InAppBillingProduct;

/**
 * A bought, not expired product of the given Brinotor product id
 * (NavInAppDefines.INAPP_NAV_PRODUCT_TYPE) whose expiry date is more than daysLimit days away.
 * A product without an expiry date does not expire.
 */
public class ProductIsActiveAndNotExpiringWithinDayLimit implements Predicate<InAppBillingProduct> {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final int mProductType;
    private final int mDaysLimit;

    public ProductIsActiveAndNotExpiringWithinDayLimit(int productType, int daysLimit) {
        mProductType = productType;
        mDaysLimit = daysLimit;
    }

    @Override
    public boolean apply(InAppBillingProduct product) {
        if (!product.ismBought() || product.ismExpired() || product.getmBrinotor_Product_Id() != mProductType) {
            return false;
        }
        String expiredAt = product.getmExpired_At();
        if (expiredAt == null || expiredAt.length() == 0) {
            return true;
        }
        try {
            Time time = new Time();
            time.parse3339(expiredAt);
            return time.toMillis(false) - System.currentTimeMillis() > mDaysLimit * DAY_MILLIS;
        } catch (TimeFormatException e) {
            return true;
        }
    }
}
