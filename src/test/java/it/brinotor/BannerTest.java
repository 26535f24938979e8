package it.brinotor;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.localbanner.LocalBannerConstants;
import it.brinotor.localbanner.LocalBannerDialog;
import it.brinotor.localbanner.LocalBannerPopUp;
import it.brinotor.map.MapType;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The background timer of the Google overlay's map and the server's banners that the map asks for
 * when it comes back (handle_attention). In a JVM of its own: the app's location manager is made
 * once, with the first Application.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /** The menu opened and closed again after the given time away from the map. */
    static void away(AppDriver driver, Activity map, long ms) throws Exception {
        Activity menu = driver.openMenu(map);
        Thread.sleep(ms);
        menu.finish();
        driver.finishCurrent();
    }

    static Dialog awaitBanner(long ms) throws Exception {
        return AppDriver.waitFor(ms, () -> ShadowDialog.getLatestDialog() instanceof LocalBannerPopUp && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null);
    }

    static void gps(Activity map, double lat, double lon) {
        TrackTest.fix(map, lat, lon, System.currentTimeMillis());
    }

    @Test
    public void backFromTheBackgroundTheMapShowsTheBannerOfItsPosition() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        // the Google overlay's map, which keeps the background timer (chosen while the menu is open,
        // the map options' trial running)
        TrialTest.startedAt(BackedupCountersManager.getInstance(), System.currentTimeMillis());
        Activity menu = driver.openMenu(map);
        SettingsData settings = SettingsData.getInstance(map);
        settings.selectedMap = MapType.NAV;
        settings.mapOverlayV2 = MapOptionsWorker.MapOverlay.GOOGLE;
        menu.finish();
        driver.finishCurrent();
        GoogleMapsMainActivity google = (GoogleMapsMainActivity) driver.start(driver.nextStarted(3000));
        BrinotorApplication app = (BrinotorApplication) google.getApplication();
        assertNull("no banner without a position in one's area", awaitBanner(1500));

        gps(google, 40.55, 14.24);
        away(driver, google, 500);
        assertFalse(app.isBackgroundDetected);
        assertNull("a short time away is no trip to the background", awaitBanner(1500));

        away(driver, google, 2500);
        assertFalse("the timer is stopped on return", app.isBackgroundDetected);
        Dialog popup = awaitBanner(5000);
        assertNotNull(popup);
        assertEquals("Capri moorings", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        // more info: its link in the app, and the server told
        File answers = new File("target/store/banners.txt");
        long before = answers.length();
        popup.findViewById(R.id.moreinfobutton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LocalBannerDialog);
        ShadowDialog.getLatestDialog().dismiss();
        String client = AppDriver.waitFor(5000, () -> {
            String added = answers.length() > before ? new String(Files.readAllBytes(answers.toPath())).substring((int) before) : "";
            return added.endsWith(" PUT capri\n") ? added.split(" ")[0] : null;
        });
        assertNotNull(client);
        assertTrue("the server's cookie is kept", LocalBannerConstants.SerializeFile.exists());

        // in the Balearics: its banner, closed
        gps(google, 39.55, 2.63);
        away(driver, google, 2500);
        popup = awaitBanner(5000);
        assertEquals("Balearic charts", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        popup.findViewById(R.id.cancelbutton).performClick();
        assertFalse(popup.isShowing());
        assertNotNull(AppDriver.waitFor(5000, () -> new String(Files.readAllBytes(answers.toPath())).contains(client + " DELETE baleari") ? "" : null));
        // a banner answered is not shown again
        away(driver, google, 2500);
        assertNull(awaitBanner(2000));
    }
}
