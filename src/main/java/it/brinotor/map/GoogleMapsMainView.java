package it.brinotor.map;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.nativelib.NavManager;

/**
 * The main map over a Google map: the Google MapView lies under the chart and follows its centre
 * and scale.
 */
public class GoogleMapsMainView extends NMainView {

    private static final double MPP_AT_ZOOM_0 = 156543.034;

    private final MapView googleMap;
    private int overlayCode = MapOptionsWorker.MapOverlay.NONE.getOverlayCode();

    public GoogleMapsMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        googleMap = new MapView(context, "");
    }

    public void setGoogleOverlay(int code) {
        overlayCode = code;
    }

    /** Shows the Google map under the chart when the Google overlay is chosen, at the chart's centre and scale. */
    public void setGoogle() {
        boolean on = overlayCode == MapOptionsWorker.MapOverlay.GOOGLE.getOverlayCode();
        if (on && googleMap.getParent() == null)
            addView(googleMap, 0);
        else if (!on && googleMap.getParent() != null)
            removeView(googleMap);
        MapInfos extents = getMapInfos();
        if (on && extents != null) {
            Location center = NavManager.mMtoLatLong(new Point(extents.getCenterX(), extents.getCenterY()));
            googleMap.setCenter((int) (center.getLatitude() * 1E6), (int) (center.getLongitude() * 1E6));
            if (extents.metersPerPixel > 0)
                googleMap.setZoom((int) Math.round(Math.log(MPP_AT_ZOOM_0 / extents.metersPerPixel) / Math.log(2)));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (googleMap.getParent() == this)
            googleMap.layout(0, 0, right - left, bottom - top);
    }
}
