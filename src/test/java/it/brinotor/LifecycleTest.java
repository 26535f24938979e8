/*
 * Follows the analytics session through the log lines tagged FlurryAgent. The splash's start of
 * FlurryService opens the session, a menu click logs an event, and finishing the main map stops
 * the service; the session end is checked once the service is destroyed. Robolectric only records
 * a started service, so the test builds and drives the service itself from the recorded intent.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;

import it.brinotor.flurry.FlurryService;
import it.brinotor.settings.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Deque;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The analytics session: opened by the service that the splash starts, closed with the main map. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /**
     * True when any line logged under FlurryAgent contains text; the order of the lines is not
     * checked.
     */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
            if (item.msg.contains(text))
                return true;
        return false;
    }

    @Test
    public void theAnalyticsSessionRunsFromTheSplashToTheMapsEnd() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        // the splash started the service; the system creates it
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FlurryService.class.getName(), started.getComponent().getClassName());
        // The service is created, then given one start command with flags 0 and start id 1, from
        // the intent the splash sent.
        ServiceController<FlurryService> service = Robolectric.buildService(FlurryService.class, started).create().startCommand(0, 1);
        assertTrue(logged("session start"));
        assertTrue(logged("event Bundle name - Marine: Europe"));

        // a screen's event
        Activity menu = driver.openMenu(map);
        MenuTest.entry(menu, MenuActivity.HELP_ID).performClick();
        assertTrue(logged("event Menu - Help button pressed"));
        // The help screen is started, finished and popped. If another screen, such as the menu, is
        // still above the map, it is finished and popped too, so the map is current again.
        driver.start(driver.nextStarted(3000)).finish();
        driver.finishCurrent();
        if (driver.current() != map) {
            driver.current().finish();
            driver.finishCurrent();
        }

        // the map closes (back): the session ends with the service
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        // No stop has been recorded so far, so the stop checked below can only come from the map's
        // end.
        map.finish();
        // AppDriver keeps its controllers in a private field named stack; the map's controller on
        // top is taken from it and driven through pause, stop and destroy.
        @SuppressWarnings("unchecked")
        Deque<ActivityController<?>> stack = (Deque<ActivityController<?>>) ReflectionHelpers.getField(driver, "stack");
        stack.pop().pause().stop().destroy();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(FlurryService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertTrue(logged("session end"));
    }
}
