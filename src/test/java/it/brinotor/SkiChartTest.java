package it.brinotor;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import it.brinotor.resources.R;
import it.brinotor.ski.downloadservice.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In a JVM of its own: the ski chart is offered once a run. */
@RunWith(RobolectricTestRunner.class)
public class SkiChartTest {

    /**
     * The download service that the pin map started runs (as the device runs a started service)
     * until it asks the map: the map's question.
     */
    static AlertDialog offer(MainActivity pinMap) throws Exception {
        Intent service;
        do
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!service.getComponent().getClassName().equals(DownloadService.class.getName()));
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        AlertDialog ask = AppDriver.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull("the ski chart was not offered", ask);
        assertEquals(pinMap.getString(R.string.ski_update_chart_title), shadowOf(ask).getTitle().toString());
        return ask;
    }

    @Test
    public void theSkiChartOfferedAndAcceptedIsDownloaded() throws Exception {
        MainActivity pinMap = HubMapsTest.pinMap(new AppDriver(), 46.55, 11.8);
        offer(pinMap).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View bar = pinMap.findViewById(R.id.donwloadContainer);
        File chart = new File(BrinotorApplication.getAppConfig().skiChartsPath(), "skichart.nv2");
        // DOWNLOADENDED: the download bar goes away, the chart is the server's
        assertNotNull("the download did not end", AppDriver.waitFor(10000, () -> chart.exists() && bar.getVisibility() == View.GONE ? chart : null));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/ski/skichart.nv2")), Files.readAllBytes(chart.toPath()));
    }
}
