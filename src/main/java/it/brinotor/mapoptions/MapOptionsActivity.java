/*
 * Same map options screen as the Google Maps variant, but on top of MainActivity. A
 * MapOptionsWorker built in the constructor receives each lifecycle step, click and back press. It
 * logs without sending an analytics event, and it closes on two child result codes instead of one.
 */
package it.brinotor.mapoptions;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import it.brinotor.CommonBase;
import it.brinotor.MainActivity;

public class MapOptionsActivity extends MainActivity {
	private final String TAG = "MAPOPTIONSACTIVITY";
	private CommonBase mBase;
	private MapOptionsWorker mow;
    
    public MapOptionsActivity(){
    	mBase = getBase();
    	mow = new MapOptionsWorker(mBase,this);
    }
    
	public int getLayoutID() {
		return mow.getLayoutID();
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        mow.onPreCreate();
        super.onCreate(savedInstanceState);
        mow.onCreate(savedInstanceState);
    	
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
		mow.openNavPlusProductDetails("npl2");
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
		// Back goes to the worker's finish and true is returned, consuming the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mow.finish(true);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult: time is " + System.currentTimeMillis());
		setResult(resultCode, data);
		switch (resultCode) {
		// Both codes fall through to finish, so after forwarding the child's result this screen
		// closes and the result reaches its caller; any other code leaves it open.
		case 11000:
		case 11010:
			finish();
			break;
		}
    }
}
