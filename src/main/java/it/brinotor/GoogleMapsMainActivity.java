/*
 * Hosts the main map screen when the Google map overlay is chosen, and forwards most lifecycle,
 * input and menu callbacks to a shared CommonBase built in the constructor. Startup can fail, or a
 * returning sub-screen can leave settings.mapOverlayV2 set to something other than Google. In
 * either case it starts the regular counterpart from getRegularActivity with
 * FLAG_ACTIVITY_CLEAR_TOP, sets changeOverlay and finishes. The changeOverlay flag later tells
 * onDestroy to skip the base's teardown. When enabled through setFreeGoogleMapsMemoryOnDestroy,
 * destruction also clears static state inside the maps library by reflection.
 */
package it.brinotor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.MapActivity;

import it.brinotor.common.Utils;
import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GoogleMapsMainActivity extends MapActivity implements MainActivityInterface {

    /**
     * Read only in onDestroy, where together with an SDK level of 8 or lower it selects the short
     * teardown path.
     */
    public boolean isMyInfo;
    private CommonBase mBase;
    /**
     * Set just before this activity finishes to hand over to the regular activity; onDestroy then
     * skips mBase.onDestroy.
     */
    private boolean changeOverlay;
    /**
     * Off by default, so freeGoogleMapsMemory does nothing unless
     * setFreeGoogleMapsMemoryOnDestroy(true) was called first.
     */
    private boolean freeGoogleMapsMemoryOnDestroy = false;

    public GoogleMapsMainActivity () {
        super();
        // The base is created here, before onCreate, so every delegating callback below can use
        // it; it receives this activity as its host.
        mBase = new CommonBase(this);
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The base gets the first look at each touch; when it reports the event handled, true is
        // returned and the map never sees it.
        if (!mBase.dispatchTouchEvent(ev))
            return super.dispatchTouchEvent(ev);
        else 
            return true;
    }

    private Class<?> getRegularActivity() {
        // The options variant maps to the plain options screen and everything else to
        // MainActivity, mirroring MainActivity.getGoogleActivity.
        return  ((this instanceof GoogleMapsMapOptionsActivity) ? MapOptionsActivity.class : MainActivity.class);       
    }

    @Override
    protected void onCreate(Bundle bundle) {
        
        try {
            super.onCreate(bundle);
            mBase.onCreate(bundle);
            
            SettingsData settings = SettingsData.getInstance(this);
            // Only the Google overlay is applied here: the overlay code is pushed into the view,
            // the view is switched to Google mode, and invalidate schedules a redraw.
            if(settings.mapOverlayV2==MapOptionsWorker.MapOverlay.GOOGLE){
                // The cast throws ClassCastException if the base's view is not a
                // GoogleMapsMainView, and the handler below turns that into the fallback.
                GoogleMapsMainView main = (GoogleMapsMainView) mBase.getMainView();
                main.setGoogleOverlay(settings.mapOverlayV2.getOverlayCode());
                main.setGoogle();
                main.invalidate();
            }
        } catch (NoClassDefFoundError e) {
            manageGoogleMapsException(e);
        } catch ( IllegalStateException e)
        {
            manageGoogleMapsException(e);
        } catch ( ClassCastException e)
        {
            manageGoogleMapsException(e);
        }
        
    }

    /**
     * Reports the failure, falls back to the regular activity and disables the map overlay.
     */
    private void manageGoogleMapsException(Throwable e) {
        Utils utils  = new Utils();
        // The throwable is handed to the Utils stack-trace reporting task before the screen is
        // swapped.
        utils.new SendStackTraceForIssue("ANDM-1980").execute(e);
        final Intent nextIntent = new Intent(this, getRegularActivity());
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(nextIntent);
        // Setting changeOverlay before finish keeps onDestroy from tearing down the base.
        changeOverlay = true;
        SettingsData settings = SettingsData.getInstance(this);
        // Persisting NONE means MainActivity.onActivityResult will no longer route back to the
        // Google screen; doSave stores the change.
        settings.mapOverlayV2 = MapOptionsWorker.MapOverlay.NONE;
        settings.doSave();
        finish();   
    }

    /**
     * Asks local receivers to show the attention notice.
     */
	private void broadcastChanges() {
		LocalBroadcastManager lbInstance = LocalBroadcastManager.getInstance(this);
		if (lbInstance != null) {
			Intent intent = new Intent ("handle_attention");
			intent.putExtra("shouldShowAttention", true);
			lbInstance.sendBroadcast(intent);
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mBase.onConfigurationChanged(newConfig);
    }

    protected void onResume() {
        super.onResume();
        mBase.onResume();
        BrinotorApplication.setRightScreenSaverStatus();
        BrinotorApplication app = ((BrinotorApplication)getApplication());
        // A background flag on the application triggers the attention broadcast; the transition
        // timer started in onPause is stopped either way.
        if(app.isBackgroundDetected){
        	broadcastChanges();
        }
        app.stopTransitionTimer();
    }

    protected void onPause() {
        // Pausing mirrors resuming: the base pauses before the framework, and the screen saver is
        // turned off before the transition timer starts.
        mBase.onPause();
        super.onPause();
        BrinotorApplication.setScreenSaver(false);
        BrinotorApplication app = ((BrinotorApplication)getApplication());
        app.startTransitionTimer();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mBase.onActivityResult(requestCode, resultCode,data );
        SettingsData settings = SettingsData.getInstance(this);
        // Any overlay other than GOOGLE means this screen is no longer the right host, for example
        // on returning from options with OSM chosen. The regular activity is started, the wind
        // forecast setting travels as WIND_OVERLAY, and this activity finishes.
        if(settings.mapOverlayV2!=MapOptionsWorker.MapOverlay.GOOGLE){
        	// we need to know if it is wind forecast active 
            Intent i = new Intent(getApplicationContext(), getRegularActivity());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("WIND_OVERLAY", settings.windForecast);
            startActivity(i);
            changeOverlay = true;
    		// save pending changes of the active route before leaving
            if (mBase.activeR!=null && mBase.activeR.isChanged()) {
            	mBase.activeR.commitOnDb(this);
            }
            finish();
        } else {
            // The overlay is still Google, so the possibly changed overlay code is reapplied and
            // the view redrawn, as in onCreate.
            GoogleMapsMainView main = (GoogleMapsMainView) mBase.getMainView();
            main.setGoogleOverlay(settings.mapOverlayV2.getOverlayCode());
            main.setGoogle();
            main.invalidate();
        }
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	return mBase.onOptionsItemSelected(item);
    }

    protected void onSaveInstanceState(Bundle outState) {
    	// The base writes its state before the framework saves the view hierarchy.
    	mBase.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }


    protected void onDestroy() {
        Log.w("GoogleMapsMainActivity", "onDestroy(), myinfo: " + isMyInfo);
        // On SDK level 8 or lower with isMyInfo set, only super.onStop runs, and mBase is dropped
        // without its own onDestroy or the reflective cleanup.
        if ((android.os.Build.VERSION.SDK_INT <= 8) && isMyInfo) {
            Log.i("GoogleMapsMainActivity", "Android version:" + android.os.Build.VERSION.SDK_INT);
            super.onStop();
            mBase = null;
        } else {  	
            // A handover to the regular activity leaves the base untouched; otherwise it is
            // destroyed and released. The library cleanup runs after super.onDestroy.
            if (!changeOverlay) {
                mBase.onDestroy();
                mBase = null;
            }
            super.onDestroy();
            freeGoogleMapsMemory();
        }
    }
    
    public void setFreeGoogleMapsMemoryOnDestroy(boolean bFree){
        freeGoogleMapsMemoryOnDestroy = bFree;
    }
    
    // Clears static references held by the Google Maps library through reflection.
    protected void freeGoogleMapsMemory() {
        // Each step below is independent: a missing class or field throws, the exception is
        // ignored, and the next step still runs. Most steps come in pairs, one for each package
        // name the maps library may use, the plain one and the android_maps_conflict_avoidance
        // one.
        if (freeGoogleMapsMemoryOnDestroy) {
            try {
                Class<?> Drd = Class.forName("com.google.googlenav.datarequest.DataRequestDispatcher");
                Field f = Drd.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (Exception e) {
            }
            try {
                Class<?> Drd = Class.forName("android_maps_conflict_avoidance.com.google.googlenav.datarequest.DataRequestDispatcher");
                Field f = Drd.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (Exception e) {
            }

            SettingsData settings = SettingsData.getInstance(this);
            // The tile repaint listener and the tile object cache are cleared only when Google is
            // no longer the overlay; the cache array itself stays, but every slot is nulled.
            if(settings.mapOverlayV2!=MapOptionsWorker.MapOverlay.GOOGLE){
                try{
                    Log.i("GoogleMapsMainActivity", "google map disabled");
                    Class<?> Drd = Class.forName("com.google.googlenav.map.MapTile");
                    Field f = Drd.getDeclaredField("repaintListener");
                    f.setAccessible(true);
                    f.set(null, null);
                }catch (Exception e) {}
                try{
                    Class<?> tileClass = Class.forName("com.google.googlenav.map.Tile");
                    Field fTileCache = tileClass.getDeclaredField("tileObjectCache");
                    fTileCache.setAccessible(true);
                    Object[] tileObjectCache = (Object[])fTileCache.get(null);
                    for(int i=0;i<tileObjectCache.length;i++) {
                        tileObjectCache[i] = null;
                    }
                } catch (Exception e) {}
            }
            
            try {
                Class<?> Drd = Class.forName("com.google.common.Log");
                Field f = Drd.getDeclaredField("logSaver");
                f.setAccessible(true);
                f.set(null, null);
            } catch (Exception e) {
            }

            try {
                Class<?> Drd = Class.forName("android_maps_conflict_avoidance.com.google.common.Log");
                Field f = Drd.getDeclaredField("logSaver");
                f.setAccessible(true);
                f.set(null, null);
            } catch (Exception e) {
            }

            try {
                // The audio service's stored context is replaced with the application context, so
                // the service no longer points at this activity.
                Class<?> AudioM = Class.forName("android.media.AudioManager");
                Field f = AudioM.getDeclaredField("mContext");
                f.setAccessible(true);
                f.set(this.getSystemService(Context.AUDIO_SERVICE),  this.getApplicationContext());
            } catch (Exception e) {}

            
            try {
                // setConfig receives a fresh AndroidConfig built on the application context,
                // replacing whatever config the library held.
                Class<?> configClass = Class.forName("com.google.common.Config");
                Method[] m = configClass.getDeclaredMethods();
                for (int i=0; i<m.length; i++) {
                }
                Method setC = configClass.getMethod("setConfig", Class.forName("com.google.common.Config"));
                Class<?> androidCClass = Class.forName("com.google.common.android.AndroidConfig");
                Constructor<?> constr = androidCClass.getConstructor(Class.forName("android.content.Context"));
                setC.invoke(null, constr.newInstance(this.getApplicationContext()));
            } catch (Exception e) {}
            
            try {
                Class<?> configClass = Class.forName("android_maps_conflict_avoidance.com.google.common.Config");
                Method[] m = configClass.getDeclaredMethods();
                for (int i=0; i<m.length; i++) {
                }
                Method setC = configClass.getMethod("setConfig", Class.forName("android_maps_conflict_avoidance.com.google.common.Config"));
                Class<?> androidCClass = Class.forName("android_maps_conflict_avoidance.com.google.common.android.AndroidConfig");
                Constructor<?> constr = androidCClass.getConstructor(Class.forName("android.content.Context"));
                setC.invoke(null, constr.newInstance(this.getApplicationContext()));
            } catch (Exception e) {}
            
            try {
                // MapActivity's private mConfig has its context field nulled first, then the field
                // itself is cleared; a null mConfig is left alone.
                Field mConfigField = MapActivity.class.getDeclaredField("mConfig");
                mConfigField.setAccessible(true);
                Object mConfig = mConfigField.get(this);
                if (mConfig != null ) {
                    Field mConfigContextField = mConfig.getClass().getDeclaredField("context");
                    mConfigContextField.setAccessible(true);
                    mConfigContextField.set(mConfig, null);
                    mConfigField.set(this, null);
                }
            } catch (Exception e) {}              
            
            // Collection and finalization are requested once all references are cut; both are only
            // hints to the runtime.
            System.gc();
            System.runFinalization();
        }
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Key presses go to the base; superOnKeyDown lets the base reach the default handling that
    	// this override hides.
    	return mBase.onKeyDown(keyCode, event);
	}

	protected boolean isRouteDisplayed() {
		// MapActivity requires this override; this screen reports that no route is displayed.
		return false;
	}
	
	public boolean superOnKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public CommonBase getBase() {
		return mBase;
	}

	public Class<? extends View> getMainViewCls() {
		// onCreate and onActivityResult cast the base's main view to this class.
		return GoogleMapsMainView.class;
	}

	public void moveUgcObject(View v) {
		mBase.moveUgcObject(v);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The base handles the new intent before the framework does.
		mBase.onNewIntent(intent);
		super.onNewIntent(intent);
	}

	public int getLayoutID() {
		return R.layout.mainscreen;
	}

}
