package it.brinotor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import galberio.navnetwork.NavBasemapsDownloader;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.ReportAbuseInterface;
import it.brinotor.account.UploadUgcDataCallback;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NavItem;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.digitalSearch.LatLongActivity;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.flurry.FlurryService;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.MapType;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SavedData;
import it.brinotor.map.SightOverlay;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.myinfo.MyInfoListItemsActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.quickInfo.ugc.UgcPreferences;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.ski.downloadservice.DownloadService;
import it.brinotor.target.TargetCostants;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.weather.WindBarController;
import it.brinotor.weather.WindViewController;

/**
 * The main screen's controller, shared by MainActivity and GoogleMapsMainActivity: it builds the
 * map (NMainView with the raster map, the overlay, the winds and the quick-info sight), wires the
 * screen's buttons, follows the GPS, and handles what the screens opened from the map return.
 */
public class CommonBase {

    private static final String TAG = "CommonBase";
    private static final String APP_NAME = "Marine_Europe";
    public static final String SIGTH_ACTION = "it.brinotor.myinfo.SIGTH_ACTION";
    public static final String WIND_ACTION = "it.brinotor.myinfo.WIND_ACTION";
    public static final String PIN_ACTION = "it.brinotor.myinfo.PIN_ACTION";
    public static final int REQUEST_MENU = 9000;
    /** The closest zoom, as NMainView's own zoom limits. */
    private static final double MIN_METERS_PER_PIXEL = 0.74;

    /** Written by the legacy downloader with the folder of the downloaded charts. */
    public static String chartsDir;
    private static boolean preview;

    public Route activeR;
    TrackItem activeT;

    private final Activity act;
    private NMainView mainView;
    private NMapView mapView;
    private NOverlayView overlay;
    private WindViewController winds;
    private MapInfos extents;
    private ChartSelectorHandler chartSelectorHandler;
    private AccountRequests accountRequest;
    private CompoundButton locationButton;
    /** The info hub's pin map: the ski resorts around the centre. */
    private boolean skiPins;
    private RouteTrackHandler routes;
    /** The url of the UGC object that the view finder moves. */
    private String movingUgcUrl;
    /** The main map: not the info hub's preview or pin map, nor a map options screen (they subclass the main activities). */
    private boolean mainMap;
    /** The server's banners, on the main map only. */
    private GetBanner banner;

    public CommonBase(Activity a) {
        act = a;
    }

    /** True when the map is shown inside the info hub rather than as the main screen. */
    public static boolean isPreview() {
        return preview;
    }

