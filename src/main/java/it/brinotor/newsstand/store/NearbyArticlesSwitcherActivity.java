package it.brinotor.newsstand.store;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The articles of one place of the nearby tab (or pin of the map), pushed on the nearby tab of
 * StoreActivity ("NEARBYARTICLESSWITCHER"); a row opens the article's details on the tab.
 * Extras: "index_type" (7) and "index_articles_list", the place's
 * NearbyArticlesMapActivity.MetaInfoForArticle.obj (each article as its store JSON).
 */
public class NearbyArticlesSwitcherActivity extends StoreTabActivity {

	private static final String TAG = "NearbyArticlesSwitcherActivity";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<JSONObject> articles = new ArrayList<JSONObject>();
		for (String article : (ArrayList<String>) getIntent().getSerializableExtra("index_articles_list")) {
			try {
				articles.add(new JSONObject(article));
			} catch (JSONException e) {
				Log.w(TAG, "article " + article + ": " + e.getMessage());
			}
		}
		showObjects(articles);
		Log.d(TAG, "articles " + articles.size() + " index_type " + getIntent().getIntExtra("index_type", -1));
	}

	@Override
	protected int getDefaultTabIndex() {
		return StoreActivity.NEARBY_INDEX;
	}

	/** Not loaded: the articles come with the intent. */
	@Override
	protected String buildUrl(String token) {
		return null;
	}

	@Override
	protected List<JSONObject> parse(JSONObject answer) {
		return null;
	}
}
