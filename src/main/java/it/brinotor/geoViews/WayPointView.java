/*
 * Draws a waypoint as a white disc with a black 2-px outline and its number in red at the center,
 * the text size chosen by how many digits the number has. Paints and dimensions are static and
 * shared by every instance. The first constructor builds the paints and reads the dimensions from
 * resources, and later instances reuse them. The view is a square of suggested_size and is never
 * touchable or movable.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import it.brinotor.common.GeoItems;
import it.brinotor.common.WayPoint;
import it.brinotor.resources.R;

public class WayPointView extends GeoItemsView {
	private static float suggested_size;
	private static float unit_y;
	private static float tens_y;
	private static float hundreds_y;
	private static float unit_text_size;
	private static float tens_text_size;
	private static float hundreds_text_size;
	
	static private Paint fillPaint, strokePaint, textPaint;
	/**
	 * Set by init_dimensions; until then every static size is 0.
	 */
	private static boolean initializated = false;

	/**
	 * Pixels subtracted from each text baseline.
	 */
	private static final int y_correction = 2; 
	
	public WayPointView(Context context, GeoItems item) {
		super(context, item);
		
		if (fillPaint == null) {
			fillPaint = new Paint(); strokePaint = new Paint(); textPaint = new Paint();
			fillPaint.setStyle(Paint.Style.FILL); fillPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
			strokePaint.setStyle(Paint.Style.STROKE); strokePaint.setStrokeWidth(2);
			strokePaint.setARGB(0xFF, 0, 0, 0); strokePaint.setAntiAlias(true);
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE); textPaint.setARGB(0xFF, 0xFF, 0, 0);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setAntiAlias(true);
		}

		if(!initializated)
			init_dimensions(context);
	}
	
	private void init_dimensions(Context context) {

		Resources resources = context.getResources();
		suggested_size = resources.getDimension(R.dimen.waypoint_size);
		
		unit_text_size = resources.getDimension(R.dimen.waypoint_unit_textsize);
		tens_text_size = resources.getDimension(R.dimen.waypoint_tens_textsize);
		hundreds_text_size = resources.getDimension(R.dimen.waypoint_hundreds_textsize);
		// Baseline = half the disc plus half the text size minus 2, which roughly centers the
		// digits; size 30 and text 14 give 15 + 7 - 2 = 20.
		unit_y = suggested_size / 2f + unit_text_size / 2f - y_correction;
		tens_y = suggested_size / 2f + tens_text_size / 2f - y_correction;
		hundreds_y = suggested_size / 2f + hundreds_text_size / 2f - y_correction;
		
		initializated = true;
	}
	
	@Override
	public int getSuggestedMinimumWidth() {
		return (int)suggested_size;
	}
	
	@Override
	public int getSuggestedMinimumHeight() {
		return (int)suggested_size;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int no = ((WayPoint)item).getNo();
		int x = (int) (suggested_size/2f);
		int y = (int) (suggested_size/2f);
		// One pixel under half the size, so the 2-px outline stays within the view.
		int r = ((int)(suggested_size/2f)) - 1;
		canvas.drawCircle(x,y , r, fillPaint);
		canvas.drawCircle(x,y , r, strokePaint);
		int y_txt;
		// Below 10 uses the unit size, below 100 the tens size, anything else the hundreds size;
		// negative numbers fall into the unit case.
		if (no<10)  { textPaint.setTextSize(unit_text_size); y_txt = (int) unit_y; }
		else if (no<100) {textPaint.setTextSize(tens_text_size); y_txt = (int) tens_y; } 
		else { textPaint.setTextSize(hundreds_text_size); y_txt = (int) hundreds_y; }
		canvas.drawText(""+((WayPoint)item).getNo(), x, y_txt, textPaint);
	}
	
	public static int getMinimumHeightHCS() {
		// Static, so it returns 0 until a WayPointView has been constructed.
		return (int)suggested_size;
	}

	@Override
	public boolean hcsIsTouchedByPoint(Point point) {
		return false;
	}

	@Override
	public boolean isTouchable() {
		return false;
	}

	@Override
	public boolean hcsMovable() {
		return false;
	}

	@Override
	public void hcsMoveTo(Point point) {
		super.hcsMoveTo(point);		
	}

	public boolean getLens() {
		return false;
	}
	
	public void setLens() {
	}
	
	public void resetLens() {
	}

	
}
