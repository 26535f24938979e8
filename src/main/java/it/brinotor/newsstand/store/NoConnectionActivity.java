package it.brinotor.newsstand.store;

import android.app.Activity;
import android.os.Bundle;

import it.brinotor.resources.R;

/**
 * What the store shows instead of its tabs when the device has no connection.
 */
public class NoConnectionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsstand_no_connection);
	}
}
