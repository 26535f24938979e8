package it.brinotor.hd;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import it.brinotor.resources.R;

/**
 * Size of the content area of the translucent screens. On a tablet they are a panel centred over
 * the map (a part of the display); on a phone they fill the display. The last measure is kept for
 * the views that size themselves to it (getTranslucentWidth / getTranslucentHeight).
 */
public class TranslucentContentManager {

	private static final String TAG = "TranslucentContentManager";
	private static final float TABLET_WIDTH_RATIO = 0.6f;
	private static final float TABLET_HEIGHT_RATIO = 0.8f;

	private static int sWidth = 0;
	private static int sHeight = 0;

	/**
	 * Measures the translucent area on the display of activity; unless measureOnly, the window of
	 * activity is sized to it (on a phone it keeps filling the display).
	 */
	public TranslucentContentManager(Activity activity, boolean measureOnly) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		boolean tablet = activity.getResources().getBoolean(R.bool.isTablet);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		if (tablet) {
			width = (int) (width * TABLET_WIDTH_RATIO);
			height = (int) (height * TABLET_HEIGHT_RATIO);
		}
		sWidth = width;
		sHeight = height;
		Log.d(TAG, "translucent area " + width + "x" + height + (tablet ? " (tablet)" : ""));
		if (!measureOnly && tablet)
			activity.getWindow().setLayout(width, height);
	}

	public static int getTranslucentWidth() {
		return sWidth;
	}

	public static int getTranslucentHeight() {
		return sHeight;
	}
}
