/*
 * Hosts the map as a ViewGroup that stacks an NMapView, an NOverlayView, a WindViewController and,
 * when enabled, an OpenStreetMap container, and moves them together under touch, zoom buttons,
 * compass rotation and route autozoom. Gestures and timed animations feed
 * setPartialIncrementForTransformation, which stores an uncommitted pan (scrollPartialX/Y) and
 * scale (multiTouchScale) about a pivot; getChildStaticTransformation draws children with the
 * committed matrix pushed plus that partial transform, and endAnimation hands the result to
 * NMapView and folds it into pushed. NavTileManager callbacks and local broadcasts from the ski
 * download service are turned into messages on mGetTileThreadHandler, which drives dialogs,
 * progress text and the MODE state machine (select area, download/install, normal). Purchase
 * invitations, ski weather pins and user-generated content refreshes are scheduled from the same
 * pan/zoom events through timers and handlers.
 */
package it.brinotor.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.talbenor.utils.TouchWrapper;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.MainActivity;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountRequests;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.flurry.FlurryStrings;
import it.brinotor.invitation.InvitationView;
import it.brinotor.map.singleapp.SingleAppConstants;
import it.brinotor.myinfo.skiweather.GetWeatherInfoThread;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.WeatherListener;
import it.brinotor.myinfo.skiweather.WeatherRequests;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.quickInfo.ugc.OnRefreshUgcListener;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.ski.downloadservice.DownloadService;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.utils.MercatorRect;
import it.brinotor.weather.WindBarController;
import it.brinotor.weather.WindViewController;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.OpenStreetMapViewController;
import org.andnav.osm.views.util.OpenStreetMapRendererFactory;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavAutoZoom;
import galberio.navinterface.NavTile;
import galberio.navnetwork.NavRegionsFilter;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;

