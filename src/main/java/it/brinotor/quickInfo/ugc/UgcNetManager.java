/*
 * Keeps tiles of user-generated content (UGC) and of articles current for the area on screen, and
 * sends the user's local UGC files and abuse reports to the store service. refreshUGCData turns
 * the visible extent into zoom-11 tile numbers and puts one request per tile on two queues. A UGC
 * downloader thread and an articles downloader thread, started separately, take requests off those
 * queues and send a HEAD request for each tile's ETag before fetching the tile with GET. UGC tiles
 * are stored as files under the UGC root, with a name-to-ETag index on disk, while article tiles
 * are parsed and kept only in memory. Everything runs on static state, so init must run before the
 * threads start or requests are made, and one shared HTTP client serves every thread.
 */
package it.brinotor.quickInfo.ugc;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NavManager;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.ReportAbuseInterface;
import it.brinotor.account.UploadUgcDataCallback;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.map.ArticleInfo;
import it.brinotor.map.ArticlesInfoXmlHandler;
import it.brinotor.map.MapInfos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.SAXException;

public class UgcNetManager {


	private static final String TAG = "UGCNETMANAGER";

	/**
	 * Application token placed in every service URL; init, refreshUGCData and each upload or
	 * report run read it again from GetToken before building their URLs.
	 */
	public static  String mToken;

	/**
	 * Base of every service URL built here: the ugc and news_stand tile paths and the upload path.
	 */
	private static final String mStoreURL = "https://store.example";
	/**
	 * Created once by init with a thread-safe connection manager, because both downloader threads
	 * and the upload and report threads all execute requests on this one client.
	 */
	private static  HttpClient mHttpClient;
	/**
	 * Index of downloaded UGC tiles, with one line per download holding the tile file name and its
	 * ETag, separated by a space.
	 */
	private static File mUGCIndex;
	private static File mUGCPath;
	private static File mArticleIndex;
	private static File mArticlePath;
	/**
	 * Error codes passed to onUGCDataError, onUGCTileError and onTokenError.
	 */
	public static final int NOT_INITIALIZATED_ERROR = 1;
	public static final int IO_EXCEPTION_ERROR = 2;
	public static final int CLIENT_PROTOCOL_EXCEPTION_ERROR = 3;
	public static final int WRONG_SERVER_RESPONSE_HEADER_ERROR = 4;

	/**
	 * Tile zoom level for every request and tile name; at 11 the world is 2^11 = 2048 tiles wide
	 * and tall.
	 */
	private static final int ZOOM = 11;

	/**
	 * Filled with zoom, tile x and tile y, so zoom 11, x 1024, y 1024 gives
	 * ARTICLE_11x1024y1024.xml; for articles this is only a map key, and no file is written.
	 */
	private static final String ARTICLE_FILE_NAME_FORMAT = "ARTICLE_%dx%dy%d.xml";
	/**
	 * Names downloaded UGC tile files; the uppercase UGC prefix keeps them out of the upload and
	 * abuse-report file lists.
	 */
	private static final String UGC_FILE_NAME_FORMAT = "UGC_%dx%dy%d.xml";
	private static final String ARTICLE_INDEX_FILE_NAME = "article_index";
	private static final String UGC_INDEX_FILE_NAME = "ugc_index";
	private static final String article_dir ="articles";

	private static boolean mIsInitializated = false;

	/**
	 * Pending UGC tile requests in a plain LinkedList, so every access synchronizes on it; its
	 * monitor is also what both downloader threads wait on and what refreshUGCData notifies.
	 */
	private static Queue<UgcRequest> mUgcRequests = new LinkedList<UgcRequest>();
	/**
	 * Pending article tile requests; it receives the same UgcRequest objects as mUgcRequests but
	 * is polled only by the articles thread.
	 */
	private static BlockingQueue<UgcRequest> mArticlesRequests = new LinkedBlockingQueue<UgcRequest>();

