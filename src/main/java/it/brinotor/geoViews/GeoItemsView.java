/*
 * Abstract base for map-marker views that wrap a GeoItems model. Position reads and writes go to
 * the model rather than to the View's own layout state. The hcs hooks give defaults for the host's
 * touch handling: not touchable, not movable, never hit. Subclasses override them.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import it.brinotor.common.GeoItems;

public abstract class GeoItemsView extends View {
	public GeoItems item;
	protected boolean selected=false;
	
	public GeoItemsView(Context context, GeoItems item) {
		super(context);
		this.item=item;
	}
	
	/**
	 * Set Geo coord
	 * @param p
	 */
	public void setPoint(Point p) {
		item.setPoint(p);
		
	}
	
	public void setXY(int x, int y) {
		
		item.setXY(x, y);
	}
	
	/**
	 * Returns Geo coord
	 */
	public Point getPoint() {
		return item.getPoint();
	}
	
	/**
	 * Overrides View.getX/getY, so callers get the model's coordinates instead of the view's left
	 * plus translation.
	 */
	@Override
	public float getX() {
		return item.getX();
	}
	
	@Override
	public float getY() {
		return item.getY();
	}
	
	public GeoItems getGeoItem() {
		return item;
	}
	
	@Override
	public int getSuggestedMinimumWidth() {
		return super.getSuggestedMinimumWidth();
	}
	
	@Override
	public int getSuggestedMinimumHeight() {
		return super.getSuggestedMinimumHeight();
	}
	
	
	public boolean isTouchable() {
		return false;
	}
	
	//HcsListener related method
	public boolean hcsMovable() {
		return false;
	}

	public void hcsSelected(boolean b) {
		// Selection sticks only for touchable views; otherwise selected is forced to false.
		selected = b && isTouchable();
	}

	public boolean hcsIsTouchedByPoint(Point point) {
		return false;
	}

	public void hcsMoveTo(Point point) {
		// Moving goes through setXY, so it changes the model's coordinates.
		setXY(point.x, point.y);		
	}

	
	
}
