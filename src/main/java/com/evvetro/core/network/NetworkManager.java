/*
 * Runs requests on a pool of two daemon threads, one NetworkWorker per request, and lends the
 * workers a single HttpClient that is built on first use. execute only queues the worker. The
 * worker thread calls getHttpClient, so a subclass's createHttpClient runs lazily, once, on a pool
 * thread.
 */
package com.evvetro.core.network;

import com.evvetro.core.internal.CoreActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs the NetworkRequests of the activities, each in a NetworkWorker on a background thread,
 * with one shared HttpClient. Subclasses may give their own client (createHttpClient).
 */
public class NetworkManager {

	/**
	 * Read by NetworkWorker, which stops after a failed attempt once the request's retry count
	 * reaches this. A count starting at 0 gives three attempts in all: it fails at 0, fails at 1,
	 * then fails at 2 and breaks.
	 */
	public static final int MAX_RETRIES = 2;
	private static final int TIMEOUT_MS = 20000;
	private static final int THREADS = 2;

	private final ExecutorService executor;
	private HttpClient httpClient;

	public NetworkManager() {
		// With two threads, a third queued request waits until one of these finishes. Daemon
		// threads do not keep the process's VM alive.
		executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "NetworkWorker");
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * Queues the request; the response goes to activity.onResponse on the UI thread.
	 */
	public void execute(CoreActivity activity, NetworkRequest req) {
		executor.execute(new NetworkWorker(this, activity, req));
	}

	/**
	 * Synchronized because both pool threads can call this at once; without it, each could build a
	 * client of its own.
	 */
	public synchronized HttpClient getHttpClient() {
		if (httpClient == null) httpClient = createHttpClient();
		return httpClient;
	}

	protected HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread safe connection manager lets both workers use the one client at the same
		// time. Timeouts are 20 s both for connecting and for each read.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}
}
