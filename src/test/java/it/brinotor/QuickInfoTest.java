/*
 * Drives the map's quick-info feature: crosshairAt centres the map on a point, taps it and presses
 * the quick-info button, and returns the intent that button started. The tests start that intent
 * to check the listed chart records, markers, photos and tide or current stations. Tide and
 * current figures are checked against harmonic, which computes the same sum of cosines from the
 * station's line in the europe.nv2 basemap. The last test builds a list with no records and feeds
 * it results to check the codes it passes back.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.nativelib.NavManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.quickInfo.RouteDetailsActivity2;
import it.brinotor.resources.R;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickInfoTest {

    /** Centres the map on lat, lon at 1 m a pixel, puts the crosshair there and taps "?". */
    static Intent crosshairAt(AppDriver driver, MainActivity map, double lat, double lon) throws Exception {
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lon);
        map.getBase().getMainView().setCenter(NavManager.latLongToMm(l), 1f);
        // One second of looper time lets the map settle on the new centre before it is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A down and an up at the same point, 400 ms apart, make a tap at screen point 160, 200
        // rather than a drag.
        MapScreenTest.touch(map, MotionEvent.ACTION_DOWN, 160, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        MapScreenTest.touch(map, MotionEvent.ACTION_UP, 160, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        map.findViewById(R.id.quickInfoButton).performClick();
        Intent next = driver.nextStarted(3000);
        // The button may start nothing, for example when no crosshair was placed; the message
        // makes that case clear.
        assertNotNull("the crosshair opened nothing", next);
        return next;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void clickRow(ListView list, int position) {
        // The row's view comes from the adapter itself, so item-click handlers that read the
        // clicked view get a real one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Speeds are in degrees per hour: harmonic multiplies them by hours and passes the result
     * through Math.toRadians.
     */
    static final Map<String, Double> SPEEDS = Map.of("M2", 28.9841042, "S2", 30.0, "N2", 28.4397295, "K1", 15.0410686, "O1", 13.9430356);

    /** level + sum A cos(speed (t - 1970) - phase), t in hours, from the station's line in europe.nv2. */
    static double harmonic(String station, long millis, boolean withLevel) throws Exception {
        // The basemap file is read again on every call.
        for (String line : Files.readAllLines(Paths.get("src/main/charts/basemaps/europe.nv2"))) {
            // The station name carries its kind prefix, as in "T|Brest", so it matches the line's
            // first two fields together.
            if (!line.startsWith(station + "|"))
                continue;
            // The bar is escaped because split takes a regular expression.
            String[] f = line.split("\\|");
            // Field 4 is the mean level. Currents pass false, so their sum has no offset and its
            // sign can be read as a direction.
            double h = withLevel ? Double.parseDouble(f[4]) : 0;
            for (int i = 5; i < f.length; i++) {
                // Each field from index 5 on is "name:amplitude:phase", and the name must be a key
                // of SPEEDS.
                String[] c = f[i].split(":");
                // millis / 3600000.0 is hours since the epoch. For M2 one hour after it, the angle
                // is 28.9841042 degrees minus the phase, and the term is amplitude times its
                // cosine.
                h += Double.parseDouble(c[1]) * Math.cos(Math.toRadians(SPEEDS.get(c[0]) * millis / 3600000.0 - Double.parseDouble(c[2])));
            }
            return h;
        }
        // A station missing from the file fails the test instead of giving 0.
        throw new AssertionError("no station " + station);
    }

    static long todaysMidnight() {
        // Local midnight of the current day in the default time zone: the hour, minute, second and
        // millisecond of now are zeroed.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void aChartObjectIsListedAndItsDetailsOpen() throws Exception {
        AppDriver driver = new AppDriver();
        Intent intent = crosshairAt(driver, MapScreenTest.openMap(driver), 44.4044, 8.9044);
        assertEquals(QuickInfoActivity.class.getName(), intent.getComponent().getClassName());
        ListView list = ((QuickInfoActivity) driver.start(intent)).getListView();
        // rows: the point, "add a marker", "distance from GPS", then the chart's records
        assertEquals("Lanterna di Genova", ((GeoItems) list.getItemAtPosition(3)).getName());
        clickRow(list, 3);
        Intent details = driver.nextStarted(3000);
        assertEquals(QuickInfoDetails.class.getName(), details.getComponent().getClassName());
        // Coordinates are degrees and decimal minutes: 0.4044 × 60 = 24.264' and 0.9044 × 60 =
        // 54.264'.
        assertEquals("Lanterna di Genova\nLighthouse\n44°24.264'N 8°54.264'E\nChart: europe", details.getStringArrayExtra("detInfos")[0]);
        Activity shown = driver.start(details);
        assertEquals("Lanterna di Genova", text(shown, R.id.qiDetailsName));
        assertTrue(text(shown, R.id.qiDetailsInfo).contains("Lighthouse"));
        // Finishing the details returns to the quick-info list below them.
        assertTrue(driver.finishCurrent() instanceof QuickInfoActivity);
    }

    @Test
    public void aTideStationShowsItsPredictions() throws Exception {
        AppDriver driver = new AppDriver();
        Intent intent = crosshairAt(driver, MapScreenTest.openMap(driver), 48.3830, -4.4950);
        assertEquals(TideActivity.class.getName(), intent.getComponent().getClassName());
        Activity tide = driver.start(intent);
        assertEquals("Brest", text(tide, R.id.stationName));
        // The expected line is built from the same resource string, with the formula's height at
        // local midnight.
        float midnight = (float) harmonic("T|Brest", todaysMidnight(), true);
        assertEquals(tide.getString(R.string.tide_sample, "00:00", midnight), text(tide, R.id.stationPrediction).split("\n")[0]);
        assertTrue(text(tide, R.id.stationEvents).contains("Low water"));
        // the first high water: the formula's height then, and higher than half an hour either side
        Matcher high = Pattern.compile("High water (\\d\\d):(\\d\\d) (\\S+) m").matcher(text(tide, R.id.stationEvents));
        assertTrue(high.find());
        // The event time as an offset from midnight: for "06:15", (6 × 60 + 15) × 60000 =
        // 22,500,000 ms.
        long t = todaysMidnight() + (Integer.parseInt(high.group(1)) * 60 + Integer.parseInt(high.group(2))) * 60000L;
        // The shown height must match the formula to within 0.01 m.
        assertEquals(harmonic("T|Brest", t, true), Double.parseDouble(high.group(3)), 0.01);
        // Half an hour earlier and later, 1800000 ms each, the formula is lower, so the time shown
        // really is a maximum.
        assertTrue(harmonic("T|Brest", t, true) > harmonic("T|Brest", t - 1800000, true));
        assertTrue(harmonic("T|Brest", t, true) > harmonic("T|Brest", t + 1800000, true));
        assertTrue(text(tide, R.id.stationSun).matches("Sunrise \\d\\d:\\d\\d, sunset \\d\\d:\\d\\d"));
    }

    @Test
    public void aCurrentStationShowsItsStream() throws Exception {
        AppDriver driver = new AppDriver();
        Intent intent = crosshairAt(driver, MapScreenTest.openMap(driver), 48.0400, -4.7500);
        assertEquals(CurrentActivity.class.getName(), intent.getComponent().getClassName());
        Activity current = driver.start(intent);
        assertEquals("Raz de Sein", text(current, R.id.stationName));
        double v = harmonic("C|Raz de Sein", todaysMidnight(), false);
        // The speed is shown without its sign, and the sign picks one of the two directions put in
        // the line.
        String line = current.getString(R.string.current_sample, "00:00", Math.abs(v), v >= 0 ? 200.0 : 20.0);
        assertEquals(line, text(current, R.id.stationPrediction).split("\n")[0]);
        assertTrue(text(current, R.id.stationEvents).contains("Slack water"));
    }

    @Test
    public void nothingAtThePointListsOnlyTheOwnRows() throws Exception {
        AppDriver driver = new AppDriver();
        Intent intent = crosshairAt(driver, MapScreenTest.openMap(driver), 46.0, -6.0);
        // With nothing at the point the "QuickInfo" extra is empty.
        assertEquals("", intent.getStringExtra("QuickInfo"));
        QuickInfoActivity list = (QuickInfoActivity) driver.start(intent);
        // Only the list's own rows remain, with no chart record: two of them at this point.
        assertEquals(2, list.getListAdapter().getCount());
    }

    @Test
    public void anUnknownStationUrlShowsNoData() throws Exception {
        AppDriver driver = new AppDriver();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TideActivity.class)
                .putExtra("TideURL", "chart://99999").putExtra("X", 1000000).putExtra("Y", 5000000);
        Activity tide = driver.start(intent);
        assertEquals(tide.getString(R.string.station_unknown), text(tide, R.id.stationName));
        assertEquals("", text(tide, R.id.stationPrediction));
        // The native lookup itself answers "error" for this unknown URL, which the screen shows as
        // an unknown station.
        assertEquals("error", BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl("chart://99999", "x", 0, 0, true));
    }

    @Test
    public void aPhotoOnTheMapOpensInThePhotoScreenAtItsOwnPosition() throws Exception {
        AppDriver driver = new AppDriver();
        Location l = new Location("");
        // 6 m north of the crosshair, under its icon
        l.setLatitude(46.00005);
        l.setLongitude(-6.0);
        // The photo is stored in the same map coordinates the map itself uses.
        Point at = NavManager.latLongToMm(l);
        File jpg = new File(Environment.getExternalStorageDirectory(), "harbour.jpg");
        // An 8 by 6 picture, so its width can prove that the photo screen loaded this very file.
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo is saved with its path minus ".jpg".
        new GeoPhoto(at.x, at.y, -1, 0, "Harbour", "at dawn", jpg.getPath().replace(".jpg", ""), 0).commitOnDb(RuntimeEnvironment.getApplication());

        Intent intent = crosshairAt(driver, MapScreenTest.openMap(driver), 46.0, -6.0);
        QuickInfoActivity qi = (QuickInfoActivity) driver.start(intent);
        ListView list = qi.getListView();
        // The photo appears as the first record, after the list's own rows.
        assertEquals("Harbour", ((GeoPhoto) list.getItemAtPosition(3)).getName());
        clickRow(list, 3);
        Intent shown = driver.nextStarted(3000);
        assertEquals(PhotoActivity.class.getName(), shown.getComponent().getClassName());
        Activity photo = driver.start(shown);
        assertEquals("at dawn", text(photo, R.id.photoDescr));
        assertEquals(8, ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.photoImage)).getDrawable()).getBitmap().getWidth());
        // 46.00005° gives 0.00005 × 60 = 0.003', so the screen shows the photo's own position
        // rather than the crosshair's.
        assertEquals("46°00.003'N  6°00.000'W", text(photo, R.id.photoPosition));
    }

    @Test
    public void aMarkerNamedAsTheChartObjectThereIsListedBesideIt() throws Exception {
        AppDriver driver = new AppDriver();
        Location l = new Location("");
        l.setLatitude(44.4044);
        l.setLongitude(8.9044);
        Point at = NavManager.latLongToMm(l);
        // The marker is saved at the same point and under the same name as the lighthouse, so both
        // match the crosshair.
        assertTrue(new GeoIcon(at.x, at.y, -1, R.drawable.icon_, "Lanterna di Genova", "").commitOnDb(RuntimeEnvironment.getApplication()));
        Intent intent = crosshairAt(driver, MapScreenTest.openMap(driver), 44.4044, 8.9044);
        ListView list = ((QuickInfoActivity) driver.start(intent)).getListView();
        assertTrue(list.getItemAtPosition(3) instanceof GeoIcon);
        // The marker is listed first at index 3, and the chart record with the same name follows
        // it at index 4.
        assertEquals("Lanterna di Genova", ((GeoItems) list.getItemAtPosition(4)).getName());
    }

    /** A quick info list with no records, to receive its rows' results. */
    static QuickInfoActivity emptyList() {
        // Empty "QuickInfo" and "OverInfo" extras give a list with only its own rows; the
        // coordinates give it a point.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickInfoActivity.class)
                .putExtra("QuickInfo", "").putExtra("OverInfo", "").putExtra("XCoord", 1000000).putExtra("YCoord", 5000000);
        // setup runs the activity through its start lifecycle, so the list exists and results can
        // be delivered to it.
        return Robolectric.buildActivity(QuickInfoActivity.class, intent).setup().get();
    }

    @Test
    public void theRowsResultsGoBackAsTheCodesSay() throws Exception {
        // Constructed and not kept, as every test here begins with one.
        new AppDriver();
        // a marker screen's Map closes the list without a marker id
        QuickInfoActivity qi = emptyList();
        // Row 1 opens the add-marker screen for a result.
        clickRow(qi.getListView(), 1);
        Intent marker = shadowOf(qi).getNextStartedActivityForResult().intent;
        assertEquals(AddMarkerActivity.class.getName(), marker.getComponent().getClassName());
        // AddMarkerActivity.RESULT_MAP finishes the list as cancelled, with no marker id.
        shadowOf(qi).receiveResult(marker, AddMarkerActivity.RESULT_MAP, null);
        assertTrue(qi.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(qi).getResultCode());
        // a new marker's id goes back under 1, id 4 too
        qi = emptyList();
        clickRow(qi.getListView(), 1);
        // Any other code, here 4, is taken as the new marker's id and passed back under result
        // code 1.
        shadowOf(qi).receiveResult(shadowOf(qi).getNextStartedActivityForResult().intent, 4, null);
        assertEquals(1, shadowOf(qi).getResultCode());
        assertEquals(4, shadowOf(qi).getResultIntent().getIntExtra("MarkerId", 0));
        // route details: back with no data, or the name unchanged, keep the list; back to map closes it
        qi = emptyList();
        shadowOf(qi).callOnActivityResult(QuickInfoActivity.ROUTE, Activity.RESULT_CANCELED, null);
        // A route id of -1 counts as the name unchanged, so like the cancelled result it leaves
        // the list open.
        shadowOf(qi).callOnActivityResult(QuickInfoActivity.ROUTE, RouteDetailsActivity2.ROUTEMODIFIED, new Intent().putExtra("routeId", -1));
        assertFalse(qi.isFinishing());
        shadowOf(qi).callOnActivityResult(QuickInfoActivity.ROUTE, RouteDetailsActivity2.BACKTOMAP, null);
        assertTrue(qi.isFinishing());
        // Only BACKTOMAP finishes the list, and it does so with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(qi).getResultCode());
    }
}
