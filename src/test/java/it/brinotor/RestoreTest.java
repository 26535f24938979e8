package it.brinotor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static it.brinotor.MapScreenTest.openMap;
import static it.brinotor.ShopTest.ITALY;
import static it.brinotor.ShopTest.ITALY_NAV_PLUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    @Test
    public void restoreFindsTheLoggedInUsersPurchasesAndHisExpiredNavPlus() throws Exception {
        // the user logged in on an earlier run: the account the store server knows as
        // skipper-7f3a91c2 (stubs/server/data/products/purchases.txt: Italy, and Italy's Nav+ of 2023)
        AppDriver driver = new AppDriver();
        File login = new File(ApplicationCommonPaths.appPath, ".LoginData");
        login.getParentFile().mkdirs();
        Files.writeString(login.toPath(), "user=skipper@example.com\npassword=mistral\ntoken=skipper-7f3a91c2\n"
                + "nickname=Skipper\nid=12\nemail_confirmed=true\n");
        ProductListActivity shop = ShopTest.openShop(driver, openMap(driver));

        shop.getListView().getChildAt(3).findViewById(R.id.restoreButton).performClick();
        AlertDialog restored = AppDriver.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull("no restore dialog", restored);
        assertEquals(shop.getString(R.string.restore_purchases_title), shadowOf(restored).getTitle().toString());
        InAppProductsManager products = InAppProductsManager.getInstance();
        assertTrue(products.isProductPurchased(ITALY));
        restored.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the Nav+ ran out a year after it was bought: the list says so, and it can be bought again
        assertFalse(products.getProductByStoreID(ITALY_NAV_PLUS).ismBought());
        assertFalse(products.getProductByStoreID(ITALY_NAV_PLUS).ismLocked());
        shop.getListView().getChildAt(ProductListActivity.CHART_LINE).findViewById(R.id.productCellSeeAllTextView).performClick();
        ListView rows = ((ListActivity) driver.start(driver.nextStarted(3000))).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Italy Nav+", ((TextView) rows.getChildAt(5).findViewById(R.id.productNameSeeAllTextView)).getText().toString());
        TextView expiry = rows.getChildAt(5).findViewById(R.id.productDetailSeeAllTextView);
        assertEquals(shop.getString(R.string.expired_text), expiry.getText().toString());
        assertEquals(Color.RED, expiry.getCurrentTextColor());
    }
}
