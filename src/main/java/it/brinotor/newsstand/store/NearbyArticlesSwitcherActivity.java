package it.brinotor.newsstand.store;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import it.brinotor.resources.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The articles of one pin of the nearby map, pushed on the nearby tab of StoreActivity
 * ("NEARBYARTICLESSWITCHER"). Extras: "index_type" (7) and "index_articles_list", the pin's
 * NearbyArticlesMapActivity.MetaInfoForArticle.obj (each article as its store JSON).
 */
public class NearbyArticlesSwitcherActivity extends Activity {

	private static final String TAG = "NearbyArticlesSwitcherActivity";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_articles_switcher);
		ArrayList<String> articles = (ArrayList<String>) getIntent().getSerializableExtra("index_articles_list");

		StringBuilder names = new StringBuilder();
		for (String article : articles) {
			try {
				if (names.length() > 0)
					names.append('\n');
				names.append(new JSONObject(article).optString("name"));
			} catch (JSONException e) {
				Log.w(TAG, "article " + article + ": " + e.getMessage());
			}
		}
		((TextView) findViewById(R.id.nearbySwitcherCount)).setText(
				getString(R.string.nearby_articles_count, articles.size()));
		((TextView) findViewById(R.id.nearbySwitcherNames)).setText(names.toString());
		Log.d(TAG, "articles " + articles.size() + " index_type " + getIntent().getIntExtra("index_type", -1));
	}
}
