/*
 * Drives the newsstand from the map's menu through its dispatcher to the library and to the store,
 * whose screens run as tabs inside StoreActivity's LocalActivityManager. The static helpers are
 * chained by the tests and reused elsewhere: openNewsstand binds a single StoreService and returns
 * whichever screen the dispatcher starts, and toStore moves from library to store. tab reads the
 * store's current tab, while rows, click and await poll or act on list and detail screens. The
 * shadow class gives hosted activities their real parent, and the last test briefly replaces the
 * shared StoreServer with its own HTTPS server, restarting it afterwards.
 */
package it.brinotor;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import it.brinotor.nativelib.NavManager;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.reader.NewsreaderActivity;
import it.brinotor.newsstand.store.ArticleDetailsActivity;
import it.brinotor.newsstand.store.NoConnectionActivity;
import it.brinotor.newsstand.store.SearchResultsActivity;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.newsstand.store.StoreService;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.singleAppEurope.NewsStandStoreProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import storeserver.StoreServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewsstandTest.ShadowHostedActivity.class)
public class NewsstandTest {

    /** As on a device, an activity an ActivityGroup hosts has the group as its parent. */
    @Implements(Activity.class)
    public static class ShadowHostedActivity extends ShadowActivity {
        @Implementation
        @Override
        protected Activity getParent() {
            // mParent is the framework's own field, set when an activity is attached under a
            // group. Reading it directly gives the store's tab activities their StoreActivity as
            // parent.
            return ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    /**
     * Expected top-free rows, in order. Other tests rely on the positions: row 0 is "Anchoring in
     * Portofino" and row 2 is "Le cale di Capri".
     */
    static final List<String> TOP_FREE = Arrays.asList("Anchoring in Portofino", "Crossing the Gulf of Lion", "Le cale di Capri",
            "Portofino, il porto", "Marinas of the Saronic Gulf");

    /** From the app's start: map, menu, NEWSSTAND; the screen the newsstand opens. */
    static Activity openNewsstand(AppDriver driver, MainActivity map) throws Exception {
        // the device runs the one StoreService the screens bind
        Application app = RuntimeEnvironment.getApplication();
        // Every bindService to StoreService gets the binder of one service built and created here,
        // so all newsstand screens share that instance's state. Each call to this helper replaces
        // the mapping with a fresh service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StoreService.class),
                Robolectric.buildService(StoreService.class).create().get().onBind(null));
        // The menu activity returned here is not used; the tap only matters for the intent it
        // makes the driver record.
        Activity menu = driver.tapMenuEntry(map, MenuActivity.NEWSSTAND_ID);
        // The menu starts only the NewsStandActivity dispatcher. The screen it in turn starts,
        // library or store, is picked up by the second nextStarted on the line below.
        Intent next = driver.nextStarted(3000);
        assertEquals(NewsStandActivity.class.getName(), next.getComponent().getClassName());
        driver.start(next);
        // Returns whichever screen the dispatcher chose. A caller must check its class, as
        // openLibrary does, because after a visit to the store this is the store.
        return driver.start(driver.nextStarted(3000));
    }

    /** The app's start to the library, the newsstand's first screen. */
    static Activity openLibrary(AppDriver driver) throws Exception {
        Activity library = openNewsstand(driver, MapScreenTest.openMap(driver));
        // Only valid on a fresh start; once the store was the last screen shown, the dispatcher
        // opens the store instead.
        assertEquals(LibraryActivity.class, library.getClass());
        return library;
    }

    /** The library's Store button: the newsstand opens the store. */
    static StoreActivity toStore(AppDriver driver, Activity library) throws Exception {
        // The button asks for the store screen to start. The library is then finished through the
        // driver before the store is started, so the newsstand swaps one screen for the other.
        library.findViewById(R.id.libraryStoreButton).performClick();
        driver.finishCurrent();
        Intent next = driver.nextStarted(3000);
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        // The cast is safe only after the class check above.
        return (StoreActivity) driver.start(next);
    }

    /**
     * Convenience for tests that do not care about the library: fresh start, library, store.
     */
    static StoreActivity openStore(AppDriver driver) throws Exception {
        return toStore(driver, openLibrary(driver));
    }

    /**
     * Tabs are activities in the store's LocalActivityManager, so the visible tab is read from
     * there rather than from the driver's stack.
     */
    static Activity tab(StoreActivity store) {
        return store.getLocalActivityManager().getCurrentActivity();
    }

    /** The rows of a list screen once it has them: the "name" of each object. */
    static List<String> rows(ListActivity screen) throws Exception {
        // The adapter fills in the background, so this polls for up to 15000 ms until it has at
        // least one row.
        ListAdapter rows = AppDriver.waitFor(15000, () -> screen.getListAdapter().getCount() > 0 ? screen.getListAdapter() : null);
        assertNotNull("the list stayed empty", rows);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++)
            names.add(((JSONObject) rows.getItem(i)).optString("name"));
        return names;
    }

