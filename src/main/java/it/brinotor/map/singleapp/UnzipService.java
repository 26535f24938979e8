/*
 * Receives a zip path in the "file" extra and hands extraction to a one-thread executor, so
 * archives are extracted one at a time in arrival order. Unzipper streams each entry into the
 * staging folder while keeping a running CRC32 of the bytes written. Each entry is checked against
 * the CRC stored in the zip: a match is reported to the listener by file name, and a mismatch
 * deletes that file and stops the archive. When extraction ends, the zip file itself is deleted.
 */
package it.brinotor.map.singleapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipService extends IntentService {
	
	private static final String TAG = "UnzipperService";
	private ErrorListener mErrorListener;
	private static boolean requestExit = false;
	
	private Unzipper unzipper = null;
	private volatile boolean downladFinished = false;
	/**
	 * With one thread, queued Unzipper tasks run one after another.
	 */
	private Executor unzipperExecutor = Executors.newFixedThreadPool(1);
	
	

	/**
	 * This single buffer is shared by all Unzipper tasks, which is possible because the executor
	 * runs only one task at a time.
	 */
	private byte[] buffer;
	
	private static final int BUF_LEN = 32768;
	
	private final File zipCompleted = new File(ApplicationCommonPaths.zippedTiles);
	
	
	public UnzipService() {
		super("UnzipService");
		buffer = new byte[BUF_LEN];
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	public void changePriority(int priority) {
	}
	public void setDownloadFinished(){
		downladFinished = true;
	}
	
	public void setListener(ErrorListener listener){
		mErrorListener = listener;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Bundle bundle = intent.getExtras();
		String file = bundle.getString("file");
		Log.i(TAG, "unzipping: " + file);
		File f = new File(file);
		// onHandleIntent returns as soon as the task is queued; the extraction itself runs on the
		// executor thread.
		unzipperExecutor.execute( new Unzipper(f));
	}
	
	private class Unzipper implements Runnable{
		
		private CRC32 mCrc;
		private File f;
		
		
		public Unzipper(File f) {
			super();
			// Each archive gets a fresh CRC32, so mCrc is set before run starts.
			getCrc();
			this.f = f;
		}
		@Override
		public void run() {
			unzipTile(this.f);
			
		}
		private void unzipTile(File f){
			Log.i(TAG, "Unzipping.. " + f);
			FileInputStream fis = null;
			File unzippedFile = null;
			    try {
					  fis =	new FileInputStream(f);
					 Log.i(TAG, " is null: "+(fis == null));
				      BufferedInputStream bis = new BufferedInputStream(fis);
				      ZipInputStream zis = new ZipInputStream(bis);
				      // The trailing separator makes the prefix check below reject a sibling such
				      // as "stagingX" as well as names that climb out with "..".
				      String stagingPath = new File(ApplicationCommonPaths.stagingTiles).getCanonicalPath() + File.separator;
				      ZipEntry zentry;
				      while ((zentry = zis.getNextEntry()) != null) {
				        String zentryName = zentry.getName();
				        Log.i(TAG,"entryname: " + zentryName);
				        unzippedFile = new File(ApplicationCommonPaths.stagingTiles, zentryName);
				        // entries must not be written outside the staging directory
				        if (!unzippedFile.getCanonicalPath().startsWith(stagingPath)) {
				        	Log.e(TAG, "skipping entry outside staging dir: " + zentryName);
				        	continue;
				        }
				        if (zentry.isDirectory()) {
				        	unzippedFile.mkdirs();
				        	continue;
				        }
				        // Parent folders are created because an archive can list a file without
				        // listing its directory first.
				        unzippedFile.getParentFile().mkdirs();
				        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(unzippedFile));
				        int temp;
				        try {
				        // read returns -1 at the end of an entry, which ends the loop.
				        while ((temp = zis.read(buffer, 0, BUF_LEN)) > 0) { 
				          if (mCrc != null) {
				            updateCrc(buffer, 0, temp);
				          }
				          bos.write(buffer, 0, temp);
				        }
				        } finally {
				        bos.flush();
				        bos.close();
				        }
				        // The CRC covers only this entry's bytes, because it is reset after every
				        // entry.
				        long zipCRC = calculateCrc();
				        // the written data must match the CRC stored in the zip entry (known once its
				        // data is read)
				        if (zentry.getCrc() == zipCRC) {
				          resetCrc();
				          if (mErrorListener != null) {
				          	 mErrorListener.onDownloadTileSucceed(unzippedFile.getName());
				          
				          } else {
				        	  Log.e(TAG,  "Listenere null" );
				          }
				          // Clearing the reference keeps the IOException handler from deleting a
				          // verified file if a later entry fails.
				          unzippedFile = null;
				        }else{
				        	// On a mismatch the partial file is removed and the rest of the
				        	// archive is skipped, but the finally block still deletes the zip.
				        	unzippedFile.delete();
				        	resetCrc();
					        Log.e(TAG,  "ERROR error uncompressing the tile.. retry" );
					        zis.close();
					        return;
				        }
				      }
				      zis.close();
				    } catch (FileNotFoundException ex) {
				        ex.printStackTrace();  
				  } catch (IOException e) {
					  // a corrupt entry (its CRC or size wrong) is not left in the staging folder
					  e.printStackTrace();
					  if (unzippedFile != null)
						  unzippedFile.delete();
				    }finally {
				    	if (fis != null) {
				    		try { fis.close(); } catch (IOException ignored) { }
				    	}
				    	// The zip is deleted whether or not extraction succeeded, so a failed
				    	// archive cannot be extracted again from this file.
				    	boolean del = f.delete();
				    			Log.i(TAG, "f: " + f  +" delete: "+ del);
				            }
		}
		
		
		/**
		 * Replaces any previous CRC32 with a new one at zero.
		 */
		public CRC32 getCrc() {
			mCrc = new CRC32();
			return mCrc;
		}
		public long calculateCrc() {
			return mCrc.getValue();
		}
		public void resetCrc() {
			if (mCrc != null)
				mCrc.reset();

		}
		public void updateCrc(byte[] mBuffer, int offset, int len) {
			if (mCrc != null) {
				mCrc.update(mBuffer, offset, len);
			}
		}
		
	}

}
