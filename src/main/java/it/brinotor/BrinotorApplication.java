/*
 * Sets up the application process and keeps its shared services in static fields for global
 * access. On creation it sends crash reports through a custom ACRA sender and builds the map
 * configuration. It then extracts and loads the native libraries and creates the connection,
 * location, navigation, region, basemap and in-app product managers. When the splash screen
 * starts, a background thread installs basemaps, fonts and tide bitmaps, initializes navigation
 * and releases mInitializationSemaphore. When online, that thread then fetches a token and
 * configures the region, product and basemap modules with it. The static getters return null until
 * onCreate has run, and static helpers also manage a screen wake lock and post crash logs.
 */
package it.brinotor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.talbenor.utils.ioperations.StreamUtils;
import com.evvetro.core.dialogs.ProgressDialog;
import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.internal.CoreApplication;
import com.evvetro.core.network.NetworkManager;
import com.evvetro.core.utilities.Dbg;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import galberio.navnetwork.NavNetworkLogger;
import galberio.navnetwork.NavRemoteConfigurationManager;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.CommonShareData;
import it.brinotor.common.FileSystemUtils;
import it.brinotor.common.Utils;
import it.brinotor.location.BasicMockLocationManager;
import it.brinotor.location.ILocationManager;
import it.brinotor.location.LocationManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.nativelib.SearchModule;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.net.ConnectionManager;
import it.brinotor.net.CustomSSLClient;
import it.brinotor.net.IConnectionManager;
import it.brinotor.net.MockConnectionManager;
import it.brinotor.net.BrinotorNetworkManager;
import it.brinotor.target.TargetCostants;
import it.brinotor.utils.DisplayUtils;
import it.brinotor.utils.NetSyncConnectionChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import galberio.navinterface.NavContext;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavRegionsFilter;

/**
 * ACRA reads this annotation in ACRA.init; SILENT mode reports crashes without asking the user,
 * and delivery goes through the ACRASender installed in onCreate.
 */
@ReportsCrashes(formKey = "", mode = ReportingInteractionMode.SILENT)
public class BrinotorApplication extends CoreApplication implements SplashActivity.SplashActivityInterface {
    static {
        // Static initializers run in textual order, and the declarations of these two fields
        // further down carry no initializer, so the values 1 and 2 set here are kept. AppConfig
        // raises SCALE_MAP_FACTOR to 2 on dense screens.
        SCALE_MAP_FACTOR = 1;
        MIN_DENSITY_FOR_RETINA = 2;
    }
    public static final String APP_VERSION_CODE = "APP_VERSION_CODE";
    public static String APP_VERSION;
    public CommonShareData mShareData = new CommonShareData();
    private static final String TAG = BrinotorApplication.class
            .getSimpleName();

    private static final int WAITING_SPLASH_SCREEN_TIME = 250;
    /**
     * The literal contains "store", so the first branch is taken: "http" becomes "https" and
     * "/crash_log" is appended.
     */
    private static final String CRASHES_URL = "http://store.example".contains("store") ? "http://store.example".replace("http", "https")+"/crash_log" : "http://store.example"+"/crash_log";

    public static int SCALE_MAP_FACTOR;
    private static int MIN_DENSITY_FOR_RETINA;

    /**
     * Both are assigned in onCreate; getApplication, getAppContext and getAppResources return
     * null, or throw in the resources case, before then.
     */
    private static Application mApplication;
    private static Context mContext;

    public static boolean mNoGoogleClassFound = false;

    private static NavManager.Config config = null;

    private static IConnectionManager connectionManager = null;
    private static ILocationManager locationManager = null;
    private NetworkManager networkManager = null;
    /**
     * Starts with zero permits, so any acquire blocks until brinotorObjectsInit releases one after
     * InitNav has run.
     */
    public static Semaphore mInitializationSemaphore = new Semaphore(0);

    /**
     * Holds the full wake lock while the screen is kept on; null whenever no lock is kept.
     */
    public static PowerManager.WakeLock mWakeLock = null;

    /**
     * Plain holder written by setStackTrace and read by getStackTrace; nothing else in this class
     * uses it.
     */
    private static String mStackTrace = null;

