/*
 * Checks that starting the app with the Italy chart bought fetches that region's basemap, a
 * byte-for-byte copy of the server's file, and enables it in the region filter, while Greece, not
 * bought, gets neither.
 */
package it.brinotor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static it.brinotor.AreaDownloadTest.boughtBefore;
import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The basemaps of the regions of bought charts, downloaded at start. */
@RunWith(RobolectricTestRunner.class)
public class BasemapsTest {

    @Test
    public void theBasemapOfABoughtRegionIsDownloadedAndOnlyThat() throws Exception {
        AppDriver driver = new AppDriver();
        // Registered before the map opens, so the purchase exists when the app checks its regions
        // at start.
        boughtBefore("it.brinotor.singleappeu.italy.chart");
        openMap(driver);
        StartTest.awaitConfigured();
        File italy = new File(ApplicationCommonPaths.basemap, "EU_ITA.nv2");
        // The download runs in the background; the file is polled for up to 15 seconds.
        assertNotNull(AppDriver.waitFor(15000, () -> italy.exists() ? "" : null));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/basemaps/EU_ITA.nv2").toPath()), Files.readAllBytes(italy.toPath()));
        // the region filter enables it; Greece, not bought, neither
        assertTrue(BrinotorApplication.getNavRegionsFilter().isSet(3, "EU_ITA"));
        assertFalse(BrinotorApplication.getNavRegionsFilter().isSet(3, "EU_GRC"));
        assertFalse(new File(ApplicationCommonPaths.basemap, "EU_GRC.nv2").exists());
    }
}
