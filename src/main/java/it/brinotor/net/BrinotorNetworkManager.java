package it.brinotor.net;

import com.evvetro.core.network.NetworkManager;

import org.apache.http.client.HttpClient;

/**
 * The app's NetworkManager: its requests go through the CustomSSLClient, which accepts the
 * server's self-signed https certificate.
 */
public class BrinotorNetworkManager extends NetworkManager {

	public BrinotorNetworkManager() {
		super();
	}

	@Override
	protected HttpClient createHttpClient() {
		return new CustomSSLClient().sslClient();
	}
}