	private static UgcDownloadThread mUgcDownloader;
	private static ArticlesDownloadThread mArticlesDownloader;
	/**
	 * Maps a UGC tile file name to the ETag of the copy on disk; init loads it from the index and
	 * the UGC downloader updates it.
	 */
	private static HashMap<String, String> mUgcTiles= new HashMap<String, String>();
	/**
	 * Maps an article tile key to its parsed articles and ETag; kept only in memory and guarded by
	 * synchronizing on the map itself.
	 */
	private static HashMap<String, ArticlesHashmapEntry> mAriclesTiles= new HashMap<String, UgcNetManager.ArticlesHashmapEntry>();
	/**
	 * Receives every article tile that is loaded or found unchanged; set by startArticleThread or
	 * setListener and cleared by stopArticleThread.
	 */
	private static ArticleDownloadListenerInterface mListener;

	
	/**
	 * Stays false until activateUgcNetManager(true) is called; while it is false, refreshUGCData
	 * queues nothing.
	 */
	private static boolean mIsActive = false;

	private static UgcNetManager mInstance;

	/**
	 * The one instance; it works on the shared static state of this class (init must still be
	 * called once).
	 */
	public static synchronized UgcNetManager getInstance(){
		if(mInstance == null) mInstance = new UgcNetManager();
		return mInstance;
	}

	/**
	 * True while the manager is deactivated (UGC layer off): tiles that arrive from requests made
	 * before are not to be installed.
	 */
	public boolean isDiscardingUpdate(){
		return !mIsActive;
	}

