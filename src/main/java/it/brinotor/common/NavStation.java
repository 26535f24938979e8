/*
 * Wraps a native object built from a file path and answers sun, moon and name queries against it.
 * The constructor calls the native create and throws if it returns false, so an instance exists
 * only after native setup succeeded; free releases that native state. The instance methods use the
 * object's own data. The static overloads take integer latitude and longitude and need no
 * instance. The MOON_ constants name the integer phase codes -1 through 7.
 */
package it.brinotor.common;

import galberio.NativeObject;

import java.util.Calendar;

public class NavStation extends NativeObject {
	public static final int MOON_ERROR = -1;
	public static final int MOON_NEW = 0;
	public static final int MOON_WAXING_CRESCENT = 1;
	public static final int MOON_FIRST_QUARTER = 2;
	public static final int MOON_WAXING_GIBBOUS = 3;
	public static final int MOON_FULL = 4;
	public static final int MOON_WANING_GIBBOUS = 5;
	public static final int MOON_LAST_QUARTER = 6;
	public static final int MOON_WANING_CRESCENT = 7;

	/**
	 * Plain holder pairing a rise time with a set time; both fields are public and mutable.
	 */
	public static final class RiseAndSet {
		public Calendar riseTime;
		public Calendar setTime;
		public RiseAndSet(final Calendar riseTime, final Calendar setTime) {
			this.riseTime = riseTime;
			this.setTime = setTime;
		}
	}

	public NavStation(final String priFile) throws RuntimeException {
		if(!this.create(priFile)) throw new RuntimeException("Can't initialize NavStation");
	}
	/**
	 * Returns false when native setup from priFile fails, which the constructor turns into an
	 * exception.
	 */
	protected native boolean create(final String priFile);
	@Override
	public native void free();

	public native RiseAndSet getMoonsetAndMoonrise(final Calendar time);
	public native RiseAndSet getSunsetAndSunrise(final Calendar time);

	public static native RiseAndSet getMoonsetAndMoonrise(final int lat, final int lon, final Calendar time);
	public static native RiseAndSet getSunsetAndSunrise(final int lat, final int lon, final Calendar time);

	public static native int getMoonPhase(final Calendar time);	

	public native String getStationName();
}