    /**
     * Fires the list's item click as a user tap would, passing the row as both position and id. It
     * depends on the rows having been loaded first, which the tests ensure by calling rows()
     * before this.
     */
    static void click(ListActivity screen, int row) {
        ListView list = screen.getListView();
        list.performItemClick(list, row, row);
    }

    /**
     * Polls for up to 15000 ms until the predicate accepts the view with that id, then returns it
     * cast to the caller's type.
     */
    static <T extends View> T await(Activity a, int id, java.util.function.Predicate<View> ready) throws Exception {
        @SuppressWarnings("unchecked")
        T v = (T) AppDriver.waitFor(15000, () -> ready.test(a.findViewById(id)) ? a.findViewById(id) : null);
        // The resource entry name in the message shows which view timed out.
        assertNotNull("view " + a.getResources().getResourceEntryName(id) + " never got ready", v);
        return v;
    }

    @Test
    public void theNewsstandSwitchesBetweenLibraryAndStoreAndReopensTheLastShown() throws Exception {
        AppDriver driver = new AppDriver();
        StoreActivity store = openStore(driver);
        // top free: the store's articles in English and Italian, most downloaded first
        assertEquals(TOP_FREE, rows((ListActivity) tab(store)));
        // The store listing must produce nothing that AccountTest.sentInClear reports for
        // "/articles/" with "token="; its list prints as "[]" when empty.
        assertEquals("[]", AccountTest.sentInClear("/articles/", "token=").toString());
        store.findViewById(R.id.backToMyLibrary).performClick();
        driver.finishCurrent();
        // Going back from the store finishes it and starts the library as a new screen, not by
        // popping a stack.
        assertEquals(LibraryActivity.class, driver.start(driver.nextStarted(3000)).getClass());
        driver.current().findViewById(R.id.libraryStoreButton).performClick();
        driver.finishCurrent();
        store = (StoreActivity) driver.start(driver.nextStarted(3000));
        // back to the map from the store: the next NEWSSTAND opens the store
        store.findViewById(R.id.backToMapButton).performClick();
        driver.finishCurrent();
        // finishCurrent returns the activity left on top, so after two finishes the map is current
        // again and can open the menu a second time.
        MainActivity map = (MainActivity) driver.finishCurrent();
        // The dispatcher remembers the store as the last screen shown, so this time openNewsstand
        // returns the store rather than the library.
        assertEquals(StoreActivity.class, openNewsstand(driver, map).getClass());
    }

