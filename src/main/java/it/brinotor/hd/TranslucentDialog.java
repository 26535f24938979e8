package it.brinotor.hd;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog of the translucent screens, drawn with the given theme; fullscreen hides the status bar.
 */
public class TranslucentDialog extends Dialog {

	public TranslucentDialog(Context context, int theme, boolean fullscreen) {
		super(context, theme);
		if (fullscreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Removes the window title; to be called before setContentView.
	 */
	protected void setNoTitleFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
