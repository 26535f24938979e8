package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import it.brinotor.map.MapType;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapOptionsTest {

    @Test
    public void osmPickedInMapOptionsShowsOnTheMap() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        map.findViewById(R.id.settingsButton).performClick();
        Activity menu = driver.start(driver.nextStarted(3000));
        menu.getWindow().getDecorView().findViewWithTag(Integer.valueOf(MenuActivity.MAP_OPTIONS_ID)).performClick();
        Intent options = driver.nextStarted(3000);
        assertEquals(MapOptionsActivity.class.getName(), options.getComponent().getClassName());
        Activity mapOptions = driver.start(options);

        assertFalse("no overlay before the trial", mapOptions.findViewById(R.id.mapOptionsOsm).isEnabled());
        mapOptions.findViewById(R.id.mapOptionsTryButton).performClick();
        assertTrue(mapOptions.findViewById(R.id.mapOptionsOsm).isEnabled());
        mapOptions.findViewById(R.id.mapOptionsOsm).performClick();
        assertEquals(MapOptionsWorker.MapOverlay.OSM, SettingsData.getInstance(mapOptions).mapOverlayV2);
        assertTrue(((MapOptionsActivity) mapOptions).getBase().getMainView().isOSMEnalbed(6));

        mapOptions.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(mapOptions.isFinishing());
        driver.finishCurrent();
        menu.finish();
        driver.finishCurrent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("the main map shows the overlay", map.getBase().getMainView().isOSMEnalbed(6));
    }

    @Test
    public void theChartSelectorSwitchesToGovCharts() throws Exception {
        MainActivity map = openMap(new AppDriver());
        Intent choice = new Intent("handle_chartselector").putExtra("chartSelectorModeKey", R.id.radio_gov);
        LocalBroadcastManager.getInstance(map).sendBroadcast(choice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MapType.GOV, SettingsData.getInstance(map).selectedMap);
    }
}
