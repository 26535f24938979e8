package it.brinotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import galberio.navtrack.TrackPoint;

import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.TrackDetailsActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TrackButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In a JVM of its own: the app's location manager is made once, with the first Application. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    static void fix(Activity map, double lat, double lon, long time) {
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location l = MapGpsTest.fix(lat, lon);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // the GPS is asked for a fix at most every second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void theTrackButtonRecordsFixesAndStoresTheTrack() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        TrackButton button = (TrackButton) map.findViewById(R.id.trackButton);
        button.performClick();
        assertEquals(TrackButton.ACTIVE, button.getRouteState());
        long t0 = 1700000000000L;
        for (int i = 0; i < 3; i++)
            fix(map, 44.40 - 0.01 * i, 8.93, t0 + 60000L * i);

        // a pause stores it, with its points
        button.performClick();
        assertEquals(TrackButton.SELECTED, button.getRouteState());
        TrackItem shown = map.getBase().activeT;
        TrackItem stored = (TrackItem) Utils.buildGenericItemFromId(map, shown.dbId);
        assertEquals(shown.getName(), stored.getName());
        assertEquals(3, stored.getTrack().getPointCount());
        assertEquals(shown.getPoint(), stored.getPoint());
        // no fix goes in while paused
        fix(map, 44.37, 8.93, t0 + 180000L);
        assertEquals(3, shown.getTrack().getPointCount());

        // resumed: the next fix starts a segment after the pause
        button.performClick();
        RouteTest.chooseAction(map.getString(R.string.track_action_resume));
        assertEquals(TrackButton.ACTIVE, button.getRouteState());
        fix(map, 44.36, 8.93, t0 + 240000L);
        Vector<Vector<TrackPoint>> segments = shown.getTrack().getSegments();
        assertEquals(2, segments.size());
        assertTrue(segments.get(1).get(0).isAfterPause());
        button.performClick();

        // the details: 4 points, the sailed time leaves the pause out (2 + 0 minutes)
        button.performClick();
        RouteTest.chooseAction(map.getString(R.string.track_action_details));
        Intent details = driver.nextStarted(3000);
        assertEquals(TrackDetailsActivity.class.getName(), details.getComponent().getClassName());
        Activity shownDetails = driver.start(details);
        assertEquals("4", RouteTest.text(shownDetails, R.id.trackPointsValue));
        assertEquals("2m 00s", RouteTest.text(shownDetails, R.id.trackDurationValue));
        driver.finishCurrent();

        button.performClick();
        RouteTest.chooseAction(map.getString(R.string.track_action_close));
        assertEquals(TrackButton.NORMAL, button.getRouteState());
        assertEquals(null, map.getBase().activeT);
        assertFalse(button.isSelected());
    }
}
