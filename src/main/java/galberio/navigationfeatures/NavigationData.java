package galberio.navigationfeatures;

import java.util.Vector;

import galberio.NavGeoPoint;

/**
 * Navigation along a route: the waypoint the ship is heading to (the target), distances and times
 * to it and to the end of the route, updated at each GPS fix. Points are in mercator metres;
 * distances are great-circle metres, times seconds at the current speed.
 *
 * A target counts as reached when the ship is within ARRIVAL_RADIUS metres of it, or would reach it
 * in less than the proximity time given to the constructor; the next waypoint then becomes the
 * target.
 */
public class NavigationData {

    /** Target status: heading to the target. */
    public static final int STATUS_NAVIGATING = 0;
    /** Target status: the last update reached the target and moved on to the next waypoint. */
    public static final int STATUS_NEW_TARGET = 1;
    /** Target status: no route points to navigate. */
    public static final int STATUS_NO_ROUTE = 2;
    /** Target status: the last waypoint of the route is reached. */
    public static final int STATUS_ARRIVED = 3;

    private static final double EARTH_RADIUS = 6378137.0;
    private static final double ARRIVAL_RADIUS = 50.0;

    private final int mProximityTime;
    private Vector<NavGeoPoint> mPoints = new Vector<NavGeoPoint>();
    private int mTargetIndex = 0;
    private boolean mActiveLeg = false;
    private int mTargetStatus = STATUS_NO_ROUTE;
    private float mShip2ActiveWpDistance;
    private float mShip2ActiveWpTime;
    private float mShip2LastWpDistance;
    private float mShip2LastWpTime;

    public NavigationData() {
        this(60);
    }

    /**
     * proximityTime: seconds; a target closer than this at the current speed counts as reached.
     */
    public NavigationData(int proximityTime) {
        mProximityTime = proximityTime;
    }

    public void setRoutePoints(Vector<NavGeoPoint> points) {
        mPoints = new Vector<NavGeoPoint>(points);
        mTargetStatus = mPoints.isEmpty() ? STATUS_NO_ROUTE : STATUS_NAVIGATING;
        setTargetWPIndex(mTargetIndex, mActiveLeg);
    }

    /**
     * Clamped to the route's points. activeLeg tells that the ship is on the leg ending there.
     */
    public void setTargetWPIndex(int index, boolean activeLeg) {
        if (index >= mPoints.size())
            index = mPoints.size() - 1;
        if (index < 0)
            index = 0;
        mTargetIndex = index;
        mActiveLeg = activeLeg;
    }

    public int getTargetWPIndex() {
        return mTargetIndex;
    }

    public int getTargetStatus() {
        return mTargetStatus;
    }

    /**
     * Targets the end of the leg nearest to position, among the legs ending at index from or
     * later (from 1 skips the start of the route). A one-point route targets that point.
     */
    public void setNearestTargetWP(NavGeoPoint position, float speed, float course, int from) {
        int size = mPoints.size();
        if (size == 0)
            return;
        int best = Math.min(Math.max(from, 0), size - 1);
        double bestDistance = Double.MAX_VALUE;
        for (int i = Math.max(from, 1); i < size; i++) {
            double d = distanceToLeg(position, mPoints.get(i - 1), mPoints.get(i));
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        setTargetWPIndex(best, true);
        update(position, speed);
    }

    /**
     * Updates the target and the distances for a fix. speed is in m/s, course in degrees. Returns
     * false when there is no route to navigate.
     */
    public boolean updateRouteNavigationData(NavGeoPoint position, float speed, float course) {
        if (mPoints.isEmpty()) {
            mTargetStatus = STATUS_NO_ROUTE;
            return false;
        }
        mTargetStatus = STATUS_NAVIGATING;
        if (isReached(position, mPoints.get(mTargetIndex), speed)) {
            if (mTargetIndex == mPoints.size() - 1) {
                mTargetStatus = STATUS_ARRIVED;
            } else {
                mTargetIndex++;
                mActiveLeg = true;
                mTargetStatus = STATUS_NEW_TARGET;
            }
        }
        update(position, speed);
        return true;
    }

    public float getShip2ActiveWpDistance() {
        return mShip2ActiveWpDistance;
    }

    public float getShip2ActiveWpTimeInsecs() {
        return mShip2ActiveWpTime;
    }

    public float getShip2LastWpDistance() {
        return mShip2LastWpDistance;
    }

    public float getShip2LastWpTimeInsecs() {
        return mShip2LastWpTime;
    }

    private boolean isReached(NavGeoPoint position, NavGeoPoint target, float speed) {
        double d = distance(position, target);
        return d < ARRIVAL_RADIUS || (speed > 0 && d / speed < mProximityTime);
    }

    private void update(NavGeoPoint position, float speed) {
        double toTarget = distance(position, mPoints.get(mTargetIndex));
        double toLast = toTarget;
        for (int i = mTargetIndex + 1; i < mPoints.size(); i++)
            toLast += distance(mPoints.get(i - 1), mPoints.get(i));
        mShip2ActiveWpDistance = (float) toTarget;
        mShip2LastWpDistance = (float) toLast;
        mShip2ActiveWpTime = speed > 0 ? (float) (toTarget / speed) : 0;
        mShip2LastWpTime = speed > 0 ? (float) (toLast / speed) : 0;
    }

    /** Great-circle metres between two mercator points. */
    private static double distance(NavGeoPoint a, NavGeoPoint b) {
        double lat1 = latitude(a.getY()), lat2 = latitude(b.getY());
        double dLat = lat2 - lat1;
        double dLon = (b.getX() - a.getX()) / EARTH_RADIUS;
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Latitude in radians of a mercator y. */
    private static double latitude(double y) {
        return 2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2;
    }

    /**
     * Metres from p to the leg a-b: the great-circle distance to the point of the leg nearest to p
     * in mercator metres.
     */
    private static double distanceToLeg(NavGeoPoint p, NavGeoPoint a, NavGeoPoint b) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        NavGeoPoint nearest = new NavGeoPoint((float) (a.getX() + t * dx), (float) (a.getY() + t * dy));
        return distance(p, nearest);
    }
}
