package it.brinotor.quickInfo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.resources.R;

import java.util.HashSet;
import java.util.Vector;

/**
 * Rows of the quick info list (and, subclassed, of the favourites lists): icon, name and category
 * of each item. The quick info list (not favourite) starts with two rows of its own, plain
 * GeoIcons: "add a marker here" (dbId -1, QuickInfoActivity opens AddMarkerActivity for it) and
 * "distance from GPS" (QuickInfoActivity returns the point with result 4). A favourites list shows
 * a check box on each row, reported to the responder with the item as the box's tag.
 */
public class QuickInfoAdapter extends BaseAdapter {

	private final Vector<GeoItems> mItems;
	private final boolean mIsFavourite;
	private final CompoundButton.OnCheckedChangeListener mResponder;
	private final Activity mParent;
	private final HashSet<Integer> mCheckedIds = new HashSet<Integer>();
	private final CompoundButton.OnCheckedChangeListener mCheckTracker =
			new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			int id = ((GeoItems) button.getTag()).dbId;
			if (isChecked)
				mCheckedIds.add(id);
			else
				mCheckedIds.remove(id);
			if (mResponder != null)
				mResponder.onCheckedChanged(button, isChecked);
		}
	};

	public QuickInfoAdapter(Vector<GeoItems> items, boolean isFavourite,
			CompoundButton.OnCheckedChangeListener responder, Activity parent) {
		mItems = items;
		mIsFavourite = isFavourite;
		mResponder = responder;
		mParent = parent;
		if (!isFavourite) {
			mItems.add(0, new GeoIcon(0, 0, -1, R.drawable.qi_row_marker,
					parent.getString(R.string.qi_add_marker), ""));
			mItems.add(1, new GeoIcon(0, 0, -1, R.drawable.qi_row_gps,
					parent.getString(R.string.dist_from_gps), ""));
		}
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

	/**
	 * Puts item in the place of the item with the same dbId.
	 */
	public void substituteItem(GeoItems item) {
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.elementAt(i).dbId == item.dbId) {
				mItems.set(i, item);
			}
		}
	}

	public void removeItemWithId(int id) {
		for (int i = mItems.size() - 1; i >= 0; i--) {
			if (mItems.elementAt(i).dbId == id) {
				mItems.remove(i);
			}
		}
	}

	/**
	 * The row's root is a RelativeLayout: QuickInfoActivity tells its header and footer (plain
	 * LinearLayouts) from the item rows by their class.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mParent).inflate(R.layout.quickinfo_row, parent, false);
		GeoItems item = mItems.elementAt(position);

		ImageView icon = (ImageView) convertView.findViewById(R.id.qiRowIcon);
		if (item.getIconId() > 0) {
			icon.setImageResource(item.getIconId());
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.INVISIBLE);
		}

		((TextView) convertView.findViewById(R.id.qiRowName)).setText(item.getName());
		TextView category = (TextView) convertView.findViewById(R.id.qiRowCategory);
		String cat = item.getCategory();
		category.setText(cat);
		category.setVisibility(cat == null || cat.length() == 0 ? View.GONE : View.VISIBLE);

		CheckBox check = (CheckBox) convertView.findViewById(R.id.qiRowCheck);
		check.setVisibility(mIsFavourite ? View.VISIBLE : View.GONE);
		check.setOnCheckedChangeListener(null);
		check.setChecked(mIsFavourite && mCheckedIds.contains(item.dbId));
		check.setTag(item);
		check.setOnCheckedChangeListener(mIsFavourite ? mCheckTracker : null);
		return convertView;
	}
}
