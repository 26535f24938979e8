package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.Vector;

/**
 * Category search, a child of the search screen (SearchActivityGroup, or a tab of SearchActivity):
 * the engine's categories; a tap lists the chart objects of that category around the map centre
 * ("mCenterX", "mCenterY"), nearest first. The object chosen goes to the host with result 3 and
 * the same extras as the text search's, and the search closes; BACK from the results shows the
 * categories again.
 */
public class CategoryActivity extends ListActivity {

	private static final String TAG = "CategoryActivity";
	/** Metres around the map centre. */
	private static final int SEARCH_RADIUS = 50000;

	private String[] mCategories;
	private SearchAdapter mResults;
	private int mCenterX, mCenterY;
	private String mScale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		mScale = b.getString("scale");
		mCenterX = b.getInt("mCenterX");
		mCenterY = b.getInt("mCenterY");
		mCategories = NavManager.getInstance().syncGetCategory().split("\\|");
		showCategories();
	}

	private void showCategories() {
		mResults = null;
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mCategories));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (mResults == null)
			search(mCategories[position]);
		else
			choose((NavItem) mResults.getItem(position));
	}

	/**
	 * Records "name:::flag:::x:::y:::category id:::category:::url".
	 */
	private void search(String category) {
		String[] found = NavManager.getInstance().searchInCategoryAround("", category, SEARCH_RADIUS, mCenterX, mCenterY);
		if (found == null) {
			new AlertDialog.Builder(this).setTitle(category).setMessage(R.string.alert_no_res_found)
					.setPositiveButton(R.string.ok, null).show();
			return;
		}
		Log.i(TAG, found.length + " in " + category);
		Vector<NavItem> items = new Vector<NavItem>();
		for (String record : found) {
			String[] f = record.split(":::");
			int catId = Integer.parseInt(f[4]);
			String url = f.length > 6 ? f[6] : "";
			items.add(new NavItem(Integer.parseInt(f[2]), Integer.parseInt(f[3]), -1, f[0], f[5], catId, url,
					Utils.findIconIdForCat(catId, f[5], Utils.getCodeFromURL(url))));
		}
		mResults = new SearchAdapter(items, this);
		mResults.scale = mScale;
		setListAdapter(mResults);
	}

	private void choose(NavItem item) {
		Intent i = new Intent();
		i.putExtra("cat", item.getCategory());
		i.putExtra("url", item.getUrls().isEmpty() ? "" : item.getUrls().firstElement());
		i.putExtra("catId", item.getCategoryId());
		i.putExtra("iconId", item.getIconId());
		i.putExtra("name", item.getName());
		i.putExtra("X", item.getX());
		i.putExtra("Y", item.getY());
		getParent().setResult(3, i);
		finish();
	}

	@Override
	public void onBackPressed() {
		if (mResults != null)
			showCategories();
		else
			super.onBackPressed();
	}
}
