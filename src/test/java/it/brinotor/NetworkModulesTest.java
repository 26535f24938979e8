/*
 * Starts the app to its map, then polls until the remote configuration manager exists and has its
 * parameters ready, and checks one known key. It then opens a tide station through the map's
 * crosshair and launches the app again. After that it waits for a new numbered file in the network
 * log folder and checks that it records that one station.
 */
package it.brinotor;

import android.content.Intent;

import galberio.navnetwork.NavRemoteConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The engine's network modules that the app's start configures: the remote configuration and the network logger. */
@RunWith(RobolectricTestRunner.class)
public class NetworkModulesTest {

    @Test
    public void theStartFetchesTheConfigurationAndSendsTheStationsOpened() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        // The manager's instance can still be null early in the start, so the lambda gives null
        // both then and while the parameters are not ready; either way waitFor keeps polling, for
        // up to 10000 ms.
        HashMap<String, String> config = AppDriver.waitFor(10000, () -> NavRemoteConfigurationManager.getIstance() == null ? null
                : NavRemoteConfigurationManager.getIstance().getConfigurationParametersIfReady());
        assertNotNull(config);
        assertEquals("http://store.example/support", config.get("support_url"));

        // a tide station opened is kept, and sent at the next start
        Intent tide = QuickInfoTest.crosshairAt(driver, map, 48.3830, -4.4950);
        driver.start(tide);
        // The log folder may not exist before the first send, so a missing folder counts as zero
        // files.
        File dir = new File("target/store/network_logs");
        int before = dir.exists() ? dir.list().length : 0;
        driver.launch();
        // Log files are expected to be numbered in order: with 3 files already there, the awaited
        // one is "4.txt". It is read only once the count has grown past the number taken before
        // the launch.
        String sent = AppDriver.waitFor(15000, () -> dir.exists() && dir.list().length > before
                ? new String(Files.readAllBytes(new File(dir, (before + 1) + ".txt").toPath())) : null);
        assertNotNull(sent);
        // Splitting on " tide " and subtracting one counts the occurrences: "a tide Brest" splits
        // into 2 parts, which gives 1. A second record of the station would give 2 and fail.
        assertEquals(1, sent.split(" tide ").length - 1);
        assertEquals(true, sent.trim().endsWith("Brest"));
    }
}
