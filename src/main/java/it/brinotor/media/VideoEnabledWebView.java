package it.brinotor.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * WebView that plays an embedded video page: JavaScript is on (the players need it) and the page
 * is fitted to the view. Fullscreen is handled by its VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public VideoEnabledWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
	}
}
