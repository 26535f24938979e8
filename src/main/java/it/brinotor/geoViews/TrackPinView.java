/*
 * A pin marker that is neither touchable nor movable and has no GPS icon, so it is only drawn.
 */
package it.brinotor.geoViews;

import android.content.Context;

import it.brinotor.common.GeoIcon;
import it.brinotor.resources.R;

public class TrackPinView extends PinView {
	
	protected TrackPinView(Context context, GeoIcon item, GpsIconView gps) {
		super(context, item, gps);
	}
	
	public static TrackPinView create(Context context, int x, int y, int pinDrawable,int resourceId) {
		// -1 selects the pinattach drawable.
		pinDrawable = (pinDrawable == -1) ? R.drawable.pinattach : pinDrawable; 
		return new TrackPinView(context, new GeoIcon(x,y, -1, pinDrawable, "pin", ""), (GpsIconView)null);
	}
	
	@Override
	public boolean hcsMovable() {
		return false;
	}

	@Override
	public boolean isTouchable() {
		return false;
	}
	
}
