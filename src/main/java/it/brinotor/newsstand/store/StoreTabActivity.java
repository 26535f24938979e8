package it.brinotor.newsstand.store;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.resources.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common part of the store's list screens, hosted in a tab of StoreActivity: loads one store
 * answer on a thread (with the application token), lists its objects (title and subtitle rows)
 * and opens what a row shows by pushing it on the tab. A screen that was pushed (extra
 * STORE_ACTIVITY_ID_EXTRA) pops itself on Back.
 */
abstract class StoreTabActivity extends ListActivity {

	private static final String TAG = "StoreTabActivity";

	/** The id a pushed screen has in StoreActivity's tab stack. */
	static final String STORE_ACTIVITY_ID_EXTRA = "store_activity_id";

	private final Handler mHandler = new Handler();
	private final List<JSONObject> mObjects = new ArrayList<JSONObject>();
	private RowsAdapter mAdapter;
	private View mProgress;
	private TextView mMessage;
	private Thread mLoader;

	/** The layout: it holds newsstandListProgress, newsstandListMessage and the list. */
	protected int getLayoutId() {
		return R.layout.newsstand_list;
	}

	/** The tab the screen lives in when the intent does not say. */
	protected abstract int getDefaultTabIndex();

	/** The store url to load, made on the loading thread. */
	protected abstract String buildUrl(String token);

	/** The objects of the store's answer. */
	protected abstract List<JSONObject> parse(JSONObject answer);

	/** A row's title; an article's name unless the screen lists other things. */
	protected String getRowTitle(JSONObject obj) {
		return obj.optString("name");
	}

	/** A row's subtitle; an article's magazine. */
	protected String getRowSubtitle(JSONObject obj) {
		return obj.optString("magazine_name");
	}

	/** A row tapped; an article opens its details. */
	protected void onObjectClick(JSONObject obj) {
		openArticle(obj);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		mProgress = findViewById(R.id.newsstandListProgress);
		mMessage = (TextView) findViewById(R.id.newsstandListMessage);
		mAdapter = new RowsAdapter();
		setListAdapter(mAdapter);
	}

	protected int getTabIndex() {
		return getIntent().getIntExtra(StoreActivity.TAB_INDEX_EXTRA, getDefaultTabIndex());
	}

	/** Starts loading (again); the rows shown are replaced when the answer comes. */
	protected void load() {
		mProgress.setVisibility(View.VISIBLE);
		mMessage.setVisibility(View.GONE);
		mLoader = new Thread(new Runnable() {
			public void run() {
				final Thread me = Thread.currentThread();
				List<JSONObject> objects = null;
				try {
					objects = parse(StoreUtils.getJSON(buildUrl(StoreUtils.getToken())));
				} catch (IOException e) {
					Log.e(TAG, "store request failed: " + e);
				} catch (JSONException e) {
					Log.e(TAG, "bad store answer: " + e);
				}
				final List<JSONObject> result = objects;
				mHandler.post(new Runnable() {
					public void run() {
						if (me == mLoader)
							showObjects(result);
					}
				});
			}
		}, getClass().getSimpleName());
		mLoader.start();
	}

	/** Shows objects (null: the store did not answer). */
	protected void showObjects(List<JSONObject> objects) {
		mProgress.setVisibility(View.GONE);
		mObjects.clear();
		if (objects == null) {
			mMessage.setText(R.string.alert_server_not_respond);
			mMessage.setVisibility(View.VISIBLE);
		} else {
			mObjects.addAll(objects);
			if (objects.isEmpty()) {
				mMessage.setText(R.string.newsstand_nothing_found);
				mMessage.setVisibility(View.VISIBLE);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		mLoader = null;
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		onObjectClick(mObjects.get(position));
	}

	/**
	 * Shows intent on this screen's tab under activityId (it comes back here on its Back); a
	 * screen outside the store is just started.
	 */
	protected void pushOnTab(String activityId, Intent intent) {
		intent.putExtra(StoreActivity.TAB_INDEX_EXTRA, getTabIndex());
		intent.putExtra(STORE_ACTIVITY_ID_EXTRA, activityId);
		Activity parent = getParent();
		if (parent instanceof StoreActivity)
			((StoreActivity) parent).pushActivityOn(getTabIndex(), activityId, intent);
		else
			startActivity(intent);
	}

	/** Opens the details of a store article on this tab. */
	protected void openArticle(JSONObject article) {
		Intent i = new Intent(this, ArticleDetailsActivity.class);
		i.putExtra("article", article.toString());
		String base = getIntent().getStringExtra(StoreActivity.TAB_ACTIVITY_ID_EXTRA);
		if (base == null)
			base = getDetailsActivityId(getTabIndex());
		pushOnTab(base + "_" + article.optInt("id"), i);
	}

	private static String getDetailsActivityId(int tab) {
		switch (tab) {
		case StoreActivity.CATEGORIES_INDEX:
			return StoreActivity.ARTICLE_DETAILS_FROM_CATEGORIES_ACTIVITY_ID;
		case StoreActivity.MAGAZINES_INDEX:
			return StoreActivity.ARTICLE_DETAILS_FROM_MAGAZINES_ACTIVITY_ID;
		case StoreActivity.NEARBY_INDEX:
			return StoreActivity.ARTICLE_DETAILS_FROM_NEARBY_ACTIVITY_ID;
		case StoreActivity.SEARCH_INDEX:
			return StoreActivity.ARTICLE_DETAILS_FROM_SEARCH_ACTIVITY_ID;
		default:
			return StoreActivity.ARTICLE_DETAILS_FROM_TOP_ACTIVITY_ID;
		}
	}

	@Override
	public void onBackPressed() {
		if (!popFromStore(this))
			super.onBackPressed();
	}

	/**
	 * Pops activity from its tab of StoreActivity when it was pushed there; false when it is a
	 * tab's first screen or not in the store.
	 */
	static boolean popFromStore(Activity activity) {
		String id = activity.getIntent().getStringExtra(STORE_ACTIVITY_ID_EXTRA);
		Activity parent = activity.getParent();
		if (id == null || !(parent instanceof StoreActivity))
			return false;
		int tab = activity.getIntent().getIntExtra(StoreActivity.TAB_INDEX_EXTRA, StoreActivity.TOP_INDEX);
		((StoreActivity) parent).popActivityFrom(tab, id);
		return true;
	}

	private class RowsAdapter extends BaseAdapter {

		public int getCount() {
			return mObjects.size();
		}

		public Object getItem(int position) {
			return mObjects.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(StoreTabActivity.this).inflate(R.layout.newsstand_row, parent, false);
			JSONObject obj = mObjects.get(position);
			((TextView) convertView.findViewById(R.id.newsstandRowTitle)).setText(getRowTitle(obj));
			TextView subtitle = (TextView) convertView.findViewById(R.id.newsstandRowSubtitle);
			String s = getRowSubtitle(obj);
			subtitle.setText(s);
			subtitle.setVisibility(s == null || s.length() == 0 ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}
}
