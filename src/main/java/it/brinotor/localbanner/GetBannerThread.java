/*
 * Runs a looper thread that turns requests into HTTP calls to the banner server, one at a time.
 * The caller starts the thread and calls waitReady, then posts requests through getRequest,
 * putRequest or deleteRequest. Each request is queued as a Message and run in handleMessage
 * through execute, which sends the cookies held in the shared mCookieStore and writes them to disk
 * afterwards. Only a GET result goes back out, through answer to the listener, and it arrives on
 * this thread rather than the caller's.
 */
package it.brinotor.localbanner;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looper thread that talks to the banner server: asks for the banner of the moment (GETBANNER),
 * tells that its "more info" was opened (GETMOREINFO, a PUT) or that it was closed (CANCEL, a
 * DELETE). The server's cookies go with every request and are saved to
 * LocalBannerConstants.SerializeFile after each one.
 */
public class GetBannerThread extends Thread {

	private static final String TAG = GetBannerThread.class.getSimpleName();
	/**
	 * Milliseconds, used in execute both for connecting and for waiting on socket reads.
	 */
	private static final int TIMEOUT = 10000;

	private final LocalBannerListenerInterface mListener;
	private final BasicCookieStore mCookieStore;
	/**
	 * Guards the creation of mHandler, so that waitReady sees it once run has published it.
	 */
	private final Object mReadyLock = new Object();
	/**
	 * Null until run creates it, so getRequest, putRequest, deleteRequest and quit throw
	 * NullPointerException if they are called before waitReady has returned.
	 */
	private Handler mHandler;

	public GetBannerThread(LocalBannerListenerInterface listener, BasicCookieStore cookieStore) {
		super(TAG);
		mListener = listener;
		mCookieStore = cookieStore;
	}

	@Override
	public void run() {
		// Must come before new Handler(), which binds to the looper of the thread it is created
		// on.
		Looper.prepare();
		synchronized (mReadyLock) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case LocalBannerConstants.GETBANNER:
						// A null location builds the URL with getBannerUrl(null, null).
						Location l = (Location) msg.obj;
						String url = (l != null)
								? LocalBannerConstants.getBannerUrl(String.valueOf(l.getLatitude()), String.valueOf(l.getLongitude()))
								: LocalBannerConstants.getBannerUrl(null, null);
						// answer runs even when execute returns null, so a network failure or a
						// non-200 status reaches the listener as onNoBannerEvent.
						answer(execute(new HttpGet(url)));
						break;
					case LocalBannerConstants.GETMOREINFO:
						// The results of the PUT and the DELETE are dropped, and the listener is
						// not told.
						execute(new HttpPut(LocalBannerConstants.getPostOrDeleteUrl((String) msg.obj)));
						break;
					case LocalBannerConstants.CANCEL:
						execute(new HttpDelete(LocalBannerConstants.getPostOrDeleteUrl((String) msg.obj)));
						break;
					case LocalBannerConstants.QUIT:
						// The queue is first in, first out, so requests posted before QUIT are
						// handled first; then loop returns and the thread ends.
						Looper.myLooper().quit();
						break;
					}
				}
			};
			// Wakes any caller blocked in waitReady.
			mReadyLock.notifyAll();
		}
		Looper.loop();
	}

	/** Blocks until the thread takes requests. */
	public void waitReady() {
		synchronized (mReadyLock) {
			while (mHandler == null) {
				try {
					mReadyLock.wait();
				} catch (InterruptedException e) {
					// On interrupt it returns at once, possibly with mHandler still null.
					return;
				}
			}
		}
	}

	/** Asks for a banner; l (may be null) gives the server the user's position. */
	public void getRequest(Location l) {
		mHandler.obtainMessage(LocalBannerConstants.GETBANNER, l).sendToTarget();
	}

	public void putRequest(String id) {
		mHandler.obtainMessage(LocalBannerConstants.GETMOREINFO, id).sendToTarget();
	}

	public void deleteRequest(String id) {
		mHandler.obtainMessage(LocalBannerConstants.CANCEL, id).sendToTarget();
	}

	public void quit() {
		mHandler.sendEmptyMessage(LocalBannerConstants.QUIT);
	}

	/** The answer to a GET: a banner (a JSON object), or no banner. */
	private void answer(String body) {
		// Stays NOBANNER when the body is null, empty or not a JSON object.
		short kind = LocalBannerConstants.NOBANNER;
		JSONObject banner = null;
		if (body != null && body.length() > 0) {
			try {
				banner = new JSONObject(body);
				kind = LocalBannerConstants.BANNER;
			} catch (JSONException e) {
				Log.w(TAG, "not a banner: " + body);
			}
		}
		if (kind == LocalBannerConstants.BANNER)
			mListener.onBannerEvent(banner);
		else
			mListener.onNoBannerEvent();
	}

	/** Sends the request; the body of a 200 answer, else null. */
	private String execute(HttpUriRequest request) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		// Cookies from earlier answers go with this request, and new ones are added to the same
		// store.
		client.setCookieStore(mCookieStore);
		String body = null;
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			Log.i(TAG, request.getMethod() + " " + request.getURI() + " -> " + status);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream in = entity.getContent();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[LocalBannerConstants.BUFFER_LEN];
				int n;
				// The whole entity is read whatever the status, but the text is kept only for a
				// 200, so any other status returns null.
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				in.close();
				if (status == 200)
					body = out.toString("UTF-8");
			}
			// Reached only when the request succeeded; a failure while writing the file is caught
			// below like a network error.
			saveCookieStore();
		} catch (IOException e) {
			Log.w(TAG, request.getURI() + ": " + e);
		} finally {
			// Each request uses its own client, and it is shut down here on success and on failure
			// alike.
			client.getConnectionManager().shutdown();
		}
		return body;
	}

	/** The cookies, as GetBanner.restoreCookieStore reads them back. */
	private void saveCookieStore() throws IOException {
		// Each cookie is copied field by field (name, value, domain, path, version, expiry) into a
		// StoreCookie.
		LinkedList<GetBanner.StoreCookie> list = new LinkedList<GetBanner.StoreCookie>();
		List<Cookie> cookies = mCookieStore.getCookies();
		for (Cookie c : cookies)
			list.add(new GetBanner.StoreCookie(c.getName(), c.getValue(), c.getDomain(), c.getPath(), c.getVersion(), c.getExpiryDate()));
		// Opening the file this way replaces its old contents, so it holds only the latest list.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(LocalBannerConstants.SerializeFile));
		try {
			out.writeObject(list);
		} finally {
			out.close();
		}
	}
}
