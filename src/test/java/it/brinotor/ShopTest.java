package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;

import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.settings.MenuActivity;
import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @SuppressWarnings("unchecked")
    static List<String> names(ListAdapter rows, int line) {
        List<String> names = new ArrayList<>();
        for (InAppBillingProduct p : (Vector<InAppBillingProduct>) rows.getItem(line))
            names.add(p.getmProduct_Name());
        return names;
    }

    @Test
    public void theShopListsTheStoresProductsByType() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        map.findViewById(R.id.settingsButton).performClick();
        Activity menu = driver.start(driver.nextStarted(3000));
        menu.getWindow().getDecorView().findViewWithTag(Integer.valueOf(MenuActivity.SHOP_ID)).performClick();
        Intent shop = driver.nextStarted(3000);
        assertEquals(ProductListActivity.class.getName(), shop.getComponent().getClassName());
        ProductListActivity list = (ProductListActivity) driver.start(shop);

        ListAdapter rows = AppDriver.waitFor(15000, () -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0 ? list.getListAdapter() : null);
        assertNotNull("the shop got no products", rows);
        // charts and Nav+ (charts first, then by priority and name), upgrades, apps, then the restore row
        assertEquals(4, rows.getCount());
        assertEquals(Arrays.asList("Europe", "Greece", "Italy", "Spain and Portugal", "Greece Nav+", "Italy Nav+"),
                names(rows, ProductListActivity.CHART_LINE));
        assertEquals(Arrays.asList("Map options"), names(rows, ProductListActivity.UPGRADE_LINE));
        assertTrue(names(rows, ProductListActivity.APPS_LINE).isEmpty());
        // nothing is bought; a Nav+ stays locked until its region's chart is
        for (InAppBillingProduct p : (Vector<InAppBillingProduct>) rows.getItem(ProductListActivity.CHART_LINE)) {
            assertFalse(p.ismBought());
            assertEquals(p.isNavPlus(), p.ismLocked());
        }
    }
}
