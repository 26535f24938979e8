/*
 * Runs one background loop that fetches the ski resorts near a coordinate and hands them to the
 * listener of the request. addRequest replaces whatever is waiting with the new request and wakes
 * the loop. run waits on the mRequests monitor, takes one request and does the HTTP GET outside
 * the lock, so new requests can be queued meanwhile. doRequest refreshes the shared token when
 * needed, parses the JSON into resort objects, and reports a result, an HTTP status error, a
 * network failure or a parse failure. Each callback is skipped once stopThread has cleared
 * mRunning.
 */
package it.brinotor.myinfo.skiweather;

import android.util.Log;

import it.brinotor.applicationtoken.GetToken;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the snow report server for the ski resorts near a point, one queued request at a time.
 * GET {store}/ski/resorts_near?lat&lng&token answers a JSON array of {"name", "lat", "lng",
 * "stations": [{"name", "altitude", "depth", "fresh"}], "weather": [{"date", "sky", "min", "max",
 * "snow"}]}.
 * Only the newest request waiting counts: a request queued while another waits replaces it.
 */
public class GetWeatherInfoThread extends Thread {

	private static final String TAG = "GetWeatherInfoThread";
	/**
	 * The coordinates are formatted with Locale.US so the decimal separator is a dot whatever the
	 * device language; %f gives six decimals, so 46.5 becomes 46.500000.
	 */
	private static final String RESORTS_URL = "https://store.example/ski/resorts_near?lat=%f&lng=%f&token=%s";
	/**
	 * In milliseconds, and used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Guarded by its own monitor. It holds at most one request, because addRequest clears the list
	 * before adding.
	 */
	private final LinkedList<WeatherRequests> mRequests = new LinkedList<WeatherRequests>();
	/**
	 * Volatile because stopThread writes it from another thread, run writes it on interrupt, and
	 * doRequest reads it before every callback.
	 */
	private volatile boolean mRunning = true;

	public GetWeatherInfoThread() {
		setName("Ski weather thread");
	}

	public void addRequest(WeatherRequests req) {
		synchronized (mRequests) {
			// A waiting request for an older position is dropped unanswered; a request that run
			// has already taken still completes.
			mRequests.clear();
			mRequests.add(req);
			mRequests.notifyAll();
		}
	}

	public void stopThread() {
		mRunning = false;
		// The interrupt breaks the wait() in run, so the loop sees mRunning false without needing
		// a new request.
		interrupt();
	}

	@Override
	public void run() {
		// One client is reused for every request and shut down only when the loop ends.
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		while (mRunning) {
			WeatherRequests req;
			synchronized (mRequests) {
				// The loop re-checks after every wake-up, including spurious ones and the wake-up
				// caused by stopThread.
				while (mRunning && mRequests.isEmpty()) {
					try {
						mRequests.wait();
					} catch (InterruptedException e) {
						// An interrupt is treated as a stop request.
						mRunning = false;
					}
				}
				if (!mRunning) break;
				req = mRequests.poll();
			}
			// Called outside the synchronized block, so addRequest is not held up by the network
			// call.
			doRequest(client, req);
		}
		client.getConnectionManager().shutdown();
		Log.d(TAG, "stopped");
	}

	private void doRequest(HttpClient client, WeatherRequests req) {
		WeatherListener listener = req.getListener();
		if (!GetToken.GETTOKENINSTANCE.isValid()) {
			GetToken.GETTOKENINSTANCE.refreshToken();
		}
		String url = String.format(Locale.US, RESORTS_URL, req.getLatitude(), req.getLongitude(),
				GetToken.GETTOKENINSTANCE.getToken());
		Log.d(TAG, "request: " + url);
		try {
			HttpResponse resp = client.execute(new HttpGet(url));
			// The body is read in full before the status check, which consumes the entity in both
			// branches.
			String body = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				if (listener != null && mRunning) listener.onError("status " + resp.getStatusLine().getStatusCode());
				return;
			}
			// A missing key or wrong type in any resort, station or day throws JSONException and
			// discards the whole answer. An empty array gives an empty vector.
			JSONArray arr = new JSONArray(body);
			Vector<NaviItemAppSkiResort> results = new Vector<NaviItemAppSkiResort>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				NaviItemAppSkiResort resort = new NaviItemAppSkiResort(o.getString("name"), o.getDouble("lat"), o.getDouble("lng"));
				JSONArray stations = o.getJSONArray("stations");
				for (int j = 0; j < stations.length(); j++) {
					JSONObject s = stations.getJSONObject(j);
					resort.skiStations.add(new SkiStationObject(s.getString("name"), s.getInt("altitude"), s.getInt("depth"), s.getInt("fresh")));
				}
				JSONArray days = o.getJSONArray("weather");
				for (int j = 0; j < days.length(); j++) {
					JSONObject w = days.getJSONObject(j);
					resort.weather.add(new SkiWeatherObject(w.getString("date"), w.getString("sky"), w.getInt("min"), w.getInt("max"), w.getInt("snow")));
				}
				results.add(resort);
			}
			// The listener runs on this background thread, not on the UI thread.
			if (listener != null && mRunning) listener.onResultsRetrieved(results);
		} catch (IOException e) {
			Log.e(TAG, "request failed: " + e);
			// IO failures such as timeouts go to onException; a non-200 status or unreadable JSON
			// goes to onError.
			if (listener != null && mRunning) listener.onException(e.toString());
		} catch (JSONException e) {
			Log.e(TAG, "bad answer: " + e);
			if (listener != null && mRunning) listener.onError(e.toString());
		}
	}
}
