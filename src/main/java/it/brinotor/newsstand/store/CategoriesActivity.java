/*
 * Fills the categories tab from the store's category list and, on a row tap, pushes an
 * ArticlesListActivity onto the tab, filtered by that category's id.
 */
package it.brinotor.newsstand.store;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;

/**
 * The store's categories tab: the article categories; a row pushes the category's articles on
 * the tab.
 */
public class CategoriesActivity extends StoreTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading starts at once, since the list needs no extra from the intent.
		load();
	}

	@Override
	protected int getDefaultTabIndex() {
		return StoreActivity.CATEGORIES_INDEX;
	}

	@Override
	protected String buildUrl(String token) {
		return StoreConstants.getCategoriesUrl(token);
	}

	@Override
	protected List<JSONObject> parse(JSONObject answer) {
		return StoreUtils.unwrap(answer, "categories", "category");
	}

	@Override
	protected String getRowSubtitle(JSONObject category) {
		// Categories show no subtitle.
		return "";
	}

	@Override
	protected void onObjectClick(JSONObject category) {
		Intent i = new Intent(this, ArticlesListActivity.class);
		i.putExtra(ArticlesListActivity.CATEGORY_ID_EXTRA, category.optInt("id"));
		// TAB_ACTIVITY_ID_EXTRA carries the id for details opened from this category list.
		i.putExtra(StoreActivity.TAB_ACTIVITY_ID_EXTRA, StoreActivity.ARTICLE_DETAILS_FROM_CATEGORIES_ACTIVITY_ID);
		// The key joins CATEGORY_ACTIVITY_ID and the category id, e.g. id 7 gives
		// CATEGORY_ACTIVITY_ID + "_7", so each category pushes under its own key.
		pushOnTab(StoreActivity.CATEGORY_ACTIVITY_ID + "_" + category.optInt("id"), i);
	}
}
