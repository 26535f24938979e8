package it.brinotor.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import com.talbenor.utils.Pair;
import com.talbenor.widget.Baloon;
import com.talbenor.widget.BaloonBase;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.BrinotorApplication;
import it.brinotor.CommonBase;
import it.brinotor.account.AccountConstants;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.NavItem;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemsView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.nativelib.NavManager;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.newsstand.store.NearbyArticlesSwitcherActivity;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.quickInfo.ugc.ArticlesNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;
import it.brinotor.weather.WindViewController;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;

/**
 * ViewGroup for the map overlay that is also its own gesture, double-tap, click, touch and GPS
 * listener, so those callbacks arrive as methods of this class.
 *
 * Overlay posto sopra la mappa. Contiene i
 * click listener relativi alla gestione dei toccamenti da parte
 * dell'utente e la gestione della modalita rotta.
 *
 * Overlay view drawn over the map: balloons, pins, route pins, lift balloons
 * and the screen positioning of balloons and pins.
 *
 * Overlay view group above the map that holds pins, markers, balloons and route waypoints, and
 * takes taps, gestures and GPS updates for them.
 *
 * Overlay drawn above the map: lays out waypoints, markers, tide, current,
 * ski and route pins, follows multi-touch movement and manages the route console.
 *
 * Overlay laid over the map that holds pins, balloons, the GPS icon and waypoint views, and takes
 * gesture, click, touch and GPS callbacks for them.
 *
 * ViewGroup overlaid on the map that draws routes, lift lines, the waypoint route, recorded
 * tracks, the pin-to-pin line and the GPS heading line through its CanvasView.
 */
