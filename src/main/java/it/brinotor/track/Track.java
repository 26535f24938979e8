/*
 * Wraps a native track object: each constructor passes a filename and an int flag to the native
 * create, logs the boolean result and throws RuntimeException when it is false, so a constructed
 * Track always had a successful create; the other native methods then query, extend, save or clear
 * that object.
 */
package it.brinotor.track;

import android.util.Log;

import galberio.NativeObject;

public class Track extends NativeObject implements TrackInterface {
	private final String TAG = "TRACKSERVICE";
	
	/**
	 * Passes 1 as readFromFile, so it behaves like the two-argument constructor called with 1.
	 */
	public Track( String filename )throws RuntimeException{
		boolean result = create(filename, 1);
		Log.i(TAG," " + result );
		
		if( !result )
			throw new RuntimeException( "Impossible to create the native object" );
	}
	
	public Track( String filename , int readFromFile )throws RuntimeException{
		boolean result = create(filename, readFromFile );
		Log.i(TAG," " + result );
		
		if( !result )
			throw new RuntimeException( "Impossible to create the native object" );
	}
	
	public native boolean create( String filename, int readFromFile );
	
	public native TrackSegment[] retrieveTrack();
	public native TrackSegment getCurrentSegment();
	public native Point3D[][][] getPointsInsideRect( Point3D p1, Point3D p2 , long millisec_from_last_update  );
	public native void insertPoint( TrackPoint trackPoint , boolean newSegment );
	public native void refreshData();
	public native boolean saveTrack();
	public native boolean saveTrackAs( String filename );
	public native void clear();
	
	public native int getSegmentCount();
	public native int getPointCount();	
	public native String getFilename();
	public native long getElapsedTime();
	public native TrackPoint[] getFirstAndLast();
	public native void free();
	
}
