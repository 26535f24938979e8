/*
 * A worker thread with its own looper that downloads map tiles for a bounding box. requestTiles
 * drops any pending tile request and puts the new one at the front of the queue, and requestStop
 * queues a stop at the front; both need run() to have installed its handler first. For each
 * request the handler picks the tile set from arg1, makes sure a server token exists, asks the
 * native NavTile for the names of tiles to fetch and downloads each as a zip. Each zip entry is
 * path-checked, CRC-verified, written under the downloaded folder and renamed into the staging
 * folder, with progress reported through an ErrorListener wrapping the UI handler. The location,
 * folder, buffer and StatFs fields are static, so each new instance replaces them for all
 * instances.
 */
package it.brinotor.map.singleapp;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.talbenor.utils.HttpConnectionHelper;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NavManager;
import it.brinotor.NavTile;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;

public class AutoDownloadThread extends Thread {

	private final String TAG = "AUTODOWNLOADTHREAD";
	private String mToken = null;
	private HttpConnectionHelper mHttpClient;

	private Handler mHandler = new Handler();
	private HttpResponse response;

	/**
	 * Starts with zero permits, so getToken blocks until one of the token callbacks releases it.
	 */
	private Semaphore mSem;
	private ErrorListener mErrorListener;
	private static Location[] mLocation;
	private static File mSdCard;
	private static File stagingTiles;
	private static byte[] mBuffer;
	private HttpGet mHttpGet;
	private static StatFs mStatfs = null;

	/**
	 * Running CRC of the data being checked or written; it is reset after each verified or
	 * rejected entry so the next one starts from zero.
	 */
	private CRC32 mCrc;
	/**
	 * Holds the number of tile names in the current request, not a byte count.
	 */
	private int mExpectedSize;
	/**
	 * Tile set prefix passed to NavTile.check: "T32" for AUTODOWNLOAD_32, empty for every other
	 * code.
	 */
	private String tileMiles;

	/**
	 * Prepares the tile folders, the sd card space check, the buffers and the http client
	 */
	public AutoDownloadThread(Context context,Handler uih) {

		mSdCard = new File(ApplicationCommonPaths.downloadedTiles);
		stagingTiles = new File(ApplicationCommonPaths.stagingTiles);
		mStatfs = new StatFs(mSdCard.getAbsolutePath());
		mBuffer = new byte[SingleAppConstants.BUFFER_LEN];
		mLocation = new Location[2];
		mErrorListener = new ErrorListener(uih);
		mHttpClient = HttpConnectionHelper.newIstance();
		mSem = new Semaphore(0);
		SingleAppConstants.getDeviceId(context);
		// Creates mCrc so the CRC helpers have an instance before the first download.
		getCrc();
	}

