package it.brinotor.map;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.talbenor.utils.TouchWrapper;

/**
 * Pointer bookkeeping of NMainView's gestures: the current event, its pointers, whether a pinch
 * is in progress, and translation matrices.
 */
public class PinchZoom {

	private final TouchWrapper mTouch;
	private MotionEvent mEvent;
	private boolean mMultiTouch;

	public PinchZoom(TouchWrapper touch) {
		mTouch = touch;
	}

	public Matrix getTranslationMatrix(float x, float y) {
		Matrix m = new Matrix();
		m.setTranslate(x, y);
		return m;
	}

	public void setCurrentMotionEvent(MotionEvent e) {
		mEvent = e;
	}

	public int getPointerCount() {
		return mEvent == null ? 0 : mTouch.getPointerCount(mEvent);
	}

	/**
	 * The first two pointers of the current event, or null while fewer than two are down.
	 */
	public PointF[] setPinchPoint() {
		if (getPointerCount() < 2)
			return null;
		return new PointF[] {
				new PointF(mTouch.getX(mEvent, 0), mTouch.getY(mEvent, 0)),
				new PointF(mTouch.getX(mEvent, 1), mTouch.getY(mEvent, 1)) };
	}

	public void setMultiTouch(boolean multiTouch) {
		mMultiTouch = multiTouch;
	}

	public boolean getMultiTouch() {
		return mMultiTouch;
	}
}
