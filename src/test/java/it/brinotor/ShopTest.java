/*
 * Exercises the in-app shop against the store server: the product list grouped in rows by type,
 * the see-all list, a product's details with its downloaded video and screenshots, a locked Nav+
 * product that points to the chart it needs, a buy that never reaches payment, and the offline
 * case. Each test opens the map, taps the menu's shop entry and waits until the list adapter
 * exists, which marks the products as loaded. Each list row's adapter item is a Vector of
 * products, and the tiles inside a row are found by their name label.
 */
package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.media.VideoEnabledWebView;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.settings.MenuActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.ZoomableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Store ids of the Italy chart and of the Italy Nav+ product, which needs that chart first.
     */
    static final String ITALY = "it.brinotor.singleappeu.italy.chart", ITALY_NAV_PLUS = "it.brinotor.singleappeu.italy.npl2";

    @SuppressWarnings("unchecked")
    static List<String> names(ListAdapter rows, int line) {
        List<String> names = new ArrayList<>();
        // The cast is unchecked: each row of the shop's adapter is a Vector of products, one per
        // tile.
        for (InAppBillingProduct p : (Vector<InAppBillingProduct>) rows.getItem(line))
            names.add(p.getmProduct_Name());
        return names;
    }

    /** The screen the menu's SHOP entry opens. */
    static Activity openFromMenu(AppDriver driver, Activity map) throws Exception {
        Activity menu = driver.tapMenuEntry(map, MenuActivity.SHOP_ID);
        return driver.start(driver.nextStarted(3000));
    }

    /** The shop, once it shows the store's products. */
    static ProductListActivity openShop(AppDriver driver, Activity map) throws Exception {
        ProductListActivity shop = (ProductListActivity) openFromMenu(driver, map);
        // waitFor keeps polling for up to 15 s while the supplier returns null; the empty string
        // only marks success.
        assertNotNull("the shop got no products", AppDriver.waitFor(15000, () -> shop.getListAdapter() != null ? "" : null));
        // a tap within a second of the screen's start is taken for a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shop;
    }

    static ImageView tile(ProductListActivity shop, int line, String name) {
        // getChildAt counts laid-out rows from the top of the list, so line is both the adapter
        // row and the child index only while the list is not scrolled.
        ViewGroup tiles = shop.getListView().getChildAt(line).findViewById(R.id.productCellProductsLinearLayout);
        // Tiles are matched by their name label; a name missing from the row gives null, and the
        // caller's click then throws.
        for (int i = 0; i < tiles.getChildCount(); i++)
            if (((TextView) tiles.getChildAt(i).findViewById(R.id.productNameTextView)).getText().toString().equals(name))
                return tiles.getChildAt(i).findViewById(R.id.productImage);
        return null;
    }

    /** Taps the product's tile: its details open. */
    static ProductDetailsActivity openDetails(AppDriver driver, ProductListActivity shop, String name, String storeId) throws Exception {
        tile(shop, ProductListActivity.CHART_LINE, name).performClick();
        Intent details = driver.nextStarted(3000);
        // The details intent names the product by its store id under STORE_ID.
        assertEquals(storeId, details.getStringExtra("STORE_ID"));
        return (ProductDetailsActivity) driver.start(details);
    }

    static void awaitMedia(Activity details) throws Exception {
        // The media count as loaded once the activity indicator is no longer visible, polled for
        // up to 10 s.
        assertNotNull(AppDriver.waitFor(10000, () -> details.findViewById(R.id.activityIndicator).getVisibility() != View.VISIBLE ? "" : null));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theShopListsTheStoresProductsByTypeWithIcons() throws Exception {
        AppDriver driver = new AppDriver();
        ProductListActivity shop = openShop(driver, openMap(driver));
        ListAdapter rows = shop.getListAdapter();
        // charts and Nav+ (by in-app type, then priority, then name), upgrades, apps, then the restore row
        assertEquals(4, rows.getCount());
        assertEquals(Arrays.asList("Europe", "Greece", "Italy", "Spain and Portugal", "Greece Nav+", "Italy Nav+"),
                names(rows, ProductListActivity.CHART_LINE));
        assertEquals(Arrays.asList("Map options"), names(rows, ProductListActivity.UPGRADE_LINE));
        assertTrue(names(rows, ProductListActivity.APPS_LINE).isEmpty());
        // nothing is bought; a Nav+ stays locked until its region's chart is
        for (InAppBillingProduct p : (Vector<InAppBillingProduct>) rows.getItem(ProductListActivity.CHART_LINE)) {
            // Nothing has been bought, and for every product in the chart row the lock flag
            // matches the Nav+ flag.
            assertFalse(p.ismBought());
            assertEquals(p.isNavPlus(), p.ismLocked());
        }
        // Row 1's "Map options" tile turns into a bitmap once its icon has been downloaded, which
        // must happen within 10 s.
        assertNotNull(AppDriver.waitFor(10000, () -> tile(shop, 1, "Map options").getDrawable() instanceof BitmapDrawable ? "" : null));
    }

    @Test
    public void seeAllListsTheChartsAndARowOpensItsDetails() throws Exception {
        AppDriver driver = new AppDriver();
        ProductListActivity shop = openShop(driver, openMap(driver));
        shop.getListView().getChildAt(ProductListActivity.CHART_LINE).findViewById(R.id.productCellSeeAllTextView).performClick();
        Intent all = driver.nextStarted(3000);
        assertEquals(SeeAllListActivity.class.getName(), all.getComponent().getClassName());
        ListView rows = ((SeeAllListActivity) driver.start(all)).getListView();
        // Idling the main looper lets the see-all list fill its adapter before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Six rows, the same products as the shop's chart row.
        assertEquals(6, rows.getAdapter().getCount());
        // Position 2 is Italy, third in the order checked on the shop screen.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        Intent details = driver.nextStarted(3000);
        assertEquals(ITALY, details.getStringExtra("STORE_ID"));
        assertEquals("Italy", text(driver.start(details), R.id.productName));
    }

    @Test
    public void detailsShowTheProductWithItsVideoAndScreenshotPager() throws Exception {
        AppDriver driver = new AppDriver();
        ProductDetailsActivity details = openDetails(driver, openShop(driver, openMap(driver)), "Europe", "it.brinotor.singleappeu.europe.chart");
        assertEquals(details.getString(R.string.chart_purchase), text(details, R.id.productDetail));
        // The buy button shows the product's price from the store.
        assertEquals("€4,99", text(details, R.id.buyProductButton));
        assertTrue(((ImageView) details.findViewById(R.id.productIcon)).getDrawable() instanceof BitmapDrawable);
        // the store's video page, then its screenshot, downloaded
        awaitMedia(details);
        ViewPager pager = details.findViewById(R.id.productScreenshotViewPager);
        // The pager holds exactly these two pages, the video in a web view and the screenshot in a
        // zoomable image.
        assertEquals(2, pager.getAdapter().getCount());
        // The video page is loaded as HTML data: an iframe pointing at the store's media page.
        assertTrue(shadowOf((VideoEnabledWebView) pager.getChildAt(0)).getLastLoadDataWithBaseURL().data
                .startsWith("<iframe src=\"http://store.example/products/media/europe_tour.html?"));
        assertTrue(((ZoomableImageView) pager.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aLockedNavPlusShowsItsCoverageAndOffersItsChart() throws Exception {
        AppDriver driver = new AppDriver();
        ProductDetailsActivity navPlus = openDetails(driver, openShop(driver, openMap(driver)), "Italy Nav+", ITALY_NAV_PLUS);
        // A locked Nav+ hides its buy button, and its detail text describes the yearly
        // subscription instead.
        assertEquals(View.INVISIBLE, navPlus.findViewById(R.id.buyProductButton).getVisibility());
        assertEquals(navPlus.getString(R.string.year_subscription_nav_plus), text(navPlus, R.id.productDetail));
        // the coverage page, and the description tab's screenshot
        awaitMedia(navPlus);
        ViewPager pager = navPlus.findViewById(R.id.productScreenshotViewPager);
        // The coverage layout shows first; after the description tab is tapped, only one page is
        // left, the screenshot.
        assertEquals(View.VISIBLE, navPlus.findViewById(R.id.innerCoverageLayout).getVisibility());
        navPlus.findViewById(R.id.selectDescriptionButton).performClick();
        assertEquals(1, pager.getAdapter().getCount());

        assertEquals(navPlus.getString(R.string.get_chart), text(navPlus, R.id.buyPrerequisiteButton));
        // The prerequisite button opens the Italy chart's own details, where the buy button is
        // visible.
        navPlus.findViewById(R.id.buyPrerequisiteButton).performClick();
        Intent chart = driver.nextStarted(3000);
        assertEquals(ITALY, chart.getStringExtra("STORE_ID"));
        assertEquals(View.VISIBLE, driver.start(chart).findViewById(R.id.buyProductButton).getVisibility());
    }

    @Test
    public void aBuyEndsUnpaid() throws Exception {
        AppDriver driver = new AppDriver();
        ProductDetailsActivity details = openDetails(driver, openShop(driver, openMap(driver)), "Italy", ITALY);
        details.findViewById(R.id.buyProductButton).performClick();
        // Play's purchase screen does not open: nothing bought, the details stay
        assertNull(shadowOf(details).getLastIntentSenderRequest());
        assertNull(driver.nextStarted(2000));
        assertFalse(details.isFinishing());
        // The products manager still reports Italy as not purchased.
        assertFalse(InAppProductsManager.getInstance().isProductPurchased(ITALY));
    }

    @Test
    public void offlineTheShopSaysSoAndCloses() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        // A null active network reads as offline, and the broadcast tells the app's receivers that
        // connectivity changed.
        shadowOf(map.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        map.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activity shop = openFromMenu(driver, map);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shop.getString(R.string.snowreportsnetworkerrormessage), shadowOf(alert).getMessage().toString());
        // The negative button closes the alert, and idling the looper lets the shop finish itself.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shop.isFinishing());
    }
}
