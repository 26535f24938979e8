package galberio.navnetwork;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import galberio.NativeObject;
import galberio.NavGeoPoint;
import galberio.navinterface.NavContext;
import galberio.navinterface.NavTile;

import it.brinotor.BrinotorApplication;
import it.brinotor.applicationtoken.GetToken;

/**
 * Java side of the native tile module: requests for the chart tiles of an area (T08 detailed, T32
 * overview), their uninstall and unload, update checks. Tiles are kept under the tiles folder, one
 * file per cell of each set's grid, downloaded from the app's server. The native code calls back into the package-private
 * tilesModule* methods, which pass the events on to the listeners; their names and signatures
 * must stay as they are.
 */
public class NavTileManager extends NativeObject {
	private static final String TAG = "NavTileManager";

	/** requestAreaTiles: the download of the missing tiles started. */
	public static final int REQUEST_STARTED = 12;
	/** requestAreaTiles: every tile of the area is installed. */
	public static final int REQUEST_NOTHING_TO_DOWNLOAD = 16;
	/** requestAreaTiles: no chart covers the area. */
	public static final int REQUEST_NO_MAP = 22;

	public static final int STATUS_DOWNLOADED = 3;
	public static final int STATUS_ALREADY_INSTALLED = 5;
	public static final int STATUS_FINISHED = 7;

	public static final int ERROR_NO_CONNECTION = 17;
	public static final int ERROR_SERVER = 18;
	public static final int ERROR_OTHER = 21;

	public enum userType { BASIC_USER, PREMIUM_USER }
	/** In the order of the native status codes. */
	public enum Status { IDLE, DOWNLOADING, INSTALLING, UNINSTALLING }
	/** Update checks: UGD the Nav+ (user generated data) charts, NV2 the charts. */
	public enum CheckingFor { UGD, NV2 }

	public enum Download_Manager_Install_Status {
		DM_INSTALLING(0), DM_FINISHED(1), DM_FINISHED_WITH_PENDING(2), DM_ERROR(3);

		private final int mCode;

		Download_Manager_Install_Status(int code) {
			mCode = code;
		}

		/** Unknown codes give DM_ERROR. */
		public static Download_Manager_Install_Status fromInteger(int code) {
			for (Download_Manager_Install_Status s : values())
				if (s.mCode == code)
					return s;
			return DM_ERROR;
		}
	}

	private final CopyOnWriteArrayList<NavTileManagerListener> mListeners = new CopyOnWriteArrayList<NavTileManagerListener>();
	private userType mUserType = userType.BASIC_USER;

	private native void init(NavTileManager manager, NavContext context);

	@Override
	protected native void free();

	/*
		tilesPath: (INPUT) the folder holding the T08 and T32 tile folders.
		serverAddress: (INPUT) the server the tiles come from.
		returns: 0 if no error otherwise the error code.
	*/
	private native int Configure(String tilesPath, String serverAddress);

	/* The application token the next requests send. */
	private native void setToken(String appToken);

	/*
		Requests the tiles of type (0 T08, 1 T32, 2 both) in the rectangle (mercator metres).
		auto: the request comes from the map moving, not from the user; it reports only the
		install of what it downloaded.
		returns: REQUEST_STARTED, REQUEST_NOTHING_TO_DOWNLOAD, REQUEST_NO_MAP, 0 when the download
		can't be started, -1 when not configured.
	*/
	private native int requestTiles(int type, float west, float south, float east, float north, boolean auto);

	private native void uninstall(int type, float west, float south, float east, float north);

	private native void unload(int type, float west, float south, float east, float north);

	private native void checkUpdate(float x, float y, int checkingFor);

	private native void updateTiles(boolean all);

	private native void abortAll();

	private native void abort(int requestID);

	private native int lastRequestID();

	private native int statusCode();

	private native void setUserMode(int mode);

