/*
 * Robolectric test of the menu's Update all check for bought charts. With no tiles installed, the
 * check answers that there are no updates. With one installed tile rewritten to an older mark, it
 * offers an update that brings back the server's exact copy. The test then checks the silent check
 * the map runs when it opens: it stays quiet while the tile matches the server and shows the
 * update popup for an older tile. updateAll and updatePopup both read the popup from Robolectric's
 * latest PopupWindow.
 */
package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import it.brinotor.map.NMainView;
import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static it.brinotor.AreaDownloadTest.SERVER_TILES;
import static it.brinotor.AreaDownloadTest.boughtBefore;
import static it.brinotor.AreaDownloadTest.centre;
import static it.brinotor.AreaDownloadTest.chooseDownloadFromTheMenu;
import static it.brinotor.AreaDownloadTest.installed;
import static it.brinotor.AreaDownloadTest.nextDialog;
import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Nav+ "Update all" from the menu: the installed tiles against the server's versions. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAllTest {

    /** The menu's Update all: the popup with the check's answer (null while it is checking). */
    static View updateAll(AppDriver driver, MainActivity map) throws Exception {
        Activity menu = driver.openMenu(map);
        View button = menu.findViewById(R.id.getUpdateAllButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The popup is taken as the application's latest PopupWindow. waitFor returns it once the
        // progress container is gone, or null after 10 s if the check is still running.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return AppDriver.waitFor(10000, () -> popup.findViewById(R.id.progressContainer).getVisibility() == View.GONE ? popup : null);
    }

    @Test
    public void updateAllFindsNoneThenUpdatesAnOlderTile() throws Exception {
        AppDriver driver = new AppDriver();
        // The two products are marked as bought before the map opens, and awaitConfigured waits
        // for the configuration before the menu is used.
        boughtBefore("it.brinotor.singleappeu.italy.chart");
        boughtBefore("it.brinotor.singleappeu.italy.npl2");
        MainActivity map = openMap(driver);
        StartTest.awaitConfigured();

        // nothing installed: no updates
        View popup = updateAll(driver, map);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.plainMessageContainer).getVisibility());
        assertEquals(map.getString(R.string.no_updates), ((TextView) popup.findViewById(R.id.plainMessage)).getText().toString());
        popup.findViewById(R.id.okButton).performClick();
        // Closes the menu activity that updateAll opened, as is also done after the update below.
        driver.finishCurrent();

        // an area installed, one of its tiles from an older catalogue
        centre(map, 40.75, 14.15, 250);
        chooseDownloadFromTheMenu(driver, map);
        map.findViewById(R.id.downloadId).performClick();
        AlertDialog done = nextDialog(null);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File naples = installed("T08", "T08_48_152");
        byte[] current = Files.readAllBytes(naples.toPath());
        // Replacing "V|1" with "V|0" in the tile's text makes it older than the server's copy.
        // current keeps the original bytes for the second rewrite further down.
        Files.write(naples.toPath(), new String(current, "UTF-8").replace("V|1", "V|0").getBytes("UTF-8"));

        popup = updateAll(driver, map);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.updateMessageContainer).getVisibility());
        popup.findViewById(R.id.updateButton).performClick();
        assertEquals(map, driver.finishCurrent());
        // The update is done once the map is back in normal mode and the file holds "V|1" again;
        // the byte comparison then checks that it is exactly the server's tile.
        assertNotNull(AppDriver.waitFor(20000, () -> map.getBase().getMainView().getCurrentMode() == NMainView.MODE.NORMAL_MODE
                && new String(Files.readAllBytes(naples.toPath()), "UTF-8").contains("V|1") ? "" : null));
        assertArrayEquals(Files.readAllBytes(new File(SERVER_TILES, "T08/T08_48_152.nv2").toPath()), Files.readAllBytes(naples.toPath()));
        // Runs the main-thread work still queued before the map is opened again.
        shadowOf(Looper.getMainLooper()).idle();

        // the map's own silent check at its start: nothing said while the tiles are current ...
        openMap(driver);
        // waitFor gives null after 3 s without an update popup, which is what assertNull expects.
        assertNull(AppDriver.waitFor(3000, UpdateAllTest::updatePopup));
        // ... the update offered for an older tile
        Files.write(naples.toPath(), new String(current, "UTF-8").replace("V|1", "V|0").getBytes("UTF-8"));
        openMap(driver);
        popup = AppDriver.waitFor(10000, UpdateAllTest::updatePopup);
        assertNotNull(popup);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.updateMessageContainer).getVisibility());
    }

    /** The update popup on the screen, or null. */
    static View updatePopup() {
        PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A popup counts only while it is showing and holds updateMessageContainer. That
        // container's visibility is not checked here, so callers assert it themselves.
        return shown != null && shown.isShowing() && shown.getContentView().findViewById(R.id.updateMessageContainer) != null
                ? shown.getContentView() : null;
    }
}
