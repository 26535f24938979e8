/*
 * Wraps a native navigation station. The constructor asks native code to create the station and
 * throws if it can't. Queries then return sun and moon rise/set times and the moon phase for a
 * given day. Static variants take integer latitude and longitude instead of a station.
 */
package it.brinotor.nativelib;

import java.util.Calendar;

import galberio.NativeObject;

public class NavStation extends NativeObject {

	public final static int MOON_NEW = 0;
	public final static int MOON_WAXING_CRESCENT = 1;
	public final static int MOON_FIRST_QUARTER = 2;
	public final static int MOON_WAXING_GIBBOUS = 3;
	public final static int MOON_FULL = 4;
	public final static int MOON_WANING_GIBBOUS = 5;
	public final static int MOON_LAST_QUARTER = 6;
	public final static int MOON_WANING_CRESCENT = 7;
	public final static int MOON_ERROR = -1;
	
	/**
	 * The constructor calls this, and a false result makes it throw. A subclass that overrides it,
	 * such as Tide, has its own version run instead.
	 */
	protected native boolean create(String stationName);
	
	public NavStation(String stationId) throws RuntimeException {		
		if (!create(stationId)) {
			throw new RuntimeException("Can't initialize NavStation");
		}
	} 
			
	@Override
	protected native void free();			

	public native String getStationName();
	
	final public static class RiseAndSet {
		public Calendar riseTime, setTime;
		public RiseAndSet(Calendar rise, Calendar set) {
			riseTime = rise;
			setTime = set;
		}
	};
	
	public native RiseAndSet getSunsetAndSunrise(Calendar day);

	public native RiseAndSet getMoonsetAndMoonrise(Calendar day);
	
	public static native RiseAndSet getSunsetAndSunrise(int lati, int longi, Calendar day);

	public static native RiseAndSet getMoonsetAndMoonrise(int lati, int longi, Calendar day);
	
	public static native int getMoonPhase(Calendar day);		
}