    /**
     * Obtained from the config in onCreate and only replaced while null, so it lives for the whole
     * process.
     */
    public static NavManager mNavManager  = null;

    // Brinotor stuff
    private static NavRegionsFilter mNavRegionsFilter = null;
    /**
     * Like the product manager below, created once in onCreate from the navigation manager's draw
     * context and null before that.
     */
    private static NavBasemapsDownloader mNavBasemapsManager = null;
    private static InAppProductsManager mNavInAppProductsManager = null;

    public static NavManager getNavManager() {
        return mNavManager;
    }

    public static NavRegionsFilter getNavRegionsFilter() {
        return mNavRegionsFilter;
    }

    public static NavBasemapsDownloader getNavBasemapsDownloader() {
        return mNavBasemapsManager;
    }

    public static InAppProductsManager getNavInAppProductsManager(){
        return mNavInAppProductsManager;
    }

    /**
     * Inner, non-static class, so it can call the application's getSharedPreferences.
     */
    private class ACRASender implements ReportSender{
        private final String ROUTE_BUTTON_ENABLE = "route_button_enable";
        @Override
        public void send(CrashReportData report) throws ReportSenderException {
            SharedPreferences preferences =
                    getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", 0);

            // commit writes the preference synchronously, so the route button flag is on disk
            // before the network upload begins.
            preferences.edit().putBoolean(ROUTE_BUTTON_ENABLE,false).commit();
            // With a report present, sendCrashLog takes its fields from the report and ignores the
            // null stack trace.
            sendCrashLog(report,null);
        }

    }

    /**
     * Set to true by the timer task only when stopTransitionTimer is not called within
     * ACTIVITY_TRANSITION_TIME_MS after startTransitionTimer.
     */
    public  boolean isBackgroundDetected;
    private final long ACTIVITY_TRANSITION_TIME_MS= 2000;
    private Timer transitionTimer;
    private TimerTask transitionTimerTask;

