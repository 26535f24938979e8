/*
 * Sails a saved three-point route off Genoa by feeding simulated location fixes after the location
 * button is pressed. It checks that the console shows the distance to the next waypoint in the
 * user's unit, and that both the ship and that waypoint are in view. Once fixes reach waypoints 1
 * and 2, the reverse dialog must appear. Its positive button must turn the route around both in
 * memory and in storage.
 */
package it.brinotor;

import android.app.AlertDialog;
import android.graphics.Point;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static it.brinotor.RouteTest.POINTS;
import static it.brinotor.RouteTest.mm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** In a JVM of its own: the app's location manager is made once, with the first Application. */
@RunWith(RobolectricTestRunner.class)
public class RouteConsoleTest {

    @Test
    public void theConsoleFollowsTheShipToTheEndAndOffersTheReverse() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = RouteTest.mapOverGenoa(driver);
        Route r = RouteTest.newRoute(map, POINTS);
        map.findViewById(R.id.locationButton).performClick();

        // off Genoa, heading for waypoint 1: its distance in the console, both in view
        TrackTest.fix(map, 44.36, 8.88, System.currentTimeMillis());
        // Waypoint 1 is the ship's next target from this fix.
        Point ship = mm(44.36, 8.88), next = r.getPoints().get(1).getPoint();
        int unit = SettingsData.getInstance(map).distanceUnits;
        // The expected text is the native distance converted to the user's unit, cast to float and
        // turned into a string, and it must match the console text exactly.
        assertEquals(String.valueOf((float) Utils.convertDistance(unit, NavManager.syncGetDistance(ship.x, ship.y, next.x, next.y))),
                RouteTest.text(map, R.id.leftDistanceValue));
        MapInfos e = map.getBase().getMainView().getMapInfos();
        assertTrue(e.contains(ship));
        assertTrue(e.contains(next));

        // at waypoint 1, then at the end: the route may be sailed back
        for (int i = 1; i < 3; i++) {
            Point p = r.getPoints().get(i).getPoint();
            // Fixes take latitude and longitude, so each waypoint's mercator point is converted
            // back first.
            android.location.Location l = NavManager.mMtoLatLong(p);
            TrackTest.fix(map, l.getLatitude(), l.getLongitude(), System.currentTimeMillis());
        }
        // The wait lets the fix at the last waypoint raise the reverse dialog.
        RouteTest.idle(500);
        AlertDialog reverse = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reverse.isShowing());
        // The last point is copied before the click, so the check below uses its value from before
        // the reversal.
        Point last = new Point(r.getPoints().get(2).getPoint());
        reverse.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RouteTest.idle(100);
        // After reversing, the old last point is at index 0 and numbered 0.
        assertEquals(last, r.getPoints().get(0).getPoint());
        assertEquals(0, r.getPoints().get(0).getNo());
        // Loading the route by dbId proves the reversal was saved and not only changed in memory.
        assertEquals(last, Route.loadRoute(r.dbId, map).getPoints().get(0).getPoint());
    }
}
