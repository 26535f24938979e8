/*
 * Keeps the app's catalogue of in-app products and merges the list and purchase records from
 * native calls with the prices and purchases Google Play reports. Public requests such as
 * GetProducts, GetProductResource and RegisterProductPurchase return an id and store a listener
 * under it. The handle methods later look that id up, call the listener once and drop it, while
 * errorUpdate answers any kind of request with nulls. A products list goes through
 * organizeProducts, which files items into chart, app and upgrade vectors and a shared map, then
 * either starts Google Play setup or enables bought regions. When Google Play setup loads its
 * inventory, prices and purchases are merged in, purchases the list lacks are registered again,
 * consumables are consumed on worker threads, and bought regions go to the basemap downloader. The
 * instance and several collections and flags are static, so every caller shares them.
 */
package it.brinotor.navinapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.product.predicate.NavPlusProductIsBought;
import it.brinotor.product.predicate.ProductIsActive;
import it.brinotor.product.predicate.ProductIsActiveAndNotExpiringWithinDayLimit;
import it.brinotor.product.predicate.ProductsForGivenRegions;
import it.brinotor.resources.R;
import it.brinotor.v3inappbilling.BillingManager;
import it.brinotor.v3inappbilling.Purchase;
import it.brinotor.v3inappbilling.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galberio.NativeObject;

/**
 * Extends NativeObject and passes itself to the native init in the constructor; it implements
 * OnSetupComplete so that ConfigureGooglePlay can hand this instance to Google Play setup as its
 * listener.
 */
public class InAppProductsManager extends NativeObject implements GooglePlayProductsManager.OnSetupComplete {

    /**
     * Store ID of the old bundle chart chosen by initStoreIdPrefix; it stays empty when no branch
     * there sets it.
     */
    private String mOldBundleChart = "";

    private static String TAG = InAppProductsManager.class.getSimpleName();

    /**
     * Singleton reference; the constructor assigns it, so creating an instance directly also
     * replaces the one that getInstance returns.
     */
    private static InAppProductsManager mInstance = null;
    /**
     * Built by initStoreIdPrefix on each construction as BRINOTOR_SINGLEAPP, the region suffix and
     * a dot; being static, a later instance overwrites it for all readers.
     */
    public static String storeIdPrefix;
    public static String storeIdPrefixHD;
    /**
     * Set true in onSetupComplete only after the Google Play inventory loads; while it is false,
     * each products list handled by handleProductsList runs ConfigureGooglePlay again instead of
     * enableBoughtProducts.
     */
    private static boolean GooglePlayInfoUpdated = false;
    /**
     * True once the native configure call returns 0; while it is false, GetProducts,
     * RegisterProductPurchase, FakePurchaseProduct and DeleteProductPurchase return -1 without a
     * native call.
     */
    private static boolean configured = false;

    /**
     * Store ID given to the fake Nav+ upgrade built by createAndAddToProductsFakeUpgradeIfNeeded,
     * and looked up by getFakeProductByStoreID to share the real Nav+ icon path.
     */
    public static final String FAKE_NAV_PLUS_STORE_ID = "it.brinotor.singleapp.npl2";
    /**
     * Matched with endsWith against store IDs throughout, so any store ID ending in npl2 counts as
     * a Nav+ product; an ID ending only in OLD_NAV_PLUS does not match it.
     */
    public static final String NAV_PLUS = "npl2";
    public static final String AUTO_ROUTING = "ar";
    public static final String OLD_NAV_PLUS = "npl";
    public static final String USA_SUFFIX = "us";
    public static final String USA_HD_SUFFIX = "ushd";
    public static final String EU_SUFFIX = "eu";
    public static final String EU_HD_SUFFIX = "euhd";
    public static final String USA_CANADA_SUFFIX = "usc";
    public static final String USA_CANADA_HD_SUFFIX = "uschd";
    public static final String CARIB_S_AMERICA_SUFFIX = "csa";
    public static final String CARIB_S_AMERICA_HD_SUFFIX = "csahd";
    public static final String OCEANIA_SUFFIX = "anz";
    public static final String OCEANIA_HD_SUFFIX = "anzhd";
    public static final String DENMARK_GREENLAND_SUFFIX = "dg";
    public static final String DENMARK_GREENLAND_HD_SUFFIX = "dghd";
    public static final String AUSTRALASIA_AFRICA_SUFFIX = "aa";
    public static final String AUSTRALASIA_AFRICA_HD_SUFFIX = "aahd";
    public static final String UK_HOLLAND_SUFFIX = "ukh";
    public static final String UK_HOLLAND_HD_SUFFIX = "ukhhd";
    public static final String MAP_OPTION = "mo";
    public static final String BRINOTOR_SINGLEAPP = "it.brinotor.singleapp";
    public static final String OLD_BRINOTOR_SINGLEAPP = "it.brinotor.oldsingleapp";
    public static final String BRINOTOR_PLUS = "Brinotor+";
    public static final String NAV_MODULE = "enm";
    public static final String MARINE_AUSTRALASIA_AFRICA = "it.brinotor.singleAppAustralasiaAfrica";
    public static final String MARINE_AUSTRALASIA_AFRICA_HD = "it.brinotor.singleAppAustralasiaAfricaHD";
    public static final String MARINE_CARIB_S_AMERICA = "it.brinotor.singleAppCaribSAmerica";
    public static final String MARINE_CARIB_S_AMERICA_HD = "it.brinotor.singleAppCaribSAmericaHD";
    public static final String MARINE_DENMARK_GREENLAND = "it.brinotor.singleAppDenamarkGreenland";
    public static final String MARINE_DENMARK_GREENLAND_HD = "it.brinotor.singleAppDenamarkGreenlandHD";
    public static final String MARINE_EUROPE = "it.brinotor.singleAppEurope";
    public static final String MARINE_EUROPE_HD = "it.brinotor.singleAppEuropeHD";
    public static final String MARINE_AND_LAKES = "it.brinotor.singleAppMarineLakes";
    public static final String MARINE_AND_LAKES_HD = "it.brinotor.singleAppMarineLakesHD";
    public static final String MARINE_OCEANIA = "it.brinotor.singleAppOceania";
    public static final String MARINE_OCEANIA_HD = "it.brinotor.singleAppOceaniaHD";
    public static final String MARINE_UK_HOLLAND = "it.brinotor.singleAppUKHolland";
    public static final String MARINE_UK_HOLLAND_HD = "it.brinotor.singleAppUKHollandHD";
    public static final String MARINE_USA = "it.brinotor.singleAppUsa";
    public static final String MARINE_USA_CANADA = "it.brinotor.singleAppUsaCanada";
    public static final String MARINE_USA_CANADA_HD = "it.brinotor.singleAppUsaCanadaHD";
    public static final String MARINE_USA_HD = "it.brinotor.singleAppUsaHD";
    public static final String OLD_AUSTRALASIA_AFRICA_CHART = "it.brinotor.oldsingleappaa.chart";
    public static final String OLD_AUSTRALASIA_AFRICA_HD_CHART = "it.brinotor.oldsingleappaahd.chart";
    public static final String OLD_CARIB_S_AMERICA_CHART = "it.brinotor.oldsingleappcsa.chart";
    public static final String OLD_CARIB_S_AMERICA_HD_CHART = "it.brinotor.oldsingleappcsahd.chart";
    public static final String OLD_DENMARK_GREENLAND_CHART = "it.brinotor.oldsingleappdg.chart";
    public static final String OLD_DENMARK_GREENLAND_HD_CHART = "it.brinotor.oldsingleappdghd.chart";
    public static final String OLD_EUROPE_CHART = "it.brinotor.oldsingleappeu.chart";
    public static final String OLD_EUROPE_HD_CHART = "it.brinotor.oldsingleappeuhd.chart";
    public static final String OLD_OCEANIA_CHART = "it.brinotor.oldsingleappanz.chart";
    public static final String OLD_OCEANIA_HD_CHART = "it.brinotor.oldsingleappanzhd.chart";
    public static final String OLD_UK_HOLLAND_CHART = "it.brinotor.oldsingleappukh.chart";
    public static final String OLD_UK_HOLLAND_HD_CHART = "it.brinotor.oldsingleappukhhd.chart";
    public static final String OLD_USA_CANADA_CHART = "it.brinotor.oldsingleappusc.chart";
    public static final String OLD_USA_CANADA_HD_CHART = "it.brinotor.oldsingleappuschd.chart";
    public static final String OLD_USA_CHART = "it.brinotor.oldsingleappus.chart";
    public static final String OLD_USA_HD_CHART = "it.brinotor.oldsingleappushd.chart";

    public static final String CHART_EXTENSION = "chart";
    public static final String CHART = "." + CHART_EXTENSION;
    /**
     * This and the next two constants are the internal types that populateVectors assigns, and the
     * keys under which productsOrganizationListCreation stores each sorted vector in
     * mAllProductsMap.
     */
    public static final String CHART_TYPE = "CHART";
    public static final String APP_TYPE = "APP";
    public static final String UPGRADE_TYPE = "UPGRADE";
    public static final String PURCHASED_TYPE = "PURCHASED";

    //NAV PLUS Expiration Days Invitation
    public static final int NAV_PLUS_DAYS_EXPIRATION_LIMIT_TO_SHOW_INVITATION = 30;

    public static boolean isGooglePlayInfoUpdated() {
        return GooglePlayInfoUpdated;
    }

