/*
 * Provides the restore-purchases row: a button that makes sure the user has an account, then asks
 * InAppProductsManager for products and reports whether any purchases were found. The constructor
 * creates an AccountRequests helper and starts its request thread before inflating the layout. For
 * an unregistered user, a login listener is registered first and an account dialog is shown, sized
 * to the translucent content area minus the window's decor padding. The login result decides
 * whether to restore or to open an update dialog. Either outcome of the product request ends in an
 * alert built on the UI thread.
 */
package it.brinotor.navinapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.hd.TranslucentContentManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Vector;

public class RestorePurchaseCellView extends LinearLayout implements View.OnClickListener{

    //Declaration
    private Button mRestoreButton = null;
    private Context mContext = null;
    /**
     * Prefix of the shared preferences file name; the region part is appended in
     * resumeNavPlusProducts.
     */
    public final static String BRINOTOR_SETTINGS = "BRINOTOR_SETTINGS_";
    /**
     * Held weakly so the view does not keep the activity alive; both size helpers call get() and
     * need the activity to still exist.
     */
    private WeakReference<Activity> mainActivity = null;
    /** Log tag used in this class */
    private final String TAG = "RestorePurchaseCellView";
    /**
     * Each view gets its own helper; the helper's thread is started in the constructor, and the
     * login listener is attached to it.
     */
    public AccountRequests mAccountRequest = null;

    //Constructor
    public RestorePurchaseCellView(Context context, Activity activity){
        super(context);
        mContext = context;
        mainActivity = new WeakReference<Activity>(activity);
        mAccountRequest = new AccountRequests(mContext, TAG);
        mAccountRequest.startRequestsThread();
        inflate(mContext, R.layout.cellrestorepurchaselayout, this);
        initUICOmponents();
    }

    private void initUICOmponents(){
        mRestoreButton = (Button)findViewById(R.id.restoreButton);
        mRestoreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the restore button triggers work; clicks from any other id are ignored.
        switch (v.getId()) {
            case R.id.restoreButton:
                restorePurchaseAction();
                break;
            default:
                break;
        }
    }
    private void restorePurchaseAction() {
        boolean isRegistered = AccountRequests.isUserRegistered();
        if (!isRegistered) {
            // The listener is attached before the dialog is shown, so the login result has
            // somewhere to go.
            this.mAccountRequest.setResultListener(new AccountRequests.LoginResultListenerInterface() {
                @Override
                public void getLoginResult(int result) {
                    Log.e(TAG, " " + result);
                    // Result 0 restores only when the email is confirmed and the nickname is
                    // non-null and non-empty. Any other result opens the update dialog only when
                    // the email is confirmed and the nickname is exactly empty, so a null nickname
                    // leads to neither.
                    if (result == 0) {
                        if (AccountConstants.getEmailConfirmed() && AccountConstants.getNickname() != null && !AccountConstants.getNickname().equals("")) {
                            resumeNavPlusProducts();
                        }
                    } else {
                        if (AccountConstants.getEmailConfirmed() && AccountConstants.getNickname() != null && AccountConstants.getNickname().equals("")) {
                            mAccountRequest.showUpdateDialog(AccountConstants.getId());
                        }
                    }
                }
            });
            // The dialog size is the translucent area minus decor padding, e.g. a width of 1080
            // with 24 px of padding on each side gives 1032.
            final int screenWidth = calculateWidthWithPadding();
            final int screenHeight = calculateHeightWithPadding();
            this.mAccountRequest.showBrinotorAccountDialogWithSize(screenWidth, screenHeight);
        }else{
            // A registered user skips the dialog and restores at once.
            resumeNavPlusProducts(); 
        }
    }

    private int calculateWidthWithPadding() {
        // A zero width means no size is stored yet, so a TranslucentContentManager is built for
        // the activity before the width is read again; the height helper follows the same pattern.
        if (TranslucentContentManager.getTranslucentWidth() == 0) {
            new TranslucentContentManager(mainActivity.get(), true);
        }
        final int screenWidth = TranslucentContentManager.getTranslucentWidth();
        int paddingLeft, paddindRight;
        final View decorView = mainActivity.get().getWindow().getDecorView();
        paddingLeft = decorView.getPaddingLeft();
        paddindRight = decorView.getPaddingRight();
        return screenWidth - (paddindRight + paddingLeft);
    }

    private int calculateHeightWithPadding() {
        if (TranslucentContentManager.getTranslucentHeight() == 0) {
            new TranslucentContentManager(mainActivity.get(), true);
        }
        final int screenHeight = TranslucentContentManager.getTranslucentHeight();
        int paddingTop, paddingBottom;
        View decorView = mainActivity.get().getWindow().getDecorView();
        paddingTop = decorView.getPaddingTop();
        paddingBottom = decorView.getPaddingBottom();
        return screenHeight - (paddingTop + paddingBottom);
    }

    /**
     * Builds the result listener and hands it to the product manager. When getInstance returns
     * null, no request is made and no dialog appears.
     */
    private void resumeNavPlusProducts(){
            Vector<InAppBillingProduct> purchasedProduct = null;
            NavInAppProductsListRequest productsListener = new NavInAppProductsListRequest() {
                @Override
                public void onProductsListReady(HashMap<String, Vector<InAppBillingProduct>> navProductsList) {
                    Vector<InAppBillingProduct> purchased = null;
                    // Purchased products are read only when a list arrived; a null list leads to
                    // the no-purchases dialog.
                    if(navProductsList!=null){
                        purchased = InAppProductsManager.getAllNavProductsPurchased();
                    }
                    if(purchased != null && !purchased.isEmpty()){
                        // Settings file name is "BRINOTOR_SETTINGS_Marine_Europe".
                        SharedPreferences mPreferences = mContext.getSharedPreferences(BRINOTOR_SETTINGS + "Marine_Europe", Activity.MODE_PRIVATE);
						SettingsActivity.resetUGCIfNeeded(mPreferences);
                        /**-----------------------NAVPLUS RESTORE COUNTER-----------------------*/
                        /**This counter purchased navplus (SKU: "npl2") found available*/
                        int navPlusRestoreCounter = 0;
                        InAppBillingProduct tmpProduct = null;
                        for(int i=0; i<purchased.size();i++){
                            tmpProduct = purchased.get(i);
                            if(tmpProduct.getmStore_ID().contains("npl2")){
                                if(!tmpProduct.ismExpired() && !tmpProduct.ismFake()){
                                    navPlusRestoreCounter++;
                                }
                            }
                        }
                        /**-----------------------NAVPLUS RESTORE COUNTER-----------------------*/
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                                alert.setTitle(mContext.getString(R.string.restore_purchases_title));
                                alert.setMessage(mContext.getString(R.string.restore_purchases_message));
                                alert.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Closing only cancels the alert; nothing else happens.
                                        dialog.cancel();
                                    }
                                });
                                alert.show();
                            }
                        });
                    }else{
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                                alert.setTitle(mContext.getString(R.string.no_restore_purchases_title));
                                alert.setMessage(mContext.getString(R.string.no_restore_purchases_message));
                                alert.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });
                                alert.show();
                            }
                        });
                    }

                }
            };
            InAppProductsManager productManager = InAppProductsManager.getInstance();
            if(productManager!=null){
                // The first argument is always null here; the result is handled only in the
                // listener's onProductsListReady.
                productManager.GetProducts(purchasedProduct, true, productsListener);
            }
    }

}
