package it.brinotor;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;

import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** In a JVM of its own: the ski chart is offered once a run. */
@RunWith(RobolectricTestRunner.class)
public class SkiChartErrorTest {

    @Test
    public void aChartThatCannotBeWrittenEndsInTheDownloadError() throws Exception {
        AppDriver driver = new AppDriver();
        // a file stands where the ski charts folder goes
        File folder = new File(Environment.getExternalStorageDirectory(), "Brinotor/Marine_Europe/skicharts");
        folder.getParentFile().mkdirs();
        folder.createNewFile();
        MainActivity pinMap = HubMapsTest.pinMap(driver, 46.55, 11.8);
        AlertDialog ask = SkiChartTest.offer(pinMap);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // DOWNLOADERROR: the map says so and leaves the download mode
        AlertDialog error = AppDriver.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != ask ? ShadowAlertDialog.getLatestAlertDialog() : null);
        assertNotNull("no download error shown", error);
        assertEquals(pinMap.getString(R.string.skimapdownloadedmessage), shadowOf(error).getMessage().toString());
        assertEquals(View.GONE, pinMap.findViewById(R.id.donwloadContainer).getVisibility());
        assertFalse(new File(folder, "skichart.nv2").exists());
    }
}
