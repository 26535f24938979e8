package it.brinotor.newsstand.store;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "nearby" tab of the store (StoreActivity.NEARBY_INDEX): the places around a point that
 * have articles (StoreConstants.getNearArticlesUrl), nearest first, one row a place as the map
 * shows one pin a place. A place with one article opens its details, one with more pushes
 * NearbyArticlesSwitcherActivity on the tab, as the map's article pin does. Extras: "index_type"
 * (the tab), StoreActivity.TAB_INDEX_EXTRA / TAB_ACTIVITY_ID_EXTRA, and "centerX", "centerY"
 * (mercator metres, the centre of the map last shown; absent before the map has saved its state).
 */
public class NearbyArticlesMapActivity extends StoreTabActivity {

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

	private Location mCenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		TextView center = (TextView) findViewById(R.id.nearbyCenter);
		if (b != null && b.containsKey("centerX")) {
			Point p = new Point(b.getInt("centerX"), b.getInt("centerY"));
			mCenter = NavManager.mMtoLatLong(p);
			Vector<String> ll = Utils.LatLongRep(mCenter);
			center.setText(ll.elementAt(0) + "  " + ll.elementAt(1));
			load();
		} else {
			center.setText(R.string.nearby_no_position);
			showObjects(new ArrayList<JSONObject>());
		}
		Log.d(TAG, "nearby tab " + (b == null ? -1 : b.getInt("index_type")));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.nearby_articles_map;
	}

	@Override
	protected int getDefaultTabIndex() {
		return StoreActivity.NEARBY_INDEX;
	}

	@Override
	protected String buildUrl(String token) {
		return StoreConstants.getNearArticlesUrl((float) mCenter.getLatitude(), (float) mCenter.getLongitude(), -1,
				StoreConstants.DEFAULT_PAGE, StoreConstants.DEFAULT_PER_PAGE, token, StoreUtils.getArticleLanguages(this));
	}

	/**
	 * The places of the articles found, nearest first: {"title", "distance" (km), "articles" (the
	 * place's MetaInfoForArticle.obj)}; the first article of a place names it.
	 */
	@Override
	protected List<JSONObject> parse(JSONObject answer) {
		LinkedHashMap<Pair<Double, Double>, MetaInfoForArticle> places = new LinkedHashMap<Pair<Double, Double>, MetaInfoForArticle>();
		LinkedHashMap<MetaInfoForArticle, Double> distances = new LinkedHashMap<MetaInfoForArticle, Double>();
		for (JSONObject article : StoreUtils.unwrap(answer, "articles", "article")) {
			Pair<Double, Double> at = Pair.create(article.optDouble("lat"), article.optDouble("lng"));
			MetaInfoForArticle place = places.get(at);
			if (place == null) {
				place = new MetaInfoForArticle();
				place.title = article.optString("name");
				place.lat = at.first;
				place.lng = at.second;
				places.put(at, place);
				distances.put(place, article.optDouble("distance"));
			}
			place.obj.add(article.toString());
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (MetaInfoForArticle place : places.values()) {
			try {
				rows.add(new JSONObject().put("title", place.title).put("distance", distances.get(place))
						.put("articles", new JSONArray(place.obj)));
			} catch (JSONException e) {
				Log.e(TAG, "place " + place.title + ": " + e);
			}
		}
		return rows;
	}

	@Override
	protected String getRowTitle(JSONObject place) {
		int count = place.optJSONArray("articles").length();
		return count > 1 ? getString(R.string.number_articles_available, count) : place.optString("title");
	}

	@Override
	protected String getRowSubtitle(JSONObject row) {
		return String.format("%.1f km", row.optDouble("distance"));
	}

	@Override
	protected void onObjectClick(JSONObject place) {
		JSONArray articles = place.optJSONArray("articles");
		if (articles.length() == 1) {
			try {
				openArticle(new JSONObject(articles.optString(0)));
			} catch (JSONException e) {
				Log.e(TAG, "article " + articles.optString(0) + ": " + e);
			}
			return;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < articles.length(); i++)
			list.add(articles.optString(i));
		Intent i = new Intent(this, NearbyArticlesSwitcherActivity.class);
		i.putExtra("index_type", 7);
		i.putExtra("index_articles_list", list);
		pushOnTab(StoreActivity.NEARBY_ARTICLES_SWITCHER_ACTIVITY_ID, i);
	}
}
