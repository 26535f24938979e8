/*
 * Tab screen holding three embedded activities: text search, category search and
 * latitude/longitude entry. Each tab receives the caller's scale and map centre extras; the
 * lat/long tab also gets centerX and centerY. The last selected tab index is read from settings at
 * start and saved on every change.
 */
package it.brinotor.digitalSearch;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import it.brinotor.settings.SettingsData;

import org.osm.R;

@SuppressWarnings("deprecation")
public class SearchActivity extends TabActivity implements OnTabChangeListener {

	public static TabActivity ty;
	private SettingsData settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Settings are loaded for the named app; searchLastTab picks the opening tab.
		settings = new SettingsData("Marine_Europe");
		
		final TabHost tabHost = getTabHost();
		
		// Get parameters
		Bundle b = this.getIntent().getExtras();
		String scale=b.getString("scale");
		int mCenterX = b.getInt("mCenterX");
		int mCenterY = b.getInt("mCenterY");


		Intent searchIntent = new Intent(this,DigitalSearchActivity.class);
		TabSpec tsS = tabHost.newTabSpec(getResources().getString(R.string.search));
		tsS.setIndicator(getResources().getString(R.string.search).subSequence(0, getResources().getString(R.string.search).length()), getResources().getDrawable(R.drawable.tababc));
		Bundle qsBundle = new Bundle();
		qsBundle.putString("scale", scale);
		qsBundle.putInt("mCenterX", mCenterX);
		qsBundle.putInt("mCenterY", mCenterY);
		searchIntent.putExtras(qsBundle);
		tsS.setContent(searchIntent);
		tabHost.addTab(tsS);

		// Category Tab
		String categ= getResources().getString(R.string.category);
		TabSpec tsSbC = tabHost.newTabSpec(categ);
		tsSbC.setIndicator(categ.subSequence(0, categ.length()),getResources().getDrawable(R.drawable.tabcategory));
		Intent i =new Intent(this, CategoryActivity.class);	
		Bundle qBundle = new Bundle();
		qBundle.putString("scale", scale);
		qBundle.putInt("mCenterX", mCenterX);
		qBundle.putInt("mCenterY", mCenterY);
		i.putExtras(qBundle);
		tsSbC.setContent(i);
		tabHost.addTab(tsSbC);

		// LatLong Tab
		Intent intent2 = new Intent(this, LatLongActivity.class);
		Bundle qiBundle = new Bundle();
		qiBundle.putInt("centerX", b.getInt("centerX"));
		qiBundle.putInt("centerY", b.getInt("centerY"));
		qiBundle.putString("scale", scale);
		qiBundle.putInt("mCenterX", mCenterX);
		qiBundle.putInt("mCenterY", mCenterY);
		intent2.putExtras(qiBundle);
		String latlong= getResources().getString(R.string.latlong);
		tabHost.addTab(tabHost.newTabSpec(latlong)
				.setIndicator(latlong.subSequence(0, latlong.length()), getResources().getDrawable(R.drawable.tablatlong))
				.setContent(intent2));

		// Set before the listener is registered, so restoring the saved tab does not trigger a
		// save.
		tabHost.setCurrentTab(settings.searchLastTab);
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}  
	@Override
	public void onTabChanged(String tabId) {
		TabHost tabHost = getTabHost();
		// Saves the new tab index at once, so the next launch opens on the tab last used.
		settings.searchLastTab = tabHost.getCurrentTab();
		settings.doSave();
	}

}