    @Test
    public void keywordSearchAndSuggestionsFindTheArticles() throws Exception {
        AppDriver driver = new AppDriver();
        StoreActivity store = openStore(driver);
        store.findViewById(R.id.searchButton).performClick();
        // The search button swaps the store's tab to a SearchResultsActivity, so the tab is read
        // again after the click.
        SearchResultsActivity search = (SearchResultsActivity) tab(store);
        ((EditText) search.findViewById(R.id.newsstandSearchText)).setText("mistral");
        search.findViewById(R.id.newsstandSearchButton).performClick();
        // "mistral" is in none of the five names, so the single match comes from something other
        // than an article's name.
        assertEquals(Arrays.asList("Crossing the Gulf of Lion"), rows(search));

        // the search box asks the provider of searchable.xml, the keyword as its selection argument
        Uri suggest = Uri.parse("content://it.brinotor.singleAppEurope.NewsStandStoreProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // Selection " ?" with the keyword as its only argument is the form the suggestion provider
        // is queried with here.
        Cursor c = store.getContentResolver().query(suggest, null, " ?", new String[] { "capri" }, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals("Le cale di Capri", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // a suggestion tapped comes back to the store as ACTION_VIEW with its data
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))));
        c.close();
        // onNewIntent is protected, so it is called reflectively to deliver the tapped suggestion
        // to the store already running.
        ReflectionHelpers.callInstanceMethod(store, "onNewIntent", ClassParameter.from(Intent.class, view));
        // Unlike a row click inside a tab, a suggestion opens the details as a newly started
        // activity, picked up from the driver.
        Intent details = driver.nextStarted(3000);
        assertEquals(ArticleDetailsActivity.class.getName(), details.getComponent().getClassName());
        Activity article = driver.start(details);
        assertEquals("Le cale di Capri", ((TextView) article.findViewById(R.id.detailsName)).getText().toString());
    }

    @Test
    public void articleDetailsTakeARatingAndAReview() throws Exception {
        AppDriver driver = new AppDriver();
        StoreActivity store = openStore(driver);
        ListActivity top = (ListActivity) tab(store);
        rows(top);
        // Row 2 is "Le cale di Capri" in TOP_FREE; the click replaces the tab's list with the
        // article's details.
        click(top, 2);
        Activity details = tab(store);
        assertEquals(ArticleDetailsActivity.class, details.getClass());
        // Waits for the reviews to load and show zero, so the counts checked below start from an
        // empty, known state.
        await(details, R.id.detailsReviewsTitle, v -> ((TextView) v).getText().toString().equals("Reviews (0)"));
        ((RatingBar) details.findViewById(R.id.detailsRating)).setRating(4);
        details.findViewById(R.id.detailsRateButton).performClick();
        // The rating text is refreshed once the server has answered: one rating of 4 averages to
        // "4.0".
        await(details, R.id.detailsRatingText, v -> ((TextView) v).getText().toString().equals("4.0 (1 ratings)"));
        ((EditText) details.findViewById(R.id.detailsReviewTitle)).setText("Good holding");
        ((EditText) details.findViewById(R.id.detailsReviewText)).setText("Sand at 8 m, well sheltered");
        details.findViewById(R.id.detailsReviewSend).performClick();
        // The review list must grow to exactly one child before its row's title and text are read.
        LinearLayout reviews = await(details, R.id.detailsReviews, v -> ((LinearLayout) v).getChildCount() == 1);
        assertEquals("Good holding", ((TextView) reviews.getChildAt(0).findViewById(R.id.newsstandRowTitle)).getText().toString());
        assertEquals("Sand at 8 m, well sheltered", ((TextView) reviews.getChildAt(0).findViewById(R.id.newsstandRowSubtitle)).getText().toString());
        // an ampersand and a percent arrive whole, the newest review first
        ((EditText) details.findViewById(R.id.detailsReviewTitle)).setText("Rocks & weed");
        ((EditText) details.findViewById(R.id.detailsReviewText)).setText("Holds 50% of the time");
        details.findViewById(R.id.detailsReviewSend).performClick();
        reviews = await(details, R.id.detailsReviews, v -> ((LinearLayout) v).getChildCount() == 2);
        assertEquals("Rocks & weed", ((TextView) reviews.getChildAt(0).findViewById(R.id.newsstandRowTitle)).getText().toString());
        assertEquals("Holds 50% of the time", ((TextView) reviews.getChildAt(0).findViewById(R.id.newsstandRowSubtitle)).getText().toString());
        // Back goes to the tab's list
        details.onBackPressed();
        // Back restores the same list instance that was in the tab before, not a new one.
        assertEquals(top, tab(store));
    }

    @Test
    public void aDownloadedArticleOpensInTheReaderFromDetailsAndLibrary() throws Exception {
        AppDriver driver = new AppDriver();
        StoreActivity store = openStore(driver);
        ListActivity top = (ListActivity) tab(store);
        rows(top);
        // Row 0 is "Anchoring in Portofino", the article that later shows up in the library.
        click(top, 0);
        Activity details = tab(store);
        // The first enabled click on the details button gets the article; the same button then
        // turns into "Read" once the download is done.
        await(details, R.id.detailsButton, View::isEnabled).performClick();
        Button read = await(details, R.id.detailsButton, v -> ((Button) v).getText().toString().equals("Read") && v.isEnabled());
        read.performClick();
        // Reading opens NewsreaderActivity as a new activity outside the store's tabs.
        NewsreaderActivity reader = (NewsreaderActivity) driver.start(driver.nextStarted(3000));
        // The reader loads the article's HTML into its WebView with a base URL, so the shadow's
        // last such call holds the page. Its relative image path shows the package's images are
        // resolved against that base.
        String html = shadowOf((WebView) reader.findViewById(R.id.readerWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("anchor outside the harbour") && html.contains("<img src='Images/bay.png'"));
        // the package's image has its thumbnail in the strip
        assertEquals(1, ((Gallery) reader.findViewById(R.id.readerThumbs)).getAdapter().getCount());
        driver.finishCurrent();
        store.findViewById(R.id.backToMyLibrary).performClick();
        driver.finishCurrent();
        ListActivity library = (ListActivity) driver.start(driver.nextStarted(3000));
        // Library items are StoreService.LibraryEntry objects, not JSON, so rows() cannot be used
        // here; the wait is shorter because the list comes from the bound service.
        ListAdapter rows = AppDriver.waitFor(5000, () -> library.getListAdapter().getCount() > 0 ? library.getListAdapter() : null);
        assertEquals(1, rows.getCount());
        assertEquals("Anchoring in Portofino", ((StoreService.LibraryEntry) rows.getItem(0)).name);
        click(library, 0);
        Intent again = driver.nextStarted(3000);
        assertEquals(NewsreaderActivity.class.getName(), again.getComponent().getClassName());
        // The reader is opened by the article's numeric id in the "ID" extra; -1 would mean it was
        // missing.
        assertEquals(1, again.getIntExtra("ID", -1));
    }

    @Test
    public void theNearbyTabListsThePlacesAroundTheMapAndTheirArticles() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity map = MapScreenTest.openMap(driver);
        Location portofino = new Location("");
        portofino.setLatitude(44.30);
        portofino.setLongitude(9.21);
        // Centring the map before opening the newsstand is what makes Nearby list the places
        // around Portofino.
        map.getBase().getMainView().setCenter(NavManager.latLongToMm(portofino), 1f);
        StoreActivity store = toStore(driver, openNewsstand(driver, map));
        store.findViewById(R.id.nearByButton).performClick();
        ListActivity nearby = (ListActivity) tab(store);
        // The lambda gives true only once the list has rows, which is enough for the assertions
        // below.
        AppDriver.waitFor(15000, () -> nearby.getListAdapter().getCount() > 0 ? true : null);
        // one place, Portofino, with its two articles
        assertEquals(1, nearby.getListAdapter().getCount());
        // The row's title is read from a view built by the adapter itself, since the list's items
        // do not hold that text directly.
        assertEquals("2 articles here", nearby.getListAdapter().getView(0, null, nearby.getListView())
                .<TextView>findViewById(R.id.newsstandRowTitle).getText().toString());
        click(nearby, 0);
        ListActivity place = (ListActivity) tab(store);
        // The place lists its two articles in the order shown, so row 1 is "Portofino, il porto".
        assertEquals(Arrays.asList("Anchoring in Portofino", "Portofino, il porto"), rows(place));
        click(place, 1);
        assertEquals("Portofino, il porto", ((TextView) tab(store).findViewById(R.id.detailsName)).getText().toString());
    }

    @Test
    public void offlineTheStoreSaysItNeedsAConnection() throws Exception {
        AppDriver driver = new AppDriver();
        Activity library = openLibrary(driver);
        ConnectivityManager cm = (ConnectivityManager) library.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the store shows its no-connection tab instead of fetching.
        shadowOf(cm).setActiveNetworkInfo(null);
        StoreActivity store = toStore(driver, library);
        assertEquals(NoConnectionActivity.class, tab(store).getClass());
        // The menu bar is hidden while offline, so no other tab can be chosen.
        assertEquals(View.GONE, store.findViewById(R.id.menuBar).getVisibility());
    }

    @Test
    public void anEmptyKeywordSearchesNothing() throws Exception {
        AppDriver driver = new AppDriver();
        StoreActivity store = openStore(driver);
        store.findViewById(R.id.searchButton).performClick();
        SearchResultsActivity search = (SearchResultsActivity) tab(store);
        ((EditText) search.findViewById(R.id.newsstandSearchText)).setText("  ");
        search.findViewById(R.id.newsstandSearchButton).performClick();
        // The lambda is always null, so waitFor runs its full 1000 ms, giving any search started
        // time to show.
        AppDriver.waitFor(1000, () -> null);
        // The progress bar stays hidden and the list stays empty, so no search was run.
        assertEquals(View.GONE, search.findViewById(R.id.newsstandListProgress).getVisibility());
        assertEquals(0, search.getListAdapter().getCount());
        Uri suggest = Uri.parse("content://it.brinotor.singleAppEurope.NewsStandStoreProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // An empty keyword makes the provider return no cursor at all rather than an empty one.
        assertNull(store.getContentResolver().query(suggest, null, " ?", new String[] { "" }, null));
    }

    @Test
    public void aSuggestionKeepsAnAccentedNameAcrossTheFirstKilobyte() throws Exception {
        // the answer's "\u00e9" (two bytes) begins at its 1024th byte
        String head = "{\"articles\":[{\"article\":{\"name\":\"";
        String name = "x".repeat(1020 - head.length()) + "caf\u00e9";
        byte[] body = (head + name + "\"}}]}").getBytes(StandardCharsets.UTF_8);
        // The shared store server is stopped so this server can take its address and port for the
        // duration of the test.
        StoreServer.stop();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        // Uses the same keystore as the store server, so the provider connects as it does to the
        // usual server.
        server.setHttpsConfigurator(new HttpsConfigurator(StoreServer.sslContext("target/store.p12")));
        // Every path gets the same body, with its exact length declared as the Content-Length.
        server.createContext("/", e -> {
            e.sendResponseHeaders(200, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        server.start();
        try {
            // The provider is created directly, without any activity, and queried through the
            // method rather than the resolver.
            NewsStandStoreProvider provider = Robolectric.setupContentProvider(NewsStandStoreProvider.class);
            Cursor c = provider.query(Uri.parse("content://x/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] { "caf" }, null);
            assertTrue(c.moveToFirst());
            assertEquals(name, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        } finally {
            server.stop(0);
            // Runs even when the assertions fail, so later tests find the usual store server
            // again.
            StoreServer.start();
        }
    }
}
