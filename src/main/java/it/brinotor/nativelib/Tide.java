/*
 * Gives tide predictions for a station. It reuses NavStation's construction but supplies its own
 * native create. It then returns daily samples, a week of levels as bare floats, and per-day
 * events as a two-level sample array.
 */
package it.brinotor.nativelib;

import java.util.Calendar;

public class Tide extends NavStation {
	public final static int LOW_LEVEL_EVENTS = 0;
	public final static int HIGH_LEVEL_EVENTS = 1;
    public static class TideSample {
    	public float value;
    	public long time;
    	public TideSample(float val, long tim) {
    		value = val;
    		time = tim;
    	}
    };
	@Override
	protected native boolean create(String stationName);
	public Tide(String stationId) throws RuntimeException {
		super(stationId);
	}
	public native TideSample[] getDailyPrediction(Calendar day);
	public native float[] getWeekTidePrediction(Calendar day);
	public native TideSample[][] getDailyEvents(Calendar day);
}
