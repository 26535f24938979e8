/*
 * Holds one trial counter record: its type, the last checked time, the trial start, an enabled
 * flag and a day count, as plain fields that the manager serializes in that order.
 */
package it.brinotor.backup;

public class BackedupCounter {
	
	public class BACKUP_COUNTER_TYPE {
		public static final int ADVANCED_MAP_OPTIONS = 0;
	}

	private int mTrialType;
 
	private Long mTime;
	private Long mStart;
	private int mCounter;
	private boolean mEnabled;

	/**
	 * Number of records read and written per file or stream; each record takes 25 bytes (int,
	 * long, long, boolean, int).
	 */
	public static final int BACKUPED_FEAUTERS_COUNT = 1;

    public BackedupCounter(int type) {
    	mTrialType = type;
    	mTime = 0L;
    	mStart = 0L;
    	mCounter = 0;
    	mEnabled=  false;
    }

	public BackedupCounter(int type, long time, long start,
			boolean enabled, int counter) {
    	mTrialType = type;
    	mTime = time;
    	mCounter = counter;
    	// A zero start means none was recorded, so the trial starts at the given time: start 0 and
    	// time 1000 give start 1000.
    	mStart = start == 0? time : start;
    	mEnabled = enabled;

		}

	public int getmTrialType() {
		return mTrialType;
	}

	public void setmTrialType(int mFeatureType) {
		this.mTrialType = mFeatureType;
	}

	public int getmCounter() {
		return mCounter;
	}

	public void setmCounter(int mCounter) {
		this.mCounter = mCounter;
	}

	public boolean ismEnabled() {
		return mEnabled;
	}

	public void setmEnabled(boolean mEnabled) {
		this.mEnabled = mEnabled;
	}

	public Long getmTime() {
		return mTime;
	}

	public void setmTime(Long mTime) {
		this.mTime = mTime;
	}

	public Long getmStart() {
		return mStart;
	}

	public void setmStart(Long mStart) {
		this.mStart = mStart;
	}

}
