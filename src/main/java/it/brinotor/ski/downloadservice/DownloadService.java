package it.brinotor.ski.downloadservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a ski chart file (extras "url" and "path") when the server has a newer one than the
 * file (If-Modified-Since; 304: nothing to do), after asking the map. It announces the size
 * with the local broadcast ISREADYTODOWNLOAD (extra "size_byte") and waits for the user's answer,
 * which the map gives through ThreeStateObject (action = download, cancel = stop). Then it sends
 * NAVDOWNLOADPROGRESS (extra "progress", 0..100) and DOWNLOADENDED, or DOWNLOADERROR.
 */
public class DownloadService extends Service {

	private static final String TAG = "SkiDownloadService";

	/** The user's answer to the download question: none while unanswered. */
	public enum ThreeStateEnum { none, action, cancel }

	/** Hands the answer from the map's dialog to the download thread. */
	public static class ThreeStateObject {
		private static ThreeStateObject mInstance;
		private ThreeStateEnum mState = ThreeStateEnum.none;

		public static synchronized ThreeStateObject getIstance() {
			if (mInstance == null) mInstance = new ThreeStateObject();
			return mInstance;
		}

		public synchronized void setState(ThreeStateEnum state) {
			mState = state;
			notifyAll();
		}

		public synchronized ThreeStateEnum getState() {
			return mState;
		}

		/** Blocks until the state is no longer none. */
		synchronized ThreeStateEnum waitAnswer() throws InterruptedException {
			while (mState == ThreeStateEnum.none) {
				wait();
			}
			return mState;
		}
	}

	private Thread mThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || mThread != null) return START_NOT_STICKY;
		final String url = intent.getStringExtra("url");
		final String path = intent.getStringExtra("path");
		mThread = new Thread(new Runnable() {
			public void run() {
				download(url, path);
				mThread = null;
				stopSelf();
			}
		}, "Ski chart download");
		mThread.start();
		return START_NOT_STICKY;
	}

	private void send(Intent i) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void download(String url, String path) {
		HttpURLConnection conn = null;
		File tmp = new File(path + ".part");
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setIfModifiedSince(new File(path).lastModified());
			if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
				Log.i(TAG, "ski chart up to date");
				return;
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("status " + conn.getResponseCode());
			}
			long size = conn.getContentLength();

			ThreeStateObject answer = ThreeStateObject.getIstance();
			answer.setState(ThreeStateEnum.none);
			Intent ready = new Intent("ISREADYTODOWNLOAD");
			ready.putExtra("size_byte", (double) size);
			send(ready);
			if (answer.waitAnswer() != ThreeStateEnum.action) {
				Log.i(TAG, "download declined");
				return;
			}

			InputStream in = conn.getInputStream();
			try {
				tmp.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(tmp);
				try {
					byte[] buf = new byte[16384];
					long done = 0;
					int last = -1;
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						done += n;
						int progress = size > 0 ? (int) (done * 100 / size) : 0;
						if (progress != last) {
							last = progress;
							send(new Intent("NAVDOWNLOADPROGRESS").putExtra("progress", progress));
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (!tmp.renameTo(new File(path))) throw new IOException("cannot write " + path);
			send(new Intent("DOWNLOADENDED"));
		} catch (IOException e) {
			Log.e(TAG, "download failed: " + e);
			tmp.delete();
			send(new Intent("DOWNLOADERROR"));
		} catch (InterruptedException e) {
			tmp.delete();
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
