/*
 * Draws a crosshair in two passes over the same geometry: a wide translucent white stroke first,
 * then a thinner red one on top, so the red lines keep a pale edge on any background.
 */
package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The cross of the quick-info sight: a circle with four ticks pointing at its centre, drawn in
 * the view's bounds.
 */
public class SightView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mShadow = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SightView(Context context) {
		this(context, null);
	}

	public SightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stroke widths are in dp; at density 2 the red stroke is 4 px and the shadow 8 px.
		float density = context.getResources().getDisplayMetrics().density;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2 * density);
		mPaint.setColor(Color.RED);
		mShadow.setStyle(Paint.Style.STROKE);
		mShadow.setStrokeWidth(4 * density);
		mShadow.setColor(0x80FFFFFF);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawCross(canvas, mShadow);
		drawCross(canvas, mPaint);
	}

	private void drawCross(Canvas canvas, Paint paint) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius is reduced by the stroke width to keep the stroke inside the view. For a
		// 100x60 view with a 4 px stroke, r is 26, the gap is about 8.7 and the circle radius
		// about 17.3, so each tick crosses the circle.
		float r = Math.min(cx, cy) - paint.getStrokeWidth();
		float gap = r / 3;
		canvas.drawCircle(cx, cy, r * 2 / 3, paint);
		canvas.drawLine(cx - r, cy, cx - gap, cy, paint);
		canvas.drawLine(cx + gap, cy, cx + r, cy, paint);
		canvas.drawLine(cx, cy - r, cx, cy - gap, paint);
		canvas.drawLine(cx, cy + gap, cx, cy + r, paint);
	}
}
