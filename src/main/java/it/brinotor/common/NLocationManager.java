package it.brinotor.common;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import it.brinotor.BrinotorApplication;
import it.brinotor.location.ILocationManager;
import it.brinotor.nativelib.NavManager;

/**
 * The GPS as the map sees it: fed by the app's location manager, it keeps the last fix (also as a
 * point in mercator metres) and passes GPS events on to one NavGpsListener (the map overlay). It
 * also holds whether the map follows the GPS (auto centre). getInstance throws until init has
 * been called.
 */
public class NLocationManager implements LocationListener {

	private static final String TAG = "NLocationManager";
	private static NLocationManager instance;

	private final ILocationManager mSource;
	private NavGpsListener mListener;
	private boolean mAutoCenter = false;
	private boolean mFirstFixReceived = false;
	private Location mLastLocation;
	private final Point mLastPoint = new Point(0, 0);

	/**
	 * Creates the manager the first time; listener (null for none) replaces the previous one.
	 */
	public static synchronized void init(Context context, NavGpsListener listener) {
		if (instance == null)
			instance = new NLocationManager(BrinotorApplication.getLocationManager());
		instance.mListener = listener;
	}

	public static synchronized NLocationManager getInstance() {
		if (instance == null)
			throw new IllegalStateException("NLocationManager not initialized");
		return instance;
	}

	private NLocationManager(ILocationManager source) {
		mSource = source;
		Location last = source.getLastLocation();
		if (last != null)
			setLastLocation(last);
		source.addListener(this);
	}

	public boolean isEnabled() {
		return mSource.isGpsEnabled();
	}

	public boolean isAutoCenter() {
		return mAutoCenter;
	}

	public void setAutoCenter(boolean autoCenter) {
		mAutoCenter = autoCenter;
	}

	/**
	 * Whether a fix arrived since the manager was created.
	 */
	public boolean getFirstFixReceived() {
		return mFirstFixReceived;
	}

	/**
	 * The last fix; null when there has been none.
	 */
	public Location getLastGpsLocation() {
		return mLastLocation;
	}

	/**
	 * The last fix in mercator metres; (0, 0) when there has been none.
	 */
	public synchronized Point getLastGpsPoint() {
		return new Point(mLastPoint);
	}

	private synchronized void setLastLocation(Location location) {
		mLastLocation = location;
		NavManager.latLongToMm(location, mLastPoint);
	}

	@Override
	public void onLocationChanged(Location location) {
		setLastLocation(location);
		mFirstFixReceived = true;
		if (mListener != null)
			mListener.gpsUpdated(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG, "provider enabled: " + provider);
		if (mListener != null && LocationManager.GPS_PROVIDER.equals(provider))
			mListener.gpsEnabled();
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG, "provider disabled: " + provider);
		if (mListener != null && LocationManager.GPS_PROVIDER.equals(provider))
			mListener.gpsDisabled();
	}
}
