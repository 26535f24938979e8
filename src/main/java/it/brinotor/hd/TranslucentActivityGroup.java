package it.brinotor.hd;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.Window;

/**
 * TranslucentActivity for the screens that host other activities (tabs, embedded screens) through
 * their LocalActivityManager.
 */
@SuppressWarnings("deprecation")
public class TranslucentActivityGroup extends ActivityGroup {

	/**
	 * Removes the window title; to be called before super.onCreate / setContentView.
	 */
	protected void setNoTitleFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new TranslucentContentManager(this, false);
	}
}
