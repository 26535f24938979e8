package it.brinotor.common;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Point;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import it.brinotor.geoViews.GeoItemsView;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the map at a point in mercator metres: markers, photos, routes and their waypoints,
 * tracks, favourite chart objects. Stored items are rows of the Markers table of
 * GeoItemsContentProvider (dbId is the row id, -1 when not stored); the TYPE column tells the
 * kind (getType), EXTENDED_INFOS holds serialize(), ICON_NAME the icon's resource name.
 */
public class GeoItems {

	/**
	 * The items' table in the content provider.
	 */
	public static final class GeoItem implements BaseColumns {
		public static final String AUTHORITY = "it.brinotor.singleAppEurope.GeoItemsContentProvider";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

		private GeoItem() {
		}
	}

	private static final String TAG = "GeoItems";

	public int dbId;
	public Point geoPoint;
	protected JSONObject extras;
	protected int subType;
	private String name;
	private String uuid = "";
	private long modDate;
	private double altitude;

	public GeoItems(int x, int y, int id) {
		geoPoint = new Point(x, y);
		dbId = id;
	}

	public GeoItems(Point p, int id) {
		this(p.x, p.y, id);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return "";
	}

	public int getIconId() {
		return 0;
	}

	/**
	 * The kind of item, stored in the TYPE column: 0 marker, 1 photo, 2 route (7 while temporary),
	 * 3 chart object, 4 track, 6 waypoint; -1 for a plain item, which is not stored.
	 */
	protected int getType() {
		return -1;
	}

	public int getSubType() {
		return subType;
	}

	/**
	 * Seconds since the epoch of the last commit.
	 */
	public long getModDate() {
		return modDate;
	}

	public double getAltitude() {
		return altitude;
	}

	public int getX() {
		return geoPoint.x;
	}

	public int getY() {
		return geoPoint.y;
	}

	public Point getPoint() {
		return geoPoint;
	}

	public void setPoint(Point p) {
		geoPoint.set(p.x, p.y);
	}

	public void setXY(int x, int y) {
		geoPoint.set(x, y);
	}

	/**
	 * A plain item has no view of its own.
	 */
	public GeoItemsView createView(Context c) {
		return null;
	}

	protected String serialize() {
		return getExtras().toString();
	}

	/**
	 * extras is JSON; anything else gives empty extras.
	 */
	public void setExtras(String extras) {
		try {
			this.extras = new JSONObject(extras);
		} catch (JSONException e) {
			this.extras = new JSONObject();
		}
	}

	public JSONObject getExtras() {
		if (extras == null)
			extras = new JSONObject();
		return extras;
	}

	/**
	 * Fills the fields that only stored items have (from a row of the Markers table).
	 */
	void setStored(String uuid, long modDate) {
		this.uuid = uuid == null ? "" : uuid;
		this.modDate = modDate;
	}

	/**
	 * Writes the item: updates its row, or inserts a new one and takes its id. Returns false when
	 * the provider refuses the row (e.g. a name already used).
	 */
	public boolean commitOnDb(Context con) {
		ContentValues values = new ContentValues();
		values.put("X", getX());
		values.put("Y", getY());
		values.put("NAME", getName());
		values.put("ICON_NAME", iconName(con));
		values.put("TYPE", getType());
		values.put("SUB_TYPE", getSubType());
		values.put("EXTENDED_INFOS", serialize());
		long now = System.currentTimeMillis() / 1000;
		values.put("MOD_DATE", now);
		try {
			if (dbId > 0 && con.getContentResolver().update(GeoItem.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(dbId) }) > 0) {
				modDate = now;
				return true;
			}
			if (uuid.length() == 0)
				uuid = UUID.randomUUID().toString();
			values.put("UUID", uuid);
			Uri row = con.getContentResolver().insert(GeoItem.CONTENT_URI, values);
			dbId = (int) ContentUris.parseId(row);
			modDate = now;
			return true;
		} catch (SQLException e) {
			Log.w(TAG, "commit of " + getName() + " failed: " + e.getMessage());
			return false;
		}
	}

	public boolean removeFromDb(Context con) {
		if (dbId <= 0)
			return false;
		return con.getContentResolver().delete(GeoItem.CONTENT_URI, "_id=?", new String[] { String.valueOf(dbId) }) > 0;
	}

	private String iconName(Context con) {
		int icon = getIconId();
		if (icon == 0)
			return "";
		try {
			return con.getResources().getResourceEntryName(icon);
		} catch (Resources.NotFoundException e) {
			return "";
		}
	}
}
