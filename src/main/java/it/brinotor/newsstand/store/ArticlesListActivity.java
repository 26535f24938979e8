package it.brinotor.newsstand.store;

import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;

/**
 * A list of store articles: the top free articles (the store's first tab), or the articles of a
 * category (extra CATEGORY_ID_EXTRA) or of a magazine (extra MAGAZINE_ID_EXTRA) when pushed by
 * those tabs. A row opens the article's details on the same tab.
 */
public class ArticlesListActivity extends StoreTabActivity {

	public static final String CATEGORY_ID_EXTRA = "category_id";
	public static final String MAGAZINE_ID_EXTRA = "magazine_id";
	public static final String ORDER_BY = "downloads";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		load();
	}

	@Override
	protected int getDefaultTabIndex() {
		return StoreActivity.TOP_INDEX;
	}

	@Override
	protected String buildUrl(String token) {
		int page = StoreConstants.DEFAULT_PAGE;
		int perPage = StoreConstants.DEFAULT_PER_PAGE;
		if (getIntent().hasExtra(CATEGORY_ID_EXTRA))
			return StoreConstants.getArticlesByCategoryUrl(getIntent().getIntExtra(CATEGORY_ID_EXTRA, 0), page, -1, -1,
					perPage, token, StoreUtils.getArticleLanguages(this), ORDER_BY);
		if (getIntent().hasExtra(MAGAZINE_ID_EXTRA))
			return StoreConstants.getArticlePerMagazines(getIntent().getIntExtra(MAGAZINE_ID_EXTRA, 0), page, perPage, -1, -1,
					token, StoreUtils.getArticleLanguages(this), ORDER_BY);
		return StoreConstants.getTopFreeUrl(page, perPage, -1, -1, token, StoreUtils.getArticleLanguages(this), ORDER_BY);
	}

	@Override
	protected List<JSONObject> parse(JSONObject answer) {
		return StoreUtils.unwrap(answer, "articles", "article");
	}
}
