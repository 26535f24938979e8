/*
 * Stand-in for the Google Maps Android API v1 add-on's MapView, which can't be had here: a plain
 * view that fetches no tiles. It keeps its centre and zoom level and draws a plain land colour.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

public class MapView extends View {

    private int centerLatE6;
    private int centerLonE6;
    private int zoom = 1;

    public MapView(Context context, String apiKey) {
        super(context);
    }

    public void setCenter(int latE6, int lonE6) {
        centerLatE6 = latE6;
        centerLonE6 = lonE6;
        invalidate();
    }

    public int getCenterLatitudeE6() {
        return centerLatE6;
    }

    public int getCenterLongitudeE6() {
        return centerLonE6;
    }

    public void setZoom(int level) {
        zoom = Math.max(1, Math.min(21, level));
        invalidate();
    }

    public int getZoomLevel() {
        return zoom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE0, 0xD0));
    }
}
