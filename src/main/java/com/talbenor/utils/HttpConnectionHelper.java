/*
 * Wraps a DefaultHttpClient over a ThreadSafeClientConnManager. Each newIstance call builds a
 * separate client with its own pool and limits. close shuts that pool down. DownloaderThread makes
 * one helper per run and closes it in finally.
 */
package com.talbenor.utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An http client for the downloads (in the manner of AndroidHttpClient): a thread safe pool of
 * connections, 15 s timeouts, to be closed when done.
 */
public class HttpConnectionHelper {

	/**
	 * 15 000 ms, used both for connecting and for waiting for data.
	 */
	private static final int TIMEOUT = 15000;

	private final DefaultHttpClient mClient;

	private HttpConnectionHelper(int connections) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		// The total limit and the per-route limit are both connections, so every connection may go
		// to one host; newIstance() allows two requests at once.
		ConnManagerParams.setMaxTotalConnections(params, connections);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(connections));
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// Registers http on port 80 and https on 443 only.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
		mClient = new DefaultHttpClient(manager, params);
	}

	public static HttpConnectionHelper newIstance() {
		// Two connections by default.
		return new HttpConnectionHelper(2);
	}

	/** A client for up to connections requests at the same time. */
	public static HttpConnectionHelper newIstance(int connections) {
		return new HttpConnectionHelper(connections);
	}

	/** Failed requests are sent again, up to 3 times. */
	public void setHttpRequestRetryHandler() {
		// The true flag retries a request even after it was sent. Without this call, the client
		// keeps its default retry handler.
		mClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public HttpParams getParams() {
		return mClient.getParams();
	}

	public void close() {
		// Shuts down the pool and closes its connections.
		mClient.getConnectionManager().shutdown();
	}
}
