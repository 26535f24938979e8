package it.brinotor.quickInfo;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.Vector;

/**
 * A marker at a point: a new one (extra "dbId" not above 0, from the quick info list) or the
 * stored marker "dbId" (from the quick info list or the map's balloon); "XCoord", "YCoord" are
 * the point in mercator metres. Started with request 1 (QuickInfoActivity.ADDMARKERACTION).
 */
public class AddMarkerActivity extends Activity {

	private static final String TAG = "AddMarkerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_marker);
		Bundle b = getIntent().getExtras();
		int dbId = b.getInt("dbId", -1);
		Point p = new Point(b.getInt("XCoord"), b.getInt("YCoord"));

		GeoIcon marker = dbId > 0 ? Utils.buildGeoIconFromId(this, dbId) : null;
		ImageView icon = (ImageView) findViewById(R.id.addMarkerIcon);
		TextView name = (TextView) findViewById(R.id.addMarkerName);
		TextView descr = (TextView) findViewById(R.id.addMarkerDescr);
		if (marker != null) {
			icon.setImageResource(marker.getIconId() > 0 ? marker.getIconId() : R.drawable.qi_row_marker);
			name.setText(marker.getName());
			descr.setText(marker.getDescr());
		} else {
			icon.setImageResource(R.drawable.qi_row_marker);
			name.setText(R.string.qi_new_marker);
		}
		Vector<String> ll = Utils.LatLongRep(NavManager.mMtoLatLong(p));
		((TextView) findViewById(R.id.addMarkerPosition)).setText(ll.elementAt(0) + "  " + ll.elementAt(1));
		Log.d(TAG, "marker " + dbId + " at " + p.x + "," + p.y);
	}
}
