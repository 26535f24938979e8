package it.brinotor.myinfo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.CommonBase;
import it.brinotor.infos.InfoActivity;
import it.brinotor.resources.R;

/**
 * Edit list of the saved info places (opened by InfoActivity's Edit button, request 30): each
 * row is a place with an Up button (it changes place with the one above) and a delete button
 * (asks first); a tap on a place opens its edit (MyInfoEditActivity, request 30). Done goes back
 * to the places; Map answers RESULT_BACK_TO_MAP (17382), which InfoActivity passes on to close
 * the hub. Select a pin opens the pin map (InfoActivity, PIN_ACTION), where a ski resort's
 * balloon saves one more place.
 */
public class MyInfoListItemsActivity extends ListActivity implements View.OnClickListener {

	public static final int RESULT_BACK_TO_MAP = 17382;
	private static final int REQUEST_EDIT = 30;

	private MyInfosManager mManager;
	private LocationsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_list_items);
		findViewById(R.id.infoListMapButton).setOnClickListener(this);
		findViewById(R.id.infoListDoneButton).setOnClickListener(this);
		findViewById(R.id.infoListPinButton).setOnClickListener(this);
		mManager = new MyInfosManager(this);
		mAdapter = new LocationsAdapter();
		setListAdapter(mAdapter);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.infoListMapButton:
			setResult(RESULT_BACK_TO_MAP);
			finish();
			break;
		case R.id.infoListDoneButton:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.infoListPinButton:
			startActivityForResult(new Intent(this, InfoActivity.class).setAction(CommonBase.PIN_ACTION), InfoActivity.REQUEST_PIN_ACTION);
			break;
		case R.id.infoItemDelete:
			confirmDelete((Integer) v.getTag());
			break;
		case R.id.infoItemUp:
			int index = (Integer) v.getTag();
			if (index > 0) {
				mManager.moveLocation(index, index - 1);
				mAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, MyInfoEditActivity.class);
		i.putExtra("descriptor", mManager.getLocation(position));
		i.putExtra("location", position);
		startActivityForResult(i, REQUEST_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == InfoActivity.REQUEST_PIN_ACTION || requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
			// the edit (or the pin map's) saved the place through a manager of its own
			mManager = new MyInfosManager(this);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void confirmDelete(final int index) {
		new AlertDialog.Builder(this)
				.setTitle(mManager.getLocation(index).getName())
				.setMessage(R.string.info_delete_location)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mManager.removeLocation(index);
						mAdapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private class LocationsAdapter extends BaseAdapter {

		public int getCount() {
			return mManager.getLocationSize();
		}

		public Object getItem(int position) {
			return mManager.getLocation(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(MyInfoListItemsActivity.this).inflate(R.layout.info_list_item, parent, false);
			((TextView) convertView.findViewById(R.id.infoItemName)).setText(mManager.getLocation(position).getName());
			View up = convertView.findViewById(R.id.infoItemUp);
			up.setTag(position);
			up.setOnClickListener(MyInfoListItemsActivity.this);
			up.setEnabled(position > 0);
			View delete = convertView.findViewById(R.id.infoItemDelete);
			delete.setTag(position);
			delete.setOnClickListener(MyInfoListItemsActivity.this);
			return convertView;
		}
	}
}
