/*
 * Tests recording a track with the map's track button, whose clicks move it from NORMAL to ACTIVE,
 * then to SELECTED with the track stored, and through its action list to details and back to
 * NORMAL. fix feeds each location through the shadow location manager and idles past the GPS
 * interval.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.TrackDetailsActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TrackButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** In a JVM of its own: the app's location manager is made once, with the first Application. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    /**
     * The given wall time becomes the fix's time, from which the track's duration is counted; the
     * 1.5 s idle outlasts the one-second fix interval.
     */
    static void fix(Activity map, double lat, double lon, long time) {
        Location l = MapGpsTest.fix(lat, lon);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // the GPS is asked for a fix at most every second
        RouteTest.idle(1500);
    }

    @Test
    public void theTrackButtonRecordsFixesAndStoresTheTrack() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        TrackButton button = (TrackButton) map.findViewById(R.id.trackButton);
        button.performClick();
        assertEquals(TrackButton.ACTIVE, button.getRouteState());
        // Three fixes a minute apart: 120000 ms from first to last, shown below as 2m 00s beside 3
        // points.
        for (int i = 0; i < 3; i++)
            fix(map, 44.40 - 0.01 * i, 8.93, 1700000000000L + 60000L * i);
        // a pause stores it with its points
        button.performClick();
        assertEquals(TrackButton.SELECTED, button.getRouteState());
        TrackItem shown = map.getBase().activeT;
        // Read back from the database by its id, so the checks compare what was stored with what
        // the map shows.
        TrackItem stored = (TrackItem) Utils.buildGenericItemFromId(map, shown.dbId);
        assertEquals(shown.getName(), stored.getName());
        assertEquals(3, stored.getTrack().getPointCount());
        assertEquals(shown.getPoint(), stored.getPoint());
        // its details: points and sailed time
        button.performClick();
        RouteTest.chooseAction(map.getString(R.string.track_action_details));
        Activity details = RouteTest.next(driver, TrackDetailsActivity.class);
        assertEquals("3 2m 00s", RouteTest.text(details, R.id.trackPointsValue) + " " + RouteTest.text(details, R.id.trackDurationValue));
        // Closes the details screen so the map takes the next click.
        driver.finishCurrent();
        button.performClick();
        RouteTest.chooseAction(map.getString(R.string.track_action_close));
        assertEquals(TrackButton.NORMAL, button.getRouteState());
        assertEquals(null, map.getBase().activeT);
    }
}
