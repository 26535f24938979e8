/*
 * Opens the map over waters whose Nav+ product is not owned and picks sonar charts in the chart
 * selector. A ProductDialog should then ask for the purchase and name "Italy Nav+". Its positive
 * button must start ProductDetailsActivity for that product's store id. Looper idling between the
 * steps lets the popup, the dialog and the started activity appear before they are inspected.
 */
package it.brinotor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.resources.R;
import it.brinotor.ui.dialogs.ProductDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static it.brinotor.MapScreenTest.openMap;
import static it.brinotor.ShopTest.ITALY_NAV_PLUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In a JVM of its own: the dialog's broadcast reaches every map screen still alive in the process. */
@RunWith(RobolectricTestRunner.class)
public class ProductPromptTest {

    @Test
    public void sonarChartsWithNoNavPlusPromptItsPurchaseAndTheButtonOpensItsDetails() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        // Waits for up to 15000 ms until InAppProductsManager has a products map, before the chart
        // selector is touched.
        assertNotNull("no products from the store", AppDriver.waitFor(15000, () -> InAppProductsManager.getProductsMap()));
        // the map opens over Italy's waters, whose Nav+ was never bought
        map.findViewById(R.id.chart_selector_button).performClick();
        // Runs the main looper so the chart selector's popup window is shown and can be looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The sonar option lives in the popup's content view, not in the map's layout, so it is
        // found through the latest popup window.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.radio_sonar).performClick();
        // Advances the main looper clock by one second so work posted with a delay after the
        // choice also runs and the dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The latest dialog shown must be the product prompt, not some other dialog.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof ProductDialog);
        assertEquals(map.getString(R.string.product_dialog_title_purchase), ((TextView) prompt.findViewById(R.id.dialog_caption)).getText().toString());
        assertTrue(((TextView) prompt.findViewById(R.id.product_description)).getText().toString().contains("Italy Nav+"));

        prompt.findViewById(R.id.positive_button).performClick();
        // Lets the button's posted work run before the driver is asked for the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = driver.nextStarted(3000);
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen is opened for the Nav+ product's store id, passed in the "STORE_ID"
        // extra.
        assertEquals(ITALY_NAV_PLUS, details.getStringExtra("STORE_ID"));
        assertEquals("Italy Nav+", ((TextView) driver.start(details).findViewById(R.id.productName)).getText().toString());
    }
}
