package it.brinotor.net;

/**
 * IConnectionManager for tests: the network is always connected.
 */
public class MockConnectionManager implements IConnectionManager {

	@Override
	public boolean isActiveNetworkConnected() {
		return true;
	}
}
