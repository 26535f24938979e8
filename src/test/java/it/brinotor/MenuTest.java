/*
 * Tests MenuActivity as AppDriver opens it over the map. It checks that each entry starts its
 * screen, what the feedback mail carries, how results from child screens come back to the map, and
 * which entries show for the region and the selected map type. Entries are looked up by a tag
 * equal to their id. moveTo jumps the map through NavManager coordinates and then sends a short
 * drag. SettingsData is a shared instance that the last test changes directly before it opens the
 * menu.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.infos.InfoActivity;
import it.brinotor.map.MapInfos;
import it.brinotor.map.MapType;
import it.brinotor.map.NMainView;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.HelpActivity;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.settings.SettingsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    static View entry(Activity menu, int id) {
        // findViewWithTag compares with equals against the boxed id. It returns null when the menu
        // does not show that entry, which is how a hidden entry is detected.
        return menu.getWindow().getDecorView().findViewWithTag(Integer.valueOf(id));
    }

    /** The map moved to (lat, lon); US waters hold the engine's S57 regions (the map keeps its place for the next test). */
    static void moveTo(MainActivity map, double lat, double lon) {
        // syncLatLongToMm returns x at index 0 and y at index 1. After the jump, a 10 px drag to
        // the left goes through the drag helper's down/move/up sequence and one-second idle.
        int[] p = NavManager.syncLatLongToMm(lat, lon);
        map.getBase().getMainView().setCenter(new Point(p[0], p[1]), 2000f);
        MapScreenTest.drag(map, 160, 300, 150, 300);
    }

    @Test
    public void eachEntryStartsItsScreen() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        moveTo(map, 40.0, 12.0);
        // The store's products must be loaded, which is waited for up to 15000, before the entries
        // and buttons that depend on them are checked.
        assertNotNull(AppDriver.waitFor(15000, () -> InAppProductsManager.getProductsMap()));
        // entry, screen, whether the menu waits for its result to pass it up
        Object[][] entries = { { MenuActivity.SHOP_ID, ProductListActivity.class, true },
                { MenuActivity.ARCHIVE_ID, FavouriteSearch.class, true }, { MenuActivity.SETTINGS_ID, SettingsActivity.class, true },
                { MenuActivity.MAP_OPTIONS_ID, MapOptionsActivity.class, true }, { MenuActivity.WEATHER_ID, InfoActivity.class, true },
                // nothing bought, no S57 charts here: the download entry offers the charts
                { MenuActivity.DOWNLOAD_ID, SeeAllListActivity.class, true },
                { MenuActivity.NEWSSTAND_ID, NewsStandActivity.class, false }, { MenuActivity.HELP_ID, HelpActivity.class, false } };
        for (Object[] e : entries) {
            // The menu is opened fresh for each entry. After each check, both the menu and the
            // started screen are closed so the next round starts from the map.
            Activity menu = driver.openMenu(map);
            entry(menu, (Integer) e[0]).performClick();
            Intent started = driver.nextStarted(3000);
            assertNotNull("entry " + e[0] + " started nothing", started);
            assertEquals(((Class<?>) e[1]).getName(), started.getComponent().getClassName());
            // A menu that waits for a result must still be open after starting the screen. One
            // that does not wait must already be finishing.
            assertEquals("menu waits for " + e[1], e[2], !menu.isFinishing());
            if (e[1] == SeeAllListActivity.class)
                assertEquals("CHART", started.getStringExtra("TYPE"));
            menu.finish();
            driver.finishCurrent();
        }
        // Nav+ products in the store, none bought: the menu offers them
        Activity menu = driver.openMenu(map);
        // With products loaded and none bought, the Nav+ button shows and the update-all button is
        // gone.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.getNavPlusButton).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.getUpdateAllButton).getVisibility());
    }

    @Test
    public void feedbackCarriesVersionCentreScaleAndDevice() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        Activity menu = driver.openMenu(map);
        entry(menu, MenuActivity.FEEDBACK_ID).performClick();
        Intent chooser = driver.nextStarted(3000);
        // Feedback starts a chooser that wraps an ACTION_SEND intent, and the mail's text is
        // checked inside that wrapped intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The centre comes from the menu's own intent. Its first formatted coordinate and the raw
        // "(x, y)" pair must both appear, along with the version, the device id and the scale
        // label shown on the map.
        int x = menu.getIntent().getIntExtra("centerX", 0), y = menu.getIntent().getIntExtra("centerY", 0);
        String lat = it.brinotor.common.Utils.LatLongRep(NavManager.mMtoLatLong(new Point(x, y))).get(0);
        String scale = ((TextView) map.findViewById(R.id.scaleText)).getText().toString();
        assertFalse(scale.isEmpty());
        for (String field : new String[] { "1.0", AppDriver.DEVICE_ID, lat, "(" + x + ", " + y + ")", "Scale: " + scale })
            assertTrue(field + " in " + text, text.contains(field));
        assertFalse("the menu stays", menu.isFinishing());
    }

    @Test
    public void childResultsReachTheMap() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        // the info hub's map button: the hub's embedded preview map gives the main map back
        Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(CommonBase.SIGTH_ACTION)).setup();
        assertTrue(CommonBase.isPreview());
        Activity menu = driver.openMenu(map);
        entry(menu, MenuActivity.WEATHER_ID).performClick();
        // When the info screen returns code 11111, the menu finishes and the preview flag is
        // cleared.
        shadowOf(menu).receiveResult(driver.nextStarted(3000), 11111, null);
        assertTrue(menu.isFinishing());
        driver.finishCurrent();
        assertFalse(CommonBase.isPreview());

        // a place chosen in the favourites: the map centres on it
        int[] malta = NavManager.syncLatLongToMm(35.9, 14.5);
        menu = driver.openMenu(map);
        entry(menu, MenuActivity.ARCHIVE_ID).performClick();
        // When the favourites screen returns code 4 with X and Y, the map centres there within 50
        // units after a 2 s idle.
        shadowOf(menu).receiveResult(driver.nextStarted(3000), 4, new Intent().putExtra("X", malta[0]).putExtra("Y", malta[1]));
        driver.finishCurrent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MapInfos extents = map.getBase().getMainView().getMapInfos();
        assertEquals(malta[0], extents.getCenterX(), 50);
        assertEquals(malta[1], extents.getCenterY(), 50);

        // S57 charts here: the download entry starts the download-area mode on the map
        moveTo(map, 41.5, -70.0);
        menu = driver.openMenu(map);
        assertEquals(map.getString(R.string.menu_download_maps), ((TextView) menu.findViewById(R.id.downloadMapButton)).getText());
        entry(menu, MenuActivity.DOWNLOAD_ID).performClick();
        assertEquals(15, shadowOf(menu).getResultCode());
        driver.finishCurrent();
        assertEquals(NMainView.MODE.SELECT_DOWNLOAD_AREA, map.getBase().getMainView().getCurrentMode());
    }

    @Test
    public void mapOptionsAreHiddenOnS57Charts() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        // On an S57 region with the GOV map selected, the map-options entry is absent. With NAV
        // selected, it is present again.
        moveTo(map, 41.5, -70.0);
        SettingsData settings = SettingsData.getInstance(map);
        settings.selectedMap = MapType.GOV;
        Activity menu = driver.openMenu(map);
        assertNull(entry(menu, MenuActivity.MAP_OPTIONS_ID));
        menu.finish();
        driver.finishCurrent();
        settings.selectedMap = MapType.NAV;
        assertNotNull(entry(driver.openMenu(map), MenuActivity.MAP_OPTIONS_ID));
    }
}
