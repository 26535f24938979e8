/*
 * Drives the search screen reached from the map's search button: text search with its quick
 * results and its history of recent picks, search by category around the map's centre, and typed
 * coordinates, each ending with the map centred on the chosen point. The search screen is an
 * activity group whose shown child changes, categories first and the text search once the field
 * takes focus, while the coordinates screen is started as an activity of its own. Helpers find
 * views by type in a depth-first walk, wait for the search worker through AppDriver.waitFor, and
 * compare map centres in the map units NavManager gives.
 */
package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import it.brinotor.common.NavItem;
import it.brinotor.digitalSearch.CategoryActivity;
import it.brinotor.digitalSearch.DigitalSearchActivity;
import it.brinotor.digitalSearch.LatLongActivity;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** The map's search button opens the search screen, categories first. */
    static SearchActivityGroup openSearch(AppDriver driver) throws Exception {
        driver.current().findViewById(R.id.searchButton).performClick();
        Intent search = driver.nextStarted(3000);
        assertEquals(SearchActivityGroup.class.getName(), search.getComponent().getClassName());
        return (SearchActivityGroup) driver.start(search);
    }

    /** The child shown; Robolectric's activity answers getParent only when told its parent. */
    static Activity child(SearchActivityGroup group) {
        Activity child = group.getLocalActivityManager().getCurrentActivity();
        shadowOf(child).setParent(group);
        return child;
    }

    /** The search field gains focus: the text search takes the categories' place. */
    static DigitalSearchActivity textSearch(SearchActivityGroup group) {
        group.findViewById(R.id.searchText).requestFocus();
        return (DigitalSearchActivity) child(group);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first and pre-order: the view itself is tried before its children, the children in
        // index order, and the first match is returned; a leaf or a group with no match gives
        // null.
        if (cls.isInstance(v))
            return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void type(Activity a, String text) {
        // Writes into the first EditText of the window's view tree; on a screen with none, find
        // returns null and this line throws.
        find(a.getWindow().getDecorView(), EditText.class).setText(text);
    }

    /** The search button and the worker's answer; the names listed. */
    static String fullSearch(ListActivity search) throws Exception {
        // Cleared first, so that a dialog checked afterwards can only have come from this search.
        ShadowAlertDialog.reset();
        find(search.getWindow().getDecorView(), Button.class).performClick();
        // Polls for up to 5 s until the first Button is enabled again; waitFor stops on a non-null
        // answer, so a disabled button answers null to keep it waiting.
        AppDriver.waitFor(5000, () -> find(search.getWindow().getDecorView(), Button.class).isEnabled() ? true : null);
        return names(search.getListView());
    }

    static String names(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            s.append(i > 0 ? "," : "").append(((NavItem) list.getAdapter().getItem(i)).getName());
        return s.toString();
    }

    static void assertCentredOn(MainActivity map, double lat, double lon) {
        // syncLatLongToMm returns the point as an x, y pair in map units, and the map's centre may
        // differ from it by up to 5 units on each axis.
        int[] mm = NavManager.syncLatLongToMm(lat, lon);
        MapInfos extents = map.getBase().getMainView().getMapInfos();
        assertEquals(mm[0], extents.getCenterX(), 5);
        assertEquals(mm[1], extents.getCenterY(), 5);
    }

    static void centreMap(MainActivity map, double lat, double lon) {
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lon);
        map.getBase().getMainView().setCenter(NavManager.latLongToMm(l), 100f);
        // Running the main looper for a second lets anything queued on the main thread in that
        // time run before a search reads the centre.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aTextSearchCentresTheMapOnThePlaceAndKeepsItAsRecent() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        DigitalSearchActivity search = textSearch(openSearch(driver));
        // With nothing typed and no place picked yet, the list starts empty.
        assertEquals(0, search.getListView().getCount());
        // two characters: the quick search as one types, words starting so (the harbour and the
        // tide station Genova)
        type(search, "ge");
        assertEquals("Genova,Genova,Genova fuel dock,Lanterna di Genova", names(search.getListView()));
        type(search, "Portofino");
        assertEquals("Portofino", fullSearch(search));
        QuickInfoTest.clickRow(search.getListView(), 0);
        // The pick goes back to the map as result code 3, set on the group that is the child's
        // parent.
        assertEquals(3, shadowOf(search.getParent()).getResultCode());
        assertTrue(driver.finishCurrent() instanceof MainActivity);
        // 44.3036, 9.2097 is where the Portofino result centres the map; the category test below
        // expects the same point.
        assertCentredOn(map, 44.3036, 9.2097);
        assertEquals("Portofino", QuickInfoTest.text(map, R.id.baloon_title));
        // the next search lists it before anything is typed
        search = textSearch(openSearch(driver));
        assertEquals("Portofino", names(search.getListView()));
        assertEquals(R.drawable.cat_harbour, ((NavItem) search.getListView().getItemAtPosition(0)).getIconId());
        // a quick search longer than the history, then back to one character: the history again
        type(search, "ge");
        assertEquals("Genova,Genova,Genova fuel dock,Lanterna di Genova", names(search.getListView()));
        // At one character the quick search stops and the list falls back to the history.
        type(search, "g");
        assertEquals("Portofino", names(search.getListView()));
    }

    @Test
    public void aCategorySearchListsThePlacesAroundTheMapCentre() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        centreMap(map, 44.40, 8.93);
        CategoryActivity categories = (CategoryActivity) child(openSearch(driver));
        ListView list = categories.getListView();
        // the engine's categories, in the order of their ids
        assertEquals("Harbour", list.getItemAtPosition(0));
        // Index 6 is the tide station, so at least seven categories are listed, in id order.
        assertEquals("Tide station", list.getItemAtPosition(6));
        QuickInfoTest.clickRow(list, 0);
        // within 50 km, nearest first (La Spezia, 80 km away, is not)
        assertEquals("Genova,Portofino", names(categories.getListView()));
        // Row 1 is Portofino, the farther of the two.
        QuickInfoTest.clickRow(categories.getListView(), 1);
        assertTrue(driver.finishCurrent() instanceof MainActivity);
        assertCentredOn(map, 44.3036, 9.2097);
    }

    @Test
    public void typedCoordinatesCentreTheMap() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        openSearch(driver).findViewById(R.id.titleRightButton).performClick();
        Intent intent = driver.nextStarted(3000);
        assertEquals(LatLongActivity.class.getName(), intent.getComponent().getClassName());
        Activity latLong = driver.start(intent);
        ((EditText) latLong.findViewById(R.id.latitudeText)).setText("43.25");
        ((EditText) latLong.findViewById(R.id.longitudeText)).setText("-2.5");
        latLong.findViewById(R.id.latlongGoButton).performClick();
        // Go closes the coordinates screen and then the search group, each finishCurrent returning
        // the activity now in front.
        assertTrue(driver.finishCurrent() instanceof SearchActivityGroup);
        assertTrue(driver.finishCurrent() instanceof MainActivity);
        assertCentredOn(map, 43.25, -2.5);
        // Decimal degrees become degrees and minutes: 0.25 × 60 gives 15.000' north, and -2.5
        // gives 2° with 0.5 × 60 = 30.000' west.
        assertEquals("43°15.000'N\n2°30.000'W", QuickInfoTest.text(map, R.id.baloon_title));
    }

    @Test
    public void shortKeysUnknownNamesAndBadCoordinatesAreRefused() throws Exception {
        AppDriver driver = new AppDriver();
        MapScreenTest.openMap(driver);
        SearchActivityGroup group = openSearch(driver);
        DigitalSearchActivity search = textSearch(group);
        // one character: no quick search, and the button asks for two
        type(search, "G");
        assertEquals(0, search.getListView().getCount());
        ShadowAlertDialog.reset();
        find(search.getWindow().getDecorView(), Button.class).performClick();
        assertEquals(search.getString(R.string.alert_insert_at_least2char), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // the quick search takes word starts, the full search the name anywhere; nothing found: an alert
        type(search, "nova");
        // Genova holds "nova" only mid-word: the quick search lists nothing, while the full search
        // finds all four.
        assertEquals("", names(search.getListView()));
        assertEquals("Genova,Genova,Genova fuel dock,Lanterna di Genova", fullSearch(search));
        type(search, "Atlantis");
        assertEquals("", fullSearch(search));
        assertEquals(search.getString(R.string.alert_no_res_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // An empty result keeps the search screen open for another try.
        assertFalse(group.isFinishing());
        // coordinates: not numbers, or off the map
        group.findViewById(R.id.titleRightButton).performClick();
        Activity latLong = driver.start(driver.nextStarted(3000));
        // Each pair is refused: a latitude that is not a number, latitude 86 although it lies
        // within ±90, and longitude 181, beyond ±180.
        for (String[] bad : new String[][] { { "4x.5", "9" }, { "86", "9" }, { "44", "181" } }) {
            ShadowAlertDialog.reset();
            ((EditText) latLong.findViewById(R.id.latitudeText)).setText(bad[0]);
            ((EditText) latLong.findViewById(R.id.longitudeText)).setText(bad[1]);
            latLong.findViewById(R.id.latlongGoButton).performClick();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(alert);
            assertEquals(latLong.getString(R.string.alert_latlong_invalid), shadowOf(alert).getMessage());
            assertFalse(latLong.isFinishing());
        }
        // No pass set a result, so nothing is sent back to the search group.
        assertNull(shadowOf(latLong).getResultIntent());
    }
}