	@Override
	public void run() {
		// prepare must come before the Handler is created so that the handler binds to this
		// thread's queue.
		Looper.prepare();
		mErrorListener.onAutoDownloadThreadStarted("");
		mHandler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				// The handler switches on arg1: requestStop puts THREAD_STOP there, and
				// requestTiles puts the tile set code there.
				switch (msg.arg1) {
				case SingleAppConstants.THREAD_STOP:
					// The stop path returns before any tile work, and it closes the HTTP client
					// after the looper is told to quit.
					mErrorListener.setNullHandler();
					mErrorListener = null;
					Looper l = Looper.myLooper();
					if (l != null) {
						l.quit();
					} else {
						Log.e(TAG,"It's impossible to get the looper for this thread");
					}
					mHttpClient.close();
					return;
				case SingleAppConstants.AUTODOWNLOAD_32:
					tileMiles = "T32";
					break;
				case SingleAppConstants.AUTODOWNLOAD_08:
					tileMiles = "";
					break;
				default:
					tileMiles = "";
					break;
				}
				// The token is fetched on the first request only; if that fails the request is
				// dropped and the next one tries again.
				if (mToken == null) {
					if (!getToken()) {
						Log.e(TAG,"Token null");
						return;
					}
				}
				// msg.obj carries two locations: index 0 is the lower-left corner and index 1 the
				// upper-right corner of the box.
				mLocation = (Location[]) msg.obj;
				if (mLocation != null) {
					getTilesInBound(mLocation);
				} else {
					Log.e(TAG,"Location null");
				}
			}

		};
		Looper.loop();
	}

	public void requestTiles(int arg1, Location[] locations) {
		mHandler.removeMessages(SingleAppConstants.TILES_NEEDED);
		mHandler.sendMessageAtFrontOfQueue(android.os.Message.obtain(mHandler, SingleAppConstants.TILES_NEEDED, arg1, 0, locations));
	}

	public void requestStop() {
		mHandler.sendMessageAtFrontOfQueue(android.os.Message.obtain(mHandler, 0, SingleAppConstants.THREAD_STOP, 0, null));
	}

	/**
	 * Get the correct token, to communicate with the server
	 * 
	 * @return true if a valid token is available
	 */
	public boolean getToken() {
		// Blocks this looper thread until the refresh calls back with either outcome; an interrupt
		// ends the wait early and validity is checked again below.
		if (!GetToken.GETTOKENINSTANCE.isValid()) {
			GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {

				@Override
				public void onGetTokenSucceed() {
					Log.i(TAG,"INFO token retrieved: " + GetToken.GETTOKENINSTANCE.getToken());
					mSem.release();
				}

				@Override
				public void onGetTokenError() {
					Log.e(TAG,"ERROR error retriving the token");
					mSem.release();

				}
			});
			try {
				mSem.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (!GetToken.GETTOKENINSTANCE.isValid())
			return false;
		String token = GetToken.GETTOKENINSTANCE.getToken();
		Log.i(TAG," " + token);
		SingleAppConstants.setToken(token);
		mToken = token;
		return true;
	}

	public short getTilesInBound(Location[] locations) {

		// Both corners are converted to map millimetres so they can be passed to NavTile.check.
		final Point ll = NavManager.latLongToMm(locations[0]);
		final Point ur = NavManager.latLongToMm(locations[1]);
		String tilesNames;
		NavTile mNavTile = NavManager.getInstance().getNavTile();
		// check returns a JSON array of tile names as text, or the literal "null\n" when there is
		// nothing to fetch.
		tilesNames = mNavTile.check(tileMiles, ll.x, ll.y, ur.x, ur.y, true);
		JSONArray mJsonObject = getJsonObjectsFromArray(tilesNames);

		if (mJsonObject == null) {
			Log.e(TAG,"getTilesInBound NOTHING TO DOWNLOAD");
			return 1;
		}
		mExpectedSize = mJsonObject.length();
		if (mExpectedSize == 0){
			Log.e(TAG,"getTilesInBound mExpectedSize == 0");
			return 1;
		}
		// A tile that fails does not stop the loop, and onAutoDownloadSuceed is reported after the
		// loop whatever each tile's result was.
		for (int i = 0; i < mExpectedSize; i++) {
			try {
				downloadTiles(mJsonObject.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mErrorListener.onAutoDownloadSuceed("finished");
		Log.i(TAG,"REaded byte: sum " + mExpectedSize);
		return 1;

	}

	private JSONArray getJsonObjectsFromArray(String tilesString) {
		JSONArray tilesObj = null;
		int tilesNumber = 0;
		// The "null\n" reply and text that does not parse both leave tilesObj null, which the
		// caller treats as nothing to download.
		if (!tilesString.equalsIgnoreCase("null\n")) {
			try {
				tilesObj = new JSONArray(tilesString);
				tilesNumber = tilesObj.length();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.i(TAG,"TILES tiles # " + tilesNumber);
		return tilesObj;
	}

	/*
	 * Handling get request
	 */
	private InputStream get(String url) {
		// Up to three attempts cover non-200 statuses and network exceptions; for example 500,
		// 500, 200 returns the stream from the third attempt. A 401 or 403 refreshes the token and
		// returns null at once, leaving the retry to the caller.
		int tries = 3;
		InputStream is = null;
		int code, statusError = 200;
		for (int i = 0; i < tries; i++) {
			try {
				mHttpGet = new HttpGet(url);
				response = mHttpClient.execute(mHttpGet);
				code = response.getStatusLine().getStatusCode();
				if (code == 403 || code == 401) {
					GetToken.GETTOKENINSTANCE.invalidateToken();
					getToken();
					// The body is consumed so the connection can be reused by the next request.
					response.getEntity().consumeContent();
					return null;
				} else if (code != statusError) {
					Log.i(TAG,"status code " + code);
					continue;
				}
				is = response.getEntity().getContent();
				break;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return is;
	}

	public CRC32 getCrc() {
		mCrc = new CRC32();
		return mCrc;
	}

	public long calculateCrc() {
		return mCrc.getValue();
	}

	public void resetCrc() {
		if (mCrc != null)
			mCrc.reset();
	}

	public void updateCrc(byte[] block, int offset, int len) {
		if (mCrc != null)
			mCrc.update(block, offset, len);
	}

	/**
	 * Reads the file in BUFFER_LEN chunks into mCrc, which adds onto any earlier state, so the
	 * result matches the file's own CRC only when mCrc was reset beforehand.
	 */
	public long updateCrc(File f) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		int l = 0;
		byte[] buffer = new byte[SingleAppConstants.BUFFER_LEN];
		try {
			while ((l = fis.read(buffer, 0, SingleAppConstants.BUFFER_LEN)) > 0)
				updateCrc(buffer, 0, l);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			closeStream(fis);
		}
		return calculateCrc();
	}

	/*
	 * Note that I have to verify the size before downloading the file
	 */
	public short downloadTiles(Object file) {
		// Result codes: 2 when a tile reached staging, 4 when space ran out or the thread was
		// interrupted, 9 when the last attempt got no stream, 5 when attempts ran without
		// installing a tile.
		short result = 5;
		int tries = 3;
		ZipInputStream zis;
		FileOutputStream fis = null;
		int l;
		Log.i(TAG,"tile url "+SingleAppConstants.getDownloadTileUrl((String)file));
		// Each attempt fetches the whole zip again; the method returns on the first entry that is
		// installed.
		for (int i = 0; i < tries; i++) {
			InputStream is = get(SingleAppConstants.getDownloadTileUrl((String)file));
			if (is != null) {
				Log.i(TAG,"OMG we need to download this tile!!");
				zis = new ZipInputStream(is);
				try {
					ZipEntry zentry;
					File f;
					File destFile;

					try {
						while ((zentry = zis.getNextEntry()) != null) {
							f = new File(mSdCard, zentry.getName());
							destFile = new File(stagingTiles, zentry.getName());
							// Entry names whose canonical path falls outside either folder, such
							// as ../x, are skipped.
							if (!isInsideFolder(mSdCard, f) || !isInsideFolder(stagingTiles, destFile)) {
								Log.e(TAG,"ERROR invalid entry name in zipped file: " + zentry.getName());
								continue;
							}
							if (zentry.isDirectory()) {
								f.mkdirs();
								continue;
							}
							double fsize = zentry.getSize();
							long zippedCrc = zentry.getCrc();
							// A local file whose CRC matches the zip header is moved to staging
							// without extracting it again.
							if (f.exists()) {
								mErrorListener.onTileExists(f.toString() + ": exists!");
								if (updateCrc(f) == zippedCrc) {
									mErrorListener.onTileExists(f.toString()+ ": is wating to be installed!");
									Log.i(TAG,"DestFIle " + destFile.toString());
									if (!f.renameTo(destFile))
										mErrorListener.onMoveError("Error moving the tile: "+ f.getName());
									mErrorListener.onDownloadTileSucceed("", f.getName());
									return 2;
								}
								// the local copy is not valid: drop it and extract it again
								f.delete();
								resetCrc();
							}
							// getSize returns -1 when the header does not state the size, and then
							// this check passes as long as any space is free.
							if (!checkSpace((long) fsize)) {
								Log.e(TAG,"Error Not enough space to write this tile");
								return 4;
							}
							try {
								fis = new FileOutputStream(f);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								continue;
							}
							// on a crc mismatch the loop goes on with the next zip entry
							private_uncompress: {
								try {
									// read returns -1 at the end of the entry; each chunk is
									// checked for a stop, added to the CRC and written.
									while ((l = zis.read(mBuffer, 0, SingleAppConstants.BUFFER_LEN))>=0) {

										// Thread.interrupted also clears the thread's interrupt
										// flag; the global isInterrupted flag stops the download
										// as well.
										if (Thread.interrupted() || SingleAppConstants.isInterrupted == true) {
											Log.i(TAG,"INFO The thred was interupted");
											if (mHttpGet != null)
												mHttpGet.abort();
											return 4;
										}
										if (mCrc != null) {
											updateCrc(mBuffer, 0, l);
										}
										fis.write(mBuffer, 0, l);
									}
									// the entry's CRC, known once its data is read
									if (calculateCrc() != zentry.getCrc()) {
										f.delete();
										try {
											// Waits 500 ms before moving on to the next entry
											// after a CRC mismatch.
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										resetCrc();
										Log.e(TAG,"ERROR error uncompressing the tile.. retry");
										break private_uncompress;
									}
									resetCrc();
									Log.i(TAG,"DestFIle " + destFile.toString());
									// A failed rename is reported through onMoveError, but the
									// method still returns 2.
									if (!f.renameTo(destFile))
										mErrorListener.onMoveError("Error moving the tile: "
												+ f.getName());
									mErrorListener.onAutoDownloadTileSucceed("",f.getName());
									return 2;
								} catch (IOException e) {
									e.printStackTrace();
								}
								finally{
									closeStream(fis);
								}
							}
						}
					} catch (IOException e) {
						Log.e(TAG,"ERROR error reading from zipped file");
						e.printStackTrace();
					}
				} finally {
					closeStream(zis);
				}
			} else {
				Log.i(TAG,"IS is NULL");
				result = 9;
			}
		}
		return result;
	}

	/*
	 * **********************************************************************************************************************
	 * use to close input stream and output stream
	 */
	public void closeStream(Closeable toClose) {
		if (toClose != null) {
			try {
				toClose.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the trailing separator stops a sibling
	 * from matching: for folder /sd/tiles the prefix is "/sd/tiles/", so /sd/tiles2/a is rejected.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator))
			folderPath += File.separator;
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/***
	 * 
	 * @return the free space on the sd card
	 */
	@SuppressWarnings("deprecation")
	private long retrieveSpaceOnSD() {
		// restat refreshes the figures; the block count is widened to long before it is
		// multiplied, so 1,000,000 blocks of 4096 bytes give 4,096,000,000 without int overflow.
		mStatfs.restat(mSdCard.getAbsolutePath());
		long freeSpace = mStatfs.getAvailableBlocks();
		freeSpace *= mStatfs.getBlockSize();
		return freeSpace;
	}

	private boolean checkSpace(long size) {
		long freeSpace = retrieveSpaceOnSD();
		// The comparison is strict, so a tile exactly as large as the free space is refused.
		if (freeSpace > size)
			return true;
		return false;
	}
}
