package it.brinotor.newsstand.store;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The "nearby" tab of the store (StoreActivity.NEARBY_INDEX): the articles placed around a point.
 * Extras: "index_type" (the tab), StoreActivity.TAB_INDEX_EXTRA / TAB_ACTIVITY_ID_EXTRA, and
 * "centerX", "centerY" (mercator metres, the centre of the map last shown; absent before the map
 * has saved its state).
 */
public class NearbyArticlesMapActivity extends Activity {

	private static final String TAG = "NearbyArticlesMapActivity";

	/**
	 * The articles at one place of the map, shown there as one pin (NOverlayView.setArticlePin):
	 * obj holds each article as its store JSON, title names the place's article, lat/lng place it
	 * in degrees. Two are equal when they hold the same articles at the same place.
	 */
	public static class MetaInfoForArticle {
		public ArrayList<String> obj = new ArrayList<String>();
		public String title;
		public double lat;
		public double lng;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof MetaInfoForArticle))
				return false;
			MetaInfoForArticle m = (MetaInfoForArticle) o;
			return lat == m.lat && lng == m.lng && obj.equals(m.obj);
		}

		@Override
		public int hashCode() {
			return Double.valueOf(lat).hashCode() * 31 + Double.valueOf(lng).hashCode();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_articles_map);
		Bundle b = getIntent().getExtras();
		TextView center = (TextView) findViewById(R.id.nearbyCenter);
		if (b != null && b.containsKey("centerX")) {
			Point p = new Point(b.getInt("centerX"), b.getInt("centerY"));
			Vector<String> ll = Utils.LatLongRep(NavManager.mMtoLatLong(p));
			center.setText(ll.elementAt(0) + "  " + ll.elementAt(1));
		} else {
			center.setText(R.string.nearby_no_position);
		}
		Log.d(TAG, "nearby tab " + (b == null ? -1 : b.getInt("index_type")));
	}
}
