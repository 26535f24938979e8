/*
 * Robolectric tests that drive the account flows through the app's screens against the local store
 * server. Each test reaches the log-in dialog from the map, by settings or the quick info footer,
 * then fills it through logIn and checks the stored account, the login file, toasts and the
 * requests the server recorded. The login is shared state across tests, so each test ends with a
 * logout. The helpers poll with AppDriver.waitFor, whose lambdas yield null while the awaited
 * state has not come yet.
 */
package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.RankingActivity;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.ugc.UgcPreferences;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import storeserver.StoreServer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Each test leaves no one logged in (the login outlives a test in this JVM). */
    @After
    public void noOneLoggedIn() {
        // Without this, a login left by one test would still count as registered in the next.
        AccountRequests.logout();
    }

    /** Fills the log-in dialog on top and taps "Log in"; the result the app's listener gets. */
    static Integer logIn(String email, String password) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.accountEmail)).setText(email);
        ((EditText) d.findViewById(R.id.accountPassword)).setText(password);
        d.findViewById(R.id.accountLoginButton).performClick();
        // Registration is checked first, so a success counts as 0 even if a toast is also showing;
        // any toast without registration gives -1.
        return AppDriver.waitFor(15000, () -> AccountRequests.isUserRegistered() ? Integer.valueOf(0)
                : ShadowToast.getLatestToast() != null ? Integer.valueOf(-1) : null);
    }

    /** Waits for the app to show the message. */
    static void awaitToast(int message) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(message);
        // Only the latest toast is compared, with the resource string looked up first, so the
        // lambda yields true once that message is on top.
        assertNotNull("no " + text, AppDriver.waitFor(15000, () -> text.equals(ShadowToast.getTextOfLatestToast()) ? true : null));
    }

    static File loginData() {
        return new File(ApplicationCommonPaths.appPath, ".LoginData");
    }

    static String get(String url) throws Exception {
        try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The delimiter "\\A" matches only at the start of input, so next() returns the whole
            // body as one token.
            return s.useDelimiter("\\A").next();
        }
    }

    /** The requests that reached the store over plain http with all the parts in them. */
    static List<String> sentInClear(String... parts) throws Exception {
        List<String> found = new ArrayList<String>();
        // Every requested part must appear in a request; with no parts allMatch holds, so every
        // plain request would be returned.
        for (String request : StoreServer.start().plainRequests)
            if (Arrays.stream(parts).allMatch(request::contains))
                found.add(request);
        return found;
    }

    /** From the map: menu, settings, the account entry. */
    static Activity settingsAccount(AppDriver driver) throws Exception {
        MainActivity map = MapScreenTest.openMap(driver);
        Activity menu = driver.tapMenuEntry(map, MenuActivity.SETTINGS_ID);
        // The settings screen is the activity the menu entry started, run by the driver.
        Activity settings = driver.start(driver.nextStarted(3000));
        settings.findViewById(R.id.settingsAccountButton).performClick();
        return settings;
    }

    @Test
    public void logInFromTheSettingsSeeTheRankingAndLogOut() throws Exception {
        AppDriver driver = new AppDriver();
        Activity settings = settingsAccount(driver);
        assertEquals(Integer.valueOf(0), logIn("skipper@example.com", "seagull"));
        assertEquals("Skipper", AccountConstants.getNickname());
        assertTrue(AccountConstants.getEmailConfirmed());
        assertTrue(loginData().isFile());
        Dialog login = ShadowDialog.getLatestDialog();
        assertNotNull("the log-in dialog stays open", AppDriver.waitFor(5000, () -> login.isShowing() ? null : true));
        // the password and the app's token went over https only
        assertEquals("[]", sentInClear("seagull").toString());
        assertEquals("[]", sentInClear("/token?").toString());

        settings.findViewById(R.id.settingsAccountButton).performClick();
        AlertDialog account = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("skipper@example.com (Skipper)", shadowOf(account).getTitle().toString());
        // The second entry of the account dialog opens the ranking, as the next started intent
        // shows.
        shadowOf(account).clickOnItem(1);
        Intent ranking = driver.nextStarted(3000);
        assertEquals(RankingActivity.class.getName(), ranking.getComponent().getClassName());
        driver.start(ranking);
        // The ranking shows its page in a dialog whose content's first child is the WebView.
        WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        String page = get(shadowOf(web).getLastLoadedUrl());
        // (?s) lets the dot cross newlines, so the two entries may sit anywhere in the page but
        // must follow each other, Skipper first.
        assertTrue(page, page.matches("(?s).*<li>Skipper \\(2\\)</li>\n<li>Deckhand \\(2\\)</li>.*"));
        assertEquals("[]", sentInClear("/ugc/top_contributors").toString());

        settings.findViewById(R.id.settingsAccountButton).performClick();
        // The third entry logs out: the user is no longer registered and the login file is gone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertFalse(AccountRequests.isUserRegistered());
        assertFalse(loginData().exists());
    }

    @Test
    public void aWrongPasswordIsRefusedThenForgottenOrANewAccount() throws Exception {
        AppDriver driver = new AppDriver();
        settingsAccount(driver);
        Dialog login = ShadowDialog.getLatestDialog();
        // A -1 only says some toast appeared; awaitToast then checks that it is the failure
        // message.
        assertEquals(Integer.valueOf(-1), logIn("skipper@example.com", "albatross"));
        awaitToast(R.string.account_login_failed);
        assertFalse(AccountRequests.isUserRegistered());
        assertTrue(login.isShowing());
        login.findViewById(R.id.accountForgotButton).performClick();
        awaitToast(R.string.account_password_sent);
        login.findViewById(R.id.accountSignUpButton).performClick();
        // The sign-up button starts an intent whose data is a page URL; that page must hold the
        // form that posts to /users.
        assertTrue(get(driver.nextStarted(3000).getDataString()).contains("<form method=\"post\" action=\"/users\">"));
    }

    @Test
    public void aNewcomerChoosesANicknameBeforeAddingToTheMap() throws Exception {
        AppDriver driver = new AppDriver();
        // The crosshair is put at 46.0, -6.0 before the quick info screen is opened from the map.
        Intent intent = QuickInfoTest.crosshairAt(driver, MapScreenTest.openMap(driver), 46.0, -6.0);
        ListView list = ((QuickInfoActivity) driver.start(intent)).getListView();
        // the footer: "add your info about this place"
        QuickInfoTest.clickRow(list, list.getCount() - 1);
        assertEquals(Integer.valueOf(0), logIn("newcomer@example.com", "anchor"));
        // A newcomer logs in with an empty nickname, so the second tap on the footer asks for one
        // instead of opening the contribution screen.
        assertEquals("", AccountConstants.getNickname());
        QuickInfoTest.clickRow(list, list.getCount() - 1);
        AlertDialog nickname = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nickname).getView()).setText("Sea Dog");
        nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls the current activity's next started intent until the contribution screen has been
        // started.
        Intent ugc = AppDriver.waitFor(15000, () -> shadowOf(driver.current()).getNextStartedActivity());
        assertNotNull("no nickname, no contribution", ugc);
        assertEquals(UgcPreferences.class.getName(), ugc.getComponent().getClassName());
        assertEquals("Sea Dog", AccountConstants.getNickname());
    }

    @Test
    public void withTheServerDownTheLoginFails() throws Exception {
        AppDriver driver = new AppDriver();
        settingsAccount(driver);
        // Stopping the server before the tap makes the login end in -1 with the network error
        // message.
        StoreServer.stop();
        assertEquals(Integer.valueOf(-1), logIn("skipper@example.com", "seagull"));
        awaitToast(R.string.account_network_error);
        assertFalse(AccountRequests.isUserRegistered());
    }

    @Test
    public void aRefusedLoginClearsTheStoredOne() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        map.getBase().getAccountRequest().showBrinotorAccountDialog();
        assertEquals(Integer.valueOf(0), logIn("unconfirmed@example.com", "buoy"));
        assertTrue(loginData().isFile());
        // the password was changed elsewhere: the quick info footer logs in again (e-mail not confirmed yet)
        AccountConstants.setPassword("buoy-old");
        ListView list = ((QuickInfoActivity) driver.start(QuickInfoTest.crosshairAt(driver, map, 46.0, -6.0))).getListView();
        QuickInfoTest.clickRow(list, list.getCount() - 1);
        // Waits until the refused login has deleted the stored login file; the user token is then
        // cleared as well.
        assertNotNull(AppDriver.waitFor(15000, () -> loginData().exists() ? null : true));
        assertFalse(AccountRequests.isUserRegistered());
        assertEquals(null, AccountConstants.getUserToken());
    }
}
