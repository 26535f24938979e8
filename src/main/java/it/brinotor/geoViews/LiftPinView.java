/*
 * A pin that can be touched but not moved, carrying a distance balloon. The constructor inflates
 * the given layout into a BaloonBase and hides it with GONE. Callers fetch the balloon through
 * getBaloon to show and place it.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.view.View;

import com.talbenor.widget.BaloonBase;

import it.brinotor.common.GeoIcon;
import it.brinotor.resources.R;

public class LiftPinView extends PinView {
	
	private BaloonBase baloonDistance;
	
	protected LiftPinView(Context context, GeoIcon item, GpsIconView gps, int resourceId) {
		super(context, item, gps);
		baloonDistance = new BaloonBase(context);
		View v = inflate(context, resourceId, null);
		baloonDistance.addView(v);
		baloonDistance.setVisibility(View.GONE);
	}
	
	public static LiftPinView create(Context context, int x, int y, int pinDrawable,int resourceId) {
		// -1 for either argument picks the default balloon layout or the pinattach drawable; the
		// pin gets no GPS icon.
		resourceId = (resourceId == -1) ? R.layout.lift_baloon : resourceId;
		pinDrawable = (pinDrawable == -1) ? R.drawable.pinattach : pinDrawable; 
		return new LiftPinView(context, new GeoIcon(x,y, -1, pinDrawable, "pin", ""), (GpsIconView)null, resourceId);
	}
	
	public BaloonBase getBaloon() {
		return baloonDistance;
	}
	
	@Override
	public boolean hcsMovable() {
		return false;
	}

	@Override
	public boolean isTouchable() {
		return true;
	}
	
}