public class NMainView extends ViewGroup implements GestureDetector.OnDoubleTapListener, 
GestureDetector.OnGestureListener, android.view.View.OnClickListener, Animation.AnimationListener, 
Compass.CompassInterface{

	private final String TAG = "NMAINVIEW";
	
    public static final String S57_AVAILABLE = "s57available";
    // Flurry strings
    private static final String FLURRY_PAN_MAP = "Home Screen - Pan on the map";
    private static final String NAV_PLUS_INVITATION_SHOWN_TIMES = "nav_plus_invitation_shown_times";
    
    public static final int PICTURE_RESULT = 7;
    protected LinearLayout progressLL;
    public static final int SCALE_LINE_WIDTH = 64;
    /**
     * Shown non-cancelable when mGetTileThreadHandler gets UNINSTAL_START and dismissed on
     * UNINSTAL_END, bracketing the background uninstall thread.
     */
    ProgressDialog mProgressDialog;
    
    //new progress bar for basemaps
    private LinearLayout mNewBasemapDownloaderLinearLayout = null;
	private ProgressBar mBasemapProgressBar = null;
    private TextView mBasemapTextView = null;
    
    protected View scaleLine, bearing;
    protected TextView speedText;
    protected View scaleText;
    protected Button undoB;
    protected TextView routeD;
    protected ViewGroup routeLay;
    protected View dist;
    public boolean routeInConsole;
    private SensorManager mSensorManager;
    protected boolean routeEditing; 
    /**
     * Arguments of the latest autozoom call, read by GetNewAutozoomValues on its next run and then
     * reset to false, so only that first run is forced or animated.
     */
    boolean force, withAnimation;
    /**
     * prevScale holds the scale of the previous zoom step while setOpenStreetMaps searches for a
     * tile zoom.
     */
    float tx, prevScale;

    /**
     * The running pan/zoom animation; every assignment here stores a MapCountDownTimer, which the
     * casts elsewhere rely on. Each new zoom or recenter replaces it, and scrolls and pinches
     * cancel it.
     */
    protected CountDownTimer cdt;
    /**
     * Looked up lazily from the owning Activity in getAzimuth and
     * setPartialIncrementForTransformation.
     */
    protected Display displyManager;

    public String scaleS;
    /**
     * Set by getAzimuth and zeroed by unregisterCompass; ZoomRunnable rotates its pan by it and
     * resetMultiTouchOffset rebuilds pushed from it.
     */
    protected float globalAzimuth; //Global Azimuth, relative to the earth WCS
    protected float currGoogleScale;
    /**
     * scrollTranslX/Y sum all pan applied since resetMultiTouchOffset; scrollPartialX/Y are the
     * pan of the current gesture that endAnimation has not yet committed, and it zeroes them.
     */
    double scrollTranslX, scrollTranslY, scrollPartialX, scrollPartialY;

    /**
     * Last onScroll increments, truncated to int.
     */
    int scrollX, scrollY; //integer scroll increments
    protected CompoundButton locationButton;
    protected CompoundButton sightLocationButton;
    
    protected WindViewController winds;
    protected NMapView mNMapView;
    protected NOverlayView mNOverlayView;
    private SightOverlay mSightOverlay;
    protected NavTileManager tilesService;
    
    protected int doubleChecked;
    protected float modDistX, modDistY;
    protected String[] key;
    protected GestureDetector detector;
    /**
     * Scale of the current uncommitted gesture, 1 meaning none; endAnimation multiplies it into
     * prevScaleToAdd and resets it to 1.
     */
    protected double multiTouchScale;
    protected double partialMultiScale;
    /**
     * True until the first non-zero azimuth after the compass registers; getAzimuth toggles the
     * GPS icon once per registration and unregisterCompass toggles it back and sets this true
     * again.
     */
    protected boolean firstAngle = true;
	protected double tmpMultiTouchScale;
	
    /**
     * Set by enableOSMView and cleared by removeOSMView; onLayout, endAnimation, onAnimationEnd
     * and the setCenter variants re-sync the OSM view only while it is true.
     */
    private boolean openStreetMapEnabled = false; //they are disabled by default
    protected OpenStreetMapView mOsmv = null;
    protected OpenStreetMapViewController mOsmvController = null;
    protected OpenStreetMapsVG mOsmgv = null;
    
    View scaleSightsLine;
    private TouchWrapper mTouchWrapper;
    protected PinchZoom mPinch;
    /**
     * Committed transform: rotation about the view center plus finished gestures.
     * getChildStaticTransformation applies it to the map child before the partial gesture
     * transform.
     */
    protected Matrix pushed;
    private final DecimalFormat mPercentFormat = new DecimalFormat("0.00"); //used for statusUpdate
    
    /**
     * Created by startSKIPinThread and set to null by stopSKIPinThread; manageSkiPinRequests posts
     * work only while it exists.
     */
    private Handler skiHandler;

    /**
     * Map coordinates that SKIRunnable converts with NavManager.mMtoLatLong; written by
     * SKIRunnable.setCoord.
     */
    private int skiPinX, skiPinY;

    /**
     * Compass callback that turns the sensor azimuth into a screen-relative angle and reapplies it
     * to the overlay, the OSM container, the winds and the pushed matrix, then redraws. The
     * context must be an Activity for the display lookup.
     */
    @Override
    @SuppressLint("NewApi")
    public void getAzimuth(float azimuth_p) {
    	
    	float azimuth = azimuth_p;
    	/*
    	 * When the screen is rotated, the compass listener reports the angle respected to the phone fixed orientation, not 
    	 * respected to the screen orientation.
    	 * We must discover the screen orientation and subtract/add the value that matters.
    	 */
    	int rotation = 0;
    	if(displyManager == null) {
    		displyManager = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
    	}
    	if(displyManager != null)
    		rotation = displyManager.getRotation();
    		
    	// Display rotation compensation, e.g. azimuth 30 becomes -60 at ROTATION_90 and 120 at
    	// ROTATION_270; ROTATION_0 and ROTATION_180 pass through unchanged.
    	if(rotation == Surface.ROTATION_90) {
        	azimuth = azimuth - 90;
    	}
    	else if(rotation == Surface.ROTATION_270) {
    		azimuth = azimuth + 90;
    	}
    	
        // pushed is cleared first, so the matrix the overlay receives holds only the current
        // gesture's translation and scale; the overlay gets the rotation through its angle field
        // instead.
        pushed.set(null);
        globalAzimuth = azimuth;
    	mNOverlayView.angle = azimuth;
        // Only the first non-zero reading while the compass listener is registered toggles the GPS
        // icon.
        if (azimuth != 0 && firstAngle && compass.isRegistered()) {
            mNOverlayView.toggleGpsIcon(firstAngle);
            firstAngle = false;
        }
        
        // The OSM pivot and translation are shifted by moveValue, the display height minus this
        // view's height; e.g. a 1920 px display and a 1776 px view give 144 px.
        if (mOsmgv != null) {
        	int screenHeight = displyManager.getHeight(); // deprecated
        	int osmHeight =  getHeight();
        	
        	int moveValue = screenHeight - osmHeight;
        	
        	Matrix osm = new Matrix();
        	osm.setRotate(globalAzimuth, mNMapView.getWidth()/2, mNMapView.getHeight()/2 + moveValue);
        	
        	mOsmgv.setMatrix(getTranslationMatrix(-centerTransformX, -(centerTransformY+moveValue),
                    (float)(centerTransformX + scrollPartialX), (float)(centerTransformY + scrollPartialY+moveValue)));
        	
        	// preConcat makes the rotation apply first and the gesture translation and scale after
        	// it.
        	mOsmgv.getMatrix().preConcat(osm);
        }
        
        
        Matrix add = new Matrix(); //create a new matrix
        add.set(pushed); //import translation and rotation relative to earth WCS
        add.postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY,
                (float)(centerTransformX + scrollPartialX), (float)(centerTransformY + scrollPartialY)));
        mNOverlayView.multiTouchEvent(scrollPartialX, scrollPartialY, multiTouchScale, centerTransformX, centerTransformY, add);
        // setRotate replaces the whole matrix, so pushed now holds just the rotation about the
        // view center, dropping any committed pan; the invalidate calls make
        // getChildStaticTransformation apply it.
        pushed.setRotate(azimuth, getWidth() / 2, getHeight() / 2);
        winds.setRotate(azimuth);
        mNMapView.invalidate();
        invalidate();
        
    }

    public void setWindBarController(WindBarController windBarController) {
        mBarController = windBarController;
    }
    /**
     * While its mode is 1, onTouchEvent returns false and the map ignores touches.
     */
    protected WindBarController mBarController;

    /**
     * Makes singleAppLayout visible and looks up the basemap bar and its text view; they are found
     * only when the container exists, and setNewPogressBarValue does nothing until both are set.
     */
    public void showNewProgressBar() {
    	if(singleAppLayout != null) {
    		singleAppLayout.setVisibility(View.VISIBLE);
    		mNewBasemapDownloaderLinearLayout = (LinearLayout) singleAppLayout.findViewById(R.id.mainDownloadBarBM2LinearLayout);
    	}
    	if(mNewBasemapDownloaderLinearLayout != null){
    		mNewBasemapDownloaderLinearLayout.setVisibility(View.VISIBLE);
    		mBasemapProgressBar = (ProgressBar) singleAppLayout.findViewById(R.id.downloadBarBM2ProgressBar);
        	mBasemapProgressBar.setProgressDrawable(	singleAppProgressBarDrawable);
        	mBasemapTextView = (TextView) singleAppLayout.findViewById(R.id.downloadBarBM2TextView);
    	}
    }

    /**
     * Updates the bar only after showNewProgressBar has found both the bar and its text view.
     */
    public void setNewPogressBarValue(int progress, int downloadedBytes, int totBytes) {
    	if(mBasemapProgressBar != null && mBasemapTextView != null) {
            mBasemapProgressBar.setProgress(progress);

            float downloadedMegabytes = (float)downloadedBytes;
            float totalMegabytes = (float)totBytes;
            final float BYTES_TO_MB_RATIO = 1024 * 1024;
            downloadedMegabytes /= BYTES_TO_MB_RATIO;
            totalMegabytes /= BYTES_TO_MB_RATIO;
    	}
    }

    /**
     * Hides the basemap bar and its container; does nothing when singleAppLayout is null.
     */
    public void removeNewProgressBar() {
    	if(singleAppLayout != null) {
    		if(mNewBasemapDownloaderLinearLayout != null) {
    			mNewBasemapDownloaderLinearLayout.setVisibility(View.GONE);
    		}
    		singleAppLayout.setVisibility(View.GONE);
    	}
    }

    
    public boolean isCompass(){
    	return (compass != null && compass.isRegistered());
    }
    /**
     * When the compass drives rotation, hides the map, reruns getAzimuth with the stored
     * globalAzimuth so the rotation matrices are rebuilt for the new size, then refreshes the map.
     * Invitations are re-evaluated only while the camera button is visible.
     */
    public void notifyConfigurationChanged(Configuration newConfig) {
        if (isCompass()) {
            mNMapView.setVisibility(View.INVISIBLE);
            getAzimuth(globalAzimuth);
            mNMapView.refreshMap();
        }
        if (owner != null) {
            int q = owner.findViewById(R.id.camera).getVisibility();

            if (q == View.VISIBLE) {
                invitationHandling();
            }
        }
    }
    /**
     * Registers this view as compass listener only when no route is in the console, location is
     * enabled with auto-centering, and no animation is running (cdt null or its ended flag set). A
     * failing NLocationManager.getInstance leaves loc null and skips registration.
     */
    public void registerCompass() {
        if(!routeInConsole) {
            NLocationManager loc = null;
            try{loc =
                NLocationManager.getInstance();}catch(Exception e){e.printStackTrace();}
            boolean idle = true;
            if(cdt!=null){
            idle = ((MapCountDownTimer)cdt).ended;
            }
            if (loc!=null && loc.isEnabled() && loc.isAutoCenter() && idle) {
            if (compass != null) {
            	if(!compass.isRegistered())
            		compass.registListener(this);
                }
        }
    	}
    }

	/**
	 * Undoes compass rotation; nothing happens unless a compass exists and is registered. A
	 * pending gesture (scale other than 1 or any cumulative scroll) hides the map until refreshMap
	 * redraws it.
	 */
	public void unregisterCompass() {
        if (compass != null && compass.isRegistered()) {
            if (multiTouchScale != 1.0 || scrollTranslX != 0 || scrollTranslY != 0) {
                mNMapView.setVisibility(INVISIBLE);
            }
            mNOverlayView.toggleGpsIcon(firstAngle);
            firstAngle = true;
            compass.unregisterListner();
            // setRotate(0) replaces the whole matrix, so pushed becomes identity and any committed
            // pan is dropped too.
            pushed.setRotate(0, getWidth() / 2, getHeight() / 2);
            if (mOsmgv != null) {
                mOsmgv.setMatrix(pushed);
                setOpenStreetMaps();
            }
            if (mOsmgv != null) {
                mOsmgv.setMatrix(pushed);
                setOpenStreetMaps();
            }
            mNOverlayView.angle = 0;
            mNOverlayView.invalidateForRotation();
            globalAzimuth = 0;
            // doubleChecked is decremented here on every unregistration.
            doubleChecked--;
            winds.setRotate(0);
            winds.invalidate();
            mNMapView.refreshMap();
        }
    }

    /**
     * Called for each child because the constructor enables static transformations. The OSM
     * container gets no static transform (it receives matrices through setMatrix instead). The
     * overlay gets identity and false, since it applies the gesture itself through
     * multiTouchEvent. The winds get only the gesture's pan and scale without pushed's rotation,
     * and every other child gets pushed followed by the gesture transform.
     */
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation transformation) {
        boolean ok = false;

        if (!(child.getClass().equals(OpenStreetMapsVG.class))) {
            if (child.getClass().equals(NOverlayView.class)) {
                // no transformation for the overlay view
                transformation.clear();

                transformation.setTransformationType(Transformation.TYPE_MATRIX);
                transformation.getMatrix().set(null);
            } else if (child.getClass().equals(WindViewController.class)) {
                // translation and scale without rotation
                transformation.setTransformationType(Transformation.TYPE_MATRIX);
                transformation.getMatrix().postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY,
                                (float) (centerTransformX + scrollPartialX), (float) (centerTransformY + scrollPartialY)));
                ok = true;
            } else {
                transformation.setTransformationType(Transformation.TYPE_MATRIX);
                transformation.getMatrix().set(pushed);
                transformation.getMatrix().postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY,
                                (float) (centerTransformX + scrollPartialX), (float) (centerTransformY + scrollPartialY)));
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Composes mPinch's matrix for (initX, initY), a uniform scale by multiTouchScale, and
     * mPinch's matrix for (add, add2), in that order. When those are translations and callers pass
     * minus the pivot and pivot plus partial scroll, the result scales about the pivot then pans:
     * pivot (540,960), scale 2, scroll (10,0) moves (550,960) to (10,0), then (20,0), then
     * (570,960).
     */
    protected Matrix getTranslationMatrix(float initX, float initY, float add, float add2) {
        Matrix translate = mPinch.getTranslationMatrix(initX, initY);
        Matrix translate2 = mPinch.getTranslationMatrix(add, add2);
        Matrix scale = new Matrix();
        scale.setScale((float) multiTouchScale, (float) multiTouchScale);
        scale.preConcat(translate);
        scale.postConcat(translate2);
        return scale;
    }
	/**
	 * Receives NavTileManager callbacks and forwards each as a message to mGetTileThreadHandler,
	 * which was created with this view and does the view and dialog work on its thread.
	 */
	private final NavTileManagerListener tileManagerListener = new NavTileManagerListener() {
		private final String TAG = NavTileManagerListener.class.getSimpleName();
		@Override
		public void onStatusUpdate(int requestID, int status) {
			// DOWNLOADED and ALREADY_INSTALLED both become NOTHING_TO_DOWNLOAD, FINISHED becomes
			// DOWNLOAD_SUCCED; any other status is ignored.
			switch (status) {
			case NavTileManager.STATUS_DOWNLOADED:
				mGetTileThreadHandler.sendEmptyMessage(SingleAppConstants.NOTHING_TO_DOWNLOAD);
				break;
			case NavTileManager.STATUS_ALREADY_INSTALLED:
				mGetTileThreadHandler.sendEmptyMessage(SingleAppConstants.NOTHING_TO_DOWNLOAD);
				break;
			case NavTileManager.STATUS_FINISHED:
				mGetTileThreadHandler.sendEmptyMessage(SingleAppConstants.DOWNLOAD_SUCCED);
				break;
			}
		}
		
		@Override
		public void onProgressUpdate(int requestID, long progress, long total) {
			// Progress is forwarded only while the manager reports DOWNLOADING; the long values
			// are narrowed to int, so counts above Integer.MAX_VALUE wrap.
			if (tilesService != null && tilesService.getStatus() == NavTileManager.Status.DOWNLOADING) {
				mGetTileThreadHandler.sendMessage(mGetTileThreadHandler.obtainMessage(SingleAppConstants.REPORT_PROGRESS, (int)progress, (int)total));
			}
		}
		
		@Override
		public void onInstallTilesUpdate(long entriesLeft, int status) {
			NavTileManager.Download_Manager_Install_Status inStatus = 
					NavTileManager.Download_Manager_Install_Status.fromInteger(status);
			switch (inStatus) {
			// DM_FINISHED forces the next map draw and reports UNZIP_TERMINATED;
			// DM_FINISHED_WITH_PENDING unloads T08 tiles over the current extents, with corners
			// built from west/south and east/north.
			case DM_FINISHED:
				mNMapView.setmForceDrawing(true);
				mGetTileThreadHandler.sendEmptyMessage(SingleAppConstants.UNZIP_TERMINATED);
				break;
			case DM_FINISHED_WITH_PENDING:
				NavGeoPoint c1 = 
					new NavGeoPoint( (float)extents.getWest(), 
							(float)extents.getSouth());
				NavGeoPoint c2 = 
					new NavGeoPoint( (float)extents.getEast(), 
							(float)extents.getNorth());
				tilesService.unloadTiles(NavTile.TilesType.T08, c1, c2);
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onErrorUpdate(int requestID, int[] errorCodes) {
			// Each code in the array sends its own message; ERROR_OTHER reports DOWNLOAD_ERROR,
			// no-connection and server errors report GENERIC_NETWORK_ERROR, and any other code is
			// ignored.
			for(int code: errorCodes) {
				switch (code) {
				case NavTileManager.ERROR_OTHER:
					mGetTileThreadHandler.sendEmptyMessage(SingleAppConstants.DOWNLOAD_ERROR);
					break;
				case NavTileManager.ERROR_NO_CONNECTION:
				case NavTileManager.ERROR_SERVER:
					mGetTileThreadHandler.sendEmptyMessage(SingleAppConstants.GENERIC_NETWORK_ERROR);
					break;
				}
			}
			
		}

		@Override
		public void onUpdatesInfoReceived(long numOfUpdates, long updateSize) {
			// With updates, the count and byte size travel as int args, and the message type
			// switches to the first-download variant while firstNPlusMapDownload is set; with no
			// updates, a message goes out only for that first download.
			if(numOfUpdates > 0 ) {
				Message msg = mGetTileThreadHandler.obtainMessage(SingleAppConstants.UPDATES_AVAILABLE, (int)numOfUpdates, (int)updateSize);
				if(firstNPlusMapDownload)
					msg.what = SingleAppConstants.UPDATES_AVAILABLE_FIRST_NPLUS_DOWNLOAD;
				// Add a message to ask for firstDownload
				mGetTileThreadHandler.sendMessage(msg);
			} else {
				if(firstNPlusMapDownload)
					mGetTileThreadHandler.sendMessage(mGetTileThreadHandler.obtainMessage(SingleAppConstants.UPDATES_NOT_AVAILABLE_FIRST_NPLUS_DOWNLOAD, (int)numOfUpdates, (int)updateSize));
			}
		}
	};
	/**
	 * Dispatcher for tile download, install and uninstall events. Any what value without its own
	 * case is treated as a network error: the stop is logged, a dialog that aborts on OK is shown,
	 * and netErrorShown is set.
	 */
	protected final Handler mGetTileThreadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
			// DOWNLOAD_SUCCED ends the timed download event and switches the progress text to
			// installing (-2).
			case SingleAppConstants.DOWNLOAD_SUCCED: //STOP downloading
				FlurryAgent.endTimedEvent(FLURRY_MANUAL_DOWNLOAD_COMPLETE_TIME);
			    setDownloadProgress(-2,0);
                break;
            case SingleAppConstants.DOWNLOAD_TILE_SUCCED:
                installSingleTile((String) msg.obj);
                break;
            case SingleAppConstants.REPORT_PROGRESS:
                 onReportProgress(msg.arg1, msg.arg2);
                 break;
            case SingleAppConstants.REPORT_MAX:
                onSetMax(msg.arg1);
                break;
            
            // The true flag makes OK or cancel on the dialog abort requests and return to normal
            // mode through onDownloadSucceeded.
            case SingleAppConstants.NOTHING_TO_DOWNLOAD:
                logDownloadStoppedEvent(msg.what);
                createSingleAppDialog(R.string.singleappmapdownloadedtitle, R.string.singleappmapdownloadedmessage, true);
            	break;
            case SingleAppConstants.GENERIC_NETWORK_ERROR:
                logDownloadStoppedEvent(msg.what);
                createSingleAppDialog(R.string.singleappnetworkerrortitle, R.string.singleappnetworkerrormessage, true);
                // Setting netErrorShown after the dialog means later stop events in the same
                // session neither log nor show another dialog, since createSingleAppDialog and
                // logDownloadStoppedEvent both check it; the select-area modes clear it.
                netErrorShown = true;
                break;
            case SingleAppConstants.TOKEN_ERROR:
                logDownloadStoppedEvent(msg.what);
                createSingleAppDialog(R.string.singleappnetworkerrortitle, R.string.singleappnetworkerrormessage, true);
                netErrorShown = true;
                
            	break;
            case SingleAppConstants.SPACE_NOT_AVAILABLE:
                logDownloadStoppedEvent(msg.what);
                createSingleAppDialog(R.string.alert_no_disk_space_title, R.string.alert_no_disk_space_message, true);
            	break;
            	
            // The false flag leaves the download running when this dialog is dismissed.
            case SingleAppConstants.LIMITED_SPACE_AVAILABLE: 
            	createSingleAppDialog(R.string.singleappmapdownloadedtitle, R.string.alert_limited_disk_space_message, false);
            	break;  
            case SingleAppConstants.UNINSTAL_START:
                mProgressDialog = ProgressDialog.show(getContext(), null, "Please wait...");
                mProgressDialog.setCancelable(false);
                break;
            case SingleAppConstants.UNINSTAL_END:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mNMapView.refreshMap();
                onDownloadSucceeded();
                break;
            case SingleAppConstants.AUTO_DOWNLOAD_SUCCEED:
                SingleAppConstants.isAutoDownload = true;
                mNMapView.refreshMap();
                break;
            // The refresh is skipped when the last auto request returned
            // REQUEST_NOTHING_TO_DOWNLOAD; the stored value then goes back to -1, and
            // onDownloadSucceeded runs only outside NORMAL_MODE, so background auto-downloads
            // leave the mode alone.
            case SingleAppConstants.UNZIP_TERMINATED:
            	if(mNavTileRetValue != NavTileManager.REQUEST_NOTHING_TO_DOWNLOAD)
            		mNMapView.refreshMap();
            	mNavTileRetValue = -1;
            	if(currentMode != MODE.NORMAL_MODE ) 
                onDownloadSucceeded();
                break;
            case SingleAppConstants.INSTALL_TILE_SUCCEED:
                onReportTileInstallProgress(msg.arg1);
                break;
        	case SingleAppConstants.AUTODOWNLOADTHREAD_START:
        		autoDownloadTiles();
        		break;
        	// Both update messages lead to showTilesUpdateMessage, which starts the update at
        	// once.
        	case SingleAppConstants.UPDATES_AVAILABLE:
        		int tilesToGet = msg.arg1;
        		int tilesSize = msg.arg2;
        		showTilesUpdateMessage(tilesToGet, tilesSize);
        		break;
        	case SingleAppConstants.UPDATES_AVAILABLE_FIRST_NPLUS_DOWNLOAD: // Same as 22 but also forces NPlus first download
        		int tilesToGet2 = msg.arg1;
        		int tilesSize2 = msg.arg2;
        		showTilesUpdateMessage(tilesToGet2, tilesSize2, true);
        		break;
        	case SingleAppConstants.UPDATES_NOT_AVAILABLE_FIRST_NPLUS_DOWNLOAD: // No tile update message for first download
        		showTilesNoUpdateMessage();
        		break;
            default:
                logDownloadStoppedEvent(msg.what);
                createSingleAppDialog(R.string.singleappnetworkerrortitle, R.string.singleappnetworkerrormessage, true);
            	netErrorShown = true;
                break;
            }
        }
    };

	/**
	 * Return value of the last request made by autoDownloadTiles, -1 when none is pending;
	 * UNZIP_TERMINATED reads and resets it.
	 */
	private int mNavTileRetValue = -1;
	/**
	 * Receives the ski chart download service's local broadcasts for the actions added to
	 * resortsIntentFilter in the constructor, once registerSKIReceiver has run. Every intent is
	 * ignored while the sight scale line is visible.
	 */
	private final BroadcastReceiver resortsDownloadReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
		        
		        if(scaleSightsLine != null && scaleSightsLine.getVisibility() == VISIBLE)
		        	return;

				
				String action = intent.getAction();
				boolean firstDone = (mPreferences.getBoolean("FIRSTDOWNLOADSTARTED",false));

				if(action.equals("DOWNLOADFROMGREENBUTTON")) {
					setDownloadInstallMode();
				}else if(action.equals("ISREADYTODOWNLOAD")) {
					// Marks the popup as shown before asking. size_byte becomes MB with one
					// decimal in the default locale, e.g. 15728640 bytes shows as 15.0 (15,0 in
					// some locales). The positive button sets the service's three-state object to
					// action and enters download mode; the negative sets it to cancel.
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putBoolean("pop up show shared preferences", true);
					editor.commit();
		            double mBToDownloadFloat = intent.getDoubleExtra("size_byte", 0d) / (1024 * 1024);
		            Locale locale = Locale.getDefault();
		            String strMBToDownload = String.format(locale, "%.1f", mBToDownloadFloat );
					
		            AlertDialog.Builder builder = new AlertDialog.Builder(owner);
 					AlertDialog alert = builder.create();
 					alert.setTitle(R.string.ski_update_chart_title);
 					alert.setMessage(owner.getString(R.string.ski_update_chart_text1) + strMBToDownload + owner.getString(R.string.ski_update_chart_text2));
 					alert.setButton(DialogInterface.BUTTON_POSITIVE, owner.getString(R.string.singleappdownload), new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 						DownloadService.ThreeStateObject.getIstance().setState(DownloadService.ThreeStateEnum.action);
 						setDownloadInstallMode();
 						dialog.dismiss();
 						}
 					});
 					alert.setButton(DialogInterface.BUTTON_NEGATIVE, owner.getString(R.string.not_now), new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 						DownloadService.ThreeStateObject.getIstance().setState(DownloadService.ThreeStateEnum.cancel);
 						dialog.dismiss();
 						}
 					});
 					ApplicationCommonCostants.SKI_CHART_ALERT_SHOWN = true;
 					alert.show();
				}else if(action.equals("NAVDOWNLOADPROGRESS")) {
					// Enters download mode unless the first download was already started or the
					// mode is already DOWNLOAD_INSTALL; progress is sent with a maximum of 100, so
					// the bar reads as a percentage.
					if(firstDone || currentMode == MODE.DOWNLOAD_INSTALL){
						
					}else{				
						setDownloadInstallMode();
					}
					int progress = intent.getIntExtra("progress", 0);
					mGetTileThreadHandler.sendMessage(mGetTileThreadHandler.obtainMessage(SingleAppConstants.REPORT_PROGRESS, progress, 100));
				
				}else if(action.equals("DOWNLOADENDED")){
					mGetTileThreadHandler.sendEmptyMessage(SingleAppConstants.DOWNLOAD_SUCCED);
					setNormalMode();
				}else if(action.equals("RECOVERDOWNLOADAFTERERROR")){
					setDownloadInstallMode();
				}else if(action.equals("DOWNLOADERROR")) {
					// The error dialog appears only in download mode; in every case the receiver
					// then unregisters itself and returns to normal mode, so later service
					// broadcasts need another registerSKIReceiver call.
					if(currentMode == MODE.DOWNLOAD_INSTALL) {
						AlertDialog.Builder builder = new AlertDialog.Builder(owner);
 					AlertDialog alert = builder.create();
 					alert.setTitle(R.string.skimapdownloadedtitle);
 					alert.setMessage(owner.getString(R.string.skimapdownloadedmessage));
 					alert.setButton(AlertDialog.BUTTON_NEGATIVE, owner.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						}
					});
					alert.show();
				}
				chartDownloadStatus.unregisterReceiver(resortsDownloadReceiver);
				setNormalMode();
				}
			}
		}
		

	};
	/**
	 * Renderer id passed to the last enableOSMView; removeOSMView sets it back to -1.
	 */
	protected int lastPosition = -1;
	private boolean netErrorShown;
    boolean gps = false;
    boolean isPlayback = false;
    /**
     * Changed only by the set*Mode methods, each of which notifies onModeChangedListener.
     */
    private MODE currentMode = MODE.NORMAL_MODE;
  
    private LocalBroadcastManager chartDownloadStatus;
    IntentFilter resortsIntentFilter = null;

	/**
	 * Callbacks for GetWeatherInfoThread requests; resort results and exceptions are posted with
	 * runOnUiThread before any view is touched.
	 */
	private final WeatherListener weatherlistener= new WeatherListener(){

		@Override
		public void onResultRetrieved(final NaviItemAppSkiResort result) {
			//Not used in mainview
		}

		@Override
		public void onResultsRetrieved(final Vector<NaviItemAppSkiResort> results) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				public void run() {
					mNOverlayView.manageResortsPin(results);	
				}
			});
		}

		@Override
		public void onException(final String message) {
			//receives error message
			((Activity)getContext()).runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(NMainView.this.getContext()).setMessage(R.string.snowreportsnetworkerrormessage).setPositiveButton(R.string.close, null);
					AlertDialog dialog = builder.create();
					dialog.show();					
				}
			});

		}

		@Override
		public void onError(String error) {
			Log.i(TAG, "WeatherListener received error:  " + error);
			
		}

	};

    /**
     * A single instance reused by every pin request; setCoord overwrites the shared coordinates,
     * so a pending post uses the latest ones.
     */
    private SKIRunnable skiRunnable = new SKIRunnable(); 
    private GetWeatherInfoThread getWeatherInfoThread;
