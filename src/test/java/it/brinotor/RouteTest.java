/*
 * Exercises route features through the running app on a map centred off Genoa at 450 m a screen
 * pixel. It covers building a route by taps, moving and deleting waypoints, the details screen
 * with speed, sharing and renaming, the favourites list, the distance tool and the fuel wheel's
 * limits. The static helpers are shared with other tests: mapOverGenoa sets the view, onScreen and
 * tapAt turn mercator points into window touches, chooseAction picks from the latest action sheet,
 * and next checks and starts the activity the app asked for. Most waits advance the main looper's
 * clock with idle instead of sleeping.
 */
package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NOverlayView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Route mode, route details, the favourite routes and the distance tool, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /** Off Genoa, off Portofino, off La Spezia. */
    static final double[][] POINTS = { { 44.35, 8.90 }, { 44.25, 9.15 }, { 44.00, 9.80 } };

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs everything that falls due, so
        // delayed UI work happens without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Point mm(double lat, double lon) {
        // The native call returns the coordinates as an array, x first and then y.
        int[] p = NavManager.syncLatLongToMm(lat, lon);
        return new Point(p[0], p[1]);
    }

    /** The map about the gulf of Genoa, at 450 m a screen pixel. */
    static MainActivity mapOverGenoa(AppDriver driver) throws Exception {
        MainActivity map = MapScreenTest.openMap(driver);
        MapInfos e = map.getBase().getMainView().getMapInfos();
        // The scale is 450 times maxSide over mapSize, giving 450 m a pixel; the tolerances below,
        // such as 900 for two pixels, rest on this scale.
        map.getBase().getMainView().setCenter(mm(44.18, 9.35), (float) (450.0 * e.maxSide / e.mapSize));
        // One second lets the new centre settle before any screen positions are computed.
        idle(1000);
        return map;
    }

    /** The window point that shows a mercator point. */
    static float[] onScreen(MainActivity map, Point mm) {
        Point xy = new Point();
        // MMToXy gives view coordinates, and adding the overlay's window location turns them into
        // the window coordinates that touch events use.
        map.getBase().getMainView().getMapInfos().MMToXy(mm, xy);
        int[] at = new int[2];
        map.getBase().getMainView().getOverlayView().getLocationInWindow(at);
        return new float[] { xy.x + at[0], xy.y + at[1] };
    }

    /** A single tap, confirmed as one. */
    static void tapAt(MainActivity map, Point mm) {
        float[] p = onScreen(map, mm);
        MapScreenTest.touch(map, MotionEvent.ACTION_DOWN, p[0], p[1]);
        MapScreenTest.touch(map, MotionEvent.ACTION_UP, p[0], p[1]);
        // The 500 ms wait lets the map confirm the tap as a single one before the next touch.
        idle(500);
    }

    /** Taps the entry of the action sheet shown last. */
    static void chooseAction(String name) {
        // Every child of the actions group is taken to be a Button; the first whose text equals
        // name is clicked, otherwise the test fails.
        ViewGroup actions = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (((Button) actions.getChildAt(i)).getText().toString().equals(name)) {
                actions.getChildAt(i).performClick();
                idle(100);
                return;
            }
        }
        throw new AssertionError("no action " + name);
    }

    /** From the route button: a new route of the points, saved. */
    static Route newRoute(MainActivity map, double[][] points) {
        map.findViewById(R.id.routeButton).performClick();
        // The NEWROUTE constant's text is the label shown in the action sheet.
        chooseAction(Route.NEWROUTE.toString());
        for (double[] p : points)
            tapAt(map, mm(p[0], p[1]));
        map.findViewById(R.id.saveRoute).performClick();
        // The route just saved is read back as the map's active route.
        return map.getBase().activeR;
    }

    static String text(Object o, int id) {
        // An Activity is searched from its decor view; any other object must be a View.
        View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The screen the app starts next, of that class. */
    static Activity next(AppDriver driver, Class<?> cls) throws Exception {
        // Waits up to 3000 ms for the next start intent and fails if it names another class.
        Intent intent = driver.nextStarted(3000);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return driver.start(intent);
    }

    static Activity details(AppDriver driver, MainActivity map) throws Exception {
        map.findViewById(R.id.routeButton).performClick();
        chooseAction(map.getString(R.string.route_action_details));
        return next(driver, it.brinotor.quickInfo.RouteDetailsActivity2.class);
    }

    static void back(Activity a) {
        // Calls onKeyDown directly with a BACK press so the activity's own BACK handling runs; the
        // tests rely on it to store values.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Metres as a leg row shows them, in the user's unit (the tests share the settings). */
    static String inUnit(float metres) {
        int unit = SettingsData.getInstance(null).distanceUnits;
        // %3.1f keeps one decimal, so 12.34 in the unit gives "12.3" followed by the unit's label.
        return String.format("%3.1f", Utils.getDistance(unit, metres)) + Utils.getDistanceLabel(unit, metres);
    }

    @Test
    public void aRouteOfThreeTapsIsSavedWithItsLegs() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = mapOverGenoa(driver);
        Route r = newRoute(map, POINTS);
        assertEquals(View.VISIBLE, map.findViewById(R.id.routeInConsole).getVisibility());
        // read back: the points where they were tapped (a pixel is 450 m)
        Route stored = Route.loadRoute(r.dbId, map);
        // A new route is named "Route " plus its database id.
        assertEquals("Route " + r.dbId, stored.getName());
        assertEquals(3, stored.getPoints().size());
        for (int i = 0; i < 3; i++) {
            WayPoint w = stored.getPoints().get(i);
            Point want = mm(POINTS[i][0], POINTS[i][1]);
            assertEquals(i, w.getNo());
            // Each point must lie within 900, two pixels at 450 m, of where it was tapped.
            assertEquals(0, NavManager.syncGetDistance(want.x, want.y, w.getX(), w.getY()), 900);
        }
        // each leg with the distance so far
        Activity details = details(driver, map);
        ListView list = ((android.app.ListActivity) details).getListView();
        // Three waypoints make two legs, so the list has two rows.
        assertEquals(2, list.getAdapter().getCount());
        float total = 0;
        for (int i = 0; i < 2; i++) {
            Point a = stored.getPoints().get(i).getPoint(), b = stored.getPoints().get(i + 1).getPoint();
            float leg = NavManager.syncGetDistance(a.x, a.y, b.x, b.y);
            total += leg;
            // Rows are built straight from the adapter, so rows off screen are checked too.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(inUnit(leg), text(row, R.id.distanceValue));
            // The partial value is the running sum, so row 1 shows leg 0 plus leg 1.
            assertEquals(inUnit(total), text(row, R.id.partialdistanceValue));
        }
    }

    @Test
    public void waypointsAreMovedDeletedAndTheEmptyRouteUndone() throws Exception {
        MainActivity map = mapOverGenoa(new AppDriver());
        NOverlayView overlay = map.getBase().getMainView().getOverlayView();
        map.findViewById(R.id.routeButton).performClick();
        chooseAction(Route.NEWROUTE.toString());
        for (double[] p : POINTS)
            tapAt(map, mm(p[0], p[1]));
        Route r = map.getBase().activeR;
        // the middle waypoint dragged 50 px east
        float[] from = onScreen(map, r.getPoints().get(1).getPoint());
        MapScreenTest.drag(map, from[0], from[1], from[0] + 50, from[1]);
        Point moved = mm(POINTS[1][0], POINTS[1][1]);
        // 50 px at 450 m is 22500 east with y unchanged; the tolerance of 1400 allows about three
        // pixels.
        assertEquals(moved.x + 22500, r.getPoints().get(1).getX(), 1400);
        assertEquals(moved.y, r.getPoints().get(1).getY(), 1400);
        // a tap on a waypoint shows its balloon, whose button deletes it; the next is renumbered
        tapAt(map, r.getPoints().get(1).getPoint());
        assertTrue(overlay.findViewById(R.id.delete_waypoint).isShown());
        overlay.findViewById(R.id.delete_waypoint).performClick();
        assertEquals(2, r.getPoints().size());
        // Deleting waypoint 1 moves the old waypoint 2 to index 1, and it is renumbered 1.
        assertEquals(1, r.getPoints().get(1).getNo());
        // Index 0 is deleted twice, which empties the route.
        for (int i = 0; i < 2; i++) {
            tapAt(map, r.getPoints().get(0).getPoint());
            overlay.findViewById(R.id.delete_waypoint).performClick();
        }
        // undo leaves the empty route
        assertEquals(View.VISIBLE, map.findViewById(R.id.undoRoute).getVisibility());
        map.findViewById(R.id.undoRoute).performClick();
        assertEquals(null, map.getBase().activeR);
        assertFalse(overlay.isEditingRoute());
        assertEquals(View.GONE, map.findViewById(R.id.routeInfoBox).getVisibility());
    }

    @Test
    public void detailsSetTheSpeedShareAndRenameTheRoute() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = mapOverGenoa(driver);
        Route r = newRoute(map, POINTS);
        Activity details = details(driver, map);
        // the speed wheel: 10 knots in km/h, kept with the unit on BACK
        details.findViewById(R.id.duration).performClick();
        Activity speed = next(driver, it.brinotor.quickInfo.SpeedWheel.class);
        ((RadioGroup) speed.findViewById(R.id.unit_radiogroup)).check(R.id.kmh);
        back(speed);
        SettingsData s = SettingsData.getInstance(speed);
        // 10 knots is 18.52 km/h, stored as 18 plus 5 tenths, and choosing km/h sets distanceUnits
        // to 1.
        assertEquals("1 18.5", s.distanceUnits + " " + s.cruisingSpeed + "." + s.cruisingSpeedDecimal);
        // finishCurrent closes the wheel and returns the details screen beneath it.
        details = driver.finishCurrent();
        assertEquals("18.5 km/h", text(details, R.id.atdurationValue));
        // shared as a KMZ file of its points
        details.findViewById(R.id.shareRoute).performClick();
        assertTrue(next(driver, it.brinotor.quickInfo.ShareActivity.class).isFinishing());
        // The chooser intent carries the send intent in EXTRA_INTENT, whose EXTRA_STREAM is the
        // KMZ file's URI.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        try (ZipFile zip = new ZipFile(new File(URI.create(send.getParcelableExtra(Intent.EXTRA_STREAM).toString())))) {
            // The \A delimiter makes next() return the whole doc.kml entry.
            String kml = new Scanner(zip.getInputStream(zip.getEntry("doc.kml")), "UTF-8").useDelimiter("\\A").next();
            for (WayPoint w : r.getPoints()) {
                android.location.Location l = NavManager.mMtoLatLong(w.getPoint());
                // KML lists longitude, then latitude, then altitude; Locale.US keeps the decimal
                // point a dot.
                assertTrue(kml.contains(String.format(Locale.US, "%.6f,%.6f,0", l.getLongitude(), l.getLatitude())));
            }
        }
        details = driver.finishCurrent();
        // the name is stored on BACK; the map's route takes it
        ((EditText) details.findViewById(R.id.NameEditText)).setText("Genova - La Spezia");
        back(details);
        driver.finishCurrent();
        // Both the in-memory route and the stored one must carry the new name.
        assertEquals("Genova - La Spezia", map.getBase().activeR.getName());
        assertEquals("Genova - La Spezia", Route.loadRoute(r.dbId, map).getName());
    }

    @Test
    public void aFavouriteRouteOpensOnTheMap() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = mapOverGenoa(driver);
        Route first = newRoute(map, POINTS);
        Route second = newRoute(map, new double[][] { { 44.30, 9.00 }, { 44.10, 9.50 } });
        map.findViewById(R.id.routeButton).performClick();
        chooseAction(map.getString(R.string.route_action_favourites));
        Activity routes = next(driver, it.brinotor.digitalSearch.RoutesSearch2.class);
        ListView list = ((android.app.ListActivity) routes).getListView();
        // the active route first; another one is opened after a question
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the active route, which is the one made last.
        assertEquals("Route " + second.dbId, text(list.getAdapter().getView(0, null, list), R.id.routeName));
        QuickInfoTest.clickRow(list, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        driver.finishCurrent();
        idle(1000);
        Route active = map.getBase().activeR;
        assertEquals(first.dbId, active.dbId);
        assertEquals(View.VISIBLE, map.findViewById(R.id.routeInConsole).getVisibility());
        // shown whole, about the middle of its bounding box
        MapInfos e = map.getBase().getMainView().getMapInfos();
        Point nw = mm(POINTS[0][0], POINTS[0][1]), se = mm(POINTS[2][0], POINTS[2][1]);
        // The centre must lie within 2000 of the midpoint of the first and last points, which
        // bound this route.
        assertEquals((nw.x + se.x) / 2, e.getCenterX(), 2000);
        assertEquals((nw.y + se.y) / 2, e.getCenterY(), 2000);
        for (WayPoint w : active.getPoints())
            assertTrue(e.contains(w.getPoint()));
    }

    @Test
    public void theDistanceToolMeasuresBetweenItsPins() throws Exception {
        MainActivity map = mapOverGenoa(new AppDriver());
        NOverlayView overlay = map.getBase().getMainView().getOverlayView();
        map.findViewById(R.id.distanceButton).performClick();
        idle(100);
        Point a = overlay.pin1.getPoint(), b = overlay.pin2.getPoint();
        // The balloon title must equal Utils' formatting of the distance between the two pins with
        // unit 2.
        assertEquals(Utils.getDistance(2, a.x, a.y, b.x, b.y), text(overlay, R.id.baloon_title));
        // 88 map pixels of mercator metres, shorter on the ground at this latitude
        double mpp = map.getBase().getMainView().getMapInfos().metersPerPixel;
        // The allowed error is one pixel's metres; the cosine of 44.18° turns mercator metres into
        // ground metres at the map centre's latitude.
        assertEquals(88 * mpp * Math.cos(Math.toRadians(44.18)), NavManager.syncGetDistance(a.x, a.y, b.x, b.y), mpp);
    }

    @Test
    public void fuelLimitsFollowTheFuelUnit() throws Exception {
        // The driver is built only to set up the app; the wheel is started on its own below.
        new AppDriver();
        SettingsData s = SettingsData.getInstance(RuntimeEnvironment.getApplication());
        s.fuelConsumption = 900;
        for (int unit = 1; unit <= 2; unit++) {
            s.fuelUnits = unit;
            // Setting SPEED_OR_CONSUME to false asks the wheel for consumption instead of speed.
            Intent i = new Intent(RuntimeEnvironment.getApplication(), it.brinotor.quickInfo.SpeedWheel.class).putExtra("SPEED_OR_CONSUME", false);
            // setup runs the activity through its create, start and resume steps.
            Activity wheel = Robolectric.buildActivity(it.brinotor.quickInfo.SpeedWheel.class, i).setup().get();
            // 999.9 litres an hour hold 900; 264.2 gallons do not
            assertEquals(unit == 1 ? "900.0" : "264.2", text(wheel, R.id.labelUnits) + "." + text(wheel, R.id.labelDecimals));
        }
    }
}
