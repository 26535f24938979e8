/*
 * Installs every tile directory in the staging folder through the native NavTile, one after
 * another on the calling thread. After each install it deletes the directory, and at the end it
 * logs the total time taken.
 */
package it.brinotor.map.singleapp;

import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NavManager;
import it.brinotor.NavTile;

import java.io.File;
import java.util.Arrays;

public class TileInstallerAllRunnable implements Runnable {
	
	@Override
	public void run() {
        Log.i("TileInstallerAll", "TileInstallerAll");
		long time;
		File tilesDir = new File(ApplicationCommonPaths.stagingTiles);
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // installed.
        File[] files = tilesDir.listFiles();
        Log.i("TileInstallerAll", "dirs left: " + (files != null ? Arrays.toString(files) : "null"));
        NavTile navTile = NavManager.getInstance().getNavTile();
        time = System.currentTimeMillis();
        if (files != null) {
	        for (File file : files) {
				if (file.isDirectory()) {
					Log.i("TileInstallerAll", "installing in: " + file.getAbsolutePath().concat("/"));
					// Install paths here and in TileInstallerRunnable always end in "/".
					navTile.install(file.getAbsolutePath().concat("/"));
					// File.delete only removes an empty directory, so the logged result is false
					// if files remain in it after the install.
					Log.i("TileInstallerAll", " "+file+" delete " + file.delete());
				}
			}
        }
        Log.i("TileInstallerAll", "installed after: " + (System.currentTimeMillis() - time));
	}

}
