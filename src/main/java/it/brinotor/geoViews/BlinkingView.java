/*
 * Draws a pulsing marker: a colored blinker bitmap grows from 0.2 to full scale around the view
 * center while fading out, each pulse lasting 1000 ms and redrawn about every 40 ms (1000/25).
 * start loads the color, shows the view and records the start time. onDraw advances the animation
 * through getTime and posts its own next frame, and stop hides the view and sets time to -1 so
 * onDraw draws nothing.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import it.brinotor.common.GeoItems;
import it.brinotor.resources.R;

public class BlinkingView extends GeoItemsView {

	private static final float MIN_SCALE = 0.2f;
	private static final float MAX_SCALE = 1.0f;
	private static final long ANIM_DURATION = 1000;
	private static final int FRAMES = 25;
	
	/**
	 * -1 while stopped; otherwise the timestamp of the last drawn frame.
	 */
	private long time = -1;
	/**
	 * Position within the current pulse, kept between 0 and 999 ms.
	 */
	private long abstime = 0;
	/**
	 * Pulses left; a negative value, as set by start(color), never counts down, so the blink runs
	 * until stop.
	 */
	private long cycles;
	public static enum BlinkColor {GREEN, BLUE, RED};
	
	private Paint paint;
	private Bitmap currentBitmap;
	
	public BlinkingView(Context context, GeoItems item) {
		super(context, item);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		setVisibility(INVISIBLE);
		currentBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.blinker_green);
	}
	
	private void setColor(BlinkColor color) {
		// The old bitmap is recycled before being replaced; the constructor's green bitmap ensures
		// there is one.
		currentBitmap.recycle();
		switch (color) {
		case RED:
			currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blinker_red);
			break;
		case BLUE:
			currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blinker_blue);
			break;
		case GREEN:
		default:
			currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blinker_green);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (time>=0) {
			long ctime = System.currentTimeMillis();
			float t = getTime(ctime);
			// Once cycles reaches 0 nothing is drawn and no further frame is posted, though the
			// view stays visible.
			if (cycles!=0) {
				float sf = getScaleFactor(t);
				float alpha = getAlpha(t);
							
				canvas.save();
				paint.setAlpha((int)(255*alpha));
				canvas.scale(sf, sf, getWidth()/2, getHeight()/2);
				canvas.drawBitmap(currentBitmap, 0, 0, paint);
				canvas.restore();
				time = ctime;
				postInvalidateDelayed(1000/FRAMES);
			}
		}
	}
	
	@Override
	public int getSuggestedMinimumHeight() {
		return currentBitmap.getHeight();
	}
	
	@Override
	public int getSuggestedMinimumWidth() {
		return currentBitmap.getWidth();
	}
	
	public void start(BlinkColor color) {
		start(-1, color);
	}
	
	public void start(int cycles, BlinkColor color) {
		setColor(color);
		setVisibility(VISIBLE);
		this.cycles = cycles;
		time = System.currentTimeMillis();
		abstime = 0;
		postInvalidate();
	}
	
	public void stop() {
		setVisibility(INVISIBLE);
		time = -1;
		abstime = 0;
	}
		
	private float getTime(long ctime) {
		long deltatms = ctime-time;
		long ntime = abstime + deltatms;
		// Whole pulses elapsed are subtracted from cycles, clamped at 0. E.g. abstime 900 plus 250
		// ms elapsed gives ntime 1150: one cycle is consumed, abstime becomes 150 and t is 0.15.
		if (ntime/ANIM_DURATION>0&&cycles>0) {
			cycles -= (ntime/ANIM_DURATION);
			cycles = (cycles > 0) ? cycles : 0;
		}
		abstime = (ntime)%ANIM_DURATION;
		return abstime/((float)ANIM_DURATION);
	}
	
	private float getScaleFactor(float t) {
		// t 0.15 gives scale 0.2 + 0.15 * 0.8 = 0.32.
		return MIN_SCALE + t*(MAX_SCALE-MIN_SCALE);
	}
	
	private float getAlpha(float t) {
		// Alpha falls quadratically: t 0.15 gives 0.9775, and it nears 0 as t nears 1.
		return 1-t*t;
	}
	
}
