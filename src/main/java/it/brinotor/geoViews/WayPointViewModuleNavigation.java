/*
 * Draws one route waypoint as a numbered circular marker and picks its look from the console-route
 * flag, the shared active leg index and the waypoint's first, last and selected flags. Bitmaps,
 * paints, label strings and dimensions are static: the first instance builds them and every
 * instance shares them. onDraw chooses a text size and baseline, either from the waypoint number's
 * digit count or doubled in lens mode, then calls exactly one draw helper. Touch testing grows the
 * view's hit rectangle by a density-scaled margin.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import it.brinotor.common.GeoItems;
import it.brinotor.common.WayPoint;
import it.brinotor.resources.R;

public class WayPointViewModuleNavigation extends WayPointView {

	/**
	 * Decoded once and shared; drawSquared draws selectedWp unscaled, while labelWp is stretched
	 * into each label rectangle.
	 */
	private static Bitmap selectedWp, labelWp;
	/**
	 * Shared by all instances, so onDraw sets the text size of textPaint and lastTextPaint on
	 * every call rather than relying on a size left by another waypoint.
	 */
	private static Paint fillPaint, extstrokePaint, strokePaint, textPaint, lastPaint, lastTextPaint;
	/**
	 * Scratch rectangle reused and overwritten by each hcsIsTouchedByPoint call.
	 */
	private static Rect tmpRect;
	
	/**
	 * Touch margin of 15 dp in pixels; at density 2.0 it is 30 px on every side.
	 */
	private static int TOUCH_THRESHOLD;
	/**
	 * Label padding of 4 dp in pixels, e.g. 8 px at density 2.0.
	 */
	private static int PADDING_R;
	private static String start, end;
	/**
	 * Per-instance flag; when true the circle radius and the text size are doubled.
	 */
	private boolean lens = false;
	
	private static float unit_text_size;
	private static float tens_text_size;
	private static float hundreds_text_size;
	private static float suggested_size;
	private static float unit_y;
	private static float tens_y;
	private static float hundreds_y;
	
	private static boolean routeInConsole = false;
	private static boolean editingRoute = false;
	
	/**
	 * -1 marks no active leg; in console mode each waypoint's number is compared against it.
	 */
	public static int activeLegIndex = -1;
	
	/**
	 * Pixels subtracted from each computed baseline.
	 */
	private static final int y_correction = 2;
	private static boolean initializated = false;
	
	public static void setRouteInConsole(boolean set) {
		routeInConsole = set;
	}
	
	public static void setRouteInEditing(boolean set) {
		editingRoute = set;
	}	
	
	public WayPointViewModuleNavigation(Context context, GeoItems drawItem) {
		super(context, drawItem);
		// fillPaint doubles as the marker that the shared paints, bitmaps and strings already
		// exist, since all of them are created together in this block.
		if (fillPaint == null) {
			start = context.getString(R.string.routestart);
			end = context.getString(R.string.routeend);
			selectedWp = BitmapFactory.decodeResource(getResources(), R.drawable.square_wp);
			labelWp = BitmapFactory.decodeResource(getResources(), R.drawable.wp_label);
			TOUCH_THRESHOLD = (int) (15 * context.getResources().getDisplayMetrics().density);
			PADDING_R = (int) (4 * context.getResources().getDisplayMetrics().density); 
			fillPaint = new Paint();
			lastPaint = new Paint();
			strokePaint = new Paint();
			lastTextPaint = new Paint();
			textPaint = new Paint();
			
			fillPaint.setStyle(Style.FILL);
			fillPaint.setARGB(255, 255, 255, 255);
			lastPaint.setStyle(Style.FILL);
			lastPaint.setARGB(255, 0, 0, 200);
			strokePaint.setStyle(Style.STROKE);	
			strokePaint.setStrokeWidth(3);
			strokePaint.setARGB(255, 0, 0, 200);
			strokePaint.setAntiAlias(true);
			
			textPaint.setStyle(Style.FILL_AND_STROKE);
			textPaint.setARGB(255, 0, 0, 0);
			textPaint.setTextAlign(Align.CENTER);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setAntiAlias(true);
			lastTextPaint.setStyle(Style.FILL_AND_STROKE);
			lastTextPaint.setARGB(255, 255, 255, 255);
			lastTextPaint.setTextAlign(Align.CENTER);
			lastTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			lastTextPaint.setAntiAlias(true);
			
			extstrokePaint = new Paint();
			extstrokePaint.setStyle(Style.STROKE);
			extstrokePaint.setStrokeWidth(1);
			extstrokePaint.setARGB(255, 0, 0, 180);
			extstrokePaint.setAntiAlias(true);
			
			tmpRect = new Rect();
		}	
		// Dimensions have their own guard flag, independent of the paint block above.
		if (!initializated)
			init_dimensions(context);		
	}
	
    private void init_dimensions(Context context) {
		Resources res = context.getResources();
		suggested_size = res.getDimension(R.dimen.waypoint_size);
		unit_text_size = res.getDimension(R.dimen.waypoint_unit_textsize);
		tens_text_size = res.getDimension(R.dimen.waypoint_tens_textsize);
		hundreds_text_size = res.getDimension(R.dimen.waypoint_hundreds_textsize);
		// The baseline is the view's vertical center plus half the text size, minus the
		// correction; e.g. size 40 and text 16 give 20 + 8 - 2 = 26.
		unit_y = suggested_size / 2 + unit_text_size / 2 - y_correction;
		tens_y = suggested_size / 2 + tens_text_size / 2 - y_correction;
		hundreds_y = suggested_size / 2 + hundreds_text_size / 2 - y_correction;
		initializated = true;    	

    }
	@Override
    public  int getSuggestedMinimumWidth() {
    	return (int) suggested_size;
    }
	@Override
    public  int getSuggestedMinimumHeight() {
    	return (int) suggested_size;
    }
    
    /**
     * Lets callers read the marker height without an instance; it returns 0 until the first
     * instance has loaded the dimensions.
     */
    public static int getMinimumHeightHCS() {
    	return (int) suggested_size;
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		// The cast requires item to be a WayPoint; n, the waypoint's number, drives both text
		// sizing and console-mode branching.
		int radius, left, y, n = ((WayPoint)item).getNo();

		left = (int)(suggested_size / 2);
		y = (int)(suggested_size / 2) - 1;
		// left is the circle center on both axes; with size 40 normal mode gives center 20 and
		// radius 19, lens mode center 40 and radius 39.
		if (!lens) {
			left = (int)(suggested_size / 2);
			radius = (int)(suggested_size / 2) - 1;
		} else {
			left = (int)suggested_size;
			radius = (int)suggested_size - 1;
		}
		if (lens) {
			textPaint.setTextSize(unit_text_size * 2);
			lastTextPaint.setTextSize(unit_text_size * 2);
			y = (int)(unit_y * 2);
		} else {		
			// Digit count sets the size: n = 7 uses the unit size, 42 the tens size and 123 the
			// hundreds size. Lens mode ignores digits and uses twice the unit size and baseline.
			if (n < 10) {
				textPaint.setTextSize(unit_text_size);
				lastTextPaint.setTextSize(unit_text_size);
				y = (int)unit_y;
			} else if (n < 100) {
				textPaint.setTextSize(tens_text_size);
				lastTextPaint.setTextSize(tens_text_size);
				y = (int)tens_y;
			} else {
				textPaint.setTextSize(hundreds_text_size);
				lastTextPaint.setTextSize(hundreds_text_size);
				y = (int)hundreds_y;
			}
		}
		
		boolean isSelect = ((WayPoint)item).isSelect();
		boolean first = ((WayPoint)item).isFirst();
		boolean last = ((WayPoint)item).isLast();
		
        // With activeLegIndex 3: n = 1 flagged first gets the filled marker with start label, n =
        // 2 is filled, n = 3 is the squared bitmap, and a later last waypoint gets the end label.
        if(routeInConsole) {
        	if(n < activeLegIndex) {
        		if(first) {
        			drawSelectWhitLabel(canvas, n, left, radius, y);
        		} else if(activeLegIndex == -1) {
        			drawNormal(canvas, n, left, radius, y);
        		} else {
        			drawSelect(canvas, n, left, radius, y);
        		}
        	} else if(n == activeLegIndex) {
        		if(activeLegIndex == -1)
        			drawNormal(canvas, n, left, radius, y);
        		else
        			drawSquared(canvas, n, y, left, radius, last); 
        	} else {
        		if(last) {
        			drawLast(canvas, n, y, left, radius);
        		} else if(first) {
        			drawSelectWhitLabel(canvas, n, left, radius, y);
        		} else {
        			drawNormal(canvas, n, left, radius, y);
        		}
        	}
        } else {
        	// Order matters: a first waypoint that is also last takes a start branch, and a last
        	// waypoint is drawn as last even when it is selected.
        	if(first && isSelect) {
        		drawSelectWhitLabel(canvas, n, left, radius, y);
        	} else if(first) {
        		drawFirst(canvas, n, left, radius, y);
        	} else if(last) {
        		drawLast(canvas, n, y, left, radius);
        	} else if(isSelect) {
				drawSelect(canvas, n, left, radius, y);
        	} else {
        		drawNormal(canvas, n, left, radius, y);
        	}
        }

	}
	
	/**
	 * Outside console mode this draws a white disc, a blue ring inset 5 px and a thin outer ring,
	 * then a start label to the left of the circle.
	 */
	private void drawFirst(Canvas canvas, int n, int left, int radius, int y) {		
		if(routeInConsole) {
			canvas.drawCircle(left, left, radius, lastPaint);
			canvas.drawCircle(left , left, radius, strokePaint);
			canvas.drawCircle(left , left, radius, extstrokePaint);		
			canvas.drawText(""+n, left, y, lastTextPaint);
		} else {
			canvas.drawCircle(left, left, radius, fillPaint);
			canvas.drawCircle(left , left, radius-5, strokePaint);
			canvas.drawCircle(left , left, radius, extstrokePaint);		
		    canvas.drawText(""+n, left, y, textPaint);
		}
		// Label height always uses the unit text size, whatever the number's digit count.
		float text_height;
		if (lens)
			text_height = unit_text_size * 2;
		else
			text_height = unit_text_size;
		float text_width = lastTextPaint.measureText(start);
		// The label lies left of the origin; with text width 30, padding 8, text height 16 and
		// radius 19 the rectangle is (-38, 3, 8, 35) and the text is centered at x = -15.
		Rect labelrect = new Rect(-(int)text_width - PADDING_R, radius - (int)text_height / 2 - PADDING_R, PADDING_R, (int)text_height / 2 + radius + PADDING_R);
		canvas.drawBitmap(labelWp, null, labelrect, lastPaint);
		canvas.drawText(start, -(text_width / 2), y, lastTextPaint);
	}
	
	/**
	 * Same start label as drawFirst, but the marker is always the blue filled disc with a white
	 * number.
	 */
	private void drawSelectWhitLabel(Canvas canvas, int n, int left, int radius, int y) {
		canvas.drawCircle(left, left, radius, lastPaint);
		canvas.drawCircle(left , left, radius, strokePaint);
		canvas.drawCircle(left , left, radius, extstrokePaint);		
		canvas.drawText(""+n, left, y, lastTextPaint);
		float text_height;
		if (lens)
			text_height = unit_text_size * 2;
		else
			text_height = unit_text_size;
		float text_width = lastTextPaint.measureText(start);
		Rect labelrect = new Rect(-(int)text_width - PADDING_R, radius - (int)text_height / 2 - PADDING_R, PADDING_R, (int)text_height / 2 + radius + PADDING_R);
		canvas.drawBitmap(labelWp, null, labelrect, lastPaint);
		canvas.drawText(start, -(text_width / 2), y, lastTextPaint);
	}
	
	/**
	 * Blue filled disc under the 3 px blue ring and the thin outer ring, with the number in white.
	 */
	private void drawSelect(Canvas canvas, int n, int left, int radius, int y) {
		canvas.drawCircle(left, left, radius, lastPaint);
		canvas.drawCircle(left , left, radius, strokePaint);
		canvas.drawCircle(left , left, radius, extstrokePaint);		
		canvas.drawText(""+n, left, y, lastTextPaint);
	}
	
	/**
	 * White disc, 3 px blue ring inset by 5 px, thin outer ring at full radius, black number.
	 */
	private void drawNormal(Canvas canvas, int n, int left, int radius, int y) {
	    canvas.drawCircle(left, left, radius, fillPaint);
		canvas.drawCircle(left , left, radius-5, strokePaint);
		canvas.drawCircle(left , left, radius, extstrokePaint);		
	    canvas.drawText(""+n, left, y, textPaint);
	}
	
	/**
	 * The number is centered on the square bitmap's width, not on left, because the bitmap is
	 * drawn unscaled from the origin.
	 */
	private void drawSquared(Canvas canvas, int n, int y, int left, int radius, boolean last) {
		canvas.drawBitmap(selectedWp, 0, 0, lastPaint);
		// The end label starts PADDING_R inside the bitmap's right edge, so the two overlap
		// slightly.
		int l = (selectedWp.getWidth() - PADDING_R);
		Rect labelSquaredrect = new Rect(l, selectedWp.getHeight() / 2 - labelWp.getHeight() / 2, labelWp.getWidth() + l, selectedWp.getHeight() / 2 + labelWp.getHeight() / 2);
		canvas.drawText(""+n, selectedWp.getWidth() / 2, y, lastTextPaint);
		if(last) {
			float text_height;
			if (lens)
				text_height = unit_text_size * 2;
			else
				text_height = unit_text_size;
			float text_width = lastTextPaint.measureText(end);
			Rect labelrect = new Rect(l, radius - (int)text_height / 2 - PADDING_R, (int)text_width + l, (int)text_height / 2 + radius + PADDING_R);
			canvas.drawBitmap(labelWp, null, labelrect, lastPaint);			
			canvas.drawText(end, l + text_width / 2, y, lastTextPaint);
		}
	}
	
	/**
	 * In console mode the last waypoint looks like a normal white marker, otherwise like a filled
	 * blue one; both modes put the end label right after the circle.
	 */
	private void drawLast(Canvas canvas, int n, int y, int left, int radius) {
		if(routeInConsole) {
		    canvas.drawCircle(left, left, radius, fillPaint);
			canvas.drawCircle(left , left, radius-5, strokePaint);
			canvas.drawCircle(left , left, radius, extstrokePaint);		
		    canvas.drawText(""+n, left, y, textPaint);	
			float text_height;
			if (lens)
				text_height = unit_text_size * 2;
			else
				text_height = unit_text_size;
			float text_width = lastTextPaint.measureText(end);
			// The label starts at the circle's diameter; with radius 19 and text width 30 it spans
			// x 38 to 68 and the text is centered at 53.
			Rect labelrect = new Rect(radius * 2, radius - (int)text_height / 2 - PADDING_R, (int)text_width + radius * 2, (int)text_height / 2 + radius + PADDING_R);
			canvas.drawBitmap(labelWp, null, labelrect, lastPaint);			
			canvas.drawText(end, radius * 2 + text_width / 2, y, lastTextPaint);
		} else {
			canvas.drawCircle(left, left, radius, lastPaint);
			canvas.drawCircle(left , left, radius, strokePaint);
			canvas.drawCircle(left , left, radius, extstrokePaint);		
		    canvas.drawText(""+n, left, y, lastTextPaint);	
			float text_height;
			if (lens)
				text_height = unit_text_size * 2;
			else
				text_height = unit_text_size;
			float text_width = lastTextPaint.measureText(end);
			Rect labelrect = new Rect(radius * 2, radius - (int)text_height / 2 - PADDING_R, (int)text_width + radius * 2, (int)text_height / 2 + radius + PADDING_R);
			canvas.drawBitmap(labelWp, null, labelrect, lastPaint);			
			canvas.drawText(end, radius * 2 + text_width / 2, y, lastTextPaint);
		}
	}

	@Override
	public boolean isTouchable() {
		return true;
	}
	
	@Override
	public boolean hcsIsTouchedByPoint(Point point) {
		// getHitRect gives the view bounds in the parent's coordinates, so point must use the
		// parent's coordinates too.
		getHitRect(tmpRect);
		int top = tmpRect.top - TOUCH_THRESHOLD;
		int bottom = tmpRect.bottom + TOUCH_THRESHOLD;
		int left = tmpRect.left - TOUCH_THRESHOLD;
		int right = tmpRect.right + TOUCH_THRESHOLD;
		// With hit rect (100, 100, 140, 140) and a 30 px threshold this becomes (70, 70, 170,
		// 170), so (165, 120) counts as a touch; the right and bottom edges are exclusive.
		tmpRect.set(left, top, right, bottom);
		if (tmpRect.contains(point.x, point.y))		
			return true;
		return false;
	}
	
	@Override
	public boolean hcsMovable() {
		return true;
	}

	@Override
	public boolean getLens() {
		return lens;
	}

	@Override
	public void setLens() {
		lens = true;
		// invalidate forces a redraw so onDraw picks up the doubled radius and text.
		invalidate();
	}
	
	@Override
	public void hcsMoveTo(Point point) {
		super.hcsMoveTo(point);
	}

	@Override
	public void resetLens() {
		lens = false;
		// Redraw restores normal size, with text size chosen again from the digit count.
		invalidate();
	}

}
