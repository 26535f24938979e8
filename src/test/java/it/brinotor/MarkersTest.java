/*
 * Tests markers end to end: a marker is created from the quick info list at the crosshair, then
 * edited, deleted or refused in AddMarkerActivity. Each outcome is checked in the stored row, read
 * through Utils.buildGeoIconFromId, and in the pin among the map overlay's children. Positions are
 * turned from latitude/longitude into the engine's coordinates by NavManager and compared within 2
 * units. Results travel back up the activity stack: AddMarkerActivity's result reaches the quick
 * info list, and the list's result reaches the map, each when the driver finishes the top screen.
 */
package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.map.NOverlayView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarkersTest {

    static final double LAT = 44.3, LON = 9.1;

    /**
     * The Location has an empty provider and only carries the latitude and longitude to
     * latLongToMm.
     */
    static Point at(double lat, double lon) {
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return NavManager.latLongToMm(l);
    }

    /** The marker's pin on the map; null when there is none. */
    static GeoIconView pin(MainActivity map, int id) {
        // Scans the overlay's children in order and returns the first GeoIconView whose item has
        // the given database id.
        NOverlayView overlay = map.getBase().getMainView().getOverlayView();
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View v = overlay.getChildAt(i);
            if (v instanceof GeoIconView && ((GeoIconView) v).item.dbId == id)
                return (GeoIconView) v;
        }
        return null;
    }

    /** The provider's row of the marker; null when there is none. */
    static GeoIcon row(int id) {
        return Utils.buildGeoIconFromId(RuntimeEnvironment.getApplication(), id);
    }

    /**
     * Writes the marker directly through commitOnDb, before any screen is open, at the fixed test
     * point. The id read back after the commit is the stored row's id.
     */
    static int stored(String name) {
        Point p = at(LAT, LON);
        GeoIcon m = new GeoIcon(p.x, p.y, -1, R.drawable.icon_, name, "");
        assertTrue(m.commitOnDb(RuntimeEnvironment.getApplication()));
        return m.dbId;
    }

    /** From the app's start: the map, the crosshair at the marker's point, its quick info row. */
    static AddMarkerActivity openMarker(AppDriver driver, MainActivity map) throws Exception {
        // Row 3 of the quick info list at that point holds the marker, as the other tests show by
        // reading its name there.
        QuickInfoActivity list = (QuickInfoActivity) driver.start(QuickInfoTest.crosshairAt(driver, map, LAT, LON));
        QuickInfoTest.clickRow(list.getListView(), 3);
        Intent edit = driver.nextStarted(3000);
        assertEquals(AddMarkerActivity.class.getName(), edit.getComponent().getClassName());
        return (AddMarkerActivity) driver.start(edit);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void chooseIcon(Activity a, int icon) {
        // Icons are found by a tag equal to their drawable id, autoboxed to an Integer.
        a.findViewById(R.id.addMarkerIcons).findViewWithTag(icon).performClick();
    }

    @Test
    public void aMarkerAddedFromQuickInfoIsStoredAndPinned() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        Intent qi = QuickInfoTest.crosshairAt(driver, map, LAT, LON);
        QuickInfoActivity list = (QuickInfoActivity) driver.start(qi);
        // Row 1 of the quick info list opens the add screen. Because this is the first marker, the
        // suggested name is the default format with 1.
        QuickInfoTest.clickRow(list.getListView(), 1);
        Activity add = driver.start(driver.nextStarted(3000));
        assertEquals(add.getString(R.string.marker_default_name, 1), QuickInfoTest.text(add, R.id.addMarkerName));
        type(add, R.id.addMarkerName, "Anchor spot");
        chooseIcon(add, R.drawable.cat_anchorage);
        add.findViewById(R.id.addMarkerSave).performClick();
        // On save, the result code is the new marker's id, which must be positive.
        int id = shadowOf(add).getResultCode();
        assertTrue(id > 0);
        // Finishing the add screen hands its result to the list. The list then reports code 1 with
        // the id as MarkerId, and finishing the list returns to the map.
        driver.finishCurrent();
        assertEquals(1, shadowOf(list).getResultCode());
        assertEquals(id, shadowOf(list).getResultIntent().getIntExtra("MarkerId", 0));
        assertTrue(driver.finishCurrent() instanceof MainActivity);

        GeoIcon stored = row(id);
        assertEquals("Anchor spot", stored.getName());
        assertEquals(R.drawable.cat_anchorage, stored.getIconId());
        // The stored point matches the crosshair's coordinates within 2 units.
        assertEquals(qi.getIntExtra("XCoord", 0), stored.getX(), 2);
        assertEquals(qi.getIntExtra("YCoord", 0), stored.getY(), 2);
        assertEquals(R.drawable.cat_anchorage, pin(map, id).getIconId());
        // the pin stands where the crosshair was: the next quick info there lists the marker
        list = (QuickInfoActivity) driver.start(QuickInfoTest.crosshairAt(driver, map, LAT, LON));
        assertEquals("Anchor spot", ((GeoItems) list.getListView().getItemAtPosition(3)).getName());
    }

    @Test
    public void aMarkerIsRenamedGivenAnIconAndMoved() throws Exception {
        AppDriver driver = new AppDriver();
        // The marker is stored before the map opens, so its pin must exist from the start.
        int id = stored("Old name");
        MainActivity map = MapScreenTest.openMap(driver);
        assertNotNull(pin(map, id));
        Activity edit = openMarker(driver, map);
        assertEquals("Old name", QuickInfoTest.text(edit, R.id.addMarkerName));
        type(edit, R.id.addMarkerName, "New name");
        chooseIcon(edit, R.drawable.pin_green);
        // Typing 44.35 moves the marker north, so only its Y changes. It is checked against
        // at(44.35, LON).y within 2 units.
        type(edit, R.id.addMarkerLat, "44.35");
        edit.findViewById(R.id.addMarkerSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // After RESULT_OK, the list shows the new name in the same row 3.
        QuickInfoActivity list = (QuickInfoActivity) driver.finishCurrent();
        assertEquals("New name", ((GeoItems) list.getListView().getItemAtPosition(3)).getName());
        list.finish();
        driver.finishCurrent();

        GeoIcon moved = row(id);
        assertEquals("New name", moved.getName());
        assertEquals(at(44.35, LON).y, moved.getY(), 2);
        GeoIconView pin = pin(map, id);
        assertEquals("New name", pin.item.getName());
        assertEquals(R.drawable.pin_green, pin.getIconId());
        // The pin is updated in place: its item carries the new name, icon and Y.
        assertEquals(moved.getY(), pin.item.getY());
    }

    @Test
    public void aMarkerIsDeleted() throws Exception {
        AppDriver driver = new AppDriver();
        int id = stored("To delete");
        MainActivity map = MapScreenTest.openMap(driver);
        Activity edit = openMarker(driver, map);
        edit.findViewById(R.id.addMarkerDelete).performClick();
        // Deleting asks for confirmation. The positive button confirms it, and the idle runs what
        // the dialog posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AddMarkerActivity.RESULT_DELETED, shadowOf(edit).getResultCode());
        QuickInfoActivity list = (QuickInfoActivity) driver.finishCurrent();
        // The list passes the deletion on to the map with code −2. The row and the pin must then
        // both be gone.
        assertEquals(-2, shadowOf(list).getResultCode());
        driver.finishCurrent();
        assertNull(row(id));
        assertNull(pin(map, id));
    }

    @Test
    public void aNameInUseAnEmptyNameOrABadPositionIsRefused() throws Exception {
        AppDriver driver = new AppDriver();
        stored("Taken");
        Point p = at(LAT, LON);
        // The add screen is opened directly with dbId −1 and the test point's coordinates, without
        // going through the map.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddMarkerActivity.class)
                .putExtra("dbId", -1).putExtra("XCoord", p.x).putExtra("YCoord", p.y);
        Activity add = driver.start(i);
        // The three inputs are a name already stored, a name of one space, and a latitude that is
        // not a number. Each must leave the screen open and show a dialog. That dialog is
        // dismissed so the next check finds a new one.
        for (String[] input : new String[][] { { "Taken", "44.3" }, { " ", "44.3" }, { "Free", "north" } }) {
            type(add, R.id.addMarkerName, input[0]);
            type(add, R.id.addMarkerLat, input[1]);
            add.findViewById(R.id.addMarkerSave).performClick();
            assertFalse(add.isFinishing());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // The map button ends the screen with RESULT_MAP.
        add.findViewById(R.id.addMarkerMap).performClick();
        assertEquals(AddMarkerActivity.RESULT_MAP, shadowOf(add).getResultCode());
    }
}
