/*
 * Opens the chart selector popup from the map, taps the government chart radio and then the
 * nautical one, and checks the saved map type after each.
 */
package it.brinotor;

import android.os.Looper;
import android.view.View;

import it.brinotor.map.MapType;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** In a JVM of its own: the local broadcasts reach every map screen still alive in the process. */
@RunWith(RobolectricTestRunner.class)
public class ChartSelectorTest {

    @Test
    public void theChartSelectorSwitchesToGovChartsAndBack() throws Exception {
        MainActivity map = openMap(new AppDriver());
        map.findViewById(R.id.chart_selector_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is not part of the activity's views, so it is taken from the application's
        // latest popup window.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.radio_gov).performClick();
        // One second of looper time lets the broadcast of the change reach the map before the
        // setting is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MapType.GOV, SettingsData.getInstance(map).selectedMap);
        popup.findViewById(R.id.radio_nautical).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MapType.NAV, SettingsData.getInstance(map).selectedMap);
    }
}
