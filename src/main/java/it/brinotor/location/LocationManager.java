/*
 * Wraps the system location service behind ILocationManager. A single internal listener,
 * mGpsListener, is registered with the system when the first app listener is added and removed
 * when the last one goes. Its callbacks arrive on the main looper; each fix is cached in
 * mLastLocation and then passed on to a copy of the listener list.
 */
package it.brinotor.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * ILocationManager of the device: GPS updates from android.location.LocationManager, requested
 * while at least one listener is registered and passed on to every listener.
 */
public class LocationManager implements ILocationManager {

	private static final String TAG = LocationManager.class.getSimpleName();
	/**
	 * Asks for updates at most once a second, whatever the distance moved.
	 */
	private static final long MIN_TIME_MS = 1000;
	private static final float MIN_DISTANCE_M = 0;

	private final android.location.LocationManager mLocationManager;
	private final List<LocationListener> mListeners = new ArrayList<LocationListener>();
	private Location mLastLocation;

	private final LocationListener mGpsListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mLastLocation = location;
			// Loops over a snapshot, so a listener may add or remove listeners during the
			// callback.
			for (LocationListener l : listeners()) l.onLocationChanged(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			for (LocationListener l : listeners()) l.onStatusChanged(provider, status, extras);
		}

		public void onProviderEnabled(String provider) {
			for (LocationListener l : listeners()) l.onProviderEnabled(provider);
		}

		public void onProviderDisabled(String provider) {
			for (LocationListener l : listeners()) l.onProviderDisabled(provider);
		}
	};

	public LocationManager(Context context) {
		mLocationManager = (android.location.LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public boolean isGpsEnabled() {
		return mLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
	}

	@Override
	public Location getLastLocation() {
		// A fix cached from updates comes first; otherwise it falls back to the system's last
		// known GPS fix, which may be null.
		if (mLastLocation == null) {
			mLastLocation = mLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
		}
		return mLastLocation;
	}

	@Override
	public synchronized void addListener(LocationListener listener) {
		// A duplicate is ignored, so a single removeListener always unregisters it.
		if (mListeners.contains(listener)) return;
		mListeners.add(listener);
		// A size of 1 means this is the first listener, so GPS updates start now.
		if (mListeners.size() == 1) {
			Log.d(TAG, "Starting GPS updates");
			mLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER,
					MIN_TIME_MS, MIN_DISTANCE_M, mGpsListener, Looper.getMainLooper());
		}
	}

	@Override
	public synchronized void removeListener(LocationListener listener) {
		// Removing a listener that was never added returns false and leaves the updates running.
		if (mListeners.remove(listener) && mListeners.isEmpty()) {
			Log.d(TAG, "Stopping GPS updates");
			mLocationManager.removeUpdates(mGpsListener);
		}
	}

	private synchronized List<LocationListener> listeners() {
		return new ArrayList<LocationListener>(mListeners);
	}
}
