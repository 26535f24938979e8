package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;

import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.OpenStreetMapViewController;

/**
 * Holder of the OpenStreetMap/Bing layer under the chart. It owns the OSM view (added as its
 * child by NMainView when the overlay is on) and draws it through its own matrix, which NMainView
 * sets to follow pan, pinch and compass rotation. getMatrix returns that matrix itself, so the
 * caller can change it in place.
 */
public class OpenStreetMapsVG extends ViewGroup {

	private final OpenStreetMapView mOsmv;
	private final Matrix mMatrix = new Matrix();

	public OpenStreetMapsVG(Context context) {
		super(context);
		mOsmv = new OpenStreetMapView(context);
	}

	public OpenStreetMapView getView() {
		return mOsmv;
	}

	public OpenStreetMapViewController getController() {
		return mOsmv.getController();
	}

	/**
	 * Copies m into the draw matrix; null resets it.
	 */
	public void setMatrix(Matrix m) {
		mMatrix.set(m);
		invalidate();
	}

	@Override
	public Matrix getMatrix() {
		return mMatrix;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(mMatrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
