/*
 * Shows the map options screen on top of the Google Maps main activity and passes each lifecycle
 * step, click and child result to one MapOptionsWorker. The worker is built in the constructor
 * from getBase(), so it exists before onCreate runs.
 */
package it.brinotor.mapoptions;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.flurry.android.FlurryAgent;

import it.brinotor.CommonBase;
import it.brinotor.GoogleMapsMainActivity;

public class GoogleMapsMapOptionsActivity extends GoogleMapsMainActivity {
	private final String TAG = "MAPOPTIONSACTIVITY";
	private CommonBase mBase;
	private MapOptionsWorker mow;
    
    public GoogleMapsMapOptionsActivity(){
    	mBase = getBase();
    	mow = new MapOptionsWorker(mBase,this);
    }
    
	public int getLayoutID() {
		return mow.getLayoutID();
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The window feature is requested first, as Android requires before content is set; the
    	// worker's onPreCreate runs before the base creation and its onCreate after it.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        mow.onPreCreate();
        super.onCreate(savedInstanceState);
        mow.onCreate(savedInstanceState);
        setFreeGoogleMapsMemoryOnDestroy(false);
    	
    }

	public void onSaveInstanceState(Bundle outState) {
		mow.saveInstanceState(outState);
    }
	
	public void onTryAdvancedMapOptionsClick(View v){ 
		mow.onTryAdvancedMapOptionsClick(v);
	}

	public void onGetUnlimitedMapOptionsClick(View v){
		mow.onGetUnlimitedMapOptionsClick(v);
	}
	
	public void onGetBrinotorPlusButtonClick(View v) {
		Log.i(TAG, "onGetBrinotorPlusButtonClick()");
		FlurryAgent.logEvent("Menu Access Get Brinotor Plus");
		mow.openNavPlusProductDetails("npl2");
	}
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mow.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mow.onPause();
	}

	protected void onDestroy() {
		mow.onDestroy();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes to the worker's finish and true is returned, so the event is consumed and
			// super.onKeyDown is not called.
			mow.finish(true);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The child's result is passed on unchanged as this screen's result; for code 11010 the
		// screen also closes so that result reaches its own caller.
		setResult(resultCode, data);
		switch (resultCode) {
		case 11010:
			finish();
			break;
		}
    }
}
