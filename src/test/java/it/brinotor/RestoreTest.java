/*
 * Checks the shop's restore flow across sign-ins. With no one signed in, the restore button leads
 * to a sign-in and, since nothing has been bought yet, to the no-restore dialog. After a purchase,
 * a sign-out and a fresh sign-in with a new token, the restore dialog appears and the manager
 * counts the product as purchased.
 */
package it.brinotor;

import android.app.AlertDialog;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static it.brinotor.AccountTest.logIn;
import static it.brinotor.AreaDownloadTest.nextDialog;
import static it.brinotor.MapScreenTest.openMap;
import static it.brinotor.ShopTest.ITALY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    @Test
    public void restoreAfterAFreshSignInFindsWhatTheAccountBoughtBefore() throws Exception {
        AppDriver driver = new AppDriver();
        ProductListActivity shop = ShopTest.openShop(driver, openMap(driver));
        // no one signed in: the restore asks for the sign-in first; the account has bought nothing yet
        shop.getListView().getChildAt(3).findViewById(R.id.restoreButton).performClick();
        // The sign-in started by the restore button must return 0 before any dialog is looked for.
        assertEquals(Integer.valueOf(0), logIn("skipper@example.com", "seagull"));
        // The dialog passed in is the one to skip: null here and none below, so the second check
        // cannot read this first dialog again.
        AlertDialog none = nextDialog(null);
        assertEquals(shop.getString(R.string.no_restore_purchases_title), shadowOf(none).getTitle().toString());

        // Italy bought while signed in; the user signs out, then in anew (another user token) and restores
        String userToken = AccountConstants.getUserToken();
        // The purchase is recorded while the first token is still current.
        AreaDownloadTest.boughtBefore(ITALY);
        AccountRequests.logout();
        shop.getListView().getChildAt(3).findViewById(R.id.restoreButton).performClick();
        assertEquals(Integer.valueOf(0), logIn("skipper@example.com", "seagull"));
        // The second sign-in must issue a different token, so the restore can only find Italy
        // through the account and not through the old token.
        assertNotEquals(userToken, AccountConstants.getUserToken());
        AlertDialog restored = nextDialog(none);
        assertEquals(shop.getString(R.string.restore_purchases_title), shadowOf(restored).getTitle().toString());
        // The manager's state, not only the dialog title, must show Italy as restored.
        assertTrue(InAppProductsManager.getInstance().isProductPurchased(ITALY));
    }
}
