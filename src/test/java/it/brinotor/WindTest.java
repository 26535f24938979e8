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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The wind forecast setting is on for every test of this class (a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class WindTest {

    /** "direction:speed" of the stand-in's grid at the hour, for a grid point (2 degrees apart from 30N 12W). */
    static String[] forecast(int hour, int lat, int lon) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/server/data/wind/forecast.txt")))
            if (line.startsWith(hour + "|" + lat + "|"))
                return line.split("\\|")[2].split(" ")[(lon + 12) / 2].split(":");
        throw new AssertionError("no row " + hour + " " + lat);
    }

    /** The forecast hour nearest now: the run starts at 00:00 UTC, one forecast every 6 hours. */
    static int hourNow() {
        long run = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        return (int) Math.round((System.currentTimeMillis() - run) / 3600000.0 / 6) * 6;
    }

    /** The map with the wind forecast on, centred on lat, lon at 1000 m a pixel, its winds loaded. */
    static MainActivity windMap(AppDriver driver, int lat, int lon) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", 0).edit()
                .putBoolean("WIND_FORECAST", true).commit();
        MainActivity map = MapScreenTest.openMap(driver);
        map.getBase().getMainView().setCenter(point(lat, lon), 1000f);
        MapScreenTest.drag(map, 200, 250, 200, 250);
        TextView time = (TextView) map.findViewById(R.id.windBarTime);
        assertNotNull("no wind forecast", AppDriver.waitFor(10000, () -> time.getText().length() > 0 ? time : null));
        return map;
    }

    static Point point(double lat, double lon) {
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return NavManager.latLongToMm(l);
    }

    /** Taps the map where the point is and gives the balloon's title. */
    static String tapWind(MainActivity map, int lat, int lon) throws Exception {
        NMainView main = map.getBase().getMainView();
        AppDriver.screenshot(map, new java.io.File("target/screens/wind"));
        Point xy = new Point();
        main.getMapInfos().MMToXy(point(lat, lon), xy);
        int[] at = new int[2];
        main.getLocationInWindow(at);
        MapScreenTest.touch(map, MotionEvent.ACTION_DOWN, xy.x + at[0], xy.y + at[1]);
        MapScreenTest.touch(map, MotionEvent.ACTION_UP, xy.x + at[0], xy.y + at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ((TextView) map.findViewById(R.id.baloon_title)).getText().toString();
    }

    @Test
    public void theMapShowsTheStandInsWindForTheArea() throws Exception {
        MainActivity map = windMap(new AppDriver(), 44, 8);
        String[] w = forecast(hourNow(), 44, 8);
        assertEquals("Wind\n" + w[1] + " kts - " + w[0] + " °", tapWind(map, 44, 8).replaceAll(" [NSWE]+$", ""));
    }
}
