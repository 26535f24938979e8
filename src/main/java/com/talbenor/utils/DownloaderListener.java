/*
 * Turns each downloader event into a message on the given Handler, so the screen handles it on the
 * handler's thread. what is the event code, arg1 carries the percent, the speed or a string
 * resource id, and arg2 is 0. Error events are also logged under the tag of their step.
 */
package com.talbenor.utils;

import android.os.Handler;
import android.util.Log;

/** Posts the downloader's events to the screen's handler, as the DownloaderCommonCostants codes. */
class DownloaderListener implements OnDownloaderListener {

	private final Handler mHandler;

	DownloaderListener(Handler handler) {
		mHandler = handler;
	}

	private void post(int what, int arg1) {
		mHandler.sendMessage(mHandler.obtainMessage(what, arg1, 0));
	}

	public void onGetConfigError(String msg) {
		Log.e(DownloaderCommonCostants.GET_TAG, msg);
		post(DownloaderCommonCostants.GET_CONFIG_ERROR, 0);
	}

	/**
	 * Only logged: DownloaderThread follows a get error with onGetConfigError or onDownloadError,
	 * and those reach the screen.
	 */
	public void onGetError(String msg) {
		Log.e(DownloaderCommonCostants.GET_TAG, "" + msg);
	}

	public void onCompareVersionError(String msg) {
		Log.e(DownloaderCommonCostants.VERSION_TAG, "" + msg);
	}

	public void notifyUpdateNeeded(String msg) {
		Log.d(DownloaderCommonCostants.VERSION_TAG, msg);
		post(DownloaderCommonCostants.UPDATE_AVAILABLE, 0);
	}

	public void notifyUpdateNotNeeded(String msg) {
		Log.d(DownloaderCommonCostants.VERSION_TAG, msg);
		post(DownloaderCommonCostants.UPDATE_NOT_AVAILABLE, 0);
	}

	public void onCheckSpaceError(String msg) {
		Log.e(DownloaderCommonCostants.DOWNLOADER_TAG, msg);
		post(DownloaderCommonCostants.CHECK_SPACE_ERROR, 0);
	}

	public void onDownloadError(String msg) {
		Log.e(DownloaderCommonCostants.DOWNLOADER_TAG, msg);
		post(DownloaderCommonCostants.DOWNLOAD_ERROR, 0);
	}

	public void onVerifyError(String msg) {
		Log.e(DownloaderCommonCostants.VERIFY_TAG, msg);
		post(DownloaderCommonCostants.VERIFY_FILE_ERROR, 0);
	}

	/**
	 * msg is neither logged nor sent; only the code is posted.
	 */
	public void onVerifyInterrupted(String msg) {
		post(DownloaderCommonCostants.VERIFY_INTERRUPTED, 0);
	}

	public void onUnzipInterrupted(String msg) {
		post(DownloaderCommonCostants.UNZIP_INTERRUPTED, 0);
	}

	/**
	 * The short code widens to the message's what, and text, a string resource id, goes in arg1.
	 */
	public void onOperation(short code, int text) {
		post(code, text);
	}

	public void onReportProgress(int percent) {
		post(DownloaderCommonCostants.REPORT_PROGRESS, percent);
	}

	public void onNotifySpeed(int kBytesPerSecond) {
		post(DownloaderCommonCostants.NOTIFY_SPEED, kBytesPerSecond);
	}
}
