/*
 * Robolectric tests of user-made map objects. Each test pans the map so the engine loads the
 * object's tile, opens the object through the quick info list and its details into the editor, and
 * checks two things: the result code the editor returns, and what the store server's copy of the
 * tile or the local queue folders hold afterwards. Most tests chain panAt, ugcRow, editor and
 * backToTheMap in that order, and tile polls the server until a change arrives. Every test starts
 * its own AppDriver, and the login that editor makes is undone after each test.
 */
package it.brinotor;

import android.app.Activity;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import it.brinotor.account.AccountRequests;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.quickInfo.ugc.UgcPreferences;
import it.brinotor.resources.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storeserver.StoreServer;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UgcTest {

    // objects 1, 2 and 3 of stubs/server/data/ugc/objects.txt
    static final double[] PARAGGI = { 44.3105, 9.2120 }, MOLO = { 44.4125, 8.9350 }, GAIOLA = { 40.7900, 14.1860 };

    /**
     * Runs after each test, so a login made through editor or logIn does not carry into the next
     * test, whose first save is expected to ask for the account.
     */
    @After
    public void noOneLoggedIn() {
        AccountRequests.logout();
    }

    /**
     * Fetches the server's copy of the UGC tile at x, y as text, passing the app's current token.
     * Tests poll it with waitFor until the expected attributes appear, because uploads run in the
     * background after the editor closes.
     */
    static String tile(int x, int y) throws Exception {
        return AccountTest.get("http://store.example/ugc/11/" + x + "/" + y + "/?token=" + GetToken.GETTOKENINSTANCE.getToken());
    }

    /** The map at the point; a pan there refreshes the UGC: its tile is loaded into the engine. */
    static MainActivity panAt(AppDriver driver, double[] at, String url) throws Exception {
        MainActivity map = MapScreenTest.openMap(driver);
        // The point is converted to the engine's map units and the view is centred there at scale
        // 1 before the pan.
        int[] p = NavManager.syncLatLongToMm(at[0], at[1]);
        map.getBase().getMainView().setCenter(new Point(p[0], p[1]), 1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A 10-pixel drag to the left is the pan that makes the map refresh its UGC; the idle
        // after it lets the queued main-thread work run.
        MapScreenTest.drag(map, 160, 200, 150, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // waitFor calls the lambda for up to 15 s until it returns non-null, so "metainfo of url
        // says editable" maps to true and anything else to null. The test takes that flag as the
        // sign that the object's tile is in the engine.
        assertNotNull("the tile never came", AppDriver.waitFor(15000,
                () -> NavManager.syncUgcGetMetainfoForURL(url).contains("\"isEditable\":true") ? true : null));
        return map;
    }

    /** The row of the UGC object in the quick info list, or -1. */
    static int ugcRow(ListView list, String url) {
        // Rows 0 and count-1 are never matched; the last row is the one
        // anObjectIsAddedFromTheQuickInfoList clicks to add an object. Only NavItem rows are
        // checked, and the first whose URLs contain url wins. With fewer than three rows the loop
        // does not run and -1 comes back.
        for (int i = 1; i < list.getCount() - 1; i++)
            if (list.getItemAtPosition(i) instanceof NavItem && ((NavItem) list.getItemAtPosition(i)).getUrls().contains(url))
                return i;
        return -1;
    }

    /** The object's details, then its editor, with the skipper logged in. */
    static Activity editor(AppDriver driver, double[] at, String url) throws Exception {
        MainActivity map = panAt(driver, at, url);
        // Puts the crosshair on the object's point and starts the quick info screen that this
        // requests.
        ListView list = ((QuickInfoActivity) driver.start(QuickInfoTest.crosshairAt(driver, map, at[0], at[1]))).getListView();
        QuickInfoTest.clickRow(list, ugcRow(list, url));
        // nextStarted waits up to 3 s for the activity the click requested, and start brings it up
        // so its views can be clicked.
        Activity details = driver.start(driver.nextStarted(3000));
        assertTrue(details instanceof QuickInfoDetails);
        details.findViewById(R.id.qiDetailsUgcEdit).performClick();
        Activity editor = driver.start(driver.nextStarted(3000));
        assertTrue(editor instanceof UgcPreferences);
        // not logged in: any change asks for the account first
        editor.findViewById(R.id.ugcSaveButton).performClick();
        // A logIn result of 0 is taken as success. The editor is returned still open, so the
        // test's own click is the first save made with an account.
        assertEquals(Integer.valueOf(0), AccountTest.logIn("skipper@example.com", "seagull"));
        return editor;
    }

    /** The editor's answer goes back through the details and the list to the map. */
    static MainActivity backToTheMap(AppDriver driver) {
        Activity a;
        // finishCurrent hands back the activity left on top. Each one before the map must already
        // be finishing, which checks that the details and list screens closed themselves when
        // passing the editor's result on.
        while (!((a = driver.finishCurrent()) instanceof MainActivity))
            assertTrue(a.isFinishing());
        return (MainActivity) a;
    }

    @Test
    public void aPanLoadsTheUgcTileAndTheLayerSwitchesOff() throws Exception {
        AppDriver driver = new AppDriver();
        // The object at MOLO is restaurant 2; after the pan, its tile must exist on disk in
        // ugcRoot under the name the engine stores it by.
        MainActivity map = panAt(driver, MOLO, "ugc://restaurant/2");
        assertTrue(new File(ApplicationCommonPaths.ugcRoot, "UGC_11x1074y741.xml").isFile());
        ListView list = ((QuickInfoActivity) driver.start(QuickInfoTest.crosshairAt(driver, map, MOLO[0], MOLO[1]))).getListView();
        // The row found for the object must carry the name the server's data gives it.
        assertEquals("Trattoria del Molo", ((GeoItems) list.getItemAtPosition(ugcRow(list, "ugc://restaurant/2"))).getName());
        // the news-stand tile came too: its article near the point
        int[] p = NavManager.syncLatLongToMm(MOLO[0], MOLO[1]);
        // Articles are looked up within 2000 map units of the point. The lambda returns null while
        // the list is empty, so waitFor retries for up to 5 s.
        assertNotNull(AppDriver.waitFor(5000, () -> UgcNetManager.getArticlesIdNear(p[0], p[1], 2000).isEmpty() ? null : true));
        assertEquals("Genoa, the Superba from the sea", UgcNetManager.getArticlesIdNear(p[0], p[1], 2000).get(0).name);

        // Closing the quick info screen returns to the map, whose UGC layer is then switched off.
        // A fresh crosshair query must then no longer list the object.
        map = (MainActivity) driver.finishCurrent();
        map.getBase().extActivateUGC(false);
        list = ((QuickInfoActivity) driver.start(QuickInfoTest.crosshairAt(driver, map, MOLO[0], MOLO[1]))).getListView();
        assertEquals(-1, ugcRow(list, "ugc://restaurant/2"));
    }

    @Test
    public void anObjectIsAddedFromTheQuickInfoList() throws Exception {
        AppDriver driver = new AppDriver();
        // The crosshair is set far from the three objects, and the last row of its list is the one
        // that adds an object.
        ListView list = ((QuickInfoActivity) driver.start(QuickInfoTest.crosshairAt(driver, MapScreenTest.openMap(driver), 46.0, -6.0))).getListView();
        QuickInfoTest.clickRow(list, list.getCount() - 1);
        // Here the login comes before the editor opens, and the editor is whatever the current
        // activity starts within 5 s.
        assertEquals(Integer.valueOf(0), AccountTest.logIn("skipper@example.com", "seagull"));
        Activity editor = driver.start(AppDriver.waitFor(5000, () -> shadowOf(driver.current()).getNextStartedActivity()));
        ((EditText) editor.findViewById(R.id.ugcName)).setText("Biscay <buoy> & co");
        editor.findViewById(R.id.ugcSaveButton).performClick();
        assertEquals(UgcPreferences.RESULT_UGC_ADDED, shadowOf(editor).getResultCode());
        backToTheMap(driver);
        // The editor's intent holds the point in map units as XCoord and YCoord; converting them
        // back gives the latitude and longitude the server should store.
        Location at = NavManager.mMtoLatLong(new Point(editor.getIntent().getIntExtra("XCoord", 0), editor.getIntent().getIntExtra("YCoord", 0)));
        // In the expected text the name is XML-escaped, so "<", ">" and "&" become &lt;, &gt; and
        // &amp;. The coordinates are printed with six decimals in the US locale, so the decimal
        // sign is a dot; for example, 46.0 prints as 46.000000.
        String added = String.format(java.util.Locale.US, "category=\"marina\" name=\"Biscay &lt;buoy&gt; &amp; co\" lat=\"%.6f\" lng=\"%.6f\" user=\"Skipper\"",
                at.getLatitude(), at.getLongitude());
        assertNotNull("the server never got it", AppDriver.waitFor(15000, () -> tile(989, 728).contains(added) ? true : null));
    }

    @Test
    public void anEditIsUploadedAndReadBack() throws Exception {
        AppDriver driver = new AppDriver();
        // Object 1 is renamed; its coordinates must stay those of PARAGGI, printed with six
        // decimals.
        Activity editor = editor(driver, PARAGGI, "ugc://anchorage/1");
        ((EditText) editor.findViewById(R.id.ugcName)).setText("Paraggi buoys");
        editor.findViewById(R.id.ugcSaveButton).performClick();
        assertEquals(UgcPreferences.RESULT_UGC_CHANGED, shadowOf(editor).getResultCode());
        backToTheMap(driver);
        assertNotNull("the server never got it", AppDriver.waitFor(15000,
                () -> tile(1076, 742).contains("name=\"Paraggi buoys\" lat=\"44.310500\" lng=\"9.212000\" user=\"Skipper\"") ? true : null));
        AccountTest.awaitToast(R.string.ugc_sent);
        assertEquals("[]", AccountTest.sentInClear("/ugc?").toString());
        assertEquals(0, new File(ApplicationCommonPaths.ugcRoot).list((d, n) -> n.endsWith("_edit.xml")).length);
    }

    @Test
    public void aMoveTakesTheViewFinder() throws Exception {
        AppDriver driver = new AppDriver();
        Activity editor = editor(driver, GAIOLA, "ugc://hazard/3");
        // Move returns RESULT_UGC_MOVE and leaves the map's overlay in the mode where UGC objects
        // are moved.
        editor.findViewById(R.id.ugcMoveButton).performClick();
        assertEquals(UgcPreferences.RESULT_UGC_MOVE, shadowOf(editor).getResultCode());
        MainActivity map = backToTheMap(driver);
        assertTrue(map.getBase().getMainView().getOverlayView().isMovingUGCObjects());
        // the view finder is put 300 m east, and "move here"
        int[] p = NavManager.syncLatLongToMm(GAIOLA[0], GAIOLA[1]);
        // 300 is added to the x of the point in map units. The first child of moveLayout is the
        // "move here" button, which ends the mode and sends the new place.
        map.getBase().getMainView().getOverlayView().moveViewFinderOnGps(p[0] + 300, p[1]);
        ((ViewGroup) map.findViewById(R.id.moveLayout)).getChildAt(0).performClick();
        assertFalse(map.getBase().getMainView().getOverlayView().isMovingUGCObjects());
        // The expected position is that same shifted point converted back, so the check does not
        // depend on how many degrees 300 units make.
        Location moved = NavManager.mMtoLatLong(new Point(p[0] + 300, p[1]));
        String expected = String.format(java.util.Locale.US, "lat=\"%.6f\" lng=\"%.6f\" user=\"Skipper\"", moved.getLatitude(), moved.getLongitude());
        assertNotNull("the server never got it", AppDriver.waitFor(15000, () -> tile(1104, 769).contains(expected) ? true : null));
    }

    @Test
    public void abuseIsReported() throws Exception {
        AppDriver driver = new AppDriver();
        Activity editor = editor(driver, GAIOLA, "ugc://hazard/3");
        editor.findViewById(R.id.ugcAbuseButton).performClick();
        // After the abuse toast the ugcSpam folder must be empty, so no report is left waiting to
        // be sent.
        assertEquals(UgcPreferences.RESULT_UGC_REPORTED, shadowOf(editor).getResultCode());
        backToTheMap(driver);
        AccountTest.awaitToast(R.string.ugc_abuse_sent);
        assertEquals(0, new File(ApplicationCommonPaths.ugcSpam).list().length);
    }

    @Test
    public void withTheServerDownADeleteWaitsForTheNextUpload() throws Exception {
        AppDriver driver = new AppDriver();
        Activity editor = editor(driver, GAIOLA, "ugc://hazard/3");
        editor.findViewById(R.id.ugcDeleteButton).performClick();
        // The delete shows in the engine's metainfo at once, while the server is still up and
        // before anything is sent.
        assertTrue(NavManager.syncUgcGetMetainfoForURL("ugc://hazard/3").contains("\"isDeleted\":true"));
        // Stopping the server before leaving the editor makes the upload fail. The not-sent toast
        // then appears, and exactly one _delete.xml file stays in ugcRoot for the next upload.
        StoreServer.stop();
        backToTheMap(driver);
        AccountTest.awaitToast(R.string.ugc_not_sent);
        assertEquals(1, new File(ApplicationCommonPaths.ugcRoot).list((d, n) -> n.endsWith("_delete.xml")).length);
    }
}
