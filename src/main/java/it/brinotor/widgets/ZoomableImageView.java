package it.brinotor.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted and centred, and lets the user pinch it between a minimum
 * and maximum zoom (relative to the fitted size) and drag it while zoomed in. A zoomed image keeps
 * the touches, so a parent pager does not turn the page.
 */
public class ZoomableImageView extends ImageView {

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mMinZoom = 1.0f;
	private float mMaxZoom = 3.0f;
	private float mZoom = 1.0f;
	private boolean mZoomable = true;
	private float mLastX, mLastY;

	public ZoomableImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = Math.max(mMinZoom, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
				float factor = zoom / mZoom;
				mZoom = zoom;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	public void setMinZoom(float minZoom) {
		mMinZoom = minZoom;
	}

	/**
	 * A view that is not zoomable shows the fitted image and ignores touches.
	 */
	public void setZoomable(boolean zoomable) {
		mZoomable = zoomable;
		if (!zoomable)
			fitImage();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mZoomable || getDrawable() == null)
			return super.onTouchEvent(event);

		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			if (mZoom > 1.0f && getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && mZoom > 1.0f) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				keepInView();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left up keeps dragging from where it is now.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		return true;
	}

	/**
	 * Zoom 1: the whole image fits the view, centred.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		int vw = getWidth(), vh = getHeight();
		mZoom = 1.0f;
		mMatrix.reset();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float scale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
			mMatrix.setScale(scale, scale);
			mMatrix.postTranslate((vw - d.getIntrinsicWidth() * scale) / 2, (vh - d.getIntrinsicHeight() * scale) / 2);
		}
		setImageMatrix(mMatrix);
	}

	/**
	 * An image smaller than the view stays centred; a larger one may not leave a gap at an edge.
	 */
	private void keepInView() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		int vw = getWidth(), vh = getHeight();
		float dx, dy;
		if (r.width() <= vw)
			dx = (vw - r.width()) / 2 - r.left;
		else
			dx = r.left > 0 ? -r.left : (r.right < vw ? vw - r.right : 0);
		if (r.height() <= vh)
			dy = (vh - r.height()) / 2 - r.top;
		else
			dy = r.top > 0 ? -r.top : (r.bottom < vh ? vh - r.bottom : 0);
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}
}
