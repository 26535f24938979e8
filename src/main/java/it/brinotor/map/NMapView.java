package it.brinotor.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import it.brinotor.BrinotorApplication;
import it.brinotor.nativelib.NavManager;
import it.brinotor.weather.WindViewController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * The raster chart of the main screen. The engine draws the area of the extents into a square
 * RGB565 bitmap of the configured bitmap size (mapSize); the view shows it scaled to a square of
 * maxSide pixels centred in the view, the same square NOverlayView and the OSM layer use.
 * <p>
 * The extents (shared with NMainView and NOverlayView) are kept consistent here: corners,
 * metersPerPixel (metres per map pixel), mapSize, maxSide and the origin. During a gesture
 * NMainView moves and scales this view with a transformation; at the end it hands the gesture
 * over (setMultiTouchValuesWithOsm), the new extents are set at once, and the new map is drawn
 * when the touch ends, after which NMainView's gesture transformation is reset. While the map is
 * touched other refreshes wait for the end of the touch, unless drawing is forced.
 * <p>
 * Transparent mode (under the OSM layer): the engine draws without its background, which it
 * fills with TRANSPARENT_565, and those pixels are left transparent.
 */
public class NMapView extends View {

	public interface OnZoomChange {
		/** metres per map pixel of the new zoom */
		void onZoomChange(double ppm);
	}

	private static final String TAG = "NMAPVIEW";

	/** half the equator of the spherical mercator: the world runs from minus to plus this, in metres */
	private static final double HALF_WORLD = Math.PI * 6378137.0;
	/** metres per map pixel of setCenterZoomed(Point), unless the map is closer already */
	private static final double ZOOMED_MPP = 4.0;
	/** background colour of the engine's drawing without background (draw with map false) */
	private static final int TRANSPARENT_565 = 0xF81F;

	private final MapInfos extents;
	/** the extents as last set (or saved when a touch starts): getRealScroll measures from them */
	private final MapInfos bounds = new MapInfos();
	private final NavManager navManager;
	private final int bitmapSize;
	private final ShortBuffer buffer;
	private final short[] rgb565;
	private final int[] pixels;
	private final Bitmap bitmap;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect dst = new Rect();

	private boolean drawn;
	private boolean touched;
	private boolean drawPending;
	private boolean commitPending;
	private boolean transparent;
	private boolean mForceDrawing;
	private boolean mIschartSelectorChangedFlag;
	private int osmFactor = 1;
	private double lastMpp;
	private OnZoomChange onZoomChangeListener;
	private WindViewController winds;

