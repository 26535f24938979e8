/*
 * Shows the app's about screen in portrait and offers mail contact. onCreate fills the labels with
 * a fixed app name, the localized version text, the host part of a tile server URL and the native
 * geo core version. It also routes taps on the contact label to onClick, which builds and launches
 * a plain-text send intent.
 */
package it.brinotor.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.nativelib.NavManager;

import java.net.URI;

import org.osm.R;

public class AboutsActivity extends Activity implements android.view.View.OnClickListener{

	private Intent emailIntent;
    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// 1 is the platform's portrait orientation value, so the screen stays in portrait.
		setRequestedOrientation(1);
		setContentView(R.layout.aboutpage);


      
        // This label is the only view registered with this listener, so every onClick call comes
        // from it.
        TextView tv = (TextView)this.findViewById(R.id.postaBrinotor);
        tv.setOnClickListener(this);
        
        TextView tvaname = (TextView)findViewById(R.id.appName);
        tvaname.setText("Marine: Europe");
        
		TextView Constants_versionLabelView = (TextView) findViewById(R.id.versionLabel);
		Constants_versionLabelView.setText(getString(R.string.ver) + " " + ApplicationCommonCostants.getAppVersion(this));

		TextView Constants_serverNameView = (TextView) findViewById(R.id.serverName);
		// Only the host of the URL is shown; URI.create throws IllegalArgumentException if the
		// string is not a valid URI.
		Constants_serverNameView.setText(" " + URI.create("http://store.vendor.example/tiles/marine_assets?app_name=SingleAppEurope&device_id=").getHost());
		
		TextView Constants_geocoreVersionView = (TextView) findViewById(R.id.geocoreVersion);
		Constants_geocoreVersionView.setText(" " + NavManager.getGeoCoreVersion());	
		
	}

	@Override
	public void onClick(View v) {
		
		// A new intent is built on each tap and kept in the field; the system lets the user pick
		// any app that handles ACTION_SEND.
		emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"mobile@vendor.example"});
		// If no app can handle the intent, ActivityNotFoundException is caught and the tap simply
		// does nothing.
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
		}
		
	}

}
