package it.brinotor;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.TextView;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.digitalSearch.RoutesSearch2;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NOverlayView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.RouteDetailsActivity2;
import it.brinotor.quickInfo.ShareActivity;
import it.brinotor.quickInfo.SpeedWheel;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Scanner;
import java.util.Vector;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Route mode, route details, the favourite routes and the distance tool, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /** The three waypoints of the tests: off Genoa, off Portofino, off La Spezia. */
    static final double[][] POINTS = { { 44.35, 8.90 }, { 44.25, 9.15 }, { 44.00, 9.80 } };

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Point mm(double lat, double lon) {
        int[] p = NavManager.syncLatLongToMm(lat, lon);
        return new Point(p[0], p[1]);
    }

    /** The map about the gulf of Genoa, at 450 m a screen pixel. */
    static MainActivity mapOverGenoa(AppDriver driver) throws Exception {
        MainActivity map = MapScreenTest.openMap(driver);
        MapInfos e = map.getBase().getMainView().getMapInfos();
        map.getBase().getMainView().setCenter(mm(44.18, 9.35), (float) (450.0 * e.maxSide / e.mapSize));
        idle(1000);
        return map;
    }

    /** The window point showing the mercator point. */
    static float[] onScreen(MainActivity map, Point mm) {
        Point xy = new Point();
        map.getBase().getMainView().getMapInfos().MMToXy(mm, xy);
        int[] at = new int[2];
        map.getBase().getMainView().getOverlayView().getLocationInWindow(at);
        return new float[] { xy.x + at[0], xy.y + at[1] };
    }

    /** A single tap on the map at a point, confirmed as one (no double tap follows). */
    static void tapAt(MainActivity map, Point mm) {
        float[] p = onScreen(map, mm);
        MapScreenTest.touch(map, MotionEvent.ACTION_DOWN, p[0], p[1]);
        MapScreenTest.touch(map, MotionEvent.ACTION_UP, p[0], p[1]);
        idle(500);
    }

    /** Taps the entry of the action sheet shown last whose text is the name. */
    static void chooseAction(String name) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue("no action sheet", sheet.isShowing());
        ViewGroup actions = (ViewGroup) sheet.findViewById(R.id.actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            Button b = (Button) actions.getChildAt(i);
            if (b.getText().toString().equals(name)) {
                b.performClick();
                idle(100);
                return;
            }
        }
        throw new AssertionError("no action " + name);
    }

    /** From the route button: a new route of the points, saved. */
    static Route newRoute(MainActivity map, double[][] points) {
        map.findViewById(R.id.routeButton).performClick();
        chooseAction(Route.NEWROUTE.toString());
        for (double[] p : points)
            tapAt(map, mm(p[0], p[1]));
        map.findViewById(R.id.saveRoute).performClick();
        idle(100);
        return map.getBase().activeR;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Route details of the active route, from the route button. */
    static RouteDetailsActivity2 details(AppDriver driver, MainActivity map) throws Exception {
        map.findViewById(R.id.routeButton).performClick();
        chooseAction(map.getString(R.string.route_action_details));
        Intent intent = driver.nextStarted(3000);
        assertEquals(RouteDetailsActivity2.class.getName(), intent.getComponent().getClassName());
        return (RouteDetailsActivity2) driver.start(intent);
    }

    static void back(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aRouteOfThreeTapsIsSavedWithItsLegs() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = mapOverGenoa(driver);
        Route r = newRoute(map, POINTS);
        assertTrue(r.dbId > 0);
        assertEquals(View.VISIBLE, map.findViewById(R.id.routeInConsole).getVisibility());

        // read back from the markers provider: the three points where they were tapped (a pixel is 450 m)
        Route stored = Route.loadRoute(r.dbId, map);
        assertEquals("Route " + r.dbId, stored.getName());
        assertEquals(3, stored.getPoints().size());
        for (int i = 0; i < 3; i++) {
            WayPoint w = stored.getPoints().get(i);
            assertEquals(i, w.getNo());
            Point want = mm(POINTS[i][0], POINTS[i][1]);
            assertEquals(0, NavManager.syncGetDistance(want.x, want.y, w.getX(), w.getY()), 900);
        }

        // the details list each leg, its distance and the total so far, in NM
        RouteDetailsActivity2 details = details(driver, map);
        ListView list = details.getListView();
        assertEquals(2, list.getAdapter().getCount());
        float total = 0;
        for (int i = 0; i < 2; i++) {
            Point a = stored.getPoints().get(i).getPoint(), b = stored.getPoints().get(i + 1).getPoint();
            float leg = NavManager.syncGetDistance(a.x, a.y, b.x, b.y);
            total += leg;
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(inUnit(leg), text(row, R.id.distanceValue));
            assertEquals(inUnit(total), text(row, R.id.partialdistanceValue));
        }
        // the total, and its time at the cruising speed
        SettingsData s = SettingsData.getInstance(details);
        float length = Utils.getDistance(s.distanceUnits, total);
        assertEquals(length, Float.parseFloat(text(details, R.id.lengthValue).split(" ")[0]), 0.1);
        float hours = length / (s.cruisingSpeed + s.cruisingSpeedDecimal / 10f);
        assertEquals(String.format("%dH%dM", (int) hours, (int) ((hours - (int) hours) * 60)), text(details, R.id.durationValue));
    }

    /** Metres as a leg row shows them, in the user's unit (the tests share the settings). */
    static String inUnit(float metres) {
        int unit = SettingsData.getInstance(null).distanceUnits;
        return String.format("%3.1f", Utils.getDistance(unit, metres)) + Utils.getDistanceLabel(unit, metres);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void waypointsAreMovedDeletedAndTheEmptyRouteUndone() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = mapOverGenoa(driver);
        NOverlayView overlay = map.getBase().getMainView().getOverlayView();
        map.findViewById(R.id.routeButton).performClick();
        chooseAction(Route.NEWROUTE.toString());
        for (double[] p : POINTS)
            tapAt(map, mm(p[0], p[1]));
        Route r = map.getBase().activeR;
        assertEquals(3, r.getPoints().size());

        // the middle waypoint dragged 50 px east
        float[] from = onScreen(map, r.getPoints().get(1).getPoint());
        MapScreenTest.drag(map, from[0], from[1], from[0] + 50, from[1]);
        Point moved = mm(POINTS[1][0], POINTS[1][1]);
        assertEquals(moved.x + 22500, r.getPoints().get(1).getX(), 1400);
        assertEquals(moved.y, r.getPoints().get(1).getY(), 1400);

        // a tap on it shows its balloon, whose button deletes it; the last one is renumbered
        tapAt(map, r.getPoints().get(1).getPoint());
        View delete = overlay.findViewById(R.id.delete_waypoint);
        assertTrue(delete.isShown());
        delete.performClick();
        assertEquals(2, r.getPoints().size());
        assertEquals(1, r.getPoints().get(1).getNo());
        for (int i = 0; i < 2; i++) {
            tapAt(map, r.getPoints().get(0).getPoint());
            overlay.findViewById(R.id.delete_waypoint).performClick();
        }
        assertEquals(0, r.getPoints().size());
        // undo leaves the empty route
        assertEquals(View.VISIBLE, map.findViewById(R.id.undoRoute).getVisibility());
        map.findViewById(R.id.undoRoute).performClick();
        assertEquals(null, map.getBase().activeR);
        assertFalse(overlay.isEditingRoute());
        assertEquals(View.GONE, map.findViewById(R.id.routeInfoBox).getVisibility());
    }

    @Test
    public void detailsRenameTheRouteAndSetTheSpeed() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = mapOverGenoa(driver);
        Route r = newRoute(map, POINTS);
        RouteDetailsActivity2 details = details(driver, map);
        ((EditText) details.findViewById(R.id.NameEditText)).setText("Genova - La Spezia");

        // the speed wheel: 10 knots shown in km/h, saved with the unit on BACK
        details.findViewById(R.id.duration).performClick();
        Intent wheel = driver.nextStarted(3000);
        assertEquals(SpeedWheel.class.getName(), wheel.getComponent().getClassName());
        Activity speed = driver.start(wheel);
        ((android.widget.RadioGroup) speed.findViewById(R.id.unit_radiogroup)).check(R.id.kmh);
        assertEquals("18", text(speed, R.id.labelUnits));
        back(speed);
        SettingsData s = SettingsData.getInstance(speed);
        assertEquals(1, s.distanceUnits);
        assertEquals(18, s.cruisingSpeed);
        assertEquals(5, s.cruisingSpeedDecimal);
        details = (RouteDetailsActivity2) driver.finishCurrent();
        assertEquals("18.5 km/h", text(details, R.id.atdurationValue));
        assertTrue(text(details, R.id.lengthValue).endsWith(" km"));

        // the name is kept on BACK; the map's route takes it
        ((EditText) details.findViewById(R.id.NameEditText)).setText("Genova - La Spezia");
        back(details);
        assertTrue(details.isFinishing());
        driver.finishCurrent();
        assertEquals("Genova - La Spezia", map.getBase().activeR.getName());
        assertEquals("Genova - La Spezia", Route.loadRoute(r.dbId, map).getName());
    }

    @Test
    public void shareWritesTheRouteAsKmz() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = mapOverGenoa(driver);
        Route r = newRoute(map, POINTS);
        details(driver, map).findViewById(R.id.shareRoute).performClick();
        Intent share = driver.nextStarted(3000);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        Activity sharing = driver.start(share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File kmz = new File(URI.create(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()));
        String kml;
        try (ZipFile zip = new ZipFile(kmz); InputStream in = zip.getInputStream(zip.getEntry("doc.kml"))) {
            kml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        for (WayPoint w : r.getPoints()) {
            android.location.Location l = NavManager.mMtoLatLong(w.getPoint());
            assertTrue(kml.contains(String.format(java.util.Locale.US, "%.6f,%.6f,0", l.getLongitude(), l.getLatitude())));
        }
        assertTrue(sharing.isFinishing());
    }

    @Test
    public void aFavouriteRouteOpensOnTheMap() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = mapOverGenoa(driver);
        Route first = newRoute(map, POINTS);
        Route second = newRoute(map, new double[][] { { 44.30, 9.00 }, { 44.10, 9.50 } });
        assertTrue(first.dbId != second.dbId);

        map.findViewById(R.id.routeButton).performClick();
        chooseAction(map.getString(R.string.route_action_favourites));
        Intent intent = driver.nextStarted(3000);
        assertEquals(RoutesSearch2.class.getName(), intent.getComponent().getClassName());
        RoutesSearch2 routes = (RoutesSearch2) driver.start(intent);
        ListView list = routes.getListView();
        // the active route first
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Route " + second.dbId, text(list.getAdapter().getView(0, null, list), R.id.routeName));
        QuickInfoTest.clickRow(list, 1);
        // another route is active: asked first
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(routes.isFinishing());
        driver.finishCurrent();
        idle(1000);

        Route active = map.getBase().activeR;
        assertEquals(first.dbId, active.dbId);
        assertEquals(View.VISIBLE, map.findViewById(R.id.routeInConsole).getVisibility());
        MapInfos e = map.getBase().getMainView().getMapInfos();
        Point centre = active.getRouteCenter();
        assertEquals(centre.x, e.getCenterX(), e.metersPerPixel * 2);
        assertEquals(centre.y, e.getCenterY(), e.metersPerPixel * 2);
        for (WayPoint w : active.getPoints())
            assertTrue(e.contains(w.getPoint()));
    }

    @Test
    public void theDistanceToolMeasuresBetweenItsPins() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = mapOverGenoa(driver);
        NOverlayView overlay = map.getBase().getMainView().getOverlayView();
        map.findViewById(R.id.distanceButton).performClick();
        idle(100);
        assertTrue(overlay.pinsEnabled());
        Point a = overlay.pin1.getPoint(), b = overlay.pin2.getPoint();
        assertEquals(Utils.getDistance(2, a.x, a.y, b.x, b.y), text(overlay, R.id.baloon_title));
        // 88 map pixels of mercator metres, shorter on the ground at this latitude
        double mpp = map.getBase().getMainView().getMapInfos().metersPerPixel;
        assertEquals(88 * mpp * Math.cos(Math.toRadians(44.18)), NavManager.syncGetDistance(a.x, a.y, b.x, b.y), mpp);
        map.findViewById(R.id.distanceButton).performClick();
        assertFalse(overlay.pinsEnabled());
    }

    @Test
    public void reverseKeepsTheNumbering() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = mapOverGenoa(driver);
        Route r = newRoute(map, POINTS);
        Vector<Point> before = new Vector<>();
        for (WayPoint w : r.getPoints())
            before.add(new Point(w.getPoint()));
        map.findViewById(R.id.routeButton).performClick();
        chooseAction(map.getString(R.string.route_action_reverse));
        Route stored = Route.loadRoute(r.dbId, map);
        for (Route route : new Route[] { r, stored }) {
            for (int i = 0; i < 3; i++) {
                assertEquals(i, route.getPoints().get(i).getNo());
                assertEquals(before.get(2 - i), route.getPoints().get(i).getPoint());
            }
        }
    }

    @Test
    public void routeCentreAndBoundingBox() throws Exception {
        new AppDriver();
        // south of the equator: every y is negative
        Route r = new Route(-1);
        r.addPoint(new WayPoint(mm(-33.9, 18.4), -1, 0), null);
        r.addPoint(new WayPoint(mm(-34.4, 19.2), -1, 1), null);
        Point[] box = r.getRouteBoundingBox();
        assertEquals(new Point(mm(-33.9, 18.4).x, mm(-34.4, 19.2).y), box[0]);
        assertEquals(new Point(mm(-34.4, 19.2).x, mm(-33.9, 18.4).y), box[1]);
        assertEquals(new Point((box[0].x + box[1].x) / 2, (box[0].y + box[1].y) / 2), r.getRouteCenter());
    }

    @Test
    public void fuelLimitsFollowTheFuelUnit() throws Exception {
        new AppDriver();
        SettingsData s = SettingsData.getInstance(RuntimeEnvironment.getApplication());
        s.fuelConsumption = 900;
        for (int unit = 1; unit <= 2; unit++) {
            s.fuelUnits = unit;
            Intent i = new Intent(RuntimeEnvironment.getApplication(), SpeedWheel.class).putExtra("SPEED_OR_CONSUME", false);
            Activity wheel = org.robolectric.Robolectric.buildActivity(SpeedWheel.class, i).setup().get();
            // 999.9 litres an hour hold 900; 264.2 gallons do not
            assertEquals(unit == 1 ? "900" : "264", text(wheel, R.id.labelUnits));
            assertEquals(unit == 1 ? "0" : "2", text(wheel, R.id.labelDecimals));
            assertEquals(unit == 1 ? R.id.liter : R.id.gallons,
                    ((android.widget.RadioGroup) wheel.findViewById(R.id.unit_radiogroup)).getCheckedRadioButtonId());
        }
    }
}
