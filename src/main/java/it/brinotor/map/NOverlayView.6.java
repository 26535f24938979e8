package it.brinotor.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemsView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;

public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        View.OnClickListener, View.OnTouchListener, NavGpsListener 
{
    private static final String TAG = "NOVERLAYVIEW";
    public boolean animationGoing = false;
    GeoItemsView movingView;
    private LateralBaloon baloonRoute;
    private LiftPinView route1;
    private LiftPinView route2;
    private Vector<GeoIconView> markers;
    public PinView pin1;
    public PinView pin2;
    private PinView baloonPin;
    private Rect tmpRect;
    private MapInfos mExtents;
    private Route currentRoute;
    private Vector<WayPointView> waypoints;
    private Button activeWayPoint;
    private boolean invalidated;
    private boolean isPlayback;
    public float angle;
    public boolean updateAutozoom;
    private Calendar calendar;
    private NavigationData navData;
    Vector<MyInfoDescriptor.StationInfo> current;
    // Route console display
    private GpsIconView gps;
    private LinearLayout speedText;
    private TextView bigNumber;
    private TextView littleNumber;
    private TextView speedUnit;
    private TextView routeBigNumber;
    private TextView routeLittleNumber;
    private TextView routeSpeedUnit;
    private TextView leftTimeValue;
    private TextView leftDistanceValue;
    private TextView rightTimeValue;
    private TextView rightDistanceValue;
    private TextView centerTimeArrivalValuel;
    private TextView centerTimeArrivalUnit;
    private TextView leftTimeUnit;
    private TextView leftDistanceUnit;
    private TextView rightTimeUnit;
    private TextView rightDistanceUnit;
    private TextView totaldistanceValue;
    private TextView totaldistanceUnit;
    private TextView totaltimeValue;
    private TextView totaltimeUnit;
    private TextView simpleCircle;
    private TextView selectedCircle;
    private TextView circleUnit;
    private TextView circleValue;
    private Handler mHandler;
    private SpeedRemover speedRemover;
    private View ugc_move;

    private void updateTripInfo()
    {
        Vector<WayPoint> rot = currentRoute.getPoints();
        int size = rot.size();

        float totD = 0;
        // The total is the sum of consecutive leg distances. With zero or one waypoint it stays 0.
        for(int i =1; i<size; i++)
        {
            WayPoint p1 = rot.elementAt(i-1);
            WayPoint p2 = rot.elementAt(i);
            totD += NavManager.syncGetDistance(p1.getX(),p1.getY(),p2.getX(),p2.getY());
        }
        SettingsData s = SettingsData.getInstance(null);
        String unit = s.getDistanceUnits();
        // Each console view is checked for null, since any of them may be absent.
        if(totaldistanceUnit!=null)
            totaldistanceUnit.setText(Utils.getDistanceLabel(s.distanceUnits, totD));
        totD =  Utils.getDistance(s.distanceUnits, totD);
        String totDString = String.format(Locale.US,"%3.1f",totD);
        if(totaldistanceValue!=null)
            totaldistanceValue.setText(totDString);
        // The time is derived from the distance already converted to the display unit.
        float timeInSeconds = Utils.getTotalTime(s,totD);
        long longVal = (long)timeInSeconds;
        int h = (int) longVal / 3600;
        int remainder = (int) longVal - h * 3600;
        int m = remainder / 60;
        remainder = remainder - m * 60;
        int s_ = remainder;
        String timeunit = ":";
        String mtime = "0";
        // Under 24 hours the value is "H:MM" and the unit carries ":SS". For example, 3725 s gives
        // " 1:02" and ":05". A negative hour count leaves "0" with a bare ":".
        if (h >= 0 && h < 24) {
            String hours = String.format(Locale.US,"%2d", h);
            String minutes = "00";
            String seconds = "00";
            if (m > 0) {
                minutes = String.format(Locale.US,"%02d", m);
            }
            if (s_ > 0)
                seconds = String.format(Locale.US,"%02d", s_);
            mtime = hours + ":" + minutes;
            timeunit += seconds;
        } else if (h >= 24) {
            mtime = String.valueOf(h / 24);
            timeunit = getContext().getString(R.string.day);
            if (h / 24 > 1)
                timeunit = getContext().getString(R.string.days);
        }
        if(totaltimeValue!=null)
            totaltimeValue.setText(mtime);
        if(totaltimeUnit!=null)
            totaltimeUnit.setText(timeunit);
        int select = getWaypointSelected();
        int first = getFirstWayoint();
        if(size>0)
        {
            // The first waypoint, or a route with a single point, shows a leg of 0.0. Otherwise
            // the leg runs from the previous waypoint to the selected one.
            if(select==first || size ==1)
            {
                if(simpleCircle!=null)
                    simpleCircle.setVisibility(View.GONE);
                if(selectedCircle!=null)
                    selectedCircle.setText(String.valueOf(select));
                totDString = String.format(Locale.US, "%3.1f",0.0);
                if(circleValue!=null)
                    circleValue.setText(totDString);
                if(circleUnit!=null)
                    circleUnit.setText(String.valueOf(unit));
            }
            else
            {
                int current = select;
                int prec = current-1;
                WayPoint p1 = rot.elementAt(current);
                WayPoint p2 = rot.elementAt(prec);
                if(simpleCircle!=null)
                {
                    simpleCircle.setVisibility(View.VISIBLE);
                    simpleCircle.setText(String.valueOf(prec));
                }
                if(selectedCircle!=null)
                    selectedCircle.setText(String.valueOf(current));
                totD = NavManager.syncGetDistance(p1.getX(),p1.getY(),p2.getX(),p2.getY());
                if(circleUnit!=null)
                    circleUnit.setText(Utils.getDistanceLabel(s.distanceUnits, totD));
                totD =  Utils.getDistance(s.distanceUnits, totD);
                totDString = String.format(Locale.US,"%3.1f",totD);
                if(circleValue!=null)
                    circleValue.setText(totDString);
            }
        }
    }

    private boolean is24Format;

    private SimpleDateFormat navigaionModuleDateFormat;
    private Vector<Vector<NavGeoPoint>> routePoints;

    /**
     * Removes all route waypoints
     */
    public void removeActiveRoute() {
        if (currentRoute != null) {
            Vector<WayPointView> rout = currentRoute.getPointViews(getContext());
            for (int i = 0; i < rout.size(); i++)
                removeView(rout.elementAt(i));
            // Clearing both fields makes the route console and waypoint code see no active route.
            waypoints = null;
            currentRoute = null;
            ((CanvasView) canvasView).invalidate();
        }
    }


    public void setActiveSkiRoute(Vector<Vector<NavGeoPoint>> r){

        if(r==null && baloonRoute != null)
            baloonRoute.setVisibility(View.GONE);
        routePoints = r;

        // A null route hides both lift pins and their balloons, so route1 and route2 must already
        // exist.
        if(r==null)
        {
            route1.getBaloon().setVisibility(View.GONE);
            route2.getBaloon().setVisibility(View.GONE);
            route1.setVisibility(View.GONE);
            route2.setVisibility(View.GONE);
        }


        invalidate();
        removeLiftsBaloon();
    }



    /**
     * Sets a new active route
     *
     * @param r
     */
    public void setActiveRoute(Route r) {
        // The previous route's waypoint views are detached first. r must not be null, since it is
        // dereferenced directly.
        removeActiveRoute();
        currentRoute = r;
        waypoints = r.getPointViews(getContext());
        currentRoute.setWaypointSelected(0);
        // This flag makes the next GPS fix fetch navigation info for the new route.
        firstFixInRouteConsole = true;
        selectWayPoint(0);
        invalidate();
    }



    /**
     * Moves both view finders to the given position and lays them out again.
     */
    private void moveViewFinder(int x1, int y1) {
        viewFinder.getGeoItem().setXY(x1, y1);
        stillViewFinder.getGeoItem().setXY(x1, y1);
        // The same tmpRect is passed to both calls, so each bounds value is used for layout before
        // the next call.
        Rect bounds = getBoundsForView(viewFinder, tmpRect);
        viewFinder.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        bounds = getBoundsForView(stillViewFinder, tmpRect);
        stillViewFinder.layout(bounds.left, bounds.top, bounds.right,bounds.bottom);
        viewFinder.invalidate();
        stillViewFinder.invalidate();
    }

    /**
     * Moves the view finder to the given position and repositions the views.
     */
    public void moveViewFinderOnGps(int x1, int y1) {
        // Only the moving finder follows the GPS. invalidated is set so that setViewsInPosition
        // lays it out again.
        viewFinder.getGeoItem().setXY(x1, y1);
        invalidated=true;
        setViewsInPosition();
    }

    private UgcSight viewFinder;
    private UgcSight stillViewFinder;

    String ugc_name;


    public void toggleUGCComponents(int x, int y, String url, String name) {
        ugc_name = name;
        // Visibility of viewFinder decides the direction of the toggle. The position is updated
        // only when showing.
        if (viewFinder.getVisibility() == View.VISIBLE) {
            viewFinder.setVisibility(View.GONE);
            stillViewFinder.setVisibility(View.GONE);
            ugc_move.setVisibility(View.GONE);
        } else {
            viewFinder.setVisibility(View.VISIBLE);
            stillViewFinder.setVisibility(View.VISIBLE);
            ugc_move.setVisibility(View.VISIBLE);
            moveViewFinder(x, y);
        }
        ((CanvasView) canvasView).invalidate();
    }

    private boolean toggledPin;

    /**
     * toggles the pins, keeping their current position
     */
    public void togglePinsKeepingPosition() {
        Point p1p = pin1.getPoint();
        Point p2p = pin2.getPoint();
        togglePins(p1p.x, p1p.y, p2p.x, p2p.y);
    }

    /**
     * toggles the pins, placing them around the center of the screen
     */
    public void togglePins() {
        Point cent = new Point();
        mExtents.fxyToMM(getWidth() / 2.0F, getHeight() / 2.0F, cent);
        // The second pin starts 88 screen pixels east of the centre, converted to map units. At 2
        // metersPerPixel the offset is 176.
        togglePins(cent.x, cent.y, cent.x + (int) (88.0 * mExtents.metersPerPixel), cent.y);
    }

    public void togglePins(Point pin1, Point pin2, int pinHavingBalloon) {
        restorePinsPosition(pin1, pin2, pinHavingBalloon);
    }

    /**
     * shows the pins at the given positions; pinHavingBalloon selects the pin
     * carrying the distance balloon.
     *
     * @param pin1
     * @param pin2
     * @param pinHavingBalloon
     */
    public void restorePinsPosition(Point pin1, Point pin2, int pinHavingBalloon) {
        this.pin1.setVisibility(View.VISIBLE);
        this.pin2.setVisibility(View.VISIBLE);
        try {
            invalidated = true;
            // Only 1 picks pin1 for the balloon. Every other value picks pin2.
            switch (pinHavingBalloon) {
                case 1:
                    baloonPin = this.pin1;
                    break;
                case 2:
                    baloonPin = this.pin2;
                    break;
                default:
                    baloonPin = this.pin2;
                    break;
            }
            movePins(pin1.x, pin1.y, pin2.x, pin2.y);
            showBaloonDistance();
            invalidated = false;
            this.pin1.setIconId(R.drawable.pinattach);
            this.pin2.setIconId(R.drawable.pin);
            this.pin1.bringToFront();
            this.pin2.bringToFront();
            this.pin1.connected = false;
            this.pin2.connected = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        toggledPin = true;
        setDistanceForPins();
        ((CanvasView) canvasView).invalidate();
    }

    /**
     * shows or hides the pins
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     */
    public void togglePins(int x1, int y1, int x2, int y2) {
        // pin1's visibility is the toggle state for both pins.
        if (pin1.getVisibility() == View.VISIBLE) {
            // The event name must match the logEvent call below so that the timed event is closed.
            FlurryAgent.endTimedEvent("Home Screen - Time spent using distance");
            pin1.setVisibility(View.INVISIBLE);
            pin2.setVisibility(View.INVISIBLE);
            hideBaloonDistance();
        } else {
            FlurryAgent.logEvent("Home Screen - Time spent using distance", true);
            pin1.setVisibility(View.VISIBLE);
            baloonPin = pin2;
            pin2.setVisibility(View.VISIBLE);
            try {
                showBaloonDistance();
                invalidated = true;
                movePins(x1, y1, x2, y2);
                invalidated = false;
                pin1.setIconId(R.drawable.pinattach);
                pin2.setIconId(R.drawable.pin);
                pin1.bringToFront();
                pin2.bringToFront();
                pin1.connected = false;
                pin2.connected = false;
                // When the visible GPS icon covers the screen centre, pin1 is attached to it.
                // gpsUpdated then moves pin1 with each fix.
                if (gps != null && gps.getVisibility() == View.VISIBLE) {
                    gps.getHitRect(tmpRect);
                    if (tmpRect.contains((int) (getWidth() / 2.0F), (int) (getHeight() / 2.0F))) {
                        pin1.connected = true;
                        pin1.bringToFront();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            toggledPin = true;
            setDistanceForPins();
        }
        ((CanvasView) canvasView).invalidate();
    }

    public boolean pinsEnabled() {
        // Pins count as enabled when pin1 is visible. pin2 is toggled together with it.
        return (pin1.getVisibility() == View.VISIBLE);
    }

    /**
     * Removes the markers with the given database id
     */
    public void removeMarker(int id) {
        for (int i = 0; i < markers.size(); i++) {
            // Markers are matched by the dbId of their item.
            if (((GeoIconView) markers.elementAt(i)).item.dbId == id) {
                removeView(markers.elementAt(i));
                markers.remove(markers.elementAt(i));
            }
        }
    }

    public void removeAllMarkers() {
        GeoIconView current = null;
        for (int i = 0; i < markers.size(); i++) {
            GeoIconView v = ((GeoIconView) markers.elementAt(i));
            // In playback the GPS icon view stays attached and is kept as the only marker. If
            // several GPS icons exist, the last one seen is kept.
            if (isPlayback && (v instanceof GpsIconView)) {
                current = v;
                continue;
            }
            removeView(v);
        }
        markers.removeAllElements();
        if (current != null)
            markers.add(current);
    }

    private boolean routeInConsole;

    public void gpsEnabled() {
        showGpsIcon(true);
    }

    public void gpsDisabled() {
    }

    private boolean firstFixInRouteConsole;

    public void gpsUpdated(Location location) {
        Log.i(TAG, "GPS UPDATED");
        SettingsData settings = SettingsData.getInstance(null);
        Point newMMPoint = NavManager.latLongToMm(location);
        gps.item.setPoint(newMMPoint);
        new NavGeoPoint(newMMPoint.x, newMMPoint.y);
        gps.bringToFront();
        // The bearing is applied only when the map is north up (angle 0). A rotated map draws the
        // icon with bearing 0.
        if (angle == 0.) { // north up
            gps.setBearing(location.getBearing());
        } else
            gps.setBearing(0f);
        float speed = location.getSpeed();
        gps.setSpeed(speed);
        showGpsIcon(false);

        updateRouteConsoleData(location, settings);
        // Each fix cancels the pending speedRemover and schedules it again, so it runs only after
        // 5000 ms with no fix.
        mHandler.removeCallbacks(speedRemover);
        mHandler.postDelayed(speedRemover, 5000);
        boolean mShowSpeed = true;
        boolean notRouteInConsole = (routeInConsole == false);
        if (speedText != null) {
            // Speed is shown only between 0.56 and 97 m/s, when no route is in the console, and on
            // the main screen. Outside these cases the view is hidden.
            if (mShowSpeed && speed > 0.56f && speed < 97.0f && notRouteInConsole
                    && isMainScreen()) {
                // speed is in m/s: convert it to the unit set in the preferences
                switch (settings.distanceUnits) {
                    case 2:
                        speed *= 1.9435611405359934;
                        break;
                    case 3:
                        speed *= 2.237408231974978;
                        break;
                    default:
                        // This factor turns m/s into km/h, so 5 m/s becomes 18.0, shown as big
                        // "18" and little "0".
                        speed *= 3.6;
                        break;
                }
                speedText.setVisibility(View.VISIBLE);
                // Locale.US makes the decimal separator a dot, which the split on "\\." relies on.
                String speedString = String.format(Locale.US,"%3.1f", speed);
                String[] speedComponent = speedString.split("\\.");
                int componentSize = speedComponent.length;
                String bigNumber = "0";
                String littleNumber = "0";
                if(componentSize>=1)
                    bigNumber = speedComponent[0];
                if(componentSize>=2)
                    littleNumber = speedComponent[1];
                if (this.bigNumber == null) {
                    this.bigNumber = (TextView) speedText.findViewById(R.id.bignumber);
                }
                this.bigNumber.setText(bigNumber);
                if (this.littleNumber == null) {
                    this.littleNumber = (TextView) speedText.findViewById(R.id.littlenumber);
                }
                this.littleNumber.setText(littleNumber);
                if (speedUnit == null)
                    speedUnit = (TextView) speedText.findViewById(R.id.speedunit);
                speedUnit.setText(settings.getSpeedUnits());
            } else {
                speedText.setVisibility(View.GONE);
            }
        }
        // i pin stanno seguendo il gps
        if (pin1.getVisibility() == View.VISIBLE) {
            // Only one pin follows the GPS, and pin1 is checked first. movingView is swapped so
            // the distance and balloon code acts on that pin, then restored.
            if (pin1.connected) {
                GeoItemsView back = movingView;
                movingView = pin1;
                pin1.item.setPoint(newMMPoint);
                setDistanceForPins();
                setBaloonInPosition();
                movingView = back;
            } else if (pin2.connected) {
                GeoItemsView back = movingView;
                movingView = pin2;
                pin2.item.setPoint(newMMPoint);
                setDistanceForPins();
                setBaloonInPosition();
                movingView = back;
            }
        }
        // While an animation runs, the fix is stored but views are not recalculated or
        // repositioned.
        if(!animationGoing) {
            recalculate();
            setViewsInPosition();
        }
    }

    float currentDistance;

    public void refreshSkiSpeedUnit()
    {
        // Units are read from a SettingsData built for "Marine_Europe", not from the shared
        // instance used elsewhere.
        SettingsData settings = new SettingsData("Marine_Europe");
        if (speedUnit == null)
            speedUnit = (TextView) speedText.findViewById(R.id.speedunit);
        if (speedUnit != null)
        {
            speedUnit.setText(settings.getSpeedUnits());
        }

    }


    private void updateRouteConsoleData(Location location, SettingsData settings) {
        Point newMMPoint = NavManager.latLongToMm(location);
        NavGeoPoint fix = new NavGeoPoint(newMMPoint.x, newMMPoint.y);
        float bearing = location.getBearing();
        float speedStored = location.getSpeed();
        float msSpeed = location.getSpeed();
        // Same unit factors as in gpsUpdated, so both speed displays agree.
        switch (settings.distanceUnits) {
            case 2:
                speedStored *= 1.9435611405359934;
                break;
            case 3:
                speedStored *= 2.237408231974978;
                break;
            default:
                speedStored *= 3.6;
                break;
        }
        // Runs only on the first fix after setActiveRoute sets firstFixInRouteConsole. It resets
        // the leg index and asks for fresh navigation info before navData is read.
        if (routeInConsole && firstFixInRouteConsole) {
            WayPointViewModuleNavigation.activeLegIndex = -1;
            getNavigationInfo(newMMPoint);
            firstFixInRouteConsole = false;
        }
        if (navData != null) {
            int activeWp = navData.getTargetWPIndex();
            // Clamps the target index to the last waypoint so that elementAt and selectWayPoint
            // stay in range.
            if (activeWp >= waypoints.size())
                activeWp = waypoints.size() - 1;
            if (waypoints != null && activeWp < waypoints.size())
                WayPointViewModuleNavigation.activeLegIndex = activeWp;
            // navData gets the raw m/s speed. speedStored holds the same speed converted only for
            // display.
            navData.updateRouteNavigationData(fix, msSpeed, bearing);
            int waypointStatus = navData.getTargetStatus();
            // On target status 1, the clamped target waypoint becomes the selected one.
            if (waypointStatus == 1) {
                int newTarget = activeWp;
                if (waypoints != null && newTarget < waypoints.size())
                    selectWayPoint(newTarget);
            }

            if (updateAutozoom) {
                if (waypoints != null && activeWp < waypoints.size())
                    activeWayPoint.setText(String.valueOf(activeWp));
                // After this block, currentDistance holds the distance to the last waypoint in
                // display units.
                float currentTime = navData.getShip2ActiveWpTimeInsecs();
                currentDistance = (float) Utils.convertDistance(settings.distanceUnits,
                        navData.getShip2ActiveWpDistance());

                String timeValue = getTime(currentTime);
                String secs = ":" + String.format(Locale.US,"%02d", getSeconds(currentTime));
                leftTimeUnit.setText(secs);
                leftTimeValue.setText(timeValue);
                leftDistanceValue.setText(String.valueOf(currentDistance));
                leftDistanceUnit.setText(Utils.getDistanceLabel(settings.distanceUnits,
                        currentDistance));

                currentTime = navData.getShip2LastWpTimeInsecs();
                currentDistance = (float) Utils.convertDistance(settings.distanceUnits,
                        navData.getShip2LastWpDistance());

                timeValue = getTime(currentTime);
                secs = ":".concat(String.format(Locale.US,"%02d", getSeconds(currentTime)));
                rightTimeUnit.setText(secs);
                rightTimeValue.setText(timeValue);
                rightDistanceValue.setText(String.valueOf(currentDistance));
                rightDistanceUnit.setText(Utils.getDistanceLabel(settings.distanceUnits,
                        currentDistance));

                calendar = Calendar.getInstance();
                // Arrival time is now plus the seconds left to the last waypoint, so 1800 s gives
                // a time 30 minutes from now. currentTime still holds the last-waypoint value read
                // above.
                long timeInmillisecs = System.currentTimeMillis() + (long) (1000 * currentTime);
                calendar.setTimeInMillis(timeInmillisecs);
                Date date = calendar.getTime();
                String time = navigaionModuleDateFormat.format(date);
                centerTimeArrivalValuel.setText(time);
                // The AM/PM suffix is written only in 12-hour mode. In 24-hour mode the unit view
                // keeps whatever text it had.
                if (is24Format == false) {
                    centerTimeArrivalUnit.setText(date.getHours() < 12 ? "AM" : "PM");
                }

                // The clamp keeps at most three integer digits in the "%3.1f" text. For example,
                // 1234.5 becomes "999.9".
                if (speedStored > 999.9f)
                    speedStored = 999.9f;
                String speedString = String.format(Locale.US,"%3.1f", speedStored);
                String[] speedComponent = speedString.split("\\.");
                int componentSize = speedComponent.length;
                String bigNumber = "0";
                String littleNumber = "0";
                if(componentSize>=1)
                    bigNumber = speedComponent[0];
                if(componentSize>=2)
                    littleNumber = speedComponent[1];
                routeBigNumber.setText(bigNumber);
                routeLittleNumber.setText(littleNumber);
                routeSpeedUnit.setText(settings.getSpeedUnits());
            }
        }
    }


    public void clearWayPointView() {
        removeActiveRoute();
    }

    private CanvasView canvasView;
}
