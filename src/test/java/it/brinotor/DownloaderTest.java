package it.brinotor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.talbenor.utils.DownloaderMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The legacy charts downloader: its gate (DownloaderMainActivity.ensureDownloaded, given the
 * downloader screen to start) and its screen, against the store stand-in's configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    static final File SERVER_CHARTS = new File("stubs/server/data/downloader/charts");

    @Test
    public void theDownloaderInstallsTheChartsThenTheMapOpensWhenTheVersionsMatch() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        TileServiceTest.freeSpace();
        File data = new File(ApplicationCommonPaths.basemap);
        Intent downloader = new Intent(map, DownloaderMainActivity.class);

        // nothing downloaded yet: the downloader screen
        assertTrue(DownloaderMainActivity.ensureDownloaded(map, downloader));
        Intent next = driver.nextStarted(5000);
        assertEquals(DownloaderMainActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = driver.start(next);
        next = driver.nextStarted(30000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(screen.getString(it.brinotor.resources.R.string.download_activity_done),
                ((TextView) screen.findViewById(it.brinotor.resources.R.id.operationText)).getText().toString());
        assertTrue(screen.isFinishing());
        File chart = new File(data, "europe_base.nv2");
        assertArrayEquals(Files.readAllBytes(new File(SERVER_CHARTS, "europe_base.nv2").toPath()), Files.readAllBytes(chart.toPath()));
        assertEquals("1.0", new String(Files.readAllBytes(new File(data, ".currentVersion").toPath())));
        assertTrue(new File(data, ".done").exists());
        map = (MainActivity) driver.start(next);

        // downloaded, and the server's version is the installed one: straight to the map
        assertTrue(DownloaderMainActivity.ensureDownloaded(map, downloader));
        next = driver.nextStarted(20000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // no update offered: the last dialog is the check's wait dialog
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        map = (MainActivity) driver.start(next);

        // an older install with a three-part version: a charts folder and its .downloadConfig, no .done
        new File(data, "charts").mkdirs();
        new File(data, ".done").delete();
        PreferenceManager.getDefaultSharedPreferences(map).edit().remove("UNZIP_DONE_").commit();
        Files.write(new File(data, ".downloadConfig").toPath(), "<config version=\"1.0.1\"/>".getBytes());

        // the old install's markers are written, the update check answers and the map opens
        assertTrue(DownloaderMainActivity.ensureDownloaded(map, downloader));
        next = driver.nextStarted(20000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1.0.1", new String(Files.readAllBytes(new File(data, ".currentVersion").toPath())));
        map = (MainActivity) driver.start(next);

        // the check of a done install reads the same version
        assertTrue(DownloaderMainActivity.ensureDownloaded(map, downloader));
        next = driver.nextStarted(20000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
