/*
 * Shows the details screen for one in-app product, looked up by the "STORE_ID" extra of the
 * launching intent, and runs its purchase. onCreate registers a local broadcast receiver, loads
 * the product and calls initUI, which fills the views and buttons and posts setUpData to fill the
 * screenshot pager. A buy click starts a purchase whose callbacks arrive in two stages:
 * onGPurchase, then onNPurchase. onNPurchase marks the product bought, and handlePurchase may set
 * result code 11000, 11010 or 11020 before finishing. Product id 7 also gets a
 * coverage/description toggle, which shares the coverageScreen flag with setUpData.
 */
package it.brinotor.navinapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.CirclePageIndicator;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.media.MediaItem;
import it.brinotor.media.Screenshot;
import it.brinotor.media.Video;
import it.brinotor.resources.R;
import it.brinotor.ui.adapters.MediaAdapter;
import it.brinotor.v3inappbilling.BillingManager;
import it.brinotor.v3inappbilling.Purchase;
import it.brinotor.widgets.TitleBarHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Passes itself as the listener for both purchase stages, so both callback interfaces land in this
 * one activity.
 */
public class ProductDetailsActivity extends TranslucentActivity implements GooglePlayProductsManager.OnPurchase, NavInAppProductPurchased {

    /**
     * The upper-cased simple class name, used as the log tag.
     */
    private final String TAG = ProductDetailsActivity.class.getSimpleName().toUpperCase(Locale.getDefault());
    private ImageView mProductStatus;
    private WebView mWebView = null;
    private TextView mProductNameView;
    private TextView mProductDescriptionView;
    private Button mBuyProductButton;
    private Button mPurchasedProductButton;
    private ImageView mProductIcon;
    private ViewPager mViewPager = null;
    private ProgressBar mActivityIndicator = null;
    /**
     * Null until onCreate reads it from the product; setUpData reads its size with no null check.
     */
    private Vector<String> mScreenshotURLs = null;
    private InAppBillingProduct mInAppBillingProduct;
    /**
     * Store ID taken from the intent extra; the product is looked up by this key.
     */
    private String mProductStoreID;
    private RelativeLayout mProductDetailsLayout;
    private ScrollView mScrollView;
    private Button mBuyPrerequisiteButton;
    /**
     * Time, from SystemClock.elapsedRealtime, of the last buy click that was let through; used for
     * the one-second debounce in the buy listener.
     */
    private long mLastClickTime = 0;
    private int mNumScreenShots = 0;
    private RadioButton mDescriptionButton, mCoverageButton;
    private LinearLayout mInnerCoverageLayout;
    /**
     * mediaAdapter holds the optional video plus the screenshots; coverageAdapter is built only
     * for product id 7 and holds just its first screenshot.
     */
    private MediaAdapter mediaAdapter, coverageAdapter;
    /**
     * Starts true, so product id 7 opens on the coverage page. The radio listeners flip it and
     * rebuild the pager, and initUI reads it when deciding whether to block scrolling.
     */
    private boolean coverageScreen = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        setNoTitleFeature();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_details_layout);
        // Registered before initUI so that a "hande_media" broadcast sent while the pager loads is
        // not missed.
        registerReceivers();
        // The intent must carry extras, since getExtras() is dereferenced directly.
        mProductStoreID = getIntent().getExtras().getString("STORE_ID");
        // When no product matches the store ID, none of the block below runs and the screen stays
        // without product data.
        mInAppBillingProduct = InAppProductsManager.getInstance().getProductByStoreID(mProductStoreID);

        if (mInAppBillingProduct != null) {
            TextView title = (TextView) findViewById(R.id.titleText);
            title.setVisibility(View.VISIBLE);
            title.setText(mInAppBillingProduct.getmProduct_Name());
            Button backButton = (Button) findViewById(R.id.titleBackButton);
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Records the no-purchase dismissal before closing, the same step the hardware
                    // back key takes in onKeyDown.
                    dismissWithoutPurchase();
                    finish();
                }
            });
            backButton.setText(R.string.back);
            backButton.setVisibility(View.VISIBLE);

            ((LinearLayout) findViewById(R.id.inflited_titlebar)).post(new TitleBarHandler.OnPostRunnable((ViewGroup) findViewById(R.id.inflited_titlebar)));


            // Read before initUI because initUI posts setUpData, which uses this vector once
            // layout is done.
            mScreenshotURLs = mInAppBillingProduct.getmScreenshot_Urls_Vector();
            initUI();

            if (null != mScreenshotURLs) {
                mNumScreenShots = mScreenshotURLs.size();
                // With no screenshots, setUpData hides the pager, so the spinner that initUI made
                // visible is hidden here.
                if (mNumScreenShots <= 0) {
                    Log.i(TAG, "No screenshots");
                    mActivityIndicator.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Builds the pager content: an optional video first, then the screenshots. For product id 7,
     * the first screenshot goes to a separate coverage adapter. Example with a video URL and three
     * screenshots s1..s3 on product id 7: coverageAdapter holds [s1] and mediaAdapter holds
     * [video, s2, s3]. For any other id, mediaAdapter holds [video, s1, s2, s3]. It is rerun by
     * the radio listeners, and each run rebuilds both adapters.
     */
    private void setUpData() {
        Vector<String> screenshotURLs = mScreenshotURLs;
        String videoURL = mInAppBillingProduct.getmVideo_Url();

        ArrayList<MediaItem> mediaArrayList = new ArrayList<MediaItem>();

        // An empty list hides the pager and sets no adapter, so mediaAdapter stays null in that
        // case.
        if (screenshotURLs.size() == 0) {
            mViewPager.setVisibility(View.GONE);
        } else {
            // The video is added only on API level 12 or above and only when the URL is non-empty;
            // the fixed query string is appended before the Video item is created.
            if (Build.VERSION.SDK_INT >= 12 && videoURL != null && videoURL.length() > 0) {
                videoURL += "?showinfo=0&rel=0&allownetworking=internal&iv_load_policy=3";

                Video videoVideo = new Video(videoURL);
                mediaArrayList.add(videoVideo);
            }
            Iterator<String> iterator = screenshotURLs.iterator();

            if (mInAppBillingProduct.getmBrinotor_Product_Id() == 7) {
                // Calling next() here is safe because this branch runs only when the list is
                // non-empty. Taking the first URL also keeps it out of the main list built below.
                Screenshot coverageScreenshot = new Screenshot(iterator.next());

                ArrayList<MediaItem> mediaArrayListCoverage = new ArrayList<MediaItem>();
                mediaArrayListCoverage.add(coverageScreenshot);

                coverageAdapter = new MediaAdapter(mediaArrayListCoverage, this, mInAppBillingProduct, true);
            }

            while (iterator.hasNext()) {
                String currentString = iterator.next();
                Screenshot screenshot = new Screenshot(currentString);
                mediaArrayList.add(screenshot);
            }

            mediaAdapter = new MediaAdapter(mediaArrayList, this, mInAppBillingProduct, false);

            // Product id 7 shows the coverage adapter while coverageScreen is true; every other
            // case shows the main media adapter.
            if (mInAppBillingProduct.getmBrinotor_Product_Id() == 7 && coverageScreen)
                mViewPager.setAdapter(coverageAdapter);
            else
                mViewPager.setAdapter(mediaAdapter);

            // The indicator is rebound on each run so that it follows whichever adapter was just
            // set.
            CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
            circleIndicator.setViewPager(mViewPager);
        }
    }

    /**
     * Chooses the description text by product id. Id 4 gets the chart text. Id 7 gets its expiry
     * date once bought, or the yearly subscription text otherwise. Every other id gets the
     * single-purchase text.
     */
    private void handleProductDetailText() {

        if (mInAppBillingProduct.getmBrinotor_Product_Id() == 4)
            mProductDescriptionView.setText(R.string.chart_purchase);
        else if (mInAppBillingProduct.getmBrinotor_Product_Id() == 7) {
            if (mInAppBillingProduct.ismBought()) {
                String expirationDateStr = mInAppBillingProduct.provideFormattedExpiredDate(getApplicationContext());
                mProductDescriptionView.setText(getString(R.string.expires_text) + " " + expirationDateStr);
            } else
                mProductDescriptionView.setText(R.string.year_subscription_nav_plus);

        } else
            mProductDescriptionView.setText(R.string.single_purchase);
    }

    /**
     * Called only from onCreate, after the product has been found, so mInAppBillingProduct is
     * non-null throughout.
     */
    void initUI() {

        mProductDetailsLayout = (RelativeLayout) findViewById(R.id.productDetailsLayout);

        mProductIcon = (ImageView) findViewById(R.id.productIcon);

        // get product bitmap from local filesystem
        Bitmap bm = BitmapFactory.decodeFile(mInAppBillingProduct.getmIcon_Local_Path());
        // decodeFile yields null when the local icon cannot be read; the icon view then keeps its
        // layout default. Otherwise the icon is scaled to 200 by 200 dp.
        if (null != bm) {
            Bitmap productBitmap = Bitmap.createScaledBitmap(bm, Utils.convertDiptoPix(200), Utils.convertDiptoPix(200), false);
            bm.recycle();
            mProductIcon.setImageBitmap(productBitmap);
        }

        mProductStatus = (ImageView) findViewById(R.id.statusImage);

        if (mInAppBillingProduct.ismLocked()) {
            mProductStatus.setVisibility(View.VISIBLE);
            mProductStatus.setImageResource(R.drawable.locked);
        }

        // Checked after the locked flag, so when both flags are set the bought image is the one
        // shown.
        if (mInAppBillingProduct.ismBought()) {
            mProductStatus.setVisibility(View.VISIBLE);
            mProductStatus.setImageResource(R.drawable.bought);
        }

        mProductNameView = (TextView) findViewById(R.id.productName);
        mProductNameView.setText(mInAppBillingProduct.getmProduct_Name());

        mProductDescriptionView = (TextView) findViewById(R.id.productDetail);
        handleProductDetailText();

        mScrollView = (ScrollView) findViewById(R.id.scrollContainer);
        // For CHART products off the coverage screen, the listener returns true and consumes every
        // touch, so the scroll view cannot be scrolled.
        if (mInAppBillingProduct.getmProductInternalType().equals("CHART") && !coverageScreen)
            mScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

        mBuyPrerequisiteButton = (Button) findViewById(R.id.buyPrerequisiteButton);
        // Stays true unless one of the needed products satisfies its prerequisite; only then is
        // the prerequisite button shown.
        boolean firstBuy = true;
        Vector<String> neededProducts = mInAppBillingProduct.getmNeeds_Product_Vector();

        // The search runs only for locked products that either list needed products or are fake. A
        // fake product with an empty list skips the loop and keeps firstBuy true.
        if (mInAppBillingProduct.ismLocked() && (neededProducts.size() > 0 || mInAppBillingProduct.ismFake())) {
            for (String x : neededProducts) {
                InAppBillingProduct prodActual = InAppProductsManager.getInstance().getProductByStoreID(x);
                if (null != prodActual) {
                    if (prodActual.isSatisfyingPrerequisite()) {
                        firstBuy = false;
                        break;
                    }
                }
            }
            if (firstBuy) {
                mBuyPrerequisiteButton.setVisibility(View.VISIBLE);
                mBuyPrerequisiteButton.setText(R.string.get_chart);
                mBuyPrerequisiteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String ext = InAppProductsManager.getUpgradeProductExtension(mInAppBillingProduct.getmStore_ID());
                        if (ext != null && !mInAppBillingProduct.ismFake()) {
                            Intent intent = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
                            intent.putExtra("TYPE", "CHART");
                            intent.putExtra("STORE_ID", mInAppBillingProduct.getmStore_ID().replace(ext, "chart"));
                            // Request code 1000; the result comes back through onActivityResult,
                            // which forwards the result codes handled there.
                            startActivityForResult(intent, 1000);
                            dismissWithoutPurchase();
                            finish();
                        } else {
                            Intent intent = new Intent(ProductDetailsActivity.this, SeeAllListActivity.class);
                            intent.putExtra("TYPE", "CHART");
                            intent.putExtra("LINE", 0);
                            startActivityForResult(intent, 1000);
                        }
                    }
                });
            }
        }

        mInnerCoverageLayout = (LinearLayout) findViewById(R.id.innerCoverageLayout);

        mDescriptionButton = (RadioButton) findViewById(R.id.selectDescriptionButton);
        mCoverageButton = (RadioButton) findViewById(R.id.selectCovarageButton);

        mViewPager = (ViewPager) findViewById(R.id.productScreenshotViewPager);

        mActivityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);
        mActivityIndicator.setVisibility(View.VISIBLE);

        mWebView = (WebView) findViewById(R.id.productDescription);
        String data = mInAppBillingProduct.getmDescription();
        // A null or empty description is replaced by fixed text before loading, so the web view
        // always gets content.
        if (data == null || data.length() == 0) data = "No description available";

        mWebView.loadData(data, "text/html; charset=UTF-8", null);

        mPurchasedProductButton = (Button) findViewById(R.id.purchasedProductButton);

        mBuyProductButton = (Button) findViewById(R.id.buyProductButton);
        mBuyProductButton.setText(mInAppBillingProduct.getmPrice());

        // Three states, checked in order. Locked hides both buttons. Bought shows the purchased
        // button with its text. Anything else shows only the price button.
        if (mInAppBillingProduct.ismLocked()) {
            mPurchasedProductButton.setVisibility(View.INVISIBLE);
            mBuyProductButton.setVisibility(View.INVISIBLE);

        } else if (mInAppBillingProduct.ismBought()) {
            mPurchasedProductButton.setVisibility(View.VISIBLE);
            mPurchasedProductButton.setText(mInAppBillingProduct.provideBoughtText());
            mBuyProductButton.setVisibility(View.INVISIBLE);
        } else {
            mPurchasedProductButton.setVisibility(View.INVISIBLE);
            mBuyProductButton.setVisibility(View.VISIBLE);
        }

        mBuyProductButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Ignores clicks within 1000 ms of the last accepted one. For example, if a click
                // is accepted at 5000 ms, a click at 5600 ms is dropped and a click at 6100 ms is
                // accepted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
                    return;

                mLastClickTime = SystemClock.elapsedRealtime();

                // The analytics event is logged only for the product named "npl2".
                if (mInAppBillingProduct.getmProduct_Name().equals("npl2")) {
                    FlurryAgent.logEvent("Product Details Price");
                }

                // The state is checked again at click time, and this activity is passed as the
                // first-stage purchase callback.
                if (!mInAppBillingProduct.ismBought() && !mInAppBillingProduct.ismLocked()) {
                    InAppProductsManager.getInstance().GPurchaseProduct(ProductDetailsActivity.this, mInAppBillingProduct.getmStore_ID(), ProductDetailsActivity.this);
                }
            }
        });

        // A runnable posted to a view runs on the UI thread after the view is attached, so
        // setUpData fills the pager once layout has run; the looper check only logs.
        mProductDetailsLayout.post(new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Log.i(TAG, "This is not main thread!!!");
                }
                Log.i(TAG, "Layout done, wow!");
                setUpData();
            }
        });

        // Only product id 7 wires the toggle. The coverage button starts checked to match
        // coverageScreen's initial true.
        if (mInAppBillingProduct.getmBrinotor_Product_Id() == 7) {
            mDescriptionButton.setOnClickListener(descriptionButtonListener);
            mCoverageButton.setChecked(true);
            mCoverageButton.setOnClickListener(coverageButtonListener);
        }
    }

    /**
     * Dispatches a successfully purchased product to the handler for its type:
     * upgrades and product id 7 go to the upgrade handler, charts and apps to their own handlers.
     *
     * @param p - A successful purchased product entity
     */
    private void handlePurchase(InAppBillingProduct p) {
        // The UPGRADE check comes first, so product id 7 goes to handleUpgrades whatever its type.
        // Any type other than the three checked gets no handler and the screen stays open.
        if (p.getmProductInternalType().equals("UPGRADE") || p.getmBrinotor_Product_Id() == 7) {
            handleUpgrades(p);
        } else if (p.getmProductInternalType().equals("CHART")) {
            handleChart(p);
        } else if (p.getmProductInternalType().equals("APP")) {
            handleApp(p);
        }
    }

    /**
     * Sets result 11010 with the region code only when a region code exists. Without one, the
     * activity finishes with whatever result was set before, which is RESULT_CANCELED if none was.
     */
    private void handleChart(InAppBillingProduct p) {
        if (p.getmRegion_Code() != null) {
            Intent intent = new Intent();
            intent.putExtra("PRODUCT_STORE_ID", p.getmRegion_Code());
            setResult(11010, intent);
        }
        finish();
    }

    /**
     * Chooses by store ID suffix. "mo" returns 11000 with the store ID. "npl2" clears the
     * renew-prompt flag stored under a key built from the store ID, then returns 11020 with the
     * region code. Any other suffix finishes without setting a result.
     */
    private void handleUpgrades(InAppBillingProduct p) {
        String prodId = p.getmStore_ID();
        if (prodId.endsWith("mo")) {
            Intent intent = new Intent();
            intent.putExtra("PRODUCT_STORE_ID", p.getmStore_ID());
            setResult(11000, intent);
        } else if (prodId.endsWith("npl2")) {
            SharedPreferences settings = getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", MODE_PRIVATE);
            String key = "didShowProductRenewPrompt" + prodId;
            SharedPreferences.Editor enabledEditor = settings.edit();
            enabledEditor.putBoolean(key, false);
            // commit writes the preference synchronously, before finish runs below.
            enabledEditor.commit();
            Intent intent = new Intent();
            intent.putExtra("PRODUCT_STORE_ID", p.getmRegion_Code());
            setResult(11020, intent);
        }

        finish();
    }

    private void handleApp(InAppBillingProduct p) {
        finish();
    }

    /**
     * The billing manager gets first chance at every result. When it declines (returns false), the
     * result is treated as coming from a child screen and is copied to this screen's caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult1: time is " + System.currentTimeMillis());
        if (BillingManager.get().onActivityResult(requestCode, resultCode, data) == false) {
            Log.i(TAG, "onActivityResult2: time is " + System.currentTimeMillis());
            super.onActivityResult(requestCode, resultCode, data);
            setResult(resultCode, data);
            // The three purchase result codes also close this screen, so a purchase made in a
            // nested details screen passes back through each screen in the chain.
            switch (resultCode) {
                case 11010:
                case 11000:
                case 11020:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onGPurchase(int requestId, String productId, boolean success, String msg, Purchase purchase) {
        // On success, the receipt in msg goes to the second purchase stage together with the
        // product's consumable flag; that stage reports back through onNPurchase or
        // onNPurchaseDeleted. A failure is only logged and the screen stays open.
        if (success == true) {
            Log.i(TAG, "GP Purchased " + productId + " with receipt " + msg);
            Log.i(TAG, "onPurchase: time is " + System.currentTimeMillis());
            InAppBillingProduct prd = InAppProductsManager.getInstance().getProductByStoreID(productId);
            InAppProductsManager.getInstance().NPurchaseProduct(productId, msg, ProductDetailsActivity.this, purchase, prd.isConsumable());
        } else {
            Log.i(TAG, "GP Purchase of " + productId + " failed");
        }
    }

    @Override
    public void onNPurchase(String productId) {
        Log.i(TAG, "onProductPurchased: time is " + System.currentTimeMillis());
        // A null product ID means the second stage failed. Otherwise the product is marked
        // purchased, the product list is refreshed, and handlePurchase then sets the result and
        // finishes in the cases it handles.
        if (productId != null) {
            Log.i(TAG, "NV Purchased " + productId);
            InAppBillingProduct prd = InAppProductsManager.getInstance().getProductByStoreID(productId);
            InAppProductsManager.getInstance().setProductPurchaseStatus(prd, true);
            InAppProductsManager.getInstance().GetProducts(null, true, null);
            handlePurchase(prd);
        } else {
            Log.i(TAG, "NV Purchase failure");
        }
    }

    @Override
    public void onNPurchaseDeleted(String productId) {
        Log.i(TAG, "Product purchase deleted " + productId);
        // The screen closes only when a product ID is reported.
        if (productId != null) {
            finish();
        }
    }

    /**
     * Runs when the user leaves without buying. For a NavPlus product, when no "npl2" product has
     * been purchased, it stores SONAR_BUTTON_GONE as true in the same preferences file that
     * handleUpgrades writes.
     */
    private void dismissWithoutPurchase() {
        if (mInAppBillingProduct.isNavPlus()) {
            if (!InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl2")) {
                SharedPreferences settings = getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", MODE_PRIVATE);
                String key = "SONAR_BUTTON_GONE";
                SharedPreferences.Editor enabledEditor = settings.edit();
                enabledEditor.putBoolean(key, true);
                enabledEditor.commit();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the video is full screen, back first leaves full screen and consumes the key.
            // Otherwise it records the dismissal and lets the default handling close the activity.
            if (mediaAdapter != null && mediaAdapter.isVideoFullScreen()) {
                setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
                mediaAdapter.onBackPressed();
                return true;
            } else
                dismissWithoutPurchase();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Acts on the first "hande_media" broadcast. It hides the spinner and shows the coverage
     * layout for product id 7. After 50 ms it relayouts the pager and jumps to the first page. It
     * then unregisters itself, so later broadcasts are not received.
     */
    final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                String action = intent.getAction();
                if (action != null && action.equals("hande_media")) {
                    mActivityIndicator.setVisibility(View.INVISIBLE);
                    if (mInAppBillingProduct.getmBrinotor_Product_Id() == 7) {
                        mInnerCoverageLayout.setVisibility(View.VISIBLE);
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mViewPager.requestLayout();
                            mViewPager.setCurrentItem(0, true);
                        }
                    }, 50);
                    unregisterReceivers();
                }
            }
        }
    };

    private void registerReceivers() {
        // Uses LocalBroadcastManager on the application context, so only broadcasts sent within
        // this app reach downloadReceiver.
        LocalBroadcastManager objLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter objIntentFilter = new IntentFilter("hande_media");
        objLocalBroadcastManager.registerReceiver(downloadReceiver, objIntentFilter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager objLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        objLocalBroadcastManager.unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        unregisterReceivers();
        // Detaching the adapter lets the pager drop the pages the adapter created before the
        // activity is destroyed.
        mViewPager.setAdapter(null);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The adapter is told about configuration changes only after it exists, which is after
        // setUpData has found screenshots.
        if (mediaAdapter != null) {
            mediaAdapter.onConfigurationChanged();
        }
    }

    /**
     * Switches product id 7 to the description media, shows the page indicator and rebuilds the
     * pager. A NullPointerException, for example when the screenshot list or pager is not yet set,
     * is swallowed and the click does nothing.
     */
    private View.OnClickListener descriptionButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                coverageScreen = false;
                findViewById(R.id.pageIndicatorLayout).setVisibility(View.VISIBLE);
                setUpData();
            } catch (NullPointerException npe) {
            }
        }
    };

    /**
     * Switches back to the coverage page and rebuilds; the page indicator layout shown by the
     * description listener is left visible.
     */
    private View.OnClickListener coverageButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                coverageScreen = true;
                setUpData();
            } catch (NullPointerException npe) {
            }
        }
    };
}
