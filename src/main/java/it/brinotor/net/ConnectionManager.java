/*
 * Answers connectivity checks from the system ConnectivityManager, which is looked up once in the
 * constructor and queried on every call.
 */
package it.brinotor.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * IConnectionManager of the device, from its ConnectivityManager.
 */
public class ConnectionManager implements IConnectionManager {

	private final ConnectivityManager connectivityManager;

	public ConnectionManager(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public boolean isActiveNetworkConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which is reported as not
		// connected.
		return info != null && info.isConnected();
	}
}
