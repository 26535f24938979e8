package it.brinotor.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in the app's sans-serif face (the system sans-serif stands for Helvetica), keeping the
 * style (bold, italic) the button was given.
 */
public class HelveticaButton extends Button {

	public HelveticaButton(Context context) {
		super(context);
		setFace();
	}

	public HelveticaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFace();
	}

	public HelveticaButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFace();
	}

	private void setFace() {
		Typeface current = getTypeface();
		int style = current == null ? Typeface.NORMAL : current.getStyle();
		setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
	}
}