//	 Update message and popUp have different handling if it is first nplus chart download
   public boolean firstNPlusMapDownload = false;

   /**
    * Region codes of the products in the last invitation shown; updateInvitation compares against
    * it to skip identical invitations.
    */
   private Vector<String> mLatestRegionShown = new Vector<String>();
   /**
    * Pending invitation timer; touches and endAnimation cancel it before it fires.
    */
   private TimerTask mInvitationTimerTask = null;
   private InvitationView invitation1;
   private InvitationView invitation2;
   
   private static final long INVITATION_TIMER_DELAY = 500;
   /**
    * Compared with metersPerPixel: invitations appear only at 4000 m/px or closer.
    */
   public static final int INVITATION_ZOOM_LEVEL = 4000;
	private OnModeChange onModeChangedListener;
   
	/**
	 * One animation step, run once per timer tick with count set through setCount from 1 to 10.
	 * Translation is added as increments: each run adds scroll/10 for every tick since lastCount,
	 * e.g. scrollX 200 with lastCount 2 and count 5 adds 60. Scale is interpolated absolutely:
	 * base 1, target 2, count 5 gives 1.5.
	 */
	public class ZoomRunnable implements Runnable {
        private float scrollX; //cumulative translation
        private float scrollY; //cumulative translation
        private float target;
        private float base;
        private boolean cancel = false;
        private int count = 1;
        private int lastCount = 0;
        public ZoomRunnable(float base, float target, float x, float y) {
            this.base = base;
            scrollX = x;
            scrollY = y;
            this.target = target;
        }

        @Override
        public void run() {
            // Counts above 10 return at once after logging, so the interpolation never passes the
            // target.
            if (count > 10) {
                Log.e("CRITICAL ERROR", "RETURNING " + count);
                return;
            }
            float sX = 0, sY = 0; //partial translation value
            int movs = 10;
            // cancel stops further translation, but the scale interpolation below still runs.
            for (int j = lastCount; j < count && !cancel; j++) {
                sX += scrollX / movs;
                sY += scrollY / movs;
            }
            float destCenterX,  destCenterY; //partial destination values of the center of the screen
            destCenterX = sX + getWidth() / 2;
            destCenterY = sY + getHeight() / 2;
            
            
            //Here we obtain the correct coordinate for the point affected by scroll and pinch zoom events
            //If we compute a rotation (globalAzimuth is diverse from 0), we must obtain a rotated point
            if(globalAzimuth != 0) {
	            float angle = (float) Math.toRadians(globalAzimuth); //sin and cos wants angle in radians
	        	float cx = destCenterX;
	        	float cy = destCenterY;
	        	float centerTX = getWidth() / 2;
	        	float centerTY = getHeight() / 2;
	        	destCenterX = (int) ((float) Math.cos(angle)*(cx - centerTX) - (float) Math.sin(angle)*(cy - centerTY) + centerTX);//new x value
	        	destCenterY = (int) ((float) Math.sin(angle)*(cx - centerTX) + (float) Math.cos(angle)*(cy - centerTY) + centerTY);//new y value
            }
            
            setPartialIncrementForTransformation(destCenterX - getWidth() / 2,
                    destCenterY - getHeight() / 2, base + ((target - base) * ((float)count / movs)));
            NMainView.this.invalidate();
            mNMapView.setTouched(true); //draws the map if necessary
            lastCount = count;
        }

        public void cancel() {
            cancel = true;
        }
        public void end() {
            endAnimation();
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
	
	/**
	 * Distance between the two pinch pointers at the start of the pinch; 0 means no pinch is in
	 * progress.
	 */
	double prevDist = 0;
	protected MapInfos extents;
	protected Route route;
	protected boolean serviceBinded = false;
	protected Activity owner;
	protected TrackItem track;
	/**
	 * Pivot of the current gesture: the view center normally, the midpoint of the two fingers
	 * during a pinch.
	 */
	float centerTransformX;
	float centerTransformY;
	/**
	 * Midpoint of the previous pinch event; x == 0 is read as unset, so a midpoint exactly at x =
	 * 0 produces no pan for that event.
	 */
	PointF middleTouch = new PointF();
	/**
	 * Divides getMaxMpu() in updateMultiTouchScale, halving the zoom-out limit while OSM is shown.
	 */
	private int osmFactor = 1; //1 if OSM is not enabled, 2 if it is
	float scale;
	private UgcNetManager instance = null;
	private DoUgcUpdate doUgcUpdate;

	public void updateRoute () {
		if (mNOverlayView != null) {
			mNOverlayView.updateRoutes();
		}
		
	}

	/**
	 * The context must be an Activity, since singleAppLayout and other views are looked up from
	 * it. threshold and scrollTreshold are 55 dp and 24 dp in pixels, e.g. 110 and 48 at density
	 * 2. resortsIntentFilter is only built here; registerSKIReceiver registers it.
	 */
	@SuppressLint("WrongViewCast")
	public NMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = 55.0F * getContext().getResources().getDisplayMetrics().density;
		scrollTreshold = 24.0F * getContext().getResources().getDisplayMetrics().density;
		scaleScreen = getContext().getResources().getDisplayMetrics().density;
		mPreferences = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", Context.MODE_PRIVATE);
		chartDownloadStatus = LocalBroadcastManager.getInstance(context);
		resortsIntentFilter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADFROMGREENBUTTON", "ISREADYTODOWNLOAD", "NAVDOWNLOADPROGRESS",
				"DOWNLOADENDED", "RECOVERDOWNLOADAFTERERROR", "DOWNLOADERROR" })
			resortsIntentFilter.addAction(action);
		pushed = new Matrix();
		singleAppProgressBarDrawable = context.getResources().getDrawable(R.drawable.singleapp_progressbar);
		// May be null when the layout lacks the container; setDownloadProgress, the select modes,
		// setDownloadInstallMode and setNormalMode need it present.
		singleAppLayout = ((Activity)context).findViewById(R.id.donwloadContainer);
		if(singleAppLayout != null)
			singleAppPB = (ProgressBar) singleAppLayout.findViewById(R.id.ProgressBar);
		setClipChildren(false);
		setClipToPadding(false);
		multiTouchScale = 1;
		partialMultiScale = 1;
		prevScaleToAdd = 1;
		routeEditing = false;
		
		detector = new GestureDetector(this);
		
		detector.setOnDoubleTapListener(this);
		tmpPoint = new Point();
		mHandler = new Handler();
		
		// The OSM container is created unless the context is GoogleMapsMainActivity. If that class
		// cannot be loaded, the instanceof check throws NoClassDefFoundError, so the catch builds
		// OSM anyway and records the missing classes in the application.
		try {
			if (!(context instanceof GoogleMapsMainActivity)) {
				if (mOsmgv == null) {
					mOsmgv = new OpenStreetMapsVG(context);
				}
				mOsmv = mOsmgv.getView();
				mOsmvController = mOsmgv.getController();
				mOsmv.setMultiTouchControls(false);
			}
		} catch (NoClassDefFoundError e) {
			if (mOsmgv == null) {
				mOsmgv = new OpenStreetMapsVG(context);
			}
			mOsmv = mOsmgv.getView();
			mOsmvController = mOsmgv.getController();
			mOsmv.setMultiTouchControls(false);
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		
		mTouchWrapper = new TouchWrapper();
		mPinch = new PinchZoom(mTouchWrapper);
        // Static transformations must be on for getChildStaticTransformation to be called at all.
        toogleStaticTransformation(true);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if(mSensorManager != null) {
        	// compass stays null without a sensor service; isCompass, registerCompass and
        	// unregisterCompass check for that.
        	compass = new Compass(mSensorManager);
        }
        firstPoint = new NavGeoPoint(0.0F, 0.0F);
        secondPoint = new NavGeoPoint(0.0F, 0.0F);
        firstScreen = new Point();
        secondScreen = new Point();
        doUgcUpdate = new DoUgcUpdate();
        instance = UgcNetManager.getInstance();
	}

    /**
     * Confirms deletion of the selected area's maps; OK runs uninstallCharts, and nothing is shown
     * if the activity is finishing.
     */
    private void showUninstallDialog() {

        AlertDialog.Builder mDialog = new AlertDialog.Builder(getContext());
        mDialog.setMessage(getContext().getString(R.string.alert_sure_del_cache_map));

        mDialog.setPositiveButton(getContext().getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        uninstallCharts();
                    }
                });

        mDialog.setNegativeButton(getContext().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (!((Activity)getContext()).isFinishing()) {
            mDialog.show();
        }
    }
    
    /**
     * Uninstalls both tile types in the overlay's selected rectangle on a background thread;
     * UNINSTAL_START and UNINSTAL_END messages bracket it so the progress dialog and the map
     * refresh happen on the handler's thread.
     */
    private void uninstallCharts() {
        mNOverlayView.disableSingleAppView();
        Thread uninstallThread = new Thread(
        		"Uninstall Thread") {
        	public void run() {
        		mGetTileThreadHandler.sendEmptyMessage(SingleAppConstants.UNINSTAL_START);
        		tilesService.uninstallTiles(NavTile.TilesType.BOTH, mNOverlayView.getLowerLeftCorner(), mNOverlayView.getUpperRightCorner());
        		mGetTileThreadHandler.sendEmptyMessage(SingleAppConstants.UNINSTAL_END);
			}
        };
		uninstallThread.start();
    }
    
    /**
     * Restores the toolbar buttons; the chart selector is shown only when isInsideS57 accepts the
     * visible area.
     */
    private void enableMainUIComponents() {
    	Utils.setViewVisibility(owner, R.id.lowerMenu, VISIBLE);
        Utils.setViewVisibility(owner, R.id.trackButton, VISIBLE);
        Utils.setViewVisibility(owner, R.id.routeButton, VISIBLE);
        Utils.setViewVisibility(owner, R.id.settingsButton, VISIBLE);
        Utils.setViewVisibility(owner, R.id.searchButton, VISIBLE);
        Utils.setViewVisibility(owner, R.id.camera, VISIBLE);
        Utils.setViewVisibility(owner, R.id.distanceButton, VISIBLE);
        if(isInsideS57()) {
        	Utils.setViewVisibility(owner, R.id.chart_selector_button, VISIBLE);
        }
    }

	public void disableMainUIComponents(){
		Utils.setViewVisibility(owner, R.id.trackButton, GONE);
		Utils.setViewVisibility(owner, R.id.routeButton, GONE);   
		Utils.setViewVisibility(owner, R.id.settingsButton, GONE);
		Utils.setViewVisibility(owner, R.id.settingsButton, GONE);
		Utils.setViewVisibility(owner, R.id.searchButton, GONE);
		Utils.setViewVisibility(owner, R.id.camera, GONE);
		Utils.setViewVisibility(owner, R.id.distanceButton, GONE);
		Utils.setViewVisibility(owner, R.id.chart_selector_button, GONE);
		mNOverlayView.disableSightOverlay();
	}

    /**
     * Byte counts are shown in MB with two decimals, e.g. 5242880 and 10485760 give 5.00 /
     * 10.00MB.
     */
    public void setDownloadProgress(int progress, int max) {
    	// -1: requesting, -2: installing, otherwise downloaded/total bytes
    	TextView t = (TextView) singleAppLayout.findViewById(R.id.progressTextId);

    	if(progress == -1){
    		t.setText(getContext().getString(R.string.singelapprequesting));
    	} else if (progress == -2){
    		t.setText(getContext().getString(R.string.alert_installing));
    	} else {
    		t.setText(mPercentFormat.format(progress / 1048576F)
                    + " / " + mPercentFormat.format(max / 1048576F) + "MB");
    	}
    }

    private void showDownloadInstallTileInterface() {
    	showDownloadInstallTileInterface(false);
    }
    
    /**
     * Shows the progress panel with its cancel button and resets the bar to 0. With isUpdateOn the
     * basemap bar container is hidden and its text set to requesting.
     */
    private void showDownloadInstallTileInterface(boolean isUpdateOn) {
    	progressLL = (LinearLayout) singleAppLayout.findViewById(R.id.singleAppLL);
    	progressLL.setVisibility(View.VISIBLE);
        if(singleAppPB != null) {
        	singleAppPB.setProgressDrawable(singleAppProgressBarDrawable);
        	singleAppPB.setVisibility(VISIBLE);
        	singleAppPB.setProgress(0);
        }
        ImageButton cancelDownload = (ImageButton) singleAppLayout.findViewById(R.id.cancelDownload);
        cancelDownload.setOnClickListener(cancelDownloadListener);

        if(isUpdateOn) {
        	mBasemapTextView = (TextView) singleAppLayout.findViewById(R.id.downloadBarBM2TextView);
        	mBasemapTextView.setText(R.string.singelapprequesting);
        	LinearLayout singleAppBDLinearLayout = (LinearLayout) singleAppLayout.findViewById(R.id.mainDownloadBarBM2LinearLayout);
        	if(singleAppBDLinearLayout != null) {
        		singleAppBDLinearLayout.setVisibility(View.GONE);
        	}
        }
    }
    
    /**
     * Order: hide the panel, return to normal mode, abort requests, then broadcast
     * handle_attention.
     */
    private void hideDownloadInstallTileInterface() {
        singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(View.GONE);
        setNormalMode();
        stopGetTilesThread();
        broadcastChanges();
    }

    /**
     * Requests both tile types for the overlay's selected rectangle, as a premium user when any
     * npl2 product is purchased. Any result other than 12 hides the interface and returns to
     * normal mode right away; the result is returned so the download button can react to 22. The
     * timed download event starts either way.
     */
    public int startGetTilesThread() {
        showDownloadInstallTileInterface();
        if(InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl2"))
        	tilesService.setUserType(NavTileManager.userType.PREMIUM_USER);
		int err = tilesService.requestAreaTiles(NavTile.TilesType.BOTH, mNOverlayView.getLowerLeftCorner(), mNOverlayView.getUpperRightCorner(), false);
        if(err != 12) {
        	hideDownloadInstallTileInterface();
        }
        FlurryAgent.logEvent(FLURRY_MANUAL_DOWNLOAD_COMPLETE_TIME, true);
        return err;
    } 
   
    /**
     * Fetches the tile manager from NavManager, replacing tilesService, and checks for UGD updates
     * at a fixed point; the answer comes back through onUpdatesInfoReceived.
     */
    public void startUpdateTilesThread() {
		showDownloadInstallTileInterface(true);
		
		NavManager naviManager = BrinotorApplication.getAppConfig().getNavManager();
	    tilesService = naviManager.getTileManager();
	    if (InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl2"))
	    	tilesService.setUserType(NavTileManager.userType.PREMIUM_USER);
		tilesService.checkForUpdate(new NavGeoPoint(-847084.0F, 2666559.0F), NavTileManager.CheckingFor.UGD);
        FlurryAgent.logEvent(FLURRY_MANUAL_DOWNLOAD_COMPLETE_TIME, true);
	}
    
    /**
     * Sets the shared interrupted flag and aborts every request on the tile manager fetched from
     * NavManager.
     */
    public void stopGetTilesThread() {
    	FlurryAgent.endTimedEvent(FLURRY_MANUAL_DOWNLOAD_COMPLETE_TIME);
	    NavManager naviManager = BrinotorApplication.getAppConfig().getNavManager();
	    tilesService = naviManager.getTileManager();
	    SingleAppConstants.isInterrupted = true;
		tilesService.abortAllRequests();
	}

    private void installSingleTile(String fileName) {
        mNMapView.refreshMap();
    }
    
    protected View singleAppLayout;
    private Drawable singleAppProgressBarDrawable;
	ProgressBar singleAppPB;
 
       public void registerSKIReceiver(){
       	chartDownloadStatus.registerReceiver(resortsDownloadReceiver, resortsIntentFilter);
       }
       
       public void unregisterSKIReceiver(){
       	chartDownloadStatus.unregisterReceiver(resortsDownloadReceiver);
       }
	/**
	 * Non-cancelable; OK returns to normal mode and then offers the account dialog for the first
	 * download.
	 */
	private void showTilesNoUpdateMessage() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setMessage(R.string.no_updates_avilable_msg);
		dialog.setCancelable(false);
		dialog.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setNormalMode();
		    	dialog.dismiss();
		    	showLoginDialogNPlusFirstDownload();
		    	
			}
		});
		dialog.show();
	}
	// Do update
	public void startDownload() {
		tilesService.update(true);
    	setDownloadInstallMode();
    	if (firstNPlusMapDownload) {
			 showLoginDialogNPlusFirstDownload();
    	}
	}
	private void showTilesUpdateMessage(int updatesNumber, int bytes,
			boolean firstNavPlusDownload) {
		startDownload();
	}    	
    private void showTilesUpdateMessage(int updatesNumber, int bytes) {
    	showTilesUpdateMessage(updatesNumber, bytes, false);
	}
	/**
	 * Logs one interruption event with a Cause parameter unless a network error dialog was already
	 * shown: DOWNLOAD_CANC counts as canceled, token and network errors as generic network errors,
	 * anything else as generic.
	 */
	private void logDownloadStoppedEvent (int reason) {
		if (!netErrorShown){
    		String causeMessage;
    		switch (reason) {
			case SingleAppConstants.DOWNLOAD_CANC:
				// User exit
				causeMessage = FLURRY_CAUSE_EXIT_DOWNLOAD;
				break;
			case SingleAppConstants.TOKEN_ERROR:
			case SingleAppConstants.GENERIC_NETWORK_ERROR:
				causeMessage = FLURRY_CAUSE_GENERIC_ERROR;
				break;
			default:
				causeMessage = FLURRY_CAUSE_GENERIC;
				break;
			}
			HashMap<String, String> mHashMap =  new HashMap<String, String>(1);
			mHashMap.put("Cause", causeMessage);
			FlurryAgent.logEvent(FLURRY_HOW_MANY_INTERRUPTED_DOWNLOAD, mHashMap);
    	}
	}
    
	/**
	 * Shows an OK-only dialog; -1 omits the title or message, and nothing is shown while
	 * netErrorShown is set. With uninstallOnHitOK the timed event ends now, and OK or cancelling
	 * the dialog aborts requests and runs onDownloadSucceeded. Exceptions from show are swallowed.
	 */
	public void createSingleAppDialog(int title, int message, final boolean uninstallOnHitOK) {
		
		if(!netErrorShown) {
			if (uninstallOnHitOK) {
				FlurryAgent.endTimedEvent(FLURRY_MANUAL_DOWNLOAD_COMPLETE_TIME);
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

			if(title != -1)
				alert.setTitle(getContext().getString(title));

			if(message != -1)
				alert.setMessage(getContext().getString(message));
			

			alert.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (uninstallOnHitOK) {
						stopGetTilesThread();
						onDownloadSucceeded();
					} 
					dialog.cancel();
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (uninstallOnHitOK){
						stopGetTilesThread();
						onDownloadSucceeded();
					}
					
				}
			});
			try {
				alert.show();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Returns to normal mode, makes sure the first-start marker file exists and broadcasts
	 * handle_attention.
	 */
	protected void onDownloadSucceeded() {
		setNormalMode();
		firstStartChecks();
		broadcastChanges();
	}
    
    /**
     * Creates an empty marker file when missing; creation failures are ignored.
     */
    private void firstStartChecks() {
        //create marker for first start
        File startMarker = new File(ApplicationCommonPaths.firstStartMarkerPath);
        if (!startMarker.exists()) {
        	try {
    			startMarker.createNewFile();
    		} catch (Exception e) {
    		}
        }	
	}
    
	/**
	 * The bar's max and progress use the same units as the text; setNormalMode calls this with 0
	 * and 0 to clear the bar.
	 */
	protected void onReportProgress(int currSize, int overallSize) {
		if(singleAppPB != null) {
			singleAppPB.setMax(overallSize);
			singleAppPB.setProgress(currSize);
		}
		setDownloadProgress(currSize, overallSize);
	}
	
    protected void onReportTileInstallProgress(int currSize) {
    	if(singleAppPB != null) {
    		singleAppPB.setProgress(currSize);
    	}
    }

    /**
     * Protected hook for REPORT_MAX messages, empty here.
     */
    protected void onSetMax(int max) {
    	
    }
    
	public void setOwner(Activity own){
		owner = own;
	}
	
    @Override
    public void finalize() {
    	try {
			super.finalize();   //Calls finalize method of Superclass
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }

	/**
	 * Runs only when the size or position changed: the gesture pivot moves to the new center (e.g.
	 * 1080x1776 gives 540,888), the three children are laid out to the given bounds and the OSM
	 * view is re-laid when enabled.
	 */
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			centerTransformX = (right - left) / 2;
			centerTransformY = (bottom - top) / 2;
			if(mNMapView != null) {
				mNMapView.layout(left, top, right, bottom);
			}
			if (mNOverlayView != null) {
				mNOverlayView.layout(left, top, right, bottom);
			}
			if (winds != null) {
				winds.layout(left, top, right, bottom);
			}
			if (openStreetMapEnabled) {
				setOpenStreetMaps();
			}
		}
	}

	/**
	 * Needs setMapView called first, because the winds are handed to mNMapView here.
	 */
	public void setObject(NOverlayView overlay, WindViewController wind, SightOverlay sight) {
		mNOverlayView = overlay;
		
		winds = wind;
		
		mNMapView.setWinds(wind);
		
		mSightOverlay = sight;
        
		if(mSightOverlay != null) {
			// A tap on the sight overlay runs a quick info query. The radius is 40 screen pixels
			// in map units: visible east-west span / maxSide * 40, e.g. 20000 / 1000 * 40 = 800.
			mSightOverlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mNOverlayView!=null){
			        	int radius = (int) ((float)(extents.getEast()-extents.getWest()) / (float)extents.maxSide * 40f);
			        	int x;
			        	int y;
			    		Point xyPoint = new Point();
			    		switch (mSightOverlay.getSightMode()) {
							// SIGHT_ON_CENTER queries the center of the extents and leaves xyPoint
							// at (0,0).
							case SIGHT_ON_CENTER:
								x = extents.getWest()+(extents.getEast() - extents.getWest())/2;
				        		y = extents.getSouth()+(extents.getNorth() - extents.getSouth())/2;
								break;
								
							case SIGHT_ON_FINGER:
								int[] xyLocation = new int[2];
								mSightOverlay.findViewById(R.id.quickInfoCoordinates).getLocationInWindow(xyLocation);
								// in the map's own pixels, which need not start at the window's corner
								int[] mapLocation = new int[2];
								getLocationInWindow(mapLocation);
								xyPoint = new Point(xyLocation[0] - mapLocation[0], xyLocation[1] - mapLocation[1]);
								
				        		Point mmPoint = new Point();
								// xyToMM converts the view-local pixel into map coordinates.
								extents.xyToMM(xyPoint, mmPoint);
								x = mmPoint.x;
								y = mmPoint.y;
								break;
								
							default:
								// Any other sight mode is an error.
								throw new IllegalStateException();
												
						}
			            //drop basemap quick info if basemap is being updated
						if(!BrinotorApplication.getNavBasemapsDownloader().isModuleBusy()){
			            
			            try {
			                BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().acquire();
			        		//GC QUICK INFO
			        		mNOverlayView.doGCQuickInfoWithCoords(extents, xyPoint, x, y, radius);
			        		//GC QUICK INFO END
			    		} catch (Exception e) {
			    			return;
			    		} finally {
			    			BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().release();
			    		}
			            
						} else {
							Toast.makeText(owner, R.string.basemap_progress_bar_text, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}
	/**
	 * osmFactor returns to 1 even when OSM was not enabled; otherwise both views are detached, the
	 * map made opaque and the logo hidden.
	 */
	public void removeOSMView() {
		osmFactor = 1;
		if (openStreetMapEnabled) {
			mOsmgv.removeView(mOsmv);
			removeView(mOsmgv);
			mNMapView.setTransparent(false);
			openStreetMapEnabled = false;
			lastPosition = -1;
			View root = ((Activity)getContext()).findViewById(R.id.googleLogo);
			root.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * osmFactor 2 halves the zoom-out limit in updateMultiTouchScale. If the map is zoomed out
	 * beyond half of getMaxMpu(), it zooms in once first. Id 6 selects the BRINOTOR renderer and
	 * logo and id 5 the NAVIONICSBING one. Any other id keeps the current renderer.
	 */
	public void enableOSMView(int id) {
		osmFactor = 2;
		if (mOsmv == null) {
			mOsmgv = new OpenStreetMapsVG(getContext());
			mOsmv = mOsmgv.getView();
			mOsmvController = mOsmgv.getController();
			mOsmv.setMultiTouchControls(false);
		}
		
		if (!openStreetMapEnabled) {
			lastPosition = id;
			// Zooming in first keeps the OSM layer within the halved zoom-out limit that osmFactor
			// 2 imposes.
			if (extents.metersPerPixel > extents.getMaxMpu()/2) {
				mNMapView.setVisibility(INVISIBLE);
				mNMapView.zoomUp();
				setOpenStreetMaps();
			}
			mNMapView.setTransparent(true);
			// Index 0 puts the OSM layer beneath the map and overlay, which is why the map is made
			// transparent.
			mOsmgv.addView(mOsmv, 0);
			addView(mOsmgv, 0);
			mNMapView.setVisibility(VISIBLE);
			
		} else {
			//check wether the two view id match
			if (id != lastPosition) {
				lastPosition = id;
			}
		}
		openStreetMapEnabled = true;
		mNMapView.setTransparent(true);
		setOpenStreetMaps();
		ImageView root = (ImageView) ((Activity)getContext()).findViewById(R.id.googleLogo);
				if (id == 6) {
				root.setImageDrawable(getResources().getDrawable(R.drawable.osmlogo));
				mOsmv.setRenderer(OpenStreetMapRendererFactory.BRINOTOR);
				} else if(id==5) {
					root.setImageDrawable(getResources().getDrawable(R.drawable.binglogo));
					mOsmv.setRenderer(OpenStreetMapRendererFactory.NAVIONICSBING);
				}
		root.setVisibility(VISIBLE);
	}
	public boolean isOSMEnalbed()
	{
		return openStreetMapEnabled;
	}
    public boolean isOSMEnalbed(int id) {
		return (openStreetMapEnabled && id == lastPosition);
	}
	/**
	 * Lays the OSM container out as a maxSide square centered on this view, e.g. 1080x1776 with
	 * maxSide 1776 gives left -348, top 0, right 1428, bottom 1776. It then centers OSM on the
	 * extents' center, picks a tile zoom and magnifies the OSM view so its span matches the map's
	 * extents.
	 */
	public void setOpenStreetMaps() {
        int left = ((this.getWidth() - extents.maxSide) / 2);
        int top = ((this.getHeight() - extents.maxSide) / 2);
        int right = ((this.getWidth() - extents.maxSide) / 2 + extents.maxSide);
        int bottom = ((this.getHeight() - extents.maxSide) / 2 + extents.maxSide);
		if (mOsmgv != null) {
			mOsmgv.layout(left, top, right, bottom);
			mOsmv.layout(0, 0, mOsmgv.getWidth(), mOsmgv.getHeight());
		}
		int centerX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
		int centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
		Location lsW = NavManager.mMtoLatLong(new Point(extents.getWest(), extents.getSouth()));
		Location lnE = NavManager.mMtoLatLong(new Point(extents.getEast(), extents.getNorth()));
		Location location = (NavManager.mMtoLatLong(new Point(centerX, centerY)));

        if (mOsmvController != null) {
            // GeoPoint takes microdegrees, e.g. latitude 45.5 becomes 45500000.
            mOsmvController.setCenter(new GeoPoint((int)Math.round(location.getLatitude() * 1E6),
                    (int)Math.round(location.getLongitude() * 1E6)));
        }

        double latN = lnE.getLatitude();
        double latS = lsW.getLatitude();
        int spanLat;
        if (latS < 0 && latN > 0) {
            spanLat=(int) (((Math.abs(latS) + latN)) * 1E6);
        } else {
            spanLat = (int) ((latN - latS) * 1E6);
        }
        double lonE = lnE.getLongitude();
        double lonW = lsW.getLongitude();
        int spanLon;
        // Extents crossing the antimeridian: west 170 and east -170 give 360 - 170 - 170 = 20
        // degrees rather than -340.
        if (lonE < 0 && lonW > 0) {
            spanLon =(int) (((360 + lonE - lonW)) * 1E6);
        } else {
            spanLon = (int) ((lonE - lonW) * 1E6);
        }

        scale = 200;
        prevScale = 200;
        int tileZoom = 2;
        // Zooms in from level 3 while OSM still shows more than the extents; scale is the larger
        // of the latitude and longitude ratios of OSM span to needed span. The loop stops once
        // that ratio is at most 1 or the zoom passes 18.
        while (scale>1) {
            prevScale = scale;
            tileZoom++;
            mOsmvController.setZoom(tileZoom);
            if (tileZoom > 18) {
                break;
            }
            int realSpanLat = mOsmv.getLatitudeSpanE6();
            scale = (float) realSpanLat / (float) spanLat;
            int realSpanLon = mOsmv.getLongitudeSpanE6();
            float scale2 = (float) realSpanLon / (float) spanLon;
            if (scale2 > scale) {
                scale = scale2;
            }
        }

        // Stepping back one level leaves OSM showing more than needed by the factor prevScale,
        // which the zero-length ScaleAnimation then magnifies away. E.g. needed 1 degree, zoom 8
        // shows 1.4 and zoom 9 shows 0.7; zoom 8 is kept and the view is scaled by 1.4.
        tileZoom--;  //one step back
        scale = prevScale;
		if(mOsmvController != null) {
			mOsmvController.setZoom(tileZoom);
			mOsmvController.setCenter(new GeoPoint((int)Math.round(location.getLatitude() * 1E6),
					(int)Math.round(location.getLongitude() * 1E6)));
		}
		
		ScaleAnimation a = new ScaleAnimation(scale, scale, scale, scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		a.setDuration(0);
		a.setFillAfter(true);
		if (mOsmv != null) {
			mOsmv.startAnimation(a);
		}
    }
	/**
	 * Multiplier that updateMultiTouchScale combines with a requested scale before checking zoom
	 * limits. endAnimation multiplies each finished gesture's scale into it; a pinch start sets it
	 * to the current multiTouchScale, and the first pinch move folds it into the new scale and
	 * sets it to 1.
	 */
	private double prevScaleToAdd;
	
	public WindViewController getWinds() {
		return winds;
	}
	
	public OpenStreetMapView getOSMView() {
		return mOsmv;
	}
	
	/**
	 * Doubles the scale over a 500 ms animation in 50 ms steps and then triggers an auto tile
	 * download. With auto-centering on a known fix it also pans so the fix is the anchor;
	 * otherwise any running animation is cancelled before being replaced.
	 */
	public void zoomUp() {
		float px = 0;
		float py = 0;
		

		NLocationManager loc = null;
        try{
        	loc = NLocationManager.getInstance();}catch(Exception e){e.printStackTrace();}
		Location userLocation = null;
		if(loc != null ) 
			userLocation = loc.getLastGpsLocation();
    	if (userLocation != null && loc.isEnabled() && loc.isAutoCenter()) {
    		Point pointMM = NavManager.latLongToMm(userLocation);
    		int currLon2 = pointMM.x;
            int baseLat2 = pointMM.y;

            // newX/newY are the fix's offset from the map center in map pixels, positive when the
            // fix is west or north of it. maxSide/mapSize converts them to screen pixels, and the
            // pan is doubled with the zoom: 1000 m east at 10 m/px is -100 map px, -50 screen px
            // with mapSize 2048 and maxSide 1024, and a -100 px pan at scale 1.
            int newX = (int) ((extents.getWest() - (currLon2 - (double)extents.mapSize * extents.metersPerPixel / 2)) / extents.metersPerPixel);
            int newY = -(int) ((extents.getNorth() - (baseLat2 + (double) extents.mapSize * extents.metersPerPixel / 2)) / extents.metersPerPixel);
            px = newX / (extents.mapSize / (float) extents.maxSide);
            py = newY / (extents.mapSize / (float) extents.maxSide);
            
               if (cdt != null) {
            	   ((MapCountDownTimer)cdt).cancelEnding();
                }
    	} else if (cdt != null) {
            cdt.cancel();
        }
    	 
        ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale, 2*(float)multiTouchScale, 2 * ((float)multiTouchScale * px), 2 * ((float)multiTouchScale * py));

        cdt = new MapCountDownTimer(500, 50, zu);
        ((MapCountDownTimer) cdt).startMapCountDownTimer();
        autoDownloadTiles();
    }

    /**
     * Commits a finished gesture or animation: NMapView gets the partial scroll, scale, pivot,
     * osmFactor and azimuth, pushed absorbs the gesture transform, and the partial state goes back
     * to zero scroll, scale 1 and a centered pivot. Order matters, because the hand-off and the
     * pushed update read values that are reset afterwards. It also debounces a UGC refresh,
     * requests tiles and re-checks invitations while the camera button is visible.
     */
    public void endAnimation() {
    	if (mInvitationTimerTask != null) {
			mInvitationTimerTask.cancel();
			mInvitationTimerTask = null;
		}
    	if (mOsmgv != null) {
    		mOsmgv.setMatrix(null); //reset matrix to avoid artifact due to the Zoom
    	}

        mPinch.setMultiTouch(false);
        doUgcUpdate();

        mNMapView.setMultiTouchValuesWithOsm(scrollPartialX, scrollPartialY, (float) multiTouchScale, centerTransformX, centerTransformY, osmFactor, globalAzimuth);

        pushed.postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY,
                (float) (centerTransformX + scrollPartialX), (float) (centerTransformY + scrollPartialY)));
        prevScaleToAdd *= multiTouchScale;
        multiTouchScale = 1;
        scrollPartialY = 0;
        scrollPartialX = 0;
        autoDownloadTiles();
        centerTransformX = getWidth() / 2;
        centerTransformY = getHeight() / 2;
        mNOverlayView.resetScroll();

        if (winds != null) {
            winds.resetScroll();
        }
        mNMapView.setTouched(false);
      if(openStreetMapEnabled) {
    	  setOpenStreetMaps();
      }
      
      mNOverlayView.animationGoing = false;
      if (owner != null) {
          int q = owner.findViewById(R.id.camera).getVisibility();

          if (q == View.VISIBLE) {
              invitationHandling();
          }
      }
    }

    /**
     * Double-tap zoom to twice the current scale, animated over 500 ms. The pan is twice the tap's
     * offset from center times the current scale, opposite in sign: a tap 100 px right of center
     * at scale 1 pans 200 px left.
     */
    protected void zoomAtPoint(int x, int y) {
        float oldScale = (float)(extents.metersPerPixel);//old scale is obviously inverse proportional.
        float actualOldScale = (2*(float) multiTouchScale);
        float newScale = oldScale / actualOldScale;
    	
    	// Refuses to zoom below 0.74 m/px, the same value as minMPP's default; e.g. 1.2 m/px at
    	// scale 1 would give 0.6 and returns.
    	if (newScale < 0.74) {
        	return;
        }
        
        //offset distance between touch event and screen center
        float offX = x - getWidth() / 2;
        float offY = y - getHeight() / 2;
        
        try{
			NLocationManager loc = NLocationManager.getInstance();
			// While auto-centering, a difference above 50 px on either axis between the tap offset
			// and the fix's screen position drops the compass; auto-centering and the location
			// buttons are switched off only without a route in the console.
			if(loc.isEnabled() && loc.isAutoCenter()){
				Point gps = loc.getLastGpsPoint();
		        extents.MMToXy(gps, tmpPoint);
		        int x2 = (int)(offX-tmpPoint.x);
		        int y2 = (int)(offY-tmpPoint.y);
		        if (Math.abs(x2) > 50 || Math.abs(y2) > 50){
		        	unregisterCompass();
		        	if(!routeInConsole) {
		        		loc.setAutoCenter(false);
		        		locationButton.setChecked(false);
		        		if(sightLocationButton != null)
		        			sightLocationButton.setChecked(false);
		        	}
		        } 
			}
        } catch(Exception e) {
        	e.printStackTrace();
        }

        if (cdt != null) {
            cdt.cancel();
        }
        
        ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale, 2*(float)multiTouchScale, (float) (-(double)(offX)*multiTouchScale*2) , (float)(-(double)(offY)*multiTouchScale*2));
        
        cdt = new MapCountDownTimer(500, 50, zu);
        ((MapCountDownTimer) cdt).startMapCountDownTimer();
        autoDownloadTiles();
	}
    
    /**
     * Requests tiles only when a connection is alive, the single-app view is off and the tile
     * manager is idle: up to 48 m/px asks for T08 tiles of the visible extents, up to 192 for T32,
     * coarser for none (e.g. 100 m/px uses T32). Returns false when offline or in single-app view,
     * or when a request returns 0 or less; true otherwise, including a null or busy manager.
     */
    protected boolean autoDownloadTiles() {
    	boolean ret = true;
    	if(ApplicationCommonCostants.isConnectionAlive && !mNOverlayView.isSingleAppEnabled()){
        if (tilesService != null && tilesService.getStatus() == NavTileManager.Status.IDLE) {
            int retVal = -1;
    		if(extents.metersPerPixel <= 48) {
        		retVal = tilesService.requestAreaTiles(NavTile.TilesType.T08, 
        				new NavGeoPoint( (float)extents.getWest(), 
        							(float)extents.getSouth()), 
        					new NavGeoPoint( (float)extents.getEast(), 
        							(float)extents.getNorth()), true);
        	
        		mNavTileRetValue = retVal;
            	if(retVal <= 0) ret = false;
        	} else 
    		if(extents.metersPerPixel <= 192) {
        		retVal = tilesService.requestAreaTiles(NavTile.TilesType.T32, 
        				new NavGeoPoint( (float)extents.getWest(), 
        						(float)extents.getSouth()), 
        					new NavGeoPoint( (float)extents.getEast(), 
        							(float)extents.getNorth()), true);
        		mNavTileRetValue = retVal;
        		if(retVal <= 0) ret = false;
    		}
    		}

        } else ret = false;
    	return ret;
    	
    }

    /**
     * Halves the scale over 500 ms with no pan, cancelling any running animation first.
     */
    public void zoomDown() {
        if (cdt != null) {
            cdt.cancel();
        }
        ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale, (float)(multiTouchScale / 2), 0 , 0);
        cdt = new MapCountDownTimer(500, 50, zu);
        ((MapCountDownTimer) cdt).startMapCountDownTimer();
        autoDownloadTiles();

    }

    /**
     * While a route is in the console, auto-centering is dropped before a button zoom.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zoomup:
            	disableRouteInConsoleOnControll();
                zoomUp();
                if (isPlayback) {
                    FlurryAgent.logEvent("63. Playback - Plus button pressed");
                } else {
                    FlurryAgent.logEvent("Home Screen - plus button pressed");
                }
                break;
            case R.id.zoomdown:
            	disableRouteInConsoleOnControll();
                zoomDown();
                if (isPlayback) {
                    FlurryAgent.logEvent("64. Playback - Minus button pressed");
                } else {
                    FlurryAgent.logEvent("Home Screen - minus button pressed");
                }
                break;
        }
    }

    /**
     * Needs mSightOverlay set; the sight is reset before zooming at the tap.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
    	mSightOverlay.reset();
        zoomAtPoint((int)e.getX(), (int)e.getY());
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }
    
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;
	}

	/**
	 * Saves the current extents in NMapView before any movement changes them.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		//Saves current extents
		mNMapView.saveBounds();
		
        mNMapView.setTouched(true); //redraws the map
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
        return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}
	
	/**
	 * Only while a route is in the console: a manual pan or zoom drops the compass and
	 * auto-centering and unchecks the location button.
	 */
	private void disableRouteInConsoleOnControll() {
		if (routeInConsole) {
			try{
				NLocationManager loc = NLocationManager.getInstance();
				if (loc.isEnabled() && loc.isAutoCenter()) {
					unregisterCompass();
					loc.setAutoCenter(false);
					locationButton.setChecked(false);

				}
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
		}
	}

	/**
	 * GestureDetector reports distance since the previous scroll, opposite to finger movement, so
	 * it is negated and truncated to int before being added at the current scale. Any running
	 * animation is cancelled so it does not fight the drag.
	 */
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		disableRouteInConsoleOnControll();
        if (cdt != null) {
            cdt.cancel();
        }
        if (isPlayback) {
            FlurryAgent.logEvent("65. Playback - Pan on the map");
        } else {
            FlurryAgent.logEvent(FLURRY_PAN_MAP);
        }
		scrollX = (int)(-arg2); //we get the scroll values
        scrollY = (int)(-arg3);
        setPartialIncrementForTransformation(scrollX, scrollY, (float)multiTouchScale);
		return true; 
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	private Handler mHandler;
	protected Point tmpPoint;

	public void toogleStaticTransformation(boolean toogle) {
        setStaticTransformationsEnabled(true);
    }
	
	/**
	 * updates the multitouch scale
	 * @return true if not exceed and updates, false otherwise
	 */
	protected boolean updateMultiTouchScale(float tmpMultiTouchScale) {
		boolean drawMulti = true;
        if (tmpMultiTouchScale * prevScaleToAdd != 1) {
        	if (tmpMultiTouchScale * prevScaleToAdd > 1) {
        		if (extents.metersPerPixel / (tmpMultiTouchScale * prevScaleToAdd) < minMPP) {

        			drawMulti = false;
    				prevScaleToAdd = 1;
        		}
        	} else if (tmpMultiTouchScale * prevScaleToAdd < 1) {
        		if ((extents.metersPerPixel / (tmpMultiTouchScale * prevScaleToAdd)) * 2 > extents.getMaxMpu()/osmFactor) {
        			
        			drawMulti = false;
        			prevScaleToAdd = 1;
        		}
        	}
        }
        return drawMulti;
			
	}

	protected NavGeoPoint firstPoint, secondPoint;
	protected Point firstScreen, secondScreen;
	protected Compass compass;
    /**
     * Every event cancels the pending invitation timer, feeds PinchZoom, goes to the sight overlay
     * when it is active on the main screen (one pointer touches it, more reset it) and is then
     * offered to the overlay view. A one-pointer ACTION_UP ends the gesture, two pointers drive
     * the pinch, and the method returns true unless the wind bar is in mode 1.
     */
    @Override
	public boolean onTouchEvent(MotionEvent e){
    	if (mInvitationTimerTask != null) {
			mInvitationTimerTask.cancel();
			mInvitationTimerTask = null;
		}
		mPinch.setCurrentMotionEvent(e);
		int c = mPinch.getPointerCount();
		boolean isSightOverlayEnabled = mNOverlayView.isSightOverlayEnabled();
		boolean skiRouteNotActive = true;
		if(mSightOverlay != null && !mNOverlayView.isBallonVisible() && mNOverlayView.isMainScreen() && isSightOverlayEnabled && skiRouteNotActive){

			if(c == 1) {
				mSightOverlay.onTouch(e);
			} else {
				mSightOverlay.reset();
			}
		}
		
		if(mBarController!= null && mBarController.getMode() == 1){
			return false;
		}
		
		PointF ret0 = null;
		PointF ret1 = null;
		PointF[] tmpar = mPinch.setPinchPoint();
        if( tmpar != null && tmpar.length > 1) {
        	ret0 = tmpar[0];
            ret1 = tmpar[1];
        }
            mNMapView.setTouched(true);
            if(!mNOverlayView.dispatchTouchEvent(e)){
                if (e.getAction() == MotionEvent.ACTION_UP ) { 
                	mNMapView.setTouched(false);
                }
            }

            /*
             * Releasing a single pointer ends the current gesture.
             */
            if (ret1 == null && (mPinch.getMultiTouch() || !detector.onTouchEvent(e)) && e.getAction() == MotionEvent.ACTION_UP) {
            	prevDist = 0;

                if (mOsmv != null) {
                    mOsmv.isPinching(false);
                }
                endAnimation();
                
                try {
    				NLocationManager loc = NLocationManager.getInstance();
    				if (loc.isEnabled() && loc.isAutoCenter()) {
    					Point gps = loc.getLastGpsPoint();
    					extents.MMToXy(gps, tmpPoint);
    					// x2/y2 are the fix's distance from the screen center; more than 50 px on
    					// either axis ends auto-centering as in zoomAtPoint.
    					int x2 = getWidth()/2 - tmpPoint.x;
    					int y2 = getHeight()/2 - tmpPoint.y;
        		        if (Math.abs(x2) > 50 || Math.abs(y2) > 50){
        		        	unregisterCompass();
        		        	if(!routeInConsole) {
        		        		loc.setAutoCenter(false);
        		        		locationButton.setChecked(false);
        		        		if(sightLocationButton != null)
        		        			sightLocationButton.setChecked(false);
        		        	}
        		        } 
    				} 
                } catch(Exception ex) {
                	ex.printStackTrace();
                }
            } else //multi touch! and we are moving the map
            if (ret1 != null) {
            	
            	disableRouteInConsoleOnControll();
            	
                mNMapView.setTouched(true);
                mPinch.setMultiTouch(true);
                
     			double x_ = ret0.x - ret1.x;
    			double y_ = ret0.y - ret1.y;
    			double dist = Math.sqrt(x_*x_ + y_*y_);
            	// The first two-pointer event only records the distance and sets the pivot to the
            	// midpoint. Later events scale by current distance over starting distance and pan
            	// by the midpoint's movement since the previous event: 200 px apart then 300 px
            	// gives 1.5, and a midpoint moving from (500,800) to (510,790) pans (10,-10).
            	if (prevDist == 0) {
            		prevDist = dist;
                	prevScaleToAdd = multiTouchScale;
            		centerTransformX = (ret1.x + ret0.x) / 2;
                    centerTransformY = (ret1.y + ret0.y) / 2;
				} else {
                    if (cdt != null) {
                        cdt.cancel();
                    }

                    float incX = 0, incY = 0;
                    if (middleTouch.x != 0) {
                        incX = ((ret1.x + ret0.x) / 2) - middleTouch.x;
                        incY = ((ret1.y + ret0.y) / 2) - middleTouch.y;
                    }
                    double currScale = dist / prevDist;
                    float tmpMultiTouchScale = (float)currScale * (float)prevScaleToAdd; //this value is the scale being processing

                    prevScaleToAdd = 1;

                    setPartialIncrementForTransformation(incX, incY, tmpMultiTouchScale);
                    if (mOsmv != null) {
                        mOsmv.isPinching(true);
                    }
                    invalidate();
				}
                // Updated on every pinch event, the first included, so the next event's pan is
                // relative to this one.
                middleTouch.x = (ret1.x+ret0.x)/2;
                middleTouch.y = (ret1.y+ret0.y)/2;
            }
    	return true;
    	
    }

	public void resetLocationButton() {
		unregisterCompass();
        locationButton.setChecked(false);
        if(sightLocationButton != null)
			sightLocationButton.setChecked(false);
	}
    

	/**
	 * Shared step for every pan and zoom. An out-of-limit scale keeps the previous
	 * multiTouchScale, but the pan still applies. NMapView.getRealScroll returns the partial
	 * scroll to use, and the cumulative totals grow by its change (partial 30 to 45 adds 15). It
	 * then rebuilds the OSM matrix, hands the overlay pushed plus the gesture transform, and sets
	 * animationGoing, which endAnimation clears.
	 */
	@SuppressLint("NewApi") 
	protected void setPartialIncrementForTransformation(float incX, float incY,
			float tmpMultiTouchScale) {
		mNOverlayView.animationGoing = true;
		if(updateMultiTouchScale(tmpMultiTouchScale)) multiTouchScale = tmpMultiTouchScale; //updates multiTouchscale; only if it does not exceed through max picthing out
		float[] res = mNMapView.getRealScroll(scrollPartialX+incX, scrollPartialY+incY, (float)multiTouchScale);

        scrollTranslX +=  res[0] - scrollPartialX;
        scrollTranslY += res[1] - scrollPartialY;
        scrollPartialX = res[0];
        scrollPartialY = res[1];

        if (displyManager == null) {
            displyManager = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        }
        
        int screenHeight = displyManager.getHeight(); // deprecated
        int osmHeight =  getHeight();
        
        int moveValue = screenHeight - osmHeight;
        
        Matrix osm = new Matrix(); //create a new matrix
        osm.setRotate(globalAzimuth, mNMapView.getWidth()/2, mNMapView.getHeight()/2 + moveValue);
                
        if(mOsmgv != null) {
            mOsmgv.setMatrix(getTranslationMatrix(-centerTransformX, -(centerTransformY+moveValue),
                        (float)(centerTransformX + scrollPartialX), (float)(centerTransformY + scrollPartialY+moveValue)));
            
            mOsmgv.getMatrix().preConcat(osm);
        }
        
        Matrix add = new Matrix(); //create a new matrix
        add.set(pushed); //import translation and rotation relative to earth WCS
        add.postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY,
                        (float)(centerTransformX + scrollPartialX), (float)(centerTransformY + scrollPartialY)));
        mNOverlayView.multiTouchEvent(scrollPartialX, scrollPartialY, multiTouchScale, centerTransformX, centerTransformY, add);
        mNMapView.invalidate();
	}

	/**
	 * Drops all gesture state and replaces pushed with a new matrix holding only the current
	 * compass rotation about the center.
	 */
	public void resetMultiTouchOffset() {
        scrollX = 0;
        scrollY = 0;
        prevDist = 0;
        scrollTranslX = 0;
        scrollTranslY = 0;
        middleTouch.x = 0;
        middleTouch.y = 0;
        multiTouchScale = 1;
        partialMultiScale = 1;
        prevScaleToAdd = 1;
        tmpMultiTouchScale = 1;
        centerTransformX = getWidth()/2;
        centerTransformY = getHeight()/2;
        pushed = new Matrix();
        pushed.setRotate(globalAzimuth, getWidth()/2, getHeight()/2);
    }

