/*
 * Robolectric tests that drive the map screen with synthetic input and check what it changes.
 * openMap walks from launch through the disclosure screen to MainActivity with an AppDriver.
 * touch, drag and pinch build MotionEvents, dispatch them to the activity and advance the paused
 * main looper, so posted callbacks and timed gestures run between events. Each test then either
 * reads the main view's MapInfos, which the map updates in place so one reference sees every
 * change, or reads the intents the driver reports as started. Every check follows the same order:
 * dispatch the input, idle the looper, then assert.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import it.brinotor.map.MapInfos;
import it.brinotor.map.SightOverlay;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /** From the app's start, accepts the disclosure and returns the map screen. */
    static MainActivity openMap(AppDriver driver) throws Exception {
        driver.launch();
        // The first started intent is the disclosure screen; it has to be turned into a running
        // activity before its accept button exists to be clicked.
        Activity disclosure = driver.start(driver.nextStarted(5000));
        disclosure.findViewById(R.id.disclosure_accept).performClick();
        // Accepting must start MainActivity. The class-name check turns a wrong screen into an
        // assertion failure rather than a ClassCastException on the cast below.
        Intent next = driver.nextStarted(15000);
        assertNotNull("the accept opened nothing", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return (MainActivity) driver.start(next);
    }

    /**
     * Sends one single-pointer event whose down and event times are both now. The event is
     * recycled after dispatch, then the looper clock moves 20 ms, so a gesture of n events spans
     * about n × 20 ms of simulated time.
     */
    static void touch(Activity a, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Sends a down, ten moves spaced evenly on the straight line, and an up. For example,
     * (200,250) to (100,250) moves x through 190, 180, … 100. A final one-second idle lets any
     * motion that continues after release settle before the caller asserts.
     */
    static void drag(Activity a, float x1, float y1, float x2, float y2) {
        touch(a, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++)
            touch(a, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        touch(a, MotionEvent.ACTION_UP, x2, y2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aPanMovesTheExtents() throws Exception {
        // Dragging the finger 100 px to the left must raise the west edge. The width must stay
        // within 1% of its old value, because a pan must not zoom.
        MainActivity map = openMap(new AppDriver());
        MapInfos extents = map.getBase().getMainView().getMapInfos();
        int west = extents.getWest(), north = extents.getNorth(), width = extents.getEast() - west;
        drag(map, 200, 250, 100, 250);
        assertTrue(extents.getWest() > west);
        assertEquals(width, extents.getEast() - extents.getWest(), width / 100);
    }

    @Test
    public void zoomButtonsHalveAndDoubleTheMetresPerPixel() throws Exception {
        // Each button press is followed by a 2 s idle so the zoom completes. Zooming in must halve
        // metersPerPixel and zooming out must restore it, each within 1%.
        MainActivity map = openMap(new AppDriver());
        MapInfos extents = map.getBase().getMainView().getMapInfos();
        double mpp = extents.metersPerPixel;
        map.findViewById(R.id.zoomup).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(mpp / 2, extents.metersPerPixel, mpp / 100);
        map.findViewById(R.id.zoomdown).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(mpp, extents.metersPerPixel, mpp / 100);
    }

    @Test
    public void theCrosshairOpensQuickInfoAtTheMapCentre() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        MapInfos extents = map.getBase().getMainView().getMapInfos();
        // The press is held for 400 ms before it is released, which makes it a long press rather
        // than a tap.
        touch(map, MotionEvent.ACTION_DOWN, 160, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        touch(map, MotionEvent.ACTION_UP, 160, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        map.findViewById(R.id.quickInfoButton).performClick();
        Intent quickInfo = driver.nextStarted(3000);
        assertNotNull(quickInfo);
        assertEquals(QuickInfoActivity.class.getName(), quickInfo.getComponent().getClassName());
        // extents is the live object, so the centre is read after the gesture and the click. The
        // crosshair's coordinates may differ from it by at most 2 units.
        assertEquals(extents.getCenterX(), quickInfo.getIntExtra("XCoord", 0), 2);
        assertEquals(extents.getCenterY(), quickInfo.getIntExtra("YCoord", 0), 2);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheSightComesUnderTheFingerButNotWithADrag() throws Exception {
        // A 100 px drag in 20 px steps, held for 400 ms, must not show the sight. The 3 s idle
        // after the up lets the gesture end before the press.
        MainActivity map = openMap(new AppDriver());
        SightOverlay sight = (SightOverlay) map.findViewById(R.id.sightOverlay);
        touch(map, MotionEvent.ACTION_DOWN, 100, 200);
        for (int i = 1; i <= 5; i++)
            touch(map, MotionEvent.ACTION_MOVE, 100 + i * 20, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.INVISIBLE, sight.getVisibility());
        touch(map, MotionEvent.ACTION_UP, 200, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // a press 20 px right of and below the middle, on a screen whose status bar is 50 px high
        float x = sight.getWidth() / 2 + 20, y = sight.getHeight() / 2 + 20;
        long now = SystemClock.uptimeMillis();
        // offsetLocation shifts the event's coordinates but not its raw ones. The expected
        // translation of 20, rather than 70, shows that the sight is placed from window-local
        // coordinates.
        MotionEvent press = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y + 50, 0);
        press.offsetLocation(0, -50);
        map.dispatchTouchEvent(press);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, sight.getVisibility());
        // The translation is read from the parent of the quickInfoCenter view, measured from the
        // middle of the sight.
        View cross = (View) sight.findViewById(R.id.quickInfoCenter).getParent();
        assertEquals(20, cross.getTranslationX(), 1);
        assertEquals(20, cross.getTranslationY(), 1);
        // a tap on the shown sight moves it; once it has faded, a long press puts it under the finger
        touch(map, MotionEvent.ACTION_UP, x, y);
        touch(map, MotionEvent.ACTION_DOWN, x - 50, y - 50);
        touch(map, MotionEvent.ACTION_UP, x - 50, y - 50);
        // While the sight is shown, a tap at x-50 moves it there: 20 − 50 = −30.
        assertEquals(-30, cross.getTranslationX(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the 3 s fade, a 400 ms press at x-10 places it at 20 − 10 = 10 on both axes.
        touch(map, MotionEvent.ACTION_DOWN, x - 10, y - 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        touch(map, MotionEvent.ACTION_UP, x - 10, y - 10);
        assertEquals(10, cross.getTranslationX(), 1);
        assertEquals(10, cross.getTranslationY(), 1);
    }

    @Test
    public void theExtentsAreKeptForTheNextStart() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        drag(map, 200, 250, 100, 250);
        MapInfos extents = map.getBase().getMainView().getMapInfos();
        int west = extents.getWest(), north = extents.getNorth();
        map.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MapInfos restored = ((MainActivity) driver.current()).getBase().getMainView().getMapInfos();
        assertEquals(west, restored.getWest());
        assertEquals(north, restored.getNorth());
    }

    /**
     * Builds a two-finger event with pointer ids 0 and 1 placed d apart on a horizontal line
     * through (cx, cy). For cx=160 and d=200, the fingers are at x=60 and x=260. The obtain
     * overload takes pointer count 2, then zero meta and button state, precision 1, and zero for
     * device, edge flags, source and flags.
     */
    static MotionEvent twoFingers(long down, int action, float cx, float cy, float d) {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = cx + (i == 0 ? -d : d) / 2;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers from d1 to d2 apart about (cx, cy). */
    static void pinch(Activity a, float cx, float cy, float d1, float d2) {
        // Every two-finger event shares one down time. The first finger goes down alone at the
        // left pointer's position. The second finger's down and up carry pointer index 1 in the
        // action's index bits, and the last up lands where the first finger ends.
        long down = SystemClock.uptimeMillis();
        touch(a, MotionEvent.ACTION_DOWN, cx - d1 / 2, cy);
        a.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d1));
        for (int i = 1; i <= 10; i++) {
            a.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, cx, cy, d1 + (d2 - d1) * i / 10));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        a.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d2));
        touch(a, MotionEvent.ACTION_UP, cx - d2 / 2, cy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void aPinchZoomsOutOnlyAsFarAsTheWorld() throws Exception {
        MainActivity map = openMap(new AppDriver());
        MapInfos extents = map.getBase().getMainView().getMapInfos();
        double mpp = extents.metersPerPixel;
        // Closing the fingers from 200 to 100 px apart halves their spread, so metersPerPixel must
        // double, within 10%. The second pinch would be a 12.5× zoom out, and it is only required
        // to leave metersPerPixel at no more than half of getMaxMpu.
        pinch(map, 160, 300, 200, 100);
        assertEquals(mpp * 2, extents.metersPerPixel, mpp / 10);
        pinch(map, 160, 300, 250, 20);
        assertTrue(extents.metersPerPixel * 2 <= extents.getMaxMpu());
    }

    @Test
    public void theMenuButtonAndKeyOpenTheMenu() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = openMap(driver);
        // The menu's intent must carry the map's current centre. The menu is also started before
        // the key is tried, so the key press opens it a second time.
        map.findViewById(R.id.settingsButton).performClick();
        Intent menu = driver.nextStarted(3000);
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(map.getBase().getMainView().getMapInfos().getCenterX(), menu.getIntExtra("centerX", 0));
        assertTrue(driver.start(menu) instanceof MenuActivity);
        map.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(MenuActivity.class.getName(), driver.nextStarted(3000).getComponent().getClassName());
    }
}
