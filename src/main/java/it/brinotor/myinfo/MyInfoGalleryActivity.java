/*
 * Shows the saved places one at a time, read from a MyInfosManager that onResume rebuilds so
 * changes made by the edit screens appear; mCurrent is the shown place's index, kept across
 * recreation and clamped by showPage. Previous and Next only change mCurrent and redraw. A tapped
 * entry starts a screen: the wind map through an intent action, tide and current screens with the
 * station's url and x/y, or, for weather, a background request for the place's position whose
 * first resort opens MyInfoEditActivity. bindItem is static so MyInfoEditActivity's rows draw
 * entries the same way.
 */
package it.brinotor.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.infos.InfoActivity;
import it.brinotor.myinfo.skiweather.GetWeatherInfoThread;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.WeatherListener;
import it.brinotor.myinfo.skiweather.WeatherRequests;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;

import java.util.Vector;

/**
 * The saved info places, one page each (embedded in InfoActivity): the place's name and position
 * and its entries. Previous / next move between the places. An entry opens what it shows: the
 * wind forecast map (InfoActivity with the wind action), the snow report of the nearest ski
 * resort (asked of the server), the tide or current station screen.
 */
public class MyInfoGalleryActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "MyInfoGalleryActivity";
	/**
	 * Set as the intent action when a wind entry opens InfoActivity.
	 */
	private static final String WIND_ACTION = "it.brinotor.myinfo.WIND_ACTION";

	private MyInfosManager mManager;
	/**
	 * Can leave the valid range after paging or after places are removed elsewhere; showPage pulls
	 * it back before use.
	 */
	private int mCurrent = 0;
	/**
	 * Null when no place is saved; the list then has no adapter, so onItemClick has no entry to
	 * reach it through.
	 */
	private MyInfoDescriptor mDescriptor;
	private TextView mName;
	private TextView mPosition;
	private TextView mPage;
	private ListView mItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_gallery);
		mName = (TextView) findViewById(R.id.infoGalleryName);
		mPosition = (TextView) findViewById(R.id.infoGalleryPosition);
		mPage = (TextView) findViewById(R.id.infoGalleryPage);
		mItems = (ListView) findViewById(R.id.infoGalleryItems);
		mItems.setOnItemClickListener(this);
		findViewById(R.id.infoGalleryPrev).setOnClickListener(this);
		findViewById(R.id.infoGalleryNext).setOnClickListener(this);
		// Only the index is restored here; the page is drawn in onResume, which runs after
		// onCreate once the manager is read.
		if (savedInstanceState != null)
			mCurrent = savedInstanceState.getInt("current", 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// read again: the edit list may have removed places
		mManager = new MyInfosManager(this);
		showPage();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current", mCurrent);
	}

	private void showPage() {
		int size = mManager.getLocationSize();
		if (size == 0) {
			mDescriptor = null;
			mName.setText("");
			mPosition.setText("");
			mPage.setText("");
			mItems.setAdapter(null);
			return;
		}
		// Example: with 3 places and mCurrent 5 (two places deleted meanwhile), mCurrent becomes 2
		// and the page reads "3/3" with Next disabled.
		if (mCurrent >= size)
			mCurrent = size - 1;
		if (mCurrent < 0)
			mCurrent = 0;
		mDescriptor = mManager.getLocation(mCurrent);
		mName.setText(mDescriptor.getName());
		Vector<String> ll = Utils.LatLongRep(NavManager.mMtoLatLong(mDescriptor.getPosition()));
		mPosition.setText(ll.elementAt(0) + "  " + ll.elementAt(1));
		mPage.setText((mCurrent + 1) + "/" + size);
		// Disabling the end buttons keeps onClick's step from leaving the range in normal use.
		findViewById(R.id.infoGalleryPrev).setEnabled(mCurrent > 0);
		findViewById(R.id.infoGalleryNext).setEnabled(mCurrent < size - 1);
		mItems.setAdapter(new ItemsAdapter(mDescriptor));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.infoGalleryPrev:
			// No bound check here; showPage clamps the index.
			mCurrent--;
			showPage();
			break;
		case R.id.infoGalleryNext:
			mCurrent++;
			showPage();
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter was built from this same descriptor, so position indexes its items directly.
		MyInfoItem item = mDescriptor.getItemAt(position);
		Intent i;
		switch (item.getType()) {
		case MyInfoItem.TYPE_WIND:
			i = new Intent(this, InfoActivity.class);
			i.setAction(WIND_ACTION);
			startActivity(i);
			break;
		case MyInfoItem.TYPE_TIDE: {
			// The entry keeps only the station url; with no matching station nothing is opened.
			MyInfoDescriptor.StationInfo station = findStation(mDescriptor.getTides(), item.getUrl());
			if (station == null)
				break;
			i = new Intent(this, TideActivity.class);
			i.putExtra("TideURL", station.url);
			i.putExtra("X", station.position.x);
			i.putExtra("Y", station.position.y);
			startActivity(i);
			break;
		}
		case MyInfoItem.TYPE_CURRENT: {
			MyInfoDescriptor.StationInfo station = findStation(mDescriptor.getCurrents(), item.getUrl());
			if (station == null)
				break;
			i = new Intent(this, CurrentActivity.class);
			i.putExtra("CurrentURL", station.url);
			i.putExtra("X", station.position.x);
			i.putExtra("Y", station.position.y);
			startActivity(i);
			break;
		}
		case MyInfoItem.TYPE_WEATHER: {
			// the place keeps no resort: the snow report is asked again for its position and the
			// nearest resort's is shown, in the place's edit as the resort's balloon shows it
			final int location = mCurrent;
			final MyInfoDescriptor place = mDescriptor;
			final GetWeatherInfoThread thread = new GetWeatherInfoThread();
			// The thread is started before the request is queued, and every listener callback
			// except the single-result one stops it.
			thread.start();
			Location l = NavManager.mMtoLatLong(place.getPosition());
			WeatherRequests req = new WeatherRequests();
			req.setCoord(l.getLatitude(), l.getLongitude(), new WeatherListener() {
				// Only the list result is used.
				public void onResultRetrieved(NaviItemAppSkiResort result) {
				}

				public void onResultsRetrieved(final Vector<NaviItemAppSkiResort> results) {
					thread.stopThread();
					// No resort near the position: nothing opens.
					if (results.isEmpty())
						return;
					// Posting keeps startActivity on the UI thread whatever thread calls the
					// listener.
					runOnUiThread(new Runnable() {
						public void run() {
							Intent edit = new Intent(MyInfoGalleryActivity.this, MyInfoEditActivity.class);
							edit.putExtra("descriptor", place);
							// A non-negative index makes the edit's Save overwrite this place
							// instead of adding one; started without a request code, so the change
							// shows when onResume reads the file again.
							edit.putExtra("location", location);
							edit.putExtra("skiinfo", results.firstElement());
							startActivity(edit);
						}
					});
				}

				// On an exception or error the thread is stopped and nothing is shown.
				public void onException(String message) {
					thread.stopThread();
				}

				public void onError(String error) {
					thread.stopThread();
				}
			});
			thread.addRequest(req);
			break;
		}
		default:
			Log.d(TAG, "entry of type " + item.getType() + " has no screen");
		}
	}

	/**
	 * Linear scan returning the first station with an equal url; stations with a null url never
	 * match.
	 */
	private static MyInfoDescriptor.StationInfo findStation(Vector<MyInfoDescriptor.StationInfo> stations, String url) {
		for (MyInfoDescriptor.StationInfo s : stations) {
			if (s.url != null && s.url.equals(url))
				return s;
		}
		return null;
	}

	/**
	 * Shows an entry in a row (infoRowIcon, infoRowLabel): an icon and a label by type; tide and
	 * current entries are named after their station.
	 */
	static void bindItem(Activity a, View row, MyInfoDescriptor place, MyInfoItem item) {
		ImageView icon = (ImageView) row.findViewById(R.id.infoRowIcon);
		TextView label = (TextView) row.findViewById(R.id.infoRowLabel);
		MyInfoDescriptor.StationInfo station;
		switch (item.getType()) {
		case MyInfoItem.TYPE_WIND:
			icon.setImageResource(R.drawable.info_wind);
			label.setText(R.string.info_item_wind);
			break;
		case MyInfoItem.TYPE_TIDE:
			icon.setImageResource(R.drawable.info_tide);
			station = findStation(place.getTides(), item.getUrl());
			// Falls back to the raw url when the place has no station with that url.
			label.setText(a.getString(R.string.info_item_tide, station != null ? station.name : item.getUrl()));
			break;
		case MyInfoItem.TYPE_CURRENT:
			icon.setImageResource(R.drawable.info_current);
			station = findStation(place.getCurrents(), item.getUrl());
			label.setText(a.getString(R.string.info_item_current, station != null ? station.name : item.getUrl()));
			break;
		// Weather and any type not listed above get the weather icon and label.
		default:
			icon.setImageResource(R.drawable.info_weather);
			label.setText(R.string.info_item_weather);
		}
	}

	/**
	 * The entries of one place.
	 */
	private class ItemsAdapter extends BaseAdapter {
		/**
		 * Each page gets a new adapter holding that page's place.
		 */
		private final MyInfoDescriptor mPlace;

		ItemsAdapter(MyInfoDescriptor place) {
			mPlace = place;
		}

		public int getCount() {
			return mPlace.getItemsNo();
		}

		public Object getItem(int position) {
			return mPlace.getItemAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A reused row is fully rewritten by bindItem, which sets both icon and label for
			// every type.
			if (convertView == null)
				convertView = LayoutInflater.from(MyInfoGalleryActivity.this).inflate(R.layout.info_gallery_row, parent, false);
			bindItem(MyInfoGalleryActivity.this, convertView, mPlace, mPlace.getItemAt(position));
			return convertView;
		}
	}
}
