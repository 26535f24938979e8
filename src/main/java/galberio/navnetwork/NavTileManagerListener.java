package galberio.navnetwork;

/**
 * Receives the events of the tile manager's requests. Calls may come from any thread.
 */
public interface NavTileManagerListener {

	/**
	 * A request changed status: NavTileManager.STATUS_DOWNLOADED (3) or STATUS_ALREADY_INSTALLED
	 * (5) when the requested area is complete, STATUS_FINISHED (7) when a request (an update, an
	 * update check) is over.
	 */
	void onStatusUpdate(int requestID, int status);

	void onProgressUpdate(int requestID, long downloadedBytes, long totalBytes);

	/**
	 * Installation of downloaded tiles; status is a Download_Manager_Install_Status code.
	 */
	void onInstallTilesUpdate(long entriesLeft, int status);

	/**
	 * Errors of a request: NavTileManager.ERROR_NO_CONNECTION (17), ERROR_SERVER (18),
	 * ERROR_OTHER (21).
	 */
	void onErrorUpdate(int requestID, int[] errorCodes);

	/**
	 * Answer of an update check: the number of tiles with an update and their size in bytes.
	 */
	void onUpdatesInfoReceived(long updatesCount, long updatesBytes);
}
