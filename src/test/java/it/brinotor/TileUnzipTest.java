/*
 * Tests UnzipService on tile zips: unzip starts it with the zip path in a "file" extra and waits
 * for the zip to be removed. The first test fetches the shop's zip for one tile, checks that a
 * corrupted copy stages nothing and the intact one stages the tile, then runs the installer. The
 * second builds a zip with a folder entry.
 */
package it.brinotor;

import android.content.Intent;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.map.singleapp.SingleAppConstants;
import it.brinotor.map.singleapp.TileInstallerAllRunnable;
import it.brinotor.map.singleapp.UnzipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static it.brinotor.AreaDownloadTest.SERVER_TILES;
import static it.brinotor.AreaDownloadTest.installed;
import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The unzip service stages a tile zip the shop sent (its CRC after the data) and refuses a corrupt one. */
@RunWith(RobolectricTestRunner.class)
public class TileUnzipTest {

    /** Unzips the zip with the service, as a client starts it; waits until the zip is gone. */
    static void unzip(MainActivity map, File zip) throws Exception {
        Robolectric.buildIntentService(UnzipService.class, new Intent(map, UnzipService.class).putExtra("file", zip.getPath()))
                .create().handleIntent();
        // Both the corrupt and the intact zip must be gone within 10 seconds, or the assert fails.
        assertTrue(AppDriver.waitFor(10000, () -> zip.exists() ? null : true));
    }

    @Test
    public void aTileZipIsStagedAndInstalledAndACorruptOneRefused() throws Exception {
        MainActivity map = openMap(new AppDriver());
        assertTrue(GetToken.GETTOKENINSTANCE.refreshToken());
        // The token must be set before getDownloadTileUrl builds the address.
        SingleAppConstants.setToken(GetToken.GETTOKENINSTANCE.getToken());
        byte[] zip = new URL(SingleAppConstants.getDownloadTileUrl("T08_44_152")).openStream().readAllBytes();
        File zipped = new File(ApplicationCommonPaths.zippedTiles);
        zipped.mkdirs();
        File staged = new File(ApplicationCommonPaths.stagingTiles, "T08/T08_44_152.nv2");

        // a byte of the compressed data changed: nothing staged
        byte[] corrupt = zip.clone();
        // XOR with 0x55 always changes the byte; the index lies midway between offset 48 and 60
        // bytes before the end, e.g. 48 + (1000 - 108) / 2 = 494 for a 1000-byte zip.
        corrupt[48 + (zip.length - 48 - 60) / 2] ^= 0x55;
        File bad = new File(zipped, "bad.zip");
        Files.write(bad.toPath(), corrupt);
        unzip(map, bad);
        assertFalse(staged.exists());

        File good = new File(zipped, "T08_44_152.zip");
        Files.write(good.toPath(), zip);
        unzip(map, good);
        byte[] tile = Files.readAllBytes(new File(SERVER_TILES, "T08/T08_44_152.nv2").toPath());
        assertArrayEquals(tile, Files.readAllBytes(staged.toPath()));
        // Run on the test thread, the installer moves the staged tile: the staging copy is gone
        // and the installed one matches.
        new TileInstallerAllRunnable().run();
        assertFalse(staged.exists());
        assertArrayEquals(tile, Files.readAllBytes(installed("T08", "T08_44_152").toPath()));
    }

    @Test
    public void aTileZipWithAFolderEntryIsStaged() throws Exception {
        MainActivity map = openMap(new AppDriver());
        byte[] tile = Files.readAllBytes(new File(SERVER_TILES, "T08/T08_44_152.nv2").toPath());
        File zip = new File(ApplicationCommonPaths.zippedTiles, "T08_44_152.zip");
        zip.getParentFile().mkdirs();
        // ZipOutputStream writes each deflated entry's CRC and sizes after its data, as in the
        // shop's zips; closing it writes the central directory the service reads.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("T08/"));
            out.putNextEntry(new ZipEntry("T08/T08_44_152.nv2"));
            out.write(tile);
        }
        unzip(map, zip);
        assertArrayEquals(tile, Files.readAllBytes(new File(ApplicationCommonPaths.stagingTiles, "T08/T08_44_152.nv2").toPath()));
    }
}
