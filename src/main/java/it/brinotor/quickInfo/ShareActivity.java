package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import it.brinotor.common.Route;
import it.brinotor.common.RouteExport;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * Shares a stored item (extra "dbId") of the kind extra "ActivityId" names (ROUTE = 0, the only
 * one): the route is written as a KMZ file (RouteExport, one placemark per waypoint with its leg's
 * distance and bearing) and handed to the app the user picks, with a short text. The screen shows
 * nothing of its own and finishes at once.
 */
public class ShareActivity extends Activity {

	public static final int ROUTE = 0;
	private static final String TAG = "SHAREACTIVITY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		int dbId = extras.getInt("dbId");
		if (extras.getInt("ActivityId", ROUTE) == ROUTE)
			shareRoute(dbId);
		finish();
	}

	private void shareRoute(int dbId) {
		Route r = Route.loadRoute(dbId, this);
		if (r == null) {
			Log.d(TAG, "no route " + dbId);
			return;
		}
		SettingsData s = SettingsData.getInstance(this);
		Vector<WayPoint> points = r.getPoints();
		Vector<String> info = new Vector<String>();
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(2);
		for (int i = 0; i < points.size() - 1; i++) {
			Point p1 = points.get(i).getPoint(), p2 = points.get(i + 1).getPoint();
			info.add(Utils.getDistanceText(NavManager.syncGetDistance(p1.x, p1.y, p2.x, p2.y), s));
			info.add(nf.format(NavManager.syncGetBearing(p1.x, p1.y, p2.x, p2.y)) + "\u00b0");
		}
		String path;
		try {
			path = RouteExport.routeExportKmz(points, info, String.valueOf(dbId));
		} catch (IOException e) {
			Log.d(TAG, "export of route " + dbId + " failed: " + e.getMessage());
			Toast.makeText(this, R.string.route_share_failed, Toast.LENGTH_LONG).show();
			return;
		}
		Log.d(TAG, "route " + dbId + " written to " + path);

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("application/vnd.google-earth.kmz");
		send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_subject, r.getName()));
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.route_share_text, r.getName(), points.size(),
				Utils.getDistanceText((float) r.calculateTotDistance(), s)));
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		// The file goes out as a file:// uri, which the default policy of newer systems refuses.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		startActivity(Intent.createChooser(send, getString(R.string.route_share_chooser)));
	}
}
