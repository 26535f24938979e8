/*
 * Steps run in a fixed order on one thread, each only after the one before succeeded:
 * configuration, free space, download, MD5 check, unzip, then markers. Each failure sends one
 * error to the listener and ends run. A failed download, hash or unzip also deletes the archive.
 * The shared flag DownloaderCommonCostants.isInterrupted, or the thread's own interrupt, is
 * checked between reads, and after an interrupt the config and download errors are not reported.
 * The HttpConnectionHelper made here is closed in finally on every path.
 */
package com.talbenor.utils;

import android.app.Activity;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.osm.R;

/**
 * Downloads the charts: gets the configuration (DownloaderCommonCostants.getUrl() + device id),
 * checks the free space, downloads the archive it names into the data folder, verifies its MD5
 * hash, unzips it there and writes the markers (.done, .currentVersion, .downloadedFiles and the
 * UNZIP_DONE_ preference). Stops when DownloaderCommonCostants.isInterrupted is set.
 */
class DownloaderThread implements Runnable {

	private static final String TAG = DownloaderCommonCostants.DOWNLOADER_TAG;
	private static final int BUFFER = 32768;

	private final OnDownloaderListener mListener;
	private final Activity mActivity;
	private final File mDataDir = new File(DownloaderCommonCostants.mDataPath);

	DownloaderThread(OnDownloaderListener listener, Activity activity) {
		mListener = listener;
		mActivity = activity;
	}

	private static boolean interrupted() {
		return DownloaderCommonCostants.isInterrupted || Thread.currentThread().isInterrupted();
	}