    /**
     * Creates a fresh Timer on each call and schedules a single run of the task 2000 ms later.
     */
    public void startTransitionTimer(){
        transitionTimer = new Timer();
        transitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                isBackgroundDetected = true;
            }
        };
        transitionTimer.schedule(transitionTimerTask,
                ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels the pending task and its timer and clears the flag, so a later start begins from
     * false.
     */
    public void stopTransitionTimer(){
        if(transitionTimerTask!=null)transitionTimerTask.cancel();
        if(transitionTimer!=null)transitionTimer.cancel();
        isBackgroundDetected = false;
    }

    /**
     * Unpacks fonts.zip from the assets into the fonts directory; returns false when the asset
     * cannot be opened or extracted.
     */
    private boolean navFontsHandling(){
        boolean res = false;
        try {
            InputStream is = this.getAssets().open("fonts.zip");
            FileSystemUtils.extractFile(is, this, ApplicationCommonPaths.fonts);
            res = true;
        } catch (IOException e) {
            res = false;
        }
        return res;
    }

    /**
     * Empties the resource directory and then unpacks the icons again, so each start rewrites them
     * from the assets.
     */
    private void dynamicTideAndCurrentSet(){
        File bitmapsDir  = new File(ApplicationCommonPaths.res);
        if(bitmapsDir.exists()){
            File[] files = bitmapsDir.listFiles();
            if(files != null && files.length > 0){
                for (File f : files){
                    // File.delete removes files and empty directories only, so any non-empty
                    // subdirectory stays in place.
                    f.delete();
                }
            }
        }
        createTideCurrentBitmaps();
    }

    /**
     * Any exception during opening or extraction is swallowed and reported only as a false result.
     */
    private boolean createTideCurrentBitmaps(){
        boolean res = false;
        try {
            InputStream is = this.getAssets().open("tcicon.zip");
            FileSystemUtils.extractFile(is, this, ApplicationCommonPaths.res);
            res = true;
        } catch (Exception e) { }
        return res;
    }

    /**
     * true keeps the screen on through a full wake lock; false releases that lock.
     */
    public static void setScreenSaver(boolean onOff){
        if(onOff)setScreenSaverOff();
        else setScreenSaverOn();

    }

    /**
     * Reads the stored "SCREEN_OFF" flag, default false, applies it through setScreenSaver and
     * returns it.
     */
    public static boolean setRightScreenSaverStatus(){
        SharedPreferences preferences = getAppContext().getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", 0);
        boolean onOff = preferences.getBoolean("SCREEN_OFF", false);

        setScreenSaver(onOff);

        return onOff;
    }

    private static void setScreenSaverOff(){
        // A new lock is acquired only when none is held, so repeated calls do not stack
        // acquisitions.
        if(mWakeLock == null || ( mWakeLock != null && !mWakeLock.isHeld() ) )
        {
            PowerManager pm = (PowerManager) getAppContext()
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                    "no sleep");
            mWakeLock.acquire();
        }
    }

    /**
     * Releases the lock only if it is held and then drops the reference, so the next
     * setScreenSaverOff creates a new one.
     */
    private static void setScreenSaverOn(){
        if ( mWakeLock != null )
        {
            if ( mWakeLock.isHeld() )
                mWakeLock.release();

            mWakeLock = null;
        }
    }

    public static NavManager.Config getAppConfig() {
        return config;
    }

    public static Resources getAppResources(){
        return mContext.getResources();
    }

    public static Application getApplication()
    {
        return mApplication;
    }

    public static IConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public static ILocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Runs only when the downloader reports no installed basemaps: it installs the RPD data, the
     * basemaps and the raw files, and records APP_VERSION last. Any IOException propagates to
     * brinotorObjectsInit.
     */
    private void chartHandling() throws IOException {
        if (!mNavBasemapsManager.areBasemapsInstalled()) {
            Log.i(TAG, "Installing basemaps");

            mNavRegionsFilter.installRPD();
            mNavBasemapsManager.installBasemaps(mContext);
            mNavBasemapsManager.copyRawProtoPlani(mContext, true);

            mNavBasemapsManager.setBasemapVersion(APP_VERSION);
        }
    }

    /**
     * Configures the region filter, in-app products and basemap downloader, each only if not
     * already configured. It then flushes the network logger and starts the remote configuration.
     * token may be "" when none could be fetched.
     */
    private void brinotorModulesConfigure(String token){

        String version = APP_VERSION;
        Locale currLoc = Locale.getDefault();
        String language;
        // The language is the upper-cased default locale language, kept only for IT, FR, ES and
        // DE; for example "ja" becomes "JA" and then falls back to "EN".
        language = currLoc.getLanguage().toUpperCase(currLoc);

        if (!language.equals("IT") && !language.equals("FR") &&
                !language.equals("ES") && !language.equals("DE"))
            language = "EN";

        // the user logged in on an earlier run: the products come with his purchases
        AccountRequests.readLoginData();
        // The entitlements string is read after readLoginData and becomes "" when no user token is
        // stored.
        String entitlementsCsvString = AccountConstants.getUserToken();
        if (entitlementsCsvString == null){
            entitlementsCsvString = "";
        }

        // First-time setup of the region filter: configure, download regions, add the listed
        // region and the old-bundle codes, then apply subset 3 to both the search module and the
        // navigation manager.
        if(!mNavRegionsFilter.isConfigured()){
            String rpdpath = ApplicationCommonPaths.rpd;
            mNavRegionsFilter.configureWithRequestParameters(config.getApplicationName(),
                    version, language, token, rpdpath, 1, "http://store.example");

            mNavRegionsFilter.downloadRegions();
            mNavRegionsFilter.AddRegion("USHMP_001", 2);
            mNavRegionsFilter.addRegionCodesForOldBundle();

            SearchModule searchModule = mNavManager.getSearchObject();
            searchModule.setRegionFilterSubSet(3);
            mNavManager.setRegionFilterSubSet(3);
        }

        // Read outside the if, so the product manager receives the old-bundle codes even when the
        // filter was configured on an earlier call.
        Vector<String> oldBundleRegionsCodes = mNavRegionsFilter.getRegionCodesForOldBundle();

        // 1. Configure New Brinotor in app Purchase
        if(!InAppProductsManager.isConfigured()){
            mNavInAppProductsManager.Configure(config.getApplicationName(), version, language, token,
                    entitlementsCsvString, ApplicationCommonPaths.appPath + "/products_dwl/", ApplicationCommonPaths.appPath + "/products_cache/", "http://store.example",
                    1, oldBundleRegionsCodes);
        }

        // 2. Configure New Brinotor Chart Downloader
        if (!mNavBasemapsManager.isConfigured())
        {
            String path = ApplicationCommonPaths.basemap;
            String chartDwlPath = ApplicationCommonPaths.appPath + "/tmpBM";
            // The temporary download folder must be a directory; a plain file with that name is
            // deleted and replaced by a directory.
            File tmpBaseMapFolder = new File(chartDwlPath);
            if(!tmpBaseMapFolder.exists()){
                tmpBaseMapFolder.mkdir();
            }else if(tmpBaseMapFolder.exists() && tmpBaseMapFolder.isFile()){
                tmpBaseMapFolder.delete();
                tmpBaseMapFolder.mkdir();
            }

            String[] servers = new String[2];
            servers[0] = "http://store.example";
            servers[1] = "http://store.example";
            // Both entries of the server array get the same base URL.
            int result = mNavBasemapsManager.configureWithRequestParameters(config.getApplicationName(), version,
                    token, chartDwlPath, path, 1, servers);

            // A non-zero result is only logged; the method carries on to the logger and remote
            // configuration.
            if (result != 0) {
                Log.e(TAG, "Error configuring BasemapsDownloader");
            }
        }

        // 3. The network logger sends the events kept since the last start; the remote
        // configuration is fetched
        NavNetworkLogger logger = NavNetworkLogger.getInstance();
        // Stored events are sent only when the logger's configure return code is 0.
        if (logger.getmConfigureRetCode() == 0)
            logger.sendLogs();
        NavRemoteConfigurationManager.initialize(this, null);
        NavRemoteConfigurationManager.getIstance().getConfigurationParametersIfReady();
    }

    /**
     * Background part of start-up, run from onCreateSplashActivityStarted. Local assets are
     * installed and navigation is initialized before the semaphore is released; network-dependent
     * module configuration follows after that.
     */
    private void brinotorObjectsInit(){
        // The result gates module configuration below: if the directories could not be created, no
        // token is fetched and nothing is configured.
        boolean createDirsFlag = ApplicationCommonPaths.checkAndCreateAppDirs();
        try {
            chartHandling();
        } catch (IOException e) {
            sendCrashLog(null, Utils.getStackTraceFromPrint(e));

            Log.d("BrinotorApplicationInitCheck", "IOEXCEPTION BrinotorApplicationInitCheck -> brinotorObjectsInit");

            // This early return skips everything below, including InitNav and the semaphore
            // release.
            return;

        }
        mNavBasemapsManager.addBasemaps();
        //---- FONTS handling ----
        navFontsHandling();

        // Tide and Current bitmaps
        dynamicTideAndCurrentSet();

        mNavManager.InitNav();
        // Released after InitNav, so threads blocked on the semaphore continue only once
        // navigation is initialized.
        mInitializationSemaphore.release();
        Log.i(TAG, "Init semaphore release");

        ApplicationCommonCostants.setDeviceId(mContext);

        String devId = ApplicationCommonCostants.getDeviceId();
        // Modules are configured only with a device id that is neither null nor the text "NULL" in
        // any case, and with the app directories in place.
        if (devId != null && devId.toUpperCase().compareTo("NULL") != 0 && createDirsFlag) {
            NetSyncConnectionChecker netChecker = new NetSyncConnectionChecker();
            // Online, a token refresh is attempted first; offline, the modules are configured
            // straight away with an empty token.
            boolean resultChecker = netChecker.isConnectionAvailable();

            if (resultChecker) {
                GetTokenInterface tmpTokenListener = new GetTokenInterface() {
                    @Override
                    public void onGetTokenSucceed() {
                        String token = GetToken.GETTOKENINSTANCE.getToken();
                        // With an empty token the module configuration is skipped, but products
                        // are still requested.
                        if(!token.isEmpty()){
                            brinotorModulesConfigure(token);
                        }
                        mNavInAppProductsManager.GetProducts(null, true, null);
                    }

                    @Override
                    public void onGetTokenError() {
                        // A failed refresh configures the modules with an empty token, like the
                        // offline branch.
                        brinotorModulesConfigure("");
                        mNavInAppProductsManager.GetProducts(null, true, null);
                    }
                };
                GetToken.GETTOKENINSTANCE.refreshToken(tmpTokenListener);
            } else {
                brinotorModulesConfigure("");
                mNavInAppProductsManager.GetProducts(null, true, null);
            }
        }
    }

    @Override
    public void onCreateSplashActivityStarted(){
        // Runs brinotorObjectsInit on a new thread so the splash activity's creation is not
        // blocked by file extraction and network calls.
        Thread trd = new Thread(new Runnable(){
            public void run() {
                try
                {
                    // Initialize Objects and other with Brinotor stuff at a background thread
                    brinotorObjectsInit();

                }
                catch (Exception ie)
                {
                    // Any exception from the init thread is only printed; the semaphore stays
                    // unreleased if it is thrown before the release.
                    ie.printStackTrace();
                }
            }
        });

        trd.start();
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Crash reporting is set up first, so failures during the rest of onCreate are reported
        // through ACRASender.
        ACRA.init(this);
        ACRASender reportSender = new ACRASender();
        ACRA.getErrorReporter().setReportSender(reportSender);

        BackedupCountersManager.initialize(this);


        // The config is only created when null, so a config set earlier by initForTest is kept.
        if (config == null)
            config = new AppConfig(getApplicationContext());

        mContext = getApplicationContext();
        mApplication = this;

        // getSimpleAppVersion reads getAppContext, so this must come after mContext is assigned.
        APP_VERSION = getSimpleAppVersion();

        // installLibs extracts the .so files that loadLibs loads from the same directory, so the
        // order matters.
        installLibs(mContext);
        loadLibs();

        if (connectionManager == null)
            connectionManager = new ConnectionManager(getApplicationContext());
        if (locationManager == null)
            locationManager = new LocationManager(getApplicationContext());

        if (mNavManager == null)
            mNavManager = getAppConfig().getNavManager();

        // The region filter and basemap downloader are both built on this draw context, so
        // mNavManager must exist first.
        NavContext tmpContext = mNavManager.getDrawNavContext();

        if (mNavRegionsFilter == null) {
            mNavRegionsFilter = new NavRegionsFilter(mContext, tmpContext);
        }

        if (mNavBasemapsManager == null) {
            mNavBasemapsManager = new NavBasemapsDownloader(mContext, tmpContext, null);
        }

        if(mNavInAppProductsManager == null){
            mNavInAppProductsManager = new InAppProductsManager(this);
        }
    }

    /**
     * Test setup without onCreate: uses the sizes given instead of the display and swaps in mock
     * connection and location managers.
     */
    public static void initForTest(int bitmapSize, int screenSize,boolean ugcAtStartup) {

        if (config == null)
            config = new AppConfig(bitmapSize, screenSize,ugcAtStartup);

        initMockConnectionManager();
        initMockLocationManager(null);
    }

    /**
     * Always replaces the current connection manager, logging a warning when a real
     * ConnectionManager is being overwritten.
     */
    public static void initMockConnectionManager() {

        if(connectionManager!=null && connectionManager instanceof ConnectionManager)
            Log.w(TAG, "A ConnectionManager instance reference is rewritten with a MockConnectionManager. Probably this is an error");

        connectionManager = new MockConnectionManager();
    }

    public static void initMockLocationManager(Class<? extends BasicMockLocationManager> cls) {

        if(locationManager!=null && locationManager instanceof LocationManager)
            Log.w(TAG, "A LocationManager instance reference is rewritten with a MockLocationManager. Probably this is an error");

        try {
            // A null or non-instantiable class makes newInstance throw, so for example
            // initMockLocationManager(null) ends with a plain BasicMockLocationManager.
            locationManager = cls.newInstance();
        } catch (Exception e) {
            locationManager = new BasicMockLocationManager();
        }
    }

    /**
     * Keeps the text before the first space of the version, for example "3.2.1 beta" gives
     * "3.2.1"; a version without spaces is returned unchanged.
     */
    public static String getSimpleAppVersion() {
        String AppVersion = ApplicationCommonCostants.getAppVersion(getAppContext());
        if (AppVersion.contains(" "))
            AppVersion = AppVersion.split(" ")[0];

        return AppVersion;
    }

    public static Context getAppContext() {
        return mContext;
    }


    /**
     * Supplies the navigation library with sizes, paths, identifiers and keys. Version and token
     * getters read their values at call time rather than at construction.
     */
    private static final class AppConfig extends NavManager.Config {

        private String versionNumber;
        private int bitmapSize;
        private int screenSize;
        private boolean ugcAtStartUp;

        /**
         * Test constructor: sizes come from the caller and the version number is fixed at "1.0".
         */
        AppConfig(int bitmapSize, int screenSize,boolean ugcAtStartup) {
            this.bitmapSize = bitmapSize;
            this.screenSize = screenSize;
            GetToken.GETTOKENINSTANCE.getToken();

            this.ugcAtStartUp = ugcAtStartup;
            this.versionNumber = "1.0";
        }

        /**
         * Derives map sizes from the display: small tablets and phones are sized differently from
         * extra-large displays by DisplayUtils.calculateMapSize.
         */
        AppConfig(Context ctx) {

            boolean smallTabletOrSmartphone = !ApplicationCommonCostants
                    .hasXLargeDisplay(ctx);

            Pair<Integer, Integer> mapSize = DisplayUtils.calculateMapSize(ctx,
                    smallTabletOrSmartphone);

            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            float mDensity = metrics.density;

            // Density at or above 2 doubles the shared scale factor; below that it keeps its
            // static value of 1.
            if (mDensity >= MIN_DENSITY_FOR_RETINA) {
                SCALE_MAP_FACTOR = 2;
            }

            // For example, a density of 3.0 with mapSize.first = 1024 gives bitmapSize 2048, while
            // screenSize takes mapSize.second unscaled.
            bitmapSize = mapSize.first * SCALE_MAP_FACTOR;
            screenSize = mapSize.second;
            GetToken.GETTOKENINSTANCE.getToken();

            SharedPreferences mBackupSharedPreferences = ctx.getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", 0);
            // UGC at start-up defaults to true when the preference has never been written.
            ugcAtStartUp = mBackupSharedPreferences.getBoolean("UGC_ON", true);

            PackageManager pm = ctx.getPackageManager();
            String packageName = ctx.getPackageName();
            // Stays "no_version" when the package name is null, the lookup throws or versionName
            // is null.
            versionNumber = "no_version";

            if (packageName != null){
                try {
                    PackageInfo info = pm.getPackageInfo(packageName, 0);
                    if (info != null) {
                        versionNumber = info.versionName == null ? versionNumber
                                : info.versionName;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ERROR getting package info");
                }
            }
        }

        @Override
        public String skiChartsPath(){
            return ApplicationCommonPaths.appPath + "/skicharts/";
        }

        @Override
        public String getApplicationVersionNumber() {
            return versionNumber;
        }

        @Override
        public int getBitmapSize() {
            return bitmapSize;
        }

        @Override
        public int getScreenSize() {
            return screenSize;
        }

        @Override
        public String getApplicationName() {
            return "Marine_Europe";
        }

        @Override
        public String getExternalStorage() {
            return ApplicationCommonPaths.extPath;
        }

        @Override
        public String getDeviceID() {
            return ApplicationCommonCostants.getDeviceId();
        }

        @Override
        public String getServerApplicationName() {
            return "Marine_EuropeAndroid";
        }

        @Override
        public String getApplicationVersion() {
            return APP_VERSION;
        }

        @Override
        public String getToken() {
            return GetToken.GETTOKENINSTANCE.getToken();
        }

        @Override
        public String getTilesPath() {
            return ApplicationCommonPaths.tilesPath;
        }

        @Override
        public String getBaseURL() {
            return "http://store.example";
        }

        @Override
        public int[] getRegionCodes() {
            return TargetCostants.REGIONCODE;
        }

        @Override
        public boolean enableUgcAtStartUp() {
            return ugcAtStartUp;
        }

        @Override
        public String[] getChartsKey() {
            return TargetCostants.KEYS;
        }
    }

    /**
     * Posts a URL-encoded form to CRASHES_URL with device, version and stack trace fields plus the
     * current token. Fields come from the ACRA report when given, else they are built locally
     * around the stackTrace argument. Any failure is only logged, and the request runs on the
     * calling thread.
     */
    public static void sendCrashLog(CrashReportData report, String stackTrace){

        // Releases the screen wake lock before the upload.
        setScreenSaver(false);

        try {
            HttpClient httpclient = new CustomSSLClient().sslClient();

            HttpParams httpParameters = httpclient.getParams();
// Set the timeout in milliseconds until a connection is established.
// The default value is zero, that means the timeout is not used.
            int timeoutConnection = 7000;
            // Connection and socket read timeouts are both 7000 ms, so an unreachable server makes
            // the call give up after a few seconds.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            int timeoutSocket = 7000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpPost httppost = new HttpPost(CRASHES_URL);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("platform", "Android"));

            // Added on both paths, before the report-specific fields.
            nameValuePairs.add(new BasicNameValuePair("ROOTED", Utils.isDeviceRooted()?"Rooted":"Not rooted"));

            if(report!=null) {
                nameValuePairs.add(new BasicNameValuePair("PACKAGE_NAME", report.getProperty(ReportField.PACKAGE_NAME)));
                nameValuePairs.add(new BasicNameValuePair("APP_VERSION_NAME", report.getProperty(ReportField.APP_VERSION_NAME)));
                nameValuePairs.add(new BasicNameValuePair("PHONE_MODEL", report.getProperty(ReportField.PHONE_MODEL)));
                nameValuePairs.add(new BasicNameValuePair("ANDROID_VERSION", report.getProperty(ReportField.ANDROID_VERSION)));
                nameValuePairs.add(new BasicNameValuePair("TOTAL_MEM_SIZE", report.getProperty(ReportField.TOTAL_MEM_SIZE)));
                nameValuePairs.add(new BasicNameValuePair("AVAILABLE_MEM_SIZE", report.getProperty(ReportField.AVAILABLE_MEM_SIZE)));
                nameValuePairs.add(new BasicNameValuePair("USER_CRASH_DATE", report.getProperty(ReportField.USER_CRASH_DATE)));
                nameValuePairs.add(new BasicNameValuePair("STACK_TRACE", report.getProperty(ReportField.STACK_TRACE)));
            } else{
                // Without a report, the memory fields are sent as "Unavailable" and the crash date
                // is the current time.
                String appVersion = ApplicationCommonCostants.getAppVersion(getAppContext());

                nameValuePairs.add(new BasicNameValuePair("PACKAGE_NAME", "it.brinotor.singleAppEurope"));
                nameValuePairs.add(new BasicNameValuePair("APP_VERSION_NAME", appVersion));
                String notSupportedString = "Unavailable";
                nameValuePairs.add(new BasicNameValuePair("PHONE_MODEL", Build.MODEL));
                nameValuePairs.add(new BasicNameValuePair("ANDROID_VERSION", Build.VERSION.RELEASE));
                nameValuePairs.add(new BasicNameValuePair("TOTAL_MEM_SIZE", notSupportedString));
                nameValuePairs.add(new BasicNameValuePair("AVAILABLE_MEM_SIZE", notSupportedString));

                // The milliseconds are written as the literal "000", and Z appends the numeric
                // zone offset such as +0100.
                DateFormat df =
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000Z", Locale.getDefault());

                String nowAsString = df.format(new Date());

                nameValuePairs.add(new BasicNameValuePair("USER_CRASH_DATE", nowAsString));
                nameValuePairs.add(new BasicNameValuePair("STACK_TRACE", stackTrace));
            }

            nameValuePairs.add(new BasicNameValuePair("token", GetToken.GETTOKENINSTANCE.getToken()));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // The response is not read; only exceptions affect the outcome, and they are logged
            // below.
            httpclient.execute(httppost);
        } catch (Exception e) {
            Log.i("EXCEPTION",e.toString());
        }
    }

    public static void setStackTrace(String st)
    {
        mStackTrace = st;
    }

    public static String getStackTrace()
    {
        return mStackTrace;
    }

    @Override
    public String getServerBasePath() {
        return "http://store.example";
    }

    @Override
    public Dbg.Config getDebugConfig() {
        return Dbg.Config.DEBUG;
    }

    /**
     * Created on first request and then reused.
     */
    @Override
    public NetworkManager getNetworkManager() {
        if(networkManager==null)
            networkManager = new BrinotorNetworkManager();
        return networkManager;
    }

    @Override
    public ProgressDialog newProgressDialog(CoreActivity a, Bundle b) {
        return new ProgressDialog(a, b);
    }

    /**
     * true only when both native libraries exist in the given directory.
     */
    private Boolean checkLibsInPath(String pathWhereSearch) {
        Boolean res = false;
        File lib1 = new File(pathWhereSearch + "/" + "libnavnative.so");
        File lib2 = new File(pathWhereSearch + "/" + "libhcsjpeg.so");

        if (lib1.exists() && lib2.exists())
            res = true;

        return res;
    }

    /**
     * Extracts the architecture's native library zip into the private app path when a library is
     * missing or the stored version code is lower than the installed one. The finally block runs
     * even when the version lookup fails.
     */
    private void installLibs(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Defaults to 0 on first install, so any real version code triggers extraction.
        int lastVersionCode = prefs.getInt(APP_VERSION_CODE, 0);
        // Stays -1 if the package lookup fails; extraction then happens only when a library is
        // missing, and -1 is stored.
        int versionCode = -1;

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);

            if (pInfo != null) {
                versionCode = pInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Extract the native libs when missing or when the app version changed
            String privatePath = ApplicationCommonPaths.APPLICATION_PATH;
            String libs = getBrinotorLibsForArchitecture();

            try {
                // For example, a stored 41 with an installed 42 extracts again and stores 42;
                // equal codes with both libraries present skip extraction.
                if (!checkLibsInPath(privatePath) || lastVersionCode < versionCode) {

                    InputStream inputStream = mContext.getAssets().open(libs);
                    try {
                        ZipInputStream zis = new ZipInputStream(inputStream);
                        ZipEntry zentry = null;
                        // Each entry is written under privatePath by its entry name, so the zip's
                        // paths decide where the files go.
                        while ((zentry = zis.getNextEntry()) != null) {
                            String zentryName = zentry.getName();
                            File entry = new File(privatePath, zentryName);
                            Log.d(TAG, "Installing libs " + zentryName);
                            StreamUtils.copy(zis, entry);
                        }
                    } finally {
                        inputStream.close();
                    }

                    // Reached only when extraction finished without an IOException, so a failed
                    // extraction is retried on the next start.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(APP_VERSION_CODE, versionCode);
                    editor.commit();
                }
            } catch (IOException eioa) {
                Log.e(TAG, "Installing libs failure");
                eioa.printStackTrace();
            }
        }
    }

    /**
     * Picks the asset by os.arch: "armv7l" selects the armv7 zip, "i686" or "x86_64" contain "86"
     * and select the x86 zip, and anything else such as "aarch64" gets the arm zip.
     */
    private String getBrinotorLibsForArchitecture() {
        String arch = System.getProperty("os.arch");
        String libs = "brinotor_libs/libs_arm.zip";
        if (arch.contains("armv7")) {
            libs = "brinotor_libs/libs_armv7.zip";
        } else if (arch.contains("86")) {
            libs = "brinotor_libs/libs_x86.zip";
        }

        return libs;
    }

    /**
     * dbg is false, so the libraries are loaded by absolute path from where installLibs extracted
     * them; a missing file makes System.load throw.
     */
    private void loadLibs() {
        boolean dbg = false;
        if (dbg) {
            System.loadLibrary("navnative");
            System.loadLibrary("hcsjpeg");
        } else {
            System.load(ApplicationCommonPaths.APPLICATION_PATH + "/"
                    + "libnavnative.so");
            System.load(ApplicationCommonPaths.APPLICATION_PATH + "/"
                    + "libhcsjpeg.so");
        }
    }
}