    /**
     * Passing false makes the next list handled by handleProductsList run ConfigureGooglePlay
     * again.
     */
    public static void setGooglePlayInfoUpdated(boolean googlePlayInfoRequested) {
        GooglePlayInfoUpdated = googlePlayInfoRequested;
    }

    /**
     * The vector handed to organizeProducts, stored by reference; it is null until the first list
     * arrives, and getAllNavProductsVector covers that case by returning an empty vector.
     */
    private Vector<InAppBillingProduct> mAllNavProductsVector;
    private Vector<InAppBillingProduct> mAllNavProductsPurchasableVector;
    /**
     * Products flagged bought, rebuilt on each organizeProducts call and kept in step by
     * setProductPurchaseStatus; being static, getAllNavProductsPurchased can serve it without an
     * instance.
     */
    private static Vector<InAppBillingProduct> mAllNavProductsPurchasedVector = null;
    /**
     * Maps CHART_TYPE, UPGRADE_TYPE and APP_TYPE to their sorted vectors; it is null until a
     * non-empty list is organized, and each later one replaces it rather than updating it.
     */
    private static HashMap<String, Vector<InAppBillingProduct>> mAllProductsMap = null;

    /**
     * Filled in populateVectors; entries are added or overwritten per store ID but not removed
     * here, so products from an earlier list stay reachable by store ID.
     */
    private static HashMap<String, InAppBillingProduct> mProductsByStoreID = new HashMap<>();
    /**
     * Google Play SKU details keyed by store ID, filled by addGooglePlayProductsInfo or
     * setProductSkuDetails and read by updateProducts for prices.
     */
    private static HashMap<String, SkuDetails> mSkuDetailsByStoreID = new HashMap<>();
    /**
     * Google Play purchases keyed by store ID; updateProducts reads their purchase state, and
     * ConsumePurchases builds restore receipts from them or consumes them.
     */
    private HashMap<String, Purchase> mPurchases = new HashMap<>();
    private static boolean mSetupComplete = false;

    private Vector<InAppBillingProduct> mProductsChartsVector;
    private Vector<InAppBillingProduct> mProductsAppsVector;
    private Vector<InAppBillingProduct> mProductsUpgradesVector;
    private Vector<InAppBillingProduct> mProductsAllUpgradesVector;

    private boolean mProductsListAvailable = false;
    private int mLanguage;
    /**
     * This map and the next two each hold one listener per request id returned by a native call;
     * each handler removes the entry after calling it, so a listener runs at most once.
     */
    private HashMap<Integer, NavInAppProductsListRequest> mProductsListInterfaceListeners;
    private HashMap<Integer, NavInAppProductsResourcesRequest> mProductsResourcesInterfaceListeners;
    private HashMap<Integer, NavInAppProductPurchased> mProductPurchasedInterfaceListeners;
    /**
     * Google Play purchases waiting to be consumed once the native registration with the same
     * request id succeeds; errorUpdate drops the entry when that request fails.
     */
    private HashMap<Integer, Purchase> mProductsToConsume;


    GooglePlayProductsManager.OnSetupComplete onSetupCompleteListener = null;

    private Application mApplication;
    private Activity mActivity;
    private GooglePlayProductsManager gpProductsManager;

    /**
     * Lowest Google Play price seen for a non-fake Nav+ product, with 0 meaning none seen yet; it
     * feeds the price text of the fake Nav+ upgrade.
     */
    private double tmpNavPlusPrice;
    private double tmpSonarChartPrice;
    private double tmpMapUpdatesPrice;

    /**
     * Most native calls below return an int that the public wrappers use as a request id, the key
     * for listeners that handleProductsList, handleProductResource, handleProductPurchased,
     * handleProductPurchaseDeleted and errorUpdate look up.
     */
    private native int configure(String appName, String appVersion, String appLanguage, String appToken, String userToken, String downloadPath,
                                 String cachePath, String serverAddress, int appPlatform, Vector<String> unmanagedRegions);

    private native boolean setUserToken(String userToken);

    private native boolean getProductDetails(String storeID, InAppBillingProduct tmpProduct);

    /**
     * GetProducts calls this with a null out vector; GetCachedProducts passes its caller's vector,
     * always with enforceRequest false.
     */
    private native int getProducts(Vector<InAppBillingProduct> outProducts, int lang, boolean enforceRequest);

    private native int purchaseProduct(String storeID, String originalTransactionID);

    private native int fakePurchaseProduct(String storeID);

    private native int deleteProductPurchase(String storeID);

    private native int getProductResources(String storeID, Vector<String> resourceURLs);

    private native void init(InAppProductsManager navMetaClass);

    /**
     * The listener maps are created before init(this) hands this object to native code, and
     * mInstance is set last, after the Google Play manager exists.
     */
    public InAppProductsManager(Application application) {
        super();
        mProductsListInterfaceListeners = new HashMap<>();
        mProductsResourcesInterfaceListeners = new HashMap<>();
        mProductPurchasedInterfaceListeners = new HashMap<>();
        mProductsToConsume = new HashMap<>();
        init(this);
        mApplication = application;
        initStoreIdPrefix();
        gpProductsManager = new GooglePlayProductsManager(application);
        mInstance = this;
    }

    public static boolean isConfigured() {
        return configured;
    }
    public static boolean isSetupComplete() {
        return mSetupComplete;
    }

