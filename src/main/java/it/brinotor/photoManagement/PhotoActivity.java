package it.brinotor.photoManagement;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.Vector;

/**
 * A photo marker: the picture ("path" + ".jpg"), its name ("Name"), description ("descr"),
 * date ("Date") and the point ("XCoord", "YCoord", mercator metres); "dbId" is the stored
 * marker. Started with request 4 by QuickInfoActivity and by the map's balloon (which also sends
 * "altitude").
 */
public class PhotoActivity extends Activity {

	private static final String TAG = "PhotoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_activity);
		Bundle b = getIntent().getExtras();

		String path = b.getString("path");
		((ImageView) findViewById(R.id.photoImage)).setImageBitmap(BitmapFactory.decodeFile(path + ".jpg"));
		((TextView) findViewById(R.id.photoName)).setText(b.getString("Name"));
		((TextView) findViewById(R.id.photoDescr)).setText(b.getString("descr"));
		((TextView) findViewById(R.id.photoDate)).setText(b.getString("Date"));

		Point p = new Point(b.getInt("XCoord"), b.getInt("YCoord"));
		Vector<String> ll = Utils.LatLongRep(NavManager.mMtoLatLong(p));
		String position = ll.elementAt(0) + "  " + ll.elementAt(1);
		if (b.containsKey("altitude"))
			position += "  " + getString(R.string.photo_altitude, b.getDouble("altitude"));
		((TextView) findViewById(R.id.photoPosition)).setText(position);
		Log.d(TAG, "photo " + b.getInt("dbId") + " " + path);
	}
}
