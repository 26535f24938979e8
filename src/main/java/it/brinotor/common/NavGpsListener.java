package it.brinotor.common;

import android.location.Location;

/**
 * Told by NLocationManager about the GPS: switched on or off, and each new fix.
 */
public interface NavGpsListener {

	void gpsEnabled();

	void gpsDisabled();

	void gpsUpdated(Location location);
}
