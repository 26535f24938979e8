/*
 * Saves a place from a ski resort's balloon on the map and follows it into the info hub, checking
 * that the saved place carries its nearest tide and current stations. The resort list is handed
 * straight to the overlay, and the resort pin is tapped to open its balloon. The balloon's button
 * then starts the editor, with the place passed as a serialized descriptor extra. Saving it is
 * read back through a fresh MyInfosManager, and the hub's gallery lists its entries. openHub and
 * labels are shared with SavedPlacesOrderTest.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.geoViews.PinView;
import it.brinotor.infos.InfoActivity;
import it.brinotor.map.NOverlayView;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.MyInfoGalleryActivity;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavedPlacesTest {

    /** From the map, the menu's "Wind & tides": the info hub. */
    static InfoActivity openHub(AppDriver driver, MainActivity map) throws Exception {
        Activity menu = driver.tapMenuEntry(map, MenuActivity.WEATHER_ID);
        Intent hub = driver.nextStarted(3000);
        assertEquals(InfoActivity.class.getName(), hub.getComponent().getClassName());
        return (InfoActivity) driver.start(hub);
    }

    /** The labels of the entries a list shows. */
    static String labels(ListView list) {
        StringBuilder b = new StringBuilder();
        // getView with a null recycled view inflates each row anew, so every adapter entry is read
        // even if the list was never laid out; each label is followed by a semicolon, the last one
        // included.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            b.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.infoRowLabel)).getText()).append(';');
        return b.toString();
    }

    @Test
    public void aPlaceSavedFromAResortBalloonHasItsNearestStations() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        NOverlayView overlay = map.getBase().getMainView().getOverlayView();
        // the snow report's answer, as the map's weather listener hands it to the overlay
        Vector<NaviItemAppSkiResort> resorts = new Vector<NaviItemAppSkiResort>();
        resorts.add(new NaviItemAppSkiResort("Le Conquet", 48.36, -4.77));
        overlay.manageResortsPin(resorts);
        // Only pins tagged with a resort are tapped, which opens their balloon.
        for (int i = 0; i < overlay.getChildCount(); i++)
            if (overlay.getChildAt(i) instanceof PinView && overlay.getChildAt(i).getTag() instanceof NaviItemAppSkiResort)
                overlay.getChildAt(i).performClick();
        View button = null;
        // The last visible child holding a balloon button wins; if none is found, button stays
        // null and the click below throws, failing the test.
        for (int i = 0; i < overlay.getChildCount(); i++)
            if (overlay.getChildAt(i).getVisibility() == View.VISIBLE && overlay.getChildAt(i).findViewById(R.id.baloon_button) != null)
                button = overlay.getChildAt(i).findViewById(R.id.baloon_button);
        button.performClick();
        Intent edit = driver.nextStarted(3000);
        assertEquals(MyInfoEditActivity.class.getName(), edit.getComponent().getClassName());
        MyInfoDescriptor place = (MyInfoDescriptor) edit.getSerializableExtra("descriptor");
        assertEquals("Brest", place.getTides().firstElement().name);
        assertEquals("Raz de Sein", place.getCurrents().firstElement().name);
        // The tide station's URL is the descriptor's item at index 2, the same slot the gallery
        // shows as its third row.
        assertEquals(place.getTides().firstElement().url, place.getItemAt(2).getUrl());

        Activity editor = driver.start(edit);
        assertEquals("Le Conquet", QuickInfoTest.text(editor, R.id.myInfoName));
        editor.findViewById(R.id.myInfoSave).performClick();
        driver.finishCurrent();
        // Exactly one place is stored, as read by a new manager.
        assertEquals(1, new MyInfosManager(map).getLocationSize());

        // the info hub shows it in its gallery; its tide entry opens the Brest station
        InfoActivity hub = openHub(driver, map);
        // The hub shows its screens as child activities, and the one in front on opening is the
        // gallery.
        Activity gallery = hub.getLocalActivityManager().getCurrentActivity();
        assertTrue(gallery instanceof MyInfoGalleryActivity);
        assertEquals("Le Conquet", QuickInfoTest.text(gallery, R.id.infoGalleryName));
        ListView items = (ListView) gallery.findViewById(R.id.infoGalleryItems);
        assertEquals("Wind forecast;Weather;Tide: Brest;Current: Raz de Sein;", labels(items));
        // Row 2 is "Tide: Brest"; its click starts the station screen with the station's URL under
        // TideURL.
        QuickInfoTest.clickRow(items, 2);
        Intent tide = driver.nextStarted(3000);
        assertEquals(place.getTides().firstElement().url, tide.getStringExtra("TideURL"));
    }
}
