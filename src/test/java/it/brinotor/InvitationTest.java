/*
 * Checks the map's invitations to buy charts. Once the store's product list has arrived and the
 * map is zoomed to a detail scale, a card naming the region's unbought chart appears over the map,
 * and a tap on it opens the product's details. invitation finds a card by the text of its name
 * line among the map screen's children. The second test moves the map to a region where the store
 * has no chart and expects no card at all.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvitationTest {

    /** The name line of the map's invitation for the product called name, or null. */
    static TextView invitation(ViewGroup screen, String name) {
        // Each direct child of screen is searched with findViewById, so a name line nested
        // anywhere within a child still matches; the first child whose text equals name wins.
        for (int i = 0; i < screen.getChildCount(); i++) {
            TextView text = (TextView) screen.getChildAt(i).findViewById(R.id.productNameInvitationTextView);
            if (text != null && text.getText().toString().equals(name))
                return text;
        }
        return null;
    }

    @Test
    public void theMapOffersTheUnboughtChartOfItsRegionAndOpensItsDetails() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        // getProductsMap is polled until it is not null, since invitations need the store's
        // products first.
        assertNotNull("no products from the store", AppDriver.waitFor(15000, () -> InAppProductsManager.getProductsMap()));

        // the map opens over the Tyrrhenian sea (the store's Italy charts): zoom in to a detail scale
        MapInfos extents = map.getBase().getMainView().getMapInfos();
        // Each zoom-in click is followed by a second of idle, so metersPerPixel is updated before
        // the loop compares it again with INVITATION_ZOOM_LEVEL.
        while (extents.metersPerPixel > NMainView.INVITATION_ZOOM_LEVEL) {
            map.findViewById(R.id.zoomup).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        ViewGroup screen = map.findViewById(R.id.mainscreen);
        TextView italy = AppDriver.waitFor(5000, () -> invitation(screen, "Italy"));
        assertNotNull("no invitation for Italy's charts", italy);

        // the card shows over the map: its own light colour where it lies, not the sea's
        View card = (View) italy.getParent();
        // The card is the name line's parent. The whole window is drawn into a bitmap and sampled
        // 2 px inside the card's top-left corner: red and green above 0xE8 mean a light colour
        // there, so the card lies on top of the sea.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        card.getLocationInWindow(at);
        View window = map.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        int colour = drawn.getPixel(at[0] + 2, at[1] + 2);
        assertTrue(Integer.toHexString(colour), Color.red(colour) > 0xE8 && Color.green(colour) > 0xE8);

        // a finger's tap there
        float x = at[0] + card.getWidth() / 2f, y = at[1] + card.getHeight() / 2f;
        // A tap at the card's centre in window coordinates, sent as a down then an up through the
        // map's touch handling.
        MapScreenTest.touch(map, MotionEvent.ACTION_DOWN, x, y);
        MapScreenTest.touch(map, MotionEvent.ACTION_UP, x, y);
        Intent details = driver.nextStarted(3000);
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        // STORE_ID carries the product's store id, and the card must be gone once it has been
        // tapped.
        assertEquals("it.brinotor.singleappeu.italy.chart", details.getStringExtra("STORE_ID"));
        assertEquals(null, invitation(screen, "Italy"));
        Activity shown = driver.start(details);
        assertEquals("Italy", ((TextView) shown.findViewById(R.id.productName)).getText().toString());
    }

    @Test
    public void noCardWhereTheStoreHasNoChart() throws Exception {
        MainActivity map = openMap(new AppDriver());
        assertNotNull("no products from the store", AppDriver.waitFor(15000, () -> InAppProductsManager.getProductsMap()));
        // off New England: a region of the app's filter with no chart product in the store
        int[] us = NavManager.syncLatLongToMm(41.5, -70.0);
        // syncLatLongToMm gives the point as a pair of map coordinates, which setCenter takes as a
        // Point with a scale of 2000.
        map.getBase().getMainView().setCenter(new Point(us[0], us[1]), 2000f);
        // A 10 px drag makes the map update at its new place, giving any card a chance to show
        // before the check.
        MapScreenTest.drag(map, 160, 300, 150, 300);
        ViewGroup screen = map.findViewById(R.id.mainscreen);
        for (int i = 0; i < screen.getChildCount(); i++)
            assertEquals(null, screen.getChildAt(i).findViewById(R.id.productNameInvitationTextView));
    }
}
