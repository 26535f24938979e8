/*
 * Checks the download and uninstall of a chart area end to end. The static helpers register a
 * purchase with the store server (a token fetched by GET, then a form POST), centre the map, and
 * pick the menu's download entry to put the map into area selection. The test downloads the gulf
 * of Naples, compares each installed tile byte for byte with the server's copy, repeats the
 * download, and then uninstalls the area. ShadowAlertDialog only reports the latest dialog, so
 * each wait passes in the previous dialog to tell a new one from it.
 */
package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import it.brinotor.account.AccountConstants;
import it.brinotor.map.NMainView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.time.Duration;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download and uninstall of an area's chart tiles, from the menu's download entry. */
@RunWith(RobolectricTestRunner.class)
public class AreaDownloadTest {

    /**
     * Relative to the working directory: the server's tile tree, one folder per tile set, which
     * the installed tiles must match byte for byte.
     */
    static final File SERVER_TILES = new File("stubs/server/data/tiles");
    static final String EUROPE = "it.brinotor.singleappeu.europe.chart";

    /** The store server knows this device's (or the signed-in account's) purchase of storeId, made before. */
    static void boughtBefore(String storeId) throws Exception {
        // Objects.toString turns a null user token into "", so with no account signed in the
        // purchase is registered for the device; with no extra fields the receipt holds only the
        // productId.
        bought(storeId, Objects.toString(AccountConstants.getUserToken(), ""), "");
    }

    /** The purchase of storeId registered for the user token ("" for the device), with more fields of its receipt. */
    static void bought(String storeId, String userToken, String receiptFields) throws Exception {
        // The device id from AppDriver gets a token, which the regex takes as the word characters
        // after "token":.
        HttpURLConnection get = (HttpURLConnection) new URL("http://store.example/token?device_id=" + AppDriver.DEVICE_ID).openConnection();
        Matcher token = Pattern.compile("\"token\":\"(\\w+)\"").matcher(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(token.find());
        HttpURLConnection post = (HttpURLConnection) new URL("http://store.example/purchases").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // Only the receipt, hand-built JSON full of quotes and braces, is URL-encoded; the
            // other values go in raw, so they must hold no & or =. A non-empty receiptFields has
            // to start with a comma to keep the JSON valid.
            out.write(("token=" + token.group(1) + "&user_token=" + userToken + "&store_id=" + storeId + "&receipt="
                    + URLEncoder.encode("{\"productId\":\"" + storeId + "\"" + receiptFields + "}", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the answer, so the purchase is stored
        // before this returns.
        assertEquals(200, post.getResponseCode());
    }

    /** The map centred on (lat, lon) at mpp metres a pixel. */
    static void centre(MainActivity map, double lat, double lon, float mpp) {
        // The latitude and longitude become the map's own coordinates; index 0 is used as x and
        // index 1 as y.
        int[] mm = NavManager.syncLatLongToMm(lat, lon);
        map.getBase().getMainView().setCenter(new Point(mm[0], mm[1]), mpp);
        // Advances the main looper's clock by two seconds so the work the map delays after a move
        // runs before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The menu's download entry: the map screen comes back in the area selection mode. */
    static void chooseDownloadFromTheMenu(AppDriver driver, MainActivity map) throws Exception {
        // tapMenuEntry leaves the menu on the driver's stack, so it is popped here, and the map is
        // resumed with the menu's result.
        Activity menu = driver.tapMenuEntry(map, MenuActivity.DOWNLOAD_ID);
        assertTrue(menu.isFinishing());
        driver.finishCurrent();
        assertEquals(NMainView.MODE.SELECT_DOWNLOAD_AREA, map.getBase().getMainView().getCurrentMode());
    }

    /** Waits for a new dialog of the app; null when none comes. */
    static AlertDialog nextDialog(AlertDialog last) throws Exception {
        // Polls for up to 20 seconds. With last null, any dialog that is showing counts.
        return AppDriver.waitFor(20000, () -> {
            // A ProgressDialog is also an AlertDialog, so it is ruled out by type; the previous
            // answer is ruled out by identity.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // a request's progress, still closing, is not the answer
            return d != null && d != last && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
        });
    }

    static File installed(String set, String name) {
        // Tiles install as <tilesPath>/<set>/<name>.nv2, the same layout as SERVER_TILES.
        return new File(ApplicationCommonPaths.tilesPath, set + "/" + name + ".nv2");
    }

    @Test
    public void anAreaIsDownloadedFromTheServerAndUninstalled() throws Exception {
        // Made first: its constructor starts the store server that the purchase below is posted
        // to.
        AppDriver driver = new AppDriver();
        boughtBefore(EUROPE);
        MainActivity map = openMap(driver);
        StartTest.awaitConfigured();
        // 250 metres a pixel around the gulf; the tiles checked below depend on this view.
        centre(map, 40.75, 14.15, 250);
        chooseDownloadFromTheMenu(driver, map);
        map.findViewById(R.id.downloadId).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.singleAppLL).getVisibility());

        // No earlier dialog, so the first one showing is taken as the end of the download.
        AlertDialog done = nextDialog(null);
        assertNotNull("no end dialog", done);
        assertEquals(map.getString(R.string.singleappmapdownloadedmessage), shadowOf(done).getMessage().toString());
        // the tiles of the gulf of Naples, as the server has them; Ponza is outside the area
        for (String[] tile : new String[][] { { "T08", "T08_48_152" }, { "T08", "T08_47_151" }, { "T32", "T32_12_37" } })
            assertArrayEquals(tile[1], Files.readAllBytes(new File(SERVER_TILES, tile[0] + "/" + tile[1] + ".nv2").toPath()),
                    Files.readAllBytes(installed(tile[0], tile[1]).toPath()));
        // A tile of the same set outside the area must not have been fetched.
        assertFalse(installed("T08", "T08_44_152").exists());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK button's handler runs on the main looper; idling it lets the map leave the
        // selection mode.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NMainView.MODE.NORMAL_MODE, map.getBase().getMainView().getCurrentMode());

        // the same area again: nothing to download
        chooseDownloadFromTheMenu(driver, map);
        map.findViewById(R.id.downloadId).performClick();
        // Passing the first dialog keeps it from being taken as this answer.
        AlertDialog again = nextDialog(done);
        assertEquals(map.getString(R.string.singleappmapdownloadedmessage), shadowOf(again).getMessage().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // uninstall: confirm, the area's tiles are gone
        map.getBase().getMainView().setSelectUninstallAreaMode();
        map.findViewById(R.id.downloadId).performClick();
        AlertDialog confirm = nextDialog(again);
        assertEquals(map.getString(R.string.alert_sure_del_cache_map), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitFor stops on a non-null value: true once the tile file is gone, null while it
        // exists, so the assert fails only on timeout.
        assertNotNull(AppDriver.waitFor(10000, () -> installed("T08", "T08_48_152").exists() ? null : true));
        assertFalse(installed("T32", "T32_12_37").exists());
        // The mode can change after the files are deleted, so it is polled rather than read once.
        assertEquals(NMainView.MODE.NORMAL_MODE, AppDriver.waitFor(5000, () ->
                map.getBase().getMainView().getCurrentMode() == NMainView.MODE.NORMAL_MODE ? NMainView.MODE.NORMAL_MODE : null));
    }
}
