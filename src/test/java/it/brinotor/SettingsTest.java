/*
 * Changes settings on the settings screen opened from the map's menu, then checks that the map
 * reacts and that a fresh SettingsData for "Marine_Europe" reads back the same values. The menu's
 * settings entry starts the screen with downloads marked inactive. The title's left button ends
 * the screen, and finishCurrent is called twice so that both the screen and the menu close before
 * the map is checked. A second pass shows that a value which does not parse leaves the stored one
 * in place.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** In a JVM of its own: the settings changed here are the app's for the rest of the run. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void aChangedSettingIsSavedAndReadBackByTheApp() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        TextView scale = map.findViewById(R.id.scaleText);
        // Before the change, the scale reads in nautical miles.
        assertTrue(scale.getText().toString().endsWith("NM"));
        Activity menu = driver.openMenu(map);
        MenuTest.entry(menu, MenuActivity.SETTINGS_ID).performClick();
        Intent intent = driver.nextStarted(3000);
        assertFalse(intent.getBooleanExtra("SETTINGS_DOWNLOAD_ACTIVE", true));
        Activity settings = driver.start(intent);

        settings.findViewById(R.id.settingsUnitKm).performClick();
        settings.findViewById(R.id.settingsDepthFeet).performClick();
        ((EditText) settings.findViewById(R.id.settingsSafetyDepth)).setText("12");
        ((EditText) settings.findViewById(R.id.settingsCruisingSpeed)).setText("7,5");
        settings.findViewById(R.id.settingsScreenOn).performClick();
        // The wake lock is taken as soon as the box is ticked, before anything is saved.
        assertTrue("the screen is kept on", ShadowPowerManager.getLatestWakeLock().isHeld());
        settings.findViewById(R.id.titleLeftButton).performClick();
        driver.finishCurrent();
        assertTrue("the menu passes the result up", menu.isFinishing());
        driver.finishCurrent();

        // the map shows its distances in km; what was saved is what the app reads
        assertTrue(scale.getText().toString(), scale.getText().toString().endsWith("km"));
        SettingsData saved = new SettingsData("Marine_Europe");
        assertEquals(1, saved.distanceUnits);
        assertEquals(2, saved.depthUnits);
        assertEquals(12, saved.safetyDepth);
        assertEquals(7, saved.cruisingSpeed);
        assertEquals(5, saved.cruisingSpeedDecimal);
        assertTrue(BrinotorApplication.setRightScreenSaverStatus());

        // a value that is not a number leaves the setting as it was
        settings = driver.start(new Intent(map, it.brinotor.settings.SettingsActivity.class));
        assertEquals("12", ((EditText) settings.findViewById(R.id.settingsSafetyDepth)).getText().toString());
        ((EditText) settings.findViewById(R.id.settingsSafetyDepth)).setText("deep");
        // The screen is finished directly rather than through the title button; the stored 12 must
        // survive the text that does not parse.
        settings.finish();
        driver.finishCurrent();
        assertEquals(12, new SettingsData("Marine_Europe").safetyDepth);
    }
}