public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener,
                                                GestureDetector.OnGestureListener, View.OnClickListener,
                                                View.OnTouchListener, NavGpsListener {
    
        // Resets the speed label and the GPS speed once the speed tag expires
        /**
         * Resets the speed label and the GPS speed to zero, then recomputes and repositions the child
         * views.
         *
         * Zeroes the speed label and the GPS icon speed before recalculate() and setViewsInPosition()
         * run, so both see a speed of zero.
         */
        private class SpeedRemover implements Runnable {

            @Override
            public void run() {
                // Posted by gpsUpdated with a 5000 ms delay and removed again on each new fix, so
                // this runs only when no fix has arrived for that long. It then zeroes the shown
                // speed and lays the views out again.
                initSpeedLabel(speedText);
                gps.setSpeed(0.0F);
                recalculate();
                setViewsInPosition();               
            }
            
        }

    public final String TAG="NOVERLAYVIEW";

    // basic data for map
    private MapInfos mExtents;
    /**
     * Extents that CanvasView.updatevalue reads maxSide from when it places lines.
     * zoomWithAnimation and resetCenter set them to the target extents of an animation, and each
     * CanvasView.onDraw sets them back to mExtents at its end.
     */
    private MapInfos tmpExtents;
    
    /**
     * Screen pixel shift added to every child's layout in setViewsInPosition and multiTouchEvent.
     * Both reset it to zero after use, so a value set here applies to one layout pass only.
     */
    public double offsetX;
    
    public double offsetY;
    
    /**
     * Map rotation in degrees. When it is not zero, screen positions are rotated around the view
     * centre by it, and touch points are rotated back by its negative before they are turned into
     * map coordinates.
     */
    public float angle = 0.0f;
    
    private GestureDetector detector;

    public Point origin;

    private WindViewController winds;   
    
    /**
     * Views of the current route's waypoints, taken from Route.getPointViews. Element i is meant
     * to match the route's point i: deletion removes from both, and reverseRoute reverses both.
     */
    private Vector<WayPointView> waypoints;
    
    private int distanceUnits;
    /**
     * Ratio of mapSize to maxSide, refreshed by recalculate. getBoundsForView divides by it, so
     * recalculate has to run after the extents change and before views are placed.
     */
    private double scaleFactor;
    
    private CanvasView canvasView;
    
    /**
     * Pool of reusable station pins. The constructor creates 50, and fillTideOrCurrentVecttor adds
     * more when a descriptor lists more stations. Only the first getTidesAndCurrentsSize() entries
     * are laid out, animated or shown.
     */
    private Vector<PinView> tidesAndCurrentsPin;

    public BlinkingView blinker;
    
    /**
     * Balloon that shows the route length (type 8). Its tag holds the map Point the balloon is
     * anchored to, and setViewsInPosition casts the tag back to a Point to reposition it.
     */
    private LateralBaloon baloonRoute;
    /**
     * Start and end pins of a searched route. Their balloons carry delete buttons wired in the
     * constructor, and setRoutePin1 and setRoutePin2 drop them onto map points.
     */
    private LiftPinView route1, route2;
    /**
     * Pins with balloons for the two ends of a lift, shown by showLiftsBaloon. Pressing either
     * balloon's button hands that end to RouteManager as the next route point.
     */
    public LiftPinView liftPinStart, liftPinEnd;
    /**
     * Last touch position in screen pixels, written by onDown, onScroll and the ACTION_UP branch
     * of onTouch.
     */
    private Point startP;
    /**
     * Map point the distance balloon is anchored to. setBaloon sets it for types 3, 4 and 6, and
     * setViewsInPosition and the short setPinInPosition overload read it to reposition that
     * balloon.
     */
    Point pinPoint = new Point();
    
    /**
     * Searched route lines in map coordinates, one inner vector per polyline. CanvasView draws
     * them, and checkIfRouteIntersectPoint tests taps against them. Null means no route is shown.
     */
    private Vector<Vector<NavGeoPoint>> routePoints;

    /**
     * Static, so one value is shared by every NOverlayView. routeEditing below is per instance, so
     * the two can differ.
     *
     * Static, so it is shared by every instance. enableEditing sets it and disableEditing clears
     * it; routeEditing is the per-instance flag.
     *
     * Static, so it is shared by every instance. onDown lets a waypoint be dragged only while this
     * is true.
     */
    public static boolean editingRoute;

    /**
     * Read by singleTap and isEditingRoute. While it is set, a tap selects the touched waypoint or
     * adds a new one.
     */
    private boolean routeEditing;
    /**
     * Shared output of getBaloonScreenCoords: each call writes into this same Point and returns
     * it, so a caller must use the result before the next call. When that method skips its
     * computation, the previous value comes back unchanged.
     */
    private Point destPoint;
    // temporary point/rect reused to avoid new allocations
    private Point tmpPoint;
    
    public final static int PIN1 = 0;
    public final static int PIN2 = 1;
    
    private final static int SEL_LINES_WIDTH = 10;
    private final static int ROUTE_WIDTH = 24;
    private final static int TRACK_WIDTH = 7;
    private final static int LIFT_WIDTH = 3;
    private final static int LINES_WIDTH = 3;
    private final static int MIN_PIN_DISTANCE = 88;
    private final static int PROX_TIME = 60;
    private final static long SPEED_TAG_DURATION = 5000L;
    
    /**
     * Balloon type codes. setBaloon, setBaloonType and the click listeners switch on the same
     * values written as literals, so changing a value here does not change their behaviour.
     */
    private final static int BALOON_WAYPOINT = 5;
    public final static int BALOON_QI = 1;
    public final static int BALOON_SEARCH = 0;
    public final static int BALOON_ROUTE = 8;
    
    private final static int BALOON_TIDE_AND_CURRENT = 4;
    public final static int BALOON_INFO = 2;
    public final static int BALOON_SEARCH_NODETAIL = 7;
    public final static int BALOON_PHOTO = 10;
    private final static int BALOON_ARTICLE = 6;
    public final static int BALOON_DISTANCE = 3;
    public final static int BALOON_LIFT = 9;
    

    /**
     * Set from activeTrack in setTrack. CanvasView draws the parts of it that fall inside the
     * visible extents.
     */
    private Track track; //la traccia gps
    /**
     * Route being shown or edited. Its point list is the model and waypoints holds the matching
     * views. updateTripInfo, the undo button and getScreenMedian need it to be set first.
     */
    private Route currentRoute;
    /**
     * Track item whose track is drawn. doQuickInfo reports its dbId, or -2 when the dbId is not
     * positive, when a tap lies near the track.
     */
    private TrackItem activeTrack;
    
    /**
     * Marker views loaded from the content provider, plus the GPS icon. All of them are laid out
     * from their geo points on each reposition and animated on zoom.
     */
    private Vector<GeoIconView> markers;
    /**
     * Buffer that CanvasView refills on each frame with the track parts inside the extents. It is
     * emptied before each fill.
     */
    private Vector<Vector<Vector<Point3D>>> trackDisplayed = new Vector<Vector<Vector<Point3D>>>();
    /**
     * Lift lines shown with the current balloon. While they are set, LiftAnimator keeps restarting
     * to pulse their alpha, and hideBaloon clears them.
     */
    private Vector<Vector<Point3D>> liftPoints;
    /**
     * Child currently under the finger. onDown, or singleTap while editing or following a route,
     * sets it from getTouchedObject, onScroll moves it, and ACTION_UP clears it. The waypoint
     * delete listener also reads it as the waypoint to remove.
     */
    GeoItemsView movingView;
    /**
     * When true, getBoundsForView and getBaloonScreenCoords recompute positions from geo points.
     * When false, they keep the current bounds or the last result. setViewsInPosition clears it at
     * its end.
     */
    private boolean invalidated;
    /**
     * Set while a zoom or recenter animation runs. While it is set, CanvasView.onDraw clears
     * invalidated. setViewsInPosition and multiTouchEvent reset it.
     */
    private boolean animateCanvas;
    /**
     * True while a route is followed in the console. GPS fixes then drive navData, and the main
     * speed label stays hidden.
     */
    private boolean routeInConsole = false;
    
    /**
     * Marker for track playback. It is added and laid out only while isPlayback is true.
     */
    private TrackPinView trackPinView;
    boolean singleApp = true;
    /**
     * Full-size child that covers the overlay while the single-app view is on. Its visibility is
     * the flag that isSingleAppEnabled reads.
     */
    SingleAppMainView mSingleAppMainView;
    
    /**
     * Used for types 0, 1, 2, 7 and 10. Its tag carries what the button acts on: a NavItem, a
     * NavLatLon, station or resort info, or article info.
     */
    private Baloon baloon;//the baloon
    /**
     * Balloon with the delete button for the selected waypoint (type 5).
     */
    private BaloonBase baloonWayPoint;
    /**
     * Balloon for the pin distance (type 3), stations and resorts (4 and 9) and articles (6). Each
     * type swaps in its own layout.
     */
    private BaloonBase baloonDistance;
    /**
     * Which of pin1 and pin2 carries the distance balloon. It stays null until a pin is shown,
     * dragged or restored.
     */
    private PinView baloonPin = null;
    /**
     * Whole and decimal digits of the main speed label, looked up lazily inside speedText.
     */
    private TextView bigNumber;
    private TextView littleNumber;
    
    private TextView speedUnit;
    /**
     * Fields of the route editing info box, bound by setRouteLayout from the info layout.
     */
    private TextView totaldistanceValue;
    private TextView totaldistanceUnit;
    
    /**
     * Console fields for the distance and time from the fix to the last waypoint. The left pair
     * below shows the same for the active waypoint.
     */
    private TextView rightDistanceValue;
    private TextView rightDistanceUnit;
    
    private TextView leftDistanceValue;
    private TextView leftDistanceUnit;
    
    private TextView rightTimeValue;
    private TextView rightTimeUnit;
    
    private TextView totaltimeValue;
    private TextView totaltimeUnit;
    /**
     * Length of the selected leg. simpleCircle and selectedCircle show the numbers of the previous
     * and selected waypoints.
     */
    private TextView circleValue;
    private TextView circleUnit;
    
    /**
     * Speed digits and unit in the route console.
     */
    private TextView routeBigNumber;
    private TextView routeLittleNumber;
    private TextView routeSpeedUnit;
    /**
     * Total route length label, used when the navigation module is absent. The constructor looks
     * it up in the activity layout.
     */
    private TextView routeDistanceLabel;
    
    private TextView leftTimeValue;
    private TextView leftTimeUnit;
    
    /**
     * Estimated arrival clock time in the route console. The unit field shows AM or PM in 12-hour
     * mode and is hidden in 24-hour mode.
     */
    private TextView centerTimeArrivalValuel;
    private TextView centerTimeArrivalUnit;
    
    private RelativeLayout routeConsole;
    private LinearLayout routeInfoContainer; //Contenitore dei pulsanti salva/annulla della rotta
    private LinearLayout routeInfo; //Contenitore delle informazioni quando si sta creando una rotta
    /**
     * Speed label on the main map, set through setSpeedLabel.
     */
    private LinearLayout speedText;
    /**
     * Stays -1 until collectInfoForAutozoom first reads the console height.
     */
    private int routeConsoleHeigth = -1;

    
    // Route console display
    private GpsIconView gps;
        
    /**
     * Model behind the GPS icon, built once by setupGpsIcon from the last known GPS point.
     */
    private GeoIcon gpsd;
    
    
    private TextView simpleCircle;
    private TextView selectedCircle;
    
    /**
     * When true, the GPS icon shows a compass and the heading line is drawn fully transparent.
     */
    private boolean compassActivated;

    /**
     * Console button showing the number of the active waypoint.
     */
    private Button activeWayPoint;
    /**
     * While true, gpsUpdated skips recalculate and the relayout.
     */
    public boolean animationGoing;
    /**
     * NavItem behind the main balloon. onClick uses it to open the details screen, puts it back as
     * the balloon tag and clears it.
     */
    public NavItem balNI;
    private Calendar calendar;
    float currentDistance;
    float tmpDistance;
    boolean invisibleComponent;
    public int itemId;
    /**
     * Resort pin that shows the green icon. It goes back to the normal icon when another resort is
     * tapped, after a selection, or on a tap elsewhere.
     */
    private PinView lastSkiPinClicked;
    //route management
    private PinView selectedRoutePin;
    private boolean mShowSpeed;
    /**
     * Handler set by setHandler. Messages with what 1 and a map Point in obj go to the front of
     * its queue to centre the map there.
     */
    private Handler mapHandler;
    /**
     * Handler on the thread that built this view. It runs the speed reset and the delayed reset of
     * the resort pin icon.
     */
    private Handler mHandler;
    /**
     * Navigation state for the route console, built from the route's points by getNavigationInfo
     * or reverseRoute. It is null while no route is followed.
     */
    private NavigationData navData;
    /**
     * Clock format for the arrival time, chosen in setRouteInConsole from the device's 12 or 24
     * hour setting.
     */
    private SimpleDateFormat navigaionModuleDateFormat;
    private NumberFormat nf;
    private View scaleLine;
    View scaleSightsLine;
    private View scaleText;
    /**
     * Shared scratch Rect created by the CanvasView constructor, so it exists only once canvasView
     * is built. Many methods write into it, so its value must not be kept across calls.
     */
    private Rect tmpRect;
    String ugc_name;
    /**
     * Layout in the activity that is shown while the view finders are active. Its visibility is
     * what isMovingUGCObjects reports.
     */
    private View ugc_move;
    private int wp_height;
    private int wp_width;
    private boolean zoomed;
    /**
     * While true, setBaloon does nothing, and updateScaleLine leaves the main scale text
     * untouched.
     */
    private boolean inSightEnabled = false;
    /**
     * Built lazily by drawPinInPosition at the first requested position. The station lists come
     * from it, and disableCurrentAndTidePin clears it.
     */
    MyInfoDescriptor myInfoDescriptor = null;
    Vector<MyInfoDescriptor.StationInfo> current = null;
    Vector<MyInfoDescriptor.StationInfo> tide = null;
    private boolean is24Format = false;
    private boolean mSightOverlayEnabled = true;
    /**
     * Reused screen points for the ends of each route leg in CanvasView.
     */
    Point marineRoutefirstPoint = new Point();
    Point marineRoutesecondPoint = new Point();
    Point baloonWayPointPosition = new Point();
    Point rotatedPoint = new Point();
    private boolean isArticleShown = false;
    private boolean skiIsShowing = false;
    /**
     * Reused output of fxyToMM during drags.
     */
    Point movoToDst = new Point();
    /**
     * When true, the next fix in route console rebuilds navData from that fix.
     */
    private boolean firstFixInRouteConsole = true;
    /**
     * Set when the pins were just shown or moved. If no pin carries the balloon,
     * setDistanceForPins then gives it to pin2 once and clears this flag.
     */
    private boolean toggledPin = false;
    private boolean isPlayback = false;
    private Point movePoint = new Point();
    private boolean isTidePinEnabled = false;
    private boolean isCurrentPinEnabled = false;
    /**
     * Position code given to setPosition. The station select button returns it to the calling
     * activity as the location extra.
     */
    int pinPosition = 0;
    /**
     * The three final listeners must each be assigned exactly once in every constructor. After
     * that they cannot be swapped, so the same instance is handed out each time.
     *
     * Deletes the waypoint held in movingView from the route's points, the waypoint list and this
     * view group, then fixes numbering, selection and the map centre.
     */
	private final View.OnClickListener wayPointDeleteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.delete_waypoint) {
				WayPointView wayPoint = (WayPointView)movingView;
				Log.i(TAG, "sdelete_waypoint.. null?? " + (wayPoint == null));
				if(wayPoint != null) {
					// The deleted point's number; the renumbering loop below starts from it.
					int no = ((WayPoint)wayPoint.item).getNo();
					WayPoint toRemove = (WayPoint)wayPoint.item;
					currentRoute.getPoints().remove(toRemove);
					waypoints.remove(wayPoint);
					removeView(wayPoint);
					int size = waypoints.size();
					Vector<WayPoint> tmpVector = currentRoute.getPoints();
					// With two or more points left, each point from index no on gets its index as
					// its number, and the selection moves to the point before the deleted one, or
					// to the first. Example: deleting number 2 of 0 to 4 leaves 0, 1, 3, 4; the
					// loop renumbers indices 2 and 3, and number 1 is selected.
					if(size > 1) {
						// rinumera i waypoint successivi a quello rimosso
						for(int i = no; i < size; i++)
							tmpVector.elementAt(i).setNo(i);
						int selected = (no == 0) ? 0 : no - 1;
						currentRoute.setWaypointSelected(selected);
						selectWayPoint(selected);
					} else {
						// With one point or none left, the advice text replaces the info box.
						routeInfo.findViewById(R.id.advice).setVisibility(View.VISIBLE);
						routeInfo.findViewById(R.id.infoBox).setVisibility(View.GONE);
						// A lone remaining point is numbered and selected as 1, the number
						// addWayPoint gives a first point.
						if(size == 1) {
							tmpVector.firstElement().setNo(1);
							currentRoute.setWaypointSelected(1);
							selectWayPoint(1);
						} else if(size == 0) {
							// With the route empty, save gives way to undo, and the method returns
							// before centring, since there is no point to centre on.
							if(routeInfoContainer != null) {
								routeInfoContainer.findViewById(R.id.saveRoute).setVisibility(View.GONE);
								routeInfoContainer.findViewById(R.id.undoRoute).setVisibility(View.VISIBLE);
							}
							hideBaloonWaypoint();
							return;
						}
					}
					updateTripInfo();
					hideBaloonWaypoint();
					invalidate();
					// With more than one point, the selected number equals the index. With one
					// point, that point is numbered 1, so its index is the number minus one. A
					// missing selection gives -1 and stops here.
					int labelSelect = getWaypointSelected();
					int indexLabelSelect = (size > 1) ? labelSelect : labelSelect - 1;
					if(size < indexLabelSelect || indexLabelSelect < 0)
						return;
					// centra la mappa sul waypoint selezionato
					WayPoint centerTo = currentRoute.getPoints().elementAt(indexLabelSelect);
					if(mapHandler != null && centerTo != null) {
						// The message carries what 1 and a map point in obj, as the resort pin
						// listener also sends.
						Message m = Message.obtain();
						m.what = 1;
						m.obj = centerTo.geoPoint;
						mapHandler.sendMessageAtFrontOfQueue(m);
					}
				}
			}
			// Cleared on every click, whether or not a waypoint was deleted.
			movingView = null;
		}
	};
	private final View.OnClickListener mSkiPinClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The balloon's select button opens the edit screen for the resort held in the main
			// balloon's tag, with request code 30.
			if(v.getId() == R.id.baloon_button) {
				Intent i = new Intent((Activity)getContext(), MyInfoEditActivity.class);
				NaviItemAppSkiResort info = (NaviItemAppSkiResort)baloon.getTag();
				if(info != null) {
					i.putExtra("skiinfo", info);
					Location l = new Location("");
					l.setLatitude(info.currentLatitude);
					l.setLongitude(info.currentLongitude);
					// latLongToMm turns the resort's latitude and longitude into the map
					// coordinates the descriptor needs.
					Point baloonPoint = NavManager.latLongToMm(l);
					MyInfoDescriptor mid = MyInfoDescriptor.createInfoDescriptor(baloonPoint.x, baloonPoint.y, info.itemName, getContext());
					i.putExtra("descriptor", mid);
					// Location -2 here, while the station pins pass pinPosition.
					i.putExtra("location", -2);
					((Activity)getContext()).startActivityForResult(i, 30);
				}
				// The green pin goes back to the normal icon one second later when a handler
				// exists, otherwise at once.
				if(mHandler != null) {
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(lastSkiPinClicked != null)
								lastSkiPinClicked.setIconId(R.drawable.pinattach);
							lastSkiPinClicked = null;
						}
					}, 1000L);
				} else {
					if(lastSkiPinClicked != null)
						lastSkiPinClicked.setIconId(R.drawable.pinattach);
					lastSkiPinClicked = null;
				}
				// Logs an analytics event for the selection.
				FlurryAgent.logEvent("Snow Report - location selected only from map");
			} else {
				// A tap on a resort pin turns the previous green pin back and this one green. If
				// the view is not a PinView, the cast fails, the new pin keeps its icon, and the
				// rest still runs.
				try {
					if(lastSkiPinClicked != null)
						lastSkiPinClicked.setIconId(R.drawable.pinattach);
					PinView p = (PinView)v;
					p.setIconId(R.drawable.pinattach_green);
					lastSkiPinClicked = p;
				} catch(Exception e) {}
				// The tag holds the resort that manageResortsPin set on the pin.
				NaviItemAppSkiResort infos = (NaviItemAppSkiResort)v.getTag();
				String name = infos.itemName;
				if(baloon != null) {
					Location l = new Location("");
					l.setLatitude(infos.currentLatitude);
					l.setLongitude(infos.currentLongitude);
					Point baloonPoint = NavManager.latLongToMm(l);
					// Centres the map on the resort before the balloon opens.
					if(mapHandler != null) {
						Message m = Message.obtain();
						m.what = 1;
						m.obj = baloonPoint;
						mapHandler.sendMessageAtFrontOfQueue(m);
					}
					setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 4, "", null);
					// The resort goes on the main balloon's tag, which the select branch above
					// reads, although the text shows in baloonDistance.
					baloon.setTag(infos);
					// setBaloon gives the button the station pins' listener: a resort's comes back here
					baloonDistance.findViewById(R.id.baloon_button).setOnClickListener(this);
				}
			}
		}
	};
	private final View.OnClickListener mPinClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Select button in a station or article balloon.
			if(v.getId() == R.id.baloon_button) {
				Intent i = new Intent();
				Log.i(TAG, "select pressed.... ");
				// baloon.baloonType is the main balloon's field, which setArticlePin sets to 6 to
				// mark article mode while the text shows in baloonDistance. In that mode the
				// button opens the nearby articles switcher inside the parent StoreActivity, and a
				// parent of another class is caught and printed.
				if(baloon.baloonType == 6) {
					try {
						StoreActivity storeActivity = (StoreActivity)((Activity)getContext()).getParent();
						((Activity)getContext()).getIntent();
						Intent intent1 = new Intent(getContext(), NearbyArticlesSwitcherActivity.class);
						NearbyArticlesMapActivity.MetaInfoForArticle infos = (NearbyArticlesMapActivity.MetaInfoForArticle)baloon.getTag();
						intent1.putExtra("index_type", 7);
						intent1.putExtra("index_articles_list", infos.obj);
						storeActivity.pushActivityOn(3, "NEARBYARTICLESSWITCHER", intent1);
					} catch(ClassCastException e) {
						e.printStackTrace();
					}
				} else {
					// Station balloon: returns the station url and type and pinPosition to the
					// calling activity with result -1 (Activity.RESULT_OK), then finishes it.
					MyInfoDescriptor.StationInfo infos = (MyInfoDescriptor.StationInfo)baloon.getTag();
					i.putExtra("location", pinPosition);
					i.putExtra("url", infos.url);
					i.putExtra("type", infos.type);
					((Activity)getContext()).setResult(-1, i);
					((Activity)getContext()).finish();
				}
			} else if(baloon.baloonType == 6) {
				// An article pin tapped: the title is a count when the pin groups more than one
				// article, otherwise the article's title.
				NearbyArticlesMapActivity.MetaInfoForArticle infos = (NearbyArticlesMapActivity.MetaInfoForArticle)v.getTag();
				String name;
				if(infos.obj != null && infos.obj.size() > 1)
					name = getContext().getString(R.string.number_articles_available, infos.obj.size());
				else
					name = infos.title;
				Log.i(TAG, " " + name + " cliccked");
				if(baloon != null) {
					Location l = new Location("");
					l.setLatitude(infos.lat);
					l.setLongitude(infos.lng);
					Point baloonPoint = NavManager.latLongToMm(l);
					// The tag is set before setBaloon because setBaloon's type 6 branch reads it
					// to choose the button text.
					baloon.setTag(infos);
					setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 6, "", null);
				}
			} else {
				// A station pin: its StationInfo already holds map coordinates in position.
				MyInfoDescriptor.StationInfo infos = (MyInfoDescriptor.StationInfo)v.getTag();
				String name = infos.name;
				Log.i(TAG, " " + name + " cliccked");
				if(baloon != null) {
					Point baloonPoint = new Point(infos.position);
					setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 4, "", null);
					baloon.setTag(infos);
				}
			}
		}
	};
    /**
     * Follows routeInConsole through setRouteInConsole. It gates the console text updates and
     * isRouteInConsoleDown.
     */
    public boolean updateAutozoom = true;
    /**
     * Result object that collectInfoForAutozoom refills and returns on each call.
     */
    AutoZoomInfo autozoomInfo = new AutoZoomInfo();
    Point gpsScreen = new Point();
    Point targetScreen = new Point();
    /**
     * Pins for articles or ski resorts. Both uses share this list, and each fill empties it first.
     */
    Vector<PinView> articlePinView = new Vector<PinView>();
    // used for lift animation
    private LiftAnimator liftAnimator = new LiftAnimator(1000L, 33L);
    private float mScale; //scale given by metrics for drawing covering DPI.
    // resets the speed label and the gps speed
    private SpeedRemover speedRemover;
    public PinView pin1; // drag pins
    public PinView pin2; // drag pins
    /**
     * Movable sight shown while placing user content. stillViewFinder stays where the sight
     * started, and moveTouchedObject never moves it.
     */
    private UgcSight viewFinder;
    private UgcSight stillViewFinder;
    /**
     * Five density-independent pixels in screen pixels, the touch tolerance getNextIndex uses to
     * find a route leg.
     */
    private final int FIVEPX_INDPI;
    private SharedPreferences mPreferences;
    /**
     * Undo button from the activity layout, used when the navigation module is absent.
     */
    private Button undo;

	/**
	 * Costruttore di base
	 * @param r la route in uso
	 */
	public NOverlayView(Context context,  MapInfos extents, View dist, Route r, View bear, View hideDistance){
		// Builds every child once and attaches most of them here, so later methods only move them
		// or change their visibility. The order matters: canvasView creates tmpRect, gps must
		// exist before the pins, and the balloons are added after the markers.
		super(context);
		mScale = getContext().getResources().getDisplayMetrics().density;
		// Lets children draw outside their own bounds and this view's padding.
		setClipChildren(false);
		setClipToPadding(false);
		destPoint = new Point();
		tmpPoint = new Point();
		// Added first, so later children draw above it until enableSingleAppView brings it to the
		// front.
		mSingleAppMainView = new SingleAppMainView(context,extents);
		addView(mSingleAppMainView);
		mSingleAppMainView.setVisibility(View.GONE);
		// The context must be an Activity, since it is cast to one here and in many other places.
		ugc_move = ((Activity)context).findViewById(R.id.moveLayout);
		if(ugc_move!=null){
			ugc_move.setVisibility(View.GONE);
		}
		speedRemover = new SpeedRemover();
		mHandler = new Handler();
		track = null; //traccia gps a null
		
		// A route given here becomes current at once, with its first point selected.
		if(r!=null) {
			currentRoute=r;
			waypoints = r.getPointViews(getContext());
			selectWayPoint(0);
		}
		animateCanvas = false;
		invalidated = true; //imposta che va ridisegnato il layout
		mExtents = extents;
		tmpExtents = extents;
		scaleFactor = 1;
		// The CanvasView constructor also creates tmpRect, so nothing may use tmpRect before this
		// line.
		canvasView = new CanvasView(context);
		addView(canvasView);
		markers = new Vector<GeoIconView>();
		
		// This class is its own gesture and double-tap listener, and onTouch feeds every event to
		// the detector.
		detector = new GestureDetector(this);
		detector.setOnDoubleTapListener(this);

		tidesAndCurrentsPin = new Vector<PinView>();
		// Pre-creates 50 station pins; fillTideOrCurrentVecttor adds more only when a list is
		// longer.
		for(int i=0; i<50;i++){
			PinView t = PinView.create(context, 0, 0, null);
			tidesAndCurrentsPin.add(t);
		}
		SettingsData s = SettingsData.getInstance(null);
		// Distance units at construction time; setDistanceUnits changes them later.
		distanceUnits = s.distanceUnits;
		// Needs NLocationManager. On failure the exception is only printed and gps stays null.
		setupGpsIcon();
		
		
		
					
		// The distance pins take the GPS icon, which moveTouchedObject later asks them about when
		// a pin is dropped on it. They stay invisible until togglePins places them.
		pin1 = PinView.create(context, -1000000, 0, gps);
		pin1.bringToFront();
		pin2 = PinView.create(context, 1000000, 0, gps);
		pin2.bringToFront();
		liftPinStart = LiftPinView.create(context, -1000000, 0, R.drawable.pinattach_green,-1);
		liftPinEnd = LiftPinView.create(context, -1000000, 0, R.drawable.pinattach_green,-1);
		trackPinView = TrackPinView.create(context, -1000000, 0, -1,-1);
		
		// stillViewFinder draws no text, unlike the movable sight.
		viewFinder = UgcSight.create(context, -1000000, 0, null);
		stillViewFinder = UgcSight.create(context, 100000, 0, null);
		stillViewFinder.setDrawText(false);
		liftPinStart.setVisibility(View.GONE);
		liftPinEnd.setVisibility(View.GONE);
		pin1.setVisibility(View.INVISIBLE);
		pin2.setVisibility(View.INVISIBLE);
		blinker = new BlinkingView(context, new GeoItems(1146182, 5365046,-1));
		viewFinder.setVisibility(View.INVISIBLE);
		stillViewFinder.setVisibility(View.INVISIBLE);
		startP = new Point();
		addView(pin1);
		addView(pin2);
		// The tag must always be a Point, since setViewsInPosition casts it.
		baloonRoute = new LateralBaloon(context);
		baloonRoute.setTag(new Point());
		addView(baloonRoute);
		
		route1 = LiftPinView.create(context, -100000000, -10000000, R.drawable.pinattach, R.layout.delete_waypoint_layout);
		route1.bringToFront();
		Button b = (Button)route1.getBaloon().findViewById(R.id.delete_waypoint);
		b.setText(context.getString(R.string.del));
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deleting the start pin also removes the end pin and the route lines, clears both
				// points in RouteManager and tells its listener that the search starts again.
				if(baloonRoute!=null)
					baloonRoute.setVisibility(View.GONE);
				if(route2.getVisibility() == View.VISIBLE) {
					if(routePoints != null) routePoints.clear();
					routePoints=null;
					route2.setVisibility(View.GONE);
					route2.getBaloon().setVisibility(View.GONE);
					removeView(route2.getBaloon());
					invalidate();
					canvasView.invalidate();
				}
				route1.setVisibility(View.GONE);
				
				RouteManager.getInstance().setSecondPoint(null, null);
				RouteManager.getInstance().setFirstPoint(null, null);
				RouteManager.getInstance().getmListener().onRouteStart();
				invalidate();
				canvasView.invalidate();
				route1.getBaloon().setVisibility(View.GONE);
				removeView(route1.getBaloon());
			}
		});
		
		route2 = LiftPinView.create(context, -100000000, -10000000, R.drawable.pin_green, R.layout.delete_waypoint_layout);
		route2.bringToFront();
		Button b1 = (Button)route2.getBaloon().findViewById(R.id.delete_waypoint);
		b1.setText(context.getString(R.string.del));
		b1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deleting the end pin keeps the start pin: only the second point and the lines
				// are cleared, the second point becomes unselectable, and the listener goes back
				// to the first-selected state.
				if(routePoints != null) routePoints.clear();
				if(baloonRoute!=null)
					baloonRoute.setVisibility(View.GONE);
				routePoints=null;
				RouteManager.getInstance().setSecondPoint(null, null);
				RouteManager.getInstance().setSecondPointSelectable(false);
				RouteManager.getInstance().getmListener().onFirstSelected();
				route2.setVisibility(View.GONE);
				route2.getBaloon().setVisibility(View.GONE);
				removeView(route2.getBaloon());
				invalidate();
				canvasView.invalidate();
			}
		});
		
		addView(route1);
		addView(route2);
		route1.setVisibility(View.GONE);
		route2.setVisibility(View.GONE);
		addView(blinker);
		addView(viewFinder);
		addView(stillViewFinder);
		// Touches on the overlay come to onTouch.
		setOnTouchListener(this);
		// Loads the markers and attaches the GPS icon. The balloons do not exist yet; the methods
		// it calls test them for null.
		refreshMarkers();
		
		// Balloons are added after the markers so they draw above them.
		baloon = new Baloon(context);
		baloonDistance = new BaloonBase(context);
		baloonWayPoint = new BaloonBase(context);
		
		baloonRoute.setVisibility(View.GONE);
		
		addView(baloon);
		addView(baloonDistance);
		addView(baloonWayPoint);
		
		hideBaloonDistance();
		hideBaloonWaypoint();
		hideBaloon();
		// Five pixels scaled by the screen density, for example 10 at density 2.
		FIVEPX_INDPI = (int) (5*context.getResources().getDisplayMetrics().density);
		try {
			NLocationManager loc = NLocationManager.getInstance();
			// With no GPS fix yet (last point 0,0), the icon stays hidden.
			if (loc.getLastGpsPoint().equals(0,0)) {
				hideGpsIcon();
			} 
		} catch(Exception e) {
			e.printStackTrace();
		}

		mPreferences = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", Context.MODE_PRIVATE);
		
		// The undo button and the route length label live in the activity layout, not in this
		// view.
		undo = (Button)((Activity)context).findViewById(R.id.routeUndoButton);
		if(undo != null) {
			undo.setVisibility(View.GONE);
			undo.setOnClickListener(this);
		}
		routeDistanceLabel = (TextView)((Activity)context).findViewById(R.id.routeText);
		if(routeDistanceLabel!=null)
			routeDistanceLabel.setVisibility(View.GONE);
	}

	/**
	 * Builds the GPS icon once from the last GPS point. A failure is only printed, and gps then
	 * stays null.
	 */
	private void setupGpsIcon() {
		try {
			if (gps == null) {
				gpsd = new GeoIcon(NLocationManager.getInstance().getLastGpsPoint().x, NLocationManager.getInstance().getLastGpsPoint().y, -1, R.drawable.gps, "", "");
				gps = new GpsIconView(getContext(), gpsd);
				gps.layout(0, 0, getContext().getResources().getDrawable(R.drawable.gps).getIntrinsicHeight(), getContext().getResources().getDrawable(R.drawable.gps).getIntrinsicWidth());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the route start pin on a map point with a 200 ms slide. A hidden pin is first laid out
	 * centred just above the top edge, so the slide comes from there.
	 */
	public void setRoutePin1(NavGeoPoint point) {
		boolean oldInv = invalidated;
		if (route1.getVisibility() == View.GONE) {
			route1.layout(getWidth()/2 - route1.getWidth()/2, -route1.getHeight(), getWidth()/2 + route1.getWidth()/2, 0);
		}
		
		int left = route1.getLeft();
		int top = route1.getTop();
		
		route1.item.setXY((int)point.getX(), (int)point.getY());
		route1.setVisibility(View.VISIBLE);
		// getBoundsForView recomputes from the geo point only while invalidated is true, so it is
		// forced for this lookup and then restored.
		invalidated = true;
		Rect animationRect = new Rect();
		getBoundsForView(route1, animationRect);
		invalidated = oldInv;
		// The slide runs from the current layout to the target. fillAfter holds the pin there
		// until onAnimationEnd clears the animation and lays everything out through a neutral
		// multiTouchEvent (no scroll, scale 1).
		Animation a = new TranslateAnimation(0, animationRect.left - left, 0, animationRect.top - top);
		a.setDuration(200);
		a.setFillAfter(true);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				route1.clearAnimation();
				multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
			}
		});
		route1.startAnimation(a);
	}

	/**
	 * Same as setRoutePin1, for the end pin.
	 */
	public void setRoutePin2(NavGeoPoint point) {
		boolean oldInv = invalidated;
		if (route2.getVisibility() == View.GONE) {
			route2.layout(getWidth()/2 - route2.getWidth()/2,-route2.getHeight(), getWidth()/2 + route2.getWidth()/2, 0);
		}
		
		int left = route2.getLeft();
		int top = route2.getTop();
		
		route2.item.setXY((int)point.getX(), (int)point.getY());
		route2.setVisibility(View.VISIBLE);
		invalidated = true;
		Rect animationRect = new Rect();
		getBoundsForView(route2, animationRect);
		invalidated = oldInv;
		Animation a = new TranslateAnimation(0, animationRect.left - left, 0, animationRect.top - top);
		a.setDuration(200);
		a.setFillAfter(true);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				route2.clearAnimation();
				multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
			}
		});
		route2.startAnimation(a);
	}

	public boolean isMainScreen() {
		// True only when no mode is active: no wind layer, sight, station or article pins,
		// single-app view, route editing or moving of user content. gpsUpdated shows the speed
		// label only then.
		return winds == null && !isMyInfoSightEnabled() && !isDisplayingTideAndCurrentPins() && !isDisplayingArticlesPin() && !isSingleAppEnabled() && !isEditingRoute() && !isMovingUGCObjects();
	}

	public void toggleBaloonInit(boolean doNotTogglePin) {
		// Acts only when the argument is true: it hides the distance pins if shown, and the main
		// balloon. disableCurrentAndTidePin passes false, so there it does nothing.
		if(doNotTogglePin){
			if(pin1.getVisibility() == View.VISIBLE)
				togglePins();
			hideBaloon();	
		}
	}

	public void enableMyInfoSight() {
		inSightEnabled = true;
		hideBaloon();
	}

	public void disableMyInfoSight() {
		inSightEnabled = false;
	}

	public boolean isMyInfoSightEnabled() {
		return inSightEnabled;
	}

	public void enableSingleAppView() {
		// Shows the single-app view above the other children. Pins that were visible are hidden,
		// and pinsEnabled records that, so disableSingleAppView can show them again at the same
		// places.
		bringChildToFront(mSingleAppMainView);
		mSingleAppMainView.initialize();
		mSingleAppMainView.setVisibility(View.VISIBLE);
		// remove any opened baloon
		hideBaloon();
		
		mSingleAppMainView.pinsEnabled = pinsEnabled();
		if(mSingleAppMainView.pinsEnabled) togglePinsKeepingPosition();
	}

	public boolean isInUgcChartEditMode() {
		return viewFinder.getVisibility() == View.VISIBLE;
	}

	public TrackPinView getTrackPinView() {
		return trackPinView;
	}

	public void disableSingleAppView() {
		// Shows the pins again if enabling hid them, then records the current pin state.
		if (isSingleAppEnabled()) {
			mSingleAppMainView.resetCanvas();
			mSingleAppMainView.setVisibility(View.GONE);
			if(mSingleAppMainView.pinsEnabled) togglePinsKeepingPosition();
			mSingleAppMainView.pinsEnabled = pinsEnabled();
		}
	}

	public void removeLiftsBaloon() {
		// Hides and detaches both lift pins and their balloons. showLiftsBaloon also calls it
		// before adding them again.
		liftPinStart.setVisibility(View.GONE);
		liftPinEnd.setVisibility(View.GONE);
		removeView(liftPinStart);
		removeView(liftPinEnd);
		BaloonBase baloon = liftPinStart.getBaloon();
		BaloonBase baloon2 = liftPinEnd.getBaloon();
		removeView(baloon);
		removeView(baloon2);
		baloon.setVisibility(View.GONE);
		baloon2.setVisibility(View.GONE);
	}

	/**
	 * Shows pins with select balloons at both ends of a lift. Adding fails if a view still has a
	 * parent, so on failure all four are removed and added again.
	 */
	public void showLiftsBaloon(final int firstX, final int firstY, final int secondX, final int secondY) {
		Point point = new Point(firstX, firstY);
		Point point2 = new Point(secondX, secondY);
		liftPinStart.setPoint(point);
		liftPinEnd.setPoint(point2);
		BaloonBase baloon = liftPinStart.getBaloon();
		BaloonBase baloon2 = liftPinEnd.getBaloon();
		try{ 
			addView(liftPinStart);
			addView(liftPinEnd);
			addView(baloon);
			addView(baloon2);
		}
		catch (Exception e) {
			removeLiftsBaloon();
			addView(liftPinStart);
			addView(liftPinEnd);
			addView(baloon);
			addView(baloon2);
		}
		liftPinStart.setVisibility(View.VISIBLE);
		liftPinEnd.setVisibility(View.VISIBLE);
		View baloonButton = baloon.findViewById(R.id.baloon_button);
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting either end removes both balloons and hands that end to RouteManager as
				// the next route point.
				removeLiftsBaloon();
				RouteManager.getInstance().setNextPoint(new NavGeoPoint(firstX, firstY), NOverlayView.this);
				FlurryAgent.endTimedEvent("Route Search - Lift select balloon pressed");
			}
		}; 
		baloonButton.setOnClickListener(clickListener);
		
		baloonButton = baloon2.findViewById(R.id.baloon_button);
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeLiftsBaloon();
				RouteManager.getInstance().setNextPoint(new NavGeoPoint(secondX, secondY), NOverlayView.this);
				FlurryAgent.endTimedEvent("Route Search - Lift select balloon pressed");
			}
		}; 
		baloonButton.setOnClickListener(clickListener);
		baloon.setVisibility(View.VISIBLE);
		baloon2.setVisibility(View.VISIBLE);
		setViewsInPosition();
	}

	public void setBaloon(final int x, final int y, final int iconId, String text, String subtitle, int baloonType, String fileUrl, Vector<Vector<Point3D>> liftPoint) {
		Bitmap icon = null;
		// Decodes the icon only for a positive resource id, so -1 or 0 mean no icon, and the image
		// view then shows nil_icon.
		if (iconId > 0) {
			icon = BitmapFactory.decodeResource(getResources(), iconId);
		}
		setBaloon(x, y, icon, text, subtitle, baloonType, fileUrl, liftPoint);
	}

	public int getPinIndexHavingBalloon() {
		// Returns 1 for pin1, and 2 for pin2 or when no pin carries the balloon: the codes
		// restorePinsPosition accepts.
		int index = 2;
		if(baloonPin!=null){
			if(baloonPin.equals(pin1))
			index = 1;
			else if(baloonPin.equals(pin2))
			index = 2;
		}
		return index;
	}

	public void setBaloon(final int x, final int y, final Bitmap icon, String text, String mSubtitle, int baloonType, final String fileUrl, final Vector<Vector<Point3D>> liftPoint) {
		// The lift lines are attached before the early returns below, so they show and pulse even
		// when the balloon itself is suppressed.
		liftPoints = liftPoint;
		if (liftPoint != null) {
			liftAnimator.start();
		} else {
			liftAnimator.cancel();
		}
		// No balloon while the sight is on or a view finder is being dragged.
		if (inSightEnabled || (movingView != null && (movingView.equals(viewFinder) || movingView.equals(stillViewFinder)))) {
			return;
		}
		View mBaloon;
		// setBaloonType swaps in the layout for the type and returns its root; a type with no
		// layout shows nothing.
		mBaloon = setBaloonType(baloonType);
		if (mBaloon == null) {
			return;
		}
		boolean oldInv = invalidated;
		// Forces fresh screen coordinates for the placement below; the old flag is restored at the
		// end.
		invalidated = true;
		switch (baloonType) {
			// Search and lat/long balloons open details through onClick. With lift lines, the
			// button is hidden and disabled.
			case 0:
			case 1:
				if (liftPoint == null) {
					mBaloon.findViewById(R.id.baloon_button).setOnClickListener(this);	
				} else {
					mBaloon.findViewById(R.id.baloon_button).setVisibility(View.INVISIBLE);
					mBaloon.findViewById(R.id.baloon_button).setEnabled(false);
				}
				break;
			case 2:
			case 7:	
				mBaloon.findViewById(R.id.baloon_button).setVisibility(View.INVISIBLE);
				mBaloon.findViewById(R.id.baloon_button).setEnabled(false);
				break;
			// Article balloon: the button reads "list" when the tagged article group holds more
			// than one article, so the main balloon's tag has to be set before this call.
			case 6:
				Button baloonButton = ((Button)mBaloon.findViewById(R.id.baloon_button));
				if (baloonButton != null) {
					baloonButton.setOnClickListener(mPinClickListener);
					String subtitle = ((NearbyArticlesMapActivity.MetaInfoForArticle)baloon.getTag()).obj.size() > 1 ? getContext().getString(R.string.list) : getContext().getString(R.string.view);
					baloonButton.setText(subtitle);
				}
				break;
			case 4:
				mBaloon.findViewById(R.id.baloon_button).setOnClickListener(mPinClickListener);
				break;
			case 5:
				// Waypoint balloon: its delete button removes the waypoint held in movingView.
				mBaloon.findViewById(R.id.delete_waypoint).setOnClickListener(wayPointDeleteClickListener);
				break;
			case 10:
				ImageView im = (ImageView)mBaloon.findViewById(R.id.baloon_img);
				// Photo balloon: the file is decoded and scaled so its longer side is 200 dp.
				// Example: 800 by 600 at density 2 gives 1600 by 1200, scale 400/1600 = 0.25, so
				// 400 by 300. The full bitmap is recycled once the copy exists.
				Bitmap bm = BitmapFactory.decodeFile(fileUrl);
				int h = (int)(bm.getHeight()*mScale);
				int w = (int)(bm.getWidth()*mScale);		
				int mSize = h > w ? 	h : w;
				// scale the longer side to 200 density-scaled pixels
				float scale = (200*mScale)/mSize;
				if (scale<=0) scale = (float)1.0;
				w = (int)(w*scale);
				h = (int)(h*scale);
				Bitmap mbitmap = Bitmap.createScaledBitmap(bm, w, h, true);
				bm.recycle();
				im.setOnClickListener(this);
				im.setImageBitmap(mbitmap);
				break;
			case 8:
				// Route balloon: text carries the route length as a number string, which is parsed
				// and formatted with the distance settings.
				TextView distanceValue = (TextView)mBaloon.findViewById(R.id.distanceValue);
				float distance = Float.valueOf(text);
	  	  		SettingsData s = SettingsData.getInstance(null);
				SpannableStringBuilder b = Utils.getSpannableDistanceText(distance, s, getResources().getDisplayMetrics().density);
				distanceValue.setText(b);
				break;
			default:
				break;
		}

		
		// Image, title and subtitle are each filled only if the inflated layout has that view.
		ImageView im = (ImageView)mBaloon.findViewById(R.id.baloon_image);
		if (im != null) {
			if (icon != null) {
				im.setImageBitmap(icon);
			} else {
				im.setImageResource(R.drawable.nil_icon);
			}
		}
		TextView baloonTitle = (TextView)mBaloon.findViewById(R.id.baloon_title);

		if (baloonTitle!=null) {
			baloonTitle.setText(text);
		}

		TextView baloonSubtitle = (TextView)mBaloon.findViewById(R.id.baloon_subtitle);

		if (baloonSubtitle != null) {
			baloonSubtitle.setText(mSubtitle);
		}
		
		// The route balloon sits exactly at its point, with no pin offset, and keeps that point in
		// its tag.
		if(baloonType == 8){
			Point np = new Point(x, y);
			baloonRoute.setTag(np);
			int h = 0;
			baloonRoute.setVisibility(View.VISIBLE);	
			setPinInPosition(baloonRoute, np, h);
		}
		// Distance-balloon types are raised by half a pin height to sit above the pin. pinPoint
		// keeps the anchor for later repositioning.
		if( (baloonType==6) || (baloonType==3) || (baloonType==4) ) {
			pinPoint.x = x;
			pinPoint.y = y;
			
			Point np = new Point(x, y);
			showBaloonDistance();
			int h = pin1.getHeight() / 2;
			setPinInPosition(baloonDistance, np, h);
		}
		else 
		if( (baloonType==0) || (baloonType==10) || (baloonType == 1) || (baloonType == 2) || (baloonType == 7) ) {
			
			// Main-balloon types keep their anchor inside the balloon itself, where
			// setBaloonInPosition reads it.
			baloon.setAnchorPoint(x, y);				
			showBaloon();
			setBaloonInPosition();
		}
		else
		if((baloonType==5))	{
		
			// The waypoint balloon sits half a waypoint height above its point.
			baloonWayPointPosition.x = x;
			baloonWayPointPosition.y = y;
			
			showBaloonWaypoint();
			
			setPinInPosition(baloonWayPoint, baloonWayPointPosition, WayPointView.getMinimumHeightHCS() / 2);
		}
		
		invalidated = oldInv;
	}

	public void showBaloonDistance() {
		baloonDistance.setVisibility(View.VISIBLE);
		baloonDistance.bringToFront();
	}

	public void showBaloonWaypoint() {
		baloonWayPoint.setVisibility(View.VISIBLE);
		baloonWayPoint.bringToFront();
	}

	public void updateDataNavigation(){
			
		}

	public void hideBaloonWaypoint(){
		baloonWayPoint.setVisibility(View.GONE);
	}

	private void setBaloonInPosition() {
		// Places the main balloon with no scroll, at scale 1, around the view centre.
		setBaloonInPosition(0, 0, 1, (getWidth() / 2), (getHeight() / 2), getWidth() / 2, getHeight() / 2);
	}

	private void setBaloonInPosition(float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
		boolean oldInv = invalidated;
		invalidated = true;
	
		// Turns the balloon's anchor into screen coordinates under the given scroll and scale,
		// then rotates it by angle around (cX, cY). Example: angle 90, centre (100,100) and point
		// (150,100) give (100,150).
		Point p = getBaloonScreenCoords(baloon.getAnchorPoint(), scrollX, scrollY, Mscale, centerTX, centerTY);
		invalidated = oldInv;
		if (angle != 0) {
			float angle2 = (float)Math.toRadians(angle);
			float x2 = p.x;
			float y2 = p.y;
			p.x = (int) ((float) Math.cos(angle2) * (x2 -cX) - (float) Math.sin(angle2) * (y2 -cY) +cX);
			p.y = (int) ((float) Math.sin(angle2) * (x2 -cX) + (float) Math.cos(angle2) * (y2 -cY) +cY);
		} 
		baloon.setBaloonInPosition(p.x, p.y);
	}

	private void setPinInPosition(float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
		// Multi-touch form for the distance balloon at pinPoint.
		setPinInPosition(baloonDistance, pinPoint, scrollX, scrollY, Mscale, centerTX, centerTY, cX, cY);
	}

	public android.graphics.Point nearestPointOnLine(NavGeoPoint start, NavGeoPoint end, android.graphics.Point p, boolean clampToSegment) {
		// Projects screen point p onto the line through the screen positions of two map points.
		// dist is the projection's fraction of the way from A to B, and clamping keeps the result
		// on the segment. Example: A (0,0), B (10,0) and P (15,5) give 1.5, clamped to 1, so
		// (10,0).
		android.graphics.Point dest = new Point();
		android.graphics.Point point1 = new Point((int)start.getX(), (int)start.getY());
		android.graphics.Point point2 = new Point((int)end.getX(), (int)end.getY());
		android.graphics.Point aScreen = new Point();
		android.graphics.Point bScreen = new Point();
		mExtents.MMToXy(point1,aScreen);
		mExtents.MMToXy(point2,bScreen);
    double ABx = bScreen.x - aScreen.x; 
    double ABy = bScreen.y - aScreen.y; 
    double APx = p.x - aScreen.x; 
    double APy = p.y - aScreen.y; 
 
    double distAB2 = ABx*ABx + ABy*ABy; 
    double distAPAB = APx*ABx + APy*ABy; 

    double dist = distAPAB / distAB2; 
 
    // keep the projected point within the segment
    if(clampToSegment){
    	if (dist < 0) { 
    		dist = 0;
    	} else if (dist > 1) { 
    		dist = 1;
    	}         	
    }
    dest.set((int)(aScreen.x + ABx*dist), (int)(aScreen.y + ABy*dist));
    

    return dest;
	}

	private void setPinInPosition(BaloonBase baloonDistance, Point pinPoint, float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {		
		// Multi-touch placement of a balloon. The lift h is half a pin height in pin, station,
		// article or resort mode, half a waypoint height while editing a route, and zero for the
		// route balloon.
		boolean oldInv = invalidated;
		invalidated = true;
		Point p = getBaloonScreenCoords(pinPoint, scrollX, scrollY, Mscale, centerTX, centerTY);
		invalidated = oldInv;
		int h = pin1.getHeight() / 2;
		if (pinsEnabled() || isDisplayingTideAndCurrentPins() || isArticleShown || skiIsShowing ) {
			h = pin1.getHeight()/2;
		} else if (editingRoute) {
			h = WayPointView.getMinimumHeightHCS()/2;
		}
		if (baloonDistance.baloonType == 8) {
			h = 0;
		}
		if (angle != 0) {
			float angle2 = (float)Math.toRadians(angle);
			float x2 = p.x;
			float y2 = p.y;
			p.x = (int) ((float) Math.cos(angle2) * (x2 -cX) - (float) Math.sin(angle2) * (y2 -cY) +cX);
			p.y = (int) ((float) Math.sin(angle2) * (x2 -cX) + (float) Math.cos(angle2) * (y2 -cY) +cY);
		} 
		if (baloonDistance != null) baloonDistance.setBaloonInPosition(p.x, p.y - h);
		
	}

	private void setPinInPosition(BaloonBase baloonDistance, Point pinPoint, int pinHeigth) {		
		// Placement with no scroll, at scale 1, with a vertical lift given by the caller.
		Point p = getBaloonScreenCoords(pinPoint, 0, 0, 1, (getWidth() / 2), (getHeight() / 2));
		if (angle != 0) {
			float angle2 = (float)Math.toRadians(angle);
			float x2 = p.x;
			float y2 = p.y;
			float cX = getWidth() / 2;
			float cY = getHeight() / 2;
			p.x = (int) ((float) Math.cos(angle2) * (x2 -cX) - (float) Math.sin(angle2) * (y2 -cY) +cX);
			p.y = (int) ((float) Math.sin(angle2) * (x2 -cX) + (float) Math.cos(angle2) * (y2 -cY) +cY);
		} 
		if (baloonDistance != null) baloonDistance.setBaloonInPosition(p.x, p.y-pinHeigth);//show distance baloon on touch position
	}

	private Point getBaloonScreenCoords(Point baloonPoint, float scrollX, float scrollY, float Mscale, float centerTX, float centerTY) {
		// Map-to-screen conversion that also models a pinch in progress: the map point under
		// (centerTX, centerTY) stays fixed while the rest scales by Mscale and shifts by the
		// scroll. With no scroll and scale 1 it reduces to (x - originX) / metersPerPixel /
		// scaleFactor, as in getBoundsForView. It computes nothing when invalidated is false and
		// there is no scroll or scale.
		if (invalidated || scrollX != 0 || scrollY != 0 || Mscale != 1) {
				  double scaleFactorP = (double)mExtents.mapSize / (double)mExtents.maxSide; 
				  double mpp = mExtents.metersPerPixel / Mscale;
		
					int traCX,traCY, centerX,centerY, inc, xs, ys;
					mExtents.fxyToMM(centerTX, centerTY, tmpPoint);
					traCX = tmpPoint.x;
					traCY = tmpPoint.y;
					
					centerX = mExtents.getWest() + (int)(mExtents.metersPerPixel*(mExtents.maxSide*scaleFactorP)/2);
					centerY = mExtents.getNorth() - (int)(mExtents.metersPerPixel*(mExtents.maxSide*scaleFactorP)/2);
					inc = (int)(((double)mExtents.mapSize*mpp)/2);
					xs = (int)((double)scrollX*scaleFactorP*mpp);
					ys = (int)((double)scrollY*scaleFactorP*mpp);
					
					int w = (traCX - inc - xs - (int)(  (traCX - centerX)  / Mscale));
					int n = (traCY + inc + ys - (int)(  (traCY - centerY)  / Mscale));  

					int originXP = w+(int)(  ((mExtents.maxSide-getWidth())*scaleFactor*mpp )/2);
					int originYP = n-(int)(  ((mExtents.maxSide-getHeight())*scaleFactor*mpp)/2);	

					destPoint.x= (int) ((baloonPoint.x - originXP) / mpp / scaleFactorP);
					destPoint.y = (int) ((originYP - baloonPoint.y) / mpp / scaleFactorP);	
			}
			return 	destPoint;
	}

	private void recalculate() {
		// Sets the map origin at the screen's top-left. The extents cover maxSide pixels, and the
		// screen is centred in them, so the origin moves in by half the unused pixels. Example:
		// maxSide 1000, width 600, scaleFactor 1 and 10 m per pixel give originX = west + 2000.
		// Positions are marked invalid so the next layout recomputes them.
		scaleFactor = (double) mExtents.mapSize / mExtents.maxSide;

		mExtents.originX = mExtents.getWest() + (int) ((mExtents.metersPerPixel)
				* ((mExtents.maxSide - getWidth()) * scaleFactor) / 2.0);
		mExtents.originY = mExtents.getNorth() - (int) ((mExtents.metersPerPixel)
				* ((mExtents.maxSide - getHeight()) * scaleFactor) / 2.0);

		invalidated = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The balloons fill the whole overlay, so they can place their content anywhere; this is
		// done only when the size changes.
		if (changed) {
			baloonDistance.layout(l, t, r, b);
			baloonWayPoint.layout(l, t, r, b);
			baloon.layout(l, t, r, b);
			baloonRoute.layout(l, t, r, b);
			if (liftPinStart != null) {
				BaloonBase b1 = liftPinStart.getBaloon();
				if (b1 != null) {
					b1.layout(l, t, r, b);
				}
			}
			if (liftPinEnd != null) {
				BaloonBase b1 = liftPinEnd.getBaloon();
				if (b1 != null) {
					b1.layout(l, t, r, b);
				}
			}
			if (route1 != null) {
				BaloonBase b1 = route1.getBaloon();
				if (b1 != null) {
					b1.layout(l, t, r, b);
				}
			}
			if (route2 != null) {
				BaloonBase b1 = route2.getBaloon();
				if (b1 != null) {
					b1.layout(l, t, r, b);
				}
			}
		}

		Log.i("NOVERLAYVIEW", "NOverlay onLay");
		// Each layout pass recomputes the origin and places all children again.
		recalculate();
		setViewsInPosition();

		canvasView.layout(l, t, r, b);
		mSingleAppMainView.layout(l, t, r, b);
		wp_width = r - l / 12;
		wp_height = b - t / 12;

		if (wp_width < wp_height) {
			wp_height = wp_width;
		} else {
			wp_width = wp_height;
		}
	}

	public String doQuickInfo(int xi, int yi) {
		// Collects the database ids of objects under a screen point as "id|id|...|-1": markers
		// whose hit rect holds it, the active track if a leg of it lies near, and the current
		// route if a leg between waypoint centres lies near. A zero x or y falls back to the
		// screen centre. Example: marker 12 and route 5 give "12|5|-1".
		String res = "";

		Point p;
		if (xi != 0 && yi != 0) {
			p = new Point(xi, yi);
		} else {
			p = new Point(getWidth() / 2, getHeight() / 2);
		}
		// Click for POIs
		for (int i = 0; i < markers.size(); i++) {
			GeoIconView item = markers.elementAt(i);
			item.getHitRect(tmpRect);
			if (tmpRect.contains(p.x, p.y)) {
				if (item.item.dbId > 0) {
					res += item.item.dbId + "|";
				}
			}
		}

		// Only tracks with two or more points are tested; the visible part is fetched with a point
		// spacing of 10.
		if (activeTrack != null && activeTrack.getTrack().getPointCount() > 1) {
			try {
				Vector<Vector<Vector<Point3D>>> segments = new Vector<Vector<Vector<Point3D>>>();
				track.getPointsInsideRect(new Point3D(mExtents.getWest(),
						mExtents.getSouth(), 0), new Point3D(
						mExtents.getEast(), mExtents.getNorth(), 0), 10L,
						segments);
				boolean found = false;
				for (Vector<Vector<Point3D>> allShapes : segments) {
					for (Vector<Point3D> vector : allShapes) {
						int lineSize = vector.size();
						if (lineSize >= 2) {
							Point3D p3 = vector.get(0);
							Point gp = new Point();
							mExtents.MMToXy(p3, gp);
							int oldx = gp.x;
							int oldy = gp.y;
							for (int k = 1; k < lineSize; k++) {
								p3 = vector.get(k);
								mExtents.MMToXy(p3, gp);
								found = (found || Utils.isPointNearSegment(p,
										new Point(oldx, oldy), gp));
								oldx = gp.x;
								oldy = gp.y;
							}
							// The break leaves only the loop over lines, and found stays true once
							// set, since it is or-ed.
							if (found) {
								break;
							}
						}
					}
				}
				if (found) {
					if (activeTrack.dbId > 0) {
						res += activeTrack.dbId + "|";
					} else {
						res += -2 + "|";
					}
				}
			} catch (ArrayStoreException e) {
				Log.e("NOVERLAYVIEW", "Caught ArrayStoreException");
			}
		}

		if (currentRoute != null) {
			// CLICK for ROUTES
			boolean found = false;
			Point tmpA = new Point();
			Point tmpB = new Point();
			// Each leg is tested between the screen centres of its two waypoint views.
			for (int i = 0; i < waypoints.size() - 1; i++) {
				WayPointView wp1 = waypoints.elementAt(i);
				WayPointView wp2 = waypoints.elementAt(i + 1);
				Rect wp1R = getBoundsForView(wp1, tmpRect);
				int x1 = wp1R.left + wp1.getWidth() / 2;
				int y1 = wp1R.top + wp1.getHeight() / 2;

				Rect wp2R = getBoundsForView(wp2, tmpRect);
				int x2 = wp2R.left + wp2.getWidth() / 2;
				int y2 = wp2R.top + wp2.getHeight() / 2;
				tmpA.x = x1;
				tmpA.y = y1;
				tmpB.x = x2;
				tmpB.y = y2;
				found = Utils.isPointNearSegment(p, tmpA, tmpB);
				if (found) {
					break;
				}
			}
			if (found) {
				res += currentRoute.dbId + "|";
			}
		}
		return res + -1;
	}

	private NavGeoPoint checkIfRouteIntersectPoint(Point p) {
		// Finds the first route leg near screen point p and returns the point on it nearest to p,
		// in map coordinates. Returns null when routePoints is null or no leg is near.
		NavGeoPoint intersect = null;
		boolean found = false;
		Point gp = new Point();
		if (routePoints != null) {
			for (int i = 0; i < routePoints.size(); i++) {
				Vector<NavGeoPoint> seg = routePoints.elementAt(i);
				int lineSize = seg.size();
				if (lineSize >= 2) {
					NavGeoPoint p3 = seg.get(0);
					canvasView.updatevalue(p3.getX(), p3.getY(), gp);
					int oldx = gp.x;
					int oldy = gp.y;
					for (int k = 1; k < lineSize; k++) {
						p3 = seg.get(k);
						canvasView.updatevalue(p3.getX(), p3.getY(), gp);
						int xx1 = oldx;
						int yy1 = oldy;
						int xx2 = gp.x;
						int yy2 = gp.y;
						found = Utils.isPointNearSegment(p, new Point(xx1, yy1),
								new Point(xx2, yy2));
						if (found) {
							int idx = k - 1;
							// this is the segment
							i = routePoints.size();
							k = lineSize;
							intersect = new NavGeoPoint(p3.getX(), p3.getY());
							NavGeoPoint firstElement = seg.elementAt(idx);
							NavGeoPoint next = p3;
							Point src = nearestPointOnLine(firstElement, next,
									p, true);
							Point dst = new Point();
							mExtents.xyToMM(src, dst);
							intersect.setCoords(dst.x, dst.y);
						}
					}

				}
			}
		}
		return intersect;
	}

	public void hideBaloon() {
		// Also stops the lift pulsing and clears the tag, so a later select finds nothing to act
		// on.
		liftPoints = null;
		liftAnimator.cancel();
		baloon.setVisibility(View.INVISIBLE);
		baloon.setTag(null);
	}

	public void hideBaloonDistance() {
		baloonDistance.setVisibility(View.INVISIBLE);
	}

	public boolean isDistanceVisible() {
		return baloonDistance.getVisibility() == View.VISIBLE;
	}

	public boolean isBallonVisible() {
		return (baloon != null && baloon.getVisibility() == View.VISIBLE);
	}

	public void setViewsInPosition() {
		// Lays out every child from its geo point when invalidated is true, or from its current
		// bounds otherwise, adding offsetX and offsetY once. Callers that changed the map call
		// recalculate or set invalidated first.
		Rect tmp;
		if (waypoints != null) {
			for (int i = 0; i < waypoints.size(); i++) {
				// Waypoint views of a newly set route are attached here on their first layout.
				if (waypoints.elementAt(i).getParent() != this) {
					addView(waypoints.elementAt(i));
				}
				tmp = getBoundsForView(waypoints.elementAt(i), tmpRect);
				waypoints.elementAt(i).layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX,
						tmp.bottom + (int) offsetY);
				waypoints.elementAt(i).invalidate();
			}
		}
		if (markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				tmp = getBoundsForView(markers.elementAt(i), tmpRect);
				markers.elementAt(i).layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
						tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
				markers.elementAt(i).invalidate();
			}
		}
		tmp = getBoundsForView(pin1, tmpRect);
		pin1.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		pin1.invalidate();
		tmp = getBoundsForView(pin2, tmpRect);
		pin2.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		pin2.invalidate();
		tmp = getBoundsForView(route1, tmpRect);
		route1.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		route1.invalidate();
		tmp = getBoundsForView(route2, tmpRect);
		route2.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		route2.invalidate();

		// The distance balloon follows pinPoint, half a pin height above it.
		setPinInPosition(baloonDistance, pinPoint, pin1.getHeight() / 2);

		tmp = getBoundsForView(viewFinder, tmpRect);
		viewFinder.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		viewFinder.invalidate();
		tmp = getBoundsForView(stillViewFinder, tmpRect);
		stillViewFinder.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		tmp = getBoundsForView(liftPinStart, tmpRect);
		liftPinStart.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		// The lift balloons get fresh coordinates even when the pins themselves kept their current
		// bounds.
		if (liftPinStart != null
				&& liftPinStart.getVisibility() == View.VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			BaloonBase endBaloon = liftPinStart.getBaloon();
			setPinInPosition(endBaloon, liftPinStart.getPoint(),
					liftPinStart.getHeight() / 2);
			invalidated = inv;
		}
		tmp = getBoundsForView(liftPinEnd, tmpRect);
		liftPinEnd.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		if (liftPinEnd != null && liftPinEnd.getVisibility() == View.VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			BaloonBase endBaloon = liftPinEnd.getBaloon();
			setPinInPosition(endBaloon, liftPinEnd.getPoint(),
					liftPinEnd.getHeight() / 2);
			invalidated = inv;
		}

		if (isPlayback) {
			tmp = getBoundsForView(trackPinView, tmpRect);
			trackPinView.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
					tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		}
		if (baloonRoute != null && baloonRoute.getVisibility() == VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			Point pos = (Point) baloonRoute.getTag();
			setPinInPosition(baloonRoute, pos, 0);
			invalidated = inv;
		}

		stillViewFinder.invalidate();
		canvasView.invalidate();
		// The offset applies to this pass only; invalidated is cleared until the next change.
		offsetX = offsetY = 0;
		invalidated = false;

		if (nf == null) {
			nf = NumberFormat.getInstance();
		}
		if (isTidePinEnabled || isCurrentPinEnabled) {
			setTideAndCurrentPinsInPosition();
		}
		if (isArticleShown || skiIsShowing) {
			setArticlePinsInPosition();
		}
		if (isBallonVisible()) {
			setBaloonInPosition();
		}
		updateScaleLine();
		animateCanvas = false;
	}

	public void updateScaleLine() {
		// Measures the map distance covered by a 64 dp scale bar at the map's centre: half the bar
		// times metersPerPixel over mapFactor, taken to each side of the centre. Example: density
		// 1, 10 m per pixel and mapFactor 1 give 320 each way, 640 in all.
		if (scaleLine != null) {
			float scale = getContext().getResources().getDisplayMetrics().density;
			int scaleLineW = (int) (64 * scale);
			double metersPerPixelBwRect;
			int west = mExtents.getWest();
			int east = mExtents.getEast();
			int centerX = east + (west - east) / 2;
			int north = mExtents.getNorth();
			int south = mExtents.getSouth();
			int centerY = south + (north - south) / 2;

			float mapFactor = (float) mExtents.maxSide / mExtents.mapSize;

			metersPerPixelBwRect = scaleLineW / 2 * mExtents.metersPerPixel
					/ mapFactor;

			final TextView distance = (TextView) scaleText;
			int x1 = (int) (centerX - metersPerPixelBwRect);
			int x2 = (int) (centerX + metersPerPixelBwRect);

			// wrap the ends around the map's horizontal extent
			if (x1 < -20038300) {
				x1 = x1 + 40076600;
			}
			if (x1 > 20038300) {
				x1 = x1 - 40076600;
			}
			if (x2 < -20038300) {
				x2 = x2 + 40076600;
			}
			if (x2 > 20038300) {
				x2 = x2 - 40076600;
			}

			String di = Utils.getDistance(distanceUnits, x1, centerY, x2, centerY);
			// While the sight is on, only the sight's own scale text is updated.
			if (!inSightEnabled) {
				distance.setText(di);
				distance.invalidate();
			}
			if (scaleSightsLine != null) {
				TextView scaleSightsLineTv = (TextView) scaleSightsLine;
				scaleSightsLineTv.setText("");
				scaleSightsLineTv.setText(di);
				scaleSightsLineTv.invalidate();
			}
		}
	}

	public void showBaloon() {
		baloon.setVisibility(VISIBLE);
	}

	/**
	 * Computes the screen bounds of a geo item view: its current bounds when
	 * the layout is not invalidated, otherwise the bounds derived from its geo
	 * point, rotated around the view center by the map angle.
	 * 
	 * @param b
	 * @param out
	 * @return out
	 */
	private Rect getBoundsForView(GeoItemsView b, Rect out) {

		if (!invalidated) {
			out.set(b.getLeft(), b.getTop(), b.getRight(), b.getBottom());
		} else {
			Point geoPoint = b.getPoint();
			// Example: originX 1000, point x 3000, 10 m per pixel and scaleFactor 1 give left 200,
			// before the view's minimum width is centred on it.
			int newLeft = (int) ((geoPoint.x - mExtents.originX)
					/ mExtents.metersPerPixel / scaleFactor);
			int newTop = (int) ((mExtents.originY - geoPoint.y)
					/ mExtents.metersPerPixel / scaleFactor);

			newLeft -= b.getSuggestedMinimumWidth() / 2;
			int newRight = newLeft + b.getSuggestedMinimumWidth();

			newTop -= b.getSuggestedMinimumHeight() / 2;
			int newBottom = newTop + b.getSuggestedMinimumHeight();
			out.set(newLeft, newTop, newRight, newBottom);
			// Only the centre is rotated; the rectangle keeps its unrotated width and height.
			if (angle != 0) {
				float angle2 = (float) Math.toRadians(angle);
				int anglecenterX = out.left + (out.right - out.left) / 2;
				int anglecenterY = out.top + (out.bottom - out.top) / 2;
				int centerTX = getWidth() / 2;
				int centerTY = getHeight() / 2;
				int newCenterX = (int) (centerTX + ((anglecenterX - centerTX)
						* (float) Math.cos(angle2) - (anglecenterY - centerTY)
						* (float) Math.sin(angle2)));
				int newCenterY = (int) (centerTY + ((anglecenterX - centerTX)
						* (float) Math.sin(angle2) + (anglecenterY - centerTY)
						* (float) Math.cos(angle2)));
				int halfSideX = (out.right - out.left) / 2;
				int halfSideY = (out.bottom - out.top) / 2;
				Log.i("NOVERLAYVIEW", " newCenterX " + newCenterX
						+ " newCenterY " + newCenterY);

				out.set(newCenterX - halfSideX, newCenterY - halfSideY,
						newCenterX + halfSideX, newCenterY + halfSideY);
			}
		}
		return out;
	}

	public void toggleGpsIcon(boolean compass) {
		// The compass icon is drawn at bearing 0, unrotated.
		compassActivated = compass;
		if (compass) {
			gps.setIconId(R.drawable.compass);
			gps.setBearing(0);
		} else {
			gps.setIconId(R.drawable.gps);
		}
	}

	private void doAnimation() {
		// Starts 500 ms slides that move each child from where it is laid out to where its geo
		// point now maps. The view also starts a 500 ms empty animation on itself, and its
		// onAnimationEnd does the final relayout.
		Log.i("NOVERLAYVIEW", "OVERLAY ANIMATION");
		if (waypoints != null) {
			for (int i = 0; i < waypoints.size(); i++) {
				Rect tmp = getBoundsForView(waypoints.elementAt(i), tmpRect);
				TranslateAnimation tr = new TranslateAnimation(0,
						tmp.left - waypoints.elementAt(i).getLeft(), 0, tmp.top
								- waypoints.elementAt(i).getTop());
				tr.setDuration(500);
				waypoints.elementAt(i).startAnimation(tr);
			}
		}
		for (int i = 0; i < markers.size(); i++) {
			// Skips a marker only when it is the GPS icon and that icon is invisible.
			if (gps.getVisibility() != View.INVISIBLE
					|| !markers.elementAt(i).equals(gps)) {
				Rect tmp = getBoundsForView(markers.elementAt(i), tmpRect);
				TranslateAnimation tr = new TranslateAnimation(0, tmp.left
						- markers.elementAt(i).getLeft(), 0, tmp.top
						- markers.elementAt(i).getTop());
				tr.setDuration(500);
				markers.elementAt(i).startAnimation(tr);
			}
		}

		if (pin1.getVisibility() == View.VISIBLE) {
			Rect tmp = getBoundsForView(pin1, tmpRect);
			TranslateAnimation tr = new TranslateAnimation(0, tmp.left
					- pin1.getLeft(), 0, tmp.top - pin1.getTop());
			tr.setDuration(500);
			pin1.startAnimation(tr);
			tmp = getBoundsForView(pin2, tmpRect);
			TranslateAnimation tr1 = new TranslateAnimation(0, tmp.left
					- pin2.getLeft(), 0, tmp.top - pin2.getTop());
			tr1.setDuration(500);
			pin2.startAnimation(tr1);
		}

		if (viewFinder.getVisibility() == VISIBLE) {
			Rect tmp;
			tmp = getBoundsForView(viewFinder, tmpRect);
			TranslateAnimation tr = new TranslateAnimation(0, tmp.left
					- viewFinder.getLeft(), 0, tmp.top - viewFinder.getTop());
			tr.setDuration(500);
			viewFinder.startAnimation(tr);
			tmp = getBoundsForView(stillViewFinder, tmpRect);
			TranslateAnimation tr1 = new TranslateAnimation(0, tmp.left
					- stillViewFinder.getLeft(), 0, tmp.top
					- stillViewFinder.getTop());
			tr1.setDuration(500);
			stillViewFinder.startAnimation(tr1);
		}

		doTidesAndCurrentAnimation();
		TranslateAnimation tr1 = new TranslateAnimation(0, 0, 0, 0);
		tr1.setDuration(500);
		tr1.setFillAfter(true);
		startAnimation(tr1);
	}

	public void addMarker(int dbId) {
		// Builds a marker for a database id, sizes it to the icon_ drawable and lays all children
		// out again.
		Drawable prova = getContext().getResources().getDrawable(R.drawable.icon_);
		GeoIcon ic = Utils.buildGeoIconFromId(getContext(), dbId);
		Context con = getContext();
		GeoIconView itemProv = (GeoIconView) ic.createView(con); 
		markers.add(itemProv);
		addView(itemProv);
		prova.setBounds(0, 0, prova.getIntrinsicHeight()+0, prova.getIntrinsicWidth()+0);
		itemProv.layout(0, 0, prova.getIntrinsicHeight(), prova.getIntrinsicWidth());			
		recalculate();
		setViewsInPosition();
	}

	public void resetScroll(){
		// Drops any scroll and pinch state here and in canvasView, then recomputes the origin and
		// the scale text.
		offsetX = 0;
		offsetY = 0;
		canvasView.offsetX = 0;
		canvasView.offsetY = 0;
		canvasView.resetOffset();
		recalculate();
		updateScaleLine();		
	}

	public void invalidateForRotation(){
		// Forces every position to be recomputed, for example after the map rotated.
		invalidated = true; 
		mSingleAppMainView.resetCanvas();
		setViewsInPosition();
		canvasView.invalidate();
		invalidate();
	}

	@Override
	protected void onAnimationEnd(){
		// Runs when this view's own zoom or recenter animation ends. Children are laid out at the
		// new extents while the view is briefly invisible, then the canvas and single-app
		// animations are cleared.
		super.onAnimationEnd();
		setVisibility(View.INVISIBLE);

		invalidated = true; 
		setViewsInPosition();
		canvasView.clearAnimation();
		mSingleAppMainView.scaleSingleAppMainView();
		mSingleAppMainView.clearAnimation(); 
		setVisibility(View.VISIBLE); 
	}

	public void zoomWithAnimation(AnimationSet as, MapInfos e){
		// Ignored while an earlier animation runs. tmpExtents gets the target extents for
		// CanvasView, and the set must be an AnimationSetCloneable so each view gets its own
		// clone.
		if(!isGoing()){
			animateCanvas = true;
				tmpExtents = e;
				AnimationSetCloneable a = (AnimationSetCloneable)as; 
				recalculate();
				as.setDuration(500);
				canvasView.startAnimation(a.clone());
				if(isSingleAppEnabled()) {
					mSingleAppMainView.clearAnimation();
					mSingleAppMainView.startAnimation(a.clone());
				}
				doAnimation();
		
		}
	}

	public boolean isSingleAppEnabled() {
		return mSingleAppMainView.getVisibility() == View.VISIBLE;
	}

	public void resetCenter(boolean animated, AnimationSet as, MapInfos e) {
		// Without animation the end step runs at once; with animation requested but no set,
		// nothing moves.
		if(!isGoing()){
			recalculate();
			animateCanvas = true;
			if(animated){
				if(as != null){
					if(e != null)
						tmpExtents = e;
					AnimationSetCloneable a =(AnimationSetCloneable)as; 
					canvasView.startAnimation(a.clone());
					doAnimation();
				}
			}else 
				onAnimationEnd();
		}
	}

	public void movePins(int x1, int y1, int x2, int y2){
		
		if(pin1.getVisibility() != View.VISIBLE)
			togglePins();
		hideBaloonDistance();
		toggledPin = true;
		pin1.getGeoItem().setXY(x1, y1);
		pin2.getGeoItem().setXY(x2, y2);
		Rect bounds = getBoundsForView(pin1, tmpRect);
		pin1.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
		bounds=getBoundsForView(pin2, tmpRect);
		pin2.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
		pin1.invalidate();
		pin2.invalidate();
		pin1.bringToFront();
		pin2.bringToFront();
		setDistanceForPins();
		canvasView.invalidate();
	}

	private GeoItemsView getTouchedObject(Point p){
		// Returns the first GeoItemsView child, in child order, whose own hit test accepts the
		// point, or null when none does.
		int childCount = this.getChildCount();
		int nobjects = 0;
		GeoItemsView[] touchable = new GeoItemsView[childCount];
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			if (v instanceof GeoItemsView) {
				
				if (((GeoItemsView)v).hcsIsTouchedByPoint(p)) {
					touchable[nobjects++] = (GeoItemsView) v;
 				}
			}
		}
		if (nobjects > 0) 
			return touchable[0];
        
		return null;
	}

	private void moveTouchedRoutePin(float x, float y) {
		
		boolean shouldReturn = true;
		try {
			shouldReturn = !(selectedRoutePin!=null && ((LiftPinView)selectedRoutePin).getBaloon().getVisibility() != View.VISIBLE);
		} catch (ClassCastException ignore) {
		}	
		
		if(!shouldReturn){
			float f = y - selectedRoutePin.getHeight();
			selectedRoutePin.clearAnimation();
			 
			float rotatedX = x, 
				  rotatedY = f;    
			
			// rotate the point back around the view center by the map angle
			if(angle!=0){
				// The touch point is rotated by the negative angle before it becomes a map point,
				// while the view is laid out at the raw touch point.
				float angleInRad = -(float)Math.toRadians(angle);
				float anglecenterX = rotatedX;
				float anglecenterY = rotatedY;
				float centerTX = getWidth() / 2;
				float centerTY = getHeight() / 2;
				rotatedX = (float) Math.cos(angleInRad) * (anglecenterX - centerTX) - (float) Math.sin(angleInRad) * (anglecenterY - centerTY) + centerTX;
				rotatedY = (float) Math.sin(angleInRad) * (anglecenterX - centerTX) + (float) Math.cos(angleInRad) * (anglecenterY - centerTY) + centerTY;
			}
			
			 
			mExtents.fxyToMM(rotatedX , rotatedY, movoToDst);
			selectedRoutePin.hcsMoveTo(movoToDst);
	         
			selectedRoutePin.layout((int) x - selectedRoutePin.getWidth() / 2, (int) f - selectedRoutePin.getHeight() / 2,
					(int) x + selectedRoutePin.getWidth() / 2, (int) f + selectedRoutePin.getHeight() / 2);
			selectedRoutePin.invalidate(); 
		}	
	}

	private void moveTouchedObject(float x, float y) {
 

	 	if (movingView != null && movingView.hcsMovable() && !(movingView instanceof WayPointView && (currentRoute == null || !currentRoute.editing)) && movingView!=stillViewFinder) {
		 	float rotatedX = x, 
				  rotatedY = y;    
		
			// rotate the point back around the view center by the map angle
			if(angle!=0){
				
				float angleInRad = -(float)Math.toRadians(angle);
				float anglecenterX = rotatedX;
				float anglecenterY = rotatedY;
				float centerTX = getWidth() / 2;
				float centerTY = getHeight() / 2;
				rotatedX = (float) Math.cos(angleInRad) * (anglecenterX - centerTX) - (float) Math.sin(angleInRad) * (anglecenterY - centerTY) + centerTX;
				rotatedY = (float) Math.sin(angleInRad) * (anglecenterX - centerTX) + (float) Math.cos(angleInRad) * (anglecenterY - centerTY) + centerTY;
				
			}
			
			// A pin dropped on the GPS icon snaps to it and stops here; otherwise it is marked as
			// no longer following the GPS.
			if (movingView instanceof PinView) {
				togglePinIcon();
				if (((PinView)movingView).hcsCheckIfIntersectWithGps((int)x, (int)y)) {
					Point gpsPoint = ((PinView)movingView).getGpsPoint();
					movingView.layout(gpsPoint.x-movingView.getWidth()/2, gpsPoint.y-movingView.getHeight()/2,  gpsPoint.x+movingView.getWidth()/2, gpsPoint.y+movingView.getHeight()/2);
					setDistanceForPins();
					movingView.invalidate();
					canvasView.invalidate();
					return;
				}else{
					((PinView)movingView).connected = false;
				}
			}
			
			mExtents.fxyToMM(rotatedX, rotatedY, movoToDst); 
			
			
			movingView.hcsMoveTo(movoToDst);
	 
			if (movingView instanceof PinView)
				setDistanceForPins();
			else if (movingView instanceof WayPointView) {
				WayPoint wp = ((WayPoint)((WayPointView)movingView).item);
				int no = wp.getNo();
				currentRoute.setWaypointSelected(no);
				updateTripInfo();
				hideBaloonWaypoint();
			}

			movingView.layout((int) x - movingView.getWidth() / 2, (int) y - movingView.getHeight() / 2, (int) x + movingView.getWidth() / 2, (int) y + movingView.getHeight() / 2);
			movingView.invalidate();
			canvasView.invalidate();
		}
	}

	private void togglePinIcon() {
		// The dragged pin gets the plain pin icon and the distance balloon, and the other gets
		// pinattach. A movingView that is not a PinView fails the cast, which is logged.
		try
		{
			PinView tmpView = (PinView) movingView;
			if (tmpView.equals(pin1)) {
				pin1.setIconId(R.drawable.pin);
				baloonPin = pin1;
				pin2.setIconId(R.drawable.pinattach);
			} else if (tmpView.equals(pin2)) {
				pin2.setIconId(R.drawable.pin);
				baloonPin = pin2;
				pin1.setIconId(R.drawable.pinattach);
			}
			setDistanceForPins();
		} catch (Exception e) {
			Log.e("NOVERLAYVIEW", "could not toogle pin icon");
		}
			
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float rotatedX = event.getX(), 
			  rotatedY = event.getY();   
		
		if(angle!=0){
			
			float angleInRad = -(float)Math.toRadians(angle);
			float anglecenterX = rotatedX;
			float anglecenterY = rotatedY;
			float centerTX = getWidth() / 2;
			float centerTY = getHeight() / 2;
			rotatedX = (float) Math.cos(angleInRad) * (anglecenterX - centerTX) - (float) Math.sin(angleInRad) * (anglecenterY - centerTY) + centerTX;
			rotatedY = (float) Math.sin(angleInRad) * (anglecenterX - centerTX) + (float) Math.cos(angleInRad) * (anglecenterY - centerTY) + centerTY;
			
			 
		}
		
		
		// Every event goes through the gesture detector first, and when the detector consumes it
		// nothing else runs.
		boolean onDoubleTap = detector.onTouchEvent(event); 
		
		boolean ret = false;
		if (onDoubleTap)
			return true;
 
		switch (event.getAction()) {
	 
			case MotionEvent.ACTION_MOVE:
				if(selectedRoutePin!=null)
					moveTouchedRoutePin(event.getX(), event.getY());	
				
			break;		
			
			case MotionEvent.ACTION_UP:
				RouteManager mRouteManager = RouteManager.getInstance();
				if(selectedRoutePin!=null){
					selectedRoutePin.clearAnimation();
					if(selectedRoutePin.equals(route1)){
						// The start pin becomes RouteManager's first point, and any other route
						// pin its second.
						mRouteManager.setFirstPoint(new NavGeoPoint(selectedRoutePin.getGeoItem().getPoint().x, selectedRoutePin.getGeoItem().getPoint().y), this);
						FlurryAgent.endTimedEvent(" Route - First pin drop down by tap on map");
					}else
						mRouteManager.setSecondPoint(new NavGeoPoint(selectedRoutePin.getGeoItem().getPoint().x, selectedRoutePin.getGeoItem().getPoint().y), this);
					selectedRoutePin = null;
				}
				Log.e("NOVERLAYVIEW", "ACTION_UP ");
				
				startP.x=(int)event.getX();
				startP.y=(int)event.getY();
				
				// Ends a drag: the waypoint lens is reset and true is returned, so the up event
				// goes no further.
				if (movingView != null) {
					if(movingView instanceof WayPointView)
						((WayPointView) movingView).resetLens();
					movingView.invalidate();
					canvasView.invalidate(); 
					movingView = null;
					return true;
				} 
			break;
		}
		
		return ret;
	}

	private void addWayPoint(float x, float y) {
		
		// Adds a waypoint where the screen was tapped. With the navigation module, it goes at the
		// end or on the leg the tap lies on, and later points are renumbered; without it, the
		// point is appended and the total length label is updated.
		if(currentRoute != null){
			Vector<WayPoint> rot = currentRoute.getPoints();
			Point dst = new Point();
			if(mPreferences == null)
				mPreferences = getContext().getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", Context.MODE_PRIVATE);

			boolean moduleNavigationPresent = Utils.isNavigationModuleAvailable(getContext());
			
			
			if(angle!=0){
				
				float angleInRad = -(float)Math.toRadians(angle);
				float anglecenterX = x;
				float anglecenterY = y;
				float centerTX = getWidth() / 2;
				float centerTY = getHeight() / 2;
				x = (float) Math.cos(angleInRad) * (anglecenterX - centerTX) - (float) Math.sin(angleInRad) * (anglecenterY - centerTY) + centerTX;
				y = (float) Math.sin(angleInRad) * (anglecenterX - centerTX) + (float) Math.cos(angleInRad) * (anglecenterY - centerTY) + centerTY;
				
			}
			
			int size = waypoints.size();
 			mExtents.fxyToMM(x, y, dst);
			// getNextIndex gives the leg index, or the point count when no leg is near (it always
			// gives the count without the module).
			int nextIndex = getNextIndex(x, y);
			
			if(moduleNavigationPresent){
				int label = size;
				// Appending: the first point of a route is numbered 1, and when a second point
				// arrives the first is renumbered 0. Example: a third point gets label 2.
				if(size == nextIndex){	//aggiungi in fondo	
					if(nextIndex == 0)
						label++;
					else if(size == 1)
						currentRoute.getPoints().firstElement().setNo(0);
					
					WayPoint tmp = new WayPoint(dst, -1, label);
					tmp.setSelect(true);	
					
 					currentRoute.addPoint(tmp,getContext());

				}	
				else { //aggiungi li in mezzo e rinumera
					// Inserting on leg i: the new point goes to index i+1 with number i+1, and
					// each point after it gets its number plus one. Example: a tap on leg 1 of
					// points 0 to 3 inserts at 2, and the old 2 and 3 become 3 and 4.
					++nextIndex;
					label = nextIndex;
					
					WayPoint tmp = new WayPoint(dst, -1, label);
				 	
					currentRoute.addPointAt(tmp,getContext(), nextIndex);
					tmp.setSelect(true);
					
					rot = currentRoute.getPoints();
					int entryPoint = nextIndex + 1;
				   
					while (entryPoint < rot.size()) {
						tmp = rot.get(entryPoint);
 				
						int no = tmp.getNo();
						tmp.setNo(no + 1);
						
						++entryPoint;
					}
				}
				rot = currentRoute.getPoints();
				size = rot.size();
				// Selects the new point and resets the first and last flags by number.
				for (int i = 0; i < size; i++) {
					WayPoint tmp = rot.get(i);
					int no = tmp.getNo();
					
					tmp.setSelect(no == label );
					tmp.setLast(size > 1 && no + 1 == size);
					tmp.setFirst(no ==  0);  
					
				}
				
				if(routeInfoContainer != null){
					routeInfoContainer.findViewById(R.id.saveRoute).setVisibility(View.VISIBLE);
					routeInfoContainer.findViewById(R.id.saveRoute).setEnabled(true);
					routeInfoContainer.findViewById(R.id.undoRoute).setVisibility(View.GONE);
				}
				if(routeInfo != null && rot.size() > 1){
					routeInfo.findViewById(R.id.advice).setVisibility(View.GONE);
					routeInfo.findViewById(R.id.infoBox).setVisibility(View.VISIBLE);
				}
				
				updateTripInfo();
			}else{
				// The first point of a route brings up the undo button and the length label.
				if(rot.size() == 0){
					undo.setVisibility(View.VISIBLE);
					routeDistanceLabel.setVisibility(View.VISIBLE);
					if(routeInfoContainer != null){
						routeInfoContainer.setVisibility(View.VISIBLE);
						
					}
				}
				// nextIndex equals the point count here, so numbers start at 1.
				WayPoint tmp = new WayPoint(dst, -1, nextIndex + 1);
				
				currentRoute.addPoint(tmp , getContext());
				
				rot = currentRoute.getPoints();
				float totD = 0;
				size = rot.size();
				for (int i = 1 ; i < size; i++) {
					WayPoint p1 = rot.elementAt(i-1);
					WayPoint p2 = rot.elementAt(i);
					totD += NavManager.syncGetDistance(p1.getX(), p1.getY(), p2.getX(), p2.getY());
				}
				SettingsData s = SettingsData.getInstance(null);
				routeDistanceLabel.setText(Utils.getDistanceText(totD, s));
			}
			
			 
			recalculate();
			setViewsInPosition();
			invalidate();
			requestLayout();
		}
	}

	/**
	 * Returns the index i of the first leg (waypoint i to i+1) within 5 dp of the touch, or the
	 * number of route points when none is near, or -1 without a route. The leg ends are rotated by
	 * the negative angle, like the touch point.
	 */
	public int getNextIndex(float x, float y){
		boolean found = false;
		int foundAtindex = -1;
		if(currentRoute != null){
				if(Utils.isNavigationModuleAvailable(getContext())){
			
					for (int i = 0; i < waypoints.size() - 1; i++) {
						Point tmpA = new Point();
						Point tmpB = new Point();
						Point touch = new Point((int) x, (int) y);
						WayPointView wp1 = waypoints.elementAt(i);
						WayPointView wp2 = waypoints.elementAt(i + 1);
						Rect wp1R = getBoundsForView(wp1, tmpRect);
						int x1 = wp1R.left + wp1.getWidth() / 2;
						int y1 = wp1R.top + wp1.getHeight() / 2;
					 
 
						Rect wp2R = getBoundsForView(wp2, tmpRect);
						int x2 = wp2R.left + wp2.getWidth() / 2;
						int y2 = wp2R.top + wp2.getHeight() / 2;
						
						
						tmpA.x = x1;
						tmpA.y = y1;
						
						
						tmpB.x = x2;
						tmpB.y = y2;
					
						
						if(angle!=0){
 							 
							float angleInRad = -(float)Math.toRadians(angle);
							float anglecenterX = x1;
							float anglecenterY = y1;
							float centerTX = getWidth() / 2;
							float centerTY = getHeight() / 2;
							tmpA.x = (int)((float) Math.cos(angleInRad) * (anglecenterX - centerTX) - (float) Math.sin(angleInRad) * (anglecenterY - centerTY) + centerTX);
							tmpA.y = (int)((float) Math.sin(angleInRad) * (anglecenterX - centerTX) + (float) Math.cos(angleInRad) * (anglecenterY - centerTY) + centerTY);
 
							anglecenterX = x2;
							anglecenterY = y2;
							tmpB.x = (int)((float) Math.cos(angleInRad) * (anglecenterX - centerTX) - (float) Math.sin(angleInRad) * (anglecenterY - centerTY) + centerTX);
							tmpB.y = (int)((float) Math.sin(angleInRad) * (anglecenterX - centerTX) + (float) Math.cos(angleInRad) * (anglecenterY - centerTY) + centerTY);
							
							
						}
					
						found = Utils.isPointNearSegment(touch, tmpA, tmpB, FIVEPX_INDPI, 100.0);
			
						if (found) {
							foundAtindex = i;
							break;
						}
					}
				
				}
				if (!found)
					foundAtindex = currentRoute.getPoints().size();
		}
		
		return foundAtindex;
	}

	public boolean showGpsIcon(boolean checked) {
		// Attaches the GPS icon and adds it to markers if missing. With checked false it is just
		// shown; with true it is moved to the last fix and shown only when location is on and a
		// fix exists, and false is returned otherwise. It never hides the icon itself.
		boolean ret=true;
		addGPSView();
		if(!markers.contains(gps)) {
			markers.add(gps);
			
		}
		gps.bringToFront();
 
		if (!checked) {
			gps.setVisibility(View.VISIBLE);
		} else {
 			
			try {
				NLocationManager manager = NLocationManager.getInstance();
				Point lastLocation = manager.getLastGpsPoint();
 				
				if (manager.isEnabled() && !lastLocation.equals(0, 0)) {
					gps.item.setPoint(lastLocation);
					gps.setVisibility(View.VISIBLE);
				} else
					ret=false;
 			} catch (Exception e) {
				ret=false;
 			}
		}
		return ret;
	}

	private void addGPSView() {
		// A view can have only one parent, so the icon is first taken from any other one.
		if (gps.getParent() != this) {
			if (gps.getParent() != null) {
				((ViewGroup) gps.getParent()).removeView(gps);
			}
			addView(gps);
		}
	}

	public void hideGpsIcon() {
		gps.setVisibility(View.INVISIBLE);
	}

	public void setHandler(Handler mapHandler) {
		this.mapHandler = mapHandler;
		
	}

	 private int getSeconds(float timeInSeconds) {
	        // Seconds part of a duration. Example: 3725 s gives 5.
	        long longVal = (long)timeInSeconds;  
	        int hours = (int) longVal / 3600;  
	        int remainder = (int) longVal - hours * 3600;  
	        int mins = remainder / 60;  
	        remainder = remainder - mins * 60;  
	        return remainder>0?remainder:0;
	        
	    }

	 private String getTime(float timeInSeconds) {
			// Formats whole hours and minutes as "H:MM", with the hour padded to two characters.
			// Example: 3725 s gives " 1:02".
			String mtime="0";
	        long longVal = (long)timeInSeconds;  
	        int hours = (int) longVal / 3600;  
	        int remainder = (int) longVal - hours * 3600;  
	        int mins = remainder / 60;  
	        remainder = remainder - mins * 60;  
	        if(hours>=0){
			    mtime = String.format(Locale.US, "%2d" , hours);
			    mtime += ":";
			    
			    if(mins>0){
			    	mtime += String.format(Locale.US, "%02d" , mins);
			    }else{
			    	mtime+="00";
			    }
	        }
	        
	        return mtime;
	        
	    }

    private void updateTripInfo()
    {
        // Fills the editing info box: total route length in the chosen unit, the time
        // Utils.getTotalTime gives for it, and the length of the selected leg.
        Vector<WayPoint> rot = currentRoute.getPoints();
        int size = rot.size();

        float totD = 0;
        for(int i =1; i<size; i++)
        {
            WayPoint p1 = rot.elementAt(i-1);
            WayPoint p2 = rot.elementAt(i);
            totD += NavManager.syncGetDistance(p1.getX(),p1.getY(),p2.getX(),p2.getY());
        }
        SettingsData s = SettingsData.getInstance(null);
        String unit = s.getDistanceUnits();
        if(totaldistanceUnit!=null)
            totaldistanceUnit.setText(Utils.getDistanceLabel(s.distanceUnits, totD));
        totD =  Utils.getDistance(s.distanceUnits, totD);
        String totDString = String.format(Locale.US,"%3.1f",totD);
        if(totaldistanceValue!=null)
            totaldistanceValue.setText(totDString);
        float timeInSeconds = Utils.getTotalTime(s,totD);
        long longVal = (long)timeInSeconds;
        int h = (int) longVal / 3600;
        int remainder = (int) longVal - h * 3600;
        int m = remainder / 60;
        remainder = remainder - m * 60;
        int s_ = remainder;
        String timeunit = ":";
        String mtime = "0";
        // Under 24 hours the value reads "H:MM" and the unit ":SS"; from 24 hours on it shows
        // whole days. Example: 5400 s gives " 1:30" and ":00"; 60 hours gives "2" days.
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
            // When the selected point is the first or the only one, no leg leads to it, so its leg
            // length shows 0.0.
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
                // Otherwise the leg from the previous point, with waypoint numbers used as
                // indices.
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

    /**
     * Removes all route waypoints
     */
    public void removeActiveRoute() {
        if (currentRoute != null) {
            // The views are fetched from the route again before both references are dropped.
            Vector<WayPointView> rout = currentRoute.getPointViews(getContext());
            for (int i = 0; i < rout.size(); i++)
                removeView(rout.elementAt(i));
            waypoints = null;
            currentRoute = null;
            canvasView.invalidate();
        }
    }

    public void setActiveSkiRoute(Vector<Vector<NavGeoPoint>> r){

        // Sets the searched route lines. Null also hides both route pins and their balloons, and
        // the lift balloons are removed in either case.
        if(r==null && baloonRoute != null)
            baloonRoute.setVisibility(View.GONE);
        routePoints = r;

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
        removeActiveRoute();
        currentRoute = r;
        waypoints = r.getPointViews(getContext());
        currentRoute.setWaypointSelected(0);
        // The next fix in route console rebuilds navData for this route.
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
        // Only the movable sight moves here; invalidated makes the full relayout place it from its
        // new point.
        viewFinder.getGeoItem().setXY(x1, y1);
        invalidated=true;
        setViewsInPosition();
    }

    public void toggleUGCComponents(int x, int y, String url, String name) {
        // Shows or hides both sights and the move layout together; when shown, both start at (x,
        // y).
        ugc_name = name;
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
        canvasView.invalidate();
    }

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
        // pin1 goes to the screen centre and pin2 to 88 pixels' worth of metersPerPixel east of
        // it. Example: at 10 m per pixel, 880 map units east.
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
            // Any code other than 1 gives the balloon to pin2.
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
        canvasView.invalidate();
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
        if (pin1.getVisibility() == View.VISIBLE) {
            // Hiding ends the timed analytics event that started when the pins were shown.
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
                // When the GPS icon covers the screen centre, pin1 is marked as following the GPS
                // and then moves with each fix in gpsUpdated.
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
        canvasView.invalidate();
    }

    public boolean pinsEnabled() {
        return (pin1.getVisibility() == View.VISIBLE);
    }

    /**
     * Removes the markers with the given database id
     */
    public void removeMarker(int id) {
        for (int i = 0; i < markers.size(); i++) {
            // i-- keeps the index on the element that slid into the removed slot, so neighbouring
            // matches are all removed.
            if (markers.elementAt(i).item.dbId == id) {
                removeView(markers.elementAt(i));
                markers.remove(markers.elementAt(i));
                i--;
            }
        }
    }

    public void removeAllMarkers() {
        // During playback the GPS icon stays attached and is kept as the only marker.
        GeoIconView current = null;
        for (int i = 0; i < markers.size(); i++) {
            GeoIconView v = markers.elementAt(i);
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

    public void gpsEnabled() {
        showGpsIcon(true);
    }

    public void gpsDisabled() {
    }

    public void gpsUpdated(Location location) {
        // Each fix moves the GPS icon, refreshes the route console and the speed label, moves a
        // pin that follows the GPS, and lays the views out again unless an animation runs.
        Log.i(TAG, "GPS UPDATED");
        SettingsData settings = SettingsData.getInstance(null);
        Point newMMPoint = NavManager.latLongToMm(location);
        gps.item.setPoint(newMMPoint);
        new NavGeoPoint(newMMPoint.x, newMMPoint.y);
        gps.bringToFront();
        // The heading shows on the icon only when the map is north-up; on a rotated map it is
        // drawn at 0.
        if (angle == 0.) { // north up
            gps.setBearing(location.getBearing());
        } else
            gps.setBearing(0f);
        float speed = location.getSpeed();
        gps.setSpeed(speed);
        showGpsIcon(false);

        updateRouteConsoleData(location, settings);
        // Restarts the 5 s timer, so SpeedRemover zeroes the speed only if no fix follows.
        mHandler.removeCallbacks(speedRemover);
        mHandler.postDelayed(speedRemover, 5000);
        boolean mShowSpeed = this.mShowSpeed;
        boolean notRouteInConsole = (routeInConsole == false);
        // The speed shows only between 0.56 and 97 m/s, outside the route console, and on the main
        // screen.
        if (speedText != null) {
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
                        speed *= 3.6;
                        break;
                }
                speedText.setVisibility(View.VISIBLE);
                // The text is split at the dot into whole and decimal parts. Example: 12.34
                // becomes "12.3", shown as 12 and 3.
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
            // A pin following the GPS takes the new point; movingView is swapped for the update
            // and then restored.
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
        if(!animationGoing) {
            recalculate();
            setViewsInPosition();
        }
    }

    public void refreshSkiSpeedUnit()
    {
        SettingsData settings = new SettingsData("Marine_Europe");
        if (speedUnit == null)
            speedUnit = (TextView) speedText.findViewById(R.id.speedunit);
        if (speedUnit != null)
        {
            speedUnit.setText(settings.getSpeedUnits());
        }

    }

    private void updateRouteConsoleData(Location location, SettingsData settings) {
        // Converts the fix to map coordinates and the speed to the unit setting. With navData
        // present, it advances navigation and, while updateAutozoom is set, writes times,
        // distances, arrival and speed to the console.
        Point newMMPoint = NavManager.latLongToMm(location);
        NavGeoPoint fix = new NavGeoPoint(newMMPoint.x, newMMPoint.y);
        float bearing = location.getBearing();
        float speedStored = location.getSpeed();
        float msSpeed = location.getSpeed();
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
        // The first fix in the console rebuilds navData from the fix position.
        if (routeInConsole && firstFixInRouteConsole) {
            WayPointViewModuleNavigation.activeLegIndex = -1;
            getNavigationInfo(newMMPoint);
            firstFixInRouteConsole = false;
        }
        if (navData != null) {
            int activeWp = navData.getTargetWPIndex();
            // The target index is capped at the last waypoint.
            if (waypoints != null && activeWp >= waypoints.size())
                activeWp = waypoints.size() - 1;
            if (waypoints != null && activeWp < waypoints.size())
                WayPointViewModuleNavigation.activeLegIndex = activeWp;
            navData.updateRouteNavigationData(fix, msSpeed, bearing);
            int waypointStatus = navData.getTargetStatus();
            // Target status 1 from navData selects the target waypoint on the map.
            if (waypointStatus == 1) {
                int newTarget = activeWp;
                if (waypoints != null && newTarget < waypoints.size())
                    selectWayPoint(newTarget);
            }

            if (updateAutozoom) {
                if (waypoints != null && activeWp < waypoints.size())
                    activeWayPoint.setText(String.valueOf(activeWp));
                float currentTime = navData.getShip2ActiveWpTimeInsecs();
                currentDistance = (float) Utils.convertDistance(settings.distanceUnits,
                        navData.getShip2ActiveWpDistance());

                String timeValue = getTime(currentTime);
                // Hours and minutes go in the value and ":SS" in the unit. Example: 3725 s shows "
                // 1:02" and ":05".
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
                // Arrival time is now plus the time to the last waypoint.
                long timeInmillisecs = System.currentTimeMillis() + (long) (1000 * currentTime);
                calendar.setTimeInMillis(timeInmillisecs);
                Date date = calendar.getTime();
                String time = navigaionModuleDateFormat.format(date);
                centerTimeArrivalValuel.setText(time);
                // In 12-hour mode the unit is AM before noon and PM from noon on.
                if (is24Format == false) {
                    centerTimeArrivalUnit.setText(date.getHours() < 12 ? "AM" : "PM");
                }

                // Capped so the console shows at most 999.9.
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

	public void enableEditing(Route route) {
		// Starts editing a route. A different route on screen is removed first, then the route's
		// views become waypoints; with the navigation module the info box and buttons follow the
		// point count, without it the undo button and total length label are used.
		editingRoute = true;
		int size = route.getPoints().size();
		// Vector.equals compares element by element, so the same views keep the route on screen.
		if (waypoints != null && !waypoints.equals(route.getPointViews(this.getContext())))
					removeActiveRoute();
		currentRoute = route;
		currentRoute.editing = true;
		waypoints = currentRoute.getPointViews(this.getContext());
		routeEditing = true;

		if (Utils.isNavigationModuleAvailable(getContext()))
		{
			resetRouteEditInfo();
			// An empty route shows the advice text and undo; a route with exactly one point
			// changes neither.
			if (size == 0) {
				routeInfo.findViewById(R.id.infoBox).setVisibility(View.GONE);
				routeInfo.findViewById(R.id.advice).setVisibility(View.VISIBLE);
				if (routeInfoContainer != null)
					routeInfoContainer.findViewById(R.id.undoRoute).setVisibility(View.VISIBLE);
				routeInfo.setVisibility(View.VISIBLE);
			} else {
				if (size > 1){
					routeInfo.findViewById(R.id.infoBox).setVisibility(View.VISIBLE);
					routeInfo.findViewById(R.id.advice).setVisibility(View.GONE);
					if (routeInfoContainer != null) {
						routeInfoContainer.findViewById(R.id.undoRoute).setVisibility(View.GONE);
						routeInfoContainer.findViewById(R.id.saveRoute).setEnabled(true);
						routeInfoContainer.findViewById(R.id.saveRoute).setVisibility(View.VISIBLE);
					}
					updateTripInfo();
				}
			}
			WayPointViewModuleNavigation.setRouteInConsole(false);
			WayPointViewModuleNavigation.setRouteInEditing(true);
		}
		else
		{
			if(size > 0){
				undo.setVisibility(View.VISIBLE);
				routeDistanceLabel.setVisibility(View.VISIBLE);
				if (routeInfoContainer != null)
					routeInfoContainer.setVisibility(View.VISIBLE);
			}
			SettingsData s = SettingsData.getInstance(null);
			// The sum below replaces this text in every case.
			switch(s.distanceUnits){
			case 1:
				routeDistanceLabel.setText("0.0 km");
				break;
			case 2:
				routeDistanceLabel.setText("0.0 Nm");
				break;
			case 3:
				routeDistanceLabel.setText("0.0 Mi");
				break;
			}
			Vector<WayPoint> rot = route.getPoints();
			float totD = 0;
			for(int i=1;i<rot.size();i++){
				WayPoint p1 = rot.elementAt(i-1);
				WayPoint p2 = rot.elementAt(i);
				totD += NavManager.syncGetDistance(p1.getX(), p1.getY(),p2.getX(), p2.getY());
			}
			routeDistanceLabel.setText(Utils.getDistanceText(totD, s));
		}
	}

	public void disableEditing() {
		// Cleared first, so onDown stops taking waypoints for dragging at once.
		editingRoute = false;
		if (Utils.isNavigationModuleAvailable(getContext()))
		{
			if (routeInfoContainer != null){
				routeInfoContainer.findViewById(R.id.saveRoute).setVisibility(View.GONE);
				routeInfoContainer.findViewById(R.id.undoRoute).setVisibility(View.GONE);
				routeInfoContainer.setVisibility(View.GONE);
			}
			routeInfo.setVisibility(View.GONE);
			resetRouteEditInfo();
			if (currentRoute!=null && currentRoute.getPoints().size() == 1)
			{
				// A single-point route gets a first point at the GPS position,
				// or at the centre of the screen when there is no fix.
				NLocationManager loc = null;
				try {  loc = NLocationManager.getInstance();} catch(Exception e){ e.printStackTrace(); }
				Point dst = new Point(gps.item.getX(), gps.item.getY());
				if (!loc.isEnabled() || !loc.getFirstFixReceived()) {
					int x = mExtents.getWest() + (mExtents.getEast() - mExtents.getWest() )/2;
					int y = mExtents.getSouth() + (mExtents.getNorth() - mExtents.getSouth() )/2;
					dst.set(x, y);
				}
				WayPoint tmp = new WayPoint(dst, -1, 0);
				// Inserted at index 0 with number 0; the remaining point was numbered 1 when it
				// was added.
				currentRoute.addPointAt(tmp, getContext(), 0);
				selectWayPoint(0);
				canvasView.invalidate();
				WayPointViewModuleNavigation.setRouteInEditing(false);
				WayPointViewModuleNavigation.setRouteInConsole(false);
			}
		}
		else
		{
			if (routeInfoContainer != null)
				routeInfoContainer.setVisibility(View.GONE);
			if (routeDistanceLabel != null)
				routeDistanceLabel.setVisibility(View.GONE);
			if (undo != null)
				undo.setVisibility(View.GONE);
		}
		routeEditing = false;
	}

	public boolean isEditingRoute(){
		return routeEditing;
	}

	public boolean isMovingUGCObjects(){
		return ugc_move.getVisibility()==View.VISIBLE;
	}

	public void setDistanceForPins(){

		if(pin1.getVisibility()==View.VISIBLE){
			int x1 = pin1.item.getPoint().x;
			int y1 = pin1.item.getPoint().y;
			int x2 = pin2.item.getPoint().x;
			int y2 = pin2.item.getPoint().y;
			int bear = (int) (NavManager.syncGetBearing(x1, y1, x2, y2));
			String distance = Utils.getDistance(distanceUnits, x1, y1, x2, y2);

			try {
				PinView tmp = baloonPin;
				if(tmp==null){

					if(!toggledPin){
						if(baloonDistance!=null){
							TextView baloonTitle = (TextView)baloonDistance.findViewById(R.id.baloon_title);
							if(baloonTitle!=null) baloonTitle.setText(distance);
							TextView baloonSubtitle = (TextView)baloonDistance.findViewById(R.id.baloon_subtitle);
							if(baloonSubtitle!=null) baloonSubtitle.setText(bear+"°");
						}
						return;
					}
					else{
						tmp = pin2;
						toggledPin = false;
					}
				}
				// Type 3 rebuilds the distance balloon layout on each call; any exception is
				// swallowed.
				if(tmp!=null) setBaloon(tmp.getPoint().x,tmp.getPoint().y, -1,distance,bear+"°",3, null, null);
			} catch (Exception e) {}

		}
	}

	public void refreshWindBaloon(WindViewController.WindInfo wi){
		// Shows wind details in a type 2 balloon and turns the arrow by the wind angle plus 180.
		// It does nothing when metersPerPixel is above 1618 or there is no info.
		Log.i("NOVERLAYVIEW","refreshWindBaloon is wi null? "+(wi==null)+" mmp  "+mExtents.metersPerPixel);
		if(mExtents.metersPerPixel > 1618 || wi==null) return;
		float lastWindX = wi.latitude;
		float lastWindY = wi.longitude;
		int[] p = NavManager.syncLatLongToMm(lastWindX, lastWindY);
		Point mm = new Point(p[0], p[1]);		

		Location l = new Location("");
		l.setLatitude(wi.latitude);
		l.setLongitude(wi.longitude);
		Log.i("NOVERLAYVIEW", "refreshWindBaloon "+wi.latitude+" - "+wi.longitude+", angle: "+wi.angle);
		setBaloon(mm.x, mm.y, R.drawable.nil_icon ,getResources().getString(R.string.wind)+"\n"+(int)wi.speed+" kts - "+(int)wi.angle+" ° "+wi.nswe,Utils.LatLongRep(l).elementAt(0)+" - "+Utils.LatLongRep(l).elementAt(1),2,"",null);
		// findViewById searches this overlay's tree, which reaches the image in the main balloon.
		RotableImageView im =(RotableImageView) findViewById(R.id.baloon_image);
		im.setRotation((int)wi.angle+180);
		
		Matrix matrix = new Matrix();
		Rect bound = wi.icon.getBounds();
		matrix.postRotate(wi.angle+180, (bound.right-bound.left)/2, (bound.bottom-bound.top)/2);
		im.setImageMatrix(matrix);
		
		im.setImageDrawable(wi.icon);
		im.setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void loadDistanceBetweenRoutePins(Point p, boolean force){
		// Shows the route length balloon where p meets the route, or at p itself when force is
		// set, but only in RouteManager state 5. Otherwise a route balloon that is showing is
		// hidden.
		RouteManager manager = RouteManager.getInstance();
		if(manager!=null){
			int state = manager.getCurrentState();
			NavGeoPoint intersect;
			if(!force)
				intersect = checkIfRouteIntersectPoint(p);
			else
				intersect = new NavGeoPoint(p.x, p.y);
			if(intersect != null && state==5){
				if(baloonRoute.getVisibility()==View.VISIBLE) baloonRoute.setVisibility(View.GONE);

				float distance = manager.getRouteLength();
				setBaloon((int)intersect.getX(),(int)intersect.getY(), null ,String.valueOf(distance),"",8, "" , null);
				FlurryAgent.logEvent("152. Route - distance balloon on the screen");
			}
			else if(baloonRoute.getVisibility()==View.VISIBLE) baloonRoute.setVisibility(View.GONE);
		}
	
	}

	public void loadDistanceBetweenRoutePins(Point p){
		loadDistanceBetweenRoutePins(p, false);
	}

	public boolean singleTap(MotionEvent e) {
		// Handles a confirmed single tap. With station or article pins it only hides the distance
		// balloon. Otherwise an open balloon closes on a tap outside it and acts on a tap inside;
		// while editing a route the tap selects or adds a waypoint; in route console it selects a
		// waypoint; with winds it shows the wind balloon.
		if(isCurrentPinEnabled||isTidePinEnabled||isArticleShown){
			if(baloonDistance.getVisibility()==View.VISIBLE){
				baloonDistance.setVisibility(View.INVISIBLE);
			}
			return false;
		}
		float rotatedX = e.getX();
		float rotatedY = e.getY();
		if (angle != 0) {
			// Undo the map rotation around the view centre.
			float angle2 = -(float) Math.toRadians( angle );
			float anglecenterX = e.getX();
			float anglecenterY = e.getY();
			float centerTX = this.getWidth()/2;
			float centerTY = this.getHeight()/2;
			rotatedX = (float) Math.cos(angle2) *(anglecenterX - centerTX) - (float) Math.sin(angle2) * (anglecenterY - centerTY) + centerTX;
			rotatedY = (float) Math.sin(angle2) *(anglecenterX - centerTX) + (float) Math.cos(angle2) * (anglecenterY - centerTY) + centerTY;   

		}
		Rect r = tmpRect;
		baloon.getHitRect( r );
		// The balloon hit test uses the unrotated point, while getTouchedObject below gets the raw
		// one.
		boolean hitted = r.contains( (int)rotatedX, (int)rotatedY );
			if (isBallonVisible()) {
				if (!hitted) hideBaloon();
				else onClick(findViewById(R.id.baloon_button));


			} else if (routeEditing) {
				tmpPoint.set( (int)e.getX(), (int)e.getY() );
				movingView = getTouchedObject( tmpPoint);
				if (movingView != null && movingView instanceof WayPointView) {
					WayPointView tmpView = (WayPointView) movingView;
					int no = ((WayPoint)tmpView.item).getNo();
					currentRoute.setWaypointSelected( no );
					selectWayPoint( no );
					updateTripInfo();
					setBaloon(tmpView.item.getX(), tmpView.item.getY(), -1, "", "", 5, "" , null);

				} else {
					hideBaloonWaypoint();
					// addWayPoint rotates the raw point itself.
					addWayPoint(e.getX(), e.getY());
				}
				return true;
			} else if(routeInConsole){
				tmpPoint.set( (int)e.getX(), (int)e.getY() );
				movingView = getTouchedObject( tmpPoint);
				if (movingView != null && movingView instanceof WayPointView) {
					WayPointView tmpView = (WayPointView) movingView;
					int no = ((WayPoint)tmpView.item).getNo();
					currentRoute.setWaypointSelected( no );
					selectWayPoint( no );
					this.invalidate();
				}
				return true;
			} else if(winds != null ) {
				// Click on winds.
				WindViewController.WindInfo wi = winds.getWindInfo((int) rotatedX, (int) rotatedY);
				if (wi!=null) refreshWindBaloon(wi);
				return true;
			}
		return false;
	}

	private void selectWayPoint(int label) {
		// Marks the point numbered label as selected and sets the first and last flags by number;
		// a label no point has leaves none selected. Example: numbers 0 to 3 give first on 0 and
		// last on 3.
		if (currentRoute != null) {
			Vector<WayPoint> rot = currentRoute.getPoints();
			int size=rot.size();
			for (int i=0;i<size;i++) {
				WayPoint tmp = rot.get(i);
				int no = tmp.getNo();
				tmp.setSelect( no == label );
				tmp.setLast(size > 1 && no+1 == size );
				tmp.setFirst(no == 0);
			}
		}
	}

	public void setWinds(WindViewController wi) {
		winds = wi;
	}

	public void unsetPlaybackMode() {
		try {
			// Any error while detaching the track pin is ignored.
			isPlayback = false;
			removeView(trackPinView);
			setViewsInPosition();
			invalidate();
		} catch(Exception e) {}
	}

	public void setTrack(TrackItem track, boolean isPlayback) {
		// Playback clears the markers, keeping the GPS icon, and adds the track pin at the track's
		// first point.
		activeTrack = track;
		this.isPlayback = isPlayback;
		if (isPlayback) removeAllMarkers();
		if (track != null) {
			this.track = track.getTrack();
			if (isPlayback) {
				TrackPoint outFirst= new TrackPoint(0,0,0,0L);
				TrackPoint outLast= new TrackPoint(0,0,0,0L);
				this.track.getFirstAndLast(outFirst, outLast);
				trackPinView.setXY(outFirst.getX(),  outFirst.getY());
				try {
					addView(trackPinView);
				} catch (Exception e) {
					e.printStackTrace();
				}
				setViewsInPosition();
				invalidate();
			}
		} else {
			this.track = null;
		}
		canvasView.invalidate();
	}

	public void setTrack(TrackItem track) {
		setTrack(track, false);
	}

	public void refreshMarkers() {
		// Reloads markers of types 0 and 1 from the content provider. A photo marker whose file is
		// missing gets no view.
		Drawable prova =  getContext().getResources().getDrawable(R.drawable.icon_);
		prova.setBounds(0, 0, (prova.getIntrinsicHeight()+0), (prova.getIntrinsicWidth()+0));
		String[] columns = new String[] { 
				"_id",
				"NAME",
				"X","Y",
				"EXTENDED_INFOS",
				"TYPE",
				"UUID"
		};
		removeAllMarkers();
		Uri myUri = Uri.parse("content://it.brinotor.singleAppEurope.GeoItemsContentProvider");
		Cursor cur = getContext().getContentResolver().query(myUri,  columns, "TYPE=0 OR TYPE=1", null, null);
		if(cur!=null){
			if (cur.moveToFirst()) {
				do {
					int type = cur.getInt(cur.getColumnIndex("TYPE"));
					GeoIcon ic;
					if (type == 1) {
						ic = Utils.buildPhotoFromCursor(cur);
						File photo = new File(((GeoPhoto)ic).getPhotoPath() + ".jpg");
						if (!photo.exists()) {
							// Drop the marker only when storage is readable, so the photo is really gone.
							if (Environment.getExternalStorageDirectory().canRead()) {
								Log.w("NOVERLAYVIEW","NOverlayView Removing photomarker from db, id: "+ic.dbId);
								ic.removeFromDb(getContext());
							}
							ic = null;
						}
					} else {
						ic = Utils.buildGeoIconFromCursor(cur);
					}
					if (ic != null ) {
						GeoIconView itemProv = (GeoIconView) ic.createView(getContext());
						markers.add(itemProv);
						addView(itemProv);
						itemProv.layout(0,0,(prova.getIntrinsicHeight()+0) ,(prova.getIntrinsicWidth()+0));
					} 
				} while (cur.moveToNext());
			}
			cur.close();
		}
		addGPSView();
		if (!showGpsIcon(true)) {
			hideGpsIcon();
		}
		// The GPS icon is appended after the loaded markers so it is laid out with them.
		markers.add(gps);
		invalidated = true;
		try {
			// Adding the balloon again puts it above the new markers.
			removeView(baloon);
			addView(baloon);
		} catch(Exception e) {}
		setViewsInPosition();
	}

	public void setRouteLayout(LinearLayout l) {
		routeInfoContainer = l;
		if (routeInfoContainer != null)
			routeInfoContainer.setVisibility(View.GONE);
	}

	public void setRouteLayout(LinearLayout l,LinearLayout info, RelativeLayout routeInConsole) {
		// Binds the info box and console fields. All of these views must exist in the given
		// layouts, since several are used without a null check.
		routeInfoContainer = l;
		if (routeInfoContainer != null)
			routeInfoContainer.setVisibility(View.GONE);
		routeInfo = info;
		routeInfo.setOnClickListener(this);
		info.setVisibility(View.GONE);

		totaldistanceValue = (TextView) info.findViewById(R.id.totaldistanceTime);
		totaldistanceUnit = (TextView) info.findViewById(R.id.totaldistanceUnit);
		totaltimeValue = (TextView) info.findViewById(R.id.totaltimeValue);
		totaltimeUnit = (TextView) info.findViewById(R.id.totaltimeUnit);
		simpleCircle = (TextView) info.findViewById(R.id.simpleCircle);
		selectedCircle = (TextView) info.findViewById(R.id.selectedCircle);
		circleValue = (TextView) info.findViewById(R.id.circleValue);
		circleUnit = (TextView) info.findViewById(R.id.circleUnit);
		
		routeConsole = routeInConsole;

		activeWayPoint = (Button) routeInConsole.findViewById(R.id.selectedWp);
		leftTimeValue = (TextView) routeInConsole.findViewById(R.id.leftTimeValue);
		leftTimeUnit = (TextView) routeInConsole.findViewById(R.id.leftTimeUnit);
		leftTimeUnit.setText("-");
		leftDistanceValue = (TextView) routeInConsole.findViewById(R.id.leftDistanceValue);
		leftDistanceUnit = (TextView) routeInConsole.findViewById(R.id.leftDistanceUnit);
		rightTimeValue = (TextView) routeInConsole.findViewById(R.id.rightTimeValue);
		rightTimeUnit = (TextView) routeInConsole.findViewById(R.id.rightTimeUnit);
		rightTimeUnit.setText("-");
		rightDistanceValue = (TextView) routeInConsole.findViewById(R.id.rightDistanceValue);
		rightDistanceUnit = (TextView) routeInConsole.findViewById(R.id.rightDistancUnit);
		centerTimeArrivalValuel = (TextView) routeInConsole.findViewById(R.id.centerTimeValue);
		centerTimeArrivalUnit = (TextView) routeInConsole.findViewById(R.id.centerTimeUnit);
		routeBigNumber = (TextView) routeInConsole.findViewById(R.id.bignumber);
		routeLittleNumber = (TextView) routeInConsole.findViewById(R.id.littlenumber);
		routeLittleNumber.setText("-");
		routeSpeedUnit = (TextView) routeInConsole.findViewById(R.id.speedunit);
	}

	private void resetRouteEditInfo(){
		// Shows dashes in all fields of the info box.
		totaldistanceValue.setText("--");
		totaldistanceUnit.setText("-");
		totaltimeValue.setText("--:--");
		totaltimeUnit.setText("-");
		simpleCircle.setText("-");
		selectedCircle.setText("-");
		circleValue.setText("-");
		circleUnit.setText("-");
	}

	public void resetRouteInConsoleTV(){
		// Shows dashes and zeros in the console, then recomputes the distances.
		leftTimeValue.setText("--:--");
		leftTimeUnit.setText("");
		rightTimeValue.setText("--:--");
		rightTimeUnit.setText("");
		centerTimeArrivalValuel.setText("--.--");
		centerTimeArrivalUnit.setText("");
		routeBigNumber.setText("0");
		routeLittleNumber.setText("0");
		resetRouteInConsoleDistance();

	}

	public void resetRouteInConsoleDistance(){
		// Straight-line console distances: the left one runs from the GPS fix, or the point before
		// the active leg, to the active waypoint; the right one adds the remaining legs to the
		// end.
		if (currentRoute != null && routeInConsole == true) {
    		SettingsData s = SettingsData.getInstance(null);
    		int leg = WayPointViewModuleNavigation.activeLegIndex;
    		activeWayPoint.setText(String.valueOf(leg));//updates waypoint number
    		Vector<WayPointView> waypoints = currentRoute.getPointViews(
                getContext());
    		if (waypoints.size() >= 2) {
    			float sum = 0.0f;
    	        
    			Location loc = null;
    			try{
    				loc = NLocationManager.getInstance().getLastGpsLocation();
    			}catch(Exception e){
    			}
    			Point start, end;
    			if(loc!=null){
    				start = NavManager.latLongToMm(loc);
    			} else {
    				//without a GPS fix, measure from the waypoint before the active leg
    				if(leg<1) start = waypoints.get(0).getPoint();
    				else start = waypoints.get(leg-1).getPoint();
    			}
    			if(leg<1) end = waypoints.get(1).getPoint();
    			else end = waypoints.get(leg).getPoint();
    			
    			sum = NavManager.syncGetDistance(
                        start.x, start.y,
                        end.x, end.y
                    );
	            
	            String unit = Utils.getDistanceLabel(s.distanceUnits, sum);
	            sum = Utils.getDistance(s.distanceUnits, sum);
	            
	            if(leftDistanceValue != null){
	            	leftDistanceValue.setText(String.valueOf(sum));
	            }
	            if(leftDistanceUnit != null){
	            	leftDistanceUnit.setText(unit);
	            }
	            
	            sum = NavManager.syncGetDistance(
                        start.x, start.y,
                        end.x, end.y
                    );
	            // A leg below 1 is clamped to 1. For leg 2 with four waypoints, the right total
	            // is the distance from start to waypoint 2 plus the leg from waypoint 2 to
	            // waypoint 3.
	            for (int x = leg>=1?leg:1; x < waypoints.size() - 1; ++x) {
	            	
	            	start = waypoints.get(x).getPoint();

	            	end = waypoints.get(x+1).getPoint();

	            	sum += NavManager.syncGetDistance(
	                        start.x, start.y,
	                        end.x, end.y
	                    );
	            }
	            unit = Utils.getDistanceLabel(s.distanceUnits, sum);
	            sum = Utils.getDistance(s.distanceUnits, sum);
	            
	            if(rightDistanceValue != null){
	            	rightDistanceValue.setText(String.valueOf(sum));
	            }
	            if(rightDistanceUnit != null){
	            	rightDistanceUnit.setText(unit);
	            }
	            if(routeSpeedUnit != null) routeSpeedUnit.setText(s.getSpeedUnits());
    		}
   		}
	}

	public int getTargetIndex(){
		// Returns -1 without navData or when the target is 0.
		int activeLeg=-1;
		if(navData != null)
		{
			activeLeg = navData.getTargetWPIndex()==0?-1:navData.getTargetWPIndex();
		}
		return activeLeg;
	}

	public NavItem getNavItem() {
		// A tag of another type fails the cast, and null is returned.
		NavItem nav = null;
		try {
			nav = (NavItem)baloon.getTag();
		} catch (Exception e) {
		}
		return nav;
	}

	public void addNavItemToFav() {
		// Saves the balloon's NavItem to the database; any other tag is ignored.
		NavItem nav = null;
		try {
			nav = (NavItem)baloon.getTag();
		} catch (Exception e) {
			return;
		}
		if (nav != null) {
			nav.commitOnDb((Activity)getContext());
		} else {
			return;
		}
	}

	public void setNavItem(NavItem item) {
		if (baloon != null) {
			balNI = item;
			baloon.setTag(item);
		}
	}

	//route undo and baloon button onclick
	public void onClick(View v) {
		// Undo and balloon-button clicks share this handler, which tells them apart by view id.
		if (v.getId() == R.id.waypoint_ll){//waypoint onclick
		}
		else if (v.getId() == R.id.routeUndoButton){//undo route onclick
			// Undo removes the last point's view and the point, then recomputes the total length;
			// with one point left, the undo controls hide first.
			Vector<WayPointView> rout = currentRoute.getPointViews(getContext());
			if (rout.size() == 1){
				if(undo != null) undo.setVisibility(Button.INVISIBLE);
				if(routeDistanceLabel != null) routeDistanceLabel.setVisibility(TextView.INVISIBLE);
				if(routeInfoContainer != null) routeInfoContainer.setVisibility(LinearLayout.GONE);
				
			}
			
            if (rout.size() > 0) {
            	removeView((View)rout.elementAt(rout.size()-1));
            	currentRoute.removeLastPoint();
            	NumberFormat nf;
            	nf = NumberFormat.getInstance();
	            nf.setMaximumFractionDigits(1);
	            SettingsData s = SettingsData.getInstance(null);
	            float totD = 0;
	            
            	Vector<WayPoint> rot = currentRoute.getPoints();
	            for (int i = 1; i < rot.size(); ++i) {
	                WayPoint previous = rot.elementAt(i-1);
	                WayPoint next = rot.elementAt(i);
	                
	                float distance = NavManager.syncGetDistance(
	                    previous.getX(), previous.getY(),
	                    next.getX(), next.getY()
	                );
	                totD += distance;
	            }
	            routeDistanceLabel.setText(
	                Utils.getDistanceText(totD, s)
	            );
            	
            	recalculate();
            	setViewsInPosition();
            	invalidate();
            	requestLayout();
            }
            
            
		}
		else if (v.getId() == R.id.baloon_button||v.getId() == R.id.baloon_img){//button on click baloon 
			// Type 1 asks for quick info at the anchor; types 0 and 10 open details for balNI or,
			// without it, for the marker or photo with id itemId.
			int baloonType = baloon.baloonType;
			if(baloonType == 1){
				doGCQuickInfo(baloon.getAnchorX(),baloon.getAnchorY());
			}
			else if(baloonType == 0||baloonType == 10){
				Activity owner = (Activity)getContext();
				
				if(balNI!=null){
					NavItem nav = balNI;
			
					Vector<String> mUrls = nav.getUrls();
					boolean hasUrls = !nav.getUrls().isEmpty();
					String url = "";
					if (hasUrls) {
						url = nav.getUrls().elementAt(0);
					}
					
					for (String s : mUrls) {
						Log.i("NOVERLAYVIEW","POI url: "+s);
					}
					
					if (!hasUrls) {
                    	String alertTitle = getResources().getString(R.string.error);
                    	String alertText = getResources().getString(R.string.alert_unable_retrieve_info);
                    	
                    	// For these three categories the balloon only closes, with no error
                    	// dialog.
                    	if (nav.getCategoryId() == 264 || nav.getCategoryId() == 257 || nav.getCategoryId() == 256) {
                    		hideBaloon();
                    		return;
                    	}
                        final AlertDialog ad = Utils.buildErrorForMessage(getContext(),
                        		alertTitle,
                        		alertText);
                        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	ad.dismiss();
                            	return;
                            }
                        });
                        ad.show();
					
						return;
					}
					
					// Category 260 opens the current screen and 259 the tide screen, each with the
					// first url; other categories open the details screen.
					if (nav.getCategoryId() == 260) {
						Intent intent = new Intent(owner, CurrentActivity.class);
						Bundle qiBundle = new Bundle();
						qiBundle.putInt("X", nav.getX());
						qiBundle.putInt("Y", nav.getY());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						qiBundle.putString("CurrentURL", url);
						intent.putExtras(qiBundle);
						owner.startActivity(intent);
					} else if (nav.getCategoryId() == 259) {
						Intent intent = new Intent(owner, TideActivity.class);
						Bundle qiBundle = new Bundle();
						qiBundle.putInt("X", nav.getX());
						qiBundle.putInt("Y", nav.getY());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						qiBundle.putString("TideURL", url);
						intent.putExtras(qiBundle);
						owner.startActivity(intent);
					} else {
						Intent intent = new Intent(getContext(), QuickInfoDetails.class);
						Bundle qiBundle = new Bundle();
						String[] detInfos = new String[nav.getUrls().size()];
						// Each url of the item is resolved to detailed info, with the UGC
						// preference passed along.
						for (int x = 0; x < detInfos.length; ++x) {

							SharedPreferences mPreferences = getContext().getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", 0);
							boolean ugcOn = mPreferences.getBoolean("UGC_ON", true);
							
							detInfos[x] = BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl(
									nav.getUrls().elementAt(x),
									nav.getName(),
									nav.geoPoint.x,
									nav.geoPoint.y,
									ugcOn
							);
						}
						qiBundle.putString("url", url);
						qiBundle.putStringArray("detInfos", detInfos);
						qiBundle.putInt("Position", -1);
						qiBundle.putInt("x", nav.getX());
						qiBundle.putInt("y", nav.getY());
						qiBundle.putString("category", nav.getCategory());
						qiBundle.putInt("categoryId", nav.getCategoryId());
						qiBundle.putInt("subtype", nav.getSubType());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						Bitmap b = nav.fetchAndGetBitmap();
						if (b != null) {
							QuickInfoDetails.setIconBitmap(b);
						} else {
							QuickInfoDetails.setIconBitmap(null);
						}
						if (nav.getIconId() > 0) {
							qiBundle.putInt("iconId", nav.getIconId());
						} else {
							qiBundle.putInt("iconId", R.drawable.nil_icon);
						}
						qiBundle.putString("name", nav.getName());
						qiBundle.putInt("dbId", nav.dbId); 
						intent.putExtras(qiBundle);
						owner.startActivityForResult    (intent, 3);
					}
				}
				else 
				{
					GeoItems item = Utils.buildGenericItemFromId(getContext(), itemId);
					if(item != null && item.getClass().equals(GeoIcon.class))
					{
						Intent inte = new Intent(getContext(), AddMarkerActivity.class);
						Log.i("NOVERLAYVIEW","MARKER INFO");
						Bundle qiBundle = new Bundle();
						qiBundle.putInt("dbId", itemId);
						qiBundle.putInt("XCoord", item.getX());
						qiBundle.putInt("YCoord", item.getY());

						inte.putExtras(qiBundle);
						owner.startActivityForResult (inte, 1);
					}
					
					if(item != null && item.getClass().equals(GeoPhoto.class))
					{
						Intent inte = new Intent(getContext(), PhotoActivity.class);
						Bundle qiBundle = new Bundle();
						GeoPhoto photo = (GeoPhoto)item;
						
						qiBundle.putInt("dbId", item.dbId);
						qiBundle.putInt("XCoord", item.getX());
						qiBundle.putInt("YCoord", item.getY());
						qiBundle.putDouble("altitude", item.getAltitude() );
						qiBundle.putString("path", photo.getPhotoPath() );
						qiBundle.putString("Name", photo.getName());
						qiBundle.putString("descr", photo.getDescr());
						boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
						qiBundle.putString("Date", photo.getDate(is24HourFormat));

						inte.putExtras(qiBundle);
						owner.startActivityForResult (inte, 4);
					}
					
				}
				// balNI goes back into the tag and is cleared.
				baloon.setTag(balNI);
				balNI = null;
			}
			hideBaloon();
		}
				
	}

	private void doGCQuickInfo(int x, int y) {
		Point xyPoint = new Point(x,y);
		Point mmPoint = new Point(); 
		mExtents.xyToMM(xyPoint, mmPoint);
		// The search radius is 40 pixels' worth of the current extents. Example: 40000 units over
		// 1000 pixels gives 1600.
		int radius = (int) ( (float)(mExtents.getEast() - mExtents.getWest() ) / mExtents.maxSide * 40 );
		doGCQuickInfoWithCoords(mExtents,xyPoint,x,y,radius);
	}

	public void doGCQuickInfoWithCoords(MapInfos extents, Point xyPoint,int latX, int latY, int radius){
		// The quick info string picks the screen: a tide or current prefix opens that screen with
		// its url and coordinates; anything else opens QuickInfoActivity with the objects under
		// the point and the nearby article ids.
		String info = BrinotorApplication.getAppConfig().getNavManager().syncQuickInfo(extents, latX, latY,radius); 
		List<ArticleInfo> articlesId = ArticlesNetManager.getArticlesIdNear(latX, latY, radius);
		Activity owner = (Activity)getContext();
		Bundle qiBundle = new Bundle();
		Log.i("NOVERLAYVIEW","INFO"+info);
		if (info.startsWith("@TIDE@")) {
			int start = info.indexOf('@',1);
			start++;
			int end = info.indexOf('|',start);
			String url = info.substring(start, end);
			// The fields are separated by ":::" (a url holds ':' itself): URL, X, Y.
			StringTokenizer s= new StringTokenizer(url.replace(":::", "|"), "|");
			qiBundle.putString("TideURL",s.nextToken());
			// Tide coordinates may be decimals and are truncated; current coordinates must parse
			// as integers.
			qiBundle.putInt("X", (int) Double.parseDouble(s.nextToken()));
			qiBundle.putInt("Y", (int) Double.parseDouble(s.nextToken()));
			
			Intent myIntent = new Intent(getContext(), TideActivity.class);
			myIntent.putExtras(qiBundle);
			if (owner != null) {
				owner.startActivity(myIntent); 
			}
		} else if (info.startsWith("@CURRENT@")) {
			int start = info.indexOf('@',1);
			start++;
			int end = info.indexOf('|',start);
			String url = info.substring(start, end);
			StringTokenizer s= new StringTokenizer(url.replace(":::", "|"), "|");
			qiBundle.putString("CurrentURL",s.nextToken());
			qiBundle.putInt("X", Integer.parseInt(s.nextToken()));
			qiBundle.putInt("Y", Integer.parseInt(s.nextToken()));
			
			Intent myIntent = new Intent(getContext(), CurrentActivity.class);
			myIntent.putExtras(qiBundle);
			if (owner != null) {
				owner.startActivity(myIntent); 
			}
		} else {
			qiBundle.putString("QuickInfo", info);
			qiBundle.putString("OverInfo", doQuickInfo(xyPoint.x, xyPoint.y));
			qiBundle.putInt("XCoord", latX);
			qiBundle.putInt("YCoord", latY);
			// A NavLatLon tag is used once and cleared here.
			if (baloon.getTag() != null && baloon.getTag() instanceof NavLatLon) {
				NavLatLon latlon = (NavLatLon)baloon.getTag();
				baloon.setTag(null);
				qiBundle.putString("location", latlon.toString());
			}
			qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
			qiBundle.putInt("activeleg", getTargetIndex());
			qiBundle.putSerializable("articles", articlesId.toArray());
			Intent myIntent = new Intent(getContext(), QuickInfoActivity.class);
			myIntent.putExtras(qiBundle);
			if (owner != null) {
				owner.startActivityForResult  (myIntent, 1);
			}
		}
	}

	public void setDistanceUnits(int distanceUnits) {
		// New units update the pin distance and the scale text at once.
		this.distanceUnits = distanceUnits;
		setDistanceForPins();
		updateScaleLine();
	}

	public void setScaleLine(View scaleLine) {
		this.scaleLine = scaleLine;
	}

	public void setScaleText(View scaleText) {
		this.scaleText = scaleText;
	}

	public String getScaleTextValue() {
		return ((TextView)scaleText).getText().toString();
	}

	public NavGeoPoint getLowerLeftCorner(){
		return mSingleAppMainView.getLowerLeftCorner();
	}

	public NavGeoPoint getUpperRightCorner(){
		return mSingleAppMainView.getUpperRightCorner();
	}

	public void setSightScaleText(View scaleText) {
		scaleSightsLine = scaleText;
	}

	public boolean isTracking() {
		return activeTrack != null && activeTrack.editing;
	}

	/**
	 * Updates routes. Does nothing.
	 */
	public void updateRoutes(){

	}

	public void setSpeedLabel(LinearLayout speedText, boolean showSpeed) {
		// Stores the label and whether speed may be shown, then resets it to zero and hidden.
		this.speedText = speedText;
		mShowSpeed = showSpeed;
		initSpeedLabel(speedText);		
	}

	private void initSpeedLabel(LinearLayout speedText){
		// Hides the label and shows 0 and 0 in the current speed unit; the text views are looked
		// up once.
		if(speedText != null){
			speedText.setVisibility(LinearLayout.GONE);
			String bigNumber = "0";
			String littleNumber = "0";
			SettingsData settings = SettingsData.getInstance(null);
			
			if(this.bigNumber == null){
				this.bigNumber = (TextView)speedText.findViewById(R.id.bignumber);
			}
			this.bigNumber.setText(bigNumber);
			
			
			if(this.littleNumber == null){
				this.littleNumber = (TextView)speedText.findViewById(R.id.littlenumber);
			}
			this.littleNumber.setText(littleNumber);
			if(speedUnit == null){
				speedUnit = (TextView)speedText.findViewById(R.id.speedunit);
			}
			speedUnit.setText(settings.getSpeedUnits());
			
		}
	}

	/** 
	 * @return Point of the view finder position, or null when no user is logged in
	 */
	public Point applyUgcMove(){
		return applyUgcMove(viewFinder.item.getX(), viewFinder.item.getY());
	}

	public Point applyUgcMove(int x, int y){
		// Returns the position unchanged when a user is logged in.
		String username = AccountConstants.getUsername();
		if(username == null){
			return null;
		}
		else{
			return new Point(x, y);
		}
	}

	private void setBlinkerInPosition(){	
	}

	public void disableUGC(){

		if(viewFinder.getVisibility() == View.VISIBLE){
			viewFinder.setVisibility(View.GONE);
			stillViewFinder.setVisibility(View.GONE);
			ugc_move.setVisibility(View.GONE);	
		}
	}

	public Point[] getPointsMM(){
		return mSingleAppMainView.getPointsMM();
	}

	public boolean isGoing() {
		// True while this view's own animation has not ended.
		return !(this.getAnimation() == null || this.getAnimation().hasEnded());
	}

	public void multiTouchEvent(double scrollTranslX, double scrollTranslY, double multiTouchScale, float centerX, float centerY, Matrix m) {
		// Applies a pinch or scroll in progress without changing the extents. It passes the state
		// to the canvas and the single-app view and lays out each child as if the map were scaled
		// by multiTouchScale around (centerX, centerY) and shifted by the scroll. Calls with no
		// scroll, scale 1 and an identity matrix just lay everything out again.
		float[] center = new float[2];
		center[0] = getWidth() / 2;
		center[1] = getHeight() / 2;
		// The view centre is mapped through m to give the rotation centre for every child.
		m.mapPoints(center);
		hideBaloonWaypoint();
		canvasView.multiTouchForTrack( scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1] );	
		mSingleAppMainView.scroll(scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1], angle);	

		if(waypoints != null) for (int i = 0; i < waypoints.size(); i++) {
			if (waypoints.elementAt(i).getParent() != this) addView(waypoints.elementAt(i));	
			Rect tmp = getBoundsForViewMulti(waypoints.elementAt(i), tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
			waypoints.elementAt(i).layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
			waypoints.elementAt(i).invalidate();	
		}

		for (int i = 0; i < markers.size(); i++) {
			Rect tmp = getBoundsForViewMulti(markers.elementAt(i), tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
			markers.elementAt(i).layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
			markers.elementAt(i).invalidate();	
		}
		Rect tmp = getBoundsForViewMulti(pin1, tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
		pin1.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		pin1.invalidate();
		tmp = getBoundsForViewMulti(pin2, tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
		pin2.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		pin2.invalidate();
		tmp = getBoundsForViewMulti(route1, tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
		route1.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		route1.invalidate();
		if(route1.getVisibility() == View.VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			final BaloonBase startBaloon = route1.getBaloon();
			setPinInPosition(startBaloon, route1.getPoint(), (float) scrollTranslX, (float) scrollTranslY, (float) multiTouchScale, centerX, centerY, center[0], center[1]);	
			invalidated = inv;
		} 
		tmp = getBoundsForViewMulti(route2, tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
		route2.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		route2.invalidate();
		if(route2.getVisibility() == View.VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			final BaloonBase startBaloon = route2.getBaloon();
			setPinInPosition(startBaloon, route2.getPoint(), (float) scrollTranslX, (float) scrollTranslY, (float) multiTouchScale, centerX, centerY, center[0], center[1]);	
			invalidated = inv;
		}

		tmp = getBoundsForViewMulti(blinker, tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
		blinker.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		blinker.invalidate();
		tmp = getBoundsForViewMulti(viewFinder, tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
		viewFinder.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		viewFinder.invalidate();
		
		tmp = getBoundsForViewMulti(stillViewFinder, tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
		stillViewFinder.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);

		tmp = getBoundsForViewMulti(liftPinStart, tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
		liftPinStart.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		if(liftPinStart.getVisibility() == View.VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			final BaloonBase startBaloon = liftPinStart.getBaloon();
			setPinInPosition(startBaloon, liftPinStart.getPoint(), (float) scrollTranslX, (float) scrollTranslY, (float) multiTouchScale, centerX, centerY, center[0], center[1]);		
			invalidated = inv;
		}
		tmp = getBoundsForViewMulti(liftPinEnd, tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
		liftPinEnd.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		if(liftPinEnd.getVisibility() == View.VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			final BaloonBase endBaloon = liftPinEnd.getBaloon();
			setPinInPosition(endBaloon, liftPinEnd.getPoint(), (float) scrollTranslX, (float) scrollTranslY, (float) multiTouchScale, centerX, centerY, center[0], center[1]);		
			invalidated = inv;
		}
		
		if(isPlayback){
			tmp = getBoundsForViewMulti(trackPinView, tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
			trackPinView.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		}
		
		stillViewFinder.invalidate();
	
		// Only station pins in use are moved.
		for (int i = 0; i < getTidesAndCurrentsSize(); i++) {
			PinView tmpPin = tidesAndCurrentsPin.get(i);
			tmp = getBoundsForViewMulti(tmpPin, tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
			tmpPin.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
			tmpPin.invalidate();
		}
		int size = articlePinView.size();
		for (int i = 0; i < size; i++) {
			PinView tmpPin = articlePinView.get(i);
			tmp = getBoundsForViewMulti(tmpPin, tmpRect, scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1]);
			tmpPin.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
			tmpPin.invalidate();
		}
		// The main and distance balloons follow the same pinch.
		setBaloonInPosition( (float) scrollTranslX, (float) scrollTranslY, (float) multiTouchScale, centerX, centerY, center[0], center[1]);
		setPinInPosition((float) scrollTranslX, (float) scrollTranslY, (float) multiTouchScale, centerX, centerY, center[0], center[1]);
		canvasView.invalidate();
		offsetX = 0;
		offsetY = 0;
		animateCanvas = false;
	}

	private Rect getBoundsForViewMulti(GeoItemsView b, Rect out, double sX, double sY, double scale, float centerTX, float centerTY, float cX, float cY) { 
		// Same mapping as getBaloonScreenCoords, but always computed; the view's minimum size is
		// centred on the result, and the centre is rotated by angle around (cX, cY).
		double scaleFactorP = (double)mExtents.mapSize / (double)mExtents.maxSide;
		double mpp = mExtents.metersPerPixel / scale;

		mExtents.fxyToMM( centerTX, centerTY, tmpPoint);
		final int traCX = tmpPoint.x;
		final int traCY = tmpPoint.y;
		final int centerX = mExtents.getWest() + (int)(mExtents.metersPerPixel *(mExtents.maxSide * scaleFactorP)/2);
		final int centerY = mExtents.getNorth() - (int)(mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP)/2);
		final int inc = (int)((double)mExtents.mapSize * mpp /2.0d);
		
		int xs = (int)(sX * scaleFactorP * mpp );
		int ys = (int)(sY * scaleFactorP * mpp );
		final int w = traCX - inc - xs - (int)((double)(traCX - centerX) / scale);
		final int n = traCY + inc + ys - (int)((double)(traCY - centerY) / scale);

		final int originXP = w + (int)(((mExtents.maxSide - this.getWidth()) * scaleFactor * mpp)/2);
		final int originYP = n - (int)(((mExtents.maxSide - this.getHeight()) * scaleFactor * mpp)/2);
		
		Point geoPoint = b.getPoint(); 
		int newLeft = (int)(((double)(geoPoint.x - originXP)/mpp)/scaleFactorP);
		int newTop = (int)(((double)(originYP - geoPoint.y)/mpp)/scaleFactorP);

		newLeft-=(b.getSuggestedMinimumWidth()/2);

		int newRight = newLeft + b.getSuggestedMinimumWidth();
		newTop-=(b.getSuggestedMinimumHeight()/2);

		int newBottom = newTop + b.getSuggestedMinimumHeight();		
		out.set(newLeft, newTop, newRight, newBottom);

		if(angle != 0) {
			Log.i("NOVERLAYVIEWs", " getBoundsForViewMulti angle " + centerTX + " y " + centerTY);
			float angle2 =(float)Math.toRadians(angle);
			int newCenterX;
			int newCenterY;
			int anglecenterX = out.left + (out.right - out.left)/2; //x set to center
			int anglecenterY = out.top + (out.bottom - out.top)/2;

			newCenterX = (int)((float) Math.cos(angle2) * (anglecenterX - cX)- (float) Math.sin(angle2) * (anglecenterY - cY)+ cX);
			newCenterY = (int)((float) Math.sin(angle2) * (anglecenterX - cX) + (float) Math.cos(angle2) * (anglecenterY - cY) + cY);

			int halfSideX = (out.right - out.left)/2; 
			int halfSideY = (out.bottom - out.top)/2;
			Log.i("NOVERLAYVIEW", " newCenterX " + newCenterX + " newCenterY " + newCenterY);
			out.set(newCenterX - halfSideX, newCenterY - halfSideY, newCenterX + halfSideX, newCenterY + halfSideY);
		}

		return out;
	}

	private void setTideAndCurrentPinsInPosition(){
		// Places the station pins in use from their geo points.
		Log.i("NOVERLAYVIEW","getTidesAndCurrentsSize: " + getTidesAndCurrentsSize());
		for (int i = 0; i < getTidesAndCurrentsSize(); i++) {
			PinView tmpPin = tidesAndCurrentsPin.get(i);
			Rect tmp = getBoundsForView(tmpPin, tmpRect);
			tmpPin.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
			tmpPin.invalidate();
		}
	}

	private void removeAllTidesAndCurrentView(){
		// Hides and detaches every pooled pin; the pool itself is kept for reuse.
		for (int i = 0; i < tidesAndCurrentsPin.size(); i++) {
			try{
				PinView tmpView = tidesAndCurrentsPin.get(i);
				tmpView.setVisibility(View.GONE);
				removeView(tmpView);
			}
			catch(Exception e){
				Log.e("NOVERLAYVIEW","u tried to remove a not added view");
			}
		}
	}

	private int getTidesAndCurrentsSize(){
		// Currents take priority: with currents on, tide pins count as none.
		int size = 0;
		if (current != null && isCurrentPinEnabled)
			size = current.size();
		else if (tide != null && isTidePinEnabled)
			size += tide.size();
		
		return size;
	}

	public void enableTidePins(){
		// Only sets the flag and hides the distance balloon; setPosition draws the pins.
		isTidePinEnabled = true;
		hideBaloonDistance();
	}

	public void disableTidePins(){
		isTidePinEnabled = false;
		disableCurrentAndTidePin();
	}

	public void enableCurrentPins(){
		isCurrentPinEnabled = true;
		hideBaloonDistance();
	}

	public void disableCurrentPins(){
		isCurrentPinEnabled = false;
		disableCurrentAndTidePin();
	}

	public void setRouteInConsole(boolean routeInConsole) {
		// Turning on builds navData from the GPS position, targets waypoint 1 and picks a 12 or 24
		// hour arrival format. Turning off drops navData, so the next start rebuilds it.
		this.routeInConsole = routeInConsole;
		updateAutozoom = routeInConsole;
		if (routeInConsole){
			leftTimeUnit.setVisibility(View.VISIBLE);
			rightTimeUnit.setVisibility(View.VISIBLE);
			routeLittleNumber.setVisibility(View.VISIBLE);
			centerTimeArrivalUnit.setVisibility(View.VISIBLE);
			routeConsole.findViewById(R.id.fullstop).setVisibility(View.VISIBLE);
			getNavigationInfo(gps.getPoint());
			firstFixInRouteConsole = false;
			selectWayPoint(1);
			WayPointViewModuleNavigation.setRouteInConsole(routeInConsole);
			WayPointViewModuleNavigation.activeLegIndex = 1;
			resetRouteInConsoleTV();
			String pattern  = " h:mm";
			if (DateFormat.is24HourFormat(this.getContext())) {
				pattern = " H:mm";
				is24Format = true;
				centerTimeArrivalUnit.setVisibility(View.GONE);
			}
			navigaionModuleDateFormat = new SimpleDateFormat(pattern);
			gps.bringToFront();
		}
		else {
			WayPointViewModuleNavigation.setRouteInConsole(routeInConsole);
			selectWayPoint(0);
			navData = null;
			firstFixInRouteConsole = true; 
		}
	}

    public void setPosition (int type,int p, int x, int y){
        // Types 3 and 2 turn on current or tide pins and draw the stations around (x, y); any
        // other type only stores p.
        pinPosition = p;
        if(type == 3){
            enableCurrentPins();
        } else if (type == 2){
            enableTidePins();
        } else {
            return;
        }

        drawPinInPosition(x, y);

    }

	private void drawPinInPosition(int x , int y ){
		// The descriptor is built once at the first (x, y) and reused until
		// disableCurrentAndTidePin clears it.
		if(myInfoDescriptor == null)
			myInfoDescriptor = new MyInfoDescriptor(x,y,"", null);
		
		if(isCurrentPinEnabled)
			current = myInfoDescriptor.getCurrents();
		else if(isTidePinEnabled)
			tide = myInfoDescriptor.getTides();
		
		if(isTidePinEnabled && tide != null)
			fillTideOrCurrentVecttor(tide, tide.size());			
		else if(isCurrentPinEnabled && current != null)
			fillTideOrCurrentVecttor(current, current.size());

		setTideAndCurrentPinsInPosition();
		toggleCurrentsAndPinsView(View.VISIBLE);
	}

	public void removeSKIPin(){
		// Uses the same list as the article pins.
		int size = articlePinView.size();
		for (int i = 0; i < size; i++) {
			PinView tmpPin = articlePinView.get(i);
			removeView(tmpPin);
		}
		articlePinView.clear();
	}

	public void manageResortsPin(Vector<NaviItemAppSkiResort> resorts){

		if(resorts != null) {

			final Location location = new Location("");

			removeSKIPin();

			skiIsShowing = true;

			for(NaviItemAppSkiResort p : resorts) {	

				location.setLatitude(p.currentLatitude);
				location.setLongitude(p.currentLongitude);
				Point point = NavManager.latLongToMm(location);
				PinView mPin = PinView.create(getContext(), point.x , point.y , null);
				mPin.setIconId(R.drawable.pinattach);
				mPin.setOnClickListener(mSkiPinClickListener);
				mPin.setTag(p);
				try {
					addView(mPin);
				} catch (Exception e) {
					Log.e("NOVERLAYVIEW","oops.. view already added "+ p.itemName);
				} 
				articlePinView.add(mPin);

			}

			baloonDistance.baloonType = 4;
			setArticlePinsInPosition();
			toggleArticleView(View.VISIBLE);
			// A neutral multiTouchEvent lays the new pins out at once.
			multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
		}
	}

	private void fillTideOrCurrentVecttor(Vector<MyInfoDescriptor.StationInfo> v ,int size){
	
		if(size > 50){
			for (int i = 50; i < size; i++) {
				PinView t = PinView.create(getContext(), 0 , 0, null);
				tidesAndCurrentsPin.add(t);
			}
		
		}

		for (int i = 0; i < size; i++) {
			MyInfoDescriptor.StationInfo infos = v.get(i);
			Point t =  infos.position;
			
			PinView tmpView = tidesAndCurrentsPin.get(i);
			tmpView.setPoint(t);
			tmpView.setTag(infos);
			tmpView.setOnClickListener(mPinClickListener);
			
			try {
				addView(tmpView);
			} catch (Exception e) {
				Log.e("NOVERLAYVIEW","tide view already added");	
			} 
		}
	}

	private void doTidesAndCurrentAnimation(){
		// Slides each visible station pin to its new position over 500 ms.
		for (int i = 0; i < getTidesAndCurrentsSize(); i++) {
			PinView tmpPin = tidesAndCurrentsPin.get(i);
			if(tmpPin.getVisibility() == View.VISIBLE){
				Rect tmp = getBoundsForView(tmpPin, tmpRect);
				final TranslateAnimation tr = new TranslateAnimation(0f, (float)tmp.left - tmpPin.getLeft(), 0f, (float)tmp.top - tmpPin.getTop());
				tr.setDuration(500);
				tmpPin.startAnimation(tr);
			}
		}
	}

	public void enableCurrentAndTidePin(){
		hideBaloonWaypoint();
		hideBaloonDistance();
		hideBaloon();
	}

	public void disableCurrentAndTidePin(){
		// Removes all station pins, closes the balloon and drops the descriptor.
		removeAllTidesAndCurrentView();
		hideBaloon();
		toggleBaloonInit(false);
		myInfoDescriptor = null;
	}

    private void toggleCurrentsAndPinsView(final int visibility) {
        // Shows or hides the station pins in use.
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
        // distance balloon, 5 the waypoint balloon, 8 the route balloon. Returns null for a type
        // that matches no case.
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
            break;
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

        // Double taps are not handled, so the detector passes them on.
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

    @Override
    public boolean onDown(MotionEvent e) {
        // Puts the touched child into movingView. Returning true lets the detector deliver scroll
        // events for a drag; waypoints are taken only while a route is edited, and their lens look
        // is turned on.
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

        // e2 is the current finger position.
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

        // A tap on a waypoint resets its lens; on a route pin it shows that pin's balloon and
        // hides the other; on a distance pin it moves the balloon to it. Other taps close the
        // resort balloon and may show the route length balloon.
        if (movingView != null) {
            if (movingView instanceof WayPointView) {
                ((WayPointView) movingView).resetLens();
                canvasView.invalidate();
            } else {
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

                            // Removed and added again so it draws above the other children.
                            removeView(bb);
                            addView(bb);
                            setPinInPosition(bb, referPoint, pin1.getHeight()
                                    / 2);
                            bb.setVisibility(View.VISIBLE);
                        }
                    }
                    movingView = null;
                    return true;
                }
                if (movingView.equals(pin1) || movingView.equals(pin2)) {
                    togglePinIcon();
                    return true;
                }
            }
        }

        if (baloonDistance != null && skiIsShowing == true) {
            baloonDistance.setVisibility(View.GONE);
            if (lastSkiPinClicked != null) {
                lastSkiPinClicked.setIconId(R.drawable.pinattach);
            }
        }

        final Point p = new Point((int) e.getX(), (int) e.getY());

        loadDistanceBetweenRoutePins(p);
        route1.getBaloon().setVisibility(View.GONE);
        route2.getBaloon().setVisibility(View.GONE);

        return true;
    }

    public boolean getRouteInConsoleMode() {

        return routeInConsole;
    }

    public Point getGeoMedian() {
        // Midpoint in map coordinates between the GPS and the selected waypoint, or null when none
        // is selected. Example: x 100 and 300 give 200.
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

        return new Point(cX, cY);

    }

    public Point getScreenMedian() {

        // Same midpoint in screen pixels; the selected number is used as an index into waypoints.
        final int no = currentRoute.getWaypointSelected();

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

        return new Point(cX, cY);

    }

    public void reverseRoute(){
        // Reverses the route in place: numbers restart from the old last point at 0, the first and
        // last flags swap, and each point's selection is flipped. Both lists are reversed and
        // saved, and navData restarts with target 1.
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
                    // Example: with 4 points, the point at index 3 gets number 0 and index 0 gets
                    // 3.
                    point.setNo(size - i - 1);
                    point.setSelect(!point.isSelect());
                    NavGeoPoint tmp = new NavGeoPoint(point.getX(), point.getY());
                    inRoutePointsVec.add(tmp);
                }
                Collections.reverse(currentRoute.getPoints());
                Collections.reverse(waypoints);
                currentRoute.commitOnDb(getContext());
                currentRoute.commitPointsOnDb(getContext());
                navData.setRoutePoints(inRoutePointsVec);
                WayPointViewModuleNavigation.activeLegIndex = 1;
                navData.setTargetWPIndex(1, true);
                canvasView.invalidate();
            }
        }
    }

    public void getNavigationInfo(final Point artificialCourse) {
        // Rebuilds navData from the route's points with target waypoint 1.
        if (currentRoute != null) {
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
                navData.setTargetWPIndex(1, true);
            }
        }
    }

    /**
     *
     * @return the number of the first selected waypoint, or -1 if none
     */
    private int getWaypointSelected() {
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

    private int getFirstWayoint() {
        // Number of the first point flagged first, or -1.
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

    public AutoZoomInfo collectInfoForAutozoom(final boolean force) {

        // Returns the screen and map positions of the GPS and the target waypoint for auto zoom,
        // only in route console and, unless forced, with auto-centre on. exit is set without
        // navData or at target status 3.
        if (!routeInConsole) {
            return null;
        }

        if (routeConsoleHeigth == -1 && routeConsole != null) {
            // Read only once.
            routeConsoleHeigth = routeConsole.getHeight();
        }

        NLocationManager loc = null;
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

        autozoomInfo.exit = navData == null || navData.getTargetStatus() == 3;
        if (autozoomInfo.exit) {
            Log.e("NOVERLAYVIEW", "AUTOZOOM INFO EXIT");
        }
        return autozoomInfo;
    }

    public void setCurrentWaypointIndex(final int newIndex) {
        Log.i("NOVERLAYVIEW", "newIndex "+newIndex+" navData null: "+(navData==null));
        // Index 0 and the current target are ignored; the distances are refreshed in any case.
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

    public void setArticlePin(HashMap<Pair<Double, Double>, NearbyArticlesMapActivity.MetaInfoForArticle> coords) {
        // Replaces the article pins with one per entry. The open balloon stays only if its tagged
        // article is still in the set, and baloon.baloonType 6 sends pin taps to the article path
        // of mPinClickListener.
        isArticleShown = true;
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
        baloon.baloonType = 6;
        setArticlePinsInPosition();
        toggleArticleView(View.VISIBLE);
    }

    public void setIsShowingArticleFlag(){
        isArticleShown = true;
    }

    public void removeArticle() {
        // Detaches and forgets every article or resort pin.
        final int size = articlePinView.size();

        for (int i = 0; i < size; i++) {
            PinView tmpPin = articlePinView.get(i);
            removeView(tmpPin);
        }
        articlePinView.clear();

    }

    private void setArticlePinsInPosition() {
        // Places each article pin from its geo point.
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
        // Shows or hides all article pins.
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
        // Shows a type 1 balloon, with each space of the lat/long text turned into a line break.
        // Quick info later uses and clears the NavLatLon tag.
        baloon.setTag(latlon);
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

	/**
	 * Pulses the lift line alpha in 1000 ms cycles: from 255 to 0 in the first half, then back up.
	 * Example: 750 ms left gives (750-500)/500 = 0.5, so 127. onFinish starts the next cycle while
	 * lift lines are shown.
	 */
	private class LiftAnimator extends CountDownTimer {
		private long totalTime;

		public LiftAnimator(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			totalTime = millisInFuture;
		}

		@Override
		public void onFinish() {
			if (liftPoints != null) {
				liftAnimator.start();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long halfTime = totalTime / 2;
			if (millisUntilFinished < halfTime) {
				float percentage = 1 - (((float) millisUntilFinished) / ((float) (halfTime)));
				canvasView.alphaLift = (int) (255 * (percentage));
				canvasView.invalidate();
			} else {
				float percentage = ((float) ((millisUntilFinished - halfTime)) / (float) (halfTime));
				canvasView.alphaLift = (int) (255 * (percentage));
				canvasView.invalidate();
			}

		}
	}

	/**
	 * Full-size child that draws, in order, the searched route lines, the lift lines, the waypoint
	 * route with the active leg marked, the recorded track, the line between the distance pins and
	 * the GPS heading line. All points go through updatevalue, which applies the pending pinch and
	 * rotation.
	 */
	private class CanvasView extends View {

		float cX, cY;
		public int alphaLift = 255;
		int xxxLeft = 0; // screen x of the last converted point
		int xxxTop = 0;// screen y of the last converted point
		float centerTX, centerTY;
		/**
		 * Pinch state set by multiTouchForTrack and cleared by resetOffset.
		 */
		double scrollTranslX = 0, scrollTranslY = 0, multiTouchScale = 1.0;
		public int offsetX, offsetY;
		private Vector<TrackSegment> segments = new Vector<TrackSegment>();

		private Path path=new Path(), path2=new Path();
		private DashPathEffect dashpe=new DashPathEffect(new float[]{10,20}, 0);
		private Point gp = new Point();
		private Point3D p1 = new Point3D(0, 0, 0);
		private Point3D p2 = new Point3D(0, 0, 0);
		public Point gps_sp, gps_ep;
		private Paint selectedWpPaint;
		private Paint p;
	
		public CanvasView(Context context) {
			super(context);

			// The outer class's tmpRect is created here.
			tmpRect = new Rect();
			gps_sp = new Point();
			gps_ep = new Point();
			selectedWpPaint = new Paint();
			selectedWpPaint.setStyle(Paint.Style.STROKE);
			selectedWpPaint.setColor(Color.BLUE);
			selectedWpPaint.setStrokeWidth(10);
			selectedWpPaint.setAntiAlias(true);
			p = new Paint();
			p.setStyle(Paint.Style.STROKE);
			p.setColor(Color.BLACK);
			p.setStrokeWidth(3);
			p.setAntiAlias(true);
			offsetX = 0;
			offsetY = 0;
			setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		public void multiTouchForTrack(double scrollTranslX, double scrollTranslY, double multiTouchScale,
				float centerTX, float centerTY, float cX2, float cY2) {
			this.scrollTranslX = scrollTranslX;
			this.scrollTranslY = scrollTranslY;
			this.multiTouchScale = multiTouchScale;
			this.centerTX = centerTX;
			this.centerTY = centerTY;
			this.cX = cX2;
			this.cY = cY2;
			canvasView.invalidate();
		}

		public void resetOffset() {
			this.scrollTranslX = 0;
			this.scrollTranslY = 0;
			this.multiTouchScale = 1;
			this.centerTX = getWidth() / 2;
			this.centerTY = getHeight() / 2;
			this.cX = 0;
			this.cY = 0;
		}

		public void updatevalue(double x2, double y2, Point p) {
			// Turns a map point into screen pixels under the pending pinch and rotation, like
			// getBaloonScreenCoords but with tmpExtents' maxSide for centring. A zero rotation
			// centre is replaced by the canvas centre, and that value is kept.
			double mpp = (mExtents.metersPerPixel / multiTouchScale);
			double scaleFactorP = (double) mExtents.mapSize / mExtents.maxSide;
			mExtents.fxyToMM(centerTX, centerTY, tmpPoint);
			int traCX = tmpPoint.x;
			int traCY = tmpPoint.y;
			int centerX = mExtents.getWest()
					+ (int) (mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP) / 2.0);
			int centerY = mExtents.getNorth()
					- (int) (mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP) / 2.0);
			int inc = (int) (mExtents.mapSize * mpp / 2.0);
			int xs = (int) (scrollTranslX * scaleFactorP * mpp);
			int ys = (int) (scrollTranslY * scaleFactorP * mpp);
			int w = (traCX - inc) - xs - (int) (((traCX - centerX) / multiTouchScale));
			int n = (traCY + inc) + ys - (int) (((traCY - centerY) / multiTouchScale));
			int originXP = w + (int) ((tmpExtents.maxSide - canvasView.getWidth()) * scaleFactorP * mpp / 2.0);
			int originYP = n - (int) ((tmpExtents.maxSide - canvasView.getHeight()) * scaleFactorP * mpp / 2.0);
			xxxLeft = (int) ((x2 - originXP) / mpp / scaleFactorP);
			xxxTop = (int) ((originYP - y2) / mpp / scaleFactorP);
			if (angle != 0) {
				if (cX == 0) {
					cX = canvasView.getWidth() / 2;
				}
				if (cY == 0) {
					cY = canvasView.getHeight() / 2;
				}
				float angle2 = (float) Math.toRadians(angle);
				float anglecenterX = xxxLeft;
				float anglecenterY = xxxTop;
				float centerTX = cX;
				float centerTY = cY;

				xxxLeft = (int) ((float) Math.cos(angle2) * (anglecenterX - centerTX) - (float) Math.sin(angle2)
						* (anglecenterY - centerTY) + centerTX);
				xxxTop = (int) ((float) Math.sin(angle2) * (anglecenterX - centerTX) + (float) Math.cos(angle2)
						* (anglecenterY - centerTY) + centerTY);
			}
			p.x = xxxLeft;
			p.y = xxxTop;
		}

		@Override
		public void onDraw(Canvas canvas) {
			p.setColor(Color.BLUE);
			// During an animation invalidated is cleared, so bound lookups keep the current
			// positions.
			if (animateCanvas) {
				invalidated = false;
			}
			p.setStrokeWidth(24*mScale);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setAntiAlias(false);
			p.setShadowLayer(24*mScale/3F, 5*mScale, 2*mScale, Color.argb(100, 0, 0, 0));
			p.setARGB(120,255,0,255);
			path.reset();
			if (routePoints != null) {
				for (Vector<NavGeoPoint> seg : routePoints) {
					if (seg.size() >= 2) {
						NavGeoPoint p3 = seg.get(0);
						updatevalue(p3.getX(), p3.getY(), gp);
						int oldx = gp.x, oldy = gp.y;
						for (int k = 1; k < seg.size(); k++) {
							p3 = seg.get(k);
							updatevalue(p3.getX(), p3.getY(), gp);

							int xx1 = oldx + offsetX;
							int yy1 = oldy + offsetY;
							int xx2 = gp.x + offsetX;
							int yy2 = gp.y + offsetY;
							if(k==1)path.moveTo(xx1, yy1);
							// Points that land on the same pixel add no segment.
							if( xx2!=xx1 || yy2!=yy1 ) path.lineTo(xx2, yy2);

							oldx = gp.x;
							oldy = gp.y;
						}
					}
				}
				canvas.drawPath(path, p);
			}
			p.setColor(Color.BLUE);
			if (animateCanvas) {
				invalidated = false;
			}
			int selectPoint = -1;
			p.clearShadowLayer();
			p.setStrokeWidth(3*mScale);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setARGB(alphaLift, 255, 245, 0);
			path.reset();
			if (liftPoints != null) {
				for (Vector<Point3D> seg : liftPoints) {

					if (seg.size() >= 2) {
						Point3D p3 = seg.get(0);
						updatevalue(p3.getX(), p3.getY(), gp);
						int oldx = gp.x, oldy = gp.y;
						for (int k = 1; k < seg.size(); k++) {
							p3 = seg.get(k);
							updatevalue(p3.getX(), p3.getY(), gp);

							int xx1 = oldx + offsetX;
							int yy1 = oldy + offsetY;
							int xx2 = gp.x + offsetX;
							int yy2 = gp.y + offsetY;
							if(k==1)path.moveTo(xx1, yy1);
							path.lineTo(xx2, yy2);

							oldx = gp.x;
							oldy = gp.y;
						}
					}

				}
				canvas.drawPath(path, p);
			}
			if (waypoints != null) {
				p.setColor(Color.BLUE);
				path.reset();
				if (navData != null) {
					selectPoint = navData.getTargetWPIndex();
					// The active target is capped at the last waypoint.
					if (selectPoint >= waypoints.size()) {
						selectPoint = waypoints.size() - 1;
					}
				}
				for (int i = 0; i < waypoints.size() - 1; i++) {
					WayPointView child = waypoints.elementAt(i);
					WayPointView child2 = waypoints.elementAt(i + 1);

					updatevalue(child.getGeoItem().getX(), child.getGeoItem().getY(), marineRoutefirstPoint);
					updatevalue(child2.getGeoItem().getX(), child2.getGeoItem().getY(), marineRoutesecondPoint);
					if (i == 0)
						path.moveTo(marineRoutefirstPoint.x, marineRoutefirstPoint.y);
					path.lineTo(marineRoutesecondPoint.x, marineRoutesecondPoint.y);

					boolean lens_wp1 = child.getLens();
					boolean lens_wp2 = child2.getLens();
					Rect wp1R = getBoundsForView(child, tmpRect);
					int widthWp1=child.getWidth() / 2;
					int heigtWp1=child.getHeight() / 2;
					int widthWp2=child2.getWidth() / 2;
					int heigtWp2=child2.getHeight() / 2;
					// A waypoint with the lens on is offset by its full size instead of half.
					if(lens_wp1){
						widthWp1=child.getWidth();
						heigtWp1=child.getHeight();
					}
					if(lens_wp2){
						widthWp2=child2.getWidth();
						heigtWp2=child2.getHeight();
					}
					int x1 = wp1R.left + widthWp1;
					int y1 = wp1R.top + heigtWp1;

					Rect wp2R = getBoundsForView(child2, tmpRect);
					int x2 = wp2R.left + widthWp2;
					int y2 = wp2R.top + heigtWp2;
					
					// In route console, the leg ending at the target waypoint is drawn again in
					// thick blue.
					if(routeInConsole&&((WayPoint)child2.item).getNo()==selectPoint)
					canvas.drawLine(x1, y1, x2, y2, selectedWpPaint);
				}
				canvas.drawPath(path, p);
			}
			p.setStrokeWidth(7*mScale);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setARGB(255, 250, 225, 10);
			trackDisplayed.removeAllElements();
			if (track != null&&!CommonBase.isPreview()) {
				try {
					// Track points closer than 12 pixels' worth of metres are thinned out.
					int minDist = (int) (mExtents.metersPerPixel * 3 * 4);
					track.getPointsInsideRect(new Point3D(mExtents.getWest(), mExtents.getSouth(), 0), new Point3D(mExtents.getEast(),
							mExtents.getNorth(), 0), minDist, trackDisplayed);
					path.reset();
					path2.reset();
					for (int i = 0; i < trackDisplayed.size(); i++) {
						Vector<Vector<Point3D>> tmp = trackDisplayed.get(i);

						for (int j = 0; j < tmp.size(); j++) {
							Vector<Point3D> data;
							TrackPoint tp;
							Point3D p3;
							data = tmp.get(j);
							if(data.size()<2)continue;
							
							path.reset();
							path2.reset();
							
							p3 = tmp.get(j).get(0);
							updatevalue(p3.getX(), p3.getY(), gp);
							int oldx = gp.x, oldy = gp.y;
							path.moveTo(gp.x, gp.y);
							for (int k = 1; k < data.size(); k++) {
								
								p3 = data.get(k);
								tp = (TrackPoint) p3;
								updatevalue(p3.getX(), p3.getY(), gp);
								
								int xx1 = oldx + offsetX;
								int yy1 = oldy + offsetY;
								int xx2 = gp.x + offsetX;
								int yy2 = gp.y + offsetY;
								
								// segments after a pause go to path2 and are not joined in path
								if(tp.isAfterPause()){
									path2.moveTo(xx1, yy1);
									path2.lineTo(xx2, yy2);									 
									path.moveTo(xx2, yy2);
								}else path.lineTo(xx2, yy2);

								oldx = gp.x;
								oldy = gp.y;
							}
							canvas.drawPath(path, p);							
							
							p.setPathEffect(dashpe);
							p.setPathEffect(null);
						}
					}
					
				} catch (ArrayStoreException e) {
					Log.e("NOVERLAYVIEW", "Caught ArrayStoreException");
				}
			}
			p.setStrokeWidth(3);
			p.setColor(Color.BLACK);
			p.setStrokeCap(Paint.Cap.BUTT);

			// Black line between the two distance pins.
			if (pin1.getVisibility() == View.VISIBLE) {
				updatevalue(pin1.getPoint().x, pin1.getPoint().y, gp);
				int x1 = gp.x, y1 = gp.y;
				updatevalue(pin2.getPoint().x, pin2.getPoint().y, gp);
				int x2 = gp.x, y2 = gp.y;
				canvas.drawLine(x1, y1, x2, y2, p);
			}

			if (!CommonBase.isPreview()) {
				canvas.save();
				// The heading line is drawn through the same pinch transform as the map.
				Matrix mat = canvas.getMatrix();
				Matrix matrix = new Matrix();
				matrix.setScale((float) multiTouchScale, (float) multiTouchScale);
				matrix.preTranslate(-centerTX, -centerTY);
				matrix.postTranslate((float) (centerTX + scrollTranslX), (float) (centerTY + scrollTranslY));
				mat.preConcat(matrix);
				canvas.setMatrix(mat);
				// heading line from the gps position
				if (gps.isShown()&&gps.getSpeed()!=0&&mExtents.contains(gps.item.geoPoint)) {
					if(!compassActivated){
						p.setARGB(255,244,0,0);
					}else {
						p.setARGB(0,244,0,0);
					}
					// Turns the compass bearing into a screen angle measured counter-clockwise
					// from the x axis. Example: bearing 0 gives 90, drawn straight up; 90 gives 0,
					// drawn to the right.
					float bearing = ((450.0f - gps.getBearing())) % 360;
					mExtents.MMToXy(gps.item.geoPoint, gps_sp);
					// Near 90 or 270 the slope is close to infinite, so the line goes straight up
					// or down.
					if (bearing > 89.95f&&bearing < 90.05f) {
						canvas.drawLine(offsetX + gps_sp.x, offsetY + gps_sp.y, offsetX + gps_sp.x, 0, p);
					} else if (bearing > 269.95&&bearing < 270.05f) {
						canvas.drawLine(offsetX + gps_sp.x, offsetY + gps_sp.y, offsetX + gps_sp.x, getHeight(), p);
					} else {
						float m = (float) Math.tan(Math.toRadians(bearing));
						if (bearing > 90 && bearing < 270)
							gps_ep.x = 0;
						else
							gps_ep.x = getWidth();
						// The slope is negated because screen y grows downward.
						gps_ep.y = (int) (-m * (gps_ep.x - gps_sp.x)) + gps_sp.y;
						canvas.drawLine(offsetX + gps_sp.x, offsetY + gps_sp.y, offsetX + gps_ep.x, offsetY + gps_ep.y, p);
					}
				}
				canvas.restore();
			}

			// Once a frame is drawn, the temporary extents catch up with the real ones.
			tmpExtents = mExtents;
		}
	}
}
