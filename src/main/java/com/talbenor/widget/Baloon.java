package com.talbenor.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

/**
 * A balloon tied to a point of the map (its anchor, in mercator metres): the owner converts the
 * anchor to the screen and places the balloon there with setBaloonInPosition.
 */
public class Baloon extends BaloonBase {

	private final Point mAnchor = new Point();

	public Baloon(Context context) {
		super(context);
	}

	public Baloon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAnchorPoint(int x, int y) {
		mAnchor.set(x, y);
	}

	public Point getAnchorPoint() {
		return mAnchor;
	}

	public int getAnchorX() {
		return mAnchor.x;
	}

	public int getAnchorY() {
		return mAnchor.y;
	}
}
