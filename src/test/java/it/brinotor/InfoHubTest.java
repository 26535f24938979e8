/*
 * Checks the info hub with no saved place. The Weather menu entry starts InfoActivity, which
 * embeds the main map in sight mode as a preview inside its own window. The hub's left title
 * button then finishes it with result 11111, and once the hub is gone the main map is no longer a
 * preview.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import it.brinotor.infos.InfoActivity;
import it.brinotor.map.NMainView;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoHubTest {

    @Test
    public void withNoSavedPlaceTheHubShowsTheMapInSightModeAndMapGoesBack() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        Activity menu = driver.tapMenuEntry(map, MenuActivity.WEATHER_ID);
        Intent hubIntent = driver.nextStarted(3000);
        assertEquals(InfoActivity.class.getName(), hubIntent.getComponent().getClassName());
        Activity hub = driver.start(hubIntent);

        // the embedded map is a main activity in sight mode, as a preview
        Activity embedded = ((InfoActivity) hub).getLocalActivityManager().getActivity(InfoActivity.MYINFOS_ACTIVITY_ID);
        assertTrue(embedded instanceof MainActivity);
        // Sight mode is told to the embedded map by its intent's action, SIGTH_ACTION as the
        // constant is spelled.
        assertEquals(CommonBase.SIGTH_ACTION, embedded.getIntent().getAction());
        assertTrue(CommonBase.isPreview());
        // The embedded map's views hang from the hub's decor view, so the map is drawn inside the
        // hub's window.
        assertSame(hub.getWindow().getDecorView(), embedded.getWindow().getDecorView().getRootView());
        assertTrue(((ViewGroup) embedded.findViewById(R.id.mapContainer)).getChildAt(0) instanceof NMainView);

        hub.findViewById(R.id.titleLeftButton).performClick();
        assertTrue(hub.isFinishing());
        // 11111 is the result code the hub sets when its left button closes it.
        assertEquals(11111, shadowOf(hub).getResultCode());
        driver.finishCurrent();
        // isPreview is a static flag on CommonBase; it must read false only after the hub has been
        // finished and popped.
        assertFalse("the main map is no preview once the hub is gone", CommonBase.isPreview());
    }
}
