package it.brinotor.map;

import galberio.NavGeoPoint;

import it.brinotor.nativelib.NavManager;

/**
 * The pin-to-pin route: the first and the second point dropped on the map, and the length of the
 * line between them once both are set (state ROUTE).
 */
public class RouteManager {

    public static final int WAITING_FIRST = 1;
    public static final int WAITING_SECOND = 3;
    public static final int ROUTE = 5;

    public interface RouteManagerListener {
        void onRouteStart();
        void onFirstSelected();
    }

    private static RouteManager instance;

    private NavGeoPoint first;
    private NavGeoPoint second;
    private boolean secondSelectable = true;
    private float routeLength;
    private RouteManagerListener mListener = new RouteManagerListener() {
        public void onRouteStart() {
        }

        public void onFirstSelected() {
        }
    };

    public static synchronized RouteManager getInstance() {
        if (instance == null)
            instance = new RouteManager();
        return instance;
    }

    public RouteManagerListener getmListener() {
        return mListener;
    }

    public void setListener(RouteManagerListener listener) {
        mListener = listener;
    }

    /** A null point clears the first point (and with it the route). */
    public void setFirstPoint(NavGeoPoint point, NOverlayView overlay) {
        first = point;
        if (point != null && overlay != null)
            overlay.setRoutePin1(point);
        updateRoute();
    }

    /** A null point clears the second point. */
    public void setSecondPoint(NavGeoPoint point, NOverlayView overlay) {
        second = point;
        if (point != null && overlay != null)
            overlay.setRoutePin2(point);
        updateRoute();
    }

    /** The first point when none is set, else the second one (if it may be chosen). */
    public void setNextPoint(NavGeoPoint point, NOverlayView overlay) {
        if (first == null) {
            setFirstPoint(point, overlay);
            mListener.onFirstSelected();
        } else if (secondSelectable) {
            setSecondPoint(point, overlay);
        }
    }

    public void setSecondPointSelectable(boolean selectable) {
        secondSelectable = selectable;
    }

    public int getCurrentState() {
        if (first == null)
            return WAITING_FIRST;
        return second == null ? WAITING_SECOND : ROUTE;
    }

    /** Metres between the two points, 0 until both are set. */
    public float getRouteLength() {
        return routeLength;
    }

    private void updateRoute() {
        routeLength = first != null && second != null
                ? NavManager.syncGetDistance((int) first.getX(), (int) first.getY(), (int) second.getX(), (int) second.getY())
                : 0;
    }
}
