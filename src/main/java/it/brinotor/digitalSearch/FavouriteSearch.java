package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.QuickInfoAdapter;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.Vector;

/**
 * The favourites: what the user stored in the markers provider (markers, routes, chart objects
 * saved as favourite), by name, with a check box on each row. A tap hands the item to the map:
 * a route with result 5 + "ID" (it becomes the active route), anything else with result 4 + "X",
 * "Y" (the map centres on it). With "shouldShowFooterKey" (the menu's Favourites) a footer
 * deletes the checked items.
 *
 * Subclasses (RoutesSearch2) list other items: they override getObjects and set up their own
 * layout and adapter in onCreate; the favourites list is then not built.
 */
public class FavouriteSearch extends ListActivity implements CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "FavouriteSearch";

	private QuickInfoAdapter mAdapter;
	private final Vector<GeoItems> mChecked = new Vector<GeoItems>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_favourites_layout);
	}

	/**
	 * Runs after the subclass's onCreate, so the list is built only when it set none.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (getListAdapter() != null)
			return;
		mAdapter = new QuickInfoAdapter(getObjects(), true, this, this);
		setListAdapter(mAdapter);

		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if (handler != null) {
			handler.setTitle(R.string.archivemenu);
			handler.setLeftButton(R.string.map, new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			handler.closeHandler();
		}

		if (getIntent().getBooleanExtra("shouldShowFooterKey", false)) {
			findViewById(R.id.favouritesFooter).setVisibility(View.VISIBLE);
			findViewById(R.id.favouritesDeleteButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!mChecked.isEmpty())
						confirmDelete();
				}
			});
		}
	}

	/**
	 * The stored markers (TYPE 0), routes (2, temporary ones are 7) and favourite chart objects (3),
	 * by name.
	 */
	protected Vector<GeoItems> getObjects() {
		Vector<GeoItems> items = new Vector<GeoItems>();
		Cursor cur = getContentResolver().query(GeoItems.GeoItem.CONTENT_URI, new String[] { "_id" },
				"TYPE IN (0,2,3)", null, "NAME COLLATE NOCASE");
		if (cur == null)
			return items;
		while (cur.moveToNext()) {
			GeoItems item = Utils.buildGenericItemFromId(this, cur.getInt(0));
			if (item != null)
				items.add(item);
		}
		cur.close();
		Log.d(TAG, items.size() + " favourites");
		return items;
	}

	/**
	 * A row's check box: the box's tag is the row's item.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		GeoItems item = (GeoItems) buttonView.getTag();
		mChecked.remove(item);
		if (isChecked)
			mChecked.add(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		GeoItems item = (GeoItems) getListAdapter().getItem(position);
		Intent data = new Intent();
		if (item instanceof Route) {
			data.putExtra("ID", item.dbId);
			setResult(5, data);
		} else {
			data.putExtra("X", item.getX());
			data.putExtra("Y", item.getY());
			setResult(4, data);
		}
		finish();
	}

	private void confirmDelete() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.menu_favourites_delete_confirm);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				for (GeoItems item : mChecked) {
					item.removeFromDb(FavouriteSearch.this);
					mAdapter.removeItemWithId(item.dbId);
				}
				mChecked.clear();
				mAdapter.notifyDataSetChanged();
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		if (!isFinishing())
			alert.show();
	}
}