/**
 * Debounce: each call removes the pending refresh and posts it 2000 ms later, so a burst of
 * gestures produces one refresh.
 */
protected void doUgcUpdate() {
		mHandler.removeCallbacks(doUgcUpdate);
        mHandler.postDelayed(doUgcUpdate, 2000);
	}

    /**
     * Refreshes user-generated content only below 13 m/px and while the UGC_ON preference is true
     * (the default). Each loaded tile is applied through mHandler unless the manager is discarding
     * updates.
     */
    private class DoUgcUpdate implements Runnable {

		@Override
		public void run() {
			boolean ugc_on = mPreferences.getBoolean("UGC_ON", true);
			if (extents.metersPerPixel < 13 && ugc_on) {
				final NavManager navManager =
					BrinotorApplication.getAppConfig().getNavManager();
				navManager.syncActivateUgc(true);
				instance.refreshUGCData(extents, new OnRefreshUgcListener() {
					static final String TAG = "UGC";
					@Override
					public void onUGCTileLoaded(String path) {
						final String inPath = path;
						mHandler.post( new Runnable() {

							@Override
							public void run() {
								if (!instance.isDiscardingUpdate()) {
									Log.e(TAG, "in path is: "+ inPath);
									navManager.syncUpdateUgcTile(inPath);	
								}
							}
							
						});
						
					}
					@Override
					public void onUGCTileError(int tilex, int tiley, int errorCode) {
						Log.e(TAG, String.format("Errorcode: %d Coords: (%d,%d)", errorCode, tilex, tiley) );
					}
					@Override
					public void onUGCDataLoaded() {

					}
					@Override
					public void onUGCDataError(int errorCode) {
						
					}
					
				});
			}
		}
    	
    }
	public void setIsPlayback(boolean isPlayback) {
        this.isPlayback = isPlayback;
    }
	public void setCenter(Point currentPoint, boolean zoom) {
        setCenter(currentPoint, zoom, false);
    }


	public boolean checkifShouldZoom(Point p){
		return true;
	}

	/**
	 * Jumps without animation to the point at the given m/px. Auto-centering and the compass are
	 * switched off first, and any failure there, including a null manager, is only logged.
	 */
	public void setCenter(Point currentPoint, float metersPerPixel) {
		NLocationManager loc = null;
        try{
        	loc = NLocationManager.getInstance();}catch(Exception e){e.printStackTrace();}
        try{
        	loc.setAutoCenter(false);
        	locationButton.setChecked(false);
        	unregisterCompass();
        }catch(Exception e){e.printStackTrace();}
        mNMapView.setTouched(false);
        MapInfos m = mNMapView.getTmpExtents();
        mNMapView.setCenterZoomed(currentPoint, metersPerPixel);
        mNOverlayView.resetCenter(false, null, m);
        if(openStreetMapEnabled)
        	setOpenStreetMaps();
	}
	
	public void setCenter(Point currentPoint, boolean zoom, boolean force) {
        setCenter(currentPoint, zoom, force, false);
    }

    /**
     * With a route in the console this does nothing unless force is set. Without zoom it pans over
     * 200 ms (faster) or 500 ms; while auto-centering, a still-running animation wins and the call
     * returns. With zoom it switches off auto-centering and jumps at once. Either path then
     * requests tiles.
     */
    public void setCenter(Point currentPoint, boolean zoom, boolean force, boolean faster) {      
    	 if (!routeInConsole || force) {
    		NLocationManager loc = null;
            try{
            	loc = NLocationManager.getInstance();}catch(Exception e){e.printStackTrace();}
            AnimationSet a = null;
            if (!zoom) {

                if (cdt != null) {
                	if (loc != null && loc.isAutoCenter()) {
                		if (!((MapCountDownTimer) cdt).ended)

                			return;
                	}
                	((MapCountDownTimer) cdt).cancelEnding();
               }

                int d = 0, d2 = 0;
                int currLon = currentPoint.x - d;
                int baseLat = currentPoint.y + d2;
                int newX = (int) ((extents.getWest() - (currLon - (double)extents.mapSize * extents.metersPerPixel / 2)) / extents.metersPerPixel);
                int newY = -(int) ((extents.getNorth() - (baseLat + (double) extents.mapSize * extents.metersPerPixel / 2)) / extents.metersPerPixel);

               	// Targets within 5 px of the center on both axes are not animated; e.g. 500 m east
               	// of center at 10 m/px gives newX -50, which animates.
               	if (Math.abs(newX) < 5 && Math.abs(newY) < 5) {
               		return;
               	}

           		// Map pixels become screen pixels through maxSide/mapSize; base and target are
           		// equal, so only the pan animates.
           		ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale, (float) multiTouchScale, newX / (extents.mapSize / (float) extents.maxSide) , (float)newY / (extents.mapSize / (float) extents.maxSide));

               	if (faster) {
               		cdt = new MapCountDownTimer(200, 50, zu);
               	} else {
               		cdt = new MapCountDownTimer(500, 50, zu);
               	}
               	((MapCountDownTimer) cdt).startMapCountDownTimer();

                } else {

                    try{loc.setAutoCenter(false);locationButton.setChecked(false);
                	        	
                	unregisterCompass();
            }catch(Exception e){e.printStackTrace();}
                    MapInfos m = mNMapView.getTmpExtents();

                mNMapView.setCenterZoomed(currentPoint);
            
            mNOverlayView.resetCenter(!zoom, a, m);
            if(openStreetMapEnabled)
            	setOpenStreetMaps();
        }
            autoDownloadTiles();
    }
    }

    /**
     * Recenters without zoom or animation and turns auto-centering off first.
     */
    public void setCenterNA(Point currentPoint) {

        try{NLocationManager.getInstance().setAutoCenter(false);locationButton.setChecked(false);
        	
        }catch(Exception e){e.printStackTrace();}
        
        AnimationSet as = null;
        MapInfos m = null;
        mNMapView.setCenterNotZoomed(currentPoint);
        mNOverlayView.resetCenter(false, as, m);
        if(openStreetMapEnabled)
        	setOpenStreetMaps();
    }       
    /**
     * Applies the given m/px around the current center, with no animation.
     */
    public void setCenter(double mpp) {
    	mNMapView.setCenterZoomed(mpp);
        mNOverlayView.resetCenter(false, null, null);
        if(openStreetMapEnabled)
        	setOpenStreetMaps();
    }
	
    public NOverlayView getOverlayView() {
		return mNOverlayView;
	}
    
    public void setDistance(View bearing) {
    	dist = bearing;
	}

	public void setRoute(Route route2) {
		route = route2;
	}

	public void toggleRoute() {
		routeEditing = !routeEditing;
	}

	public void setExtents(MapInfos extents) {
		this.extents = extents;
	}

	public void setTrack(TrackItem activeT) {
		track = activeT;
	}

	public void setUndoButton(Button undo) {
		undoB = undo;
	}

	public void setRouteLayout(ViewGroup routeL) {
		routeLay = routeL;
	}

	public void setRouteDistance(TextView routeL) {
		routeD = routeL;
	}

	public void setBearing(View bearing) {
		this.bearing = bearing;
	}

	public void setScaleLine(View scaleLine) {
		this.scaleLine = scaleLine;
	}

	public void setScaleText(View scaleText) {
		this.scaleText = scaleText;
	}

	public void setSpeedText(TextView speedText) {
		this.speedText = speedText;
	}

	public void setLocationButton(CompoundButton locationButton) {
		this.locationButton = locationButton;
	}

	public void refreshMap() {
		mNMapView.refreshMap();
		mNOverlayView.setViewsInPosition();
	}
	
	public void setKey(String[] key){
		this.key = key;
	}
	
	public String[] getKey(){
		return key;
	}

	public void setMapView(NMapView mapView) {
		mNMapView = mapView;
	}

	public MapInfos getMapInfos() {
		return extents;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
        if(openStreetMapEnabled)
        	setOpenStreetMaps();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	//Tile Service Management Code
	
    public void setTileManager(NavTileManager tileMan) {
        tilesService = tileMan;
        if(tilesService != null) tilesService.addListener(tileManagerListener);
    }
    
    public void unsetTileManager(){
    	if(tilesService != null) tilesService.removeListener(tileManagerListener);
    	tilesService = null;
    }

    public void setSight(CompoundButton sightLocationButton, View scaleLine) {
		this.sightLocationButton = sightLocationButton;
		this.scaleSightsLine = scaleLine;
		
	}
    
    @Override
    public void getValues(float[] values){
    }
    
	public MODE getCurrentMode() {
		return currentMode;
	}
	
	/**
	 * Area selection for a manual download. It clears netErrorShown so dialogs can appear again,
	 * hides the toolbar and progress panels, shows Download and Cancel, and puts the overlay's
	 * single-app view in install selection.
	 */
	public void setSelectDownloadAreaMode(final boolean firstStart){
		currentMode = MODE.SELECT_DOWNLOAD_AREA;
		if (onModeChangedListener != null) onModeChangedListener.onModeChanged(currentMode);
		netErrorShown = false;
		Button download = (Button) singleAppLayout.findViewById(R.id.downloadId);
		Button cancel = (Button) singleAppLayout.findViewById(R.id.cancelId);
        
        
        singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(View.INVISIBLE);
        singleAppLayout.findViewById(R.id.mainDownloadBarBM2LinearLayout).setVisibility(View.INVISIBLE);
        
        
        Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
        Utils.setViewVisibility(owner, R.id.camera, View.INVISIBLE);
        Utils.setViewVisibility(owner, R.id.trackButton, View.INVISIBLE);
        Utils.setViewVisibility(owner, R.id.routeButton, View.INVISIBLE);
        Utils.setViewVisibility(owner, R.id.settingsButton, View.GONE);
        Utils.setViewVisibility(owner, R.id.areaHintTextContainer, View.INVISIBLE);
        Utils.setViewVisibility(owner, R.id.distanceButton, View.GONE);
        Utils.setViewVisibility(owner, R.id.chart_selector_button, View.GONE);
        singleAppLayout.setVisibility(View.VISIBLE);
        download.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);
        mNOverlayView.enableSingleAppView();
        mNOverlayView.mSingleAppMainView.setInstallMode();
        
        
        download.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(firstStart) {
					FlurryAgent.logEvent(FlurryStrings.FLURRY_FIRST_DOWNLOAD_PRESSED);
					Log.i("FlurryAgent", FlurryStrings.FLURRY_FIRST_DOWNLOAD_PRESSED);
				}
					
				mNOverlayView.disableSingleAppView();
    			setDownloadInstallMode();
				// A result of 22 goes to the sonar listener instead of the attention broadcast.
				int ret = startGetTilesThread();
				
				if(firstNPlusMapDownload) 
					showLoginDialogNPlusFirstDownload();
				
				if(ret == 22) {
	                if(onSonarChartsRegionsHandlingListener!=null)
	                    onSonarChartsRegionsHandlingListener.handleNoMapAvailable();
	            } else {
	            	broadcastChanges();
	            }

				if (!isInsideS57()) {
					Utils.setViewVisibility(owner, R.id.chart_selector_button, View.GONE);
				}
			}
        	
        });
        
        cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Cancel still creates the first-start marker and broadcasts, so the first-start
				// flow counts as done.
				setNormalMode();
				firstStartChecks();
				broadcastChanges();
				if(firstNPlusMapDownload) 
					showLoginDialogNPlusFirstDownload();
			}
        	
        });
	}
	
	/**
	 * Same selection flow for deleting maps; Download opens the uninstall confirmation instead of
	 * starting a request.
	 */
	public void setSelectUninstallAreaMode(){
		currentMode = MODE.SELECT_UNINSTALL_AREA;
		if (onModeChangedListener != null) onModeChangedListener.onModeChanged(currentMode);
		netErrorShown = false;
		Button download = (Button) singleAppLayout.findViewById(R.id.downloadId);
		Button cancel = (Button) singleAppLayout.findViewById(R.id.cancelId);
        
		
        singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(View.INVISIBLE);
        
        Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
        Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
        Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
        Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
        singleAppLayout.setVisibility(View.VISIBLE);
        download.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);
        mNOverlayView.enableSingleAppView();
        mNOverlayView.mSingleAppMainView.setUninstallMode();
        
        download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		showUninstallDialog();
			}
		});
        cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setNormalMode();
			}
        	
        });
	}
	
	/**
	 * This method handle logins triggered by first download of nplus chart
	 */
	
	public void showLoginDialogNPlusFirstDownload() {
					
		 if(!AccountRequests.isUserRegistered()){
		AccountRequests accountRequest = null;
		 if (owner instanceof MainActivity) {
			 accountRequest = ((MainActivity)owner).getBase().getAccountRequest();
		 } else if (owner instanceof GoogleMapsMainActivity) {
			 accountRequest = ((GoogleMapsMainActivity)owner).getBase().getAccountRequest();
		 }
		 if (accountRequest != null) {
			 final View.OnClickListener skipListener = new View.OnClickListener() {
				@Override
				 public void onClick(View v) {
					final AlertDialog.Builder loginWarning = new AlertDialog.Builder(getContext());
					loginWarning.setMessage(R.string.recommend_account);
					loginWarning.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					   public void onClick(DialogInterface dialog, int which) {
					      dialog.dismiss();
					   }
					});
					loginWarning.show();
			     }
					
			 };
				final AccountRequests finalAccountRequests = accountRequest;
				
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finalAccountRequests.showBrinotorAccountDialog(skipListener, 0, 0);
						firstNPlusMapDownload = false;
					}
				}, 1000);
		 }
        
    }
}

	/**
	 * Shows the progress panel with the cancel-download listener, hides Download and Cancel, shows
	 * the requesting text and restores the toolbar.
	 */
	public void setDownloadInstallMode() {
		currentMode = MODE.DOWNLOAD_INSTALL;
		if (onModeChangedListener != null) onModeChangedListener.onModeChanged(currentMode);
		Button download = (Button) singleAppLayout.findViewById(R.id.downloadId);
		Button cancel = (Button) singleAppLayout.findViewById(R.id.cancelId);
        singleAppLayout.setVisibility(View.VISIBLE);
		singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(View.VISIBLE);
		ImageButton cancelDownload = (ImageButton) singleAppLayout.findViewById(R.id.cancelDownload);
        cancelDownload.setOnClickListener(cancelDownloadListener);
        download.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        setDownloadProgress(-1, 0);
        
        enableMainUIComponents();
	}
	
	/**
	 * onReportProgress(0, 0) clears the bar and sets the text to 0.00 / 0.00MB.
	 */
	public void setNormalMode() {
		currentMode = MODE.NORMAL_MODE;
		if (onModeChangedListener != null) onModeChangedListener.onModeChanged(currentMode);
		singleAppLayout.setVisibility(View.GONE);
		Utils.setViewVisibility(owner, R.id.areaHintTextContainer, View.INVISIBLE);
		onReportProgress(0, 0);
		mNOverlayView.disableSingleAppView();
		enableMainUIComponents();
	}

	private void broadcastChanges() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(owner);
        if (localBroadcastManager != null) {
            Intent attentionIntent = new Intent("handle_attention");
            localBroadcastManager.sendBroadcast(attentionIntent);
        }
	}
	
	
        //SKI SECTION CODE
	    
	   public void manageSkiPinRequests(){
	    	int x = extents.getEast()+(extents.getWest() - extents.getEast())/2;
	    	int y = extents.getSouth()+(extents.getNorth() - extents.getSouth())/2;
	    	
	    	manageSkiPinRequests(x,y);
	    }
	    
	    /**
	     * Zooms the map to a fixed m/px, then after 500 ms asks for resorts around (x, y); nothing
	     * is requested until startSKIPinThread has created the handler.
	     */
	    public void manageSkiPinRequests(int x,int y){
	    	mNMapView.setCenterZoomed(501.0);
	        if(skiHandler != null){
	        	skiRunnable.setCoord(x, y);
	        	skiHandler.postDelayed(skiRunnable, 500);
	        }
	    }
	    
	    /**
	     * Safe to call repeatedly: the handler and the weather thread are created only when
	     * missing.
	     */
	    public void startSKIPinThread(){
	    	if(skiHandler == null){
	    		skiHandler = new Handler();
	    	}
	    	
	    	if(getWeatherInfoThread == null){
	    		getWeatherInfoThread = new GetWeatherInfoThread();
	    		getWeatherInfoThread.start();
	    	}
	    }
	    
	    public void stopSKIPinThread(){
	    	
	    	// we wish to the thread to be garbage collected
	    	if(getWeatherInfoThread != null)
	    		getWeatherInfoThread.stopThread();
	    	
	    	// A pin request still pending is dropped along with the thread.
	    	if(skiHandler != null)
	    		skiHandler.removeCallbacks(skiRunnable);
	    	
	    	getWeatherInfoThread = null;
	    	skiHandler = null;
	    }
	    
	    /**
	     * Converts the stored coordinates to latitude and longitude and queues a weather request,
	     * only while the weather thread exists.
	     */
	    private class SKIRunnable implements Runnable{
	    	public void setCoord(int x,int y) {
	    		skiPinX = x;
	    		skiPinY = y;
	    	}

			@Override
			public void run() {
				WeatherRequests req = new WeatherRequests();
				Point point = new Point(skiPinX, skiPinY);
				
				Location loc = NavManager.mMtoLatLong(point);
				
				req.setCoord(loc.getLatitude(), loc.getLongitude(), weatherlistener);
				if(getWeatherInfoThread != null)
					getWeatherInfoThread.addRequest(req);
			}
	    	
	    }

	/**
	 * Before layout (width 0) it retries every 100 ms. Otherwise the zoom is the larger of
	 * deltaX/(width/3) and deltaY/(height/3), using integer thirds: on 1080x1800, deltas 720 and
	 * 300 give 2 and 0.5, so 2.
	 */
	public void setCenterForAutozoom(final AutoZoomInfo point, final boolean force, final float deltaX, final float deltaY) {
        if (getWidth() == 0) {
            mHandler.postDelayed(new Runnable() {

                public void run() {
                    setCenterForAutozoom(point, force, deltaX, deltaY);
                }
            }, 100);
        } else {
            float corrDeltaX = deltaX / (getWidth() / 3);
            float corrDeltaY = deltaY / (getHeight() / 3);
            point.zoom = (corrDeltaX > corrDeltaY) ? corrDeltaX : corrDeltaY;
            setCenterForAutozoom(point, force, 0);
        }
	}
  
    /**
     * A zoom of 0 or less is ignored, and the call returns while an animation is still running.
     * The compass is dropped, and auto-centering too unless a route is in the console; a zoom
     * below 0.74 counts as 1.
     */
    public void setCenterForAutozoom(final AutoZoomInfo point, final boolean force, int yOffset) {
		if(point.zoom <= 0) return;
        if (cdt != null) {
	    	if (!((MapCountDownTimer) cdt).ended)
	    	return;
        }
        unregisterCompass();
        if(!routeInConsole) {
        try{
        	NLocationManager.getInstance().setAutoCenter(false);
        }catch (Exception e) {
			e.printStackTrace();
		}
        locationButton.setChecked(false);
        if(sightLocationButton != null)
			sightLocationButton.setChecked(false);
        }

            float density = this.getContext().getResources().getDisplayMetrics().density;

            int currLon2 = extents.getEast() + (extents.getWest() - extents.getEast()) / 2;            
            int baseLat2 = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
            int currLon = point.p.x;
            int baseLat = point.p.y;
            float scale = 1;
            if (point.zoom < 0.74) {
            	scale = 1;
            } else {
            	scale = point.zoom;
            }
            // yOffset is scaled by the zoom, then scale is reused to hold metersPerPixel / zoom;
            // newX/newY are the target's offset from the center in map pixels, as in setCenter.
            baseLat = (int) (baseLat + yOffset * scale);
            
            scale = (float)(extents.metersPerPixel / scale);
           
            double newY = -((double)extents.getNorth() - (baseLat + (double) extents.mapSize * extents.metersPerPixel / 2)) / extents.metersPerPixel;
            double newX = currLon - (double)extents.mapSize * extents.metersPerPixel / 2;
            newX = (double)extents.getWest() - newX;
            newX = newX / extents.metersPerPixel;
            // Without force, the result applies at once and only when the pan changes by more than
            // 2 px or the scale by more than 0.01 from the last applied values; with force it
            // animates over 400 ms in 40 ms steps.
            if (!force) {
            	if (Math.abs(tmpX - newX) > 2 || Math.abs(tmpY - newY) > 2 || Math.abs(scale - tmpazScale) > 0.01) {
            		mNMapView.setTouched(true);
                    setPartialIncrementForTransformation((float)newX, (float)newY, scale);
                    endAnimation();
                    tmpX = (float)newX;
            		tmpY = (float)newY;
            		tmpazScale = scale;
            		
            	}
            } else {

                	ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale, (float) multiTouchScale * scale, (float) (newX / (extents.mapSize / (float) extents.maxSide) * scale ) , (float)(newY / (extents.mapSize / (float) extents.maxSide) * scale));
                	
                    cdt = new MapCountDownTimer(400, 40, zu);
                    ((MapCountDownTimer) cdt).startMapCountDownTimer();
            }
            
    	}
    
    /**
     * Last values applied by the non-forced autozoom path, starting at 0.
     */
    float tmpX, tmpY, tmpazScale;
    
    /**
     * Leaving console mode also stops the autozoom loop.
     */
    public void setRouteInConsole(boolean routeInConsole){
    	this.routeInConsole = routeInConsole;
        if(!routeInConsole)
            autoZoomHandler.removeCallbacks(GetNewAutozoomValues);
    }
  
    public void disableAutozoom(){
        if(autoZoomHandler != null) 
            autoZoomHandler.removeCallbacks(GetNewAutozoomValues);
    }
    /**
     * Restarts the autozoom loop 20 ms later so it follows the reversed route.
     */
    public void reverseRoute(){
        if(autoZoomHandler != null){
        	autoZoomHandler.removeCallbacks(GetNewAutozoomValues);
        	autoZoomHandler.postDelayed(GetNewAutozoomValues, 20);
        }
        mNOverlayView.reverseRoute();
    }
    
    /**
     * Offered when the autozoom loop reports exit. Reverse restarts the loop; OK ends console
     * guidance, removes the active route, saves routeID -1 and resets the route button.
     */
    private void reverseRouteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getContext().getString(R.string.reverseroutemessage));
        builder.setPositiveButton(
            getContext().getString(R.string.reverseroutebutton),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    reverseRoute();
                }
            });
        builder.setNegativeButton(
            getContext().getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setRouteInConsole(false);
                	mNOverlayView.setRouteInConsole(false);
			        routeLay.setVisibility(View.GONE);
                    mNOverlayView.removeActiveRoute();
                    if(route!=null){
                        route.dbId = -1;
                        route = null;
                    }
                    SavedData savedData = new SavedData("Marine_Europe");
                    savedData.routeID = -1;
			        savedData.doSave();
					ImageButton rounteB = (ImageButton)((Activity)getContext()).findViewById(R.id.routeButton);
				    rounteB.setImageState(new int[] {android.R.attr.state_first}, true);
					rounteB.setSelected(false);
                    
                }
            });
        if(!((Activity)getContext()).isFinishing())
        builder.show();
    }
    
    /**
     * Stores the parameters and restarts the loop 20 ms later, replacing any pending run.
     */
    public void autozoom(int offset, boolean force, boolean withAnimation){
        horizontalOffset = offset;
        this.force = force;
        this.withAnimation = withAnimation;
        viewWidth = mNOverlayView.getWidth();
        viewHeigth = mNOverlayView.getHeight();
        autoZoomHandler.removeCallbacks(GetNewAutozoomValues);
        autoZoomHandler.postDelayed(GetNewAutozoomValues, 20);
    }
    
    int horizontalOffset;
    int viewWidth;
    int viewHeigth;
    float autozoompu;
    int currentWpX;
    int currentWpY;
    float mpu;
    float lastmpu;
    int gpsX = -1;
    int gpsY = -1;
    int lastMpu;
    
    public void cancelCurrentAnimation() {
        if (cdt != null) {
            ((MapCountDownTimer) cdt).cancelEnding();
        }
    }
    
    public void setCoordinates(Point point, int angle, float width, float height) {
		cancelCurrentAnimation();
		endAnimation();
	}
    
    NavAutoZoom autozoom = new NavAutoZoom();
    protected boolean nofixalreadyshown = false;
   
    /**
     * Autozoom loop. It asks the overlay for the GPS and target positions, stopping if none, and
     * fits both into the free screen area with NavAutoZoom. It centers between them through
     * setCenterForAutozoom and reposts itself every 20 ms until the info reports exit.
     */
    private final Runnable GetNewAutozoomValues = new Runnable() {
        public void run() {
        	// mapSize / maxSide converts NavAutoZoom's scale into the zoom factor stored in
        	// tmpInfo.zoom.
        	double scaleFactorP = (double) extents.mapSize / (double) extents.maxSide;
            AutoZoomInfo tmpInfo = mNOverlayView.collectInfoForAutozoom(force);
            if(tmpInfo == null) return;
        	//get linguetta height
            if (linguettaHeight <= 0) {
            	// Layout heights are measured once and cached while positive; per the note below,
            	// footerHeight must be reset to -1 when the footer moves.
            	linguettaHeight = ((Activity)getContext()).findViewById(R.id.linguettaBox).getHeight();
            }
        	
        	//get footer height and offset
        	if(footerHeight <= 0){
                View footer = ((Activity)getContext()).findViewById(R.id.scaleLayout);
                int footerTop = footer.getTop();
                footerHeight = mNOverlayView.getHeight() - footerTop;
        	}
        	
        	//get infoBox height and offset
        	if (infoBoxHeigth <= 0) {
        		infoBoxHeigth = ((Activity)getContext()).findViewById(R.id.routeInfoBox).getHeight();
        	}
        	
            // Free area, e.g. overlay 1080x1776, offset 0, threshold 110, footer 100 and linguetta
            // 150 give 970 x 1416; the info box height is subtracted as well while the console
            // route is down.
            viewWidth = mNOverlayView.getWidth() - horizontalOffset - (int)threshold;
            viewHeigth = mNOverlayView.getHeight() - footerHeight - linguettaHeight - (int)threshold;
            
            if (mNOverlayView.isRouteInConsoleDown()) {
            	viewHeigth = viewHeigth - infoBoxHeigth;
            }
            
            currentWpX = tmpInfo.targetMM.x;
            currentWpY = tmpInfo.targetMM.y;
            gpsX = tmpInfo.gpsMM.x;
            gpsY = tmpInfo.gpsMM.y;
            
            firstPoint.setCoords(gpsX, gpsY);
            secondPoint.setCoords(currentWpX, currentWpY);
            firstScreen.set(tmpInfo.gpsScreen.x, tmpInfo.gpsScreen.y);
            secondScreen.set(tmpInfo.targetScreen.x, tmpInfo.targetScreen.y);
                        
            autozoom.setAutoZoomBounds(viewWidth, viewHeigth); //neded to take into account footer and linguetta
            autozoom.findBestZoomScaleWithPoints(firstPoint, firstScreen, secondPoint, secondScreen);
            autozoompu = (float) autozoom.getZoomScale();
                        
                        
            // Midpoint of the fix and the waypoint per axis, e.g. 1000 and 3000 give 2000.
            int newTargetX = ((Math.max(currentWpX, gpsX)-Math.min(currentWpX, gpsX))/2)+Math.min(currentWpX, gpsX);
            int newTargetY = ((Math.max(currentWpY, gpsY)-Math.min(currentWpY, gpsY))/2)+Math.min(currentWpY, gpsY);
            
            tmpInfo.zoom = (float) (autozoompu / scaleFactorP);

            if (mNOverlayView.isRouteInConsoleDown()) {
            	// The target shifts by scrollTreshold scaled by the zoom, e.g. 48 x 2 = 96.
            	int impact = (int) (scrollTreshold * tmpInfo.zoom);
            	newTargetY += impact;
            }

            
            destAutozoom.set(newTargetX, newTargetY);
            
            tmpInfo.p = destAutozoom;
            setCenterForAutozoom(tmpInfo, withAnimation, 0);

            // On exit the loop stops; the reverse-route dialog appears only when this run was not
            // animated.
            if(!tmpInfo.exit){
            	autoZoomHandler.postDelayed(GetNewAutozoomValues, 20);
            }
            else if(!withAnimation) {// exit from the while
            	autoZoomHandler.removeCallbacks(GetNewAutozoomValues);
            	reverseRouteDialog();
            	
            }
            // force and withAnimation apply to a single run only.
            force = false;
            withAnimation = false;


        }
    };
    
    float threshold, scrollTreshold;
    
	 Point destAutozoom = new Point();
	 
	 // IMPORTANT:
	 // If there are methods which change footer height or position they have to set footerHeight to -1
	 // in order for it to be retrieved at the next run of auto zoom
	 
	 int linguettaHeight = -1;
    int footerHeight = -1;
    /**
     * Starts at 0, so the first run measures it.
     */
    int infoBoxHeigth = 0;
    
    private final Handler autoZoomHandler = new Handler();
    
    /**
     * Lower m/px limit for pinch zoom-in in updateMultiTouchScale; setMinMPP changes it.
     */
    protected double minMPP = 0.74;
	private SharedPreferences mPreferences;
	float scaleScreen;

    public double getMinMPP() {
    	return minMPP;
    }
	
	public void setMinMPP(double minMPP) {
		this.minMPP = minMPP;
	}
    
    /**
     * Region list from the regions filter for the center of the visible extents.
     */
    public Vector<String> getRegionListForPoint(){
    	NavRegionsFilter regionsFilter = BrinotorApplication.getNavRegionsFilter();
        MercatorPoint tmpLat = new MercatorPoint();
        tmpLat.x = extents.getCenterX();
    	tmpLat.y = extents.getCenterY();
    	return regionsFilter.getRegionListForPoint(tmpLat, 1);
    }


	
    /**
     * Tests the visible rectangle from west/south to east/north against the regions filter with
     * argument 2.
     */
    public boolean isInsideS57(){ 
    	NavRegionsFilter regionsFilter = BrinotorApplication.getNavRegionsFilter();
        MercatorPoint tmpMinPoint; 
        MercatorPoint tmpMaxPoint;// get the extent and project them on the map
        
        tmpMinPoint = new MercatorPoint();
        tmpMaxPoint = new MercatorPoint();
        tmpMinPoint.x = extents.getWest();
        tmpMinPoint.y = extents.getSouth();
        tmpMaxPoint.x = extents.getEast();
        tmpMaxPoint.y = extents.getNorth();
        MercatorRect MainRect = new MercatorRect(tmpMinPoint, tmpMaxPoint);

    	return regionsFilter.checkRectWithSet(MainRect, 2);
    }
    
    /**
     * Runs only when the chart is not purchased for the center's regions. For each region it adds
     * the first CHART product matching it, plus that product's list index, so a region contributes
     * at most one product.
     */
    private void retrieveProductsToShowInInvitation(Vector<InAppBillingProduct> billingProductVec,Vector<Integer> hacksVec){
    	Vector<String> regions = new Vector<String>();

    	Vector<String> tmpRegions = getRegionListForPoint();

    	if(!InAppProductsManager.getInstance().isChartPurchasedForRegions(tmpRegions)){
    	
	        HashMap<String, Vector<InAppBillingProduct>> productsMap = InAppProductsManager
	        .getProductsMap();
	        Vector<InAppBillingProduct> products = new Vector<InAppBillingProduct>();
	        if (productsMap != null)
	        {
	            products = productsMap.get("CHART");
	        }
	        int a, b;
	        for (a = 0; a < tmpRegions.size(); a++)
	        {
	            for (b = 0; b < products.size(); b++){
	                InAppBillingProduct tmpProd = products.elementAt(b);
	                if (tmpProd.isForRegion(tmpRegions.elementAt(a)))
	                {
	                	billingProductVec.add(tmpProd);
	                	// index to disambiguate the products
	                	hacksVec.add(b);
	                	break;
	                }
	            }
	        }
    	}
    }
    
    // Return if previous invitation has the same products of actual invitation
    private boolean checkForSameInvitation(Vector<InAppBillingProduct> billingProductVec) {
    	boolean ret = false;
    	int c = 0, t = billingProductVec.size();
    	if(mLatestRegionShown.size() != t)
    		ret = false;
    	else {
    		// Check all the purchase product
			for (int a = 0; a < billingProductVec.size(); a++) {
				for (int b = 0; b < mLatestRegionShown.size(); b++) {
					// If it's the same region increase the value
					if (billingProductVec.elementAt(a).isForRegion(mLatestRegionShown.elementAt(b))) 
						c++;
				}
			}
			// Check if it's the same region we have exactly the same
			if (c == t)
				ret = true;
		}
    	return ret;
    }
    

    // Evaluate if invitation has to be shown or not.
    // If not unset variables
    private boolean updateInvitation(Vector<InAppBillingProduct> billingProductVec) {
    	boolean ret = false;
    	if(checkForSameInvitation(billingProductVec)) {
			ret = false;
		} else {
			ret = true;
			mLatestRegionShown.clear();
			for (int i = 0; i < billingProductVec.size(); i++) {
				String regionCode = billingProductVec.elementAt(i)
				.getmRegion_Code();
				mLatestRegionShown.add(regionCode);
			}
		}
    	return ret;
    }
    
    /**
     * Within the invitation zoom level, schedules newSingleAppInvitation after 500 ms on a new
     * Timer thread, keeping the task so touches and endAnimation can cancel it; coarser zoom
     * removes invitations at once.
     */
    private void invitationAction() {
	    if (extents.metersPerPixel <= INVITATION_ZOOM_LEVEL) {
	    	// We make a timer for showing up invitations
				mInvitationTimerTask = new TimerTask() {
	        		@Override
	        		public void run() {
	        			newSingleAppInvitation();
	        		}
	        	};
	        	Timer t = new Timer("Invitation initialization timer");
	        	t.schedule(mInvitationTimerTask, INVITATION_TIMER_DELAY);
	    } else {
	    	removeInvitationFromScreen();
	    }
    }
    
    /**
     * Also clears the history, so the same products are shown again next time. A reference is
     * dropped only when its view was attached.
     */
    private void removeInvitationFromScreen() {
    	ViewGroup tmpMainScreen = (ViewGroup) owner.findViewById(R.id.mainscreen);
    	mLatestRegionShown.clear();
        if(invitation1 != null) {
            if (invitation1.getView().getParent() != null) {
                tmpMainScreen.removeView(invitation1.getView());
                invitation1 = null;
            }
        }
        if(invitation2 != null) {
            if (invitation2.getView().getParent() != null) {
                tmpMainScreen.removeView(invitation2.getView());
                invitation2 = null;
            }
        }
    }
    
