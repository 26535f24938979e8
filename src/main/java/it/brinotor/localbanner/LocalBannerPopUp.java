package it.brinotor.localbanner;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import it.brinotor.resources.R;

/**
 * The banner's popup: title, message, "more info" and "cancel" buttons (GetBanner fills and wires
 * them).
 */
public class LocalBannerPopUp extends Dialog {

	public LocalBannerPopUp(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.local_banner_popup);
	}
}
