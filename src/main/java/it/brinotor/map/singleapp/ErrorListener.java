package it.brinotor.map.singleapp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Passes the tile download events of the tile threads and services to a UI handler, as the
 * SingleAppConstants message codes (what NMainView's tile handler reads). Once setNullHandler is
 * called the events are dropped.
 */
public class ErrorListener {

	private static final String TAG = "ErrorListener";

	private Handler mHandler;
	private int mMax;

	public ErrorListener(Handler handler) {
		mHandler = handler;
	}

	public void setNullHandler() {
		mHandler = null;
	}

	private void post(int what, int arg1, int arg2, Object obj) {
		Handler h = mHandler;
		if (h != null)
			h.sendMessage(Message.obtain(h, what, arg1, arg2, obj));
	}

	public void onDownloadSuceed(String msg) {
		Log.i(TAG, msg);
		post(SingleAppConstants.DOWNLOAD_SUCCED, 0, 0, msg);
	}

	/** A tile is on disk: obj is its file. */
	public void onDownloadTileSucceed(String file, String msg) {
		Log.i(TAG, msg);
		post(SingleAppConstants.DOWNLOAD_TILE_SUCCED, 0, 0, file);
	}

	public void onDownloadTileSucceed(String file) {
		onDownloadTileSucceed(file, "tile unzipped: " + file);
	}

	public void onAutoDownloadTileSucceed(String file, String msg) {
		onDownloadTileSucceed(file, msg);
	}

	/** arg1 the bytes done, arg2 the last maximum set. */
	public void onPostProgress(int progress) {
		post(SingleAppConstants.REPORT_PROGRESS, progress, mMax, null);
	}

	public void onSetMaxSize(int max) {
		mMax = max;
		post(SingleAppConstants.REPORT_MAX, max, 0, null);
	}

	public void onSpaceNotAvailable(String msg) {
		Log.e(TAG, msg);
		post(SingleAppConstants.SPACE_NOT_AVAILABLE, 0, 0, msg);
	}

	public void onNothingToDownload(String msg) {
		Log.i(TAG, msg);
		post(SingleAppConstants.NOTHING_TO_DOWNLOAD, 0, 0, msg);
	}

	public void onGenericNetworkError(String msg) {
		Log.e(TAG, msg);
		post(SingleAppConstants.GENERIC_NETWORK_ERROR, 0, 0, msg);
	}

	public void onLimitedSpaceAvailable(String msg) {
		Log.w(TAG, msg);
		post(SingleAppConstants.LIMITED_SPACE_AVAILABLE, 0, 0, msg);
	}

	public void onUnzipTerminated(String msg) {
		post(SingleAppConstants.UNZIP_TERMINATED, 0, 0, msg);
	}

	public void onAutoDownloadSuceed(String msg) {
		post(SingleAppConstants.AUTO_DOWNLOAD_SUCCEED, 0, 0, msg);
	}

	public void onPostTileInstallProgress(int installed) {
		post(SingleAppConstants.INSTALL_TILE_SUCCEED, installed, 0, null);
	}

	public void onAutoDownloadThreadStarted(String msg) {
		post(SingleAppConstants.AUTODOWNLOADTHREAD_START, 0, 0, msg);
	}

	public void onMoveError(String msg) {
		Log.e(TAG, msg);
	}

	public void onTileExists(String msg) {
		Log.i(TAG, msg);
	}
}
