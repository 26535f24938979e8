/*
 * Stand-in for the Google Maps Android API v1 add-on (com.google.android.maps), which can't be had
 * here: only the members the app calls. An activity that hosts MapViews.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** The add-on's configuration; the app clears it by reflection when it frees the maps memory. */
    private Object mConfig;

    protected abstract boolean isRouteDisplayed();
}
