package it.brinotor.map;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.talbenor.widget.Baloon;
import com.talbenor.widget.BaloonBase;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemsView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.weather.WindViewController;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;

/**
 * ViewGroup for the map overlay that is also its own gesture, double-tap, click, touch and GPS
 * listener, so those callbacks arrive as methods of this class.
 */
public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener,
                                                GestureDetector.OnGestureListener, View.OnClickListener,
                                                View.OnTouchListener, NavGpsListener {
    
        // Resets the speed label and the GPS speed once the speed tag expires
        private class SpeedRemover implements Runnable {

            /**
             * SpeedRemover is an inner class, so it reads speedText and gps from the enclosing
             * view when it runs, not when it is created. It changes views, so it must run on the
             * UI thread.
             */
            @Override
            public void run() {
                initSpeedLabel(speedText);
                // The label is reset and the speed zeroed before recalculate() and
                // setViewsInPosition(), so both of those run with the cleared speed.
                gps.setSpeed(0.0F);
                recalculate();
                setViewsInPosition();               
            }
            
        }

    /**
     * TAG is final but not static, so every constructor must assign it exactly once.
     */
    public final String TAG ;

    private MapInfos mExtents;
    private MapInfos tmpExtents;
    
    public double offsetX;
    
    public double offsetY;
    
    public float angle;
    
    private GestureDetector detector;

    public Point origin;

    private WindViewController winds;   
    
    private Vector<WayPointView> waypoints;
    
    private int distanceUnits;
    private double scaleFactor;
    
    private CanvasView canvasView;
    
    private Vector<PinView> tidesAndCurrentsPin;

    public BlinkingView blinker;
    
    private LateralBaloon baloonRoute;
    private LiftPinView route1, route2;
    public LiftPinView liftPinStart, liftPinEnd;
    private Point startP;
    Point pinPoint;
    
    private Vector<Vector<NavGeoPoint>> routePoints;

    /**
     * Static, so one value is shared by every NOverlayView. routeEditing below is per instance, so
     * the two can differ.
     */
    public static boolean editingRoute;

    private boolean routeEditing;
    private Point destPoint;
    private Point tmpPoint;
    
    /**
     * PIN1 and PIN2 are the two ids 0 and 1. Keep them distinct.
     */
    public final static int PIN1 = 0;
    public final static int PIN2 = 1;
    
    private final static int SEL_LINES_WIDTH = 10;
    private final static int ROUTE_WIDTH = 24;
    private final static int TRACK_WIDTH = 7;
    private final static int LIFT_WIDTH = 3;
    private final static int LINES_WIDTH = 3;
    private final static int MIN_PIN_DISTANCE = 88;
    private final static int PROX_TIME = 60;
    /**
     * Time the speed tag stays up before SpeedRemover clears it. The unit is whatever the
     * scheduling call expects.
     */
    private final static long SPEED_TAG_DURATION = 5000L;
    
    /**
     * The BALOON_* ids use 0 through 10 once each, mixing public and private ones. A new id must
     * not reuse any of these values, or two balloon kinds would compare equal.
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
    

    private Track track;
    private Route currentRoute;
    private TrackItem activeTrack;
    
    private Vector<GeoIconView> markers;
    private Vector<Vector<Vector<Point3D>>> trackDisplayed;
    private Vector<Vector<Point3D>> liftPoints;
    GeoItemsView movingView;
    private boolean invalidated;
    private boolean animateCanvas;
    private boolean routeInConsole;
    
    private TrackPinView trackPinView;
    boolean singleApp;
    SingleAppMainView mSingleAppMainView;
    
    private Baloon baloon;
    private BaloonBase baloonWayPoint;
    private BaloonBase baloonDistance;
    private PinView baloonPin;
    private TextView bigNumber;
    private TextView littleNumber;
    
    private TextView speedUnit;
    private TextView totaldistanceValue;
    private TextView totaldistanceUnit;
    
    private TextView rightDistanceValue;
    private TextView rightDistanceUnit;
    
    private TextView leftDistanceValue;
    private TextView leftDistanceUnit;
    
    private TextView rightTimeValue;
    private TextView rightTimeUnit;
    
    private TextView totaltimeValue;
    private TextView totaltimeUnit;
    private TextView circleValue;
    private TextView circleUnit;
    
    private TextView routeBigNumber;
    private TextView routeLittleNumber;
    private TextView routeSpeedUnit;
    private TextView routeDistanceLabel;
    
    private TextView leftTimeValue;
    private TextView leftTimeUnit;
    
    private TextView centerTimeArrivalValuel;
    private TextView centerTimeArrivalUnit;
    
    private RelativeLayout routeConsole;
    private LinearLayout routeInfoContainer;
    private LinearLayout routeInfo;
    private LinearLayout speedText;
    private int routeConsoleHeigth;

    
    private GpsIconView gps;
        
    private GeoIcon gpsd;
    
    
    private TextView simpleCircle;
    private TextView selectedCircle;
    
    private boolean compassActivated;

    private Button activeWayPoint;
    public boolean animationGoing;
    public NavItem balNI;
    private Calendar calendar;
    float currentDistance;
    float tmpDistance;
    boolean invisibleComponent;
    public int itemId;
    private PinView lastSkiPinClicked;
    private PinView selectedRoutePin;
    private boolean mShowSpeed;
    private Handler mapHandler;
    private Handler mHandler;
    private NavigationData navData;
    private SimpleDateFormat navigaionModuleDateFormat;
    private NumberFormat nf;
    private View scaleLine;
    View scaleSightsLine;
    private View scaleText;
    private Rect tmpRect;
    String ugc_name;
    private View ugc_move;
    private int wp_height;
    private int wp_width;
    private boolean zoomed;
    private boolean inSightEnabled;
    MyInfoDescriptor myInfoDescriptor;
    Vector<MyInfoDescriptor.StationInfo> current;
    Vector<MyInfoDescriptor.StationInfo> tide;
    private boolean is24Format;
    private boolean mSightOverlayEnabled;
    Point marineRoutefirstPoint;
    Point marineRoutesecondPoint;
    Point baloonWayPointPosition;
    Point rotatedPoint;
    private boolean isArticleShown;
    private boolean skiIsShowing;
    Point movoToDst;
    private boolean firstFixInRouteConsole;
    private boolean toggledPin;
    private boolean isPlayback;
    private Point movePoint;
    private boolean isTidePinEnabled;
    private boolean isCurrentPinEnabled;
    int pinPosition;
    /**
     * The three final listeners must each be assigned exactly once in every constructor. After
     * that they cannot be swapped, so the same instance is handed out each time.
     */
    private final View.OnClickListener wayPointDeleteClickListener;
    private final View.OnClickListener mSkiPinClickListener;
    private final View.OnClickListener mPinClickListener;
    public boolean updateAutozoom;
    AutoZoomInfo autozoomInfo;
    Point gpsScreen;
    Point targetScreen;
    Vector<PinView> articlePinView;
    private LiftAnimator liftAnimator;
    private float mScale;
    private SpeedRemover speedRemover;
    public PinView pin1;
    public PinView pin2;
    private UgcSight viewFinder;
    private UgcSight stillViewFinder;
    /**
     * Final as well, so every constructor must set it exactly once.
     */
    private final int FIVEPX_INDPI;
    private SharedPreferences mPreferences;
    private Button undo;
}
