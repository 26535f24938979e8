package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.ugc.UgcPreferences;
import it.brinotor.resources.R;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a chart object: its icon, name, category, position and the engine's detailed info
 * for each of its urls ("detInfos"). Opened with request 3 by QuickInfoActivity (extras "url",
 * "detInfos", "Position", "lat", "lon", "x", "y", "scale", "qiIndex", "subtype", "categoryId",
 * "iconId", "name") and by the map's balloon (the same without "lat"/"lon"/"qiIndex", with
 * "category", "dbId" and Position -1; the icon drawn by the engine is handed over with
 * setIconBitmap before the start).
 */
public class QuickInfoDetails extends Activity {

	private static final String TAG = "QuickInfoDetails";

	private static Bitmap sIconBitmap;

	/**
	 * The icon of the next details shown; null to use the "iconId" extra.
	 */
	public static void setIconBitmap(Bitmap bitmap) {
		sIconBitmap = bitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quickinfo_details);
		Bundle b = getIntent().getExtras();

		ImageView icon = (ImageView) findViewById(R.id.qiDetailsIcon);
		if (sIconBitmap != null)
			icon.setImageBitmap(sIconBitmap);
		else
			icon.setImageResource(b.getInt("iconId", R.drawable.qi_row_marker));
		sIconBitmap = null;

		((TextView) findViewById(R.id.qiDetailsName)).setText(b.getString("name"));
		TextView category = (TextView) findViewById(R.id.qiDetailsCategory);
		String cat = b.getString("category");
		if (cat == null || cat.length() == 0)
			category.setVisibility(View.GONE);
		else
			category.setText(cat);

		// QuickInfoActivity sends the position in degrees; the map sends only mercator metres.
		Location l;
		if (b.containsKey("lat")) {
			l = new Location("");
			l.setLatitude(b.getDouble("lat"));
			l.setLongitude(b.getDouble("lon"));
		} else {
			l = NavManager.mMtoLatLong(new Point(b.getInt("x"), b.getInt("y")));
		}
		Vector<String> ll = Utils.LatLongRep(l);
		((TextView) findViewById(R.id.qiDetailsPosition)).setText(ll.elementAt(0) + "  " + ll.elementAt(1));

		StringBuilder info = new StringBuilder();
		String[] detInfos = b.getStringArray("detInfos");
		if (detInfos != null) {
			for (String s : detInfos) {
				if (info.length() > 0)
					info.append("\n\n");
				info.append(s);
			}
		}
		((TextView) findViewById(R.id.qiDetailsInfo)).setText(info.toString());
		showUgcEdit(b);
		Log.d(TAG, "details of " + b.getString("name") + " url " + b.getString("url") + " position " + b.getInt("Position"));
	}

	/** An object of the community (its metainfo says editable) gets an edit button: UgcPreferences. */
	private void showUgcEdit(final Bundle b) {
		try {
			if (!new JSONObject(NavManager.syncUgcGetMetainfoForURL(b.getString("url", ""))).optBoolean("isEditable", false))
				return;
		} catch (JSONException e) {
			return;
		}
		View edit = findViewById(R.id.qiDetailsUgcEdit);
		edit.setVisibility(View.VISIBLE);
		edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(QuickInfoDetails.this, UgcPreferences.class);
				i.putExtra("url", b.getString("url"));
				i.putExtra("name", b.getString("name"));
				i.putExtra("x", b.getInt("x"));
				i.putExtra("y", b.getInt("y"));
				startActivityForResult(i, 263430);
			}
		});
	}

	/** What the UGC editor answers goes on to the quick info list, and from it to the map. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		}
	}
}