	public NavTileManager(NavContext context, String tilesPath) {
		init(this, context);
		int ret = Configure(tilesPath, BrinotorApplication.getAppConfig().getBaseURL());
		if (ret != 0)
			Log.e(TAG, "Configure failed: " + ret);
	}

	public void addListener(NavTileManagerListener listener) {
		mListeners.addIfAbsent(listener);
	}

	public void removeListener(NavTileManagerListener listener) {
		mListeners.remove(listener);
	}

	public void setUserType(userType type) {
		mUserType = type;
		setUserMode(type.ordinal());
	}

	public userType getUserType() {
		return mUserType;
	}

	public Status getStatus() {
		return Status.values()[statusCode()];
	}

	public int requestAreaTiles(NavTile.TilesType type, NavGeoPoint lowerLeft, NavGeoPoint upperRight, boolean auto) {
		setToken(GetToken.GETTOKENINSTANCE.getToken());
		return requestTiles(type.ordinal(), lowerLeft.getX(), lowerLeft.getY(), upperRight.getX(), upperRight.getY(), auto);
	}

	/**
	 * Deletes the installed tiles of the area and takes their charts off the map. Runs on the
	 * caller's thread.
	 */
	public void uninstallTiles(NavTile.TilesType type, NavGeoPoint lowerLeft, NavGeoPoint upperRight) {
		uninstall(type.ordinal(), lowerLeft.getX(), lowerLeft.getY(), upperRight.getX(), upperRight.getY());
	}

	/**
	 * Takes the charts of the area's tiles off the map, leaving the files.
	 */
	public void unloadTiles(NavTile.TilesType type, NavGeoPoint lowerLeft, NavGeoPoint upperRight) {
		unload(type.ordinal(), lowerLeft.getX(), lowerLeft.getY(), upperRight.getX(), upperRight.getY());
	}

	/**
	 * Asks the server for the updates of the installed tiles (point and what name the caller's
	 * interest; every installed tile is checked); the answer comes through onUpdatesInfoReceived
	 * and onStatusUpdate(STATUS_FINISHED), or onErrorUpdate. showRequestID then gives the
	 * request's id.
	 */
	public void checkForUpdate(NavGeoPoint point, CheckingFor what) {
		setToken(GetToken.GETTOKENINSTANCE.getToken());
		checkUpdate(point.getX(), point.getY(), what.ordinal());
	}

	/**
	 * Downloads and installs the updates found by the last check.
	 */
	public void update(boolean all) {
		setToken(GetToken.GETTOKENINSTANCE.getToken());
		updateTiles(all);
	}

	public void abortAllRequests() {
		abortAll();
	}

	public void abortRequest(int requestID) {
		abort(requestID);
	}

	/**
	 * The id of the last request made.
	 */
	public int showRequestID() {
		return lastRequestID();
	}

	void tilesModuleDidReceiveStatusUpdateWithReqID(int requestID, int status) {
		for (NavTileManagerListener l : mListeners)
			l.onStatusUpdate(requestID, status);
	}

	void tilesModuleDidReceiveProgressUpdateWithReqID(int requestID, long downloadedBytes, long totalBytes) {
		for (NavTileManagerListener l : mListeners)
			l.onProgressUpdate(requestID, downloadedBytes, totalBytes);
	}

	void tilesModuleDidReceiveInstallUpdate(long entriesLeft, int status) {
		for (NavTileManagerListener l : mListeners)
			l.onInstallTilesUpdate(entriesLeft, status);
	}

	void tilesModuleDidReceiveErrorUpdateWithReqID(int requestID, int[] errorCodes) {
		for (NavTileManagerListener l : mListeners)
			l.onErrorUpdate(requestID, errorCodes);
	}

	void tilesModuleDidReceiveUpdatesInfo(long updatesCount, long updatesBytes) {
		for (NavTileManagerListener l : mListeners)
			l.onUpdatesInfoReceived(updatesCount, updatesBytes);
	}
}
