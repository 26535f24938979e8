package it.brinotor.net;

/**
 * Tells whether the device has a working network connection.
 */
public interface IConnectionManager {

	public boolean isActiveNetworkConnected();
}
