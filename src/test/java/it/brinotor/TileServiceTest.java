/*
 * Tests GetTilesService as a bound client uses it: bind creates the service, takes it from its
 * binder and gives it a main-looper Handler that copies each message into a shared list. A test
 * asks for the tiles for two points, idles the main looper until a DOWNLOAD_TILE_SUCCED with an
 * empty obj arrives, then checks the messages and the installed tiles against the server's files.
 * The second test first restarts the store so the app's token is unknown.
 */
package it.brinotor;

import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import it.brinotor.map.singleapp.GetTilesService;
import it.brinotor.map.singleapp.SingleAppConstants;
import it.brinotor.nativelib.NavManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import storeserver.StoreServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static it.brinotor.AreaDownloadTest.SERVER_TILES;
import static it.brinotor.AreaDownloadTest.installed;
import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old tile service (GetTilesService), bound as a client binds it, downloads the tiles the shop lists for an area. */
@RunWith(RobolectricTestRunner.class)
public class TileServiceTest {

    static Point mm(double lat, double lon) {
        // NavManager returns the point as an int pair in its mm units; the first two values become
        // x and y.
        int[] p = NavManager.syncLatLongToMm(lat, lon);
        return new Point(p[0], p[1]);
    }

    /** The device's storage: 2 GiB free. */
    static void freeSpace() {
        // Robolectric's StatFs shadow uses 4096-byte blocks, so 2^19 available blocks give 2 GiB
        // out of 4 GiB in all.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** The tile service bound from the map; its messages go to events. */
    static GetTilesService bind(MainActivity map, List<Message> events) {
        GetTilesService service = ((GetTilesService.GetTilesBinder) Robolectric.buildService(GetTilesService.class).create().get()
                .onBind(new Intent(map, GetTilesService.class))).getService();
        service.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because a Looper recycles a message once handleMessage returns, which
                // would clear the one kept in the list.
                events.add(Message.obtain(msg));
            }
        });
        return service;
    }

    @Test
    public void theServiceDownloadsAndInstallsTheListedTiles() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        freeSpace();
        // A copy-on-write list can be read by the polling lambda while the handler appends to it.
        List<Message> events = new CopyOnWriteArrayList<>();
        GetTilesService service = bind(map, events);
        // around Ponza: one T08 and one T32 tile on the shop (https://shop.example)
        service.getTiles(new Point[] { mm(40.89, 12.96), mm(40.90, 12.97) });
        Message end = AppDriver.waitFor(30000, () -> {
            // Posted messages reach the handler only when the main looper is idled, so each poll
            // drains it first.
            shadowOf(Looper.getMainLooper()).idle();
            // Only a DOWNLOAD_TILE_SUCCED whose obj is the empty string counts as the end; ones
            // with another obj are passed over.
            for (Message m : events)
                if (m.what == SingleAppConstants.DOWNLOAD_TILE_SUCCED && "".equals(m.obj))
                    return m;
            return null;
        });
        assertTrue("no end", end != null);
        int[] whats = events.stream().mapToInt(m -> m.what).toArray();
        // The first message is REPORT_MAX; its arg1 is the byte total the last REPORT_PROGRESS
        // must reach, checked below.
        assertEquals(SingleAppConstants.REPORT_MAX, whats[0]);
        assertTrue(events.stream().anyMatch(m -> m.what == SingleAppConstants.DOWNLOAD_SUCCED));
        assertTrue(events.stream().noneMatch(m -> m.what == SingleAppConstants.GENERIC_NETWORK_ERROR));
        for (String[] tile : new String[][] { { "T08", "T08_44_152" }, { "T32", "T32_11_38" } })
            assertArrayEquals(tile[1], Files.readAllBytes(new File(SERVER_TILES, tile[0] + "/" + tile[1] + ".nv2").toPath()),
                    Files.readAllBytes(installed(tile[0], tile[1]).toPath()));
        // the byte total of the list, then the progress up to it
        Message progress = events.stream().filter(m -> m.what == SingleAppConstants.REPORT_PROGRESS).reduce((a, b) -> b).get();
        // The reduce above keeps the last progress message, and its get throws if none came.
        assertEquals(events.get(0).arg1, progress.arg1);
    }

    @Test
    public void aTokenTheShopNoLongerKnowsIsRenewedForTheTiles() throws Exception {
        MainActivity map = openMap(new AppDriver());
        freeSpace();
        // the shop restarts and forgets the token the app holds
        StoreServer.stop();
        // After this restart the store no longer knows the app's token, so the tiles arrive only
        // if the service gets a new one.
        StoreServer.start();
        List<Message> events = new CopyOnWriteArrayList<>();
        GetTilesService service = bind(map, events);
        service.getTiles(new Point[] { mm(40.89, 12.96), mm(40.90, 12.97) });
        assertTrue("no end", AppDriver.waitFor(30000, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return events.stream().anyMatch(m -> m.what == SingleAppConstants.DOWNLOAD_TILE_SUCCED && "".equals(m.obj)) ? true : null;
        }) != null);
        assertArrayEquals(Files.readAllBytes(new File(SERVER_TILES, "T08/T08_44_152.nv2").toPath()),
                Files.readAllBytes(installed("T08", "T08_44_152").toPath()));
    }
}
