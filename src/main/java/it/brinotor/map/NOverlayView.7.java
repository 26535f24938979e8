package it.brinotor.map;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talbenor.widget.Baloon;
import com.talbenor.widget.BaloonBase;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemsView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.nativelib.NavManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.weather.WindViewController;

import java.io.File;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;

/**
 * Overlay view group above the map that holds pins, markers, balloons and route waypoints, and
 * takes taps, gestures and GPS updates for them.
 */
public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener {

	/**
	 * Static, so it is shared by every instance. enableEditing sets it and disableEditing clears
	 * it; routeEditing is the per-instance flag.
	 */
	public static boolean editingRoute=false;


	private TrackPinView trackPinView;
	public PinView pin1;
	public PinView pin2;
	private GpsIconView gps;

	private Track track;
	private TrackItem activeTrack;

	private CanvasView canvasView;
	private MapInfos mExtents;
	public float angle=0.0f;

	private Rect tmpRect;
	private Baloon baloon;
	private BaloonBase baloonDistance;
	private LateralBaloon baloonRoute;
	private PinView	baloonPin;
	private boolean isArticleShown;

	private Vector<WayPointView> waypoints;
	private Route currentRoute;
	private View ugc_move;
	private WindViewController winds;

	GeoItemsView movingView;
	private Point tmpPoint;

	private LinearLayout routeInfo;
	private RelativeLayout routeConsole;
	private boolean routeEditing;
	private boolean routeInConsole;

	private boolean isCurrentPinEnabled;
	private boolean isTidePinEnabled;
	private boolean isPlayback;
	
	private int distanceUnits;


	private TextView totaldistanceValue;
	private TextView totaldistanceUnit;
	private TextView totaltimeValue;
	private TextView totaltimeUnit;
	private TextView simpleCircle;
	private TextView selectedCircle;
	private TextView circleValue;
	private TextView circleUnit;

	private Button activeWayPoint;
	private TextView leftTimeValue;
	private TextView leftTimeUnit;
	private TextView leftDistanceValue;
	private TextView leftDistanceUnit;
	private TextView rightTimeValue;
	private TextView rightTimeUnit;
	private TextView rightDistanceValue;
	private TextView rightDistanceUnit;
	private TextView centerTimeArrivalUnit;
	private TextView centerTimeArrivalValuel;
	private TextView routeBigNumber;
	private TextView routeLittleNumber;
	private TextView routeSpeedUnit;
	
	
	private LinearLayout routeInfoContainer;
	private Button undo;
	private TextView routeDistanceLabel;


	private boolean invalidated;
	private boolean toggledPin;
	


	/**
	 * The route passed in becomes the one being edited. With the navigation module, an empty route
	 * shows the advice and undo; two or more points show the info box and enable save. Without it,
	 * undo and the distance label appear once the route has a point.
	 */
	public void enableEditing(Route route) {
		editingRoute = true;
		// Read from the route argument before currentRoute is replaced, and used by both branches
		// below.
		int size = route.getPoints().size();
		// The previous route is removed only when its point views differ from the new route's. On
		// the first call waypoints is null, so nothing is removed.
		if (waypoints != null && !waypoints.equals(route.getPointViews(this.getContext())))
					removeActiveRoute();
		currentRoute = route;
		((Route)currentRoute).editing = true;
		waypoints = currentRoute.getPointViews(this.getContext());
		routeEditing = true;

		if (Utils.isNavigationModuleAvailable(getContext()))
		{
			resetRouteEditInfo();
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
			// Sums the legs between consecutive points, so 0 or 1 points give 0. With 3 points it
			// adds p0-p1 and p1-p2.
			for(int i=1;i<rot.size();i++){
				WayPoint p1 = rot.elementAt(i-1);
				WayPoint p2 = rot.elementAt(i);
				totD += NavManager.syncGetDistance(p1.getX(), p1.getY(),p2.getX(), p2.getY());
			}
			routeDistanceLabel.setText(Utils.getDistanceText(totD, s));
		}
	}

	/**
	 * Clears both editing flags. routeEditing is cleared last, after the single-point route has
	 * been completed.
	 */
	public void disableEditing() {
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
				// Starts at the GPS icon position, which is kept only when location is enabled and
				// a first fix has arrived.
				Point dst = new Point(gps.item.getX(), gps.item.getY());
				if (!loc.isEnabled() || !loc.getFirstFixReceived()) {
					// Midpoint of the visible extents, using integer division. For example, west
					// 100 and east 301 give 200.
					int x = mExtents.getWest() + (mExtents.getEast() - mExtents.getWest() )/2;
					int y = mExtents.getSouth() + (mExtents.getNorth() - mExtents.getSouth() )/2;
					dst.set(x, y);
				}
				WayPoint tmp = new WayPoint(dst, -1, 0);
				// Inserted at index 0, so the existing point becomes the second one.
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

	/**
	 * Runs only while pin1 is visible. With no balloon pin and toggledPin unset, the open distance
	 * balloon gets its texts updated in place. With toggledPin set, a new balloon is anchored at
	 * pin2 and the flag is cleared, so this happens once.
	 */
	public void setDistanceForPins(){

		if(pin1.getVisibility()==View.VISIBLE){
			int x1 = pin1.item.getPoint().x;
			int y1 = pin1.item.getPoint().y;
			int x2 = pin2.item.getPoint().x;
			int y2 = pin2.item.getPoint().y;
			// Bearing is truncated to whole degrees.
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
				if(tmp!=null) setBaloon(tmp.getPoint().x,tmp.getPoint().y, -1,distance,bear+"°",3, null, null);
			} catch (Exception e) {}

		}
	}

	/**
	 * No balloon is shown when wi is null or the map is zoomed out past 1618 metres per pixel.
	 */
	public void refreshWindBaloon(WindViewController.WindInfo wi){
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
		setBaloon(mm.x, mm.y, R.drawable.nil_icon ,getResources().getString(R.string.wind)+"\n"+(int)wi.speed+" kts - "+(int)wi.angle+" ° "+wi.nswe,((String) Utils.LatLongRep(l).elementAt(0))+" - "+((String) Utils.LatLongRep(l).elementAt(1)),2,"",null);
		RotableImageView im =(RotableImageView) findViewById(R.id.baloon_image);
		// The icon is drawn pointing opposite to the wind angle. An angle of 90 gives 270.
		im.setRotation((int)wi.angle+180);
		
		Matrix matrix = new Matrix();
		Rect bound = wi.icon.getBounds();
		// The pivot is the centre of the icon bounds, using integer halves. Bounds of 0,0,40,40
		// give 20,20.
		matrix.postRotate(wi.angle+180, (bound.right-bound.left)/2, (bound.bottom-bound.top)/2);
		im.setImageMatrix(matrix);
		
		im.setImageDrawable(wi.icon);
		// MATRIX scale type makes the view draw with the image matrix instead of fitting the
		// drawable.
		im.setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	/**
	 * force skips the hit test and uses p itself. Nothing happens without a RouteManager instance.
	 * The distance balloon appears only in state 5; otherwise the lateral route balloon is hidden.
	 */
	public void loadDistanceBetweenRoutePins(Point p, boolean force){
		RouteManager manager = RouteManager.getInstance();
		if(manager!=null){
			int state = manager.getCurrentState();
			NavGeoPoint intersect;
			if(!force)
				intersect = checkIfRouteIntersectPoint(p);
			else
				intersect = new NavGeoPoint(p.x, p.y);
			if(intersect != null && state==5){
				// The lateral route balloon is hidden so it never shows together with the distance
				// balloon.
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

	/**
	 * While a current or tide pin or an article is shown, a tap only hides the distance balloon
	 * and is not consumed. Otherwise a visible balloon is checked first, then route editing, the
	 * route console and winds.
	 */
	public boolean singleTap(MotionEvent e) {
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
			// Example: angle 90 with centre 100,100 maps a touch at 200,100 to 100,0.
			rotatedX = FloatMath.cos(angle2) *(anglecenterX - centerTX) - FloatMath.sin(angle2) * (anglecenterY - centerTY) + centerTX;
			rotatedY = FloatMath.sin(angle2) *(anglecenterX - centerTX) + FloatMath.cos(angle2) * (anglecenterY - centerTY) + centerTY;   

		}
		Rect r = tmpRect;
		baloon.getHitRect( r );
		// The balloon and wind tests use the rotated point; the route branches below use the raw
		// touch point.
		boolean hitted = r.contains( (int)rotatedX, (int)rotatedY );
			// A miss closes the open balloon; a hit acts as a click on its button.
			if (isBallonVisible()) {
				if (!hitted) hideBaloon();
				else onClick(findViewById(R.id.baloon_button));


			} else if (routeEditing) {
				tmpPoint.set( (int)e.getX(), (int)e.getY() );
				movingView = getTouchedObject( tmpPoint);
				// A tap on a waypoint selects it. Any other tap adds a new waypoint at the touch
				// point.
				if (movingView != null && movingView instanceof WayPointView) {
					WayPointView tmpView = (WayPointView) movingView;
					int no = ((WayPoint)tmpView.item).getNo();
					currentRoute.setWaypointSelected( no );
					selectWayPoint( no );
					updateTripInfo();
					setBaloon(tmpView.item.getX(), tmpView.item.getY(), -1, "", "", 5, "" , null);

				} else {
					hideBaloonWaypoint();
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
	
	/**
	 * Matches points by their number, not by list index. With 3 points and label 1, only point 1
	 * is selected, point 0 is first and point 2 is last. A single point is first but never last.
	 */
	private void selectWayPoint(int label) {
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
			isPlayback = false;
			removeView(trackPinView);
			setViewsInPosition();
			invalidate();
		} catch(Exception e) {}
	}
	
	/**
	 * Playback clears the markers and places the track pin at the first point of the track. A null
	 * track clears the track. The canvas is redrawn in every case.
	 */
	public void setTrack(TrackItem track, boolean isPlayback) {
		activeTrack = track;
		this.isPlayback = isPlayback;
		if (isPlayback) removeAllMarkers();
		if (track != null) {
			this.track = track.getTrack();
			if (isPlayback) {
				// Filled in by getFirstAndLast.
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

	
	private Vector<GeoIconView> markers;
	/**
	 * Rebuilds markers from the content provider, using types 0 and 1, where type 1 is a photo. A
	 * photo whose .jpg file is gone gets no marker. The GPS icon is always appended last.
	 */
	public void refreshMarkers() {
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
		// Cleared before the query so a refresh never duplicates markers.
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
		markers.add(gps);
		invalidated = true;
		try {
			// Re-adding the balloon makes it the last child, so it draws above the markers just
			// added.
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
	
	/**
	 * info and routeInConsole are dereferenced, so they must not be null. Both containers start
	 * hidden.
	 */
	public void setRouteLayout(LinearLayout l,LinearLayout info, RelativeLayout routeInConsole) {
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
	
	/**
	 * Needs the three-argument setRouteLayout to have run first, because it fills these fields.
	 */
	private void resetRouteEditInfo(){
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

}
