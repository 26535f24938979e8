package com.talbenor.utils;

/** The events of the charts downloader and of the update check. */
interface OnDownloaderListener {

	void onGetConfigError(String msg);

	void onGetError(String msg);

	void onCompareVersionError(String msg);

	void notifyUpdateNeeded(String msg);

	void notifyUpdateNotNeeded(String msg);

	void onCheckSpaceError(String msg);

	void onDownloadError(String msg);

	void onVerifyError(String msg);

	void onVerifyInterrupted(String msg);

	void onUnzipInterrupted(String msg);

	/** A step starts (a DownloaderCommonCostants code: START_DOWNLOAD, START_VERIFY, ...); text is its string. */
	void onOperation(short code, int text);

	void onReportProgress(int percent);

	void onNotifySpeed(int kBytesPerSecond);
}
