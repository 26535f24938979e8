package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.resources.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static it.brinotor.MapScreenTest.openMap;
import static it.brinotor.ShopTest.ITALY;
import static it.brinotor.ShopTest.ITALY_NAV_PLUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In a JVM of its own: the purchase stays registered with the store server for the JVM's life. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void withPaidBillingABoughtChartReturnsItsRegionAndUnlocksItsNavPlus() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        PaidBilling.install(map);
        ProductListActivity shop = ShopTest.openShop(driver, map);
        ProductDetailsActivity details = ShopTest.openDetails(driver, shop, "Italy", ITALY);
        details.findViewById(R.id.buyProductButton).performClick();

        // Play's purchase screen (request 0) gives back the purchase it made
        Intent play = driver.nextStarted(3000);
        assertEquals(0, shadowOf(details).getLastIntentSenderRequest().requestCode);
        shadowOf(details).receiveResult(play, Activity.RESULT_OK, play);
        // the store server registers the receipt; only then is the chart bought and the screen done
        assertNotNull(AppDriver.waitFor(10000, () -> details.isFinishing() ? "" : null));
        assertEquals(11010, shadowOf(details).getResultCode());
        assertEquals("EU_ITA", shadowOf(details).getResultIntent().getStringExtra("PRODUCT_STORE_ID"));
        assertTrue(InAppProductsManager.getInstance().isProductPurchased(ITALY));

        // the shop and the menu hand the result on to the map
        driver.finishCurrent();
        assertEquals(11010, shadowOf(shop).getResultCode());
        driver.finishCurrent();
        assertEquals(map, driver.finishCurrent());
        // the list fetched again: Italy's Nav+ is no longer locked
        assertNotNull(AppDriver.waitFor(10000, () -> InAppProductsManager.getInstance().getProductByStoreID(ITALY_NAV_PLUS).ismLocked() ? null : ""));
        // the region's basemap is downloaded, the map's basemap bar runs to the end and goes
        File basemap = new File(ApplicationCommonPaths.basemap, "EU_ITA.nv2");
        assertNotNull(AppDriver.waitFor(15000, () -> basemap.exists() ? "" : null));
        ProgressBar progress = (ProgressBar) map.findViewById(R.id.downloadBarBM2ProgressBar);
        assertNotNull(AppDriver.waitFor(5000, () -> progress.getProgress() == 100 ? "" : null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, map.findViewById(R.id.mainDownloadBarBM2LinearLayout).getVisibility());
    }
}
