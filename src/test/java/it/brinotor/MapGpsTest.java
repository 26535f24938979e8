/*
 * Checks GPS follow on the map. Turning on the location button and feeding a fix centres the map
 * on it and sets auto-centre. A small pan keeps following, and a pan past 50 px leaves it. fix
 * builds the GPS location used here and by other tests.
 */
package it.brinotor;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CompoundButton;

import it.brinotor.common.NLocationManager;
import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static it.brinotor.MapScreenTest.drag;
import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In a JVM of its own: the app's location manager is made once, with the first Application. */
@RunWith(RobolectricTestRunner.class)
public class MapGpsTest {

    /**
     * A GPS-provider location at lat, lon, stamped with the current time.
     */
    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void gpsFollowCentresTheMapAndAPanLeavesIt() throws Exception {
        MainActivity map = openMap(new AppDriver());
        MapInfos extents = map.getBase().getMainView().getMapInfos();
        CompoundButton location = (CompoundButton) map.findViewById(R.id.locationButton);
        // The click turns on following before the fix arrives; the 2 s idle lets the map recentre.
        location.performClick();
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(44.40, 8.93));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int[] genoa = NavManager.syncLatLongToMm(44.40, 8.93);
        // within two screen pixels
        double tolerance = 2 * extents.metersPerPixel * extents.mapSize / extents.maxSide;
        // The tolerance is two pixels of map distance: metersPerPixel doubled and scaled by
        // mapSize over maxSide.
        assertEquals(genoa[0], extents.getCenterX(), tolerance);
        assertEquals(genoa[1], extents.getCenterY(), tolerance);
        assertTrue(NLocationManager.getInstance().isAutoCenter());

        // A drag from x 160 to x 130 at a fixed y, 30 px, stays under the 50 px limit.
        drag(map, 160, 300, 130, 300);
        assertTrue("a 30 px pan keeps following", location.isChecked());
        // the crosshair that the press showed fades out before the next pan
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A 100 px drag, past the 50 px limit.
        drag(map, 160, 300, 60, 300);
        assertFalse("a pan past 50 px leaves the GPS", location.isChecked());
        assertFalse(NLocationManager.getInstance().isAutoCenter());
    }

}
