/*
 * A vertical LinearLayout that fills its parent, centers its children and draws the baloon
 * drawable as its background.
 */
package it.brinotor.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;

import org.osm.R;

public class Baloon extends LinearLayout {

	public Baloon(Context context) {
		super(context);
		Drawable back= context.getResources().getDrawable(R.drawable.baloon);
		this.setBackgroundDrawable(back);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		// FILL_PARENT in both directions makes the balloon take all the space its parent gives it.
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
	}

}