	/**
	 * Creates the folders and index files, builds the HTTP client, then marks the manager
	 * initialized; calls made before this report NOT_INITIALIZATED_ERROR or return without doing
	 * anything.
	 */
	public static void init(Context context){


		mUGCPath = new File(ApplicationCommonPaths.ugcRoot);

		mArticlePath = new File(ApplicationCommonPaths.appPath,article_dir);
		if (!mArticlePath.exists()){
			mArticlePath.mkdirs(); 
			mArticlePath.mkdir();
		}
	
		if (!mUGCPath.exists()) {
			mUGCPath.mkdir();
		}
		
		try {
			// Empty placeholder file in the UGC root; the upload and abuse-report filters skip it
			// by name.
			File dummy = new File(ApplicationCommonPaths.ugcRoot, "UgcDump.xml");
			if(!dummy.exists()) dummy.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		

		mUGCIndex = new File(ApplicationCommonPaths.ugcRoot,UGC_INDEX_FILE_NAME);
		mArticleIndex = new File(mArticlePath,ARTICLE_INDEX_FILE_NAME);
		try {

			String line;
			if(!mArticleIndex.exists()) mArticleIndex.createNewFile();
			if(mUGCIndex.exists()){
				BufferedReader buff = new BufferedReader(new InputStreamReader(new FileInputStream(mUGCIndex)));
				try {
					// Each line has the form "name etag", and lines with fewer than two fields are
					// skipped; a repeated name, which appears when a tile is downloaded again,
					// overwrites the earlier value, so the newest ETag wins.
					while((line = buff.readLine()) != null){
						String[] vals = line.split(" ");
						if (vals.length > 1) mUgcTiles.put(vals[0], vals[1]);
					}
				} finally {
					buff.close();
				}
			} else {
				mUGCIndex.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpParams httpParameters = new BasicHttpParams();
		// Gives up opening a connection after 5000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));    
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
		mHttpClient = new DefaultHttpClient(mgr, httpParameters);


		// Token read once at start-up; later callers read it again before each use.
		mToken = GetToken.GETTOKENINSTANCE.getToken();

		mIsInitializated = true;


	}


	public static boolean isInitialized(){
		return mIsInitializated;
	}

	/**
	 * Turns tile requests on or off; isDiscardingUpdate reports the opposite value.
	 */
	public static void activateUgcNetManager(boolean activate)
	{
		mIsActive = activate;
	}
	/**
	 * reports NOT_INITIALIZATED_ERROR to the listener when the manager is not initialized.
	 * @param listener
	 */
	public static void doTokenRequest(OnTokenRequestListener listener){
		if(!mIsInitializated) {
			if(listener!=null)  listener.onTokenError(NOT_INITIALIZATED_ERROR);
			return;
		}
	}

	/**
	 * queue the requests for the ugc and article tiles covering the given extents
	 * @param inExtents
	 * @param listener
	 */
	public void refreshUGCData(MapInfos inExtents, OnRefreshUgcListener listener){
		if(!mIsInitializated) {
			if(listener!=null) listener.onUGCDataError(NOT_INITIALIZATED_ERROR);
			return;
		}

		// With the UGC layer off the call returns quietly, and the listener receives no error.
		if(!mIsActive) return;
		
		Log.i(TAG, "UGC METER PER PIXE " + inExtents.metersPerPixel);
		// Only views from 0 to 13 metres per pixel are served, so a view at 20 m/px queues no
		// tiles.
		if(inExtents.metersPerPixel < 0.0 || inExtents.metersPerPixel> 13 )
			return;
		
		// Requests still waiting from an earlier view are dropped so the UGC thread fetches the
		// current view; a request the thread has already taken still completes.
		synchronized (mUgcRequests) {
			mUgcRequests.clear();
		}
		
		
		// After refreshToken() the token is checked again, and if it is still not valid nothing is
		// queued and the listener is not called.
		if(!GetToken.GETTOKENINSTANCE.isValid()) {
			
			GetToken.GETTOKENINSTANCE.refreshToken();
			if(!GetToken.GETTOKENINSTANCE.isValid()){
				return;
			}
		}
		
		mToken = GetToken.GETTOKENINSTANCE.getToken();
		
		Log.i(TAG, "UGC token available: " + (mToken != null));
		
	
		// The extent corners arrive in the engine's map coordinates; they are converted to
		// latitude and longitude, then to tile numbers written back into the same Point objects.
		Point lowerLeft = new Point(inExtents.west,inExtents.south);
		Point upperRight = new Point (inExtents.east,inExtents.north);
		
		Location llLoc = NavManager.mMtoLatLong(lowerLeft);
		Location urLoc = NavManager.mMtoLatLong(upperRight);
		
		latlonToTileNo(llLoc, ZOOM, lowerLeft);
		latlonToTileNo(urLoc, ZOOM, upperRight);
		// Tile y grows southward, so the upper-right corner has the smaller y; lower-left
		// (1024,1030) and upper-right (1026,1028) give 3 x 3 = 9 requests.
		for(int x= lowerLeft.x; x<=upperRight.x; x++)
			for(int y= upperRight.y; y<= lowerLeft.y; y++){
				synchronized (mUgcRequests) {
					UgcRequest req =  new UgcRequest();
					String ugcServiceUrl = "" ;
					if(mStoreURL!=null) {
						ugcServiceUrl = mStoreURL; 
						req.url =  String.format("%s/ugc/%d/%d/%d/?token=%s",ugcServiceUrl,ZOOM, x, y,mToken);
						req.article_url =  String.format("%s/news_stand/%d/%d/%d/?token=%s",ugcServiceUrl,ZOOM, x, y,mToken);
						req.listener = listener;
						req.tilex = x;
						req.tiley = y;
						// The same request object goes on both queues, and notifyAll wakes both
						// downloader threads because both wait on the mUgcRequests monitor.
						mUgcRequests.add(req);
						mArticlesRequests.add(req);
						Log.i(TAG,"added request for tile: " + x + "/" + y);
						mUgcRequests.notifyAll();
					}
					
				}
			}
	}
	/**
	 * Web Mercator tile numbering: x comes from longitude and y from the projected latitude, both
	 * scaled by n = 2^zoom and truncated; at longitude 0, latitude 0 and zoom 11, x = 180/360*2048
	 * = 1024 and y = (1 - ln(0 + 1)/pi)/2*2048 = 1024.
	 */
	private static void latlonToTileNo(Location coord,int zoom,Point tile_coord){
		float lat_no = (float)(coord.getLatitude() * Math.PI / 180.0);
		int n = (int) Math.pow(2, zoom);
		tile_coord.x = (int)((coord.getLongitude() + 180) / 360 * n);
		tile_coord.y = (int)((1 - Math.log(Math.tan(lat_no) + 1 / Math.cos(lat_no)) / Math.PI) / 2 * n);
	}

	/**
	 * get a list of the available articles near x and y
	 * @param center_x 
	 * @param center_y
	 * @param min_distance
	 * @return
	 */
	public static List<ArticleInfo> getArticlesIdNear(int center_x, int center_y, int min_distance){
		LinkedList<ArticleInfo> result = new LinkedList<ArticleInfo>();
		Point p = new Point(center_x,center_y);
		Location l = NavManager.mMtoLatLong(p);
		// Only the single tile that contains the centre point is searched, using its in-memory
		// entry.
		latlonToTileNo(l, ZOOM, p);
		String entryname = String.format(ARTICLE_FILE_NAME_FORMAT, ZOOM,p.x,p.y);
		ArticlesHashmapEntry entry;
		synchronized (mAriclesTiles) {
			entry = mAriclesTiles.get(entryname);
		}
		if(entry !=null && entry.articlesList != null){
			for(ArticleInfo ai:entry.articlesList){
				if(ai!=null && ai.isNear(center_x, center_y, min_distance))
					result.add(ai);
			}
			// Besides returning the nearby articles, the method pushes the whole article queue of
			// the tile to the listener.
			if(mListener!=null) 
				mListener.onTileChanged(entry.articlesList);
		}
		return result;
	}

	public static void setListener(ArticleDownloadListenerInterface listener){
		mListener = listener;
	}

	public static void uploadUgcData(final UploadUgcDataCallback ugcCallbackListener){
		if (!mIsInitializated) 
			return;
		// Without the UGC folder nothing is sent and the callback is never called.
		if (mUGCPath.exists() && mUGCPath.isDirectory()) {
			File mCacheDir = new File(ApplicationCommonPaths.ugcRoot);
			// Only the user's own .xml files pass the filter; the placeholder, the downloaded UGC_
			// tiles and the ugctmp.xml download buffer are excluded by name.
			final File[] sortedFileName = mCacheDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File currentFileToUpload = new File(dir, filename);
					return currentFileToUpload.exists()
							&& !currentFileToUpload.isDirectory()
							&& currentFileToUpload.getName().endsWith(".xml")
							&& !currentFileToUpload.getName().contains("UgcDump.xml")
							&& !currentFileToUpload.getName().startsWith("ugc")
							&& !currentFileToUpload.getName().startsWith("UGC");
				}
			});

			// sort files by name so they are sent in order
			Log.i(TAG, "before order: " + Arrays.toString(sortedFileName));
			if (sortedFileName != null && sortedFileName.length > 1)
				Arrays.sort(sortedFileName, new Comparator<File>() {
					@Override
					public int compare(File object1, File object2) {
						return (object1.getName().compareTo(
								object2.getName()));

					}
				});
			Log.i(TAG, "after order: " + Arrays.toString(sortedFileName));
			// Sends each file in its own POST to the ugc path, with the token and ugc_version 1 in
			// the query and the user's remember_token as a cookie.
			final Runnable uploadData = new Runnable() {

				@Override
				public void run() {
					mToken = GetToken.GETTOKENINSTANCE.getToken();
					String uri = String.format("%s/ugc?token=%s&ugc_version=%s",
							mStoreURL, mToken,
							"1");
					// get personal token
					String personTokenString = AccountConstants.getUserToken();
					BasicClientCookie m = new BasicClientCookie("remember_token",
							personTokenString);
					// The cookie is scoped to the host of the upload URL and stays in the shared
					// client's cookie store for later requests to that host.
					m.setDomain(URI.create(uri).getHost());
					((DefaultHttpClient) mHttpClient).getCookieStore().addCookie(m);

					for (File f : sortedFileName) {
						String filepath = f.getAbsolutePath();
						HttpEntity entity = new FileEntity(f, "application/xml");
						HttpPost post = new HttpPost(uri);
						post.setEntity(entity);
						HttpResponse resp;
						try {
							if (mHttpClient == null) {
								Log.i(TAG, "something wrong happens.. exiting");
								break;
							}
							resp = mHttpClient.execute(post);
							if (resp != null) {
								int statusCode = resp.getStatusLine().getStatusCode();
								// read to the end: the connection goes back to the pool
								if (resp.getEntity() != null) resp.getEntity().consumeContent();

								Log.i(TAG, "upload request status code: " + statusCode);
								Log.i(TAG, "upload file: " + filepath);
								// Statuses 200, 409 and 400 all delete the file so it is not sent
								// again; any other status leaves it on disk for a later upload.
								if (statusCode == 200 || statusCode == 409 ||statusCode == 400) {
									if(statusCode == 200)	{
										Log.i(TAG, "uploadUgcData: data: "
												+ f.getName() + " correctly updated");
									} else {
										Log.i(TAG, "uploadUgcData: Cannot process the request. "
												+ " " + f.getName() + " status code "
												+ ((resp!=null)?resp.getStatusLine().getStatusCode():-1));
									}
									if (f != null && f.exists())
										f.delete();
								}
								// The callback receives the status of every file, including files
								// kept on disk.
								ugcCallbackListener.getStatusCode(statusCode);
							} else {
								Log.e(TAG,"error processing request for: "+f.getName());
								// A null response stops the loop, and the remaining files stay on
								// disk.
								break;
							}

						} catch (ClientProtocolException e) {
							// A protocol or I/O failure is reported as 404, and the loop moves on
							// to the next file while the failed one stays on disk.
							ugcCallbackListener.getStatusCode(404);

							e.printStackTrace();
						} catch (IOException e) {
							ugcCallbackListener.getStatusCode(404);

							e.printStackTrace();
						}

					}
				}
			};

			// With an invalid token the upload runs inside the token callback, on whatever thread
			// calls it, rather than on a new thread; if no token is obtained, nothing is sent and
			// the upload callback is not called.
			if (!GetToken.GETTOKENINSTANCE.isValid()) {
				GetToken.GETTOKENINSTANCE
						.refreshToken(new GetTokenInterface() {
							@Override
							public void onGetTokenSucceed() {
								Log.i(TAG,
										"uploadUgcData: token retrieved");
								uploadData.run();
							}

							@Override
							public void onGetTokenError() {
								Log.e(TAG,
										"uploadUgcData: error retriving the token");
							}
						});
			} else {
				new Thread(uploadData).start();
			}
		}
	}


