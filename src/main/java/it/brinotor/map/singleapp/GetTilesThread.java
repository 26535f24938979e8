/*
 * Downloads the map tiles missing inside a rectangle given as two corner points in map
 * coordinates, unpacks them and reports progress and errors through an ErrorListener. run
 * refreshes the access token, then getTilesInBound fetches the JSON list of tiles in the
 * rectangle, drops those NavTile reports as present, and calls downloadTiles for each remaining
 * one. downloadTiles opens each tile's zip stream, writes an entry into the downloaded-tiles
 * folder, checks its CRC and renames it into the staging folder. The buffers, folders and maps are
 * static and reset by each constructor call, so every instance shares them. get stores its
 * response in a field that getLength reads, so getLength must follow a get call.
 */
package it.brinotor.map.singleapp;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.talbenor.utils.HttpConnectionHelper;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NavManager;
import it.brinotor.NavTile;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class GetTilesThread extends Thread {
	
	private final String TAG = "GETTILESTHREAD";

	/**
	 * The tile description currently passed to downloadTiles.
	 */
	private static JSONObject mJsonTiles;
	private HttpConnectionHelper mHttpClient;
	private HttpGet mHttpGet;
	/**
	 * Running sum of the declared "bytes" of completed tiles, sent as progress against
	 * mExpectedSize.
	 */
	private int alreadyDownloaded;
	private CRC32 mCrc;
	private ErrorListener mErrorListener;
	/**
	 * Set by get; getLength reads the headers of the last response stored here.
	 */
	private HttpResponse response;
	private String mGetTilesInBoundURL;
	/**
	 * Limits the low-space warning to one per instance.
	 */
	private boolean spaceWarningShown;
	/**
	 * Sum of the "bytes" values of the tiles still to fetch, sent to the listener as the progress
	 * maximum.
	 */
	private int mExpectedSize;
	private String mToken = null;

	/**
	 * These static fields are reassigned by every constructor call, so a newer instance replaces
	 * them for any older one still running.
	 */
	private static byte[] mBuffer;
	private static StatFs mStatfs = null;
	private static Point[] mLocationMM;
	private static Location[] mLocation;
	private static HashMap<String, JSONObject> mJsonObject;
	private static File mSdCard;
	private static File stagingTiles;
	
	/**
	 * locationM must hold two corner points; the array reference is kept as given.
	 */
	public GetTilesThread(Context ctx, Handler network, Point locationM[]) {
		mJsonObject = new HashMap<String, JSONObject>();
		mSdCard = new File(ApplicationCommonPaths.downloadedTiles);
		stagingTiles = new File(ApplicationCommonPaths.stagingTiles);
		mStatfs = new StatFs(mSdCard.getAbsolutePath());
		mJsonTiles = new JSONObject();
		mBuffer = new byte[SingleAppConstants.BUFFER_LEN];
		mLocationMM = new Point[2];
		mLocation = new Location[2];
		mErrorListener = new ErrorListener(network);
		mHttpClient = HttpConnectionHelper.newIstance();
		mHttpClient.setHttpRequestRetryHandler();
		SingleAppConstants.getDeviceId(ctx);
		mLocationMM = locationM;
		// Creates the CRC32 that downloadTiles updates while writing each entry.
		getCrc();
		mHttpGet = new HttpGet();
	}

	
	public void run() {
		// With no stored token, getToken decides whether the download starts.
		if (mToken == null && !getToken())
			return;
		try {
			getTilesInBound(mLocationMM);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The client is closed however getTilesInBound ends, including on an exception it does
			// not catch.
			mHttpClient.close();
		}
	}

	public boolean getToken() {
		/*
		 * Refresh the token 
		 */
		GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {
			
			@Override
			public void onGetTokenSucceed() {
				
				Log.i(TAG, "INFO token retrieved");
			}

			@Override
			public void onGetTokenError() {

				Log.e(TAG, "ERROR error retriving the token");
				
			}
		});
		
		String token = GetToken.GETTOKENINSTANCE.getToken();
		// Publishes the token through SingleAppConstants, which builds the request URLs.
		SingleAppConstants.setToken(token);
		return true;
	}
	
	/**
	 * Returns a status code: 1 when finished or nothing is needed, 4 on interruption, 5 when the
	 * tile list cannot be fetched, 7 when space runs out, 9 on network or JSON errors.
	 */
	public short getTilesInBound(Point[] locationM) {
		
		mLocation[0] = NavManager.mMtoLatLong(locationM[0]);
		mLocation[1] = NavManager.mMtoLatLong(locationM[1]);
		
		Log.i(TAG, "Location lat[0] "+mLocation[0].getLatitude()+"lon[0] "+mLocation[0].getLongitude());
		Log.i(TAG, "Location lat[1] "+mLocation[1].getLatitude()+"lon[1] "+mLocation[1].getLongitude());
		
		mGetTilesInBoundURL = SingleAppConstants.getTilesInBoundUrl(mLocation[0].getLatitude(),
				mLocation[0].getLongitude(), mLocation[1].getLatitude(),
				mLocation[1].getLongitude());
		
		NavTile mNavTile = NavManager.getInstance().getNavTile();
		// NavTile answers with a JSON array of tile names already present, or the text "null\n"
		// when there are none.
		String tilesPresent = mNavTile.check("", locationM[0].x, locationM[0].y,
														locationM[1].x, locationM[1].y, false);
		
		Log.i(TAG, "getTilesiNBou " + mGetTilesInBoundURL);

		// get also sets the response field that getLength reads a few steps later.
		InputStream is = get(mGetTilesInBoundURL);
		int tmpLen, len;
		JSONArray jsonArray;
		Iterator<JSONObject> it ;		

		/* TILES IN BOUND follows this format:
		 * "name": xx, "bytes": xx, "version": xx; name is the name of the tiles, bytes 
		 * is size of the tiles zipped and version is the version of the tiles
		 */
		if (is == null) {
			mErrorListener.onGenericNetworkError("generic network error");
			return 5;
		}
		
		// The Content-Length sizes the read buffer; for example, a header of 4096 gives a
		// 4096-byte buffer, and a missing or non-positive header falls back to BUFFER_LEN.
		tmpLen = getLength(response);
		if (tmpLen > 0)
			len = tmpLen;
		else
			len = SingleAppConstants.BUFFER_LEN;

		byte[] buffer = new byte[len];
		ByteArrayOutputStream jsonTilesString = new ByteArrayOutputStream();
		int read;

		try {
			while ((read = is.read(buffer, 0, len)) > 0) {
				jsonTilesString.write(buffer, 0, read);
			}
		} catch (IOException e) {
			Log.e(TAG, "ERROR Cannot read from the socket.");
			e.printStackTrace();
			mErrorListener.onGenericNetworkError("generic network error");
			return 9;
		} finally {
			closeStream(is);
		}

		try {
			jsonArray = new JSONArray(jsonTilesString.toString());
			// Keyed by tile name, so a name listed twice keeps only its last entry.
			mJsonObject = getJsonObjectsFromArray(jsonArray, tilesPresent);
			mExpectedSize = getSize(mJsonObject);
			// Zero means every listed tile is already present, or the remaining ones declare zero
			// bytes.
			if (mExpectedSize == 0) {
				mErrorListener.onNothingToDownload("tiles already downloaded");
				return 1;
			}
			mErrorListener.onSetMaxSize(mExpectedSize);
			Log.i(TAG, "mExpectedSize " + mExpectedSize);
			// HashMap iteration gives no fixed order, so tiles download in an unspecified order.
			for (it = mJsonObject.values().iterator(); it.hasNext();) {
				mJsonTiles = it.next();
				short resultCode = downloadTiles(mJsonTiles);
				Log.i(TAG, "resultCode " + resultCode);
				// Codes 1 and 2 move on to the next tile; 4 stops without notifying the listener,
				// while 7 and 9 notify it and stop.
				switch (resultCode) {
				case 1:
					break;
				case 2:
					break;
				case 4:
					return 4;
				case 7:
					mErrorListener.onSpaceNotAvailable("Not enough space to write this tile");
					return 7;
				case 9:
					mErrorListener.onGenericNetworkError("network error. exit now");
					return 9;
				default:
					break;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "ERROR Error processing json object");
			e.printStackTrace();
			mErrorListener.onGenericNetworkError("generic network error");
			return 9;
		}
			// Reached only when every tile returned a code that lets the loop continue.
			mErrorListener.onDownloadSuceed("tiles correctly downloaded");
			Log.i(TAG, "Readed byte: sum " + mExpectedSize);
			return 1;
	}
	
	/**
	 * Objects that fail to parse or lack a "name" are skipped with a logged trace rather than
	 * aborting the list.
	 */
	private HashMap getJsonObjectsFromArray(JSONArray jsonArray, String tilesPresent) {
		
		int num;
		int i;
		String tileName;
		HashMap<String, JSONObject> jsonObjects = new HashMap<String, JSONObject>();
		JSONObject jsonObject;
		num = jsonArray.length();
		for (i = 0; i < num; i++) {
			try {
				jsonObject = jsonArray.getJSONObject(i);
				jsonObjects.put(jsonObject.getString("name"), jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The "null\n" text from NavTile means no tile is present locally, so nothing is removed.
		if (tilesPresent.equalsIgnoreCase("null\n") == false) {
			jsonArray = null;
			try {
				jsonArray = new JSONArray(tilesPresent);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			num = jsonArray.length();
			for (i = 0; i < num; i++) {
				try {
					tileName = jsonArray.getString(i);
					// Removal matches the exact name, so only tiles whose server name equals the
					// local name are skipped.
					jsonObjects.remove(tileName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonObjects;
	}
	
	/**
	 * Example: three tiles declaring 100, 200 and 300 bytes give 600.
	 */
	private int getSize(HashMap<String, JSONObject> jsonObject) throws JSONException {
		int sum = 0;
		Iterator<JSONObject> it;
		for (it = jsonObject.values().iterator(); it.hasNext();) {
			JSONObject tile = it.next();
			if (tile != null) {
				sum += tile.getInt("bytes");
			}
		}
		return sum;
	}

	private int getLength(HttpResponse response) {
		int tmpLen;
		int len;

		// Uses the first Content-Length header. A missing header gives -1.
		if (response.getHeaders("Content-Length").length == 0)
			return -1;
		// A non-numeric header throws NumberFormatException, which escapes to the catch in run.
		tmpLen = Integer.parseInt(response.getHeaders("Content-Length")[0]
				.getValue());
		if (tmpLen > 0)
			len = tmpLen;
		else {
			Log.e(TAG, "ERROR Cannot retrive the len");
			len = -1;
		}
		return len;
	}

	/**
	 * Returns the response body stream, which the caller must close, or null when the status is
	 * not 200 or the request fails.
	 */
	private InputStream get(String url) {
		try {
			Log.i(TAG, "TILE URL: " + url);
			mHttpGet.setURI(URI.create(url));
			response = mHttpClient.execute(mHttpGet);
			if(!(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)){
				// On 401 or 403 the token is invalidated and refreshed, and the same request is
				// sent once more.
				if((response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) || 
						(response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)) {
					 /*
					 * the token has been expired. refresh it
					 */
					GetToken.GETTOKENINSTANCE.invalidateToken();
					if(!getToken()) return null;					
				}
				else {
					Log.i(TAG,"status code " + response.getStatusLine().getStatusCode());
					return null;
				}
				// The unread body of the rejected response is consumed before the same client
				// sends the request again.
				HttpEntity stale = response.getEntity();
				if (stale != null)
					stale.consumeContent();
				response = mHttpClient.execute(mHttpGet);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					Log.i(TAG,"status code " + response.getStatusLine().getStatusCode());
					return null;
				}
			}		
			HttpEntity entity = response.getEntity();
			return entity.getContent();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public CRC32 getCrc() {
		mCrc = new CRC32();
		return mCrc;
	}

	/**
	 * Holds the CRC of every byte passed to updateCrc since the last reset.
	 */
	public long calculateCrc() {
		return mCrc.getValue();
	}

	public void resetCrc() {
		if (mCrc != null) {
			mCrc.reset();
		}
	}

	public void updateCrc(byte[] buffer, int offset, int count) {
		if (mCrc != null) {
			mCrc.update(buffer, offset, count);
		}
	}

	/* 
	 * JSONObject jsonObject = 
	 * { 
	 * "name" = "tilesName",  the name of the zip file
	 * "bytes" = "size" name of bytes of the zip file
	 * "version" = "version" the version of the tile
	 * }
	 * */
	public short downloadTiles(JSONObject jsonObject) {
		// Returns 2 when a tile entry was written and moved, 4 on interruption, 7 when space is
		// short, and 9 on errors or when all three attempts fail.
		String tilesName, tileMiles;
		InputStream is;
		int tileSize;
		File file, unzipped;
		FileOutputStream out;
		ZipInputStream zin = null;
		ZipEntry zentry = null;
		int tileVersion;
		short retry;
		
		try{
			tilesName = jsonObject.getString("name");
			// "bytes" and "version" are read as strings and parsed; a non-numeric value throws
			// NumberFormatException, which this method does not catch.
			tileSize = Integer.parseInt(jsonObject.getString("bytes"));
			tileVersion = Integer.parseInt(jsonObject.getString("version"));
		
			Log.i(TAG, "tile " + tilesName + " " + tileSize + " "+ tileVersion);
			if (tilesName != null) {
				// Requires a tile name of at least three characters.
				tileMiles = String.copyValueOf(tilesName.toCharArray(), 0, 3);
				Log.i(TAG, "tileMiles " + tileMiles);
			}
			Log.i(TAG, "tile url " + SingleAppConstants.getDownloadTileUrl(tilesName));
			// Up to three attempts; a null stream on the first two moves to the next attempt and
			// on the third returns 9.
			for (retry = 0; retry < 3; retry++) {
				is = get(SingleAppConstants.getDownloadTileUrl(tilesName));
				if (is != null) {
					Log.i(TAG, "OMG we need to download this tile!!");
					zin = new ZipInputStream(new BufferedInputStream(is));

				} else {
					Log.i(TAG, "IS is NULL");
					if (retry < 2)
						continue;
					else
						return 9;
				}
				out = null;
				try {
					// Walks the archive entries and returns as soon as one file entry passes its
					// CRC check, so later entries of the same archive are not read.
					OneTile: while (true) {
						int len;
						zentry = zin.getNextEntry();
						if (zentry == null)
							break OneTile;
						// Interruption is checked before each entry and after each buffer read,
						// aborting the request before returning 4.
						if (Thread.interrupted() || SingleAppConstants.isInterrupted) {
							Log.i(TAG, "INFO The thread was interrupted");
							if(mHttpGet != null){
								mHttpGet.abort();
							}
							return 4;
						}
						// The entry is written in the downloaded-tiles folder and renamed into the
						// staging folder only after its CRC matches.
						file = new File(mSdCard, zentry.getName());
						unzipped = new File(stagingTiles, zentry.getName());
						// Canonical paths are compared, so a name such as "../x" that leaves
						// either folder is skipped.
						if (!isInsideDir(mSdCard, file) || !isInsideDir(stagingTiles, unzipped)) {
							Log.e(TAG, "ERROR tile entry outside of the tiles folder: " + zentry.getName());
							continue OneTile;
						}
						if (zentry.isDirectory()) {
							file.mkdirs();
							continue OneTile;
						}
						// getSize can be -1 when the size is unknown, and checkSpace then passes
						// whenever any space at all is reported.
						double fileSize = zentry.getSize();
						if (checkSpace((long) fileSize) == false) {
							Log.e(TAG, "Error Not enough space to write this tile");
							return 7;
						}
						try {
							out = new FileOutputStream(file);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							return 9;
						}
						try {
							/*
							 * read bytes from the zipped file and write it to the
							 * sdcard
							 */
							while ((len = zin.read(mBuffer, 0, SingleAppConstants.BUFFER_LEN)) >= 0) {
								if (Thread.interrupted() || SingleAppConstants.isInterrupted) {
									Log.i(TAG, "INFO The thred was interupted");
									if(mHttpGet != null)
										mHttpGet.abort();
									return 4;
								}
								if (mCrc != null) {
									updateCrc(mBuffer, 0, len);
								}
								out.write(mBuffer, 0, len);
							}
							
							// The CRC accumulates over every updateCrc call, so it must be reset
							// after each entry. Otherwise the next entry's value would include the
							// previous entry's bytes.
							// The entry's CRC is known once its data is read (a streamed zip gives it
							// after the data).
							long fileCrc = calculateCrc();
							long zipCrc = zentry.getCrc();
							Log.i(TAG, "CRC fileCrc "+fileCrc+" zipCrc "+zipCrc);
							// On a mismatch the partial file is deleted and the CRC reset before
							// the next entry is tried.
							if(fileCrc != zipCrc){
								file.delete();
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
									if(mHttpGet != null)
										mHttpGet.abort();
									return 4;
								}
								resetCrc();
								Log.e(TAG, "ERROR error uncompressing the tile.. retry");
								continue OneTile;
							}
								
							// Progress counts the tile's declared zip size, not the unpacked entry
							// size.
							alreadyDownloaded += tileSize;
							resetCrc();
							// renameTo reports failure by returning false; the listener is told,
							// but the tile still counts as downloaded and 2 is returned.
							boolean move = file.renameTo(unzipped);
							if(move == false){
								mErrorListener.onMoveError("Error moving the tile: " + file.getName());
							}
							mErrorListener.onPostProgress(alreadyDownloaded);
							mErrorListener.onDownloadTileSucceed(file.toString(), "tile: " + tilesName + " correctly downloaded!");
							
							return 2;
						} catch (SocketException e) {
							// A socket error ends the tile at once with 9, without further
							// attempts.
							zin = null;
							e.printStackTrace();
							return 9;
						} catch (IOException e) {
							e.printStackTrace();
							// Other read errors on the first two attempts skip to the next entry
							// of the same archive.
							if(retry<2)
								continue OneTile;
							
							return 9;
						} finally {
							closeStream(out);
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "ERROR error reading from zipped file");
					e.printStackTrace();
					// An error from getNextEntry on the first two attempts falls through to the
					// next attempt after the streams close.
					if(retry >= 2)
						return 9;
				} finally {
					// Both streams are closed after each attempt, whatever its outcome.
					closeStream(is);
					closeStream(zin);
				}
			}
		} catch (JSONException e){
			e.printStackTrace();
			return 9;
		}

		// Reached when all three attempts end without returning from inside the loop.
		return 9;

	}
	
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		// The separator is appended so that a sibling folder sharing the prefix does not match;
		// for base "/tiles", "/tiles2/a" fails and "/tiles/a" passes.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	public void closeStream(Closeable stream) {
		if(stream != null){
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	}

	// Get the available space on sd card
	private long retrieveSpaceOnSD() {
		// restat reloads the figures, since the free space changes while tiles are written.
		mStatfs.restat(mSdCard.getAbsolutePath());
		// Both factors are widened to long before multiplying; for example, 1,000,000 blocks of
		// 4096 bytes give 4,096,000,000, which exceeds the int range.
		long availableSpace = (long) mStatfs.getAvailableBlocks()
				* (long) mStatfs.getBlockSize();
		return availableSpace;
	}

	private boolean checkSpace(long fileSize) {
		long sizeOnSD = retrieveSpaceOnSD();
		// warn once when less than 200 MB are left
		if ((!spaceWarningShown)
				&& (sizeOnSD < 209715200L)) {
			spaceWarningShown = true;
			Log.i(TAG, "GetTilesThread Showing disk space warning: " + sizeOnSD
					+ " bytes left");
			mErrorListener.onLimitedSpaceAvailable("Limited space on sd card");

		}
		// The free space must be strictly larger than the entry; equal sizes are refused.
		if (sizeOnSD > fileSize) {
			return true;
		}
		return false;
	}
}
