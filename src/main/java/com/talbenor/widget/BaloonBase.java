package com.talbenor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A balloon on the map: its content (the first child) on the balloon background, with an arrow
 * under it. setBaloonInPosition lays the balloon out so that the arrow's tip is at the given
 * point of the parent. The background and arrow come from the Baloon attributes (baloon, arrow),
 * by default from default_baloon_style. baloonType tells the owner which content it holds.
 */
public class BaloonBase extends ViewGroup {

	public int baloonType;

	protected Drawable mBaloon;
	protected Drawable mArrow;
	/** space between the background edge and the content */
	protected final int mPadding;
	/** bounds of the background, in the balloon's coordinates */
	protected final Rect mBaloonRect = new Rect();

	public BaloonBase(Context context) {
		this(context, null);
	}

	public BaloonBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Baloon, 0, R.style.default_baloon_style);
		mBaloon = a.getDrawable(R.styleable.Baloon_baloon);
		mArrow = a.getDrawable(R.styleable.Baloon_arrow);
		a.recycle();
		mPadding = (int) (6 * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	protected View getContent() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	protected int arrowWidth() {
		return mArrow == null ? 0 : mArrow.getIntrinsicWidth();
	}

	protected int arrowHeight() {
		return mArrow == null ? 0 : mArrow.getIntrinsicHeight();
	}

	/**
	 * Measures the content within the parent's size (or unbounded before the parent is laid out).
	 */
	protected void measureContent() {
		View content = getContent();
		if (content == null)
			return;
		View parent = (View) getParent();
		int w = parent == null ? 0 : parent.getWidth();
		int h = parent == null ? 0 : parent.getHeight();
		int ws = w > 0 ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int hs = h > 0 ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measureChild(content, ws, hs);
	}

	protected int contentWidth() {
		View content = getContent();
		return content == null ? 0 : content.getMeasuredWidth();
	}

	protected int contentHeight() {
		View content = getContent();
		return content == null ? 0 : content.getMeasuredHeight();
	}

	/**
	 * Places the balloon above (x, y) of the parent, centred on x, the arrow's tip on the point.
	 */
	public void setBaloonInPosition(int x, int y) {
		measureContent();
		int w = contentWidth() + 2 * mPadding;
		int h = contentHeight() + 2 * mPadding + arrowHeight();
		layout(x - w / 2, y - h, x - w / 2 + w, y);
		layoutContent();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View content = getContent();
		if (content != null)
			measureChild(content, widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(resolveSize(contentWidth() + 2 * mPadding, widthMeasureSpec),
				resolveSize(contentHeight() + 2 * mPadding + arrowHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutContent();
	}

	/**
	 * Lays the content out at its measured size inside the background and sets the background
	 * bounds. Also run by setBaloonInPosition: new content of the same size would otherwise keep
	 * no layout, since the balloon's own bounds do not change.
	 */
	protected void layoutContent() {
		View content = getContent();
		if (content != null)
			content.layout(mPadding, mPadding, mPadding + contentWidth(), mPadding + contentHeight());
		mBaloonRect.set(0, 0, contentWidth() + 2 * mPadding, contentHeight() + 2 * mPadding);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBaloon != null) {
			mBaloon.setBounds(mBaloonRect);
			mBaloon.draw(canvas);
		}
		if (mArrow != null) {
			int cx = mBaloonRect.centerX();
			int aw = arrowWidth();
			mArrow.setBounds(cx - aw / 2, mBaloonRect.bottom, cx - aw / 2 + aw, mBaloonRect.bottom + arrowHeight());
			mArrow.draw(canvas);
		}
	}
}
