package it.brinotor.media;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Chrome client of a VideoEnabledWebView that lets its video go fullscreen: the player's custom
 * view is put into the activity's video container while the normal content is hidden, and taken
 * out again when the page or the back key ends fullscreen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	private static final String TAG = "VideoEnabledWebChromeClient";

	/**
	 * Told each time fullscreen starts (true) or ends (false).
	 */
	public interface ToggledFullscreenCallback {
		public void toggledFullscreen(boolean fullscreen);
	}

	private View mActivityNonVideoView;
	private ViewGroup mActivityVideoView;
	private View mLoadingView;

	private boolean mVideoFullscreen = false;
	private View mVideoView = null;
	private CustomViewCallback mVideoViewCallback = null;
	private ToggledFullscreenCallback mToggledFullscreenCallback = null;

	/**
	 * @param activityNonVideoView view hidden while the video is fullscreen
	 * @param activityVideoView container that holds the fullscreen video (kept invisible otherwise)
	 * @param loadingView view shown while the video loads, or null for the default one
	 * @param webView the web view this client is set on (the caller sets the client on it)
	 */
	public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
		mActivityNonVideoView = activityNonVideoView;
		mActivityVideoView = activityVideoView;
		mLoadingView = loadingView;
	}

	public boolean isVideoFullscreen() {
		return mVideoFullscreen;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		mToggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Without a container there is nowhere to show the video: the player is told at once.
		if (mActivityVideoView == null) {
			callback.onCustomViewHidden();
			return;
		}
		Log.d(TAG, "video fullscreen");
		mVideoFullscreen = true;
		mVideoView = view;
		mVideoViewCallback = callback;

		if (mActivityNonVideoView != null)
			mActivityNonVideoView.setVisibility(View.INVISIBLE);
		mActivityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mActivityVideoView.setVisibility(View.VISIBLE);

		if (mToggledFullscreenCallback != null)
			mToggledFullscreenCallback.toggledFullscreen(true);
	}

	@Override
	public void onHideCustomView() {
		if (!mVideoFullscreen)
			return;
		Log.d(TAG, "video back from fullscreen");
		mActivityVideoView.setVisibility(View.INVISIBLE);
		mActivityVideoView.removeView(mVideoView);
		if (mActivityNonVideoView != null)
			mActivityNonVideoView.setVisibility(View.VISIBLE);

		if (mVideoViewCallback != null)
			mVideoViewCallback.onCustomViewHidden();

		mVideoFullscreen = false;
		mVideoView = null;
		mVideoViewCallback = null;

		if (mToggledFullscreenCallback != null)
			mToggledFullscreenCallback.toggledFullscreen(false);
	}

	@Override
	public View getVideoLoadingProgressView() {
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.VISIBLE);
			return mLoadingView;
		}
		return super.getVideoLoadingProgressView();
	}

	/**
	 * Leaves fullscreen if the video is fullscreen. Returns true when it did, so the caller does
	 * not handle the back key itself.
	 */
	public boolean onBackPressed() {
		if (mVideoFullscreen) {
			onHideCustomView();
			return true;
		}
		return false;
	}
}
