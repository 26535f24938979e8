package it.brinotor.hd;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the screens shown over the map: a centred panel on a tablet, the whole display on a
 * phone (see TranslucentContentManager).
 */
public class TranslucentActivity extends Activity {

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
