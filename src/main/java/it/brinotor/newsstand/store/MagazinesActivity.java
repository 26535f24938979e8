/*
 * Fills the magazines tab from the store's magazine list, with each description as subtitle, and
 * on a row tap pushes an ArticlesListActivity onto the tab, filtered by that magazine's id.
 */
package it.brinotor.newsstand.store;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;

/**
 * The store's magazines tab: the magazines; a row pushes the magazine's articles on the tab.
 */
public class MagazinesActivity extends StoreTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading starts at once, since the list needs no extra from the intent.
		load();
	}

	@Override
	protected int getDefaultTabIndex() {
		return StoreActivity.MAGAZINES_INDEX;
	}

	@Override
	protected String buildUrl(String token) {
		return StoreConstants.getMagazines(token);
	}

	@Override
	protected List<JSONObject> parse(JSONObject answer) {
		return StoreUtils.unwrap(answer, "magazines", "magazine");
	}

	@Override
	protected String getRowSubtitle(JSONObject magazine) {
		// Unlike categories, magazines show their description, which is empty when absent.
		return magazine.optString("description");
	}

	@Override
	protected void onObjectClick(JSONObject magazine) {
		Intent i = new Intent(this, ArticlesListActivity.class);
		i.putExtra(ArticlesListActivity.MAGAZINE_ID_EXTRA, magazine.optInt("id"));
		// TAB_ACTIVITY_ID_EXTRA carries the id for details opened from this magazine list.
		i.putExtra(StoreActivity.TAB_ACTIVITY_ID_EXTRA, StoreActivity.ARTICLE_DETAILS_FROM_MAGAZINES_ACTIVITY_ID);
		// The key joins MAGAZINE_ACTIVITY_ID and the magazine id, e.g. id 3 gives
		// MAGAZINE_ACTIVITY_ID + "_3", so each magazine pushes under its own key.
		pushOnTab(StoreActivity.MAGAZINE_ACTIVITY_ID + "_" + magazine.optInt("id"), i);
	}
}
