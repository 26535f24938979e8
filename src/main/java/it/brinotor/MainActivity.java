/*
 * Hosts the main map screen for every overlay except Google, and forwards lifecycle, input and
 * menu callbacks to a CommonBase created in the constructor. After a sub-screen returns,
 * onActivityResult reads settings.mapOverlayV2. GOOGLE outside S57 mode hands over to the Google
 * counterpart chosen by getGoogleActivity and finishes; other values switch the OSM overlay on or
 * off in place. The changeOverlay flag set on handover stops onDestroy from tearing down the base.
 */
package it.brinotor;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import it.brinotor.map.NMainView;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

public class MainActivity extends NavActivity implements MainActivityInterface {

    /**
     * True once this activity has finished in order to hand over to the Google screen.
     */
    private boolean changeOverlay;
	Button undoB;
	
	protected CommonBase mBase;

    public MainActivity () {
    	super ();
        // Built before onCreate so that every delegating callback can use it, with this activity
        // as its host.
        mBase = new CommonBase(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mBase.onCreate(bundle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mBase.onConfigurationChanged(newConfig);
    }

    protected void onResume() {
        super.onResume();
        mBase.onResume();
    }

    protected void onPause() {
        mBase.onPause();
        super.onPause();
    }

	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		// The base sees each touch first; true from it consumes the event.
		if (!mBase.dispatchTouchEvent(ev))
			return super.dispatchTouchEvent(ev);
		else 
		    return true;
	}

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A request code of -1 skips the base's handling, but the overlay check below still runs.
    	if (requestCode!=-1) {
        mBase.onActivityResult(requestCode, resultCode,data );
    	}
        SettingsData settings = SettingsData.getInstance(this);
        Intent thisIntent = getIntent();
        // Defaults to empty so that a missing intent or action compares without error; only the
        // sight action skips the overlay logic entirely.
        String action = "";
        if(thisIntent!=null && thisIntent.getAction()!=null)
        	action = getIntent().getAction();
        if (!action.equalsIgnoreCase("it.brinotor.myinfo.SIGTH_ACTION")) {
	        if(settings.mapOverlayV2==MapOptionsWorker.MapOverlay.GOOGLE && !settings.selectedMap.isS57Mode()){
	            final Intent nextIntent = new Intent(getApplicationContext(), getGoogleActivity());
	            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	nextIntent.putExtra("WIND_OVERLAY", settings.windForecast);
	            startActivity(nextIntent);
	            changeOverlay = true;
	            finish();
	        } else {
	            // S57 mode turns OSM off whatever the overlay is: for example, GOOGLE with S57
	            // fails the first test and then this one, so disableOSM runs, just as it does for
	            // NONE.
	            if(settings.mapOverlayV2!=MapOptionsWorker.MapOverlay.NONE && !settings.selectedMap.isS57Mode()){ 
                    mBase.enableOSM(settings.mapOverlayV2.getOverlayCode());
                } else {
                	// disable the OSM overlay
                   	mBase.disableOSM();
	            }
	        }
        }
    }

    private Class<?> getGoogleActivity() {
        // Options screens map to the Google options variant, and everything else to
        // GoogleMapsMainActivity.
        return  ((this instanceof MapOptionsActivity) ? GoogleMapsMapOptionsActivity.class : GoogleMapsMainActivity.class);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return  mBase.onOptionsItemSelected(item);
    }

    protected void onSaveInstanceState(Bundle outState) {
    	mBase.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mBase.onRestoreInstanceState(savedInstanceState);
    }

    protected void onDestroy() {
        // Skipped on handover, so the base is not torn down when the Google screen replaces this
        // one.
        if (!changeOverlay) {
            mBase.onDestroy();
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mBase.onKeyDown(keyCode, event);
    }

	public boolean superOnKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	public CommonBase getBase() {
		return mBase;
	}
	
	public Class<? extends View> getMainViewCls() {
		return NMainView.class;
	}

	public void moveUgcObject(View v) {
		mBase.moveUgcObject(v);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		mBase.onNewIntent(intent);
	}

	public int getLayoutID() {
		return R.layout.mainscreen;
	}
}
