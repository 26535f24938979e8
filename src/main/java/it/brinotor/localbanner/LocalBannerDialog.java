package it.brinotor.localbanner;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.brinotor.resources.R;

/**
 * The banner's link shown inside the app: a page and a button that closes it.
 */
public class LocalBannerDialog extends Dialog {

	public LocalBannerDialog(Context context, String url) {
		super(context, android.R.style.Theme_Black_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.local_banner_dialog);
		WebView page = (WebView) findViewById(R.id.bannerPage);
		// links of the page open in the page
		page.setWebViewClient(new WebViewClient());
		page.loadUrl(url);
		findViewById(R.id.bannerClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
