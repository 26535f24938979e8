/*
 * Exercises the info hub's two embedded maps: the pin map that lists nearby ski resorts, and the
 * wind map. pinMap leads from the app's start to the hub and centres the map first, so the resort
 * request uses that position; it returns the map activity the hub embeds. skiPins then picks the
 * resort pins out of that map's overlay. One test follows a resort pin into its snow report, saves
 * it as a place and reopens its Weather. Another opens the wind map from a saved place, and a
 * third runs a weather request directly on GetWeatherInfoThread to see a server refusal reach
 * onError.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.infos.InfoActivity;
import it.brinotor.map.NOverlayView;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.myinfo.skiweather.GetWeatherInfoThread;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.WeatherListener;
import it.brinotor.myinfo.skiweather.WeatherRequests;
import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The info hub's maps: the pin map (ski resorts) and the wind map. */
@RunWith(RobolectricTestRunner.class)
public class HubMapsTest {

    /**
     * From the app's start, the map centred on lat, lon, then the info hub (no place saved) and its
     * "Select a pin": the pin map there.
     */
    static MainActivity pinMap(AppDriver driver, double lat, double lon) throws Exception {
        // The map is centred before the hub opens, so the pin map that follows searches around
        // lat, lon.
        MainActivity map = MapScreenTest.openMap(driver);
        // setCenter takes map coordinates built by WindTest.point, with a scale of 1000; a second
        // of idle lets the move settle.
        map.getBase().getMainView().setCenter(WindTest.point(lat, lon), 1000f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no saved place, the hub's right title button reads Select a pin; its click starts
        // an intent carrying PIN_ACTION as its action, not a component.
        Button select = (Button) SavedPlacesTest.openHub(driver, map).findViewById(R.id.titleRightButton);
        assertEquals(map.getString(R.string.selectpin), select.getText().toString());
        select.performClick();
        Intent pins = driver.nextStarted(3000);
        assertEquals(CommonBase.PIN_ACTION, pins.getAction());
        InfoActivity hub = (InfoActivity) driver.start(pins);
        // the request waits 500 ms for the map to settle
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The pin map is the MainActivity that the hub's LocalActivityManager hosts under
        // MYINFOS_ACTIVITY_ID.
        return (MainActivity) hub.getLocalActivityManager().getActivity(InfoActivity.MYINFOS_ACTIVITY_ID);
    }

    /**
     * Overlay children whose tag is a NaviItemAppSkiResort, in child order; other markers are
     * skipped, and the list is empty when none is pinned yet.
     */
    static List<View> skiPins(NOverlayView overlay) {
        List<View> pins = new ArrayList<>();
        for (int i = 0; i < overlay.getChildCount(); i++)
            if (overlay.getChildAt(i).getTag() instanceof NaviItemAppSkiResort)
                pins.add(overlay.getChildAt(i));
        return pins;
    }

    @Test
    public void aResortsSnowReportIsSavedAsAPlaceWhoseWeatherShowsItAgain() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity pinMap = pinMap(driver, 46.55, 11.8);
        NOverlayView overlay = pinMap.getBase().getMainView().getOverlayView();
        // waitFor polls until the lambda gives non-null, so an empty list is turned into null to
        // keep waiting, up to 10 s.
        List<View> pins = AppDriver.waitFor(10000, () -> skiPins(overlay).isEmpty() ? null : skiPins(overlay));
        assertNotNull("no resort pinned", pins);
        // the resorts of the stand-in's data within 100 km, nearest first
        List<String> names = new ArrayList<>();
        for (View pin : pins)
            names.add(((NaviItemAppSkiResort) pin.getTag()).itemName);
        // The order matters: nearest resort first.
        assertEquals(Arrays.asList("Val Gardena", "Cortina d'Ampezzo"), names);
        // No request to the resorts path may appear in what AccountTest.sentInClear recorded.
        assertEquals("[]", AccountTest.sentInClear("/ski/resorts_near").toString());

        // Index 1 is Cortina; its balloon's button opens the edit screen holding its snow report.
        pins.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pinMap.findViewById(R.id.baloon_button).performClick();
        Intent edit = driver.nextStarted(3000);
        assertEquals(MyInfoEditActivity.class.getName(), edit.getComponent().getClassName());
        Activity shown = driver.start(edit);
        // The report's day lines use the ISO form of the date (year-month-day), taken here in UTC.
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        String report = ((TextView) shown.findViewById(R.id.myInfoResort)).getText().toString();
        // The report starts with the resort's name and its valley altitude line, and holds a line
        // that begins with today's date.
        assertTrue(report, report.startsWith("Cortina d'Ampezzo\nValley 1224 m: "));
        assertTrue(report, report.contains("\n" + today + ": "));

        // saved, then Back: the hub's gallery lists the place, its Weather shows the report again
        shown.findViewById(R.id.myInfoSave).performClick();
        // After Save, finishCurrent pops the edit screen; the pin map's title Back button then
        // finishes it, returning to the hub, whose current local activity is the place gallery.
        driver.finishCurrent();
        driver.current().findViewById(R.id.titleBackButton).performClick();
        InfoActivity hub = (InfoActivity) driver.finishCurrent();
        Activity gallery = hub.getLocalActivityManager().getCurrentActivity();
        assertEquals("Cortina d'Ampezzo", QuickInfoTest.text(gallery, R.id.infoGalleryName));
        ListView items = (ListView) gallery.findViewById(R.id.infoGalleryItems);
        // labels joins the row labels, each followed by a semicolon; Weather is row 1, clicked
        // next.
        assertEquals("Wind forecast;Weather;", SavedPlacesTest.labels(items));
        QuickInfoTest.clickRow(items, 1);
        // 10 s allow for the weather lookup before the edit screen starts; its report must equal
        // the one saved earlier.
        Intent weather = driver.nextStarted(10000);
        assertEquals(MyInfoEditActivity.class.getName(), weather.getComponent().getClassName());
        assertEquals(report, QuickInfoTest.text(driver.start(weather), R.id.myInfoResort));
    }

