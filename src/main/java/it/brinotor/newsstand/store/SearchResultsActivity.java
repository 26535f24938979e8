package it.brinotor.newsstand.store;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import it.brinotor.resources.R;

import java.util.List;

import org.json.JSONObject;

/**
 * The store's search tab: a keyword box and the articles found
 * (StoreConstants.getSearchKeywordUrl). A search also comes in as an intent with action
 * REAL_ACTION_SEARCH and SearchManager.QUERY (StoreActivity passes on the system search). A row
 * opens the article's details on the tab. With no keyword, the search box of the system opens,
 * with suggestions.
 */
public class SearchResultsActivity extends StoreTabActivity implements View.OnClickListener, TextView.OnEditorActionListener {

	public static final String REAL_ACTION_SEARCH = "it.brinotor.newsstand.REAL_ACTION_SEARCH";

	private EditText mSearchText;
	private String mQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSearchText = (EditText) findViewById(R.id.newsstandSearchText);
		mSearchText.setOnEditorActionListener(this);
		findViewById(R.id.newsstandSearchButton).setOnClickListener(this);
		findViewById(R.id.newsstandListProgress).setVisibility(View.GONE);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (REAL_ACTION_SEARCH.equals(intent.getAction()) && intent.hasExtra(SearchManager.QUERY)) {
			mSearchText.setText(intent.getStringExtra(SearchManager.QUERY));
			search();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.newsstand_search;
	}

	@Override
	protected int getDefaultTabIndex() {
		return getIntent().getIntExtra("index_type", StoreActivity.SEARCH_INDEX);
	}

	public void onClick(View v) {
		search();
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			search();
			return true;
		}
		return false;
	}

	/**
	 * Searches the keyword of the box; with none, opens the system's search box for the store,
	 * which suggests the articles found as one types (NewsStandStoreProvider).
	 */
	private void search() {
		mQuery = mSearchText.getText().toString().trim();
		if (mQuery.length() > 0)
			load();
		else
			(getParent() != null ? getParent() : this).onSearchRequested();
	}

	@Override
	protected String buildUrl(String token) {
		return StoreConstants.getSearchKeywordUrl(mQuery, StoreConstants.DEFAULT_PAGE, StoreConstants.DEFAULT_PER_PAGE, token,
				StoreUtils.getArticleLanguages(this));
	}

	@Override
	protected List<JSONObject> parse(JSONObject answer) {
		return StoreUtils.unwrap(answer, "articles", "article");
	}
}
