/*
 * Drives the Help screen reached from the map's menu: the tutorial pager with its previous, next
 * and done buttons, and the About screen with its version texts and support mail. openHelp opens
 * the screen from a fresh map. tap clicks and then runs the main looper so posted UI work finishes
 * before anything is read. shown encodes several buttons' visibility as one string for a compact
 * comparison.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import it.brinotor.resources.R;
import it.brinotor.settings.AboutsActivity;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static it.brinotor.MapScreenTest.openMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Opens the map, its menu and the Help entry, then starts whatever activity the click launched
     * within 3 seconds, which is the Help screen.
     */
    static Activity openHelp(AppDriver driver) throws Exception {
        Activity menu = driver.openMenu(openMap(driver));
        MenuTest.entry(menu, MenuActivity.HELP_ID).performClick();
        return driver.start(driver.nextStarted(3000));
    }

    /**
     * Idling the main looper after the click lets posted work run, such as the gallery's page
     * change, before the caller reads view state.
     */
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One character per id, in argument order: V when visible, - otherwise, so invisible and gone
     * both give -. For previous, next and done on the first page this gives -V-.
     */
    static String shown(Activity a, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids)
            b.append(a.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : '-');
        return b.toString();
    }

    @Test
    public void theTutorialPagesGoForwardAndBackToDone() throws Exception {
        AppDriver driver = new AppDriver();
        Activity help = openHelp(driver);
        tap(help, R.id.helpTutorialButton);
        Intent intent = driver.nextStarted(3000);
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        Activity tutorial = driver.start(intent);
        Gallery pages = tutorial.findViewById(R.id.tutorial_gallery);
        // Five pages, indexes 0 to 4: the loop below taps next four times and checks each selected
        // index in turn.
        assertEquals(5, pages.getCount());
        int[] buttons = { R.id.tutorial_imgPrevious, R.id.tutorial_imgNext, R.id.tutorial_doneButton };
        assertEquals("-V-", shown(tutorial, buttons));
        for (int page = 1; page < 5; page++) {
            tap(tutorial, R.id.tutorial_imgNext);
            assertEquals(page, pages.getSelectedItemPosition());
        }
        assertEquals("last page: Done", "V-V", shown(tutorial, buttons));
        // Going back from page 4 to page 3 hides Done and shows both arrows.
        tap(tutorial, R.id.tutorial_imgPrevious);
        assertEquals(3, pages.getSelectedItemPosition());
        assertEquals("VV-", shown(tutorial, buttons));
        // Next returns to the last page, so that Done is visible again before it is clicked.
        tap(tutorial, R.id.tutorial_imgNext);
        tap(tutorial, R.id.tutorial_doneButton);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionsAndWritesToSupport() throws Exception {
        AppDriver driver = new AppDriver();
        Activity help = openHelp(driver);
        tap(help, R.id.helpAboutButton);
        Intent intent = driver.nextStarted(3000);
        assertEquals(AboutsActivity.class.getName(), intent.getComponent().getClassName());
        Activity about = driver.start(intent);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.versionLabel)).getText().toString());
        assertEquals(" navnative stand-in 1.0", ((TextView) about.findViewById(R.id.geocoreVersion)).getText().toString());
        // The leading space in the core version and server labels is part of the expected text.
        assertEquals(" store.vendor.example", ((TextView) about.findViewById(R.id.serverName)).getText().toString());
        tap(about, R.id.postaBrinotor);
        Intent mail = driver.nextStarted(3000);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The support button sends an ACTION_SEND intent whose EXTRA_EMAIL holds exactly one
        // address.
        assertArrayEquals(new String[] { "mobile@vendor.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
