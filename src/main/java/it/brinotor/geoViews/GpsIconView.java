package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;

import it.brinotor.common.GeoIcon;

/**
 * The GPS position on the map: its icon turned to the bearing (degrees clockwise from north). The
 * speed (m/s) of the last fix is kept for the map to draw the heading line.
 */
public class GpsIconView extends GeoIconView {

	private float bearing = 0;
	private float speed = 0;

	public GpsIconView(Context context, GeoIcon item) {
		super(context, item);
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
		invalidate();
	}

	public float getBearing() {
		return bearing;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getSpeed() {
		return speed;
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(bearing, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
