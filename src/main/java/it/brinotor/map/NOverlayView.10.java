package it.brinotor.map;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.talbenor.utils.Pair;
import com.talbenor.widget.Baloon;
import com.talbenor.widget.BaloonBase;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.Route;
import it.brinotor.common.WayPoint;
import it.brinotor.geoViews.GeoItemsView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.nativelib.NavManager;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.resources.R;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;

/**
 * Overlay laid over the map that holds pins, balloons, the GPS icon and waypoint views, and takes
 * gesture, click, touch and GPS callbacks for them.
 */
public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener {

    /**
     * Zeroes the speed label and the GPS icon speed before recalculate() and setViewsInPosition()
     * run, so both see a speed of zero.
     */
    private class SpeedRemover implements Runnable {
        @Override
        public void run() {
            initSpeedLabel(speedText);
            gps.setSpeed(0.0F);
            recalculate();
            setViewsInPosition();
        }
    }

    private CanvasView canvasView;
    private Baloon baloon;
    private BaloonBase baloonWayPoint;
    private BaloonBase baloonDistance;
    private LateralBaloon baloonRoute;
    private boolean mSightOverlayEnabled;
    private Point startP;
    private RelativeLayout routeConsole;
    private Rect tmpRect;
    private PinView lastSkiPinClicked;
    private GpsIconView gps;
    /**
     * Static, so it is shared by every instance. onDown lets a waypoint be dragged only while this
     * is true.
     */
    public static boolean editingRoute = false;
    private Route currentRoute;

    public PinView pin1; // drag pins
    public PinView pin2; // drag pins

    private LinearLayout speedText;

    public double offsetX;
    public double offsetY;

    private boolean routeInConsole;

    private Vector<PinView> tidesAndCurrentsPin;

    private boolean isArticleShown;

    private boolean skiIsShowing;

    private boolean isTidePinEnabled;

    private boolean isCurrentPinEnabled;

    private final View.OnClickListener mPinClickListener;

    Vector<PinView> articlePinView;

    public boolean updateAutozoom;

    private int routeConsoleHeigth;

    AutoZoomInfo autozoomInfo;

    Point gpsScreen;

    Point targetScreen;

    private NavigationData navData;

    GeoItemsView movingView;

    private PinView selectedRoutePin;

    private Vector<WayPointView> waypoints;

    private LiftPinView route1;

    private LiftPinView route2;

    /**
     * Only pins being made visible are invalidated. The overlay is invalidated afterwards in every
     * case.
     */
    private void toggleCurrentsAndPinsView(final int visibility) {
        for (int i = 0; i < getTidesAndCurrentsSize(); i++) {
            final PinView tmpPin = tidesAndCurrentsPin.get(i);
            tmpPin.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                tmpPin.invalidate();
            }
        }

        this.invalidate();
    }

    public boolean isDisplayingArticlesPin() {
        return isArticleShown;

    }

    public boolean isDisplayingTideAndCurrentPins() {
        return isTidePinEnabled || isCurrentPinEnabled;
    }

    /**
     *
     * The baloon can have different types of content and layout. The baloon layout
     * is a special view depending on the type.
     *
     * @param type the baloon type
     * @return the view of the baloon
     */
    private View setBaloonType(final int type) {
        // Each case empties its container before inflating, so the container holds only the new
        // content view. Types 0/7, 1, 2 and 10 use the main balloon. Types 3, 4/9 and 6 use the
        // distance balloon. Returns null for a type that matches no case.
        View v = null;
        switch (type) {
            case 0:
            case 7:
                baloon.removeAllViews();
                baloon.baloonType = type;
                v = inflate(getContext(), R.layout.info_baloon, null);
                baloon.addView(v);
                break;

            case 1:
            {
                baloon.removeAllViews();
                baloon.baloonType = type;
                v = inflate(getContext(), R.layout.latlong_baloon, null);
                baloon.addView(v);
            }
            break;
            case 2:
            {
                baloon.removeAllViews();
                baloon.baloonType = type;
                v = inflate(getContext(), R.layout.wind_baloon, null);
                baloon.addView(v);
            }
            break;
            case 3:
            {
                baloonDistance.removeAllViews();
                baloonDistance.baloonType = type;
                v = inflate(getContext(), R.layout.distance_baloon, null);
                baloonDistance.addView(v);
            }
            break;

            case 4:
            case 9:
            {
                baloonDistance.removeAllViews();
                baloonDistance.baloonType = type;
                v = inflate(getContext(), R.layout.tideandcurent_baloon, null);
                baloonDistance.addView(v);
            }
            break;

            case 5:
            {
                baloonWayPoint.removeAllViews();
                baloonWayPoint.baloonType = type;
                v = inflate(getContext(), R.layout.delete_waypoint_layout, null);
                baloonWayPoint.addView(v);
            }
            case 8:
            {
                baloonRoute.removeAllViews();
                baloonRoute.baloonType = type;
                v = inflate(getContext(), R.layout.route_baloon_distance, null);
                baloonRoute.addView(v);
            }
            break;

            case 6:
            {
                baloonDistance.removeAllViews();
                baloonDistance.baloonType = type;
                v = inflate(getContext(), R.layout.articles_baloon, null);
                baloonDistance.addView(v);
            }
            break;

            case 10:
            {
                baloon.removeAllViews();
                baloon.baloonType = type;
                v = inflate(getContext(), R.layout.baloon_photo, null);
                baloon.addView(v);
            }
            break;

        }

        return v;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.e("NOVERLAYVIEW", "onSingleTapConfirmed ");
        return singleTap(e);
    }

    /**
     * Records the touch point and looks up the object under it. Returning true claims the gesture
     * so onScroll and onSingleTapUp follow. A waypoint claims it only while editingRoute is set.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        startP.x = (int) e.getX();
        startP.y = (int) e.getY();
        movingView = getTouchedObject(startP);
        if (movingView != null) {
            if (movingView instanceof WayPointView) {
                if (editingRoute) {
                    ((WayPointView) movingView).setLens();
                    canvasView.invalidate();
                }
                else return false;
            }
            return true;
        } else
            return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    /*
     * Move the selected object on screen.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {

        // Uses the absolute position of e2, not the scroll distances. The touched object takes
        // priority over a selected route pin. False when neither is present.
        startP.x = (int) e2.getX();
        startP.y = (int) e2.getY();
        if (movingView != null) {
            moveTouchedObject(startP.x, startP.y);
        } else if (selectedRoutePin != null)
            moveTouchedRoutePin(startP.x, startP.y);
        else
            return false;

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        if (movingView != null) {
            if (movingView instanceof WayPointView) {
                ((WayPointView) movingView).resetLens();
                canvasView.invalidate();
            } else {
                // route1 and route2 each show only their own balloon and hide the other's.
                if (movingView.equals(route1)
                        || movingView.equals(route2)) {
                    BaloonBase bb = null;
                    Point referPoint = null;
                    if (movingView.equals(route1)) {
                        bb = route1.getBaloon();
                        route2.getBaloon().setVisibility(View.GONE);
                        referPoint = route1.getPoint();
                    } else if (movingView.equals(route2)) {
                        bb = route2.getBaloon();
                        route1.getBaloon().setVisibility(View.GONE);
                        referPoint = route2.getPoint();
                    }
                    if (bb != null && referPoint != null) {
                        if (movingView.getVisibility() == View.VISIBLE) {

                            // Removing and re-adding the balloon makes it the last child, so it is
                            // drawn above the other children.
                            removeView(bb);
                            addView(bb);
                            setPinInPosition(bb, referPoint, pin1.getHeight()
                                    / 2);
                            bb.setVisibility(View.VISIBLE);
                        }
                    }
                    // Only route pins clear movingView here. Waypoints and drag pins keep it.
                    movingView = null;
                    return true;
                }
                if (movingView.equals(pin1) || movingView.equals(pin2)) {
                    togglePinIcon();
                    return true;
                }
            }
        }

        // Any tap not consumed above hides the ski balloon and restores the last clicked ski pin
        // icon.
        if (baloonDistance != null && skiIsShowing == true) {
            baloonDistance.setVisibility(View.GONE);
            if (lastSkiPinClicked != null) {
                ((PinView) lastSkiPinClicked).setIconId(R.drawable.pinattach);
            }
        }

        final Point p = new Point((int) e.getX(), (int) e.getY());

        // Both route balloons are hidden after the distance between route pins is loaded.
        loadDistanceBetweenRoutePins(p);
        route1.getBaloon().setVisibility(View.GONE);
        route2.getBaloon().setVisibility(View.GONE);

        return true;
    }

    public boolean getRouteInConsoleMode() {

        return routeInConsole;
    }

    /**
     * Map-coordinate midpoint between the GPS item and the selected waypoint. Returns null when no
     * waypoint is selected. The waypoint number is used as the index into the route points.
     * Example: x 40 and 101 give (101-40)/2+40 = 70.
     */
    public Point getGeoMedian() {
        final int theX = gps.item.getX();
        final int theY = gps.item.getY();

        final int no = getWaypointSelected();
        if (no == -1)
            return null;
        final WayPoint currentWp = currentRoute.getPoints().elementAt(no);
        final int theX1 = currentWp.getX();
        final int theY1 = currentWp.getY();

        final int cX = ((Math.max(theX1, theX) - Math.min(theX1, theX)) / 2)
                + Math.min(theX1, theX);
        final int cY = ((Math.max(theY1, theY) - Math.min(theY1, theY)) / 2)
                + Math.min(theY1, theY);

        final Point p = new Point(cX, cY);

        return p;

    }

    /**
     * Screen midpoint between the centres of the GPS icon and the selected waypoint view.
     */
    public Point getScreenMedian() {

        final int no = currentRoute.getWaypointSelected();

        // Both bounds calls pass the same tmpRect, so x and y are read from the first result
        // before the second call.
        final Rect gpsRect = getBoundsForView(gps,tmpRect);
        final int x = gpsRect.left + (gps.getWidth() / 2);
        final int y = gpsRect.top + (gps.getHeight() / 2);

        final WayPointView currentWayPointV = waypoints.elementAt(no);
        final Rect boiaRect = getBoundsForView(currentWayPointV,tmpRect);
        final int x1 = boiaRect.left + currentWayPointV.getWidth() / 2;
        final int y1 = boiaRect.top + currentWayPointV.getHeight() / 2;

        final int cX = ((Math.max(x1, x) - Math.min(x1, x)) / 2)
                + Math.min(x1, x);
        final int cY = ((Math.max(y1, y) - Math.min(y1, y)) / 2)
                + Math.min(y1, y);

        final Point p = new Point(cX, cY);

        return p;

    }

    /**
     * Walks the points from last to first. The old last point becomes number 0 and first. Example:
     * with 4 points, index 3 gets No 0 and index 0 gets No 3. For a single point both branches
     * run, and the second leaves it first and not last.
     */
    public void reverseRoute(){
        if (currentRoute != null) {
            final Vector<WayPoint> waypoint = currentRoute.getPoints();
            if (waypoint != null && !waypoint.isEmpty()) {
                final int size = waypoint.size();
                navData = new NavigationData(60);
                final Vector<NavGeoPoint> inRoutePointsVec = new Vector<NavGeoPoint>();
                for (int i = size - 1; i >= 0; i--) {
                    WayPoint point = waypoint.elementAt(i);
                    if(i==0){
                        point.setFirst(false);
                        point.setLast(true);
                    }
                    if(i==size-1){
                        point.setFirst(true);
                        point.setLast(false);
                    }
                    point.setNo(size - i - 1);
                    // Selection is flipped on every point.
                    point.setSelect(!point.isSelect());
                    NavGeoPoint tmp = new NavGeoPoint(point.getX(), point.getY());
                    inRoutePointsVec.add(tmp);
                }
                // The model list and the view list are reversed together so their indices keep
                // matching.
                Collections.reverse(currentRoute.getPoints());
                Collections.reverse(waypoints);
                currentRoute.commitOnDb(getContext());
                navData.setRoutePoints(inRoutePointsVec);
                // Navigation restarts on the first leg of the reversed route.
                WayPointViewModuleNavigation.activeLegIndex = 1;
                navData.setTargetWPIndex(1, true);
                canvasView.invalidate();
            }
        }
    }

    public void getNavigationInfo(final Point artificialCourse) {
        if (currentRoute != null) {
            // navData is replaced even when the route has no points. Route points are then never
            // set on it.
            navData = new NavigationData(60);
            final Vector<WayPoint> points = currentRoute.getPoints();
            if (points != null && !points.isEmpty()) {

                final Vector<NavGeoPoint> inRoutePointsVec = new Vector<NavGeoPoint>();
                final int size = points.size();
                Log.e("NOVERLAYVIEW", " getNavigationInfo "+size);
                for (int i = 0; i < size; i++) {
                    final WayPoint point = points.elementAt(i);
                    NavGeoPoint tmp = new NavGeoPoint(point.getX(), point.getY());
                    inRoutePointsVec.add(tmp);
                }
                navData.setRoutePoints(inRoutePointsVec);
                // Index 1 targets the second point. Index 0 is the start of the route.
                navData.setTargetWPIndex(1, true);
            }
        }
    }

    /**
     *
     * @return the number of the first selected waypoint, or -1 if none
     */
    private int getWaypointSelected() {
        // Returns getNo() of the first selected point, not its position in the list.
        int i = -1;
        if (currentRoute != null) {
            final Vector<WayPoint> route = currentRoute.getPoints();
            if (route != null && !route.isEmpty()) {
                WayPoint tmp;
                for (final Iterator<WayPoint> iterator = route.iterator(); iterator
                        .hasNext();) {
                    tmp = iterator.next();
                    if (tmp.isSelect()) {
                        i = tmp.getNo();
                        break;
                    }
                }

            }
        }
        return i;
    }

    /**
     * Same search as getWaypointSelected, but for the point flagged first.
     */
    private int getFirstWayoint() {
        int i = -1;
        if (currentRoute != null) {
            final Vector<WayPoint> route = currentRoute.getPoints();
            if (route != null && !route.isEmpty()) {
                WayPoint tmp;
                for (final Iterator<WayPoint> iterator = route.iterator(); iterator
                        .hasNext();) {
                    tmp = iterator.next();
                    if (tmp.isFirst()) {
                        i = tmp.getNo();
                        break;
                    }
                }

            }
        }
        return i;
    }

    /**
     * Returns null unless the route console is shown, and unless force is set or auto-center is
     * on. The same AutoZoomInfo and Point objects are filled on every call, so an earlier result
     * changes on the next call.
     */
    public AutoZoomInfo collectInfoForAutozoom(final boolean force) {

        if (!routeInConsole) {
            return null;
        }

        // -1 means the console height has not been captured yet. It is read once and then kept.
        if (routeConsoleHeigth == -1 && routeConsole != null) {
            routeConsoleHeigth = routeConsole.getHeight();
        }

        NLocationManager loc = null;
        // A failure to get the location manager counts as having none, so without force this
        // returns null.
        try {
            loc = NLocationManager.getInstance();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        if (!force && (loc == null || !loc.isAutoCenter())) {
            return null;
        }

        final Rect gpsRect = getBoundsForView(gps,tmpRect);
        final int x = gpsRect.left + (gps.getWidth() / 2);
        final int y = gpsRect.top + (gps.getHeight() / 2);
        int no;
        if (navData == null) {
            no = getWaypointSelected();
        } else {
            no = navData.getTargetWPIndex();
            // Target index is clamped to the last waypoint view.
            if (no >= waypoints.size()) {
                no = waypoints.size() - 1;
            }
        }

        final WayPointView currentWayPointV = waypoints.elementAt(no);
        final Rect boiaRect = getBoundsForView(currentWayPointV,tmpRect);
        final int x1 = boiaRect.left + currentWayPointV.getWidth() / 2;
        final int y1 = boiaRect.top + currentWayPointV.getHeight() / 2;

        gpsScreen.set(x, y);
        targetScreen.set(x1, y1);

        autozoomInfo.gpsMM = gps.item.geoPoint;
        autozoomInfo.gpsScreen = gpsScreen;
        autozoomInfo.targetMM = currentWayPointV.item.geoPoint;
        autozoomInfo.targetScreen = targetScreen;

        // exit is set when no navigation data exists or its target status is 3.
        autozoomInfo.exit = navData == null || navData.getTargetStatus() == 3;
        if (autozoomInfo.exit) {
            Log.e("NOVERLAYVIEW", "AUTOZOOM INFO EXIT");
        }
        return autozoomInfo;
    }

    /**
     * Ignores the current index and any index of 0 or less. The console distance is reset even
     * when navData is null.
     */
    public void setCurrentWaypointIndex(final int newIndex) {
        Log.i("NOVERLAYVIEW", "newIndex "+newIndex+" navData null: "+(navData==null));
        if (navData != null) {
            final int currentIndex = navData.getTargetWPIndex();
            if (currentIndex != newIndex && newIndex > 0) {
                navData.setTargetWPIndex(newIndex, true);
                selectWayPoint(newIndex);
                WayPointViewModuleNavigation.activeLegIndex = newIndex;
                invalidate();
            }
        }
        resetRouteInConsoleDistance();
    }

    public boolean isRouteInConsoleDown() {
        return updateAutozoom && routeConsole.getVisibility() == View.VISIBLE;
    }

    /**
     * Replaces all article pins. The open balloon stays only if its tag equals one of the new
     * articles. Otherwise it is hidden and its tag cleared.
     */
    public void setArticlePin(HashMap<Pair<Double, Double>, NearbyArticlesMapActivity.MetaInfoForArticle> coords) {
        isArticleShown = true;
        // One Location is reused for every article. Only its latitude and longitude are set before
        // each conversion.
        final Location location = new Location(
                "");
        Collection<NearbyArticlesMapActivity.MetaInfoForArticle> values = coords
                .values();

        removeArticle();
        NearbyArticlesMapActivity.MetaInfoForArticle old = (NearbyArticlesMapActivity.MetaInfoForArticle)baloon.getTag();
        boolean hideBaloon = true;

        for (NearbyArticlesMapActivity.MetaInfoForArticle p : values) {
            if (hideBaloon && old != null && old.equals(p))
                hideBaloon = false;
            location.setLatitude(p.lat);
            location.setLongitude(p.lng);
            final Point point = NavManager.latLongToMm(location);
            PinView mPin = PinView.create(getContext(), point.x, point.y,
                    null);

            mPin.setIconId(R.drawable.pinattach);
            mPin.setOnClickListener(mPinClickListener);
            mPin.setTag(p);
            try{
                addView(mPin);
            }catch(Exception e){}

            articlePinView.add(mPin);
        }
        if (hideBaloon) {
            hideBaloonDistance();
            baloon.setTag(null);
        }
        // Marks the balloon as the articles type, matching case 6 of setBaloonType.
        baloon.baloonType = 6;
        setArticlePinsInPosition();
        toggleArticleView(View.VISIBLE);
    }

    public void setIsShowingArticleFlag(){
        isArticleShown = true;
    }

    public void removeArticle() {
        final int size = articlePinView.size();

        for (int i = 0; i < size; i++) {
            PinView tmpPin = articlePinView.get(i);
            removeView(tmpPin);
        }
        articlePinView.clear();

    }

    /**
     * Shifts each pin by offsetX and offsetY, truncated to int.
     */
    private void setArticlePinsInPosition() {
        final int size = articlePinView.size();

        for (int i = 0; i < size; i++) {
            PinView tmpPin = articlePinView.get(i);
            final Rect tmp = getBoundsForView(tmpPin, tmpRect);
            tmpPin.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
                    tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
            tmpPin.invalidate();
        }
    }

    private void toggleArticleView(final int visibility) {
        final int size = articlePinView.size();

        for (int i = 0; i < size; i++) {
            PinView tmpPin = articlePinView.get(i);
            tmpPin.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                tmpPin.invalidate();
            }
        }

        this.invalidate();
    }

    public void setBaloon(final int x, final int y,final NavLatLon latlon) {
        baloon.setTag(latlon);
        // Shows the coordinates one space-separated part per line, in the lat/long balloon layout
        // (type 1).
        setBaloon(x, y, R.drawable.latandlong_,
                latlon.toString().replace(" ", "\n"), "", 1, "", null);
    }

    public void disableSightOverlay() {
        mSightOverlayEnabled = false;
    }

    public void enableSightOverlay() {
        mSightOverlayEnabled = true;
    }

    public boolean isSightOverlayEnabled() {
        return mSightOverlayEnabled;
    }

    public boolean isRouteBalloonVisibility() {
        return false;
    }

    public void setVisibileRouteBaloon(boolean visibile) {
        return;
    }
}
