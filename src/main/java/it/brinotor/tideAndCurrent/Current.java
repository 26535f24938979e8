/*
 * Wraps a current-prediction station whose predictions all come from native methods, so the native
 * library providing them must be loaded before they are called. Results arrive as CurrentSample
 * values, each holding a speed, a direction and a time, and daily events come grouped by flood,
 * ebb and slack.
 */
package it.brinotor.tideAndCurrent;

import it.brinotor.common.NavStation;

import java.util.Calendar;

public class Current extends NavStation
{
	public final static int FLOOD_EVENTS = 0;
	public final static int EBB_EVENTS = 1;
	public final static int SLACK_EVENTS = 2;

	public static final class CurrentSample
	{
		/**
		 * Speed is taken in knots; the units of direction and time are set by the native code that
		 * fills these.
		 */
		public CurrentSample( double speed_knots, double direction, long time )
		{
			this.speed = speed_knots;
			this.direction = direction;
			this.time = time;
		}
		
		public double speed;
		public double direction;
		public long time;
	}
	
	public Current( String id ) throws RuntimeException
	{
		super(id);
	}

	public native CurrentSample[] getWeekCurrentPrediction( Calendar startTime );

	public native CurrentSample[] getDailyPrediction( Calendar startTime );

	// Returns events [][0] flood current [][1] ebb current [][2] slack
	public native CurrentSample[][] getDailyEvents( Calendar startTime );

	@Override
	protected native boolean create( String chart );
}
