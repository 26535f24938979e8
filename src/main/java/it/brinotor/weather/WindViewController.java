package it.brinotor.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.nativelib.NavManager;

import java.util.Vector;

/**
 * Wind overlay of the main map, a child of NMainView laid out over the whole map. NMainView moves
 * and scales it with the pinch and pan transformation; the compass rotation comes through
 * setRotate, applied here around the centre of the view. Each wind is drawn as its icon at its
 * position, turned to the wind direction.
 */
public class WindViewController extends View {

	/** One wind value at a position. angle is in degrees, speed in knots. */
	public static class WindInfo {
		public float latitude;
		public float longitude;
		public float speed;
		public float angle;
		/** Direction as N, NE, E... */
		public String nswe;
		public Drawable icon;
		/** Screen position of the last draw, without rotation. */
		int x;
		int y;
	}

	private Vector<WindInfo> mWinds = new Vector<WindInfo>();
	private float mRotate = 0;
	private final Point mMM = new Point();

	public WindViewController(Context context) {
		super(context);
	}

	public WindViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Compass azimuth of the map, in degrees. */
	public void setRotate(float azimuth) {
		mRotate = azimuth;
	}

	/**
	 * Called when a pan or pinch has been committed to the map: the positions are taken again from
	 * the new extents.
	 */
	public void resetScroll() {
		invalidate();
	}

	/**
	 * The wind whose icon holds the point x, y (view coordinates without the map rotation), or
	 * null.
	 */
	public WindInfo getWindInfo(int x, int y) {
		WindInfo found = null;
		int best = Integer.MAX_VALUE;
		for (WindInfo wi : mWinds) {
			int half = (wi.icon != null) ? Math.max(wi.icon.getIntrinsicWidth(), wi.icon.getIntrinsicHeight()) / 2 : 20;
			int dx = x - wi.x;
			int dy = y - wi.y;
			if (Math.abs(dx) <= half && Math.abs(dy) <= half && dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				found = wi;
			}
		}
		return found;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		MapInfos extents = null;
		if (getParent() instanceof NMainView) {
			extents = ((NMainView) getParent()).getMapInfos();
		}
		if (extents == null || mWinds.isEmpty()) return;
		Point xy = new Point();
		canvas.save();
		canvas.rotate(mRotate, getWidth() / 2, getHeight() / 2);
		for (WindInfo wi : mWinds) {
			int[] mm = NavManager.syncLatLongToMm(wi.latitude, wi.longitude);
			mMM.set(mm[0], mm[1]);
			extents.MMToXy(mMM, xy);
			wi.x = xy.x;
			wi.y = xy.y;
			if (wi.icon == null || !extents.contains(mMM)) continue;
			int w = wi.icon.getIntrinsicWidth() / 2;
			int h = wi.icon.getIntrinsicHeight() / 2;
			canvas.save();
			// The icon points where the wind goes, opposite to where it comes from.
			canvas.rotate(wi.angle + 180, xy.x, xy.y);
			wi.icon.setBounds(xy.x - w, xy.y - h, xy.x + w, xy.y + h);
			wi.icon.draw(canvas);
			canvas.restore();
		}
		canvas.restore();
	}
}
