package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content is drawn turned by a whole number of degrees around the view centre
 * (the wind arrow of the wind balloon).
 */
public class RotableImageView extends ImageView {

	private int mRotation;

	public RotableImageView(Context context) {
		super(context);
	}

	public RotableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Degrees clockwise.
	 */
	public void setRotation(int degrees) {
		mRotation = degrees % 360;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(mRotation, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
