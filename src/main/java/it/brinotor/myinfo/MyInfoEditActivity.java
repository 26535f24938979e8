package it.brinotor.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.SkiStationObject;
import it.brinotor.myinfo.skiweather.SkiWeatherObject;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.Vector;

/**
 * Edit of a saved info place ("Wind & tides" place): extra "descriptor" is the place
 * (MyInfoDescriptor: name, position, items), "location" where it stands among the saved places
 * (the map's ski-resort balloon sends -2) and "skiinfo" the ski resort it was made from, whose snow
 * report (snow stations, weather of the next days) is shown. Started with request 30 by the map's
 * ski-resort balloon.
 */
public class MyInfoEditActivity extends Activity {

	private static final String TAG = "MyInfoEditActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfo_edit);
		Bundle b = getIntent().getExtras();
		MyInfoDescriptor descriptor = (MyInfoDescriptor) b.getSerializable("descriptor");
		NaviItemAppSkiResort resort = (NaviItemAppSkiResort) b.getSerializable("skiinfo");

		((TextView) findViewById(R.id.myInfoName)).setText(descriptor.getName());
		Vector<String> ll = Utils.LatLongRep(NavManager.mMtoLatLong(descriptor.getPosition()));
		((TextView) findViewById(R.id.myInfoPosition)).setText(ll.elementAt(0) + "  " + ll.elementAt(1));
		((TextView) findViewById(R.id.myInfoItems)).setText(getString(R.string.myinfo_items_count, descriptor.getItemsNo()));
		TextView resortView = (TextView) findViewById(R.id.myInfoResort);
		if (resort != null) {
			descriptor.setCurrentResort(resort);
			StringBuilder report = new StringBuilder(resort.itemName);
			for (SkiStationObject s : descriptor.getSkiStation())
				report.append('\n').append(getString(R.string.ski_station_line, s.name, s.altitude, s.snowDepth, s.freshSnow));
			for (SkiWeatherObject w : descriptor.getWeatherStation())
				report.append('\n').append(getString(R.string.ski_weather_line, w.date, w.sky, w.minTemp, w.maxTemp, w.snowfall));
			resortView.setText(report);
		} else
			resortView.setVisibility(View.GONE);
		Log.d(TAG, "place " + descriptor.getName() + " location " + b.getInt("location", -2));
	}
}
