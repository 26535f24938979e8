/*
 * Installs one tile directory through the native NavTile, logs how long that took, then tries to
 * delete the directory.
 */
package it.brinotor.map.singleapp;

import android.util.Log;

import it.brinotor.nativelib.NavManager;

import java.io.File;

public class TileInstallerRunnable implements Runnable {
	
	final String dir;
	
	public TileInstallerRunnable(String dir) {
		// The slash is appended here, so the caller passes the path without one: "/a/b" becomes
		// "/a/b/".
		this.dir = dir.concat("/");
	}//constructor
	
	
	@Override
	public void run() {
		install();
		
	}//run
	
	private void install(){
		long time;
		time = System.currentTimeMillis();
		NavManager.getInstance().getNavTile().install(dir);
		Log.i("TilesInstaller", "installed after: " + (System.currentTimeMillis() - time));
		File f = new File(dir);
		Log.i("TilesInstaller", " "+dir+" delete " + f.delete());
	}
	

}//TileInstallerRunnable
