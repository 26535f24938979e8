/*
 * onCreate loads a stored marker (dbId above 0) or prepares a new one, fills the form and builds
 * one tappable ImageView per ICONS entry. onClick routes taps, telling icon choices from buttons
 * by their Integer tag. save checks the form, converts latitude and longitude back to mercator
 * metres and commits the marker to the database before answering the caller.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.Locale;
import java.util.Vector;

/**
 * A marker at a point: a new one (extra "dbId" not above 0, from the quick info list) or the
 * stored marker "dbId" (from the quick info list or the map's balloon); "XCoord", "YCoord" are
 * the point in mercator metres. Started with request 1 (QuickInfoActivity.ADDMARKERACTION).
 * The user gives it a name, an icon and a description, and moves it by its latitude and
 * longitude. Results: a new marker's id as the result code; RESULT_OK + "markerId" for a stored
 * marker saved, RESULT_DELETED + "markerId" for one deleted; RESULT_MAP when Map is pressed.
 */
public class AddMarkerActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "AddMarkerActivity";
	/**
	 * Negative like RESULT_OK (-1), so as long as marker ids are above 0, none of these codes can
	 * be taken for a new marker's id sent as the result code.
	 */
	public static final int RESULT_DELETED = -2;
	public static final int RESULT_MAP = -3;
	/** The icons a marker can have. */
	static final int[] ICONS = { R.drawable.icon_, R.drawable.pin, R.drawable.pin_green, R.drawable.cat_anchorage,
			R.drawable.cat_fuel, R.drawable.cat_hazard, R.drawable.cat_restaurant };

	/**
	 * Null until save first builds a new marker, and set back to null when committing that new
	 * marker fails.
	 */
	private GeoIcon marker;
	/**
	 * A drawable resource id; the icon choices carry the same ids as tags, which showIcon compares
	 * with it.
	 */
	private int iconId;
	private ImageView icon;
	private LinearLayout icons;
	private EditText name;
	private EditText descr;
	private EditText lat;
	private EditText lon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_marker);
		Bundle b = getIntent().getExtras();
		// A missing extra gives -1, and any id not above 0 means a new marker.
		int dbId = b.getInt("dbId", -1);
		Point p = new Point(b.getInt("XCoord"), b.getInt("YCoord"));

		marker = dbId > 0 ? Utils.buildGeoIconFromId(this, dbId) : null;
		icon = (ImageView) findViewById(R.id.addMarkerIcon);
		icons = (LinearLayout) findViewById(R.id.addMarkerIcons);
		name = (EditText) findViewById(R.id.addMarkerName);
		descr = (EditText) findViewById(R.id.addMarkerDescr);
		lat = (EditText) findViewById(R.id.addMarkerLat);
		lon = (EditText) findViewById(R.id.addMarkerLon);
		View delete = findViewById(R.id.addMarkerDelete);
		if (marker != null) {
			iconId = marker.getIconId();
			name.setText(marker.getName());
			descr.setText(marker.getDescr());
			p = marker.getPoint();
			((TextView) findViewById(R.id.addMarkerTitle)).setText(R.string.marker_edit);
			delete.setOnClickListener(this);
		} else {
			iconId = ICONS[0];
			name.setText(freeName());
			((TextView) findViewById(R.id.addMarkerTitle)).setText(R.string.qi_new_marker);
			delete.setVisibility(View.GONE);
		}
		for (int id : ICONS) {
			ImageView choice = new ImageView(this);
			choice.setImageResource(id);
			// Boxed Integer tag: onClick uses it to tell an icon choice from the buttons, and
			// showIcon uses it to mark the chosen one.
			choice.setTag(id);
			choice.setPadding(6, 6, 6, 6);
			choice.setOnClickListener(this);
			icons.addView(choice);
		}
		showIcon();
		Location l = NavManager.mMtoLatLong(p);
		// Locale.US keeps a dot as decimal separator, which Double.parseDouble in save needs; for
		// example 45.123456 shows as 45.12346.
		lat.setText(String.format(Locale.US, "%.5f", l.getLatitude()));
		lon.setText(String.format(Locale.US, "%.5f", l.getLongitude()));
		Vector<String> ll = Utils.LatLongRep(l);
		((TextView) findViewById(R.id.addMarkerPosition)).setText(ll.elementAt(0) + "  " + ll.elementAt(1));
		findViewById(R.id.addMarkerSave).setOnClickListener(this);
		findViewById(R.id.addMarkerMap).setOnClickListener(this);
		Log.d(TAG, "marker " + dbId + " at " + p.x + "," + p.y);
	}

	/** "Marker 1", "Marker 2", ...: the first that no stored item has (names are unique). */
	private String freeName() {
		// No upper bound: one query per candidate, so with Marker 1 and Marker 2 stored, the third
		// query returns Marker 3.
		for (int n = 1;; n++) {
			String s = getString(R.string.marker_default_name, n);
			Cursor c = getContentResolver().query(GeoItems.GeoItem.CONTENT_URI, new String[] { "_id" }, "NAME=?", new String[] { s }, null);
			boolean used = c.getCount() > 0;
			c.close();
			if (!used)
				return s;
		}
	}

	/** The chosen icon, shown large and marked among the choices. */
	private void showIcon() {
		icon.setImageResource(iconId);
		for (int i = 0; i < icons.getChildCount(); i++) {
			View choice = icons.getChildAt(i);
			choice.setBackgroundColor(((Integer) choice.getTag()) == iconId ? Color.rgb(0x33, 0x99, 0xFF) : Color.TRANSPARENT);
		}
	}

	public void onClick(View v) {
		// Only the icon choices have an Integer tag; the buttons have none and go to the switch on
		// their id.
		if (v.getTag() instanceof Integer) {
			iconId = (Integer) v.getTag();
			showIcon();
			return;
		}
		switch (v.getId()) {
		case R.id.addMarkerSave:
			save();
			break;
		case R.id.addMarkerDelete:
			// Reached only for a stored marker, since the delete button gets this listener only
			// when marker is not null.
			new AlertDialog.Builder(this)
					.setTitle(marker.getName())
					.setMessage(R.string.marker_delete_confirm)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							marker.removeFromDb(AddMarkerActivity.this);
							finishWith(RESULT_DELETED);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
			break;
		case R.id.addMarkerMap:
			setResult(RESULT_MAP);
			finish();
			break;
		}
	}

	private void save() {
		String n = name.getText().toString().trim();
		if (n.length() == 0) {
			showError(R.string.alert_insert_name);
			return;
		}
		Location l = new Location("");
		try {
			// A blank or non-numeric field throws and nothing is saved; values are not
			// range-checked here.
			l.setLatitude(Double.parseDouble(lat.getText().toString().trim()));
			l.setLongitude(Double.parseDouble(lon.getText().toString().trim()));
		} catch (NumberFormatException e) {
			showError(R.string.marker_bad_position);
			return;
		}
		Point p = NavManager.latLongToMm(l);
		boolean isNew = marker == null;
		// Id -1 and the empty description are placeholders; the setters below set name, icon,
		// description and point for new and stored markers alike.
		if (isNew)
			marker = new GeoIcon(p.x, p.y, -1, iconId, n, "");
		marker.setName(n);
		marker.setIconId(iconId);
		marker.setDescr(descr.getText().toString());
		marker.setXY(p.x, p.y);
		// False is shown with the marker_already_exist message; a new marker goes back to null so
		// the next Save builds it again.
		if (!marker.commitOnDb(this)) {
			if (isNew)
				marker = null;
			showError(R.string.marker_already_exist);
			return;
		}
		if (isNew) {
			setResult(marker.dbId);
			finish();
		} else {
			finishWith(RESULT_OK);
		}
	}

	private void finishWith(int code) {
		// Used when a stored marker is saved (RESULT_OK) or deleted (RESULT_DELETED); markerId is
		// the marker's dbId.
		setResult(code, new Intent().putExtra("markerId", marker.dbId));
		finish();
	}

	private void showError(int message) {
		new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}
}
