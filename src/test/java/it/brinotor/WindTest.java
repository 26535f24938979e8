/*
 * Robolectric tests of the map's wind forecast layer, with the expected winds read from
 * stubs/server/data/wind/forecast.txt. forecast looks up a grid point's direction and speed for an
 * hour, and hourNow gives the hour the tests expect shown first. windMap turns the setting on and
 * returns a map whose forecast has loaded, and windShown waits until the wind drawn at the grid
 * point's screen place matches the file. On that basis the tests check the balloon of a tapped
 * wind, the time bar's slider, and the bar's hold on the map.
 */
package it.brinotor;

import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.weather.WindViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wind forecast setting is on for every test of this class (a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class WindTest {

    /** "direction:speed" of the stand-in's grid at the hour, for a grid point (2 degrees apart from 30N 12W). */
    static String[] forecast(int hour, int lat, int lon) throws Exception {
        // Rows are "hour|lat|columns"; the third field holds one space-separated "direction:speed"
        // per grid column, and (lon + 12) / 2 picks the column, so lon 8 gives column 10. The "|"
        // after the hour keeps hour 6 from matching rows of hour 60.
        for (String line : Files.readAllLines(Paths.get("stubs/server/data/wind/forecast.txt")))
            if (line.startsWith(hour + "|" + lat + "|"))
                return line.split("\\|")[2].split(" ")[(lon + 12) / 2].split(":");
        // A missing row fails the test instead of returning null.
        throw new AssertionError("no row " + hour + " " + lat);
    }

    /** The forecast hour nearest now: the run starts at 00:00 UTC, one forecast every 6 hours. */
    static int hourNow() {
        // run is today's 00:00 UTC in milliseconds, and the hours since then, divided by 6, are
        // rounded to the nearest step. At 14:00 this gives 2.33, rounded to 2, so hour 12; at
        // 15:00 it gives 2.5, rounded up to 3, so hour 18.
        long run = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        return (int) Math.round((System.currentTimeMillis() - run) / 3600000.0 / 6) * 6;
    }

    /** The map with the wind forecast on, centred on lat, lon at 1000 m a pixel, its winds loaded. */
    static MainActivity windMap(AppDriver driver, int lat, int lon) throws Exception {
        // commit writes the setting synchronously, so the map opened next already sees the wind
        // forecast on.
        RuntimeEnvironment.getApplication().getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", 0).edit()
                .putBoolean("WIND_FORECAST", true).commit();
        MainActivity map = MapScreenTest.openMap(driver);
        map.getBase().getMainView().setCenter(point(lat, lon), 1000f);
        // A drag that ends where it starts leaves the centre as set. The wait then lasts up to 10
        // s, until the time label shows text.
        MapScreenTest.drag(map, 200, 250, 200, 250);
        TextView time = (TextView) map.findViewById(R.id.windBarTime);
        assertNotNull("no wind forecast", AppDriver.waitFor(10000, () -> time.getText().length() > 0 ? time : null));
        return map;
    }

    static Point point(double lat, double lon) {
        // The empty provider name is irrelevant; the Location only carries the coordinates into
        // latLongToMm.
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return NavManager.latLongToMm(l);
    }

    /** Waits until the map shows the forecast's wind of the hour at the grid point; its place on the screen. */
    static Point windShown(MainActivity map, int hour, int lat, int lon) throws Exception {
        String[] w = forecast(hour, lat, lon);
        NMainView main = map.getBase().getMainView();
        Point xy = new Point();
        // MMToXy gives the grid point's place in the main view's pixels, which both the wind
        // lookup and the tap use.
        main.getMapInfos().MMToXy(point(lat, lon), xy);
        // Each try saves a screenshot to target/screens/wind. The wind drawn there must match the
        // file's direction and speed exactly, as floats parsed from its text.
        assertNotNull("the wind of hour " + hour + " is not shown", AppDriver.waitFor(10000, () -> {
            AppDriver.screenshot(map, new File("target/screens/wind"));
            WindViewController.WindInfo wi = main.getWinds().getWindInfo(xy.x, xy.y);
            return wi != null && wi.angle == Float.parseFloat(w[0]) && wi.speed == Float.parseFloat(w[1]) ? wi : null;
        }));
        return xy;
    }

    @Test
    public void theMapShowsTheStandInsWindForTheArea() throws Exception {
        MainActivity map = windMap(new AppDriver(), 44, 8);
        Point xy = windShown(map, hourNow(), 44, 8);
        // a tap on it: its balloon
        int[] at = new int[2];
        // The touch needs window coordinates, so the view-local point is shifted by the view's
        // place in the window.
        map.getBase().getMainView().getLocationInWindow(at);
        MapScreenTest.touch(map, MotionEvent.ACTION_DOWN, xy.x + at[0], xy.y + at[1]);
        MapScreenTest.touch(map, MotionEvent.ACTION_UP, xy.x + at[0], xy.y + at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String[] w = forecast(hourNow(), 44, 8);
        // The direction is rounded to the nearest 45° sector and wrapped with % 8. For example,
        // 200° gives 4.44, so "S", and 350° gives 7.78, rounded to 8, so "N".
        String nswe = new String[] { "N", "NE", "E", "SE", "S", "SW", "W", "NW" }[Math.round(Integer.parseInt(w[0]) / 45f) % 8];
        // The balloon title gives the speed in knots and the direction in degrees, followed by
        // that compass name.
        assertEquals("Wind\n" + w[1] + " kts - " + w[0] + " ° " + nswe, ((TextView) map.findViewById(R.id.baloon_title)).getText().toString());
    }

    @Test
    public void theOpenTimeBarHoldsTheMapAndItsSliderShowsAnotherHour() throws Exception {
        MainActivity map = windMap(new AppDriver(), 44, 8);
        TextView time = (TextView) map.findViewById(R.id.windBarTime);
        // Clicking the time label opens the bar; a 100-pixel drag to the left must then leave the
        // map's west edge where it was.
        time.performClick();
        MapInfos extents = map.getBase().getMainView().getMapInfos();
        int west = extents.getWest();
        MapScreenTest.drag(map, 200, 250, 100, 250);
        assertEquals("the map moved under the open bar", west, extents.getWest());

        // The slider's progress counts 6-hour steps, so later hour 18 sets progress 3.
        int later = hourNow() == 48 ? 42 : hourNow() + 6;
        SeekBar slider = (SeekBar) map.findViewById(R.id.windBarSeek);
        slider.setProgress(later / 6);
        // The listener is called directly with fromUser true, as for a user's move of the slider,
        // and the map must then show that hour's wind.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, later / 6, true);
        windShown(map, later, 44, 8);
        // A second click closes the bar, and the same drag must now pan the map so that its west
        // edge moves east.
        time.performClick();
        MapScreenTest.drag(map, 200, 250, 100, 250);
        assertTrue("the closed bar holds the map", extents.getWest() > west);
    }
}
