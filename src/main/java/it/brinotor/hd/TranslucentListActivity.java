package it.brinotor.hd;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Window;

/**
 * TranslucentActivity for the list screens.
 */
public class TranslucentListActivity extends ListActivity {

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
