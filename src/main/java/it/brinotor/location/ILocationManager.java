package it.brinotor.location;

import android.location.Location;
import android.location.LocationListener;

/**
 * Source of the GPS position of the app: the last known fix, and position updates sent to the
 * registered listeners.
 */
public interface ILocationManager {

	public boolean isGpsEnabled();

	public Location getLastLocation();

	public void addListener(LocationListener listener);

	public void removeListener(LocationListener listener);
}
