/*
 * Checks, through the running app under Robolectric, that saved places and the entries within one
 * place can be reordered, and that the new order is both stored and shown. Two places are written
 * straight through MyInfosManager. The hub's title button then opens their list, where an up arrow
 * swaps the places and a row opens that place's editor for moving, removing and renaming entries.
 * Each check of the stored order builds a fresh MyInfosManager, so it reads what was saved rather
 * than the list's own state. openHub and labels come from SavedPlacesTest.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.widget.ListView;

import it.brinotor.infos.InfoActivity;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.MyInfoListItemsActivity;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static it.brinotor.SavedPlacesTest.labels;
import static it.brinotor.SavedPlacesTest.openHub;
import static org.junit.Assert.assertEquals;

/** In a JVM of its own: the saved places outlive a test. */
@RunWith(RobolectricTestRunner.class)
public class SavedPlacesOrderTest {

    @Test
    public void thePlacesAndTheirEntriesAreReordered() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        MyInfosManager manager = new MyInfosManager(map);
        Point brest = MarkersTest.at(48.36, -4.77);
        manager.addLocation(MyInfoDescriptor.createInfoDescriptor(brest.x, brest.y, "", map));
        // The same point 1000 map units further along y, so the two places differ; both are given
        // no name, and the asserts below show them listed as Location 1 and Location 2.
        manager.addLocation(MyInfoDescriptor.createInfoDescriptor(brest.x, brest.y + 1000, "", map));

        InfoActivity hub = openHub(driver, map);
        hub.findViewById(R.id.titleRightButton).performClick();
        Intent listIntent = driver.nextStarted(3000);
        assertEquals(MyInfoListItemsActivity.class.getName(), listIntent.getComponent().getClassName());
        ListView places = ((MyInfoListItemsActivity) driver.start(listIntent)).getListView();
        // one more place: the list opens the pin map
        driver.current().findViewById(R.id.infoListPinButton).performClick();
        assertEquals(CommonBase.PIN_ACTION, driver.nextStarted(3000).getAction());
        // Location 2 up: it comes first
        places.getAdapter().getView(1, null, places).findViewById(R.id.infoItemUp).performClick();
        // A new manager reads the stored places, so this shows that the swap was saved as soon as
        // the arrow was tapped.
        assertEquals("Location 2", new MyInfosManager(map).getLocation(0).getName());
        // its edit: the tide entry up above the weather, renamed, saved
        QuickInfoTest.clickRow(places, 0);
        Activity editor = driver.start(driver.nextStarted(3000));
        ListView entries = ((MyInfoEditActivity) editor).getListView();
        // Entry 2 moves up to index 1, and the removal at index 3 then acts on the order after
        // that move; the gallery's labels checked at the end show the result of both steps.
        entries.getAdapter().getView(2, null, entries).findViewById(R.id.myInfoItemUp).performClick();
        entries.getAdapter().getView(3, null, entries).findViewById(R.id.myInfoItemRemove).performClick();
        MarkersTest.type(editor, R.id.myInfoName, "Le Conquet");
        editor.findViewById(R.id.myInfoSave).performClick();
        driver.finishCurrent();

        MyInfosManager saved = new MyInfosManager(map);
        assertEquals("Le Conquet,Location 1", saved.getLocation(0).getName() + "," + saved.getLocation(1).getName());
        // Done: the hub's gallery shows the places in their new order
        driver.current().findViewById(R.id.infoListDoneButton).performClick();
        // Done finishes the list, and finishCurrent hands back the activity now in front, which
        // must be the very hub instance opened earlier.
        assertEquals(hub, driver.finishCurrent());
        Activity gallery = hub.getLocalActivityManager().getCurrentActivity();
        assertEquals("Le Conquet", QuickInfoTest.text(gallery, R.id.infoGalleryName));
        assertEquals("Wind forecast;Tide: Brest;Weather;", labels((ListView) gallery.findViewById(R.id.infoGalleryItems)));
    }
}
