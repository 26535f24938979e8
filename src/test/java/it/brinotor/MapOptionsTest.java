/*
 * Drives the map options screen from the main menu. The overlay buttons are enabled only after the
 * trial starts. OSM shows on both the options map and the main map, while Google switches to its
 * own options screen and then to a Google main map. The menu's update check reports no updates.
 * openMapOptions and running are shared helpers. Settings from SettingsData.getInstance outlive a
 * test in the same JVM, so the Google test sets the map type itself.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.MapView;

import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.map.MapType;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapOptionsTest {

    @Test
    public void osmPickedInMapOptionsShowsOnTheMap() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        Activity menu = driver.tapMenuEntry(map, MenuActivity.MAP_OPTIONS_ID);
        Intent options = driver.nextStarted(3000);
        assertEquals(MapOptionsActivity.class.getName(), options.getComponent().getClassName());
        Activity mapOptions = driver.start(options);

        // The overlay buttons stay disabled until the trial has been started and settled.
        assertFalse("no overlay before the trial", mapOptions.findViewById(R.id.mapOptionsOsm).isEnabled());
        mapOptions.findViewById(R.id.mapOptionsTryButton).performClick();
        TrialTest.settle();
        assertTrue(mapOptions.findViewById(R.id.mapOptionsOsm).isEnabled());
        mapOptions.findViewById(R.id.mapOptionsOsm).performClick();
        // Picking OSM is stored at once in the settings and shown on the options screen's own map;
        // level 6 is the value these checks pass to isOSMEnalbed.
        assertEquals(MapOptionsWorker.MapOverlay.OSM, SettingsData.getInstance(mapOptions).mapOverlayV2);
        assertTrue(((MapOptionsActivity) mapOptions).getBase().getMainView().isOSMEnalbed(6));

        // Back finishes the options screen; the menu is then finished and popped too, and a second
        // of idle lets the main map take the new overlay.
        mapOptions.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(mapOptions.isFinishing());
        driver.finishCurrent();
        menu.finish();
        driver.finishCurrent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("the main map shows the overlay", map.getBase().getMainView().isOSMEnalbed(6));
    }

    /** From the map: menu, then map options with the trial started. */
    static Activity openMapOptions(AppDriver driver, MainActivity map) throws Exception {
        // Same steps as the first test up to the trial, for tests that need the overlay buttons
        // enabled.
        Activity menu = driver.tapMenuEntry(map, MenuActivity.MAP_OPTIONS_ID);
        Activity mapOptions = driver.start(driver.nextStarted(3000));
        mapOptions.findViewById(R.id.mapOptionsTryButton).performClick();
        TrialTest.settle();
        return mapOptions;
    }

    /** How many live threads have that name. */
    static long running(String thread) {
        // Counts threads by exact name among all live threads, so two maps each running their
        // downloader would give 2.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(thread)).count();
    }

    @Test
    public void theGoogleOverlayHasItsOwnScreenAndBack() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        // nautical charts: S57 charts take no overlay (the settings outlive a test in this JVM)
        SettingsData.getInstance(map).selectedMap = MapType.NAV;
        Activity mapOptions = openMapOptions(driver, map);
        // Google replaces the options screen with its Google variant. Back on that variant and on
        // the screen below it unwinds both, after which the main map is finished and a Google main
        // map starts.
        mapOptions.findViewById(R.id.mapOptionsGoogle).performClick();
        // the options screen gives way to its Google variant, which answers the menu
        Intent google = driver.nextStarted(3000);
        // The checks after this look at how the Google main map is built and which downloader
        // threads run.
        assertEquals(GoogleMapsMapOptionsActivity.class.getName(), google.getComponent().getClassName());
        Activity googleOptions = driver.start(google);
        googleOptions.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        driver.finishCurrent();
        driver.current().finish();
        driver.finishCurrent();

        Intent googleMain = driver.nextStarted(3000);
        assertEquals(GoogleMapsMainActivity.class.getName(), googleMain.getComponent().getClassName());
        assertTrue(map.isFinishing());
        GoogleMapsMainActivity googleMap = (GoogleMapsMainActivity) driver.start(googleMain);
        GoogleMapsMainView view = (GoogleMapsMainView) googleMap.getBase().getMainView();
        // The Google MapView is the main view's first child, so the chart is drawn over it.
        assertTrue("the Google map lies under the chart", view.getChildAt(0) instanceof MapView);
        // the first map's community and article downloaders have ended: one of each runs
        assertNotNull(AppDriver.waitFor(3000, () -> running("Ugc Downloader Thread") == 1 && running("Articles Downloader Thread") == 1 ? true : null));

        // back to no overlay: the regular map comes back
        SettingsData settings = SettingsData.getInstance(googleMap);
        // With no overlay saved and a result received from the menu, the Google map starts the
        // regular MainActivity again.
        settings.mapOverlayV2 = MapOptionsWorker.MapOverlay.NONE;
        settings.doSave();
        shadowOf(googleMap).receiveResult(new Intent(googleMap, MenuActivity.class), 0, null);
        assertEquals(MainActivity.class.getName(), driver.nextStarted(3000).getComponent().getClassName());
    }

    @Test
    public void theUpdateCheckOfTheMenuFindsNoUpdatesWithNoChartInstalled() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        Activity menu = driver.openMenu(map);
        // With no chart installed, the update check opens a popup whose plain message container is
        // visible and reads no_updates.
        menu.findViewById(R.id.getUpdateAllButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.plainMessageContainer).getVisibility());
        assertEquals(menu.getString(R.string.no_updates), ((TextView) popup.findViewById(R.id.plainMessage)).getText().toString());
    }
}
