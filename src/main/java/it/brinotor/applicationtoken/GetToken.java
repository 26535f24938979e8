/*
 * Keeps one application token per process in an enum singleton, with its expiry in wall-clock
 * milliseconds. refreshToken sends the device, application and version to the server as query
 * parameters and, on a 200 answer, stores the token and its expiry. The listener overload runs the
 * same request on a new thread. Every access to the state is synchronized on the instance, so a
 * refresh blocks getToken and isValid until the request ends or times out.
 */
package it.brinotor.applicationtoken;

import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * The application token the store server hands out for this device. GET /token answers
 * {"token": "...", "expires_in": seconds}; the token is "" while there is none.
 */
public enum GetToken {
    GETTOKENINSTANCE;

    private static final String TAG = "GetToken";
    private static final String TOKEN_URL = "https://store.example" + "/token";
    /**
     * In milliseconds, used both for connecting and for the socket read timeout.
     */
    private static final int TIMEOUT = 7000;

    private String mToken = "";
    private long mExpiresAt = 0;

    public synchronized String getToken() {
        return mToken;
    }

    public synchronized boolean isValid() {
        // Valid only while the token is non-empty and its expiry is still ahead; invalidateToken
        // makes both checks fail.
        return mToken.length() > 0 && System.currentTimeMillis() < mExpiresAt;
    }

    public synchronized void invalidateToken() {
        mToken = "";
        mExpiresAt = 0;
    }

    /**
     * Asks the server for a new token, on the calling thread. Returns whether one was received.
     */
    public synchronized boolean refreshToken() {
        try {
            String url = TOKEN_URL + "?device_id=" + URLEncoder.encode(ApplicationCommonCostants.getDeviceId(), "UTF-8")
                    + "&app=" + URLEncoder.encode(BrinotorApplication.getAppConfig().getServerApplicationName(), "UTF-8")
                    + "&version=" + URLEncoder.encode(BrinotorApplication.APP_VERSION, "UTF-8");
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
            HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
            HttpResponse response = client.execute(new HttpGet(url));
            String body = EntityUtils.toString(response.getEntity());
            // Any status other than 200 returns false and keeps the old token.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.e(TAG, "token refused: " + response.getStatusLine());
                return false;
            }
            JSONObject json = new JSONObject(body);
            mToken = json.getString("token");
            // expires_in is in seconds; e.g. 3600 puts the expiry 3,600,000 ms after now.
            mExpiresAt = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "token request failed: " + e);
            return false;
        }
    }

    /**
     * Asks for a new token on a thread of its own, then tells the listener.
     */
    public void refreshToken(final GetTokenInterface listener) {
        new Thread(new Runnable() {
            public void run() {
                // The listener is called on this background thread, not on the UI thread.
                if (refreshToken())
                    listener.onGetTokenSucceed();
                else
                    listener.onGetTokenError();
            }
        }).start();
    }
}