	/**
	 * Counts the 200 responses of the current abuse-report run and is reset at the start of each
	 * run.
	 */
	static int numberOfCorrectlyExecutedRequests = 0;
	
	/**
	 * Uses the same file filter, name order and token handling as uploadUgcData, but reads its
	 * files from the spam folder and posts them to the report-abuse URL built from the token.
	 */
	public static void reportAbuse(final ReportAbuseInterface reportAbuseCallback){

		File mDir = new File(ApplicationCommonPaths.ugcSpam);
		final File[] sortedFileName = mDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File currentFileToUpload = new File(dir, filename);
				return currentFileToUpload.exists()
						&& !currentFileToUpload.isDirectory()
						&& currentFileToUpload.getName().endsWith(".xml")
						&& !currentFileToUpload.getName().contains(
								"UgcDump.xml")
						&& !currentFileToUpload.getName().startsWith("ugc")
						&& !currentFileToUpload.getName().startsWith("UGC");
			}
		});

		// sort files by name so they are sent in order
		Log.i(TAG, "before order: " + Arrays.toString(sortedFileName));
		if (sortedFileName != null && sortedFileName.length > 1)
			Arrays.sort(sortedFileName, new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {
					return (object1.getName().compareTo(
							object2.getName()));

				}
			});
		Log.i(TAG, "after order: " + Arrays.toString(sortedFileName));
		
		final Runnable reportAbuse = new Runnable() {

			@Override
			public void run() {
				mToken = GetToken.GETTOKENINSTANCE.getToken();
				numberOfCorrectlyExecutedRequests = 0;
				String url = AccountConstants.getReportAbuseUrl(mToken);

				for (File f : sortedFileName) {
					// Repeats the checks the filter has already applied.
					if (f.isDirectory() || !f.getName().endsWith(".xml")) continue;

					String filePath = f.getAbsolutePath();
					HttpPost mHttpPost = new HttpPost(url);
					Log.i(TAG, "Report Abuse url: " + url + " file: " + f);
					HttpEntity entity = new FileEntity(f, "application/xml");
			        mHttpPost.setEntity(entity);
			        HttpResponse mResponse;
					// A request that throws is only logged: it never reaches
					// onReportAbuseStatusCode and does not count as a success.
					try {
						mResponse = mHttpClient.execute(mHttpPost);
						if(mResponse!=null)	{
				            int statusCode = mResponse.getStatusLine().getStatusCode();
				            if (mResponse.getEntity() != null) mResponse.getEntity().consumeContent();
				            // As in the upload, 200, 409 and 400 delete the file, but only 200
				            // counts as a success.
				            if (statusCode == 200 || statusCode == 409 ||statusCode == 400){
				            	if(f!=null && f.exists())	f.delete();
				            }
				            reportAbuseCallback.onReportAbuseStatusCode(statusCode);	
				            if(statusCode == 200)
				            	numberOfCorrectlyExecutedRequests++;
				            Log.i(TAG, "report abuse status: " + statusCode);
						}
						
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						
					} catch (IOException e) {
						e.printStackTrace();
						
					}
				}
				// The overall result is true when at least one report got 200, so statuses 200,
				// 500, 400 give true and 409, 400 give false.
				if(numberOfCorrectlyExecutedRequests>0)
					reportAbuseCallback.onReportAbuseCallback(true);
				else
					reportAbuseCallback.onReportAbuseCallback(false);
			}
		};

		if (!GetToken.GETTOKENINSTANCE.isValid()) {
			GetToken.GETTOKENINSTANCE
					.refreshToken(new GetTokenInterface() {
						@Override
						public void onGetTokenSucceed() {
							Log.i(TAG,
									"reportAbuse: token retrieved");
							reportAbuse.run();
						}

						@Override
						public void onGetTokenError() {
							Log.e(TAG,
									"reportAbuse: error retriving the token");
						}
					});
		} else {
			new Thread(reportAbuse).start();
		}
	}

	/**
	 * Holds one tile's parsed article list together with the ETag it came with; if parsing throws,
	 * articlesList stays null and the downloader discards the entry.
	 */
	private static class ArticlesHashmapEntry {
		public String etag;
		public Queue<ArticleInfo> articlesList;
		public ArticlesHashmapEntry(String etag,InputStream xmlData) {
			this.etag =etag;
			try {
				articlesList = ArticlesInfoXmlHandler.parse(xmlData);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The interrupt wakes the thread from wait, which makes it return, or ends it at its next loop
	 * check.
	 */
	public static void stopArticleThread(){
		mArticlesDownloader.interrupt();
		mArticlesDownloader = null;
		mListener = null;
	}
	
	public static void startArticleThread(ArticleDownloadListenerInterface listener){
		// a map whose overlay changed leaves its threads running for the next one: they end here
		if (mArticlesDownloader != null)
			mArticlesDownloader.interrupt();
		mArticlesDownloader = new ArticlesDownloadThread();
		mArticlesDownloader.setName("Articles Downloader Thread");
		mListener = listener;
		if (mArticlesDownloader != null)
			mArticlesDownloader.start();
	}
	
	public static void stopUgcDownloaderThread(){
		mUgcDownloader.interrupt();
		mUgcDownloader = null;
	}
	
	/**
	 * Any previous downloader is interrupted before the new one replaces it; the old thread stops
	 * at its next wait or loop check.
	 */
	public static void startUgcDownloaderThread(){
		if (mUgcDownloader != null)
			mUgcDownloader.interrupt();
		mUgcDownloader = new UgcDownloadThread();
		mUgcDownloader.setName("Ugc Downloader Thread");
		if(mUgcDownloader!=null)
			mUgcDownloader.start();
	}

	//Downloader thread 
	private static class UgcDownloadThread extends Thread{
		@Override
		public void run() {
			// Download buffer reused for every tile.
			byte[] buffer = new byte[1024];
			while(!isInterrupted()){
				UgcRequest req;
				synchronized (mUgcRequests) {
					// Waits on the queue's monitor until refreshUGCData notifies it; an interrupt
					// during the wait ends the thread.
					if(mUgcRequests.isEmpty()){

						try {
							mUgcRequests.wait();

						} catch (InterruptedException e1) {
							e1.printStackTrace();
							return;
						}
					}
					// poll returns null if the queue is still empty after the wait, and the null
					// check below then loops back.
					req = mUgcRequests.poll();


				}
				if(req!=null){
					HttpHead headreq = new HttpHead(req.url);
					Log.i(TAG, "request tile: " + req.tilex + "/" + req.tiley);
					try {
						HttpResponse resp = mHttpClient.execute(headreq);
						// The HEAD response only supplies the ETag; without one the tile is
						// reported as failed and skipped.
						Header etagHeader = resp.getFirstHeader("ETag");
						if(etagHeader == null){
							if(req.listener!=null)
								req.listener.onUGCTileError(req.tilex, req.tiley, WRONG_SERVER_RESPONSE_HEADER_ERROR);
							continue;
						}
						// Quotes are stripped, so a quoted "abc" becomes abc, which matches the
						// bare values stored in the index.
						String etag = etagHeader.getValue().replace("\"", "");
						Log.i(TAG," tag header: " + etagHeader.getValue());
						String ugcFileName = String.format(UGC_FILE_NAME_FORMAT, ZOOM, req.tilex, req.tiley);
						Log.i(TAG,"ugcFileName " + ugcFileName);
						String t = mUgcTiles.get(ugcFileName);
						// GET runs only when the tile has no recorded ETag or the server's ETag
						// differs; a match reuses the file on disk.
						if(t == null || t.compareTo(etag)!=0){
							HttpGet getreq = new HttpGet(req.url);
							HttpResponse getResponse = mHttpClient.execute(getreq);
							HttpEntity entity = getResponse.getEntity();

							Log.i(TAG,"UgcDownloadThread statu code returned: "+ getResponse.getStatusLine().getStatusCode() );

							if (entity == null) {
								if(req.listener!=null)
									req.listener.onUGCTileError(req.tilex, req.tiley, WRONG_SERVER_RESPONSE_HEADER_ERROR);
								continue;
							}

							int getStatus = getResponse.getStatusLine().getStatusCode();
							// Any status outside 2xx is reported as a tile error, and the body is
							// drained so the connection can be reused.
							if (getStatus < 200 || getStatus >= 300) {
								entity.consumeContent();
								if(req.listener!=null)
									req.listener.onUGCTileError(req.tilex, req.tiley, WRONG_SERVER_RESPONSE_HEADER_ERROR);
								continue;
							}

							// named "ugc...", so that the upload of the user's changes passes it by
							File temp = new File(ApplicationCommonPaths.ugcRoot,"ugctmp.xml");
							FileOutputStream outStream = new FileOutputStream(temp);
							InputStream is = entity.getContent();
							Log.d(TAG, "InputStream getContent");

							// The body goes to a temp file and is renamed only after the copy
							// completes, so a cut-off download never replaces the previous tile
							// file.
							try {
								for (;;) {
									int readed = is.read(buffer);
									if (readed <= 0)
										break;
									outStream.write(buffer, 0, readed);
								}
							} catch (IOException e) {
								outStream.close();
								is.close();
								continue;
							}
							is.close();
							outStream.close();

							File file = new File(ApplicationCommonPaths.ugcRoot, ugcFileName);
							temp.renameTo(file);
							// The in-memory map and the index file get the new ETag only after the
							// rename.
							mUgcTiles.put(ugcFileName, etag);
							try {
								// append so the index keeps the entries of the other tiles
								FileWriter fw = new FileWriter(mUGCIndex, true);
								fw.append(ugcFileName+" "+etag+"\n");
								fw.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// The listener receives the path of the tile file in the UGC root.
							if(req.listener!=null)
								req.listener.onUGCTileLoaded(file.getPath());

						} else {
							Log.i(TAG, "Cached Tile");
							// the engine loads it again (after a restart it has not)
							if(req.listener!=null)
								req.listener.onUGCTileLoaded(new File(ApplicationCommonPaths.ugcRoot, ugcFileName).getPath());
						}
					} catch (ClientProtocolException e) {
						// Both exception kinds are reported as CLIENT_PROTOCOL_EXCEPTION_ERROR;
						// any other exception is ignored and the loop continues.
						if(req.listener!=null)
							req.listener.onUGCTileError(req.tilex, req.tiley, CLIENT_PROTOCOL_EXCEPTION_ERROR);
						e.printStackTrace();
					} catch (IOException e) {
						if(req.listener!=null)
							req.listener.onUGCTileError(req.tilex, req.tiley, CLIENT_PROTOCOL_EXCEPTION_ERROR);
						e.printStackTrace();
					}catch (Exception ex){}

				}
			}
		}
	}
	//Downloader thread 
	private static class ArticlesDownloadThread extends Thread{
		@Override
		public void run() {
			super.run();
			while(!isInterrupted()){
				UgcRequest req;
				// Waits on the mUgcRequests monitor even though it polls mArticlesRequests,
				// because refreshUGCData calls notifyAll on that monitor after filling both
				// queues.
				synchronized (mUgcRequests) {
					if(mArticlesRequests.isEmpty()){
						try {
							mUgcRequests.wait();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							return;
						}
					}
					req = mArticlesRequests.poll();
				}
				if(req!=null){
					HttpHead headreq = new HttpHead(req.article_url);
					Log.i(TAG,"Article getting for tile: "+req.tilex + "/" + req.tiley);
					try {
						HttpResponse resp = mHttpClient.execute(headreq);

						Header etagHeader = resp.getFirstHeader("ETag");
						// A response with no ETag skips the tile without telling any listener.
						if(etagHeader == null) continue;
						String etag = etagHeader.getValue().replace("\"", "");
						String articleFileName = String.format(ARTICLE_FILE_NAME_FORMAT, ZOOM, req.tilex, req.tiley);

						String articleTileEtag = null;
						//Article already downloaded?
						ArticlesHashmapEntry mAticleEntry;
						synchronized (mAriclesTiles) {
							mAticleEntry = mAriclesTiles.get(articleFileName);
						}
						if(mAticleEntry != null)
							articleTileEtag = mAticleEntry.etag;

						// An entry with the same ETag is not downloaded again; its stored list is
						// sent to the listener instead.
						if(articleTileEtag == null || articleTileEtag.compareTo(etag)!=0){
							//article not present in hashmap or newer version on server
							HttpGet getreq = new HttpGet(req.article_url);
							HttpResponse getResponse = mHttpClient.execute(getreq);
							if(getResponse!=null){
								HttpEntity entity = getResponse.getEntity();

								Log.i(TAG,"ArticlesDownloadThread statu code returned: "+ getResponse.getStatusLine().getStatusCode() );
								if (entity != null) {
									Log.i(TAG,"Got entity");

									InputStream is = entity.getContent();
									if(is!=null){
										Log.i(TAG,"ArticlesDownloadThread writing to file");

										// The response stream is parsed straight into an in-memory
										// entry; nothing is written to disk.
										ArticlesHashmapEntry newEntry = new ArticlesHashmapEntry(etag, is);
										is.close();
										// A failed parse leaves articlesList null, so any older
										// entry stays in the map and the listener is not called.
										if(newEntry.articlesList != null){
											synchronized (mAriclesTiles) {
												mAriclesTiles.put(articleFileName, newEntry);
											}
											if(mListener!=null)
												mListener.onTileChanged(newEntry.articlesList);
										}
									}
								}
							}
						}
						//Not modified status.. article already loaded on memory, send it!
						else if(mListener!=null)
							mListener.onTileChanged(mAticleEntry.articlesList);
					}  catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch(Exception ex){
						ex.printStackTrace();
					}

				}
			}
		}

	}

	/** Former name of OnRefreshUgcListener. */
	public interface OnUGCRefreshListener extends OnRefreshUgcListener{
		void onUGCTileLoaded(String filepath);
		void onUGCTileError(int coord_x, int coord_y,int error_type);
		void onUGCDataLoaded();
		void onUGCDataError(int errorcode);
	}

	/**
	 * onTokenError receives the error codes above; doTokenRequest passes NOT_INITIALIZATED_ERROR.
	 */
	public interface OnTokenRequestListener{
		void onTokenReceived(String token);
		void onTokenError(int errorcode);
	}

	/**
	 * Receives the whole article queue of one tile, both after a fresh download and when the tile
	 * was unchanged.
	 */
	public interface ArticleDownloadListenerInterface{
		public void onTileChanged(Queue<ArticleInfo> mQueue);
	}

	/**
	 * Describes one zoom-11 tile: its UGC and article URLs, both carrying the token current when
	 * the request was built, plus the listener to report to.
	 */
	private static class UgcRequest{
		public String url;
		public String article_url;
		public int tilex;
		public int tiley;
		public OnRefreshUgcListener listener;
	}

}
