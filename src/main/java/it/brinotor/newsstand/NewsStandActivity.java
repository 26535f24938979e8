/*
 * Acts as an invisible dispatcher between the library and store screens: it shows only a spinner,
 * launches one of them for a result, and when that screen returns a navigation result code it
 * launches the other. The last screen launched is kept in mLastRequestCode, saved to private
 * preferences on finish and on configuration changes, and read back on the next creation so the
 * user returns to where they left off. A cancelled child sets hasToFinish, and onResume, which
 * runs after onActivityResult, then closes the dispatcher.
 */
package it.brinotor.newsstand;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.store.StoreActivity;

public class NewsStandActivity extends TranslucentActivity
{
	/** The extra parameter which contains information about the <strong>next</strong> 
	 * activity to be launched.
	 */
	public static final String REQUEST_CODE_EXTRA = "newsstand_activity_request_code";

	/**
	 * Result codes a child screen returns to ask for the next screen; RESULT_GO_TO_LIBRARY_RECENTS
	 * is handled only when the store returns, and adds LIBRARY_GO_TO_RECENTS_EXTRA.
	 */
	public static final int RESULT_GO_TO_STORE = 101;
	public static final int RESULT_GO_TO_LIBRARY = 102;
	public static final int RESULT_GO_TO_LIBRARY_RECENTS = 103;
	
	/**
	 * Request codes are also the values saved under NEWSSTAND_HISTORY, so changing them changes
	 * what previously saved state resumes to.
	 */
	public static final int LIBRARY_REQUEST_CODE = 1;
	public static final int STORE_REQUEST_CODE = 2;
	
	/** When starting the {@link LibraryActivity} can be used to get it opened
	 * in the recents view .
	 */
	public static final String LIBRARY_GO_TO_RECENTS_EXTRA = "GO_TO_RECENTS";
	
	public static final String NEWSSTAND_HISTORY = "NewsStand_navigation_history"; 
	
	private SharedPreferences mSharedPreferences;
	
	private int mLastRequestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setNoTitleFeature();
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(getResources().getColor(android.R.color.white));
		FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		ProgressBar pbar = new ProgressBar(this);
		pbar.setIndeterminate(true);
		layout.addView(pbar, lparams);
		setContentView(layout);
		
		mSharedPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", MODE_PRIVATE);
		// Defaults to the library when nothing has been saved yet.
		mLastRequestCode = mSharedPreferences.getInt(NEWSSTAND_HISTORY, LIBRARY_REQUEST_CODE);
		hasToFinish = false;
		handleIntent(getIntent());
	}
	
	private void handleIntent(Intent lunchIntent) {
		
		// A request code in the launching intent overrides the saved one and becomes the new
		// state.
		if(lunchIntent != null && lunchIntent.hasExtra(REQUEST_CODE_EXTRA))
			mLastRequestCode = lunchIntent.getIntExtra(REQUEST_CODE_EXTRA, mLastRequestCode);
		
		Intent launchIntent = new Intent();
		// Only STORE_REQUEST_CODE selects the store; any other value opens the library but is
		// still passed as the request code, so a saved value of 5 launches the library and its
		// result then reaches the default branch of onActivityResult and finishes.
		switch (mLastRequestCode) {
		case STORE_REQUEST_CODE:
			launchIntent.setClass(getApplicationContext(), StoreActivity.class);
			break;
		default:
			launchIntent.setClass(getApplicationContext(), LibraryActivity.class);
			break;
		}
		startActivityForResult(launchIntent, mLastRequestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Finishing is deferred to onResume, which the system calls after onActivityResult.
		if (resultCode == RESULT_CANCELED)
			hasToFinish = true;
		else {
			switch(requestCode)
			{
			case LIBRARY_REQUEST_CODE:
				handleLibraryRequestCode(resultCode, data);
				break;
			case STORE_REQUEST_CODE:
				handleStoreRequestCode(resultCode, data);
				break;
			default:
				finish();
			}
		}
	}
	
	private void handleLibraryRequestCode(int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_GO_TO_STORE:
			mLastRequestCode = NewsStandActivity.STORE_REQUEST_CODE;
			Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
			startActivityForResult(intent, NewsStandActivity.STORE_REQUEST_CODE);
			break;
		default:
			finish();
		}
	}

	private void handleStoreRequestCode(int resultCode, Intent data) {
		Intent intent = new Intent(this, LibraryActivity.class);
		switch (resultCode) {
		// Falls through into RESULT_GO_TO_LIBRARY after adding the recents flag, so both codes
		// open the library and record LIBRARY_REQUEST_CODE.
		case RESULT_GO_TO_LIBRARY_RECENTS:
			intent.putExtra(LIBRARY_GO_TO_RECENTS_EXTRA, true);
		case RESULT_GO_TO_LIBRARY:
			mLastRequestCode = NewsStandActivity.LIBRARY_REQUEST_CODE;
			startActivityForResult(intent, NewsStandActivity.LIBRARY_REQUEST_CODE);
			break;
		default:
			finish();
		}
	}
	
	private void storeStatus () {
		// commit writes synchronously, so the state is on disk before finish continues.
		mSharedPreferences.edit().putInt(NEWSSTAND_HISTORY, mLastRequestCode).commit();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		storeStatus();
	}
	
	@Override
	public void finish() {
		storeStatus();
		super.finish();
	}
	
	/**
	 * Set when a child is cancelled; cleared on creation and on each new intent so an earlier
	 * cancel cannot close a freshly dispatched screen.
	 */
	private boolean hasToFinish;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (hasToFinish)
			finish();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		hasToFinish = false;
		handleIntent(intent);
	}
}
