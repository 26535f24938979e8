/*
 * Drives the app end to end to check that an expired yearly Nav+ for the region in view is offered
 * for renewal just once. The test signs in at the store server and writes the login file with the
 * returned token. It records the purchase as made 400 days earlier, then opens the map and waits
 * for the product dialog. The dialog's positive button must lead to the product details screen. A
 * second map start must find the product expired and show no new prompt, and the shop's see-all
 * list must show the expired text in red.
 */
package it.brinotor;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.resources.R;
import it.brinotor.ui.dialogs.ProductDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static it.brinotor.MapScreenTest.openMap;
import static it.brinotor.ShopTest.ITALY_NAV_PLUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In a JVM of its own: the purchase stays registered with the store server, the dialog's broadcast reaches every map alive. */
@RunWith(RobolectricTestRunner.class)
public class RenewPromptTest {

    /** Signs in at the store server, as the app does: the user token. */
    private static String signIn(String email, String password) throws Exception {
        // The driver's device id, the e-mail and the password all go in the query string of a
        // POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://store.example/devices/create?id=" + AppDriver.DEVICE_ID
                + "&email=" + email + "&password=" + password).openConnection();
        c.setRequestMethod("POST");
        // The whole reply body is read as UTF-8 and searched for the first "token" value made of
        // word characters.
        Matcher m = Pattern.compile("\"token\":\"(\\w+)\"").matcher(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // A reply without a token fails the test here rather than at some later step.
        assertTrue(m.find());
        return m.group(1);
    }

    /** The latest product dialog shown, or null. */
    private static Dialog prompt() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a ProductDialog that is still showing counts, so a dismissed dialog or any other
        // kind of dialog gives null and waitFor keeps polling.
        return d instanceof ProductDialog && d.isShowing() ? d : null;
    }

    @Test
    public void anExpiredNavPlusOfTheRegionShownIsPromptedForRenewalOnceAndItsButtonOpensItsDetails() throws Exception {
        AppDriver driver = new AppDriver();
        // the user signed in on this device; his Italy Nav+ (a year's subscription) was bought 400 days ago
        String user = signIn("skipper@example.com", "seagull");
        // mkdirs makes the login file's folder on a fresh sandbox, where writeString would
        // otherwise throw for a missing parent.
        AccountTest.loginData().getParentFile().mkdirs();
        Files.writeString(AccountTest.loginData().toPath(), "user=skipper@example.com\npassword=seagull\ntoken=" + user
                + "\nnickname=Skipper\nid=1\nemail_confirmed=true\n");
        // The purchase time is now minus 400 days in milliseconds, which is past a year's
        // subscription.
        AreaDownloadTest.bought(ITALY_NAV_PLUS, user, ",\"purchaseTime\":" + (System.currentTimeMillis() - Duration.ofDays(400).toMillis()));

        // the map opens over Italy's waters
        MainActivity map = openMap(driver);
        // Polls prompt for up to 15000 ms; if it is still null after that, the assertion below
        // fails.
        Dialog renew = AppDriver.waitFor(15000, RenewPromptTest::prompt);
        assertNotNull("no renew prompt", renew);
        assertEquals(map.getString(R.string.product_dialog_title_renew), ((TextView) renew.findViewById(R.id.dialog_caption)).getText().toString());
        assertTrue(((TextView) renew.findViewById(R.id.product_description)).getText().toString().contains("Italy Nav+"));

        renew.findViewById(R.id.positive_button).performClick();
        // Running the main looper's queued work lets the click start the next activity before
        // nextStarted looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = driver.nextStarted(3000);
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen must be asked for by the STORE_ID extra of the Nav+.
        assertEquals(ITALY_NAV_PLUS, details.getStringExtra("STORE_ID"));
        assertEquals("Italy Nav+", ((TextView) driver.start(details).findViewById(R.id.productName)).getText().toString());

        // the next start: the map finds the same expired Nav+, and prompts no more
        map = openMap(driver);
        // Idling lets the second map's start-up work run, so any new prompt would be the latest
        // dialog by the time it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The manager must still mark the product expired, so the missing prompt is not because
        // the product became valid.
        assertTrue(InAppProductsManager.getInstance().getProductByStoreID(ITALY_NAV_PLUS).ismExpired());
        assertNull(prompt());
        // the shop's list says it ran out, in red
        ProductListActivity shop = ShopTest.openShop(driver, map);
        // CHART_LINE is the shop row whose see-all link starts the full product list.
        shop.getListView().getChildAt(ProductListActivity.CHART_LINE).findViewById(R.id.productCellSeeAllTextView).performClick();
        ListView rows = ((ListActivity) driver.start(driver.nextStarted(3000))).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        TextView expiry = null;
        // Scans only the rows laid out in the list and keeps the detail view of the row named
        // Italy Nav+; a later match would overwrite an earlier one.
        for (int i = 0; i < rows.getChildCount(); i++)
            if ("Italy Nav+".equals(((TextView) rows.getChildAt(i).findViewById(R.id.productNameSeeAllTextView)).getText().toString()))
                expiry = rows.getChildAt(i).findViewById(R.id.productDetailSeeAllTextView);
        assertEquals(map.getString(R.string.expired_text), expiry.getText().toString());
        assertEquals(Color.RED, expiry.getCurrentTextColor());
    }
}
