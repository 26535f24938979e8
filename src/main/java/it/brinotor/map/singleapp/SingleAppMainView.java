package it.brinotor.map.singleapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import galberio.NavGeoPoint;

import it.brinotor.map.MapInfos;

/**
 * The area selector of the download-area and uninstall-area modes, laid over the map by
 * NOverlayView. A frame stays fixed in the middle of the screen while the user pans and zooms the
 * map under it; the area to download (or uninstall) is the part of the map inside the frame. The
 * frame is green in install mode and red in uninstall mode, and the map outside it is shaded.
 * While a gesture is in progress NOverlayView passes its scroll, scale and rotation through
 * scroll(), so the area follows what is shown; once the gesture is committed into the extents
 * (they change) the area is taken from the extents alone.
 */
public class SingleAppMainView extends View {

	private static final int INSTALL_COLOR = 0xFF18A018;
	private static final int UNINSTALL_COLOR = 0xFFD02020;
	private static final int SHADE_COLOR = 0x70000000;
	/** frame margin, as a part of the view side */
	private static final float MARGIN = 0.12f;

	/** Set by NOverlayView: the pins were shown when the selector was enabled. */
	public boolean pinsEnabled;

	private final MapInfos mExtents;
	private final RectF mFrame = new RectF();
	private final Paint mShade = new Paint();
	private final Paint mBorder = new Paint();

	// the gesture in progress and the extents it belongs to
	private boolean mGesture;
	private double mScrollX, mScrollY, mScale = 1;
	private float mPivotX, mPivotY;
	private int mGestureWest, mGestureNorth;
	private double mGestureMpp;
	/** map rotation in degrees, as NMainView turns the map around the view centre */
	private float mAngle;

	public SingleAppMainView(Context context, MapInfos extents) {
		super(context);
		mExtents = extents;
		mShade.setColor(SHADE_COLOR);
		mBorder.setStyle(Paint.Style.STROKE);
		mBorder.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
		mBorder.setColor(INSTALL_COLOR);
	}

	/**
	 * Places the frame for the current size and starts from the map as it is.
	 */
	public void initialize() {
		placeFrame(getWidth(), getHeight());
		mGesture = false;
		invalidate();
	}

	public void setInstallMode() {
		mBorder.setColor(INSTALL_COLOR);
		invalidate();
	}

	public void setUninstallMode() {
		mBorder.setColor(UNINSTALL_COLOR);
		invalidate();
	}

	/**
	 * Drops the gesture and the rotation (the map is shown plain again).
	 */
	public void resetCanvas() {
		mGesture = false;
		mAngle = 0;
		invalidate();
	}

	/**
	 * After the map's move or zoom animation: the frame is placed again for the current size and
	 * the area follows the new extents.
	 */
	public void scaleSingleAppMainView() {
		placeFrame(getWidth(), getHeight());
		mGesture = false;
		invalidate();
	}

	/**
	 * The gesture in progress: scroll in screen pixels, scale about (centerX, centerY), and the map
	 * rotation. (cX, cY), where the gesture moved the view centre, is not needed: the frame does
	 * not move.
	 */
	public void scroll(double scrollX, double scrollY, double scale, float centerX, float centerY, float cX, float cY, float angle) {
		mGesture = true;
		mScrollX = scrollX;
		mScrollY = scrollY;
		mScale = scale;
		mPivotX = centerX;
		mPivotY = centerY;
		mAngle = angle;
		mGestureWest = mExtents.west;
		mGestureNorth = mExtents.north;
		mGestureMpp = mExtents.metersPerPixel;
		invalidate();
	}

	private boolean gestureInForce() {
		return mGesture && mExtents.west == mGestureWest && mExtents.north == mGestureNorth
				&& mExtents.metersPerPixel == mGestureMpp;
	}

	/**
	 * The frame's corners on the map (mercator metres): top left, top right, bottom right, bottom
	 * left.
	 */
	public Point[] getPointsMM() {
		return new Point[] {
				toMM(mFrame.left, mFrame.top),
				toMM(mFrame.right, mFrame.top),
				toMM(mFrame.right, mFrame.bottom),
				toMM(mFrame.left, mFrame.bottom) };
	}

	public NavGeoPoint getLowerLeftCorner() {
		Point[] p = getPointsMM();
		int x = Math.min(Math.min(p[0].x, p[1].x), Math.min(p[2].x, p[3].x));
		int y = Math.min(Math.min(p[0].y, p[1].y), Math.min(p[2].y, p[3].y));
		return new NavGeoPoint(x, y);
	}

	public NavGeoPoint getUpperRightCorner() {
		Point[] p = getPointsMM();
		int x = Math.max(Math.max(p[0].x, p[1].x), Math.max(p[2].x, p[3].x));
		int y = Math.max(Math.max(p[0].y, p[1].y), Math.max(p[2].y, p[3].y));
		return new NavGeoPoint(x, y);
	}

	/**
	 * The map point shown at the screen point (x, y): the gesture (scale about the pivot, then
	 * scroll) and the rotation about the view centre are undone, then the extents convert it.
	 */
	private Point toMM(float x, float y) {
		double u = x, v = y;
		if (gestureInForce()) {
			u = mPivotX + (x - mPivotX - mScrollX) / mScale;
			v = mPivotY + (y - mPivotY - mScrollY) / mScale;
		}
		if (mAngle != 0) {
			double cx = getWidth() / 2.0, cy = getHeight() / 2.0;
			double a = Math.toRadians(-mAngle);
			double dx = u - cx, dy = v - cy;
			u = cx + Math.cos(a) * dx - Math.sin(a) * dy;
			v = cy + Math.sin(a) * dx + Math.cos(a) * dy;
		}
		Point mm = new Point();
		mExtents.fxyToMM((float) u, (float) v, mm);
		return mm;
	}

	private void placeFrame(int w, int h) {
		mFrame.set(w * MARGIN, h * MARGIN, w * (1 - MARGIN), h * (1 - MARGIN));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		placeFrame(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		canvas.drawRect(0, 0, w, mFrame.top, mShade);
		canvas.drawRect(0, mFrame.bottom, w, h, mShade);
		canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShade);
		canvas.drawRect(mFrame.right, mFrame.top, w, mFrame.bottom, mShade);
		canvas.drawRect(mFrame, mBorder);
	}
}
