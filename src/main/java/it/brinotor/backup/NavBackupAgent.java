/*
 * Android backup agent that sends the trial counters to the backup service and merges them back on
 * restore, using the manager's serialization and merge rule. onBackup compares the current
 * counters with the last backed-up state, writes the winners as one entity and records them as the
 * new state; onRestore merges each matching entity with the local counters and rewrites the data
 * file under the shared lock.
 */
package it.brinotor.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class NavBackupAgent extends BackupAgent {
	
	/**
	 * Lock shared with BackedupCountersManager for every access to the data file.
	 */
	public static final Object[] sDataLock = new Object[0];
	/**
	 * Path on external storage; the name embeds the hashCode of a fixed string, so it is the same
	 * on every run.
	 */
	public static final String DATA_FILE_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Android" + "/" + ".conf"+"it.brinotor.singleAppEurope".hashCode()+".sys";
	
	static final String TAG = NavBackupAgent.class.getSimpleName();
	static final String NAV_DATA_KEY = "nav_data";
	
	File mDataFile;
	private BackedupCountersManager bcManager;
	private Vector<BackedupCounter> mBackupedCounter;
	
	@Override
	public void onCreate() {
		mDataFile =  new File(DATA_FILE_NAME);
		// The application must already have initialized the manager, otherwise getInstance returns
		// null and the next line throws.
		bcManager = BackedupCountersManager.getInstance();
		// Same vector object as the manager's, so updates made through its set calls are seen
		// here.
		mBackupedCounter = bcManager.getBackupedCounters();
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException
	{
		Log.i(TAG, "onBackup");
		Vector<BackedupCounter> fromOldStateCounters = new Vector<BackedupCounter>();
		Vector<BackedupCounter> toBackupCounters = null;
		
		FileInputStream instream = new FileInputStream(
				oldState.getFileDescriptor());
		DataInputStream in = new DataInputStream(instream);

		try {
			fromOldStateCounters = bcManager.readDataFromDataInputStream(in);
			toBackupCounters = bcManager
					.getComparedBackupedCountersForBackup(mBackupedCounter,
							fromOldStateCounters);
		} catch (EOFException e) {
			toBackupCounters = mBackupedCounter;
		}
		
		
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();  
		DataOutputStream outWriter = new DataOutputStream(bufStream);
		bcManager.writeDataToDataOutputStream(outWriter, toBackupCounters);
		byte[] buffer = bufStream.toByteArray();
	    int len = buffer.length;
	    data.writeEntityHeader(NAV_DATA_KEY, len);
	    data.writeEntityData(buffer, len);
		

		// The same records go to newState so the next onBackup merges against exactly what was
		// sent.
		FileOutputStream outstream = new FileOutputStream(
				newState.getFileDescriptor());
		DataOutputStream out = new DataOutputStream(outstream);
		bcManager.writeDataToDataOutputStream(out, toBackupCounters);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		Vector<BackedupCounter> toRestoreCounters = new Vector<BackedupCounter>();
		synchronized (sDataLock) {
			while (data.readNextHeader()) {
				String key =data.getKey();
				int dataSize = data.getDataSize();
				RandomAccessFile file;
				if(NAV_DATA_KEY.equals(key))
				{
				    byte[] dataBuf = new byte[dataSize]; 
				    data.readEntityData(dataBuf, 0, dataSize);
					ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);  
					DataInputStream in = new DataInputStream(baStream);
					Vector<BackedupCounter> fromDataCounters = bcManager
							.readDataFromDataInputStream(in);
					// Restored counters replace local ones only when both their time and their
					// count are higher.
					toRestoreCounters = bcManager
							.getComparedBackupedCountersForBackup(mBackupedCounter,
									fromDataCounters);
					file = new RandomAccessFile(mDataFile, "rw");
					file.setLength(0);
					bcManager.writeDataToFileLocked(file, toRestoreCounters);
				} else {
					data.skipEntityData();
				}				
			}
		}

		// If no entity carries NAV_DATA_KEY, toRestoreCounters stays empty and newState gets no
		// records, so the next onBackup falls back to the current counters.
		FileOutputStream outstream = new FileOutputStream(
				newState.getFileDescriptor());
		DataOutputStream out = new DataOutputStream(outstream);
		bcManager.writeDataToDataOutputStream(out, toRestoreCounters);	
	}
}
