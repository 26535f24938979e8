/*
 * Stand-in for the old osmdroid (org.andnav.osm, a customised fork the app was built with, not
 * served). A plain map view: it keeps the centre, the zoom level and the renderer, answers the
 * visible spans from them (spherical mercator tiles of the renderer's size), and draws a plain
 * placeholder with the renderer's name; no tiles are fetched. Only the members the app uses.
 */
package org.andnav.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.util.IOpenStreetMapRendererInfo;
import org.andnav.osm.views.util.OpenStreetMapRendererFactory;

public class OpenStreetMapView extends View {

	private static final int PLACEHOLDER_COLOR = 0xFFE6E2D8;

	private final OpenStreetMapViewController mController;
	private IOpenStreetMapRendererInfo mRenderer = OpenStreetMapRendererFactory.BRINOTOR;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoomLevel;
	private boolean mMultiTouchControls = true;
	private boolean mPinching;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public OpenStreetMapView(Context context) {
		super(context);
		mController = new OpenStreetMapViewController(this);
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
	}

	public OpenStreetMapViewController getController() {
		return mController;
	}

	public void setMultiTouchControls(boolean on) {
		mMultiTouchControls = on;
	}

	/**
	 * Told by the map screen while a pinch is in progress.
	 */
	public void isPinching(boolean pinching) {
		mPinching = pinching;
	}

	public void setRenderer(IOpenStreetMapRendererInfo renderer) {
		mRenderer = renderer;
		setZoomLevel(mZoomLevel);
		invalidate();
	}

	void setMapCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	int setZoomLevel(int zoomLevel) {
		mZoomLevel = Math.max(mRenderer.zoomMinLevel(), Math.min(mRenderer.zoomMaxLevel(), zoomLevel));
		invalidate();
		return mZoomLevel;
	}

	/** side of the whole world in pixels at the current zoom level */
	private double worldSize() {
		return (double) mRenderer.maptileSizePx() * (1 << mZoomLevel);
	}

	public int getLongitudeSpanE6() {
		double span = getWidth() / worldSize() * 360.0;
		return (int) (Math.min(span, 360.0) * 1E6);
	}

	/**
	 * Latitude between the top and the bottom edge of the view, around the centre.
	 */
	public int getLatitudeSpanE6() {
		double world = worldSize();
		double lat = Math.toRadians(mCenter.getLatitudeE6() / 1E6);
		double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
		double top = Math.max(0, y - getHeight() / 2.0);
		double bottom = Math.min(world, y + getHeight() / 2.0);
		return (int) ((latitudeAt(top, world) - latitudeAt(bottom, world)) * 1E6);
	}

	private static double latitudeAt(double y, double world) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(PLACEHOLDER_COLOR);
		float line = mTextPaint.getTextSize() * 1.4f;
		canvas.drawText(mRenderer.name() + " - zoom " + mZoomLevel, line, line * 2, mTextPaint);
	}
}
