package it.brinotor.quickInfo.ugc;

/**
 * Receives the outcome of a UGC refresh started with UgcNetManager.refreshUGCData. The tile
 * callbacks come from the UGC downloader thread.
 */
public interface OnRefreshUgcListener {
	/** A UGC tile was downloaded and saved at filepath. */
	void onUGCTileLoaded(String filepath);
	void onUGCTileError(int coord_x, int coord_y, int error_type);
	void onUGCDataLoaded();
	/** errorcode is one of the UgcNetManager error constants. */
	void onUGCDataError(int errorcode);
}
