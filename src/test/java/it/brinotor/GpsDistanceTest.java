/*
 * Checks the quick info's "Distance from GPS" row. A simulated GPS fix is fed to the app, quick
 * info is opened at a crosshair 3' north of it, and the row is tapped. The test then expects to be
 * back on the same map, with one pin on the fix, one on the point and a balloon giving the
 * distance in nautical miles.
 */
package it.brinotor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.view.View;

import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.map.NOverlayView;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** In a JVM of its own, as MapGpsTest: the app's location manager is made once, with the first Application. */
@RunWith(RobolectricTestRunner.class)
public class GpsDistanceTest {

    @Test
    public void quickInfosDistanceFromGpsPinsTheFixAndThePoint() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // The fix at 44.0, 9.0 is what NLocationManager must report as its last GPS point when
        // pin1 is compared below.
        shadowOf(lm).simulateLocation(MapGpsTest.fix(44.0, 9.0));
        // quick info 3' north of the fix, its row "Distance from GPS"
        Intent intent = QuickInfoTest.crosshairAt(driver, map, 44.05, 9.0);
        QuickInfoActivity qi = (QuickInfoActivity) driver.start(intent);
        // Row 2 of the quick info list must be the distance row; clicking it finishes quick info
        // and returns to the very map activity that opened it.
        assertEquals(map.getString(R.string.dist_from_gps), ((GeoItems) qi.getListView().getItemAtPosition(2)).getName());
        QuickInfoTest.clickRow(qi.getListView(), 2);
        assertSame(map, driver.finishCurrent());

        NOverlayView overlay = map.getBase().getMainView().getOverlayView();
        assertEquals(View.VISIBLE, overlay.pin2.getVisibility());
        assertEquals(NLocationManager.getInstance().getLastGpsPoint(), overlay.pin1.getPoint());
        // pin2 must sit at the crosshair's map coordinates, read back from the XCoord and YCoord
        // extras of the intent that opened quick info.
        assertEquals(new Point(intent.getIntExtra("XCoord", 0), intent.getIntExtra("YCoord", 0)), overlay.pin2.getPoint());
        // 3 minutes of latitude: 3 nautical miles
        String[] distance = RouteTest.text(overlay, R.id.baloon_title).split(" ");
        // The balloon title is split on a space into number and unit: 0.05 degrees of latitude is
        // 3 minutes, and a minute of latitude is one nautical mile, so 3.0 within 0.01.
        assertEquals(3.0, Double.parseDouble(distance[0]), 0.01);
        assertEquals("NM", distance[1]);
    }
}