	/**
	 * extents gets the bitmap size as mapSize; empty extents (no saved map) show the whole world.
	 */
	public NMapView(Context context, MapInfos extents) {
		super(context);
		this.extents = extents;
		NavManager.Config config = BrinotorApplication.getAppConfig();
		navManager = config.getNavManager();
		bitmapSize = config.getBitmapSize();
		buffer = ByteBuffer.allocateDirect(bitmapSize * bitmapSize * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		rgb565 = new short[bitmapSize * bitmapSize];
		pixels = new int[bitmapSize * bitmapSize];
		bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
		extents.mapSize = bitmapSize;
		if (extents.maxSide == 0)
			extents.maxSide = config.getScreenSize();
		checkExtents();
		lastMpp = extents.metersPerPixel;
		saveBounds();
	}

	public void setOnZoomChangeListener(OnZoomChange listener) {
		onZoomChangeListener = listener;
	}

	public void setWinds(WindViewController winds) {
		this.winds = winds;
	}

	public double getMetersPerPixel() {
		return extents.metersPerPixel;
	}

	/**
	 * A copy of the extents as they are now (the map before a change).
	 */
	public MapInfos getTmpExtents() {
		MapInfos m = new MapInfos();
		copy(extents, m);
		return m;
	}

	/**
	 * Keeps the extents a touch starts from; getRealScroll measures the scroll from them.
	 */
	public void saveBounds() {
		copy(extents, bounds);
	}

	/**
	 * True while the map is touched or animated: refreshes wait for the end. At the end of the
	 * touch a committed gesture or a waiting refresh is drawn.
	 */
	public void setTouched(boolean touched) {
		this.touched = touched;
		if (!touched && (commitPending || drawPending))
			drawMap();
	}

	/** The next refresh draws even while the map is touched. */
	public void setmForceDrawing(boolean force) {
		mForceDrawing = force;
	}

	/** The chart type changed: the next refresh draws at once and autoTransparentSet applies. */
	public void setmIschartSelectorChangedFlag(boolean changed) {
		mIschartSelectorChangedFlag = changed;
	}

	/**
	 * After a chart type change, the map is transparent exactly when the OSM layer is under it.
	 */
	public void autoTransparentSet() {
		if (mIschartSelectorChangedFlag) {
			mIschartSelectorChangedFlag = false;
			setTransparent(getParent() instanceof NMainView && ((NMainView) getParent()).isOSMEnalbed());
		}
	}

	public void setTransparent(boolean transparent) {
		if (this.transparent != transparent) {
			this.transparent = transparent;
			refreshMap();
		}
	}

	public void refreshMap() {
		if (touched && !mForceDrawing && !mIschartSelectorChangedFlag) {
			drawPending = true;
			return;
		}
		drawMap();
	}

	/**
	 * The scroll (screen pixels, under the given pinch scale) limited so that the centre of the
	 * view stays inside the world.
	 */
	public float[] getRealScroll(double scrollX, double scrollY, float scale) {
		double k = screenMpp(bounds) / scale;
		double angle = getParent() instanceof NMainView ? ((NMainView) getParent()).globalAzimuth : 0;
		// the map moves with the finger: the centre goes the other way, in map orientation
		double[] d = rotate(-scrollX, -scrollY, -angle);
		double cx = bounds.getCenterX() + d[0] * k;
		double cy = bounds.getCenterY() - d[1] * k;
		cx = Math.max(-HALF_WORLD, Math.min(HALF_WORLD, cx));
		cy = Math.max(-HALF_WORLD, Math.min(HALF_WORLD, cy));
		double[] s = rotate(-(cx - bounds.getCenterX()) / k, (cy - bounds.getCenterY()) / k, angle);
		return new float[] { (float) s[0], (float) s[1] };
	}

	/**
	 * The end of a gesture: scroll (screen pixels) and scale about (centerX, centerY), applied by
	 * NMainView after the compass rotation azimuth. The point then at the centre of the view
	 * becomes the centre of the extents, metersPerPixel is divided by the scale (at most the whole
	 * world, half of it with the OSM layer: osmFactor 2). The map is drawn at the end of the
	 * touch (setTouched(false), which NMainView's endAnimation calls after this).
	 */
	public void setMultiTouchValuesWithOsm(double scrollX, double scrollY, float scale, float centerX, float centerY, int osmFactor, float azimuth) {
		this.osmFactor = osmFactor;
		double k = screenMpp(extents);
		// offset from the view centre, screen pixels, of the point that ends at the centre
		double dx = (centerX - getWidth() / 2.0) * (1 - 1 / scale) - scrollX / scale;
		double dy = (centerY - getHeight() / 2.0) * (1 - 1 / scale) - scrollY / scale;
		double[] d = rotate(dx, dy, -azimuth);
		setExtents(extents.getCenterX() + d[0] * k, extents.getCenterY() - d[1] * k, extents.metersPerPixel / scale);
		commitPending = true;
	}

	/** Centres on p (mercator metres), zooming in to a detail scale. */
	public void setCenterZoomed(Point p) {
		setExtents(p.x, p.y, Math.min(extents.metersPerPixel, ZOOMED_MPP));
		refreshMap();
	}

	public void setCenterZoomed(Point p, float metersPerPixel) {
		setExtents(p.x, p.y, metersPerPixel);
		refreshMap();
	}

	/** Keeps the centre, sets the zoom. */
	public void setCenterZoomed(double metersPerPixel) {
		setExtents(extents.getCenterX(), extents.getCenterY(), metersPerPixel);
		refreshMap();
	}

	/** Centres on p (mercator metres) at the same zoom. */
	public void setCenterNotZoomed(Point p) {
		setExtents(p.x, p.y, extents.metersPerPixel);
		refreshMap();
	}

	/** Zooms in twice, on the same centre. */
	public void zoomUp() {
		setCenterZoomed(extents.metersPerPixel / 2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		extents.maxSide = Math.max(w, h);
		updateOrigin();
		saveBounds();
		refreshMap();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!drawn)
			return;
		int left = (getWidth() - extents.maxSide) / 2;
		int top = (getHeight() - extents.maxSide) / 2;
		dst.set(left, top, left + extents.maxSide, top + extents.maxSide);
		canvas.drawBitmap(bitmap, null, dst, paint);
	}

	/**
	 * The engine selects the area of the extents and draws it; the RGB565 result becomes the
	 * bitmap. A committed gesture is then reset in NMainView, its map being on screen.
	 */
	private void drawMap() {
		drawPending = false;
		if (getWidth() == 0 || extents.maxSide == 0)
			return;
		checkExtents();
		navManager.selectMapArea(extents.west, extents.south, extents.east, extents.north);
		buffer.clear();
		int res = navManager.drawMap(buffer, !transparent);
		if (res < 0) {
			Log.w(TAG, "drawMap failed: " + res);
			return;
		}
		buffer.rewind();
		buffer.get(rgb565);
		for (int i = 0; i < rgb565.length; i++) {
			int c = rgb565[i] & 0xFFFF;
			if (transparent && c == TRANSPARENT_565) {
				pixels[i] = 0;
			} else {
				int r = (c >> 11) & 0x1F, g = (c >> 5) & 0x3F, b = c & 0x1F;
				pixels[i] = 0xFF000000 | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
			}
		}
		bitmap.setPixels(pixels, 0, bitmapSize, 0, 0, bitmapSize, bitmapSize);
		drawn = true;
		mForceDrawing = false;
		invalidate();
		if (winds != null)
			winds.invalidate();
		if (commitPending) {
			commitPending = false;
			if (getParent() instanceof NMainView) {
				((NMainView) getParent()).resetMultiTouchOffset();
				((NMainView) getParent()).invalidate();
			}
		}
	}

	/**
	 * Sets the extents to the square of mapSize map pixels of mpp metres around (cx, cy); the
	 * zoom is at most the whole world (over osmFactor), the centre inside the world. A change of
	 * zoom is told to the listener.
	 */
	private void setExtents(double cx, double cy, double mpp) {
		double max = extents.getMaxMpu() / osmFactor;
		if (mpp <= 0 || mpp > max)
			mpp = max;
		cx = Math.max(-HALF_WORLD, Math.min(HALF_WORLD, cx));
		cy = Math.max(-HALF_WORLD, Math.min(HALF_WORLD, cy));
		double half = mpp * extents.mapSize / 2;
		extents.west = (int) Math.round(cx - half);
		extents.east = (int) Math.round(cx + half);
		extents.south = (int) Math.round(cy - half);
		extents.north = (int) Math.round(cy + half);
		extents.metersPerPixel = mpp;
		updateOrigin();
		saveBounds();
		if (mpp != lastMpp) {
			lastMpp = mpp;
			Log.d(TAG, "zoom " + mpp + " m/px");
			if (onZoomChangeListener != null)
				onZoomChangeListener.onZoomChange(mpp);
		}
	}

	/**
	 * Extents set from outside (corners only, e.g. a saved map) get their metersPerPixel from the
	 * width and are made square around their centre.
	 */
	private void checkExtents() {
		double span = (double) extents.east - extents.west;
		if (extents.metersPerPixel <= 0 || Math.abs(span - extents.metersPerPixel * extents.mapSize) > 2
				|| Math.abs((extents.north - extents.south) - (extents.east - extents.west)) > 2)
			setExtents(extents.west + span / 2, extents.south + ((double) extents.north - extents.south) / 2, span / extents.mapSize);
	}

	/**
	 * The map point of the view's top-left corner, as NOverlayView computes it.
	 */
	private void updateOrigin() {
		if (getWidth() == 0 || extents.maxSide == 0)
			return;
		double scaleFactor = (double) extents.mapSize / extents.maxSide;
		extents.originX = extents.getWest() + (int) (extents.metersPerPixel * ((extents.maxSide - getWidth()) * scaleFactor) / 2.0);
		extents.originY = extents.getNorth() - (int) (extents.metersPerPixel * ((extents.maxSide - getHeight()) * scaleFactor) / 2.0);
	}

	/** metres per screen pixel */
	private static double screenMpp(MapInfos m) {
		return m.metersPerPixel * m.mapSize / m.maxSide;
	}

	/** (x, y) turned by degrees, clockwise on the screen */
	private static double[] rotate(double x, double y, double degrees) {
		if (degrees == 0)
			return new double[] { x, y };
		double a = Math.toRadians(degrees);
		return new double[] { Math.cos(a) * x - Math.sin(a) * y, Math.sin(a) * x + Math.cos(a) * y };
	}

	private static void copy(MapInfos from, MapInfos to) {
		to.west = from.west;
		to.south = from.south;
		to.east = from.east;
		to.north = from.north;
		to.mapSize = from.mapSize;
		to.maxSide = from.maxSide;
		to.metersPerPixel = from.metersPerPixel;
		to.originX = from.originX;
		to.originY = from.originY;
	}
}
