/*
 * Wraps a tide station whose predictions come from native methods, so the native library must be
 * loaded before calling them. Daily results are TideSample heights with times, while
 * getWeekTidePrediction returns bare heights; the two event constants pick the low or high row of
 * getDailyEvents.
 */
package it.brinotor.tideAndCurrent;

import it.brinotor.common.NavStation;

import java.util.Calendar;

public class Tide extends NavStation
{
	public final static int LOW_LEVEL_EVENTS = 0;
	public final static int HIGH_LEVEL_EVENTS = 1;

	
	public static class TideSample
	{
		public TideSample( float height, long time )
		{
			this.value = height;
			this.time = time;
		}
		
		public float value;
		public long time;
	}

	public Tide( String id ) throws RuntimeException
	{
		super( id );
	}

	public native float[] getWeekTidePrediction( Calendar startTime );

	public native TideSample[] getDailyPrediction( Calendar startTime );

	// Returns events [][0] low tides [][1] high tides
	public native TideSample[][] getDailyEvents( Calendar startTime );

	@Override
	protected native boolean create( String chart );
}
