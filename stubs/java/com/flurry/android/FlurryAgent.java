/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which can't be had here:
 * only the members the app calls. It sends nothing; sessions and events go to the log (tag
 * "FlurryAgent"), so they can be read there.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean sLogEnabled;
    private static String sSessionKey;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setUseHttps(boolean useHttps) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static int getAgentVersion() {
        return 0;
    }

    public static void onStartSession(Context context, String apiKey) {
        sSessionKey = apiKey;
        Log.i(TAG, "session start " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end " + sSessionKey);
        sSessionKey = null;
    }

    public static void logEvent(String event) {
        log("event " + event);
    }

    public static void logEvent(String event, boolean timed) {
        log("event " + event + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String event, Map<String, String> params) {
        log("event " + event + " " + params);
    }

    public static void endTimedEvent(String event) {
        log("end " + event);
    }

    public static void onError(String errorId, String message, String errorClass) {
        log("error " + errorId + " " + message + " " + errorClass);
    }

    private static void log(String line) {
        if (sLogEnabled)
            Log.i(TAG, line);
    }
}
