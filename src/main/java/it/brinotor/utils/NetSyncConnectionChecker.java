package it.brinotor.utils;

import it.brinotor.BrinotorApplication;
import it.brinotor.net.ConnectionManager;
import it.brinotor.net.IConnectionManager;

/**
 * Checks, on the calling thread, whether the network can be used now: asks the app's
 * connection manager (the device's ConnectivityManager when none is set yet).
 */
public class NetSyncConnectionChecker {

	public boolean isConnectionAvailable() {
		IConnectionManager cm = BrinotorApplication.getConnectionManager();
		if (cm == null) cm = new ConnectionManager(BrinotorApplication.getAppContext());
		return cm.isActiveNetworkConnected();
	}
}
