package it.brinotor.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talbenor.widget.Baloon;
import com.talbenor.widget.BaloonBase;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Route;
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
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.nativelib.NavManager;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.newsstand.store.NearbyArticlesSwitcherActivity;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;

/**
 * Overlay posto sopra la mappa. Contiene i
 * click listener relativi alla gestione dei toccamenti da parte
 * dell'utente e la gestione della modalita rotta.
 */
public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener {
	public final String TAG="NOVERLAYVIEW";
	
	private float mScale; //scale given by metrics for drawing covering DPI.
	private Track track; //la traccia gps
	private boolean inSightEnabled = false;
	private LinearLayout routeInfo; //Contenitore delle informazioni quando si sta creando una rotta
	private LinearLayout routeInfoContainer; //Contenitore dei pulsanti salva/annulla della rotta
	private Route currentRoute;
	private Vector<WayPointView> waypoints;
	private Vector<GeoIconView> markers;
	private Vector<Vector<NavGeoPoint>> routePoints;
	private Vector<Vector<Vector<Point3D>>> trackDisplayed = new Vector<Vector<Vector<Point3D>>>();
	MyInfoDescriptor myInfoDescriptor = null;
	Vector<MyInfoDescriptor.StationInfo> current = null;
	Vector<MyInfoDescriptor.StationInfo> tide = null;
	private boolean routeInConsole = false;
	
	
	private Handler mHandler;
	private Handler mapHandler;

	private GestureDetector detector;
	GeoItemsView movingView;
	// resets the speed label and the gps speed
	private SpeedRemover speedRemover;
	SingleAppMainView mSingleAppMainView;
	boolean singleApp = true;
	private SharedPreferences mPreferences;

	private double scaleFactor;

	private CanvasView canvasView;
	
	private boolean is24Format = false;
	
	private boolean mSightOverlayEnabled = true;
	
	private GpsIconView gps;
	
	private Vector<PinView> tidesAndCurrentsPin;
	
	private Button undo;
	private TextView routeDistanceLabel;
	private PinView baloonPin = null;
	private PinView lastSkiPinClicked;
	public PinView pin1;
	public PinView pin2;
	public LiftPinView liftPinStart;
	public LiftPinView liftPinEnd;
	private TrackPinView trackPinView;
	private UgcSight viewFinder;
	private UgcSight stillViewFinder;
	public BlinkingView blinker;
	private LateralBaloon baloonRoute;
	private LiftPinView route1;
	private LiftPinView route2;
	private Baloon baloon;
	private BaloonBase baloonDistance;
	private BaloonBase baloonWayPoint;
	
	private int distanceUnits;
	
	private View ugc_move;
	
	Point marineRoutefirstPoint = new Point();
	Point marineRoutesecondPoint = new Point();

	
	Point baloonWayPointPosition = new Point();
	Point pinPoint = new Point();
	Point rotatedPoint = new Point();
	private boolean isArticleShown = false;
	private boolean skiIsShowing = false;
	Point movoToDst = new Point();
	private boolean firstFixInRouteConsole = true;
	private boolean toggledPin = false;
	private boolean isPlayback = false;
	private Point movePoint = new Point();
	public float angle = 0.0f;
	private boolean isTidePinEnabled = false;
	private boolean isCurrentPinEnabled = false;
	int pinPosition = 0;
	
	/**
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
					int no = ((WayPoint)wayPoint.item).getNo();
					WayPoint toRemove = (WayPoint)wayPoint.item;
					currentRoute.getPoints().remove(toRemove);
					waypoints.remove(wayPoint);
					removeView(wayPoint);
					int size = waypoints.size();
					Vector<WayPoint> tmpVector = currentRoute.getPoints();
					if(size > 1) {
						// rinumera i waypoint successivi a quello rimosso
						for(int i = no; i < size; i++)
							tmpVector.elementAt(i).setNo(i);
						// Selects the waypoint before the removed one, or the first when the first
						// was removed.
						int selected = (no == 0) ? 0 : no - 1;
						currentRoute.setWaypointSelected(selected);
						selectWayPoint(selected);
					} else {
						routeInfo.findViewById(R.id.advice).setVisibility(View.VISIBLE);
						routeInfo.findViewById(R.id.infoBox).setVisibility(View.GONE);
						// A single remaining waypoint is always renumbered 1 and selected as 1,
						// whatever its number was.
						if(size == 1) {
							tmpVector.firstElement().setNo(1);
							currentRoute.setWaypointSelected(1);
							selectWayPoint(1);
						} else if(size == 0) {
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
					int labelSelect = getWaypointSelected();
					// With several waypoints the selection is used directly as an index; with a
					// single waypoint the selection is 1, so the index is 0.
					int indexLabelSelect = (size > 1) ? labelSelect : labelSelect - 1;
					// Skips recentring when the index is negative or greater than the waypoint
					// count.
					if(size < indexLabelSelect || indexLabelSelect < 0)
						return;
					// centra la mappa sul waypoint selezionato
					WayPoint centerTo = currentRoute.getPoints().elementAt(indexLabelSelect);
					if(mapHandler != null && centerTo != null) {
						Message m = Message.obtain();
						m.what = 1;
						m.obj = centerTo.geoPoint;
						// Message 1 carries the point to centre on; sending it at the front of the
						// queue runs it before messages already waiting.
						mapHandler.sendMessageAtFrontOfQueue(m);
					}
				}
			}
			// movingView is cleared after every click, including clicks on other views.
			movingView = null;
		}
	};
	
	private final View.OnClickListener mSkiPinClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.baloon_button) {
				// The request code 30 and location -2 are what the edit activity is started with;
				// its result comes back to the hosting activity.
				Intent i = new Intent((Activity)getContext(), MyInfoEditActivity.class);
				NaviItemAppSkiResort info = (NaviItemAppSkiResort)baloon.getTag();
				if(info != null) {
					i.putExtra("skiinfo", info);
					Location l = new Location("");
					l.setLatitude(info.currentLatitude);
					l.setLongitude(info.currentLongitude);
					Point baloonPoint = NavManager.latLongToMm(l);
					MyInfoDescriptor mid = MyInfoDescriptor.createInfoDescriptor(baloonPoint.x, baloonPoint.y, info.itemName, getContext());
					i.putExtra("descriptor", mid);
					i.putExtra("location", -2);
					((Activity)getContext()).startActivityForResult(i, 30);
				}
				if(mHandler != null) {
					// The green pin stays for one second before turning back to the normal icon;
					// without a handler it is reset at once.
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
				FlurryAgent.logEvent("Snow Report - location selected only from map");
			} else {
				// A view that is not a PinView throws here; the exception is swallowed so the
				// balloon is still shown for its tag.
				try {
					if(lastSkiPinClicked != null)
						lastSkiPinClicked.setIconId(R.drawable.pinattach);
					PinView p = (PinView)v;
					p.setIconId(R.drawable.pinattach_green);
					lastSkiPinClicked = p;
				} catch(Exception e) {}
				NaviItemAppSkiResort infos = (NaviItemAppSkiResort)v.getTag();
				String name = infos.itemName;
				if(baloon != null) {
					Location l = new Location("");
					l.setLatitude(infos.currentLatitude);
					l.setLongitude(infos.currentLongitude);
					Point baloonPoint = NavManager.latLongToMm(l);
					if(mapHandler != null) {
						Message m = Message.obtain();
						m.what = 1;
						m.obj = baloonPoint;
						mapHandler.sendMessageAtFrontOfQueue(m);
					}
					setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 4, "", null);
					baloon.setTag(infos);
				}
			}
		}
	};
	
	private final View.OnClickListener mPinClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.baloon_button) {
				Intent i = new Intent();
				Log.i(TAG, "select pressed.... ");
				if(baloon.baloonType == 6) {
					try {
						// Article balloons need the parent to be a StoreActivity; if it is not,
						// the cast fails and the click only logs the stack trace.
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
					MyInfoDescriptor.StationInfo infos = (MyInfoDescriptor.StationInfo)baloon.getTag();
					i.putExtra("location", pinPosition);
					i.putExtra("url", infos.url);
					i.putExtra("type", infos.type);
					((Activity)getContext()).setResult(-1, i);
					((Activity)getContext()).finish();
				}
			} else if(baloon.baloonType == 6) {
				NearbyArticlesMapActivity.MetaInfoForArticle infos = (NearbyArticlesMapActivity.MetaInfoForArticle)v.getTag();
				String name;
				// More than one article at the same spot shows the count instead of a title.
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
					baloon.setTag(infos);
					setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 6, "", null);
				}
			} else {
				MyInfoDescriptor.StationInfo infos = (MyInfoDescriptor.StationInfo)v.getTag();
				String name = infos.name;
				Log.i(TAG, " " + name + " cliccked");
				if(baloon != null) {
					// Copies the station position so the balloon coordinates are independent of
					// the stored Point.
					Point baloonPoint = new Point(infos.position);
					setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 4, "", null);
					baloon.setTag(infos);
				}
			}
		}
	};
	
	public boolean updateAutozoom = true;
	private int routeConsoleHeigth = -1;
	AutoZoomInfo autozoomInfo = new AutoZoomInfo();
	Point gpsScreen = new Point();
	Point targetScreen = new Point();
	Vector<PinView> articlePinView = new Vector<PinView>();
	private LiftAnimator liftAnimator = new LiftAnimator(1000L, 33L);
	
	private Point destPoint;
	private Point tmpPoint;
	private boolean animateCanvas;
	private boolean invalidated;
	private MapInfos mExtents;
	private MapInfos tmpExtents;
	private Point startP;
	
	private final int FIVEPX_INDPI;
	
	/**
	 * Costruttore di base
	 * @param r la route in uso
	 */
	public NOverlayView(Context context,  MapInfos extents, View dist, Route r, View bear, View hideDistance){
		super(context);
		mScale = getContext().getResources().getDisplayMetrics().density;
		setClipChildren(false);
		setClipToPadding(false);
		destPoint = new Point();
		tmpPoint = new Point();
		// The single-app view is added as a child but starts hidden.
		mSingleAppMainView = new SingleAppMainView(context,extents);
		addView(mSingleAppMainView);
		mSingleAppMainView.setVisibility(View.GONE);
		ugc_move = ((Activity)context).findViewById(R.id.moveLayout);
		if(ugc_move!=null){
			ugc_move.setVisibility(View.GONE);
		}
		speedRemover = new SpeedRemover();
		mHandler = new Handler();
		track = null; //traccia gps a null
		
		if(r!=null) {
			currentRoute=r;
			// Waypoint views and the first selection exist only when a route is passed; otherwise
			// waypoints stays null.
			waypoints = r.getPointViews(getContext());
			selectWayPoint(0);
		}
		animateCanvas = false;
		invalidated = true; //imposta che va ridisegnato il layout
		mExtents = extents;
		tmpExtents = extents;
		scaleFactor = 1;
		canvasView = new CanvasView(context);
		addView(canvasView);
		markers = new Vector<GeoIconView>();
		
		detector = new GestureDetector(this);
		detector.setOnDoubleTapListener(this);

		tidesAndCurrentsPin = new Vector<PinView>();
		// Fifty tide and current pins are built in advance; none is added as a child here.
		for(int i=0; i<50;i++){
			PinView t = PinView.create(context, 0, 0, null);
			tidesAndCurrentsPin.add(t);
		}
		SettingsData s = SettingsData.getInstance(null);
		distanceUnits = s.distanceUnits;
		setupGpsIcon();
		
		
		
					
		// Pins start at coordinates far outside the map and stay invisible until they are placed.
		pin1 = PinView.create(context, -1000000, 0, gps);
		pin1.bringToFront();
		pin2 = PinView.create(context, 1000000, 0, gps);
		pin2.bringToFront();
		liftPinStart = LiftPinView.create(context, -1000000, 0, R.drawable.pinattach_green,-1);
		liftPinEnd = LiftPinView.create(context, -1000000, 0, R.drawable.pinattach_green,-1);
		trackPinView = TrackPinView.create(context, -1000000, 0, -1,-1);
		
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
		baloonRoute = new LateralBaloon(context);
		baloonRoute.setTag(new Point());
		addView(baloonRoute);
		
		// Route pins also start far outside the map and hidden; each carries a balloon with a
		// delete button.
		route1 = LiftPinView.create(context, -100000000, -10000000, R.drawable.pinattach, R.layout.delete_waypoint_layout);
		route1.bringToFront();
		Button b = (Button)route1.getBaloon().findViewById(R.id.delete_waypoint);
		b.setText(context.getString(R.string.del));
		b.setOnClickListener(new View.OnClickListener() {
			
			// Deleting the first route point also clears the second one if it is shown, then
			// resets both points and restarts route selection.
			@Override
			public void onClick(View v) {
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
			
			// Deleting the second point keeps the first one, blocks choosing a new second point
			// and returns to the first-selected state.
			@Override
			public void onClick(View v) {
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
		setOnTouchListener(this);
		refreshMarkers();
		
		baloon = new Baloon(context);
		baloonDistance = new BaloonBase(context);
		baloonWayPoint = new BaloonBase(context);
		
		baloonRoute.setVisibility(View.GONE);
		
		addView(baloon);
		addView(baloonDistance);
		addView(baloonWayPoint);
		
		// The balloons are added first and then hidden, so they exist as children before any pin
		// is tapped.
		hideBaloonDistance();
		hideBaloonWaypoint();
		hideBaloon();
		// Five pixels scaled by screen density, e.g. 10 on a density of 2.0.
		FIVEPX_INDPI = (int) (5*context.getResources().getDisplayMetrics().density);
		try {
			NLocationManager loc = NLocationManager.getInstance();
			// The GPS icon is hidden while the last GPS point is still 0,0; any error from the
			// location manager is only printed.
			if (loc.getLastGpsPoint().equals(0,0)) {
				hideGpsIcon();
			} 
		} catch(Exception e) {
			e.printStackTrace();
		}

		mPreferences = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", Context.MODE_PRIVATE);
		
		// The undo button and route distance label belong to the activity layout and may be
		// missing, hence the null checks.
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
	 * Resets the speed label and the GPS speed to zero, then recomputes and repositions the child
	 * views.
	 */
	private class SpeedRemover implements Runnable {
		
		@Override
		public void run() {
			initSpeedLabel(speedText);	
			gps.setSpeed(0);
			recalculate();
			setViewsInPosition();
		}
	}
}