    /**
     * Called from the constructor on each construction; when no branch matches, the prefix stays
     * empty, so both prefixes become it.brinotor.singleapp. and mOldBundleChart stays empty.
     */
    private void initStoreIdPrefix() {
        // The prefix becomes part of every store ID built from storeIdPrefix. For example, "eu"
        // gives "it.brinotor.singleappeu.", and getMapOptionStoreID then returns
        // "it.brinotor.singleappeu.mo". Both prefixes receive the same value.
        String prefix = "";
        // Each test compares two fixed constants, so the result never varies at run time: as
        // written, the MARINE_EUROPE test is the one that matches, which sets mOldBundleChart to
        // OLD_EUROPE_CHART.
        if (MARINE_EUROPE_HD.equals(MARINE_EUROPE)) {
            prefix = EU_HD_SUFFIX;
            mOldBundleChart = OLD_EUROPE_HD_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_EUROPE)) {
            prefix = EU_SUFFIX;
            mOldBundleChart = OLD_EUROPE_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_USA_HD)) {
            prefix = USA_HD_SUFFIX;
            mOldBundleChart = OLD_USA_HD_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_USA)) {
            prefix = USA_SUFFIX;
            mOldBundleChart = OLD_USA_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_USA_CANADA_HD)) {
            prefix = USA_CANADA_HD_SUFFIX;
            mOldBundleChart = OLD_USA_CANADA_HD_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_USA_CANADA)) {
            prefix = USA_CANADA_SUFFIX;
            mOldBundleChart = OLD_USA_CANADA_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_CARIB_S_AMERICA_HD)) {
            prefix = CARIB_S_AMERICA_HD_SUFFIX;
            mOldBundleChart = OLD_CARIB_S_AMERICA_HD_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_CARIB_S_AMERICA)) {
            prefix = CARIB_S_AMERICA_SUFFIX;
            mOldBundleChart = OLD_CARIB_S_AMERICA_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_OCEANIA_HD)) {
            prefix = OCEANIA_HD_SUFFIX;
            mOldBundleChart = OLD_OCEANIA_HD_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_OCEANIA)) {
            prefix = OCEANIA_SUFFIX;
            mOldBundleChart = OLD_OCEANIA_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_DENMARK_GREENLAND_HD)) {
            prefix = DENMARK_GREENLAND_HD_SUFFIX;
            mOldBundleChart = OLD_DENMARK_GREENLAND_HD_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_DENMARK_GREENLAND)) {
            prefix = DENMARK_GREENLAND_SUFFIX;
            mOldBundleChart = OLD_DENMARK_GREENLAND_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_AUSTRALASIA_AFRICA_HD)) {
            prefix = AUSTRALASIA_AFRICA_HD_SUFFIX;
            mOldBundleChart = OLD_AUSTRALASIA_AFRICA_HD_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_AUSTRALASIA_AFRICA)) {
            prefix = AUSTRALASIA_AFRICA_SUFFIX;
            mOldBundleChart = OLD_AUSTRALASIA_AFRICA_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_UK_HOLLAND_HD)) {
            prefix = UK_HOLLAND_HD_SUFFIX;
            mOldBundleChart = OLD_UK_HOLLAND_HD_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_UK_HOLLAND)) {
            prefix = UK_HOLLAND_SUFFIX;
            mOldBundleChart = OLD_UK_HOLLAND_CHART;
        } else if (MARINE_EUROPE.equals(MARINE_AND_LAKES_HD)) {
            prefix = "hd";
        }
        storeIdPrefix = BRINOTOR_SINGLEAPP + prefix + ".";
        storeIdPrefixHD = BRINOTOR_SINGLEAPP + prefix + ".";
    }

    /**
     * Creates the instance only when none exists; later calls return the existing one and ignore
     * their application argument.
     */
    static public InAppProductsManager initialize(Application application) {
        if (mInstance == null)
            mInstance = new InAppProductsManager(application);

        return mInstance;
    }

    /**
     * Logs an error and returns null until initialize or the constructor has run, so callers must
     * initialize first or check the result.
     */
    static public InAppProductsManager getInstance() {
        if (null == mInstance) {
            Log.e(TAG, "Call initialize before");
            return null;
        }
        return mInstance;
    }

    /***
     * Use this too check if there is at least on product ACTIVE
     */
    public boolean hasPurchasedProduct() {
        // True when ApplicationCommonCostants.isEmptySingleApp() returns false; otherwise true
        // only when a list has been organized and the purchased vector that organizeProducts fills
        // with it holds at least one product.
        return !ApplicationCommonCostants.isEmptySingleApp() ||
                (mAllNavProductsVector != null && !mAllNavProductsPurchasedVector.isEmpty());
    }

    /**
     * Null before the first non-empty list is organized; each later organize replaces the map
     * rather than changing the one already returned.
     */
    public static HashMap<String, Vector<InAppBillingProduct>> getProductsMap() {
        return mAllProductsMap;
    }

    /**
     * Returns null for any store ID that populateVectors has not indexed.
     */
    public InAppBillingProduct getProductByStoreID(String storeID) {
        return mProductsByStoreID.get(storeID);
    }

    public static String getMapOptionStoreID() {
        return storeIdPrefix + MAP_OPTION;
    }

    /**
     * Overwrites any earlier details for the store ID; the price reaches the product only on the
     * next updateProducts run.
     */
    public void setProductSkuDetails(String storeID, SkuDetails skuDetails) {
        mSkuDetailsByStoreID.put(storeID, skuDetails);
    }

    public void setProductPurchase(String storeID, Purchase purchase) {
        mPurchases.put(storeID, purchase);
    }

    public Purchase getProductPurchase(String storeID) {
        return mPurchases.get(storeID);
    }

    /**
     * Sets both the list's bought flag and the Google Play flag, then adds or removes the product
     * in the purchased vector without making duplicates; before the first organizeProducts, only
     * the flags change.
     */
    public synchronized void setProductPurchaseStatus(InAppBillingProduct product, boolean bought) {
        product.setmBought(bought);
        product.setGooglePlayBought(bought);
        if (mAllNavProductsPurchasedVector != null) {
            if (bought) {
                if (!mAllNavProductsPurchasedVector.contains(product)) {
                    mAllNavProductsPurchasedVector.add(product);
                }
            } else if (mAllNavProductsPurchasedVector.contains(product)) {
                mAllNavProductsPurchasedVector.remove(product);
            }
        }
    }

    /**
     * Files each product of mAllNavProductsVector by its native product id and indexes it by store
     * ID; the target vectors must be fresh from productsOrganizationListCreation, because this
     * method only appends.
     */
    private synchronized void populateVectors() {
        for (InAppBillingProduct tmpProduct : mAllNavProductsVector) {
            mProductsByStoreID.put(tmpProduct.getmStore_ID(), tmpProduct);

            // Brinotor product ids 4 and 7 are filed as charts, 6 as apps and every other id as
            // an upgrade. A chart is listed when it is purchasable, an old bundle, or bought. Both
            // branches on the needs vector add the product and mark it showable in the same way.
            if (tmpProduct.getmBrinotor_Product_Id() == 4 || tmpProduct.getmBrinotor_Product_Id() == 7) { // managed as charts
                tmpProduct.setmProductInternalType(CHART_TYPE);
                if (tmpProduct.ismIs_Purchasable() || tmpProduct.isAnOldBundle() || (!tmpProduct.ismIs_Purchasable() && tmpProduct.ismBought())) {
                    if (tmpProduct.getmNeeds_Product_Vector().size() == 0) {
                        tmpProduct.setmShowableFlag(true);
                        mProductsChartsVector.add(tmpProduct);
                    } else {
                        tmpProduct.setmShowableFlag(true);
                        mProductsChartsVector.add(tmpProduct);
                    }
                }
            } else {
                if (tmpProduct.getmBrinotor_Product_Id() == 6) { //APP
                    tmpProduct.setmProductInternalType(APP_TYPE);
                    if (tmpProduct.ismIs_Purchasable()) {
                        if (tmpProduct.getmNeeds_Product_Vector().size() == 0) {
                            tmpProduct.setmShowableFlag(true);
                            mProductsAppsVector.add(tmpProduct);
                        } else {
                            tmpProduct.setmShowableFlag(true);
                            mProductsAppsVector.add(tmpProduct);
                        }
                    }
                } else { //UPGRADES
                    tmpProduct.setmProductInternalType(UPGRADE_TYPE);
                    if (tmpProduct.ismIs_Purchasable()) {
                        if (tmpProduct.getmNeeds_Product_Vector().size() == 0) {
                            tmpProduct.setmShowableFlag(true);
                            mProductsUpgradesVector.add(tmpProduct);
                        } else {
                            tmpProduct.setmShowableFlag(true);
                            mProductsUpgradesVector.add(tmpProduct);
                        }
                    }
                    // Every upgrade-typed product lands here, purchasable or not, so
                    // getAllUpgradeProducts also returns upgrades left out of the upgrades list.
                    mProductsAllUpgradesVector.add(tmpProduct);
                }
            }
        }
    }

    // Store SKU details and purchases found on Google Play
    synchronized void addGooglePlayProductsInfo(BillingManager iapManager) {
        // Stores only SKUs that have details, and looks up a purchase only for those; it ends with
        // updateProducts, which iterates mAllNavProductsVector and so needs a list that has
        // already been organized.
        List<String> skuList = iapManager.getProductSkus();
        for (String sku : skuList) {
            SkuDetails skuDetails = iapManager.getItem(sku);
            if (skuDetails != null) {
                Log.i(TAG, "GP found product " + sku);
                mSkuDetailsByStoreID.put(sku, skuDetails);
                Purchase purchase = iapManager.getPurchase(sku);
                if (purchase != null) {
                    Log.i(TAG, "GP found purchase for product " + sku);
                    mPurchases.put(sku, purchase);
                }
            }
        }
        updateProducts();
    }

    /**
     * For each product with Google Play details, copies the store price, folds it into the lowest
     * Nav+ price, and sets the Google Play bought flag when the stored purchase has state 0;
     * products without details keep their values.
     */
    private synchronized void updateProducts() {
        for(InAppBillingProduct product : mAllNavProductsVector) {
            SkuDetails skuDetails = mSkuDetailsByStoreID.get(product.getmStore_ID());
            if (skuDetails != null) {
                product.setmPrice(skuDetails.getPrice());
                findStartPriceForFakeUpgradeProduct(product, NAV_PLUS);
                Purchase purchase = mPurchases.get(product.getmStore_ID());
                if (purchase != null) {
                    if (purchase.getPurchaseState() == 0) {
                        product.setGooglePlayBought(true);
                    }
                }
            }
        }
    }

    /**
     * Tracks the minimum price over non-fake products whose store ID ends with the extension.
     * Example: prices 4.99 then 3.49 leave 3.49, and a later 5.99 leaves it unchanged.
     */
    private void findStartPriceForFakeUpgradeProduct(InAppBillingProduct product, String nplXExtension) {
        if (product.getmStore_ID().endsWith(nplXExtension) && !product.ismFake()) {
            String productPrice = getParsedPriceFromGoogleReturnedOne(product.getmPrice());
            double tmpPrice = Double.parseDouble(productPrice);
            if (nplXExtension.endsWith(NAV_PLUS)) {
                // Because 0 stands for no price yet, the first parsed price is always taken.
                if (  tmpNavPlusPrice == 0 || tmpPrice < tmpNavPlusPrice) {
                    tmpNavPlusPrice = tmpPrice;
                }
            }
        }
    }

    /**
     * Collects every run of decimal digits in the Google Play price text; a price with no digits
     * leaves the list empty, and numbers.get(0) then throws IndexOutOfBoundsException.
     */
    private String getParsedPriceFromGoogleReturnedOne(String price) {
        LinkedList<String> numbers = new LinkedList<>();

        Pattern number = Pattern.compile("\\d+");
        Matcher m = number.matcher(price);

        while (m.find()) {
            numbers.add(m.group());
        }

        // The first two runs of digits are joined as units and decimals. For example, "€4,99"
        // gives "4.99"; a price with no decimals ("¥500") gives its units.
        return numbers.size() > 1 ? numbers.get(0) + "." + numbers.get(1) : numbers.get(0);
    }

    /**
     * This method sets, for each product of a specific vector, the position of that product relative to the same vector.
     *
     * @param specificVectorProducts the specific vector of products to use.
     */
    private synchronized void setProductsPositionRelativeToSpecificVector(Vector<InAppBillingProduct> specificVectorProducts) {
        // Each product's position becomes its index in the already sorted vector, starting from 0
        // for the first item.
        int itemPosition;

        if (specificVectorProducts.size() > 0) {
            for (itemPosition = 0; itemPosition < specificVectorProducts.size(); itemPosition++) {
                InAppBillingProduct item = specificVectorProducts.get(itemPosition);
                item.setPosition(itemPosition);
            }
        }
    }

    /**
     * Rebuilds the type vectors and the static map only for a non-empty list; an empty or null
     * list leaves the previous vectors and map in place.
     */
    private synchronized void productsOrganizationListCreation() {
        if (mAllNavProductsVector != null && mAllNavProductsVector.size() > 0) {
            mProductsChartsVector = new Vector<InAppBillingProduct>();
            mProductsAppsVector = new Vector<InAppBillingProduct>();
            mProductsUpgradesVector = new Vector<InAppBillingProduct>();
            mProductsAllUpgradesVector = new Vector<InAppBillingProduct>();
            // A new map object is made each time, so anyone still holding the map from an earlier
            // getProductsMap call keeps the previous vectors.
            mAllProductsMap = new HashMap<String, Vector<InAppBillingProduct>>();

            //put products/upgrades in different vectors
            populateVectors();

            // Orders by InApp product type ascending, then priority descending, then name.
            // Example: types 1 and 2 put the type-1 product first; two type-1 products with
            // priorities 5 and 3 put priority 5 first; equal type and priority fall back to name
            // order.
            Comparator<InAppBillingProduct> productsNavComparator = new Comparator<InAppBillingProduct>() {
                @Override
                public int compare(InAppBillingProduct leftProduct, InAppBillingProduct rightProduct) {
                    if (rightProduct.getmInApp_Product_Type() < leftProduct.getmInApp_Product_Type()) {
                        return 1;
                    }

                    if (leftProduct.getmInApp_Product_Type() < rightProduct.getmInApp_Product_Type()) {
                        return -1;
                    }

                    if (rightProduct.getmPriority() < leftProduct.getmPriority()) {
                        return -1;
                    }

                    if (leftProduct.getmPriority() < rightProduct.getmPriority()) {
                        return 1;
                    }

                    return leftProduct.getmProduct_Name().compareTo(rightProduct.getmProduct_Name());
                }
            };

            // sort lists
            Collections.sort(mProductsChartsVector, productsNavComparator);
            // Only these three vectors are sorted and numbered; mProductsAllUpgradesVector keeps
            // the input order.
            Collections.sort(mProductsAppsVector, productsNavComparator);
            Collections.sort(mProductsUpgradesVector, productsNavComparator);

            // set products list position
            setProductsPositionRelativeToSpecificVector(mProductsChartsVector);
            setProductsPositionRelativeToSpecificVector(mProductsUpgradesVector);
            setProductsPositionRelativeToSpecificVector(mProductsAppsVector);

            mAllProductsMap.put(CHART_TYPE, mProductsChartsVector);
            mAllProductsMap.put(UPGRADE_TYPE, mProductsUpgradesVector);
            mAllProductsMap.put(APP_TYPE, mProductsAppsVector);
        }
    }

    /**
     * Appends every bought product; it relies on organizeProducts having just replaced the
     * purchased vector, because entries from an earlier run would otherwise repeat.
     */
    private synchronized void findNavProductPurchased() {
        if (mAllNavProductsVector != null) {
            for (int k = 0; k < mAllNavProductsVector.size(); k++) {
                if (mAllNavProductsVector.get(k).ismBought()) {
                    mAllNavProductsPurchasedVector.add(mAllNavProductsVector.get(k));
                }
            }
        }
    }

    /**
     * Appends products that are purchasable and not yet bought to the fresh purchasable vector.
     */
    private synchronized void findNavProductPurchasable() {
        if (mAllNavProductsVector != null) {
            for (int k = 0; k < mAllNavProductsVector.size(); k++) {
                if (mAllNavProductsVector.get(k).ismIs_Purchasable() && !mAllNavProductsVector.get(k).ismBought()) {
                    mAllNavProductsPurchasableVector.add(mAllNavProductsVector.get(k));
                }
            }
        }
    }

    /**
     * Maps the language code to the number that native getProducts takes, then runs the native
     * configure; only a return of 0 sets configured, and any other code is passed back unchanged.
     */
    public int Configure(String app_name,
                         String app_version,
                         String app_language,
                         String app_token,
                         String user_token,
                         String download_path,
                         String cache_path,
                         String server_address,
                         int app_platform,
                         Vector<String> unmanagedRegions) {
        int retCode = 0;

        // Matching is case-sensitive: DE gives 4, while de or any unlisted code gives 1; a null
        // code throws NullPointerException.
        if (app_language.equals("IT"))
            mLanguage = 2;
        else if (app_language.equals("FR"))
            mLanguage = 3;
        else if (app_language.equals("ES"))
            mLanguage = 7;
        else if (app_language.equals("DE"))
            mLanguage = 4;
        else
            mLanguage = 1;

        retCode = configure(app_name, app_version, app_language, app_token, user_token, download_path, cache_path, server_address, app_platform,unmanagedRegions);
        if (retCode == 0) {
            configured = true;
        }

        return retCode;
    }

    /**
     * Returns -1 and stores no listener when Configure has not succeeded; otherwise returns the
     * native id, and handleProductsList delivers the list answer for that id to the listener.
     */
    public int GetProducts(Vector<InAppBillingProduct> outCachedCompleteProducts, boolean refreshServer, NavInAppProductsListRequest listener) {
        int id = -1;
        if (configured) {
            // The request is made while holding the listeners' lock, so an answer that comes
            // before the listener is stored waits for it.
            synchronized (mProductsListInterfaceListeners) {
                id = getProducts(null, mLanguage, refreshServer);
                Log.i(TAG, "Requesting products with id " + id);
                if (listener != null) {
                    mProductsListInterfaceListeners.put(id, listener);
                }
            }
        }
        return id;
    }

    /**
     * Hands the caller's vector to native getProducts with enforceRequest false and returns the
     * native result; no listener is registered.
     */
    public synchronized int GetCachedProducts(Vector<InAppBillingProduct> outCachedCompleteProducts) {
        int id = getProducts(outCachedCompleteProducts, mLanguage, false);
        return id;
    }

    public void SetUserToken(String userToken) {
        setUserToken(userToken);
    }

    /**
     * Returns false both for unknown store IDs and for known products not marked bought.
     */
    public boolean isProductPurchased(String storeID) {
        boolean ret = false;
        InAppBillingProduct tmpProduct = mProductsByStoreID.get(storeID);
        if (tmpProduct != null) {
            ret = tmpProduct.ismBought();
        }
        return ret;
    }

    /**
     * A null resourceURL makes no request and returns -1; otherwise the single URL is wrapped in a
     * vector for the native call.
     */
    public synchronized int GetProductResource(String inProduct_StoreID, String resourceURL, NavInAppProductsResourcesRequest listener) {
        int id = -1;

        if (resourceURL != null) {
            Vector<String> resourceURLs = new Vector<String>();
            resourceURLs.add(resourceURL);
            id = getProductResources(inProduct_StoreID, resourceURLs);

            if (listener != null)
                mProductsResourcesInterfaceListeners.put(id, listener);
        }
        return id;
    }

    public synchronized int GetProductResources(String inProduct_StoreID, Vector<String> inResourcesPartialURL, NavInAppProductsResourcesRequest listener) {
        int id = getProductResources(inProduct_StoreID, inResourcesPartialURL);
        if (listener != null)
            mProductsResourcesInterfaceListeners.put(id, listener);
        return id;
    }

    // Purchase the product with Google Play
    public int GPurchaseProduct(final Activity act, final String storeID, final GooglePlayProductsManager.OnPurchase listener) {
        // The listener is set on the shared Google Play manager before the purchase starts,
        // replacing any earlier one; request code 0 is passed, and the method returns 0 whatever
        // happens.
        Log.i(TAG, "GP Real purchasing " + storeID);

        gpProductsManager.setOnPurchaseListener(listener);
        gpProductsManager.purchase(act, 0, storeID);

        return 0;
    }
    /**
     * Registers the Google Play purchase with the native side; when consume is true and a purchase
     * is given, it stores that purchase under the returned id so that handleProductPurchased
     * consumes it on success.
     */
    public int NPurchaseProduct(final String inProduct_StoreID, final String inReceipt, final NavInAppProductPurchased listener,
                                Purchase purchase, boolean consume) {
        Log.i(TAG, "NV Real purchasing " + inProduct_StoreID);
        int retCode = RegisterProductPurchase(inProduct_StoreID, inReceipt, listener);
        if (purchase != null && consume) {
            Log.i(TAG, "Product to be consumed due to fake purchase" + inProduct_StoreID);
            mProductsToConsume.put(retCode, purchase);
        }
        return retCode;
    }


    /**
     * Returns -1 without a native call when not configured; otherwise returns the native id, under
     * which the listener waits for handleProductPurchased or errorUpdate.
     */
    public int RegisterProductPurchase(final String inProduct_StoreID, final String inReceipt, final NavInAppProductPurchased listener) {
        int retCode = -1;

        if (configured) {
            retCode = purchaseProduct(inProduct_StoreID, inReceipt);

            if (listener != null)
                mProductPurchasedInterfaceListeners.put(retCode, listener);
        }
        return retCode;
    }

    // Consume the purchase on a separate thread
    public void consumePurchaseAsync(final Purchase purchase) {
        // Each call starts a new thread, so consumption runs outside the caller's thread and
        // several consumptions may overlap.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Purchase p = purchase;
                consumePurchase(p);
            }
        });
        thread.start();
    }

    /**
     * Handles the id and listener the same way as RegisterProductPurchase, but uses the native
     * fake purchase, which takes no receipt.
     */
    public int FakePurchaseProduct(final String inProduct_StoreID, final NavInAppProductPurchased listener) {
        int retCode = -1;

        if (configured) {
            retCode = fakePurchaseProduct(inProduct_StoreID);
            if (listener != null)
                mProductPurchasedInterfaceListeners.put(retCode, listener);
        }
        return retCode;
    }

    /**
     * The listener is answered by handleProductPurchaseDeleted on success or by errorUpdate on
     * failure.
     */
    public int DeleteProductPurchase(final String inProduct_StoreID, final NavInAppProductPurchased listener) {
        int retCode = -1;

        if (configured) {
            retCode = deleteProductPurchase(inProduct_StoreID);
            if (listener != null)
                mProductPurchasedInterfaceListeners.put(retCode, listener);
        }
        return retCode;
    }

    // Pass our store IDs to Google Play
    public void setProductsSKUs(List<String> productsStoreIDs) {
        // Forwards the store IDs unchanged; ConfigureGooglePlay calls this on the main thread.
        gpProductsManager.setProductsSKUs(productsStoreIDs);
    }

    /**
     * Keeps the listener in onSetupCompleteListener and forwards the request; ConfigureGooglePlay
     * passes this instance, so onSetupComplete below is the listener given in that case.
     */
    public void requestBillingInformationFromPlay(int reqID, GooglePlayProductsManager.OnSetupComplete listener) {
        onSetupCompleteListener = listener;
        gpProductsManager.requestBillingInformationFromPlay(reqID, listener);
    }

    public void consumePurchase(Purchase purchase) {
        gpProductsManager.consumePurchase(purchase);
    }

    /**
     * Walks all products once Google Play info is merged. A product that Google Play reports
     * bought but the list does not is restored: its purchase JSON is wrapped as a receipt,
     * registered through NPurchaseProduct, and marked bought locally at once. Otherwise, a
     * consumable product whose purchase has state 0 is consumed on a worker thread.
     */
    public synchronized void ConsumePurchases() {
        Vector<InAppBillingProduct> products = getAllNavProductsVector();
        Iterator iter = products.iterator();
        while(iter.hasNext()) {
            InAppBillingProduct product = (InAppBillingProduct) iter.next();
            boolean consumable = product.isConsumable();
            // Restore purchase.
            if (!product.ismBought() && product.isGooglePlayBought()) {
                // If no purchase is stored for the store ID, the receipt stays empty and the
                // registration is still sent.
                String receipt = "";
                Purchase p = mPurchases.get(product.getmStore_ID());
                if (p != null) {
                    String jsonStr = p.getOriginalJson();
                    // Example: the JSON {"k":"a\"b"} becomes {\"k\":\"a\\"b\"} after the first
                    // replace, and the second turns the \\" left from the inner escape into \\\",
                    // giving {\"k\":\"a\\\"b\"}, which then sits inside the data string of the
                    // receipt.
                    String escaped = jsonStr.replace("\"", "\\\""); //Escape every "
                    escaped = escaped.replace("\\\\\"","\\\\\\\"");  // but must escape also escaped " in some cases!!!
                    receipt = "{\"data\":\"" + escaped + "\",\"signature\":\"" + p.getSignature() + "\"}";
                }
                Log.i(TAG, "Restoring purchase for product " + product.getmStore_ID());
                // Register purchased product with server
                NPurchaseProduct(product.getmStore_ID(), receipt, null, null, consumable);
                // The product is marked bought right after the native request is sent, without
                // waiting for its answer.
                setProductPurchaseStatus(product, true);
            } else if (consumable) {
                Purchase p = mPurchases.get(product.getmStore_ID());
                if (p != null) {
                    // State 0 is the same value that updateProducts treats as bought; purchases in
                    // any other state are left alone.
                    if (p.getPurchaseState() == 0) {
                        Log.i(TAG, "Consuming " + product.getmStore_ID() + " at startup");
                        consumePurchaseAsync(p);
                    }
                }
            }

        }
    }

    // Whether the store ID is the old bundle chart of this app
    public boolean isMyOldBundle(String Store_ID) {
        // Each clause pairs an old chart ID with a test between two fixed constants; as written,
        // only the MARINE_EUROPE clause can hold, so only OLD_EUROPE_CHART returns true, the same
        // ID that initStoreIdPrefix stores. A null Store_ID throws NullPointerException.
        return ((Store_ID.equals(OLD_EUROPE_HD_CHART) && (MARINE_EUROPE.equals(MARINE_EUROPE_HD))) ||
                (Store_ID.equals(OLD_EUROPE_CHART) && (MARINE_EUROPE.equals(MARINE_EUROPE))) ||
                (Store_ID.equals(OLD_USA_HD_CHART) && (MARINE_EUROPE.equals(MARINE_USA_HD))) ||
                (Store_ID.equals(OLD_USA_CHART) && (MARINE_EUROPE.equals(MARINE_USA))) ||
                (Store_ID.equals(OLD_USA_CANADA_HD_CHART) && (MARINE_EUROPE.equals(MARINE_USA_CANADA_HD))) ||
                (Store_ID.equals(OLD_USA_CANADA_CHART) && (MARINE_EUROPE.equals(MARINE_USA_CANADA))) ||
                (Store_ID.equals(OLD_CARIB_S_AMERICA_HD_CHART) && (MARINE_EUROPE.equals(MARINE_CARIB_S_AMERICA_HD))) ||
                (Store_ID.equals(OLD_CARIB_S_AMERICA_CHART) && (MARINE_EUROPE.equals(MARINE_CARIB_S_AMERICA))) ||
                (Store_ID.equals(OLD_OCEANIA_HD_CHART) && (MARINE_EUROPE.equals(MARINE_OCEANIA_HD))) ||
                (Store_ID.equals(OLD_OCEANIA_CHART) && (MARINE_EUROPE.equals(MARINE_OCEANIA))) ||
                (Store_ID.equals(OLD_DENMARK_GREENLAND_HD_CHART) && (MARINE_EUROPE.equals(MARINE_DENMARK_GREENLAND_HD))) ||
                (Store_ID.equals(OLD_DENMARK_GREENLAND_CHART) && (MARINE_EUROPE.equals(MARINE_DENMARK_GREENLAND))) ||
                (Store_ID.equals(OLD_AUSTRALASIA_AFRICA_HD_CHART) && (MARINE_EUROPE.equals(MARINE_AUSTRALASIA_AFRICA_HD))) ||
                (Store_ID.equals(OLD_AUSTRALASIA_AFRICA_CHART) && (MARINE_EUROPE.equals(MARINE_AUSTRALASIA_AFRICA))) ||
                (Store_ID.equals(OLD_UK_HOLLAND_HD_CHART) && (MARINE_EUROPE.equals(MARINE_UK_HOLLAND_HD))) ||
                (Store_ID.equals(OLD_UK_HOLLAND_CHART) && (MARINE_EUROPE.equals(MARINE_UK_HOLLAND))));
    }

    /**
     * Answers a products-list request. It first looks for an unbought old bundle of this app, then
     * asks for missing icons, organizes the list, runs Google Play setup or enables bought
     * regions, and finally calls and removes the listener stored under inReqID.
     */
    synchronized void handleProductsList(int inReqID, boolean inIsModified, Vector<InAppBillingProduct> inProducts) {
        NavInAppProductsListRequest tmpListener;
        Log.d(TAG, "handleProductsList: Number of products  " + inProducts.size());

        // The first unbought old bundle found is fake-purchased natively, flagged bought on the
        // Google Play side, and triggers a fresh server list request with no listener; the method
        // then returns before organizing this list.
        for (InAppBillingProduct product : inProducts) {
            if (isMyOldBundle(product.getmStore_ID())) {
                product.setIsAnOldBundle(true);
                if (!product.ismBought()) {
                    Log.i(TAG, "Buying product for my old bundle");
                    fakePurchaseProduct(product.getmStore_ID());
                    product.setGooglePlayBought(true);
                    // Request products again so listener will be called with changes
                    GetProducts(null, true, null);
                    return;
                }
            }
        }

        for (InAppBillingProduct product : inProducts) {
            String storeID = product.getmStore_ID();
            Log.d(TAG, "Store id: " + storeID);

            // Get resource if never retrieve
            if ((product.getmIcon_Local_Path() == null) && !product.ismFake()) {
                // Requested without a listener: handleProductResource stores the icon path on the
                // product when the answer arrives. Fake products are skipped.
                GetProductResource(storeID, product.getmIcon_Url(), null);
            }
        }


        organizeProducts(inProducts);
        if (mAllNavProductsVector != null) {
            // Google Play setup runs on each list until one setup loads the inventory; after that,
            // each new list only enables bought regions again. ConfigureGooglePlay blocks this
            // thread while the main thread sets the SKUs.
            if (!GooglePlayInfoUpdated) {
                ConfigureGooglePlay(mAllProductsMap);
            } else {
                enableBoughtProducts();
            }
            // This lock pairs with the one GetProducts holds while requesting, so a listener
            // stored for this id is visible here.
            synchronized (mProductsListInterfaceListeners) {
                tmpListener = mProductsListInterfaceListeners.get(inReqID);
                if (tmpListener != null) {
                    Log.i(TAG, "Found listener with id " + inReqID);
                    tmpListener.onProductsListReady(mAllProductsMap);
                    mProductsListInterfaceListeners.remove(inReqID);
                } else {
                    Log.i(TAG, "Not found listener with id " + inReqID);
                }
            }
        } else {
            synchronized (mProductsListInterfaceListeners) {
                tmpListener = mProductsListInterfaceListeners.get(inReqID);
                if (tmpListener != null) {
                    tmpListener.onProductsListReady(null);
                    mProductsListInterfaceListeners.remove(inReqID);
                }
            }
        }
    }

    /**
     * Returns a new empty vector before the first organize, so changes made to that result are not
     * kept.
     */
    public static Vector<InAppBillingProduct> getAllNavProductsPurchased() {
        return mAllNavProductsPurchasedVector != null ? mAllNavProductsPurchasedVector : new Vector<InAppBillingProduct>();
    }

    /**
     * With activeProductsOnly true, only bought products count; with false, expired ones count
     * too. Fake products and store IDs not ending in the extension are skipped, so an expired,
     * unbought Nav+ product is included for isProductAvailableForRegion but not for
     * isUpgradeAvailableForRegion.
     */
    private Vector<InAppBillingProduct> getAllUpgradesPurchasedAndActive(String NPLx_EXTENSION, boolean activeProductsOnly) {
        Vector<InAppBillingProduct> navUpgradesPurchasedVector = new Vector<>();
        Vector<InAppBillingProduct> tmpProductVector = mAllNavProductsVector;

        if (tmpProductVector != null) {
            for (InAppBillingProduct tmpProduct : tmpProductVector) {
                if (tmpProduct.getmStore_ID().endsWith(NPLx_EXTENSION) && !tmpProduct.ismFake()) {
                    if (tmpProduct.ismBought() || (tmpProduct.ismExpired() && !activeProductsOnly))
                        navUpgradesPurchasedVector.add(tmpProduct);
                }
            }
        }
        return navUpgradesPurchasedVector;
    }

    /**
     * True when any non-fake product with the extension, bought or expired, is for the region.
     */
    public boolean isProductAvailableForRegion(String regionCode, String NPLx_EXTENSION) {
        boolean ret = false;
        Vector<InAppBillingProduct> navUpgradesPurchasedVector = getAllUpgradesPurchasedAndActive(NPLx_EXTENSION, false);

        if ((navUpgradesPurchasedVector != null) && (!navUpgradesPurchasedVector.isEmpty())) {
            for (InAppBillingProduct tmpProduct : navUpgradesPurchasedVector) {
                if (tmpProduct.isForRegion(regionCode)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Like isProductAvailableForRegion, but counts only bought products, so an expired upgrade
     * gives false; enableBoughtProducts uses this to choose the region level.
     */
    public boolean isUpgradeAvailableForRegion(String regionCode, String NPLx_EXTENSION) {
        boolean ret = false;
        Vector<InAppBillingProduct> navUpgradesPurchasedVector = getAllUpgradesPurchasedAndActive(NPLx_EXTENSION, true);

        if ((navUpgradesPurchasedVector != null) && (!navUpgradesPurchasedVector.isEmpty())) {
            for (InAppBillingProduct tmpProduct : navUpgradesPurchasedVector) {
                if (tmpProduct.isForRegion(regionCode)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Never null: an empty new vector stands in before the first list is organized.
     */
    public Vector<InAppBillingProduct> getAllNavProductsVector() {
        Vector<InAppBillingProduct> ret = mAllNavProductsVector != null ? mAllNavProductsVector : new Vector<InAppBillingProduct>();
        return ret;
    }

    /**
     * Calls and removes the purchase listener for the id, then, on a worker thread, consumes any
     * Google Play purchase that NPurchaseProduct stored under the same id.
     */
    void handleProductPurchased(int inReqID, String inProductID) {
        Log.d(TAG, "Resource:  " + inProductID);

        NavInAppProductPurchased listener = mProductPurchasedInterfaceListeners.get(inReqID);
        if (listener != null) {
            listener.onNPurchase(inProductID);
            mProductPurchasedInterfaceListeners.remove(inReqID);
        }
        // Consume the Google Play purchase registered with this request, if any
        Purchase p = mProductsToConsume.get(inReqID);
        if (p != null) {
            Log.i(TAG, "Request to consume product " + inProductID);
            consumePurchaseAsync(p);
        }
    }

    void handleProductPurchaseDeleted(int inReqID, String inProductID) {
        Log.d(TAG, "Resource:  " + inProductID + " deleted");

        NavInAppProductPurchased listener = mProductPurchasedInterfaceListeners.get(inReqID);
        if (listener != null) {
            listener.onNPurchaseDeleted(inProductID);
            mProductPurchasedInterfaceListeners.remove(inReqID);
        }
    }

    /**
     * A path containing icon sets the product's icon path only if none is set yet, and a Nav+ icon
     * is copied to the fake Nav+ product. When the path contains icon, the store ID must be known
     * to getProductByStoreID, because product is used without a null check; for other paths the
     * listener may receive a null product.
     */
    synchronized void handleProductResource(int inReqID, String storeID, int inResourceIdx, String inFullResourcePath) {
        NavInAppProductsResourcesRequest listener = mProductsResourcesInterfaceListeners.get(inReqID);
        InAppBillingProduct product = getProductByStoreID(storeID);

        if (inFullResourcePath.contains("icon")) {
            if (product.getmIcon_Local_Path() == null) {
                product.setmIcon_Local_Path(inFullResourcePath);
                setFakeProductIconLocalPath(product, inFullResourcePath, NAV_PLUS);
            }
        }

        if (listener != null) {
            listener.onProductResourcesAvailable(storeID, product, inFullResourcePath);
            mProductsResourcesInterfaceListeners.remove(inReqID);
        }
    }

    /**
     * Only store IDs ending in the extension share their icon; nothing happens when no fake
     * product exists yet.
     */
    private void setFakeProductIconLocalPath(InAppBillingProduct product, String inFullResourcePath, String NPLx_EXTENSION) {
        if (product.getmStore_ID().endsWith(NPLx_EXTENSION)) {
            InAppBillingProduct fakeUpgradeProduct = getFakeProductByStoreID(NPLx_EXTENSION);
            if (fakeUpgradeProduct != null) {
                fakeUpgradeProduct.setmIcon_Local_Path(inFullResourcePath);
            }
        }
    }

    /**
     * Only NAV_PLUS has a fake product; any other extension gives null.
     */
    private InAppBillingProduct getFakeProductByStoreID(String NPLx_EXTENSION) {
        InAppBillingProduct fakeUpgradeProduct = null;
        if (NPLx_EXTENSION.equals(NAV_PLUS)) {
            fakeUpgradeProduct = getProductByStoreID(FAKE_NAV_PLUS_STORE_ID);
        }
        return fakeUpgradeProduct;
    }

    /**
     * A failed id may belong to any kind of request, so every listener map is checked for inReqID;
     * each one holding it is called with nulls and its entry removed, and any purchase stored for
     * consumption under the id is dropped.
     */
    synchronized void errorUpdate(int inReqID, int inErrorCodes) {
        NavInAppProductsListRequest productsListListener;
        NavInAppProductsResourcesRequest productsResourcesListener;
        NavInAppProductPurchased productPurchasedListener;
        Log.d(TAG, "error " + inErrorCodes);
        // The request failed: nothing to consume for it
        mProductsToConsume.remove(inReqID);
        productsListListener = mProductsListInterfaceListeners.get(inReqID);
        if (productsListListener != null) {
            productsListListener.onProductsListReady(null);
            synchronized (mProductsListInterfaceListeners) {
                mProductsListInterfaceListeners.remove(inReqID);
            }
        }

        productsResourcesListener = mProductsResourcesInterfaceListeners.get(inReqID);
        if (productsResourcesListener != null) {
            productsResourcesListener.onProductResourcesAvailable(null, null, null);
            mProductsResourcesInterfaceListeners.remove(inReqID);
        }

        productPurchasedListener = mProductPurchasedInterfaceListeners.get(inReqID);
        if (productPurchasedListener != null) {
            productPurchasedListener.onNPurchase(null);
            mProductPurchasedInterfaceListeners.remove(inReqID);
        }
    }

    /**
     * Receives status codes without acting on them.
     */
    void statusUpdate(int inReqID, int inStatusCode) {
    }

    @Override
    protected void free() {
    }

    /**
     * Collects the store IDs of chart and upgrade products that are neither this app's old bundle
     * nor fake, sets them as SKUs on the main thread, and then starts the Google Play request with
     * this instance as the listener.
     */
    private void ConfigureGooglePlay(HashMap<String, Vector<InAppBillingProduct>> productsMap) {
        Vector<InAppBillingProduct> products = getAllNavProductsVector();
        List<String> productsStoreIDs = new ArrayList<String>();
        Iterator iter = products.iterator();
        while(iter.hasNext()) {
            InAppBillingProduct product = (InAppBillingProduct) iter.next();
            String productExtension = product.getmProductInternalType();
            // Needed only for charts and upgrades
            if (productExtension.equals(CHART_TYPE) || productExtension.equals(UPGRADE_TYPE)) {
                // skip old bundles and fake products
                if (!isMyOldBundle(product.getmStore_ID())) {
                    if (!product.ismFake()) {
                        Log.i(TAG, "GP asking for following products " + product.getmStore_ID());
                        productsStoreIDs.add(product.getmStore_ID());
                    }
                }
            }
        }
        // Set the SKUs on the main thread and wait until it is done
        final Semaphore semaphore = new Semaphore(0);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable r=new Runnable()
        {
            public void run()
            {
                try {
                    setProductsSKUs(productsStoreIDs);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                finally {
                    semaphore.release();
                }
            }
        };
        mainHandler.post(r);

        try {
            // Blocks until the posted runnable releases the permit, even if setting the SKUs
            // threw, so the billing request below runs after the SKUs are handed over. This must
            // not be called on the main thread, since the runnable would wait behind the blocked
            // caller; an interrupt only prints the trace, and the request goes ahead.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        requestBillingInformationFromPlay(0, this);
    }

    /**
     * On a loaded inventory, it merges prices and purchases, restores or consumes purchases using
     * the merged Google Play flags, enables bought regions, and then sets GooglePlayInfoUpdated so
     * later lists skip setup. Without an inventory the flag stays false, and the next list retries
     * setup.
     */
    @Override
    public void onSetupComplete(int inReqID, BillingManager manager, BillingManager.IAPSupportStatus status, boolean inventoryLoaded) {
        Log.i(TAG, "Google Play onSetupComplete " + inventoryLoaded);
        if (inventoryLoaded) {
            // Add info got from mManager
            addGooglePlayProductsInfo(manager);
            // We need to consume purchases when restoring them
            ConsumePurchases();
            enableBoughtProducts();
            GooglePlayInfoUpdated = true;
        } else {
            Log.d(TAG, "Google Play inventory not loaded");
        }


    }

    /**
     * Each bought product with a region code adds that code to the region filter, at level 4 when
     * a bought Nav+ upgrade covers it and at level 3 otherwise, and collects it for basemap
     * download. Downloads start only when none is running, so a call during a running download
     * only updates the filter.
     */
    public void enableBoughtProducts() {
        Vector<InAppBillingProduct> products = getAllNavProductsVector();
        Vector<String> regionCodes = new Vector<String>();
        Iterator iter = products.iterator();
        while(iter.hasNext()) {
            InAppBillingProduct product = (InAppBillingProduct) iter.next();
            if (product.ismBought()) {
                if (!product.getmRegion_Code().isEmpty()) {
                    regionCodes.add(product.getmRegion_Code());
                    if (!isUpgradeAvailableForRegion(product.getmRegion_Code(), NAV_PLUS)) {
                        BrinotorApplication.getNavRegionsFilter().AddRegion(product.getmRegion_Code(), 3);
                    } else {
                        BrinotorApplication.getNavRegionsFilter().AddRegion(product.getmRegion_Code(), 4);
                    }
                }
            }
        }

        if (!BrinotorApplication.getNavBasemapsDownloader().isBasemapDownloadRunning()) {
            Log.i(TAG, "Enabling purchased products");
            BrinotorApplication.getNavBasemapsDownloader().DownloadBasemapsForRegions(regionCodes);
            BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
        }
    }

    /**
     * Stores the given vector itself and rebuilds the purchased and purchasable helpers; for a
     * non-null list it then builds the type vectors and applies Google Play prices and flags. A
     * null list leaves the helpers empty, and getAllNavProductsVector then returns an empty
     * vector.
     */
    public synchronized void organizeProducts(Vector<InAppBillingProduct> inProducts) {

        mAllNavProductsVector = inProducts;

        //Helpers
        mAllNavProductsPurchasedVector = new Vector<InAppBillingProduct>();
        mAllNavProductsPurchasableVector = new Vector<InAppBillingProduct>();

        // These run before the type vectors are built and read only the bought and purchasable
        // flags of the native list.
        findNavProductPurchased();
        findNavProductPurchasable();

        if (mAllNavProductsVector != null) {
            productsOrganizationListCreation();
            // Applies the stored Google Play details again, so a fresh list keeps the prices and
            // bought flags already fetched.
            updateProducts();
        }
    }

    /**
     * Counts the purchasable, non-fake products whose store ID ends with the extension.
     */
    public int getPurchasableProductsCountForType(String productExtension){
        int typeProductPurchasable = 0;

        Vector<InAppBillingProduct> inProducts = getAllNavProductsVector();
        if (inProducts == null) {
            typeProductPurchasable = -1;
        } else {

            Iterator iter = inProducts.iterator();
            while(iter.hasNext()) {
                InAppBillingProduct product = (InAppBillingProduct) iter.next();
                if (product.getmStore_ID().endsWith(productExtension)) {
                    if (product.ismIs_Purchasable() && !product.ismFake()) {
                        typeProductPurchasable++;
                    }
                }
            }

        }
        return typeProductPurchasable;
    }

    /**
     * Walks inProducts in order and returns null when no store ID ends with productExtension.
     */
    public InAppBillingProduct getFirstUsefulProductForType(Vector<InAppBillingProduct> inProducts, String productExtension, boolean tobePurchasable) {

        Iterator iter = inProducts.iterator();
        while(iter.hasNext()) {
            InAppBillingProduct product = (InAppBillingProduct) iter.next();
            if ((product.getmStore_ID().endsWith(productExtension) && product.ismIs_Purchasable()) && tobePurchasable) {
                return product;
            } else if (product.getmStore_ID().endsWith(productExtension)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Returns the first non-fake product ending in the extension, in vector order, or null when
     * there is none.
     */
    public InAppBillingProduct getUpgradeProductByStoreID(Vector<InAppBillingProduct> inProducts, String productExtension) {

        Iterator iter = inProducts.iterator();
        while(iter.hasNext()) {
            InAppBillingProduct product = (InAppBillingProduct) iter.next();
            if (product.getmStore_ID().endsWith(productExtension) && !product.ismFake()) {
                return product;
            }
        }
        return null;
    }

    /**
     * Adds a fake upgrade that stands for all products of the extension. With exactly one
     * purchasable product it adds nothing and returns false; with none, the fake is locked, grey
     * and has no price; with two or more, it shows the lowest tracked price. Example:
     * tmpNavPlusPrice 3.49 gives the from text, a space, 3,49, a space and a fixed symbol.
     */
    public boolean createAndAddToProductsFakeUpgradeIfNeeded(Vector<InAppBillingProduct> inProducts, String productExtension) {
        boolean result = true;

        String fakeStoreID = initializeFakeStoreID(productExtension);
        String fakeProductName = initializeFakeProductName(productExtension);
        int fakeNavProductType = initializeFakeNavProductType(productExtension);

        int upgradeProductForTypePurchasable = getPurchasableProductsCountForType(productExtension);

        if ((upgradeProductForTypePurchasable == -1) || (upgradeProductForTypePurchasable == 1)) {
            result = false;
        } else {
            InAppBillingProduct fakeUpgradeProduct = new InAppBillingProduct();
            fakeUpgradeProduct.setmStore_ID(fakeStoreID); // This is s fake one
            fakeUpgradeProduct.setmProduct_Name(fakeProductName);
            fakeUpgradeProduct.setmBrinotor_Product_Id(fakeNavProductType);
            //Locked and grayscale if no product of this type is purchasable
            if (upgradeProductForTypePurchasable == 0) {
                fakeUpgradeProduct.setmIsLocked(true);
                fakeUpgradeProduct.setmGrayFlag(true);
                fakeUpgradeProduct.setmPrice("");
            } else {
                // Double.toString keeps only the decimals it needs, so 3.5 shows as 3,5, and 0,0
                // shows when no price has been seen.
                fakeUpgradeProduct.setmPrice(mApplication.getResources().getString(R.string.from) + " " +
                                             Double.toString(getTmpProductPrice(productExtension)).replace(".",",") + " \ufffd");
            }
            fakeUpgradeProduct.setmIsFake(true);
            fakeUpgradeProduct.setmProductInternalType(InAppProductsManager.UPGRADE_TYPE);
            fakeUpgradeProduct.setmIs_Purchasable(true);
            fakeUpgradeProduct.setmNeeds_Product_Vector(new Vector<String>());

            // The fake's description, icon URL and screenshots come from the first real product of
            // the extension in inProducts.
            InAppBillingProduct tmpUpgradeProduct = getUpgradeProductByStoreID(inProducts, productExtension);

            if (tmpUpgradeProduct != null) {
                //remove first screenshot
                Vector<String> Screenshot_Urls_Vector = tmpUpgradeProduct.getmScreenshot_Urls_Vector();
                try {
                    // Removes the first screenshot from the vector the real product returns; on an
                    // empty vector, remove throws ArrayIndexOutOfBoundsException, which is
                    // ignored. That same vector is then given to the fake.
                    Screenshot_Urls_Vector.remove(0);
                } catch (ArrayIndexOutOfBoundsException e) {

                }
                fakeUpgradeProduct.setmScreenshot_Urls_Vector(Screenshot_Urls_Vector);
                //set the fake description text
                fakeUpgradeProduct.setmDescription(tmpUpgradeProduct.getmDescription());
                fakeUpgradeProduct.setmIcon_Url(tmpUpgradeProduct.getmIcon_Url());
            }

            // Appended only to the caller's vector; mProductsByStoreID learns of it only when that
            // vector is organized.
            inProducts.add(fakeUpgradeProduct);

        }
        return result;
    }

    /**
     * Only NAV_PLUS has a tracked price; any other extension gives 0.
     */
    private double getTmpProductPrice(String productExtension) {
        double tmpPrice = 0;
        if (productExtension.equals(NAV_PLUS)) {
            tmpPrice = tmpNavPlusPrice;
        }
        return tmpPrice;
    }

    /**
     * This helper and the next two give the fake product's store ID, name and product id for
     * NAV_PLUS, and null or -1 for any other extension.
     */
    private String initializeFakeStoreID(String productExtension) {
        String fakeStoreID = null;
        if (productExtension.equals(NAV_PLUS)) fakeStoreID = FAKE_NAV_PLUS_STORE_ID;
        return fakeStoreID;
    }

    private String initializeFakeProductName(String productExtension) {
        String fakeProductName = null;
        if (productExtension.equals(NAV_PLUS)) fakeProductName = BRINOTOR_PLUS;
        return fakeProductName;
    }

    private int initializeFakeNavProductType(String productExtension) {
        int fakeNavProductType = -1;
        if (productExtension.equals(NAV_PLUS)) fakeNavProductType = 7;
        return fakeNavProductType;
    }

    /**
     * Scans only the purchased vector, and still checks the bought flag of each entry.
     */
    public boolean isAtLeastOneProductPurchasedForType(String productExtension) {
        boolean atLeastOne = false;
        Vector<InAppBillingProduct> inProducts = getAllNavProductsPurchased();
        Iterator iter = inProducts.iterator();
        while(iter.hasNext()) {
            InAppBillingProduct product = (InAppBillingProduct) iter.next();
            if ((product.getmStore_ID().endsWith(productExtension)) && product.ismBought()) {
                atLeastOne = true;
                break;
            }
        }
        return atLeastOne;
    }

    // A product is available if it is bought or expired
    public boolean isAtLeastOneProductAvailableForType(String productExtension) {
        // Unlike the purchased check above, this scans the full list, so an expired product also
        // counts.
        boolean available = false;
        Vector<InAppBillingProduct> inProducts = getAllNavProductsVector();
        Iterator iter = inProducts.iterator();
        while(iter.hasNext()) {
            InAppBillingProduct product = (InAppBillingProduct) iter.next();
            if ((product.getmStore_ID().endsWith(productExtension)) && (product.ismExpired() || product.ismBought())) {
                available = true;
                break;
            }
        }
        return available;
    }

    /**
     * For each product whose store ID ends with the extension, looks up the full product by store
     * ID and keeps it when it is not bought; an unknown store ID raises NullPointerException,
     * which is logged and skipped. The returned entries are the indexed instances, not the input
     * ones.
     */
    public Vector<InAppBillingProduct> getProductsNotBoughtInThisRegion(Vector<InAppBillingProduct> productsInRegion, String productExtension) {
        Vector<InAppBillingProduct> productsInCurrentRect = new Vector<InAppBillingProduct>();
        Vector<InAppBillingProduct> productsNotBoughtInCurrentRect = new Vector<InAppBillingProduct>();

        productsInCurrentRect = productsInRegion;

        for (InAppBillingProduct product : productsInCurrentRect) {
            if (product.getmStore_ID().endsWith(productExtension)) {
                try {
                    //Must retrieve the complete InAppBillingProduct from all products by its store ID
                    InAppBillingProduct tmpProduct = getProductByStoreID(product.getmStore_ID());

                    if (!tmpProduct.ismBought()) {
                        productsNotBoughtInCurrentRect.add(tmpProduct);
                    }
                }
                catch ( NullPointerException e ) {
                    Log.e("PRODUCT", product + " is missing!");
                }
            }
        }

        return productsNotBoughtInCurrentRect;
    }

    /**
     * Returns NAV_PLUS for store IDs ending in npl2 and null for all others.
     */
    public static String getUpgradeProductExtension(String store_ID) {
        String productExtension = null;
        if (store_ID.endsWith(NAV_PLUS)) productExtension = NAV_PLUS;
        return productExtension;
    }

    /**
     * Null until the first non-empty list is organized.
     */
    public Vector<InAppBillingProduct> getAllUpgradeProducts() {
        return mProductsAllUpgradesVector;
    }

    /**
     * Expands regionCode through a string-array resource of the same name. When none exists,
     * getIdentifier gives 0, getStringArray throws NotFoundException, and the code alone is used.
     * Nav+ products are returned code by code, in the array's order.
     */
    public Vector<InAppBillingProduct> getNavPlusByRegionCode(Context context, String regionCode) {
        int resourceId = context.getResources().getIdentifier(regionCode, "array", context.getPackageName());
        String[] chartRegionCodes;
        try {
            chartRegionCodes = context.getResources().getStringArray(resourceId);
        } catch (Resources.NotFoundException e) {
            chartRegionCodes = new String[1];
            chartRegionCodes[0] = regionCode;
        }

        Vector<InAppBillingProduct> navPlus = new Vector<>();
        Vector<InAppBillingProduct> chartsProduct = InAppProductsManager.getInstance().getAllNavProductsVector();
        for (int j = 0; j < chartRegionCodes.length; j++) {
            String currentRegionCode = chartRegionCodes[j];
            for (InAppBillingProduct chart : chartsProduct) {
                if (chart.getmRegion_Code().equals(currentRegionCode) && chart.isNavPlus())
                    navPlus.add(chart);
            }
        }
        return navPlus;

    }

    /**
     * This method checks whether all the products present in the {@code products}
     * list have been purchased/bought by the user.
     * @param products The products whose childList is to be checked.
     * @return True if all the products present in "products" have been bought/purchased. False otherwise.
     */
    public boolean areAllSelectedProductsPurchased(Vector<InAppBillingProduct> products) {
        // Null entries are skipped, so an empty vector, or one holding only nulls, gives true.
        for (InAppBillingProduct product : products) {
            if (product != null && !product.ismBought()) {
                return false;
            }
        }
        return true;
    }

    /***
     * Checks if a Nav+ product was never purchased for the given {@link Vector} values.
     *
     * @param regions {@link Vector} containing all the region codes needed to check for {@link InAppBillingProduct#isNavPlus()} purchases.
     * @return True if a Nav+ never purchased. False otherwise.
     */
    public boolean isNavPlusNeverPurchasedForRegions(Vector<String> regions) {
        // True when nothing is bought, or when no bought product for the regions passes
        // NavPlusProductIsBought.
        Vector<InAppBillingProduct> purchasedProducts = InAppProductsManager.getAllNavProductsPurchased();
        return purchasedProducts.isEmpty() || !checkSomeProductForRegionsSatisfiesPredicate(purchasedProducts, regions, new NavPlusProductIsBought());
    }

    public boolean isChartPurchasedForRegions(Vector<String> regions) {
        return checkForProductPurchased(regions, true);
    }

    /**
     * An empty purchased vector gives false without running the predicate; otherwise
     * ProductIsActive(onlyChart) is tested on the bought products for the regions.
     */
    private boolean checkForProductPurchased(Vector<String> regions, boolean onlyChart) {
        Vector<InAppBillingProduct> purchasedProducts = InAppProductsManager.getAllNavProductsPurchased();
        return purchasedProducts.isEmpty() ? false :
                 checkSomeProductForRegionsSatisfiesPredicate(purchasedProducts, regions, new ProductIsActive(onlyChart));
    }

    /**
     * Follows the same pattern as checkForProductPurchased, testing
     * ProductIsActiveAndNotExpiringWithinDayLimit(productType, daysLimit) instead.
     */
    public boolean checkForProductPurchasedNotExpiringWithinADaysLimit(Vector<String> regions, int productType, int daysLimit) {
        Vector<InAppBillingProduct> purchasedProducts = InAppProductsManager.getAllNavProductsPurchased();
        return purchasedProducts.isEmpty() ? false :
                checkSomeProductForRegionsSatisfiesPredicate(purchasedProducts, regions, new ProductIsActiveAndNotExpiringWithinDayLimit(productType, daysLimit));
    }

    /**
     * Filters the products with ProductsForGivenRegions, copies them to a list, and returns
     * whether any passes the predicate; no products for the regions gives false.
     */
    private boolean checkSomeProductForRegionsSatisfiesPredicate(Vector<InAppBillingProduct> products, Vector<String> regions,
                                                                Predicate<InAppBillingProduct> predicate) {
        ArrayList<InAppBillingProduct> productsForGivenRegions = Lists.newArrayList(Iterables.filter(products, new ProductsForGivenRegions(regions)));
        return Iterables.any(productsForGivenRegions, predicate);
    }

    /**
     * Tests the full list, bought or not, with ProductsForGivenRegions.
     */
    public boolean isMapProductsAvailableForRegion(Vector<String> regions) {
        return Iterables.any(getAllNavProductsVector(), new ProductsForGivenRegions(regions));
    }

    /**
     * Returns the name of the first bundle array listed in the RegionCodes resource that contains
     * regionCode, or regionCode itself when none does. Example: if RegionCodes lists A and B and
     * only array B holds regionCode, the loop resets to regionCode after A and breaks out on B,
     * returning B.
     */
    public String getContainerRegionCode(Context context, String regionCode) {
        String containerRegionCode = regionCode;

        /*
        Get all bundles: the string-array "RegionCodes" lists the bundle arrays
         */
        final int resourceId = context.getResources().getIdentifier("RegionCodes", "array", context.getPackageName());
        // Unlike in getNavPlusByRegionCode, a missing RegionCodes array or bundle array is not
        // caught here, so NotFoundException reaches the caller.
        String[] oldBundleRegionCodes = context.getResources().getStringArray(resourceId);

        /*
        check if regionCode is included in one of the bundles
         */
        label:
        for (int i = 0; i < oldBundleRegionCodes.length; i++) {
            containerRegionCode = oldBundleRegionCodes[i];
            final int arrayId = context.getResources().getIdentifier(containerRegionCode, "array", context.getPackageName());

            String[] oldBundle = context.getResources().getStringArray(arrayId);

            for (int j = 0; j < oldBundle.length; j++) {
                if (oldBundle[j].equals(regionCode)) {
                    break label;
                }
            }
            // Reached only when this bundle lacks regionCode, so a miss on the last bundle leaves
            // regionCode as the result.
            containerRegionCode = regionCode;
        }
        return containerRegionCode;
    }

    /**
     * Region order takes priority: products are scanned in list order for the first region, and
     * the first Nav+ product found is returned; null when no region matches.
     */
    public InAppBillingProduct getFirstNavPlusProductForRegions(Vector<String> regions) {
        Vector<InAppBillingProduct> allProducts = getAllNavProductsVector();
        for (String region : regions) {
            for (InAppBillingProduct product : allProducts) {
                if (product.isForRegion(region) && product.isNavPlus()) {
                    return product;
                }
            }
        }
        return null;
    }

}
