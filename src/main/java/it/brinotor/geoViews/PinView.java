/*
 * A touchable, movable pin icon that may be linked to a GPS icon view. Hit tests use the view's
 * hit rectangle. The GPS helpers read the linked icon's geo point and screen rectangle, and return
 * null or false when no GPS icon is linked.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import it.brinotor.common.GeoIcon;
import it.brinotor.resources.R;

public class PinView extends GeoIconView {
	private GpsIconView gps;
	public boolean connected=false;
	private Point gpsPoint;
	
	/**
	 * Reused by the hit tests so no Rect is allocated per touch.
	 */
	private Rect tmpRect = new Rect();
	
	protected PinView(Context context, GeoIcon item, GpsIconView gps) {
		super(context, item);
		this.gps=gps;
		this.gpsPoint = new Point();
	}
	
	public static PinView create(Context context, int x, int y, GpsIconView gps) {
		return new PinView(context, new GeoIcon(x,y, -1, R.drawable.pin, "pin", ""), gps);
	}

	public int getDrawableHeight() {
		// 0 when no drawable is loaded.
		return dr == null ? 0 : dr.getIntrinsicHeight();
	}

	@Override
	public boolean hcsIsTouchedByPoint(Point point) {
		getHitRect(tmpRect);
		return tmpRect.contains(point.x, point.y);
	}

	@Override
	public boolean hcsMovable() {
		return true;
	}

	@Override
	public boolean isTouchable() {
		return true;
	}

	// Copies the GPS icon's geo position into this pin and returns the icon's on-screen center
	public Point getGpsPoint() {
		if (gps==null)
			return null;
		else {
			item.geoPoint.x = gps.item.getPoint().x;
			item.geoPoint.y = gps.item.getPoint().y;
			
			int xCenterGPS = gps.getLeft()+gps.getWidth()/2;
			int yCenterGPS = gps.getTop() +gps.getHeight()/2;
			// The same Point instance is returned on every call, so a caller that keeps it must
			// copy it.
			this.gpsPoint.set(xCenterGPS,yCenterGPS);
				
			return gpsPoint;
		}
	}

	public boolean hcsCheckIfIntersectWithGps(int x, int y) {
		if (gps==null)
			return false;
		else {
			// Tests the point against the GPS icon's hit rectangle, not this pin's.
			gps.getHitRect(tmpRect);
			return tmpRect.contains(x, y);
		}
	}	
}
