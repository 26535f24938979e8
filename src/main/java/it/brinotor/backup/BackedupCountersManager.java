/*
 * Keeps the trial counters in memory, mirrors them to a data file under a lock shared with the
 * backup agent, and asks Android's backup service to save and restore them. On setup it requests a
 * restore, loads the file or writes defaults, registers for connectivity events and starts a time
 * check. The time check fetches NTP time on a background thread, then on the main thread advances
 * each enabled counter to the whole days elapsed since its start, or ends the trial when the
 * device clock lags the network by over a day. Changes made by the time check go through
 * backupTrialCounter, which rewrites the file and schedules a backup.
 */
package it.brinotor.backup;

import android.app.Application;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.os.AsyncTask;
import android.util.Log;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.ConnectionBroadcastReceiver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.commons.net.ntp.NTPUDPClient;

public class BackedupCountersManager implements ConnectionBroadcastReceiver.ConnectionNotifier {
	
	private static BackedupCountersManager mInstance = null;

	private static String TAG = BackedupCountersManager.class.getSimpleName();
	/**
	 * Counters at or above this value mean the trial is over.
	 */
	private static int MAX_TRIAL_DAYS = 5;

	private Vector<BackedupCounter> mBackedupCounters;

	private static final String TIME_SERVER = "time-a.nist.gov";
	private static final int TIME_SERVER_TIMEOUT = 10000;
	
	private File mDataFile;

	public BackedupCountersManager(Application application) {
		init(application);
	}

	/**
	 * The first call builds the manager and runs init; later calls return that instance and ignore
	 * the argument.
	 */
	public static BackedupCountersManager initialize(Application application) {
		if (mInstance == null) {
			mInstance = new BackedupCountersManager(application);
		}

		return mInstance;
	}
	
	/**
	 * Returns null, after logging, if initialize has not run; NavBackupAgent.onCreate relies on an
	 * earlier call.
	 */
	public static BackedupCountersManager getInstance(){
		if (mInstance == null) Log.e(TAG,"Call initialize before");
		return mInstance;
	}

