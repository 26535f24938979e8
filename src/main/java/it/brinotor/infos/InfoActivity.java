/*
 * Hosts one embedded child activity at a time, putting the child's window inside a full-screen
 * frame and choosing the child from the launching intent's action and the number of locations
 * MyInfosManager has saved. onCreate builds the frame and, unless the NO_TITLE_BUNDLE extra is
 * true, a title bar. onResume routes again on every resume: the wind and pin actions send the
 * launching intent on to the map class, the sight action or an empty location list opens the map
 * with the sight action, and otherwise the gallery opens. Every child is started under
 * MYINFOS_ACTIVITY_ID, so each new one replaces the previous one in that slot. Title-bar taps and
 * the edit screen's result decide when this activity finishes and what result it returns.
 */
package it.brinotor.infos;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import it.brinotor.MainActivity;
import it.brinotor.hd.TranslucentActivityGroup;
import it.brinotor.myinfo.MyInfoGalleryActivity;
import it.brinotor.myinfo.MyInfoListItemsActivity;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

public class InfoActivity extends TranslucentActivityGroup implements View.OnClickListener {
	static final public String NO_TITLE_BUNDLE = "noTitle";
	static final public int RESULT_EDIT_WIDGET = 10;
	static final public int REQUEST_EDIT_WIDGET = 10;
	static final public int REQUEST_PIN_ACTION = 14;
	static final public int REQUEST_SHOW_WIND = 13;
	static final public int RESULT_SHOW_WIND = 13;
	private FrameLayout mFrame;
	private TitleBarHandler mTitleHandler;
	private boolean mNoTitle;
	private LocalActivityManager mManager;
	/**
	 * Not read anywhere in this class.
	 */
	private static final String GO_BACK_ON_RESUME = InfoActivity.class.getSimpleName() + " GO BACK ON RESUME";

	public static final String MYINFOS_ACTIVITY_ID = "myinfos_activity_56425367";
	private Intent mMyInfosIntent;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		// The window feature and theme are set before super.onCreate and setContentView because a
		// window reads them when it is built.
		if (i != null && i.getBooleanExtra(NO_TITLE_BUNDLE, false)) {
			mNoTitle = true;
			setNoTitleFeature();
			setTheme(R.style.Theme_TranslucentActivity_NoTitleBar);
		}
		super.onCreate(savedInstanceState);
		
		mManager = getLocalActivityManager();

		mMyInfosIntent = new Intent(this, MyInfoGalleryActivity.class);
		
		mFrame = new FrameLayout(this);
		mFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The frame itself takes focus ahead of the views of the embedded child's window.
		mFrame.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		mFrame.setFocusableInTouchMode(true);
		setContentView(mFrame);
		mFrame.requestFocus();

