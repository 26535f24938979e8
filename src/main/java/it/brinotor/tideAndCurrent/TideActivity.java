package it.brinotor.tideAndCurrent;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.Vector;

/**
 * A tide station (Tide): extra "TideURL" names the station in the engine, "X", "Y" are its
 * position in mercator metres ("scale", the map's scale text, comes only from the balloon).
 * Started by the map: the balloon of a tide object (category 259) and a quick info that answers
 * with "@TIDE@".
 */
public class TideActivity extends Activity {

	private static final String TAG = "TideActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_activity);
		Bundle b = getIntent().getExtras();
		String url = b.getString("TideURL");
		Point p = new Point(b.getInt("X"), b.getInt("Y"));

		((TextView) findViewById(R.id.stationTitle)).setText(R.string.tide_station_title);
		((TextView) findViewById(R.id.stationUrl)).setText(url);
		Vector<String> ll = Utils.LatLongRep(NavManager.mMtoLatLong(p));
		((TextView) findViewById(R.id.stationPosition)).setText(ll.elementAt(0) + "  " + ll.elementAt(1));
		Log.d(TAG, "tide station " + url + " at " + p.x + "," + p.y);
	}
}