	public void run() {
		// Creates the data folder if it is absent, so StatFs and the archive have a place; the
		// result is ignored.
		mDataDir.mkdirs();
		HttpConnectionHelper client = HttpConnectionHelper.newIstance();
		try {
			Config config = getConfig(client);
			if (config == null) {
				// An interrupt makes getConfig fail too, and in that case the error is not
				// reported.
				if (!interrupted())
					mListener.onGetConfigError("CANNOT GET THE CONFIG");
				return;
			}
			StatFs stat = new StatFs(mDataDir.getAbsolutePath());
			// Free space must be at least twice the archive size: a 100 000 000-byte archive needs
			// 200 000 000 bytes available. The cast to long keeps blocks times block size from
			// overflowing int.
			if ((long) stat.getAvailableBlocks() * stat.getBlockSize() < 2 * config.size) {
				mListener.onCheckSpaceError("not enough space for " + config.size + " bytes");
				return;
			}
			// The archive keeps the name at the end of its url, so a url ending in /charts.zip
			// gives charts.zip in the data folder.
			File archive = new File(mDataDir, fileName(config.url));
			mListener.onOperation(DownloaderCommonCostants.START_DOWNLOAD, R.string.download_activity_downloading);
			if (!download(client, config, archive)) {
				archive.delete();
				if (!interrupted())
					mListener.onDownloadError("download failed: " + config.url);
				return;
			}
			mListener.onOperation(DownloaderCommonCostants.DOWNLOAD_SUCCEED, R.string.download_activity_downloading);

			mListener.onOperation(DownloaderCommonCostants.START_VERIFY, R.string.download_activity_verifying);
			String hash = md5(archive);
			// md5 stops reading on an interrupt and still returns a hash of the part it read, so
			// the interrupt is checked before the hash is compared.
			if (interrupted()) {
				mListener.onVerifyInterrupted("verify interrupted");
				return;
			}
			// null comes from a read or digest error. The server's hash may be in either case,
			// since md5 gives lowercase.
			if (hash == null || !hash.equalsIgnoreCase(config.hash)) {
				archive.delete();
				mListener.onVerifyError("hash " + hash + " expected " + config.hash);
				return;
			}
			mListener.onOperation(DownloaderCommonCostants.VERIFY_SUCCEED, R.string.download_activity_verifying);

			mListener.onOperation(DownloaderCommonCostants.START_UNZIP, R.string.download_activity_unzipping);
			StringBuilder files = new StringBuilder();
			if (!unzip(archive, files)) {
				archive.delete();
				if (interrupted())
					mListener.onUnzipInterrupted("unzip interrupted");
				else
					mListener.onVerifyError("cannot unzip " + archive);
				return;
			}
			// The archive is deleted first, and the markers are written only after every entry was
			// unzipped. A failed marker write is only logged.
			archive.delete();
			write(DownloaderCommonCostants.DOWNLOADED_FILES, files.toString());
			write(DownloaderCommonCostants.CURRENT_VERSION, config.version);
			write(DownloaderCommonCostants.UNZIP_DONE, "");
			// commit writes the preference synchronously, on this thread.
			PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext()).edit()
					.putString(DownloaderCommonCostants.UNZIP_DONE_SS, config.version).commit();
			mListener.onOperation(DownloaderCommonCostants.UNZIP_SUCCEED, R.string.download_activity_done);
		} finally {
			client.close();
		}
	}

	/** The file name at the end of a url. */
	private static String fileName(String url) {
		// lastIndexOf returns -1 when the url has no slash, so the whole url becomes the name.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	private Config getConfig(HttpConnectionHelper client) {
		// The device id is appended to the url as it is.
		String url = DownloaderCommonCostants.getUrl() + ApplicationCommonCostants.getDeviceId();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				mListener.onGetError("config: status " + response.getStatusLine().getStatusCode());
				// consumeContent releases the connection back to the pool before returning.
				response.getEntity().consumeContent();
				return null;
			}
			InputStream is = response.getEntity().getContent();
			try {
				// A null from the parser (no version) makes run report onGetConfigError.
				return DownloaderXmlHandler.parse(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			// Any exception, including a parse error or a bad size attribute, ends here and null
			// is returned.
			mListener.onGetError(e.toString());
			return null;
		}
	}

	/** The archive into file, with the progress in percent and the speed in kB/s. */
	private boolean download(HttpConnectionHelper client, Config config, File file) {
		// Up to TRIES attempts. A non-200 status or an IO error moves on to the next attempt, and
		// an interrupt before an attempt ends the loop with false.
		for (int i = 0; i < DownloaderCommonCostants.TRIES && !interrupted(); i++) {
			try {
				HttpResponse response = client.execute(new HttpGet(config.url));
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					mListener.onGetError("archive: status " + response.getStatusLine().getStatusCode());
					response.getEntity().consumeContent();
					continue;
				}
				InputStream in = response.getEntity().getContent();
				OutputStream out;
				try {
					// If the file cannot be created, the response stream is closed before the
					// error reaches the retry loop.
					out = new FileOutputStream(file);
				} catch (IOException e) {
					in.close();
					throw e;
				}
				long done = 0, start = SystemClock.elapsedRealtime();
				byte[] buf = new byte[BUFFER];
				int n;
				try {
					// The interrupt is checked after each read and before the write. The partial
					// file is left for run, which deletes it.
					while ((n = in.read(buf)) > 0) {
						if (interrupted()) {
							response.getEntity().consumeContent();
							return false;
						}
						out.write(buf, 0, n);
						done += n;
						// elapsed is at least 1 ms, so a first read within the same millisecond
						// does not divide by zero.
						long elapsed = Math.max(1, SystemClock.elapsedRealtime() - start);
						// Percent of the size the configuration gives: 512 000 of 1 024 000 bytes
						// gives 50. It passes 100 if the server sends more than that size.
						mListener.onReportProgress((int) (100 * done / Math.max(1, config.size)));
						// Bytes per millisecond times 1000 gives bytes per second, which is then
						// divided by TO_KB.
						mListener.onNotifySpeed((int) (done * 1000 / elapsed / DownloaderCommonCostants.TO_KB));
					}
				} finally {
					out.close();
					in.close();
				}
				return true;
			} catch (IOException e) {
				mListener.onGetError(e.toString());
			}
		}
		return false;
	}

	private static String md5(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[BUFFER];
			int n;
			try {
				// The loop ends at end of stream or on an interrupt; run checks the interrupt
				// before comparing the hash.
				while ((n = in.read(buf)) > 0 && !interrupted())
					digest.update(buf, 0, n);
			} finally {
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			// Each byte gives two lowercase hex digits, so MD5's 16 bytes give 32 characters. A
			// negative byte is formatted as its unsigned value, so -1 gives ff.
			for (byte b : digest.digest())
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			Log.e(DownloaderCommonCostants.HASH_TAG, e.toString());
			return null;
		}
	}

	/** Unzips the archive into the data folder; the names of its files, one a line, into files. */
	private boolean unzip(File archive, StringBuilder files) {
		try {
			// The trailing separator makes the prefix test below match only paths inside the
			// folder, not a sibling folder whose name starts the same.
			String dataPath = mDataDir.getCanonicalPath() + File.separator;
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
			long total = archive.length(), done = 0;
			byte[] buf = new byte[BUFFER];
			try {
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					File out = new File(mDataDir, entry.getName());
					// An entry whose canonical path leads outside the data folder, for example
					// through .., is skipped.
					if (!out.getCanonicalPath().startsWith(dataPath))
						continue;
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					// Parent folders are made because an entry may name a file in a folder that
					// has no entry of its own.
					out.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(out);
					int n;
					try {
						while ((n = zin.read(buf)) > 0) {
							if (interrupted()) {
								os.close();
								// Only the partly written entry is deleted; the files already
								// unzipped stay.
								out.delete();
								return false;
							}
							os.write(buf, 0, n);
						}
					} catch (IOException e) {
						os.close();
						out.delete();
						throw e;
					}
					os.close();
					files.append(entry.getName()).append('\n');
					// Progress compares compressed bytes with the archive length: 600 of a
					// 1000-byte archive gives 60.
					done += entry.getCompressedSize();
					mListener.onReportProgress((int) (100 * done / Math.max(1, total)));
				}
			} finally {
				zin.close();
			}
			return true;
		} catch (IOException e) {
			Log.e(DownloaderCommonCostants.UNZIPING_TAG, e.toString());
			return false;
		}
	}

	/**
	 * Overwrites the marker file in the data folder. The text uses the platform charset, and an
	 * empty text leaves an empty file.
	 */
	private void write(String name, String text) {
		try {
			OutputStream os = new FileOutputStream(new File(mDataDir, name));
			os.write(text.getBytes());
			os.close();
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + name);
		}
	}
}
