/*
 * Downloads and installs map tiles for a bounding box from a bound Android service. A client
 * binds, calls setHandler, then getTiles with two map points; a GetTilesThread gets an access
 * token, fetches the JSON tile list, sums its "bytes" sizes and checks free storage. Eight
 * DownloaderWorker threads drain the shared tile queue, extracting each tile's zip body to disk
 * and installing it through NavManager, while the thread waits on a countdown semaphore. A shared
 * stop flag, the actualStamp run marker and a shared failure counter let workers quit early, and
 * terminate reports the end and releases the Wi-Fi lock.
 */
package it.brinotor.map.singleapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import com.talbenor.utils.HttpConnectionHelper;
import com.talbenor.utils.Pair;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NavManager;
import it.brinotor.NavTile;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NativeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTilesService extends Service {
	
	private static final String TAG = "GetTilesService";
	/**
	 * Attempts per list fetch and per tile download; a 401 or 403 reply uses up one of them.
	 */
	private static final int MAX_RETRY_COUNT = 3;
	
	private HttpClient mHttpClient;
	/**
	 * Number of DownloaderWorker threads started per run; they all take work from one shared
	 * queue.
	 */
	private static final int NO_DOWNLOADER_THREAD = 8;
	private AtomicInteger mDownloadedFiles;
	private Vector<GetTilesThread.DownloaderWorker> workers;
	private static final int UNZIP_THREADS_NUMBER = 1;
	private ErrorListener mErrorListener;
	private String host;
	private String jsonString;
	private String mGetTilesInBoundURL;
	private Location[] mLocation;
	private Point[] mLocationMM;
	/**
	 * Total listed "bytes" for the current run; it is -1 before any list has been sized, which
	 * keeps isDownloading false until then.
	 */
	private int mExpectedSize = -1;
	/**
	 * Shared work queue; workers remove entries from its head, so its size is the number of tiles
	 * not yet taken.
	 */
	private Vector<Pair<JSONObject,Integer>> mJsonObjectsList;
	private GetTilesThread thread;
	private Object lock = new Object();
	private static File zipCompleted;
	/**
	 * Start time of the current run; each worker keeps the value it was created with and quits
	 * once the two differ.
	 */
	private long actualStamp;
	private Semaphore countdownSemaphore;
	volatile private int progress;
	volatile private boolean isConnectionActive;
	/**
	 * Set by stopGetTilesThread or by a worker after too many failed tiles; every worker checks it
	 * between steps.
	 */
	volatile private boolean userInterrupted = false;
	private final IBinder getTilesBinder = new GetTilesBinder();
	private ExecutorService unzipper;
	/**
	 * Value reported by each Unzipper install; terminate resets it to 1.
	 */
	private AtomicInteger zipCounter = new AtomicInteger(1);
	
	private static final int MAX_TIMEOUT_BURST = 8;
	/**
	 * Failed tiles since the last tile that reached the install step, shared by all workers; more
	 * than MAX_TIMEOUT_BURST aborts the run.
	 */
	private AtomicInteger mTimeoutsCounter;
	private WifiManager.WifiLock wifiLock;
	
	/**
	 * Connection settings shared by every DownloaderWorker client, built once in the static block.
	 */
	private static HttpParams params;
	
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int MAX_CONNECTION_PER_HOST = 10;
	private static final boolean ENABLE_PIPELINING = true;
	
	private static final int MAX_PIPELINE_REQUESTS = 10;
	private GetTilesConnectionNotifier mConnectionNotifier;
	private static final int REQUEST_TIMEOUT = 15000;
	private boolean spaceWarningShown;
	private static StatFs mStatfs;
	
	static {
		// 15-second connect and read timeouts, no stale-connection check before each request, and
		// Nagle disabled.
		params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, REQUEST_TIMEOUT);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setTcpNoDelay(params, true);
		mStatfs = null;
	}
	
	public class GetTilesBinder extends Binder {
       public GetTilesService getService() {
          // Return this service instance so clients can call its public methods
          return GetTilesService.this;
      }
  }
	
	@Override
	public IBinder onBind(Intent intent) {
      return getTilesBinder;
  }

	/**
	 * Sets the shared stop flag and interrupts each worker, so one sleeping in its back-off wait
	 * wakes at once; the others notice the flag at their next check.
	 */
	public void stopGetTilesThread() {
		userInterrupted = true;
		if (workers != null) {
			for (int i = 0; i < workers.size(); i++) {
				workers.elementAt(i).interrupt();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Starts from the current connection state; the notifier registered below keeps
		// isConnectionActive updated until onDestroy removes it.
		isConnectionActive = ConnectionBroadcastReceiver.isConnectionEnabled(this);
		mConnectionNotifier = new GetTilesConnectionNotifier();
		ConnectionBroadcastReceiver.addNotifier(mConnectionNotifier);
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(TAG);
		// Not reference counted, so one release frees the lock however many times it was acquired.
		wifiLock.setReferenceCounted(false);
	}
	
	@Override
	public void onDestroy() {
		ConnectionBroadcastReceiver.removeNotifier(mConnectionNotifier);
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
		super.onDestroy();
	}
	
	/**
	 * Starts one full download run for the box given by two points. setHandler must be called
	 * first, because the run reports through mErrorListener and terminate clears it. A new thread
	 * replaces any earlier reference, and the earlier thread is not stopped here.
	 */
	public void getTiles(Point[] location){
		thread = new GetTilesThread();
		if (thread != null) {
			try {
				thread.initHttpClient();
    			thread.setLocation(location);
    			thread.start();
			} catch (Exception e) {
				Log.e(TAG, "thread already started..");
			}
		}
	}

	public int getProgress() {
		return progress;
	}
	
	/**
	 * Ends a run: it tells the listener the download finished, detaches it and nulls it, so
	 * setHandler is needed again before the next run. The download thread calls it at the end of
	 * getTiles and when the list cannot be fetched or sized.
	 */
	public void terminate(){
		if(thread != null) {
			thread.terminateHttpClient();
		}
		thread = null;
		zipCounter.set(1);
		mErrorListener.onDownloadTileSucceed("", "Tiles download finished");
		mErrorListener.setNullHandler();
		mErrorListener = null;
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
	}
	
	public boolean isDownloading(){
		// True only while a thread exists, is alive or not yet terminated (a created but unstarted
		// thread counts), and progress is below the listed total.
		return thread != null && (thread.isAlive() || thread.getState() != Thread.State.TERMINATED) && progress < mExpectedSize;
	}
	
	public boolean isAlive(){
		return thread != null ? thread.isAlive() : false;
	}
	
	public void setHandler(Handler mHandler) {
		mErrorListener = new ErrorListener(mHandler);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	private class GetTilesConnectionNotifier implements ConnectionBroadcastReceiver.ConnectionNotifier {
		
		@Override
		public void onConnectionActive(int type) {
			isConnectionActive = true;
		}
		
		@Override
		public void onConnectionGone() {
			isConnectionActive = false;
		}
		
	}
	
	/**
	 * Runs one download. Its constructor resets shared service fields (progress, locations, the
	 * tile queue, the stop flag), so each run starts clean.
	 */
	private class GetTilesThread extends Thread{
		
		public GetTilesThread() {
			setName("GetTilesThread");
			host = Uri.parse("http://store.example").getHost();
			zipCompleted = new File(ApplicationCommonPaths.zippedTiles);
			mStatfs = new StatFs(Environment.getExternalStorageDirectory().toString());
			mLocationMM = new Point[2];
			mLocation = new Location[2];
			progress = 0;
			// The list is null before the first run; later runs clear what the previous run left.
			if (mJsonObjectsList != null) {
				mJsonObjectsList.clear();
			}
			userInterrupted = false;
		}
		
		private void addPipelining(int pipelined_requests) {
			
		}
		
		private void initHttpClient() {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, REQUEST_TIMEOUT);
			mHttpClient = new DefaultHttpClient(params);
		}

		private void terminateHttpClient() {
		}

		@Override
		public void run() {
			if (!getToken()) {
				return;
			}
			mTimeoutsCounter = new AtomicInteger(0);
			
			mDownloadedFiles = new AtomicInteger(0);
			getTilesInBound(mLocationMM);
		}
		public void setLocation(Point[] location) {
			mLocationMM = location;
		}
		
		/**
		 * Refreshes only if the current token is invalid. It makes up to five attempts, each
		 * followed by a 200 ms sleep, so a total failure costs about a second. On success the loop
		 * sets retry to 0, and the decrement makes it -1, which ends the loop. A token that was
		 * already valid leaves res true. Success stores the token in SingleAppConstants, and
		 * failure reports a network error. Workers also call it after a 401 or 403 reply.
		 */
		public boolean getToken() {
			int retry = 5;
			boolean res = true;
			if (!GetToken.GETTOKENINSTANCE.isValid()) {
				while (retry > 0) {
					res = GetToken.GETTOKENINSTANCE.refreshToken();
					if (res) {
						retry = 0;
					}
					retry--;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} 
			if (!res) {
				mErrorListener.onGenericNetworkError("cannot retrieve the token");
				return false;
			} else {
				SingleAppConstants.setToken(GetToken.GETTOKENINSTANCE.getToken());
				return true;
			}
		}

		/**
		 * Converts both points to Locations with NavManager.mMtoLatLong and builds the list URL
		 * from their latitudes and longitudes. It then fetches, sizes, space-checks and downloads.
		 * It returns 5 when the list cannot be fetched or sized, 8 when the listed total is zero,
		 * 7 when space is short, and 1 after getTiles has run; run ignores the value.
		 */
		public short getTilesInBound (Point[] pt) { 
			short res = 0;
			mLocation[0] = NavManager.mMtoLatLong(pt[0]);
			mLocation[1] = NavManager.mMtoLatLong(pt[1]);
			mGetTilesInBoundURL = SingleAppConstants.getTilesInBoundUrl(mLocation[0].getLatitude(), mLocation[0].getLongitude(), mLocation[1].getLatitude(), mLocation[1].getLongitude());
			if(!retrieveTilesList()) {
				if (!userInterrupted) {
					Log.e(TAG, "cannot retrieve the tile list...");
					mErrorListener.onGenericNetworkError("cannot retrieve the tile list...");
				}
				GetTilesService.this.terminate();
				res = 5;
				return res;
			}

			try {
				mExpectedSize = getSize(mJsonObjectsList);
			} catch (JSONException e) {
				e.printStackTrace();
				mErrorListener.onGenericNetworkError("cannot retrieve the tile list...");
				GetTilesService.this.terminate();
				res = 5;
				return res;
			}
			// An empty list, or one whose bytes sum to zero, ends here before any worker starts.
			if (mExpectedSize == 0) {
				mErrorListener.onNothingToDownload("nothing else matter...");
				res = 8;
				return res;
			}
			
			// At least twice the listed total must be free, e.g. 300 MB of tiles needs more than
			// 600 MB. The doubling is done in long.
			if (!checkSpace((long) mExpectedSize * 2)) {
				Log.e(TAG, "Error Not enough space to write this tile");
				mErrorListener.onSpaceNotAvailable("Not enough space to write this tile");
				res = 7;
				return res;
			}
			mErrorListener.onSetMaxSize(mExpectedSize);

			getTiles();
			
			res = 1;
			return res;
		}
		
		/**
		 * Returns the response body stream only for a 200 reply; any other status or any exception
		 * gives null, which callers count as a failed attempt.
		 */
		private InputStream get(String url) {
			InputStream is = null;
			HttpResponse response = null;
			final int expectedStatusCode = 200;
			int statusCode = -1;
			try {
				Log.i(TAG, "TILE URL: " + url);
				HttpGet mHttpGet = new HttpGet(URI.create(url));
				response = mHttpClient.execute(mHttpGet);
				statusCode = response.getStatusLine().getStatusCode();
				// A 401 or 403 invalidates the token and refreshes it; the result is then null so
				// the caller can try again.
				if (statusCode == 403 || statusCode == 401) {
					GetToken.GETTOKENINSTANCE.invalidateToken();
					getToken();
					response.getEntity().consumeContent();
					return null;
				} else {
					if (statusCode != expectedStatusCode) {
						Log.i(TAG, "status code " + statusCode);
						return null;
					}
				}
				is = response.getEntity().getContent();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return is;
		}
		
		/**
		 * Reads the whole list body into memory, using up to MAX_RETRY_COUNT attempts. A null
		 * stream or a read error on the last attempt reports a generic network error; on earlier
		 * attempts it just retries. The parsed array becomes the deduplicated tile queue.
		 */
		private boolean retrieveTilesList() {
			InputStream is = null;
			int bytesRead = -1;
			byte[] buffer = new byte[SingleAppConstants.BUFFER_LEN];
			JSONArray jsonArray = null;
			StringBuilder sbuf = null;
			int numRetries = 0;
			boolean done = false;
			try {
				while(!done && numRetries < MAX_RETRY_COUNT) {
					if(userInterrupted)
						return false;
					
					is = get(mGetTilesInBoundURL);
					// With MAX_RETRY_COUNT at 3, this fires on the third attempt, when numRetries
					// is 2.
					if(is == null && numRetries == MAX_RETRY_COUNT-1) {
						mErrorListener.onGenericNetworkError("generic network error");
						return false;
					}
					if (is == null) {
						numRetries++;
						continue;
					}
					sbuf = new StringBuilder();
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					try {
						// The stop flag is checked after each chunk, so a large list can be
						// abandoned partway through the read.
						while((bytesRead = is.read(buffer, 0, buffer.length)) > 0 ) {
							if(userInterrupted) {
								Log.i(TAG, "user interrupted retrieve list operation");
								return false;
							}
							bout.write(buffer, 0, bytesRead);
						}
						sbuf.append(bout.toString());
						done = true;
					} catch (IOException e) { 
						Log.e(TAG, "ERROR Cannot read from the socket.");
						e.printStackTrace();
						if (numRetries == MAX_RETRY_COUNT-1) {
							mErrorListener.onGenericNetworkError("generic network error");
							return false;
						}
					} 

					numRetries++;
				}
			} finally {
				// Runs on every exit, including early returns, so the list client's connections
				// are closed; workers use their own clients.
				mHttpClient.getConnectionManager().shutdown();
			}
			// sbuf stays null only if no attempt produced a stream.
			if(sbuf==null)
				return false;
			try {
				jsonArray = new JSONArray(sbuf.toString());
				mJsonObjectsList = getJsonObjectsFromArray(jsonArray);
				Log.d(TAG, "Number of tiles in bound from server: " + jsonArray.length());
				Log.d(TAG, "Size of tiles to download: " + mJsonObjectsList.size());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		/**
		 * Keys entries by "name" in a LinkedHashMap. An entry without a name is skipped, and a
		 * repeated name replaces the earlier object but keeps the first one's position: [a, b, a']
		 * yields a', b. Each object is paired with 0.
		 */
		private Vector<Pair<JSONObject,Integer>> getJsonObjectsFromArray(JSONArray jsonTilesList) {
			JSONObject mJsonTiles;
			LinkedHashMap<String, JSONObject> mJsonObject = new LinkedHashMap<String, JSONObject>();
			int num = jsonTilesList.length();
			for(int i=0;i<num;i++) {
				try {
					mJsonTiles = jsonTilesList.getJSONObject(i);
					mJsonObject.put(mJsonTiles.getString("name"), mJsonTiles);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Vector<Pair<JSONObject, Integer>> ret = new Vector<Pair<JSONObject,Integer>>();
			for (JSONObject obj : mJsonObject.values()) {
				ret.add(new Pair<JSONObject, Integer>(obj, 0));
			}
			return ret;
		}
		
		/**
		 * This throws if any entry lacks an int "bytes". The caller then reports the list as not
		 * retrieved.
		 */
		private int getSize(Vector<Pair<JSONObject,Integer>> jsonTiles) throws JSONException {
			int numBytes = 0;
			for(Pair<JSONObject, Integer> tmp:jsonTiles) {
				JSONObject jObject = tmp.first;
				// Entries with a null object add nothing to the total.
				if (jObject != null) {
					numBytes += jObject.getInt("bytes");
				}
			}
			return numBytes;
		}
		
		/**
		 * Starts the workers and blocks until they have released enough permits. It then stops the
		 * native download mode, releases the Wi-Fi lock and reports the outcome; both branches end
		 * with terminate.
		 */
		private void getTiles() {
			userInterrupted = false;
			// Workers compare their creation stamp with this value, so any worker left from an
			// earlier run stops.
			actualStamp = System.currentTimeMillis();
			// Starts at 1 minus the tile count, so acquire returns only after one release per
			// tile: with 3 tiles it starts at -2, and the third release brings it to 1.
			countdownSemaphore = new Semaphore(-mJsonObjectsList.size()+1);
			final HttpConnectionHelper helper = HttpConnectionHelper.newIstance(16);
			wifiLock.acquire();
			if (!userInterrupted) {
				//download section ------------------------------------------------------------
				workers = new Vector<DownloaderWorker>();
				NavManager.getInstance().getNavTile().startMDownload();
				for (int i=0;i<NO_DOWNLOADER_THREAD;i++) {
					DownloaderWorker w = new DownloaderWorker(actualStamp, helper);
					w.start();
					workers.add(w);
				}
			}
			
			try {
				countdownSemaphore.acquire();
				Log.w(TAG, "Semaphore acquired");
			} catch (InterruptedException e) {
				e.printStackTrace();
				thread.interrupt();
			}
			NavManager.getInstance().getNavTile().stopMDownload();
			Log.i(TAG, "Tiles installed natively");
			
			// This size counts the tiles that no worker ever took.
			Log.d(TAG, "Size of tiles yet to download: " + mJsonObjectsList.size());
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
			if (userInterrupted) {
				terminate();
			} else {
				// On a normal finish, the maximum is reset to the number of tiles processed,
				// including tiles whose install failed.
				mErrorListener.onSetMaxSize(mDownloadedFiles.get());
				mErrorListener.onDownloadSuceed("Starting unzipping");
				mErrorListener.onUnzipTerminated("Done");
				terminate();
			}
		}
		
		private void downloadTiles() {
		}
		
		/**
		 * Walks every non-directory file under a root, depth first: a directory at the head of the
		 * list is replaced by its children until a file, or nothing, is at the head. Children are
		 * pushed with addFirst, so each listing is visited in reverse. next returns null once the
		 * walk is done. Both methods are synchronized so several Unzippers can share one iterator.
		 */
		private class FileListIterator implements Iterator<File>{
			private File mParent;
			private LinkedList<File> mFiles; 
			
			public FileListIterator(File parent) {
				mParent = parent;
				mFiles = new LinkedList<File>();
				mFiles.addFirst(mParent);	
				findFirstFile();
			}

			private void findFirstFile() {
				File first;
				do{
					first = mFiles.peek();
					if(first != null && first.isDirectory()) {
						mFiles.poll();
						File []directoryContent = first.listFiles();
						for(File child:directoryContent)
							mFiles.addFirst(child);
					}
				}while(first != null && first.isDirectory());
			}

			@Override
			public synchronized boolean hasNext() {
				return !mFiles.isEmpty();
			}

			@Override
			public synchronized File next() {
				File ret = mFiles.poll();
				findFirstFile();
				return ret;
			}

			/**
			 * Does nothing; the walk has no removal.
			 */
			@Override
			public void remove() {
			}
		}
		
		/**
		 * Drains a shared FileListIterator. It turns each zip into an .nv2 in the staging
		 * directory, installs it with hcsSingleInstall, reports the counter and deletes the zip.
		 * It releases one permit when it stops, whether from an exhausted iterator or the stop
		 * flag.
		 */
		private class Unzipper implements Runnable {

			private FileListIterator mIterator;
			private CRC32 mCrc;
			private NavTile nt;
			
			public Unzipper(FileListIterator it) {
				mIterator = it;
				nt = NavManager.getInstance().getNavTile();
				getCrc();
			}
			
			@Override
			public void run() {
				File toBeUnzipped;
				while(true) {
					toBeUnzipped = mIterator.next();
					if(toBeUnzipped == null || userInterrupted) {
						break;
					}
					unzipTile(toBeUnzipped);
				}
				countdownSemaphore.release();
			}
			
			private void unzipTile(File f) {
				final String nv2Name = f.getName().replace(".zip", ".nv2"); 
				final String toBeInstalled = ApplicationCommonPaths.stagingTiles + "/" + nv2Name;
				NativeUtils.unzip(f.getAbsolutePath(), nv2Name, toBeInstalled);
				nt.hcsSingleInstall(toBeInstalled);
				mErrorListener.onPostTileInstallProgress(zipCounter.getAndIncrement());
				f.delete();
			}
			
			/**
			 * Creates a fresh CRC32 on each call, replacing the previous one.
			 */
			public CRC32 getCrc() {
				mCrc = new CRC32();
				return mCrc;
			}
		}
		
		private long retrieveSpaceOnSD() {
			// Casts to long before multiplying, so block count times block size cannot overflow
			// int.
			long avail = (((long) mStatfs.getAvailableBlocks()) * mStatfs.getBlockSize());
			return avail;
		}
		
		/**
		 * Passes only if free space is strictly greater than the required amount. The first
		 * passing check with under 200 MiB (209,715,200 bytes) free sends one limited-space
		 * warning. spaceWarningShown is never cleared, so later runs in this service instance send
		 * no further warning.
		 */
		private boolean checkSpace(long expectedSize) {
			boolean res = true;
			long actualSpaceOnSD = retrieveSpaceOnSD();
			if (actualSpaceOnSD > expectedSize) {
				if (spaceWarningShown == false) {
					if (actualSpaceOnSD < (200*1024*1024)) {
						spaceWarningShown = true;
						mErrorListener.onLimitedSpaceAvailable("Limited space on sd card");
					}
				}
			} else {
				res = false;
			}
			return res;
		}
	
		/**
		 * One of the download threads. It takes tiles from the shared queue until the queue is
		 * empty and tries each tile up to MAX_RETRY_COUNT times. It releases one semaphore permit
		 * per tile handled, whether or not the install worked. Each worker has its own HttpClient
		 * built on the shared params and reuses one HttpGet.
		 */
		private class DownloaderWorker extends Thread {
			private long id;
			/**
			 * Back-off wait in ms before a retry that follows a SocketException; it grows within a
			 * tile and returns to 600 after a tile succeeds.
			 */
			private int timeout = 600;
			private static final int STREAM_BUFFER_SIZE = 4 * 1024;
			private byte[] buf;
			private int actualQueueSize;
			private static final int NO_CONN_WAIT_INCREMENT = 600;
			
			private HttpClient mHttpClient;
			private HttpGet req;
			
			private Vector<EntryFutPair> futures;

			private  Vector< Pair<RandomAccessFile,File> > futDone;
			
			public class EntryFutPair {
				public Pair<JSONObject, Integer> entry;
				public int retryCount = 0;
			}
			
			/**
			 * id is the run stamp passed by getTiles; helper is not kept.
			 */
			public DownloaderWorker (long id, HttpConnectionHelper helper) {	
				mHttpClient = new DefaultHttpClient(params);
				req = new HttpGet();
				futures = new Vector<EntryFutPair>(4);
				futDone = new Vector<Pair<RandomAccessFile,File>>();

				setName("DownloaderWorker");
				this.id = id;
			}

			@Override
			public void run() {
				Pair<JSONObject,Integer> entry;
				boolean cont = true;
				JSONObject jsonObject;
				String name = null;
				boolean done;
				boolean connectionGone;
				HttpResponse r = null;
				ZipInputStream zipStream = null;
				FileOutputStream fos = null;
				BufferedOutputStream dest = null;
				int howMany;
				int count;
				buf = new byte[STREAM_BUFFER_SIZE];
					
				while (cont) {
					entry = null;
					try {
						// Vector.remove is synchronized, so each tile goes to exactly one worker;
						// on an empty queue it throws, which ends this worker with its client shut
						// down.
						entry = mJsonObjectsList.remove(0);
					} catch (Exception e) {
						cont = false;
					}
					if (entry == null) {
						mHttpClient.getConnectionManager().shutdown();
						return;
					}
					jsonObject = entry.first;

					try {
						name = jsonObject.getString("name");
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					// A stale worker from an earlier run, or a stop request, quits here. On a stop
					// it also releases one permit per queued tile plus two toward the acquire
					// waiting in getTiles.
					if (id != actualStamp || userInterrupted) {
						mHttpClient.getConnectionManager().shutdown();
						if (userInterrupted) {
							countdownSemaphore.release(mJsonObjectsList.size() + 2);
						}
						return;
					}
							
					done = false;
					count = 0;
					connectionGone = false;
							
					while (!done && count < MAX_RETRY_COUNT) {
						++count;
						// Happens only after a SocketException. A failure on attempt 1 makes
						// attempt 2 sleep 600 ms and raise timeout to 600+2*2*600 = 3000. Attempt
						// 3 then sleeps 3000 ms and raises it to 6600, which carries over to the
						// next tile unless this tile succeeds.
						if (connectionGone) {
							try {
								Log.w(TAG,"Thread '"+this.getId()+"' sleeping for ms "+timeout);
								Thread.sleep(timeout);
							} catch (InterruptedException e) {
								e.printStackTrace();
								mHttpClient.getConnectionManager().shutdown();
								if (userInterrupted) {
									countdownSemaphore.release(mJsonObjectsList.size() + 2);
								}
								return;
							}
							timeout = timeout + (2*count*NO_CONN_WAIT_INCREMENT);
						}
						r = null;
						req.setURI(URI.create(SingleAppConstants.getDownloadTileUrl(name)));
						try {
							r = mHttpClient.execute(req);
							if (id != actualStamp || userInterrupted) {
								mHttpClient.getConnectionManager().shutdown();
								if (userInterrupted) {
									countdownSemaphore.release(mJsonObjectsList.size() + 2);
								}
								return;
							}
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (SocketException e) {
							connectionGone = true;
							Log.w(TAG,"SocketException: "+e.getMessage());
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (r != null) {
							try {
								if (r.getStatusLine().getStatusCode() == 403 || r.getStatusLine().getStatusCode() == 401) {
									GetToken.GETTOKENINSTANCE.invalidateToken();
									getToken();
									r.getEntity().consumeContent();
									// The token refresh uses up one of this tile's attempts.
									continue;
								}
								// Any other non-200 status is only logged; the body is still read as
								// a zip.
								if (r.getStatusLine().getStatusCode() != 200) {
									Log.i(TAG, "not found " + name);
								}
								InputStream inputStream = r.getEntity().getContent();
								zipStream = new ZipInputStream(new BufferedInputStream(inputStream));
								// Only the first zip entry is extracted, to the path NativeUtils
								// builds for "<name>.nv2"; its directory is made by stripping the
								// file name from that path.
								zipStream.getNextEntry();
								String newPath = NativeUtils.getTileDownloadPath(ApplicationCommonPaths.tilesPath, name + ".nv2");
								String mkdirPath = newPath.replace(name + ".nv2", "");
								File dirs = new File(mkdirPath);
								if (!dirs.exists())
									dirs.mkdirs();
								
								fos = new FileOutputStream(newPath);
								Log.e(TAG, newPath);
								buf = new byte[STREAM_BUFFER_SIZE];
								dest = new BufferedOutputStream(fos, STREAM_BUFFER_SIZE);
								while ((howMany = zipStream.read(buf)) > 0) {
									dest.write(buf, 0, howMany);
								}
								// This stop check comes after the copy, so the streams are closed
								// and the tile is not installed.
								if (id != actualStamp || userInterrupted) {
									try {
										dest.close();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									try {
										zipStream.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										fos.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
									mHttpClient.getConnectionManager().shutdown();
									if (userInterrupted) {
										countdownSemaphore.release(mJsonObjectsList.size() + 2);
									}
									return;
								}
								dest.close();
								zipStream.close();
								fos.close();
								// done is the native install result. On failure the written file
								// is deleted, and the loop retries if attempts remain.
								done = NavManager.getInstance().getNavTile().singleInstall(newPath);
								if (!done) {
									Log.e(TAG, "Error installing tile: " + newPath);
									File damagedTile = new File(newPath);
									if (damagedTile.exists()) {
										damagedTile.delete();
									}
								}
								// Reset after any tile that reached the install step, even if the
								// install failed, so only tiles that never completed a download
								// count toward the burst limit.
								mTimeoutsCounter.set(0);
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (SocketException e) {
								connectionGone = true;
								Log.w(TAG,"SocketException: "+e.getMessage());
							} catch (IOException e) {
								e.printStackTrace();
								try {
									r.getEntity().consumeContent();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							} finally {
								closeStreams(dest, zipStream, fos);
							}
						}
					}
					// When nine tiles in a row across all workers fail with no completed download
					// in between, k reaches 9, which is above 8. This worker then reports
					// CONNECTION_LOST, releases the Wi-Fi lock, sets the stop flag for the others
					// and quits.
					if (!done) {
						int k = mTimeoutsCounter.incrementAndGet();
						if (k > MAX_TIMEOUT_BURST) {
							mErrorListener.onGenericNetworkError("CONNECTION_LOST");
							if (wifiLock.isHeld()) {
								wifiLock.release();
							}
							userInterrupted = true;
							mTimeoutsCounter.set(0);
							mHttpClient.getConnectionManager().shutdown();
							countdownSemaphore.release(mJsonObjectsList.size() + 2);
							return;
						}
					} else {
						timeout = 600;
						Log.d(TAG, "Thread '" + this.getId() + " has finished a task");
					}
					// progress is volatile, but += is not atomic, so the lock serializes the
					// workers' updates. Failed tiles count too, and an entry without "bytes" adds
					// 1.
					synchronized(lock) {
						progress = progress +  entry.first.optInt("bytes", 1); 
					}
					// terminate may already have nulled the listener.
					if (mErrorListener != null) { 
						mErrorListener.onPostProgress(progress);
					} 
					mDownloadedFiles.getAndIncrement();
					// One permit per handled tile, matching the countdown set up in getTiles.
					countdownSemaphore.release();
				}
				mHttpClient.getConnectionManager().shutdown();
			}
			
			/**
			 * Closes each non-null stream, logging any error and moving on to the next.
			 */
			private void closeStreams(Closeable... streams) {
				for (Closeable c : streams) {
					if (c != null) {
						try {
							c.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			/**
			 * For each pending (RandomAccessFile, zip) pair in futDone, it rewinds the file and
			 * extracts the first entry. The target path is the zip's path with .zip changed to
			 * .nv2 and "zipped" changed to "tiles"; the target directory is created first. It then
			 * installs with hcsSingleInstall, deletes the zip and closes the file. A failed step
			 * is logged and the later steps still run, and futDone is emptied at the end.
			 */
			private void installBatch() {
				for (int i=0;i<futDone.size();i++) {
					RandomAccessFile raf = futDone.elementAt(i).first;
					File oldFutZip = futDone.elementAt(i).second;
					
					try {
					final String nv2Name = oldFutZip.getAbsolutePath().replace(".zip", ".nv2"); 
					final String toBeInstalled = nv2Name.replace("zipped", "tiles");
					File dirs = new File(toBeInstalled.replace(oldFutZip.getName().replace(".zip", ".nv2"), ""));
					try {
						dirs.mkdirs();
					}catch(Exception e){
						Log.e("EXC","1");
					}
					try {
						raf.seek(0);
					}catch(IOException e){
						Log.e("EXC","3");
					}
					InputStream in = null;
					
					try {
						in = new FileInputStream(raf.getFD());
					} catch (IOException e1) {
						Log.e("EXC","4");
					}
					
					ZipInputStream zipinput = new ZipInputStream(in);
					try {
						zipinput.getNextEntry();
					}catch(IOException e){
						Log.e("EXC","5");
					}
					FileOutputStream fops = null;
					try {
						fops = new FileOutputStream(toBeInstalled);
					}catch (FileNotFoundException e){
						Log.e("EXC","6" + e);
					}
					int readed = 0;
					try {
						readed = zipinput.read(buf);
					}catch(IOException e){
						Log.e("EXC","7");
					}
					while(readed > 0){
						try {
							fops.write(buf, 0, readed);
							readed = zipinput.read(buf);
						} catch (IOException e) {
							Log.e("EXC","8");
						}
					}
					try {
						fops.close();
						zipinput.close();
					} catch (IOException e) {
						Log.e("EXC","9");
					}
					NavManager.getInstance().getNavTile().hcsSingleInstall(toBeInstalled);
					oldFutZip.delete();
					raf.close();
					}catch(Exception e){
						Log.e("EXC",e.toString());
					}
				}
				futDone.removeAllElements();
			}
		}
		
	}

	

}
