/*
 * Runs a native tile uninstall over a rectangle on its own thread. The uninstall is bracketed by
 * start and end callbacks.
 */
package it.brinotor.map.singleapp;

import android.graphics.Point;

import it.brinotor.nativelib.NavManager;

public class UninstallThread extends Thread {
	
	public interface UninstallEvent {
		public void onUninstallStart();
		public void onUninstallEnd();
	}//UnistallEvent

	
	/**
	 * At least two points are needed: index 0 supplies the first x/y pair and index 1 the second.
	 */
	Point[] boundaries;
	UninstallEvent event;
	
	public UninstallThread(Point[] boundaries, UninstallEvent event) {
		this.boundaries = boundaries;
		this.event = event;
	}//Constructor
	
	@Override
	public void run() {
		super.run();
		
		uninstallTiles();
	}

	
	private void uninstallTiles(){
		// Both callbacks run on this worker thread, not on the thread that started it.
		event.onUninstallStart();
		NavManager.getInstance().getNavTile().uninstall("",
				boundaries[0].x,
				boundaries[0].y,
				boundaries[1].x,
				boundaries[1].y);
		event.onUninstallEnd();
	}
	
}