	private void init(Application application) {
		restoreBackup(application);
		// Defaults, one disabled zeroed counter per type, so position i holds type i; they are
		// written out when no file exists and kept when reading fails.
		mBackedupCounters = new Vector<BackedupCounter>();
		for(int i = 0; i < BackedupCounter.BACKUPED_FEAUTERS_COUNT; i++){
			mBackedupCounters.add(new BackedupCounter(i));
		}
		mDataFile =  new File(NavBackupAgent.DATA_FILE_NAME);

		synchronized (NavBackupAgent.sDataLock) {
			boolean exists = mDataFile.exists();
			RandomAccessFile file;
			try {
				file = new RandomAccessFile(mDataFile, "rw");
				if (exists) {
					// Reads exactly BACKUPED_FEAUTERS_COUNT records; a shorter file throws
					// EOFException, which is logged, and the defaults stay.
					mBackedupCounters = readDataFromFileLocked(file);
				} else {
					writeDataToFileLocked(file, mBackedupCounters);
				}
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
		ConnectionBroadcastReceiver.addNotifier(this);
		checkForTrialSession();
	}
	
	public Vector<BackedupCounter> getBackupedCounters(){
		return mBackedupCounters;
		
	}

	/**
	 * The restore runs asynchronously and its data arrives through NavBackupAgent.onRestore; any
	 * failure to request it is ignored.
	 */
	public void restoreBackup(Application application) {
		try {
			BackupManager mBackupManager = new BackupManager(application);
			mBackupManager.requestRestore(new RestoreObserver() {				
				@Override
				public void restoreFinished(int error) {
					super.restoreFinished(error);
				}
			});
		} catch (Exception e) {

		}
	}
	
	public void writeDataToFileLocked(RandomAccessFile file,
			Vector<BackedupCounter> backupedCounters) throws IOException {
		// Truncating first keeps a longer old file from leaving stale bytes after the new records.
		file.setLength(0);
		for (BackedupCounter counter : backupedCounters) {
			file.writeInt(counter.getmTrialType());
			file.writeLong(counter.getmTime());
			file.writeLong(counter.getmStart());
			file.writeBoolean(counter.ismEnabled());
			file.writeInt(counter.getmCounter());
		}
		// The file is closed here, so callers must not use it afterwards.
		file.close();
	}
	
	public void writeDataToDataOutputStream(DataOutputStream out,
			Vector<BackedupCounter> backupedCounters) throws IOException {
		for (BackedupCounter counter : backupedCounters) {
			out.writeInt(counter.getmTrialType());
			out.writeLong(counter.getmTime());
			out.writeLong(counter.getmStart());
			out.writeBoolean(counter.ismEnabled());
			out.writeInt(counter.getmCounter());
		}

		// Closing here also closes the wrapped stream.
		out.close();
	}

	public Vector<BackedupCounter> readDataFromFileLocked(RandomAccessFile file)
			throws IOException {
		Vector<BackedupCounter> backupedCounters = new Vector<BackedupCounter>();
		for (int i = 0; i < BackedupCounter.BACKUPED_FEAUTERS_COUNT; i++) {
			BackedupCounter tmpCounter;
			tmpCounter = new BackedupCounter(file.readInt());
			tmpCounter.setmTime(file.readLong());
			tmpCounter.setmStart(file.readLong());
			tmpCounter.setmEnabled(file.readBoolean());
			tmpCounter.setmCounter(file.readInt());
			backupedCounters.add(tmpCounter);
		}
		return backupedCounters;
	}
	
	public Vector<BackedupCounter> readDataFromDataInputStream(DataInputStream in)
			throws IOException {
		Vector<BackedupCounter> backupedCounters = new Vector<BackedupCounter>();
		for (int i = 0; i < BackedupCounter.BACKUPED_FEAUTERS_COUNT; i++) {
			BackedupCounter tmpCounter;
			tmpCounter = new BackedupCounter(in.readInt());
			tmpCounter.setmTime(in.readLong());
			tmpCounter.setmStart(in.readLong());
			tmpCounter.setmEnabled(in.readBoolean());
			tmpCounter.setmCounter(in.readInt());
			backupedCounters.add(tmpCounter);
		}
		in.close();
		return backupedCounters;
	}
	
	public void backupTrialCounter(int trialType, long currentTime,
			long startTime, boolean enabled, int counter) {

		BackedupCounter tmpCounter = new BackedupCounter(trialType,
				currentTime, startTime, enabled, counter);

		// The trial type is used as the vector index, so it must lie between 0 and the vector size
		// minus one.
		mBackedupCounters.set(trialType, tmpCounter);

		mDataFile = new File(NavBackupAgent.DATA_FILE_NAME);
		
		synchronized (NavBackupAgent.sDataLock) {
			RandomAccessFile file;
			try {
				file = new RandomAccessFile(mDataFile, "rw");				
				this.writeDataToFileLocked(file, mBackedupCounters);

			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
		// dataChanged only schedules a later onBackup; nothing is sent here.
		requestBackup();
	}

	public BackedupCounter getBackupedTrialCounter(int trialType) {
		return mBackedupCounters.get(trialType);
	}

	public Vector<BackedupCounter> getComparedBackupedCountersForBackup(
			Vector<BackedupCounter> cachedBackupedCounters,
			Vector<BackedupCounter> fromOldStateCounters) throws IOException {
		Vector<BackedupCounter> mergedCounters = new Vector<BackedupCounter>();
		for (int i = 0; i < cachedBackupedCounters.size(); i++) {
			// Stored data wins only when both its time and its count are strictly greater: cached
			// time 100 count 2 against stored time 200 count 3 keeps the stored one, against
			// stored time 200 count 2 keeps the cached one. The stored vector needs at least as
			// many entries as the cached one.
			if (fromOldStateCounters.get(i).getmTime() > cachedBackupedCounters
					.get(i).getmTime()
					&& fromOldStateCounters.get(i).getmCounter() > cachedBackupedCounters
							.get(i).getmCounter()) {
				mergedCounters.add(fromOldStateCounters.get(i));
			} else {
				mergedCounters.add(cachedBackupedCounters.get(i));
			}
		}

		return mergedCounters;
	}

	public void requestBackup() {
		BackupManager bm = new BackupManager(BrinotorApplication.getAppContext());
		bm.dataChanged();
	}
	
	public boolean isTrialEnabledForFeature(int trialType){
		BackedupCounter counter = getBackupedTrialCounter(trialType);
		// For example a count of 4 allows the trial and a count of 5 does not.
		return counter.ismEnabled() && counter.getmCounter()< MAX_TRIAL_DAYS ;
	}

	public void checkForTrialSession() {
		new CheckDeviceTime().execute();
	}

	private int getDaysFromTrialStart(long start, long now) {
		// Whole days, truncated: 1.5 days (129600000 ms) gives 1; a start after now gives zero or
		// a negative count.
		int days = (int) ((now - start) / 86400000L);
		return days;
	}
	
	private class CheckDeviceTime extends AsyncTask<Void, Void, Void> {
		long currentNetworkTime;

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread because the NTP query blocks on the network.
			currentNetworkTime = getCurrentNetworkTime();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread once the time is known; disabled counters and those already
			// at MAX_TRIAL_DAYS are skipped.
			for (BackedupCounter counter : mBackedupCounters) {
				if (counter.ismEnabled()) {
					if (counter.getmCounter() < MAX_TRIAL_DAYS) {
						// Device clock more than a day behind network time: end the trial
						if (currentNetworkTime - System.currentTimeMillis() > 1000l * 24l * 60l * 60l) {
							// Storing 6, above MAX_TRIAL_DAYS, makes isTrialEnabledForFeature
							// false for this type; the loop then stops, so later counters are not
							// checked in this pass.
							backupTrialCounter(counter.getmTrialType(),
									currentNetworkTime, counter.getmStart(),
									counter.ismEnabled(), 6);
							break;
						} else {
							int days = getDaysFromTrialStart(
									counter.getmStart(), currentNetworkTime);
							// from day MAX_TRIAL_DAYS on the stored count ends the trial
							if (days >= counter.getmCounter()) {
								// Example: start at 0, network time 3.5 days later and stored
								// count 2 give days 3, which is saved. The count only moves up,
								// and only when the network time is later than the last saved
								// check.
								if (currentNetworkTime > counter.getmTime()) {
									counter.setmCounter(days);
									backupTrialCounter(counter.getmTrialType(),
											currentNetworkTime,
											counter.getmStart(),
											counter.ismEnabled(),
											counter.getmCounter());
								}
							}
						}
					}
				}
			}
		}
	}
	
	/*
	 * Falls back to the device time when the NTP query fails
	 */
	public static long getCurrentNetworkTime() {
		NTPUDPClient timeClient = new NTPUDPClient();
		// a lost answer ends in SocketTimeoutException, not in a wait for ever
		timeClient.setDefaultTimeout(TIME_SERVER_TIMEOUT);
		InetAddress inetAddress;
		// Zero marks a failed query; NullPointerException is caught in case the reply carries no
		// message or timestamp.
		long returnTime = 0L;
		try {
			inetAddress = InetAddress.getByName(TIME_SERVER);
			returnTime = timeClient.getTime(inetAddress).getMessage()
					.getTransmitTimeStamp().getTime();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (returnTime == 0) {
			returnTime = System.currentTimeMillis();
		}
		return returnTime;
	}

	@Override
	public void onConnectionActive(int type) {
		// Each new connection repeats the time check so the count follows network time.
		checkForTrialSession();
		
	}

	@Override
	public void onConnectionGone() {
	}
}