    public void onCreate(Bundle savedInstanceState) {
        String action = act.getIntent() != null ? act.getIntent().getAction() : null;
        preview = SIGTH_ACTION.equals(action) || WIND_ACTION.equals(action);
        skiPins = PIN_ACTION.equals(action);
        act.setContentView(((MainActivityInterface) act).getLayoutID());
        SettingsData settings = SettingsData.getInstance(act);
        NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();

        NLocationManager.init(act.getApplicationContext(), gpsListener);
        extents = new MapInfos();
        if (!readSavedExtents()) {
            setDefaultExtents();
        }

        // NMainView looks up the download bar of the content view, so it is made after it
        try {
            mainView = (NMainView) ((MainActivityInterface) act).getMainViewCls()
                    .getConstructor(Context.class, AttributeSet.class).newInstance(act, null);
        } catch (Exception e) {
            throw new IllegalStateException("cannot create the main view", e);
        }
        ((ViewGroup) act.findViewById(R.id.mapContainer)).addView(mainView, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainView.setOwner(act);
        mainView.setExtents(extents);

        mapView = new NMapView(act, extents);
        mainView.setMapView(mapView);
        TextView scaleText = (TextView) act.findViewById(R.id.scaleText);
        View scaleLine = act.findViewById(R.id.scaleLine);
        View distance = act.findViewById(R.id.distanceText);
        View bearing = act.findViewById(R.id.bearingText);
        overlay = new NOverlayView(act, extents, distance, activeR, bearing, act.findViewById(R.id.hideDistance));
        overlay.setScaleLine(scaleLine);
        overlay.setScaleText(scaleText);
        overlay.setSpeedLabel((LinearLayout) act.findViewById(R.id.speedLabel), true);
        overlay.setRouteLayout((LinearLayout) act.findViewById(R.id.routeInfoBox),
                (LinearLayout) act.findViewById(R.id.routeInfo), (RelativeLayout) act.findViewById(R.id.routeInConsole));
        overlay.setDistanceUnits(settings.distanceUnits);
        winds = new WindViewController(act);
        mainView.setObject(overlay, winds, (SightOverlay) act.findViewById(R.id.sightOverlay));
        mainView.addView(mapView);
        mainView.addView(overlay);
        mainView.addView(winds);

        locationButton = (CompoundButton) act.findViewById(R.id.locationButton);
        mainView.setLocationButton(locationButton);
        // no scale line of the sight in this layout (while one shows, the ski download's
        // broadcasts are ignored): the map's own is always shown
        mainView.setSight((CompoundButton) act.findViewById(R.id.sightLocationButton), null);
        // the wind forecast: from the settings, the hub's wind action or the map it came from
        // ("WIND_OVERLAY"); taps then go to the winds, and the sight gives way to them
        boolean windOverlay = settings.windForecast || WIND_ACTION.equals(action)
                || act.getIntent() != null && act.getIntent().getBooleanExtra("WIND_OVERLAY", false);
        if (windOverlay)
            overlay.setWinds(winds);
        mainView.setWindBarController(windOverlay ? new WindBarController(act, winds) : new WindBarController());
        mainView.setUndoButton((Button) act.findViewById(R.id.undoRoute));
        mainView.setRouteLayout((ViewGroup) act.findViewById(R.id.routeInfoBox));
        mainView.setRouteDistance((TextView) act.findViewById(R.id.routeText));
        mainView.setBearing(bearing);
        mainView.setDistance(distance);
        mainView.setScaleLine(scaleLine);
        mainView.setScaleText(scaleText);
        mainView.setRoute(activeR);
        mainView.setTrack(activeT);
        mainView.setKey(TargetCostants.KEYS);
        mainView.setMinMPP(MIN_METERS_PER_PIXEL);
        mainView.setTileManager(navManager.getTileManager());

        act.findViewById(R.id.zoomup).setOnClickListener(mainView);
        act.findViewById(R.id.zoomdown).setOnClickListener(mainView);
        locationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                followGps(checked);
            }
        });
        act.findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openMenu();
            }
        });
        act.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openSearch();
            }
        });

        ConnectionBroadcastReceiver.isConnectionEnabled(act);

        accountRequest = new AccountRequests(act, TAG);
        // the map's UGC and article tiles: NMainView refreshes them after each gesture
        if (!UgcNetManager.isInitialized())
            UgcNetManager.init(act);
        // the threads are the main map's: the info hub's maps and the map options lie above it
        mainMap = !preview && !skiPins && (act.getClass() == MainActivity.class || act.getClass() == GoogleMapsMainActivity.class);
        if (mainMap) {
            UgcNetManager.startUgcDownloaderThread();
            UgcNetManager.startArticleThread(null);
        }
        chartSelectorHandler = new ChartSelectorHandler(this);
        chartSelectorHandler.setupSonarChartsButton();
        setupOverlayAndLogoForMainView(settings, false);
        applySettings();
        sendMapParameters();
        routes = new RouteTrackHandler(this);
        IntentFilter productFilter = new IntentFilter("show_product_details");
        productFilter.addAction("show_products");
        LocalBroadcastManager.getInstance(act).registerReceiver(productReceiver, productFilter);
        if (mainMap) {
            // the tiles' silent update check around the map's centre: the popup only for updates
            chartSelectorHandler.initiateSilentUpdateCheck(new Point(extents.getCenterX(), extents.getCenterY()));
            banner = new GetBanner(act);
            banner.startThread();
            askBanner();
            LocalBroadcastManager.getInstance(act).registerReceiver(attentionReceiver, new IntentFilter("handle_attention"));
        }
    }

    /** Asks the server for the banner of the moment, at the last GPS position when there is one. */
    private void askBanner() {
        Location last = NLocationManager.getInstance().getLastGpsLocation();
        if (last != null)
            banner.getBanner(last);
        else
            banner.getBanner();
    }

    /** Back from the background, or before the map options: the banner of the moment is asked for. */
    private final BroadcastReceiver attentionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("shouldShowAttention", false))
                askBanner();
        }
    };

    /** The user's settings on the map: units of the distances shown, depth units and safety depth. */
    private void applySettings() {
        SettingsData settings = SettingsData.getInstance(act);
        NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
        navManager.setDepthUnits(settings.depthUnits);
        navManager.setSafetyDepth(settings.safetyDepth);
        overlay.setDistanceUnits(settings.distanceUnits);
    }

    /** The basemaps downloader's progress on the map's bar; the bar goes once they are installed or fail. */
    private final NavBasemapsDownloader.onDownloadBasemapListener basemapListener = new NavBasemapsDownloader.onDownloadBasemapListener() {
        public void basemapInstalled() {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    mainView.removeNewProgressBar();
                    mainView.refreshMap();
                }
            });
        }

        public void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, final int downloadedBytes, final int totBytes) {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    mainView.showNewProgressBar();
                    mainView.setNewPogressBarValue(totBytes > 0 ? (int) (100L * downloadedBytes / totBytes) : 0, downloadedBytes, totBytes);
                }
            });
        }

        public void basemapsModuleDidReceiveStatusUpdateWithReqID(int requestID, int status) {
        }

        public void basemapsModuleDidReceiveErrorUpdateWithReqID(int requestID, int lastError) {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    mainView.removeNewProgressBar();
                }
            });
        }
    };

    /** The renew / purchase dialog's button: the product's details, or the shop (as the menu opens it). */
    private final BroadcastReceiver productReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("show_product_details".equals(intent.getAction())) {
                Intent details = new Intent(act, ProductDetailsActivity.class);
                details.putExtras(intent);
                act.startActivityForResult(details, 1020);
            } else {
                act.startActivityForResult(new Intent(act, ProductListActivity.class), 1010);
            }
        }
    };

    /** The first view: the Mediterranean and the seas around it. */
    private void setDefaultExtents() {
        int[] ll = NavManager.syncLatLongToMm(30.0, -6.0);
        int[] ur = NavManager.syncLatLongToMm(46.0, 36.0);
        extents.setWest(ll[0]);
        extents.setSouth(ll[1]);
        extents.setEast(ur[0]);
        extents.setNorth(ur[1]);
    }

    /** Fixes move the GPS icon; while the location button is on, they also centre the map. */
    private final NavGpsListener gpsListener = new NavGpsListener() {
        public void gpsEnabled() {
            overlay.gpsEnabled();
        }

        public void gpsDisabled() {
            overlay.gpsDisabled();
        }

        public void gpsUpdated(Location location) {
            overlay.gpsUpdated(location);
            if (routes != null)
                routes.gpsUpdated(location);
            if (NLocationManager.getInstance().isAutoCenter())
                mainView.setCenter(NavManager.latLongToMm(location), false);
        }
    };

    private void followGps(boolean follow) {
        NLocationManager.getInstance().setAutoCenter(follow);
        if (follow) {
            mainView.registerCompass();
            Location last = NLocationManager.getInstance().getLastGpsLocation();
            if (last != null)
                mainView.setCenter(NavManager.latLongToMm(last), false);
            if (overlay.getRouteInConsoleMode())
                mainView.autozoom(0, false, false);
        } else {
            mainView.unregisterCompass();
        }
    }

    private void openMenu() {
        Intent menu = new Intent(act, MenuActivity.class);
        menu.putExtra("s57available", mainView.isInsideS57());
        menu.putExtra("centerX", extents.getCenterX());
        menu.putExtra("centerY", extents.getCenterY());
        menu.putExtra("scaleText", ((TextView) act.findViewById(R.id.scaleText)).getText().toString());
        act.startActivityForResult(menu, REQUEST_MENU);
    }

    private static final int REQUEST_SEARCH = 9008;

    /** Search (categories, text, lat/long) around the map centre. */
    private void openSearch() {
        Intent search = new Intent(act, SearchActivityGroup.class);
        search.putExtra("scale", ((TextView) act.findViewById(R.id.scaleText)).getText().toString());
        search.putExtra("mCenterX", extents.getCenterX());
        search.putExtra("mCenterY", extents.getCenterY());
        act.startActivityForResult(search, REQUEST_SEARCH);
    }

    /** The map centres on the search result and shows it in the balloon, whose button opens its details. */
    private void showSearchResult(Bundle b) {
        int x = b.getInt("X"), y = b.getInt("Y");
        NavItem item = new NavItem(x, y, -1, b.getString("name"), b.getString("cat"), b.getInt("catId"), b.getString("url"), b.getInt("iconId"));
        mainView.setCenter(new Point(x, y), true);
        overlay.setNavItem(item);
        overlay.setBaloon(x, y, item.getIconId(), item.getName(), item.getCategory(), NOverlayView.BALOON_SEARCH, "", null);
    }

    /** The map centres on the typed position and shows its coordinates in the balloon. */
    private void showLatLong(Point p) {
        Location l = NavManager.mMtoLatLong(p);
        mainView.setCenter(p, true);
        overlay.setBaloon(p.x, p.y, new NavLatLon(l.getLatitude(), l.getLongitude()));
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mainView.notifyConfigurationChanged(newConfig);
        chartSelectorHandler.updateViews();
    }

    public void onResume() {
        // the map shown has the basemaps' progress bar
        BrinotorApplication.getNavBasemapsDownloader().setmDownloadBaseMapListener(basemapListener);
        accountRequest.startRequestsThread();
        if (locationButton.isChecked())
            mainView.registerCompass();
        mainView.registerSKIReceiver();
        if (skiPins)
            startSki();
    }

    /** The resorts around the centre, and the ski chart when it has an update not offered yet in this run. */
    private void startSki() {
        mainView.startSKIPinThread();
        mainView.manageSkiPinRequests();
        if (!ApplicationCommonCostants.SKI_CHART_ALERT_SHOWN) {
            NavManager.Config config = BrinotorApplication.getAppConfig();
            act.startService(new Intent(act, DownloadService.class).putExtra("url", config.getBaseURL() + "/ski/chart")
                    .putExtra("path", config.skiChartsPath() + "skichart.nv2"));
        }
    }

    public void onPause() {
        mainView.unregisterSKIReceiver();
        if (skiPins)
            mainView.stopSKIPinThread();
        mainView.unregisterCompass();
        accountRequest.stopRequestsThread();
        saveState();
        // leaving for good, also when the map gives way to its other overlay's activity
        if (act.isFinishing()) {
            BrinotorApplication.getNavBasemapsDownloader().setmDownloadBaseMapListener(null);
            stopBanner();
        }
    }

    public void onDestroy() {
        // the info hub's map was the preview: the main map below it is none
        String action = act.getIntent() != null ? act.getIntent().getAction() : null;
        if (SIGTH_ACTION.equals(action) || WIND_ACTION.equals(action)) {
            preview = false;
        }
        LocalBroadcastManager.getInstance(act).unregisterReceiver(productReceiver);
        if (mainMap) {
            UgcNetManager.stopUgcDownloaderThread();
            UgcNetManager.stopArticleThread();
        }
        chartSelectorHandler.onDestroy();
        mainView.unsetTileManager();
        mainView.stopSKIPinThread();
        stopBanner();
        // the main map closes: the analytics session that the splash opened ends
        if (mainMap)
            act.stopService(new Intent(act, FlurryService.class));
    }

    private void stopBanner() {
        if (banner != null) {
            LocalBroadcastManager.getInstance(act).unregisterReceiver(attentionReceiver);
            banner.quit();
            banner = null;
        }
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // the resorts around the centre where a move of the pin map ends
        if (skiPins && ev.getAction() == MotionEvent.ACTION_UP)
            mainView.post(new Runnable() {
                public void run() {
                    mainView.manageSkiPinRequests();
                }
            });
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
        routes.onActivityResult(requestCode, resultCode, data);
        // back from the menu: the settings may have changed
        if (requestCode == REQUEST_MENU) {
            applySettings();
            sendMapParameters();
        }
        switch (resultCode) {
        case 15:
            mainView.setSelectDownloadAreaMode(false);
            break;
        case 11030:
            updateAllMapsPlus();
            break;
        case 3:
            showSearchResult(data.getExtras());
            break;
        case LatLongActivity.RESULT_LATLONG:
            showLatLong(new Point(data.getIntExtra("X", 0), data.getIntExtra("Y", 0)));
            break;
        // a marker or place chosen in the menu's favourites: the map centres on it; quick info's
        // "Distance from GPS": the two pins, from the last fix to the point, with their distance
        case 4:
            if (requestCode == REQUEST_MENU)
                mainView.setCenter(new Point(data.getIntExtra("X", 0), data.getIntExtra("Y", 0)), true);
            else if (requestCode == 1)
                overlay.togglePins(NLocationManager.getInstance().getLastGpsPoint(), new Point(data.getIntExtra("X", 0), data.getIntExtra("Y", 0)), 2);
            break;
        // the info hub's map button (11111) or its edit list's (17382): this map is shown again,
        // no longer the hub's preview
        case 11111:
        case MyInfoListItemsActivity.RESULT_BACK_TO_MAP:
            preview = false;
            sendMapParameters();
            break;
        case UgcPreferences.RESULT_UGC_ADDED:
        case UgcPreferences.RESULT_UGC_CHANGED:
            uploadUgc();
            break;
        case UgcPreferences.RESULT_UGC_REPORTED:
            UgcNetManager.reportAbuse(ugcListener);
            break;
        case UgcPreferences.RESULT_UGC_MOVE:
            movingUgcUrl = data.getStringExtra("url");
            overlay.toggleUGCComponents(data.getIntExtra("x", 0), data.getIntExtra("y", 0), movingUgcUrl, data.getStringExtra("name"));
            break;
        }
        // quick info, or a marker's screen from its balloon: a new marker's pin, a deleted one's
        // gone, any other change (name, icon, position) drawn again
        if (requestCode == 1) {
            if (resultCode == 1)
                overlay.addMarker(data.getIntExtra("MarkerId", -1));
            else if (resultCode == -2)
                overlay.removeMarker(data.getIntExtra("MarkerId", data.getIntExtra("markerId", -1)));
            else
                overlay.refreshMarkers();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onSaveInstanceState(Bundle outState) {
        saveState();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (readSavedExtents()) {
            mainView.refreshMap();
        }
    }

    /** The extents that saveState kept; false when none were kept. */
    private boolean readSavedExtents() {
        SavedData saved = new SavedData(APP_NAME);
        if (!saved.stateReaded())
            return false;
        extents.setWest(saved.west);
        extents.setSouth(saved.south);
        extents.setEast(saved.east);
        extents.setNorth(saved.north);
        return true;
    }

    /** The extents and the active route and track, kept for the next start. */
    private void saveState() {
        routes.commitTrack();
        int routeID = activeR != null ? activeR.dbId : -1;
        int trackID = activeT != null ? activeT.dbId : -1;
        new SavedData(extents, routeID, trackID, false, false, 0, 0, 0, 0, APP_NAME).doSave();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openMenu();
            return true;
        }
        return ((MainActivityInterface) act).superOnKeyDown(keyCode, event);
    }

    public void onNewIntent(Intent intent) {
        act.setIntent(intent);
    }

    /** "Move here": the object being moved goes where the view finder is, and the change is sent. */
    public void moveUgcObject(View v) {
        Point p = overlay.applyUgcMove();
        overlay.disableUGC();
        if (p != null) {
            NavManager.syncUgcMove(p.x, p.y, movingUgcUrl, ApplicationCommonPaths.ugcRoot);
            uploadUgc();
        }
        mainView.refreshMap();
    }

    /** Sends the user's UGC changes; the map shows them as the engine has them. */
    private void uploadUgc() {
        mainView.refreshMap();
        UgcNetManager.uploadUgcData(ugcListener);
    }

    /** Tells how the UGC changes and abuse reports went, once for each file sent. */
    private final UgcListener ugcListener = new UgcListener();

    private class UgcListener implements UploadUgcDataCallback, ReportAbuseInterface {
        public void getStatusCode(int statusCode) {
            toast(statusCode == 200 ? R.string.ugc_sent : R.string.ugc_not_sent);
        }

        public void onReportAbuseCallback(boolean success) {
            toast(success ? R.string.ugc_abuse_sent : R.string.ugc_abuse_not_sent);
        }

        public void onReportAbuseStatusCode(int statusCode) {
            Log.i(TAG, "report abuse status " + statusCode);
        }

        private void toast(final int message) {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void enableOSM(int overlayCode) {
        mainView.enableOSMView(overlayCode);
    }

    public void disableOSM() {
        mainView.removeOSMView();
    }

    public NMainView getMainView() {
        return mainView;
    }

    public NMapView getMapView() {
        return mapView;
    }

    public Activity getMainActivity() {
        return act;
    }

    public AccountRequests getAccountRequest() {
        return accountRequest;
    }

    /** Redraws the map with the engine's parameters as the chart selector left them. */
    public void sendMapParameters() {
        mapView.setmForceDrawing(true);
        mainView.refreshMap();
    }

    public void extActivateUGC(boolean on) {
        BrinotorApplication.getAppConfig().getNavManager().syncActivateUgc(on);
        UgcNetManager.activateUgcNetManager(on);
    }

    /**
     * Shows the chosen overlay (none, OSM, Bing) and its logo; S57 charts take no overlay.
     */
    public void setupOverlayAndLogoForMainView(SettingsData settings, boolean force) {
        ImageView logo = (ImageView) act.findViewById(R.id.googleLogo);
        boolean overlayOn = settings.mapOverlayV2 != MapOptionsWorker.MapOverlay.NONE
                && settings.mapOverlayV2 != MapOptionsWorker.MapOverlay.GOOGLE && settings.selectedMap != MapType.GOV;
        if (overlayOn) {
            if (force || !mainView.isOSMEnalbed(settings.mapOverlayV2.getOverlayCode()))
                enableOSM(settings.mapOverlayV2.getOverlayCode());
        } else if (mainView.isOSMEnalbed()) {
            disableOSM();
        }
        if (logo != null && !overlayOn)
            logo.setVisibility(View.GONE);
    }

    /** The renew or purchase dialog for a product, configured by the intent. */
    public void promptExpiredProduct(Intent configuration) {
        if (act instanceof FragmentActivity)
            MultiDialog.newInstance(MultiDialog.DialogType.ProductRenewOrPurchase, configuration)
                    .show(((FragmentActivity) act).getSupportFragmentManager(), "product");
    }

    /** Downloads the updates of every chart area installed (Nav+). */
    public void updateAllMapsPlus() {
        mainView.startUpdateTilesThread();
    }
}
