package it.brinotor.digitalSearch;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.common.NavItem;
import it.brinotor.resources.R;

import java.util.Vector;

/**
 * Rows of the search lists (text search, recent searches, category search): the icon, name and
 * category of each chart object. It shows the list it is given, not a copy: the recent searches
 * shown change with the list of RecentSearch.
 */
public class SearchAdapter extends BaseAdapter {

	/** The scale of the map the search was opened from. */
	public String scale;

	private final Activity mParent;
	private Vector<NavItem> mItems;

	public SearchAdapter(Vector<NavItem> items, Activity parent) {
		mItems = items;
		mParent = parent;
	}

	public void updateItems(Vector<NavItem> items) {
		mItems = items;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.elementAt(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mParent).inflate(R.layout.search_row, parent, false);
		NavItem item = mItems.elementAt(position);
		((ImageView) convertView.findViewById(R.id.searchRowIcon)).setImageResource(item.getIconId());
		((TextView) convertView.findViewById(R.id.searchRowName)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.searchRowCategory)).setText(item.getCategory());
		return convertView;
	}
}
