package it.brinotor.myinfo;

import android.app.ListActivity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.SkiStationObject;
import it.brinotor.myinfo.skiweather.SkiWeatherObject;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.Vector;

/**
 * Edit of a saved info place ("Wind & tides" place): extra "descriptor" is the place
 * (MyInfoDescriptor: name, position, items), "location" its index among the saved places (-2 for
 * a new one: the map's ski-resort balloon) and "skiinfo" the ski resort it was made from, whose
 * snow report (snow stations, weather of the next days) is shown. Started
 * with request 30 by the map's ski-resort balloon and by the edit list of the places, and by the
 * gallery's Weather entry (the resort asked again for the place's position). The name
 * can be changed, the entries moved up or removed; Save keeps the place in MyInfosManager (a new
 * one after the others) and answers RESULT_OK + "location", its index. Back changes nothing.
 */
public class MyInfoEditActivity extends ListActivity implements View.OnClickListener {

	private static final String TAG = "MyInfoEditActivity";

	private MyInfoDescriptor descriptor;
	private int location;
	private EditText name;
	private ItemsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfo_edit);
		Bundle b = getIntent().getExtras();
		descriptor = (MyInfoDescriptor) b.getSerializable("descriptor");
		location = b.getInt("location", -2);
		NaviItemAppSkiResort resort = (NaviItemAppSkiResort) b.getSerializable("skiinfo");

		name = (EditText) findViewById(R.id.myInfoName);
		name.setText(descriptor.getName());
		Vector<String> ll = Utils.LatLongRep(NavManager.mMtoLatLong(descriptor.getPosition()));
		((TextView) findViewById(R.id.myInfoPosition)).setText(ll.elementAt(0) + "  " + ll.elementAt(1));
		TextView resortView = (TextView) findViewById(R.id.myInfoResort);
		if (resort != null) {
			descriptor.setCurrentResort(resort);
			StringBuilder report = new StringBuilder(resort.itemName);
			for (SkiStationObject s : descriptor.getSkiStation())
				report.append('\n').append(getString(R.string.ski_station_line, s.name, s.altitude, s.snowDepth, s.freshSnow));
			for (SkiWeatherObject w : descriptor.getWeatherStation())
				report.append('\n').append(getString(R.string.ski_weather_line, w.date, w.sky, w.minTemp, w.maxTemp, w.snowfall));
			resortView.setText(report);
		} else
			resortView.setVisibility(View.GONE);
		findViewById(R.id.myInfoSave).setOnClickListener(this);
		adapter = new ItemsAdapter();
		setListAdapter(adapter);
		Log.d(TAG, "place " + descriptor.getName() + " location " + location);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myInfoSave:
			save();
			break;
		case R.id.myInfoItemUp:
			moveUp((Integer) v.getTag());
			break;
		case R.id.myInfoItemRemove:
			descriptor.removeItemAt((Integer) v.getTag());
			adapter.notifyDataSetChanged();
			break;
		}
	}

	/** The entry at position changes place with the one above; each entry keeps its order. */
	private void moveUp(int position) {
		if (position == 0)
			return;
		Vector<MyInfoItem> items = new Vector<MyInfoItem>();
		for (int i = 0; i < descriptor.getItemsNo(); i++)
			items.add(descriptor.getItemAt(i));
		items.add(position - 1, items.remove(position));
		for (int i = 0; i < items.size(); i++)
			items.set(i, new MyInfoItem(items.elementAt(i).getType(), items.elementAt(i).getUrl(), i));
		descriptor.setItems(items);
		adapter.notifyDataSetChanged();
	}

	private void save() {
		String n = name.getText().toString().trim();
		if (n.length() == 0) {
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.alert_insert_name)
					.setPositiveButton(R.string.ok, null).show();
			return;
		}
		descriptor.setName(n);
		MyInfosManager manager = new MyInfosManager(this);
		if (location >= 0)
			manager.setLocation(location, descriptor);
		else
			location = manager.addLocation(descriptor);
		setResult(RESULT_OK, new Intent().putExtra("location", location));
		finish();
	}

	/** The place's entries: icon, label, Up and Remove. */
	private class ItemsAdapter extends BaseAdapter {

		public int getCount() {
			return descriptor.getItemsNo();
		}

		public Object getItem(int position) {
			return descriptor.getItemAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(MyInfoEditActivity.this).inflate(R.layout.myinfo_edit_row, parent, false);
			MyInfoGalleryActivity.bindItem(MyInfoEditActivity.this, convertView, descriptor, descriptor.getItemAt(position));
			View up = convertView.findViewById(R.id.myInfoItemUp);
			up.setTag(position);
			up.setOnClickListener(MyInfoEditActivity.this);
			up.setEnabled(position > 0);
			View remove = convertView.findViewById(R.id.myInfoItemRemove);
			remove.setTag(position);
			remove.setOnClickListener(MyInfoEditActivity.this);
			return convertView;
		}
	}
}
