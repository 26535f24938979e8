/*
 * Places a view beside an anchor point and draws it with a side arrow. setBaloonInPosition
 * measures the content, chooses the side and lays the view out. layoutContent then places the
 * content and mBaloonRect, which onDraw uses with mOnLeft to paint the background and the matching
 * arrow. mOnLeft is set only in setBaloonInPosition, so the other methods follow its last call.
 */
package com.talbenor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A balloon beside its point instead of above it: to the right of the point with the arrow on its
 * left side, or, when it would not fit in the parent, to the left with the arrow on its right.
 * It is centred vertically on the point.
 */
public class LateralBaloon extends BaloonBase {

	private final Drawable mArrowLeft;
	private final Drawable mArrowRight;
	private boolean mOnLeft;

	public LateralBaloon(Context context) {
		this(context, null);
	}

	public LateralBaloon(Context context, AttributeSet attrs) {
		super(context, attrs);
		mArrowLeft = context.getResources().getDrawable(R.drawable.baloon_arrow_left);
		mArrowRight = context.getResources().getDrawable(R.drawable.baloon_arrow_right);
	}

	/**
	 * The left arrow's width sizes the arrow gap for both sides.
	 */
	private int sideArrowWidth() {
		return mArrowLeft.getIntrinsicWidth();
	}

	@Override
	public void setBaloonInPosition(int x, int y) {
		measureContent();
		int w = contentWidth() + 2 * mPadding + sideArrowWidth();
		int h = contentHeight() + 2 * mPadding;
		View parent = (View) getParent();
		// Flips left only when the parent width is known, the balloon overflows the right edge and
		// fits on the left; with parent 480, x 400 and w 150, 550 > 480 and 250 >= 0, so left
		// becomes 250.
		mOnLeft = parent != null && parent.getWidth() > 0 && x + w > parent.getWidth() && x - w >= 0;
		int left = mOnLeft ? x - w : x;
		// Bottom is top plus h, keeping the height exactly h when h is odd.
		layout(left, y - h / 2, left + w, y - h / 2 + h);
		layoutContent();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View content = getContent();
		if (content != null)
			measureChild(content, widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(resolveSize(contentWidth() + 2 * mPadding + sideArrowWidth(), widthMeasureSpec),
				resolveSize(contentHeight() + 2 * mPadding, heightMeasureSpec));
	}

	@Override
	protected void layoutContent() {
		// The arrow gap is at the left edge only when the balloon sits right of the point.
		int left = mOnLeft ? 0 : sideArrowWidth();
		View content = getContent();
		if (content != null)
			content.layout(left + mPadding, mPadding, left + mPadding + contentWidth(), mPadding + contentHeight());
		mBaloonRect.set(left, 0, left + contentWidth() + 2 * mPadding, contentHeight() + 2 * mPadding);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBaloon != null) {
			mBaloon.setBounds(mBaloonRect);
			mBaloon.draw(canvas);
		}
		Drawable arrow = mOnLeft ? mArrowRight : mArrowLeft;
		int aw = arrow.getIntrinsicWidth();
		int ah = arrow.getIntrinsicHeight();
		int cy = mBaloonRect.centerY();
		// The arrow is drawn outside mBaloonRect, in the gap that layoutContent left.
		int ax = mOnLeft ? mBaloonRect.right : mBaloonRect.left - aw;
		arrow.setBounds(ax, cy - ah / 2, ax + aw, cy - ah / 2 + ah);
		arrow.draw(canvas);
	}
}
