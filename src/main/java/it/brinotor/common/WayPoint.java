/*
 * Holds one route point: its map position from GeoItems, its number within the route, and flags
 * for first, last, overshot and selected. Route renumbers points through setNo and saves each one
 * with commitOnDb, which stores the point as an item and then links it to the route's id in a
 * separate waypoint table.
 */
package it.brinotor.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.graphics.Point;
import android.net.Uri;

import it.brinotor.geoViews.GeoItemsView;

/**
 * A single route point. no is its position number; wayPointId is set by both constructors.
 */
public class WayPoint extends GeoItems {
	private int no = 0;
	private int wayPointId;
	private boolean isOvershot;
	private boolean isLast;
	private boolean isFirst;
	private boolean isSelect;
	
	public boolean isOvershot() {
		return isOvershot;
	}
	public void setOvershot(boolean isOvershot) {
		this.isOvershot = isOvershot;
	}
	public boolean isLast() {
		return isLast;
	}
	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}
	
	public boolean isFirst() {
		return isFirst;
	}
	public void setFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}
	
	public boolean isSelect() {
		return isSelect;
	}
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
	public WayPoint(int x, int y, int id, int no) {
		super(x, y, id);
		wayPointId = id;
		this.no = no;
	}
	public WayPoint(Point p, int id, int no) {
		super(p, id);
		wayPointId = id;
		this.no = no;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}
	@Override
	public GeoItemsView createView(Context c) {
		return null;
	}

	public int getId(){
		return wayPointId;
		
	}
	@Override
	public int getType() {
		return 6;
	}
	
	@Override
	protected String serialize() {
		return "hello there! I m a waypoint";
	}
	/**
	 * Saves the point through the base class, whose dbId is then linked to routeId with a new
	 * WAYPOINT row. Returns true whenever the base save succeeded, even if inserting the link row
	 * threw and was printed.
	 */
	public boolean commitOnDb(Context con, int routeId) {
		boolean success = false;
		if(super.commitOnDb(con)) {
			try {
				Uri ux = Uri.parse(String.format("content://%s/WAYPOINT", "it.brinotor.singleAppEurope.GeoItemsContentProvider"));
				ContentValues values = new ContentValues();
				values.put("ROUTE_ID", routeId);
				values.put("WAYPOINT_ID", dbId);
				con.getContentResolver().insert(ux, values);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			success = true;
		}
		return success;
	}
}
