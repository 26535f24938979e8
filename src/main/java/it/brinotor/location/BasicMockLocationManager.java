package it.brinotor.location;

import android.location.Location;
import android.location.LocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * ILocationManager for tests: GPS is always on and the position is the one set with
 * setLocation, which is sent to the listeners at once. Subclasses (with a public no-arg
 * constructor) may be passed to BrinotorApplication.initMockLocationManager.
 */
public class BasicMockLocationManager implements ILocationManager {

	private final List<LocationListener> mListeners = new ArrayList<LocationListener>();
	private Location mLocation;

	public BasicMockLocationManager() {
	}

	public void setLocation(double latitude, double longitude) {
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		setLocation(location);
	}

	public void setLocation(Location location) {
		List<LocationListener> listeners;
		synchronized (this) {
			mLocation = location;
			listeners = new ArrayList<LocationListener>(mListeners);
		}
		for (LocationListener l : listeners) l.onLocationChanged(location);
	}

	@Override
	public boolean isGpsEnabled() {
		return true;
	}

	@Override
	public synchronized Location getLastLocation() {
		return mLocation;
	}

	@Override
	public synchronized void addListener(LocationListener listener) {
		if (!mListeners.contains(listener)) mListeners.add(listener);
	}

	@Override
	public synchronized void removeListener(LocationListener listener) {
		mListeners.remove(listener);
	}
}
