/*
 * Shows a GeoIcon's drawable at its intrinsic size, drawn at the view's origin. The constructor
 * lays the view out at (0,0). setIconId updates the model, reloads the drawable and lays the view
 * out again around its previous center.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import it.brinotor.common.GeoIcon;

public class GeoIconView extends GeoItemsView {
	
	protected Drawable dr;
	
	public GeoIconView(Context context, GeoIcon item) {
		super(context, item);
		dr = context.getResources().getDrawable(item.getIconId());
		dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		layout(0,0,dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
	}
	
	@Override
	public int getSuggestedMinimumWidth() {
		return dr.getIntrinsicWidth();
	}

	public void setIconId (int iconId) {
		((GeoIcon)item).setIconId(iconId);
		dr = getContext().getResources().getDrawable(item.getIconId());
		dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		// Keeps the old center: left 100, right 140 gives cx 120, and a new 20-px icon then spans
		// 110 to 130. Integer halving drops a pixel for odd sizes.
		int cx = getLeft()+(getRight()-getLeft())/2;
		int cy = getTop()+(getBottom()-getTop())/2;
		layout(cx-dr.getIntrinsicWidth()/2, cy-dr.getIntrinsicHeight()/2, cx+dr.getIntrinsicWidth()/2, cy+dr.getIntrinsicHeight()/2);
		invalidate();
	}
	
	public int getIconId() {
		// Relies on item being the GeoIcon passed to the constructor.
		return ((GeoIcon)item).getIconId();
	}
	
	@Override
	public int getSuggestedMinimumHeight() {
		return dr.getIntrinsicHeight();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
			dr.draw(canvas);
	}

}
