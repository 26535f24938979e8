package com.talbenor.utils;

import android.view.MotionEvent;

/**
 * Reads the pointers of a multi-touch MotionEvent. It keeps the pointer access in one place for
 * the gesture code (PinchZoom).
 */
public class TouchWrapper {

	public TouchWrapper() {
	}

	public int getPointerCount(MotionEvent e) {
		return e.getPointerCount();
	}

	public float getX(MotionEvent e, int pointerIndex) {
		return e.getX(pointerIndex);
	}

	public float getY(MotionEvent e, int pointerIndex) {
		return e.getY(pointerIndex);
	}
}
