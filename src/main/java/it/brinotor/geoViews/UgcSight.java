/*
 * A pin that draws a target icon with its latitude and longitude printed above it in degrees and
 * decimal minutes. The view is as wide as twenty 'M' glyphs and 60 px taller than the icon. The
 * two text lines sit at baselines 12 and 28, and the icon is drawn 30 px down, centered
 * horizontally. Coordinates are converted from the model's geoPoint through NavManager on every
 * draw, and setDrawText turns the text off.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;

import it.brinotor.common.GeoIcon;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

public class UgcSight extends PinView {
	private static final float TEXTSIZE=17;
	private static final int MIN_TEXT_HEIGHT=60;
	//distance between shadow and text stroke respectively 
	private static final float SHADOW_DX = 0;
	private static final float SHADOW_DY = (float).5;
	private static final float SHADOW_RADIUS = (float).5;
	private static final float TEXT_DRAW_Y = 28 ;
	private Paint mPaint;
	private boolean mDrawText;
	Rect bounds;
	
	protected UgcSight(Context context, GeoIcon item, GpsIconView gps) {
		super(context, item, gps);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setARGB(255, 0, 0, 0);
		mPaint.setTextSize(TEXTSIZE);
		// Black bold text with a white half-pixel shadow, offset half a pixel down.
		mPaint.setShadowLayer(SHADOW_RADIUS, SHADOW_DX, SHADOW_DY, 0xffffffff);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		connected=false;
		mDrawText=true;
		bounds = new Rect();
	}

	public void setDrawText(boolean show) {
		mDrawText=show;
	}
	
	public static UgcSight create(Context context, int x, int y, GpsIconView gps) {
		return new UgcSight(context, new GeoIcon(x,y, -1, R.drawable.target40x40, "sight", ""), gps);
	}
	
	@Override
	public int getSuggestedMinimumHeight() {
		int rt=MIN_TEXT_HEIGHT;
		rt+=dr.getIntrinsicHeight();
		return rt;
	}
	
	@Override
	public int getSuggestedMinimumWidth() {
		// The width of twenty 'M' glyphs in this paint sets the view's width.
		return (int)mPaint.measureText("MMMMMMMMMMMMMMMMMMMM");
	}
	
	@Override
	public void onDraw(Canvas canvas) {
			
		canvas.save();
			// Centers the icon horizontally and places it 30 px down, below the two text lines.
			float dx=(getWidth()-dr .getIntrinsicWidth())/2f;
			canvas.translate(dx,30f);
		  dr.draw(canvas);
		canvas.restore();
		if (mDrawText) {
			Location loc=NavManager.mMtoLatLong(item.geoPoint);
			double lat=loc.getLatitude();
			double lon=loc.getLongitude();
			char directionLat=0, directionLon=0;
			// The hemisphere letter comes from the sign; the numbers below use absolute values.
			if(lat<0.0)
				directionLat='S';
			else
				directionLat='N';
			if(lon<0.0)
				directionLon='W';
			else
				directionLon='E';
			// Degrees are the integer part and minutes the fraction times 60, so -45.5 prints
			// "Lat: 45° 30.000S". String.format uses the default locale, so the decimal separator
			// may be a comma.
			String latStr=String.format("Lat: %d° %.3f%c",
					(int)Math.abs(lat), Math.abs((lat-(int)lat)*60), directionLat);
			String lonStr=String.format("Long: %d° %.3f%c", 
					(int)Math.abs(lon), Math.abs((lon-(int)lon)*60), directionLon);
			float latWidth=mPaint.measureText(latStr);
			float lonWidth=mPaint.measureText(lonStr);
			dx=(getWidth()-latWidth)/2;
			canvas.drawText(latStr, dx, 12, mPaint);
			dx=(getWidth()-lonWidth)/2;
			canvas.drawText(lonStr, dx, 28f, mPaint);
		}
	}

	@Override
	public boolean hcsCheckIfIntersectWithGps(int x, int y) {
		// Always false, whatever the linked GPS icon.
		return false;
	}

	@Override
	public boolean hcsIsTouchedByPoint(Point point) {
		getHitRect(bounds);
		// Shrinks the hit rectangle on the right and bottom by half the icon: rect (0,0,200,100)
		// with a 40x40 icon becomes (0,0,180,80).
		bounds.set(bounds.left, bounds.top, bounds.right - (dr.getIntrinsicWidth()/2), bounds.bottom - (dr.getIntrinsicHeight()/2));
		Log.d("UgcSight", " " + bounds.left + " " + bounds.top + " " + bounds.right + " " + bounds.bottom + " " + dr.getIntrinsicHeight() + " " + dr.getIntrinsicWidth());
		return bounds.contains(point.x, point.y);
	}
}
