/*
 * A button with three looks (normal, selected and active), each with its own background and
 * density-scaled padding but the same label. The selected property is mapped onto these states,
 * and active also counts as selected.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.util.AttributeSet;

import it.brinotor.resources.R;

public class TrackButton extends HelveticaButton {

	public static final int NORMAL = 0;
	public static final int SELECTED = 1;
	public static final int ACTIVE = 2;

	/**
	 * The value -1 matches no state, so the first setTrackState(NORMAL) in each constructor passes
	 * the change check and applies the look.
	 */
	private int state = -1;
	
	public TrackButton(Context context) {
		super(context);
		setTrackState(NORMAL);
	}

	public TrackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTrackState(NORMAL);
	}

	public TrackButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTrackState(NORMAL);
	}
	
	public int getRouteState(){
		return state;
	}
	
	@Override
	public boolean isSelected(){
		return state == SELECTED || state == ACTIVE; 
	}

	@Override
	public void setSelected(boolean selected){
		if (selected)
			setTrackState(SELECTED);
		else
			setTrackState(NORMAL);
	}	
	
	public boolean isActiveHCS(){
		return (state == ACTIVE);
	}

	public void setTrackState(int newstate){
	// Padding values are in dp and are turned into pixels by density. At density 2.0 the NORMAL
	// left padding is 15 × 2 = 30 px. Setting the same state again does nothing, and any value
	// other than the three constants is stored without changing the look.
	float scale = getResources().getDisplayMetrics().density;
		if (state != newstate ){
			state = newstate;
			switch (state){
			case NORMAL:{
				setBackgroundResource(R.drawable.ui_track_button);
				setText(R.string.track);
				setPadding((int)(15.0F * scale), (int)(5.0F * scale), (int)(10.0F * scale), (int)(5.0F * scale));
				break;
			}
			case SELECTED:{
				setText(R.string.track);
				setBackgroundResource(R.drawable.ui_track_button_on);
				setPadding((int)(20.0F * scale), (int)(5.0F * scale), (int)(5.0F * scale), (int)(5.0F * scale));
				break;
			}
			case ACTIVE:{
				setText(R.string.track);
				setBackgroundResource(R.drawable.ui_track_button_on_active);
				setPadding((int)(20.0F * scale), (int)(5.0F * scale), (int)(10.0F * scale), (int)(5.0F * scale));
				break;
			}
			}
		}
	}
}