    @Test
    public void theWindActionShowsTheMapWithTheWindForecast() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        assertNull("no wind forecast on the main map", map.findViewById(R.id.windBarTime));
        // a saved place's "Wind forecast" entry in the hub's gallery
        new MyInfosManager(map).addLocation(MyInfoDescriptor.createInfoDescriptor(0, 0, "", map));
        Activity gallery = SavedPlacesTest.openHub(driver, map).getLocalActivityManager().getCurrentActivity();
        QuickInfoTest.clickRow((ListView) gallery.findViewById(R.id.infoGalleryItems), 0);
        Intent wind = driver.nextStarted(3000);
        new MyInfosManager(map).removeLocation(0);
        assertEquals(CommonBase.WIND_ACTION, wind.getAction());
        InfoActivity hub = (InfoActivity) driver.start(wind);
        MainActivity windMap = (MainActivity) hub.getLocalActivityManager().getActivity(InfoActivity.MYINFOS_ACTIVITY_ID);
        TextView time = (TextView) windMap.findViewById(R.id.windBarTime);
        // The forecast has loaded once the time label's text is not empty.
        assertNotNull("no wind forecast", AppDriver.waitFor(10000, () -> time.getText().length() > 0 ? time : null));
        // isMainScreen is false on the wind map's overlay, so the winds rather than the main
        // screen handle taps.
        assertFalse("the winds take the taps", windMap.getBase().getMainView().getOverlayView().isMainScreen());
    }

    @Test
    public void aRequestTheServerRefusesEndsInOnError() throws Exception {
        // The app is started first; the request thread is then driven directly, with no screen
        // involved.
        new AppDriver().launch();
        // Capacity one: the test only expects one answer, and add on a full queue would throw.
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
        GetWeatherInfoThread thread = new GetWeatherInfoThread();
        thread.start();
        WeatherRequests req = new WeatherRequests();
        // Latitude 95 lies outside -90 to 90; the server refuses it with status 400, which reaches
        // onError.
        req.setCoord(95, 0, new WeatherListener() {
            public void onResultRetrieved(NaviItemAppSkiResort result) {
            }

            public void onResultsRetrieved(Vector<NaviItemAppSkiResort> results) {
                answers.add("results " + results.size());
            }

            public void onException(String message) {
                answers.add("exception " + message);
            }

            public void onError(String error) {
                answers.add("error " + error);
            }
        });
        thread.addRequest(req);
        // poll waits up to 10 s and returns null on a timeout, which then fails the comparison.
        assertEquals("error status 400", answers.poll(10, TimeUnit.SECONDS));
        // The thread is stopped so it does not outlive the test.
        thread.stopThread();
    }
}
