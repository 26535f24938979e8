/*
 * Tests two tile rules: which tile sets the map fetches by itself as it zooms, chosen by the
 * metres-a-pixel scale a zoom starts from, and that a menu download with the store server stopped
 * ends in the network error dialog. Both tests wait for the modules to be configured first.
 */
package it.brinotor;

import android.app.AlertDialog;
import android.os.Looper;

import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import galberio.navnetwork.NavTileManager;
import storeserver.StoreServer;

import java.time.Duration;

import static it.brinotor.AreaDownloadTest.EUROPE;
import static it.brinotor.AreaDownloadTest.boughtBefore;
import static it.brinotor.AreaDownloadTest.centre;
import static it.brinotor.AreaDownloadTest.chooseDownloadFromTheMenu;
import static it.brinotor.AreaDownloadTest.installed;
import static it.brinotor.AreaDownloadTest.nextDialog;
import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The tiles downloaded by themselves as the map moves, by scale; the server down. */
@RunWith(RobolectricTestRunner.class)
public class TileRulesTest {

    /**
     * Polls up to 15 seconds for the tile file; a non-null result means it appeared.
     */
    static Object awaitInstalled(String set, String name) throws Exception {
        return AppDriver.waitFor(15000, () -> installed(set, name).exists() ? "" : null);
    }

    @Test
    public void theMapDownloadsT32TilesUpTo192AndT08TilesUpTo48MetresAPixel() throws Exception {
        MainActivity map = openMap(new AppDriver());
        StartTest.awaitConfigured();
        // too far out: nothing
        centre(map, 40.84, 14.25, 400);
        // From 400 metres a pixel, above the 192 limit for T32, zooming out asks for nothing; the
        // 3 idle seconds give the map time to act before the absence check.
        map.getBase().getMainView().zoomDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(installed("T32", "T32_12_37").exists());
        // At 150, within 192 but over 48, the zoom in fetches the T32 tile only.
        centre(map, 40.84, 14.25, 150);
        map.findViewById(R.id.zoomup).performClick();
        assertNotNull(awaitInstalled("T32", "T32_12_37"));
        assertFalse(installed("T08", "T08_48_152").exists());
        // a zoom asks at the scale it starts from: 75, 37.5 metres a pixel
        // (the map asks only while the tile manager is idle: each zoom once the last download has ended)
        NavTileManager tiles = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
        // The next zooms start at 75, 37.5 and finer; 37.5 is the first at or under 48, so the T08
        // tile follows.
        for (int i = 0; i < 3; i++) {
            AppDriver.waitFor(15000, () -> tiles.getStatus() == NavTileManager.Status.IDLE ? "" : null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            map.findViewById(R.id.zoomup).performClick();
        }
        assertNotNull(awaitInstalled("T08", "T08_48_152"));
        // no end dialog for what the map downloads by itself
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when there is no dialog or the latest one shows another message; String.valueOf
        // turns a missing message into text rather than failing.
        assertFalse(last != null && map.getString(R.string.singleappmapdownloadedmessage).equals(String.valueOf(shadowOf(last).getMessage())));
    }

    @Test
    public void withTheServerDownTheDownloadEndsInTheNetworkErrorDialog() throws Exception {
        AppDriver driver = new AppDriver();
        boughtBefore(EUROPE);
        MainActivity map = openMap(driver);
        StartTest.awaitConfigured();
        centre(map, 41.21, 13.57, 250);
        chooseDownloadFromTheMenu(driver, map);
        // Stopped after the menu choice, so only the download tap meets the down server; the
        // finally restarts it for the later tests in this JVM.
        StoreServer.stop();
        try {
            map.findViewById(R.id.downloadId).performClick();
            AlertDialog error = nextDialog(null);
            assertNotNull(error);
            assertEquals(map.getString(R.string.singleappnetworkerrormessage), shadowOf(error).getMessage().toString());
            assertFalse(installed("T08", "T08_45_152").exists());
        } finally {
            StoreServer.start();
        }
    }
}
