package it.brinotor.map;

/**
 * Told when NMainView switches between normal mode, the area selection modes and the download.
 */
public interface OnModeChange {

	void onModeChanged(NMainView.MODE currentMode);
}