		int titleID = R.string.wind_and_tides;
		if (!mNoTitle) {
			mTitleHandler = TitleBarHandler.createHandler(this);
			if (mTitleHandler != null) {
				mTitleHandler.setLeftButton(R.string.map, this);
				mTitleHandler.setTitle(titleID);
				mTitleHandler.setRightButton(R.string.edit, this);
				// The edit button is set up but starts hidden; onResume sets it again when at
				// least one location is saved.
				mTitleHandler.hideRightButton();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// locationSize is read once here for the sight paths; the default branch reads the count
		// again.
		MyInfosManager  mInfoManager = new MyInfosManager(this);
		int locationSize = mInfoManager.getLocationSize();
		String action = null;
		
		Intent i = getIntent();
		if ( i != null ) {
			action = i.getAction();
		}
		
		// Retargets the launching intent itself, so its action and extras reach the map activity
		// unchanged.
		if ("it.brinotor.myinfo.WIND_ACTION".equals(action)) {
			i.setClass(this, getMapClass());
			resumeOrCreateActivity(MYINFOS_ACTIVITY_ID, i);
		}else if ("it.brinotor.myinfo.PIN_ACTION".equals(action)) {
			if (!mNoTitle && mTitleHandler != null) {
				mTitleHandler.hideLeftButton();
				mTitleHandler.setBackButton(R.string.back, this);
				mTitleHandler.setTitle(R.string.selectpin);
				mTitleHandler.hideRightButton();
			}			

			i.setClass(this, getMapClass());
			resumeOrCreateActivity(MYINFOS_ACTIVITY_ID, i);		
		}
		else if ("it.brinotor.myinfo.SIGTH_ACTION".equals(action)){
			startSightAction( locationSize );
		}
		else{
			if (mInfoManager.getLocationSize() > 0) {

				if (mTitleHandler != null) {
					mTitleHandler.setRightButton(R.string.edit, this);
				}
				
		        resumeOrCreateActivity(MYINFOS_ACTIVITY_ID, mMyInfosIntent);
			} else {
				startSightAction( locationSize );
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mTitleHandler != null) {
			mTitleHandler.closeHandler();
		}
		super.onDestroy();
	}
	
	/**
	 * When startActivity returns null or anything is thrown, the method returns early and the
	 * frame keeps whatever it showed before. It swaps views only once a child window exists.
	 */
	private void resumeOrCreateActivity( String id, Intent i ){
		Window window = null;
		try {
			try {
				window = mManager.startActivity(id, i);
				if ( window == null ) {
					return;
				}
			}catch (ClassCastException e) {
				e.printStackTrace();

				// retry the wind action with the main map activity
				i = getIntent();
				if ("it.brinotor.myinfo.WIND_ACTION".equals(i.getAction())) {
					i.setClass(this, MainActivity.class);
					window = mManager.startActivity(MYINFOS_ACTIVITY_ID, i);
				}
				if ( window == null ) {
					return;
				}
			}
		}catch (Throwable e) {
			return;
		}
		// The previous child's decor view is removed first, so the frame holds exactly one child
		// window.
		mFrame.removeAllViews();
		mFrame.addView(window.getDecorView());
	}
	

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.titleBackButton:
			FlurryAgent.logEvent("Snow Report - Map button pressed");
			finish();
			break;
		case R.id.titleLeftButton:
			// This result code is also set by onKeyUp when Back is pressed with no saved location.
			setResult(11111);
			finish();
			break;
		case R.id.titleRightButton:
			// with no place saved it opens the pin map, where a resort's balloon makes one
			if (new MyInfosManager(this).getLocationSize() <= 0) {
				startActivityForResult(new Intent(this, InfoActivity.class).setAction("it.brinotor.myinfo.PIN_ACTION"), REQUEST_PIN_ACTION);
				break;
			}
			FlurryAgent.logEvent("Snow Report - Edit button pressed");
			i = new Intent(this, MyInfoListItemsActivity.class);
			// Request code 30 is the one onActivityResult checks.
			startActivityForResult(i, 30);
			break;
		}
	}
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if ( keyCode == KeyEvent.KEYCODE_BACK ) {
    		
    		MyInfosManager  mInfoManager = new MyInfosManager(this);
    		// With locations saved, Back gets the default handling and no result is set.
    		if ( mInfoManager.getLocationSize() <= 0 ) {
    			setResult(11111);
				finish();
   				return super.onKeyUp(keyCode, event);
    		}
    	}
    	return super.onKeyUp(keyCode, event);
    }
	
	/**
	 * The title bar depends on locationSize. With 0 the left button reads map and the right button
	 * becomes select-pin. With 3 the left button becomes back and the right button stays hidden.
	 */
	private void startSightAction( int locationSize ){
		int titleID = R.string.wind_and_tides;
		if (!mNoTitle && mTitleHandler != null) {
				mTitleHandler.hideLeftButton();
				if ( locationSize <= 0) {
					mTitleHandler.setLeftButton(R.string.map, this);
				} else {
					mTitleHandler.setBackButton(R.string.back, this);
				}
				mTitleHandler.setTitle(titleID);
				mTitleHandler.hideRightButton();
				if ( locationSize <= 0)
					mTitleHandler.setRightButton(R.string.selectpin, this);
		}
		
		Intent i = new Intent(this, getMapClass());
		i.setAction("it.brinotor.myinfo.SIGTH_ACTION");
		resumeOrCreateActivity(MYINFOS_ACTIVITY_ID, i);		
	}
	
	/**
	 * Returns MainActivity.class in every case. The wind, pin and sight paths all use it.
	 */
	private Class<? extends Activity> getMapClass() {
		SharedPreferences pref = getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", Activity.MODE_PRIVATE);
		pref.getString("MAP_OVERLAY", "MainActivity");
		Class<? extends Activity> mapClass;
		mapClass = MainActivity.class;
		return mapClass;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 30: {
			switch (resultCode) {
			case MyInfoListItemsActivity.RESULT_BACK_TO_MAP:
			{
				// Passes the edit screen's back-to-map result on to this activity's caller and
				// closes. Any other result leaves this activity open, and onResume routes again
				// when it comes back.
				setResult(MyInfoListItemsActivity.RESULT_BACK_TO_MAP);
				finish();
			}
				break;
			}
			break;
		}
		}
	}
}