/**
 * Width greater than height means landscape; a square screen counts as portrait.
 */
private boolean isOrientationPortrait(){
    	boolean isInPortrait = true;
    	DisplayMetrics metrics = owner.getResources().getDisplayMetrics();
    	int width = metrics.widthPixels;
    	int height = metrics.heightPixels;
        if (width > height) {
            isInPortrait = false;
        }

    	return isInPortrait;
    }
    
    /**
     * Outside preview, portrait shows or refreshes invitations and landscape removes them; the
     * sonar listener's onEndAnimation runs in both cases.
     */
    protected void invitationHandling() {
        if (!CommonBase.isPreview()) {
    		if(isOrientationPortrait()) {
    			invitationAction();
    		} else {
    			removeInvitationFromScreen();
    		}
        }
        if(onSonarChartsRegionsHandlingListener!=null){
            onSonarChartsRegionsHandlingListener.onEndAnimation();
        }

    }
    
    /**
     * Runs on the timer thread, so only the connectivity check happens here; view work is posted
     * to the UI thread, which checks the zoom level again since it may have changed during the
     * delay. Two or more products fill up to two invitation views, one product keeps only the
     * first view, and none removes both.
     */
    private void newSingleAppInvitation() {
    	if(ApplicationCommonCostants.isConnectionAlive) {
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	
            	final ViewGroup tmpMainScreen = (ViewGroup) owner.findViewById(R.id.mainscreen);

            if (extents.metersPerPixel <= INVITATION_ZOOM_LEVEL) {
			    final Vector<InAppBillingProduct> billingProductVec = new Vector<InAppBillingProduct>();
			    // Added to disambiguate product having same region code
			    final Vector<Integer> indexVec = new Vector<Integer>();
                // Get products for showing invitation
			    retrieveProductsToShowInInvitation(billingProductVec, indexVec);
			    if(updateInvitation(billingProductVec)) {
			    	// Remove invitations if no more products
			    	if(billingProductVec.size() == 0) {
			    		
			    		if(invitation1 != null) {
			    			if (invitation1.getView().getParent() != null) {
					               tmpMainScreen.removeView(invitation1.getView());
					               invitation1 = null;
					           }
			    		}
			    		if(invitation2 != null) {
			    			if (invitation2.getView().getParent() != null) {
					               tmpMainScreen.removeView(invitation2.getView());
					               invitation2 = null;
					           }
			    		}
			    		
			    	}
			    	
				    if (billingProductVec.size() > 1) {
				    	
					    InvitationView.OnInvitationClickListener invitationListener = new InvitationView.OnInvitationClickListener() {
							@Override
							public void onRemoveInvitation(InvitationView invitation, View view) {
								tmpMainScreen.removeView(view);
							}
				    		
				    	};
				    	
				    	if(invitation1 != null)
				    	{
				    		invitation1.setmProduct(billingProductVec.elementAt(0));
						    invitation1.setmProductIndex(indexVec.elementAt(0));
						    invitation1.refreshInvitationData();
				    	} else {
				    		invitation1 = new InvitationView(owner, invitationListener, billingProductVec.elementAt(0), indexVec.elementAt(0));
				    	}
				    	
				    	if(invitation2 != null)
				    	{
				    		invitation2.setmProduct(billingProductVec.elementAt(1));
						    invitation2.setmProductIndex(indexVec.elementAt(1));
						    invitation2.refreshInvitationData();
				    	} else {
				    		invitation2 = new InvitationView(owner, invitationListener, billingProductVec.elementAt(1), indexVec.elementAt(1));
				    	}
				    	
				    	// The parent checks keep reused views from being added twice.
				    	if(invitation1.getView().getParent() == null) 
				    		tmpMainScreen.addView(invitation1.getView(), 0);
				    	if(invitation2.getView().getParent() == null) 
				    		tmpMainScreen.addView(invitation2.getView(), 0);
				    	
				    	
				    } else if (billingProductVec.size() > 0) {
			    	// Show only one popup
			    	InvitationView.OnInvitationClickListener invitationListener = new InvitationView.OnInvitationClickListener() {
						@Override
						public void onRemoveInvitation(InvitationView invitation, View view) {
							tmpMainScreen.removeView(view);
						}
			    		
			    	};
			    	if(invitation2 != null) {
			    		if (invitation2.getView().getParent() != null) {
				               tmpMainScreen.removeView(invitation2.getView());
				               invitation2 = null;
				        } else { 
				        	invitation2 = null;
				        }
			    	}
			    	
			    	if(invitation1 != null) {
			    		invitation1.setmProduct(billingProductVec.elementAt(0));
			    		invitation1.setmProductIndex(indexVec.elementAt(0));
			    		invitation1.refreshInvitationData();
			    	} else { 
			    		invitation1 = new InvitationView(owner, invitationListener, billingProductVec.elementAt(0), indexVec.elementAt(0));
			    		// The parent check below then skips the just-added view.
			    		tmpMainScreen.addView(invitation1.getView(),0);
			    	}
			    	
			    	if(invitation1.getView().getParent() == null)
			    		tmpMainScreen.addView(invitation1.getView(), 0);
			    }
			    }
		    }
            	
            } 
        });
    	}
    }
    
    /**
     * Two thirds of the screen width in portrait and half in landscape, e.g. 1080 px gives 720 in
     * portrait.
     */
    private int getInvitationWidthHD() {
    	int widthPixels = owner.getResources().getDisplayMetrics().widthPixels;
    	int invitationWidth;
    	if(isOrientationPortrait()) {
			invitationWidth = widthPixels * 2 / 3;
		} else {
			invitationWidth = widthPixels /2;
		}
    	return invitationWidth;
    	
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    private OnSonarChartsTilesAndRegionsHandling onSonarChartsRegionsHandlingListener;
	
	public enum MODE{SELECT_DOWNLOAD_AREA, SELECT_UNINSTALL_AREA, DOWNLOAD_INSTALL, NORMAL_MODE}
	
	private static final String FLURRY_MANUAL_DOWNLOAD_COMPLETE_TIME = "Tiles - Time to complete manual download";
	private static final String FLURRY_CAUSE_EXIT_DOWNLOAD = "Download canceled";
	private static final String FLURRY_HOW_MANY_INTERRUPTED_DOWNLOAD = "Tiles - How many download interruptions";
	private static final String FLURRY_CAUSE_GENERIC_ERROR = "Generic network error";
	private static final String FLURRY_CAUSE_GENERIC = "Generic error";

    /**
     * Asks before stopping; OK logs a canceled-download event and then stops.
     */
    private final View.OnClickListener cancelDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(null);
            builder.setMessage(R.string.stop_download);
            builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    logDownloadStoppedEvent(SingleAppConstants.DOWNLOAD_CANC);
                	stop();
                    dialog.dismiss();
                    
                }
            });
            builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
            
            
        }

        // Sets the interrupted flag, hides the panel, returns to normal mode, aborts requests and
        // creates the first-start marker; unlike hideDownloadInstallTileInterface it sends no
        // attention broadcast.
        private void stop() {
        	SingleAppConstants.isInterrupted = true;
            singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(View.GONE);
    		setNormalMode();
    		stopGetTilesThread();
    		firstStartChecks();
        }
    };

    public void setOnModeChangedListener(OnModeChange mModeChanged) {
        onModeChangedListener = mModeChanged;
    }
    public void setOnSonarChartsTilesAndRegionsHandling(OnSonarChartsTilesAndRegionsHandling listener) {
        onSonarChartsRegionsHandlingListener = listener;
    }

}
