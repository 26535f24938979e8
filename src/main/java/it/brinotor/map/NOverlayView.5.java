package it.brinotor.map;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.NLocationManager;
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
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import java.util.Locale;
import java.util.Vector;

import galberio.NavGeoPoint;

public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener { 
	
	
	private MapInfos mExtents; 
	private MapInfos tmpExtents; 
	
	public double offsetX;
	public double offsetY;
	public float angle;
	
	private CanvasView canvasView;
	
	GeoItemsView movingView; 
	private boolean toggledPin;

	private Route currentRoute;
	private LiftPinView route1;
	
	Point movoToDst;
	
	private Rect tmpRect;	
	
	private Handler mapHandler = null;
	
	private Vector<GeoIconView> markers; 
	private Vector<WayPointView> waypoints; 
	
	private PinView baloonPin;
	public PinView pin1;
	public PinView pin2; 
	
	private Point tmpPoint; 
	
	private GpsIconView gps; 
	
	private boolean animateCanvas;
	private boolean invalidated;
	
	private UgcSight stillViewFinder;
	private GestureDetector detector;
	private final int FIVEPX_INDPI; 
	
	private Button undo;
	
	private TextView routeDistanceLabel;
	 
	//route management
	private PinView selectedRoutePin; 
	private SharedPreferences mPreferences; 
	 
	private Point startP; 
					 
	private LinearLayout routeInfoContainer = null;	
	private LinearLayout routeInfo = null;
	
	SingleAppMainView mSingleAppMainView;
	
	public void addMarker(int dbId) {
		Drawable prova = getContext().getResources().getDrawable(R.drawable.icon_);
		GeoIcon ic = Utils.buildGeoIconFromId(getContext(), dbId);
		Context con = getContext();
		GeoIconView itemProv = (GeoIconView) ic.createView(con); 
		markers.add(itemProv);
		addView(itemProv);
		prova.setBounds(0, 0, prova.getIntrinsicHeight()+0, prova.getIntrinsicWidth()+0);
		// Provisional layout so the view has a size before setViewsInPosition places it.
		itemProv.layout(0, 0, prova.getIntrinsicHeight(), prova.getIntrinsicWidth());			
		recalculate();
		setViewsInPosition();
	}

	public void resetScroll(){
		offsetX = 0;
		offsetY = 0;
		// The canvas keeps its own offsets, so both are cleared or the overlay and chart would
		// drift apart.
		canvasView.offsetX = 0;
		canvasView.offsetY = 0;
		canvasView.resetOffset();
		recalculate();
		updateScaleLine();		
	}

 
	public void invalidateForRotation(){
		invalidated = true; 
		mSingleAppMainView.resetCanvas();
		setViewsInPosition();
		canvasView.invalidate();
		invalidate();
	}
	
	@Override
	protected void onAnimationEnd(){
		super.onAnimationEnd();
		// Hidden while children are repositioned and the single-app view is rescaled, then shown
		// again.
		setVisibility(View.INVISIBLE);

		invalidated = true; 
		setViewsInPosition();
		canvasView.clearAnimation();
		mSingleAppMainView.scaleSingleAppMainView();
		mSingleAppMainView.clearAnimation(); 
		setVisibility(View.VISIBLE); 
	}
 
	public void zoomWithAnimation(AnimationSet as, MapInfos e){
		// Ignored while another move is running. Each animated view gets its own clone, since one
		// Animation instance cannot drive two views. The duration is set on the original before
		// cloning.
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
		
		// Shows the pin pair if it is hidden before placing both pins.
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
		int childCount = this.getChildCount();
		int nobjects = 0;
		GeoItemsView[] touchable = new GeoItemsView[childCount];
		// Returns the first touched child in child order. With default drawing order that is the
		// one drawn beneath the others.
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			if (v instanceof GeoItemsView) {
				
				if (((GeoItemsView)v).hcsIsTouchedByPoint(p)) {
					touchable[nobjects++] = (GeoItemsView) v;
 				}
			}
		}
		if (nobjects > 0) 
			return (GeoItemsView) touchable[0];
        
		return null;
	}	
	
	private void moveTouchedRoutePin(float x, float y) {
		
		boolean shouldReturn = true;
		try {
			// Dragging happens only for a LiftPinView whose balloon is hidden. Any other pin type
			// throws ClassCastException, which leaves shouldReturn true, so nothing moves.
			shouldReturn = !(selectedRoutePin!=null && ((LiftPinView)selectedRoutePin).getBaloon().getVisibility() != View.VISIBLE);
		} catch (ClassCastException ignore) {
		}	
		
		if(!shouldReturn){
			// The pin is drawn one pin height above the finger, so the finger does not cover it.
			// The geo position is taken from that raised point.
			float f = (float) (y - selectedRoutePin.getHeight());
			selectedRoutePin.clearAnimation();
			 
			float rotatedX = x, 
				  rotatedY = f;    
			
			// rotate the point back around the view center by the map angle
			if(angle!=0){
				// Rotates the touch point by the negated map angle around the view center, turning
				// screen coordinates into unrotated map coordinates. For example, angle 90 and
				// center (100,100) map (200,100) to (100,0).
				float angleInRad = -(float)Math.toRadians(angle);
				float anglecenterX = rotatedX;
				float anglecenterY = rotatedY;
				float centerTX = getWidth() / 2;
				float centerTY = getHeight() / 2;
				rotatedX = FloatMath.cos(angleInRad) * (anglecenterX - centerTX) - FloatMath.sin(angleInRad) * (anglecenterY - centerTY) + centerTX;
				rotatedY = FloatMath.sin(angleInRad) * (anglecenterX - centerTX) + FloatMath.cos(angleInRad) * (anglecenterY - centerTY) + centerTY;
			}
			
			 
			mExtents.fxyToMM(rotatedX , rotatedY, movoToDst);
			selectedRoutePin.hcsMoveTo(movoToDst);
	         
			// Layout uses the screen point, not the rotated one, so the view stays under the
			// finger while its geo item holds map coordinates.
			selectedRoutePin.layout((int) x - selectedRoutePin.getWidth() / 2, (int) f - selectedRoutePin.getHeight() / 2,
					(int) x + selectedRoutePin.getWidth() / 2, (int) f + selectedRoutePin.getHeight() / 2);
			selectedRoutePin.invalidate(); 
		}	
	}

	private void moveTouchedObject(float x, float y) {
 

	 	// Drags only movable items, never the still viewfinder, and waypoints only while the
	 	// current route is being edited.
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
				rotatedX = FloatMath.cos(angleInRad) * (anglecenterX - centerTX) - FloatMath.sin(angleInRad) * (anglecenterY - centerTY) + centerTX;
				rotatedY = FloatMath.sin(angleInRad) * (anglecenterX - centerTX) + FloatMath.cos(angleInRad) * (anglecenterY - centerTY) + centerTY;
				
			}
			
			if (movingView instanceof PinView) {
				togglePinIcon();
				// Near the GPS icon the pin snaps onto it and returns early, so the geo item is
				// not moved to the touch point.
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
		try
		{
			PinView tmpView = (PinView) movingView;
			// The dragged pin gets the plain icon and becomes the balloon pin, and the other gets
			// the attach icon. If the moving view is not a PinView, the cast fails and only a log
			// line results.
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
			rotatedX = FloatMath.cos(angleInRad) * (anglecenterX - centerTX) - FloatMath.sin(angleInRad) * (anglecenterY - centerTY) + centerTX;
			rotatedY = FloatMath.sin(angleInRad) * (anglecenterX - centerTX) + FloatMath.cos(angleInRad) * (anglecenterY - centerTY) + centerTY;
			
			 
		}
		
		
		// A gesture consumed by the detector ends handling here, before the move and up logic.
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
				// On release the dragged route pin is committed as the first point if it is
				// route1, otherwise as the second, and then deselected.
				if(selectedRoutePin!=null){
					selectedRoutePin.clearAnimation();
					if(selectedRoutePin.equals(route1)){
						mRouteManager.setFirstPoint(new NavGeoPoint(selectedRoutePin.getGeoItem().getPoint().x, selectedRoutePin.getGeoItem().getPoint().y), this);
						FlurryAgent.endTimedEvent(" Route - First pin drop down by tap on map");
					}else
						mRouteManager.setSecondPoint(new NavGeoPoint(selectedRoutePin.getGeoItem().getPoint().x, selectedRoutePin.getGeoItem().getPoint().y), this);
					selectedRoutePin = null;
				}
				Log.e("NOVERLAYVIEW", "ACTION_UP ");
				
				startP.x=(int)event.getX();
				startP.y=(int)event.getY();
				
				if (movingView != null) {
					if(movingView instanceof WayPointView)
						((WayPointView) movingView).resetLens();
					movingView.invalidate();
					canvasView.invalidate(); 
					movingView = null;
					// Only the end of an object drag reports the event as handled.
					return true;
				} 
			break;
		}
		
		return ret;
	}
 
	
	
	private void addWayPoint(float x, float y) {
		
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
				x = FloatMath.cos(angleInRad) * (anglecenterX - centerTX) - FloatMath.sin(angleInRad) * (anglecenterY - centerTY) + centerTX;
				y = FloatMath.sin(angleInRad) * (anglecenterX - centerTX) + FloatMath.cos(angleInRad) * (anglecenterY - centerTY) + centerTY;
				
			}
			
			int size = waypoints.size();
 			mExtents.fxyToMM(x, y, dst);
			int nextIndex = getNextIndex(x, y);
			
			if(moduleNavigationPresent){
				int label = size;
				// Append case. The first point gets label 1, and when the second is added the
				// first is renumbered to 0. With three points the new one is labelled 3.
				if(size == nextIndex){	//aggiungi in fondo	
					if(nextIndex == 0)
						label++;
					else if(size == 1)
						((WayPoint) currentRoute.getPoints().firstElement()).setNo(0);
					
					WayPoint tmp = new WayPoint(dst, -1, label);
					tmp.setSelect(true);	
					
 					currentRoute.addPoint(tmp,getContext());

				}	
				else { //aggiungi li in mezzo e rinumera
					// Insert case: getNextIndex gives the start of the touched segment, so the new
					// point goes right after it. With points 0,1,2 and a touch on segment 0-1 the
					// new point becomes 1, and the old 1 and 2 become 2 and 3.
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
				// Only the new label stays selected. First and last flags are rebuilt from the
				// numbers, and a lone point is never marked last.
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
				// The first point of the route reveals the undo button and the distance label.
				if(rot.size() == 0){
					undo.setVisibility(View.VISIBLE);
					routeDistanceLabel.setVisibility(View.VISIBLE);
					if(routeInfoContainer != null){
						routeInfoContainer.setVisibility(View.VISIBLE);
						
					}
				}
				WayPoint tmp = new WayPoint(dst, -1, nextIndex + 1);
				
				currentRoute.addPoint(tmp , getContext());
				
				rot = currentRoute.getPoints();
				float totD = 0;
				size = rot.size();
				// Total distance is the sum of the legs between consecutive points, so it stays 0
				// for fewer than two points.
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
	 * Returns the index of the first segment whose end centers lie near the touch, or the route's
	 * point count, which means append. Returns -1 when there is no route. Segments are only
	 * searched when the navigation module is present.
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
						
						
						tmpA.x = (int) x1;
						tmpA.y = (int) y1;
						
						
						tmpB.x = (int) x2;
						tmpB.y = (int) y2;
					
						
						// Puts the waypoint centers into the same rotated frame as the touch point
						// before the distance test.
						if(angle!=0){
 							 
							float angleInRad = -(float)Math.toRadians(angle);
							float anglecenterX = x1;
							float anglecenterY = y1;
							float centerTX = getWidth() / 2;
							float centerTY = getHeight() / 2;
							tmpA.x = (int)(FloatMath.cos(angleInRad) * (anglecenterX - centerTX) - FloatMath.sin(angleInRad) * (anglecenterY - centerTY) + centerTX);
							tmpA.y = (int)(FloatMath.sin(angleInRad) * (anglecenterX - centerTX) + FloatMath.cos(angleInRad) * (anglecenterY - centerTY) + centerTY);
 
							anglecenterX = x2;
							anglecenterY = y2;
							tmpB.x = (int)(FloatMath.cos(angleInRad) * (anglecenterX - centerTX) - FloatMath.sin(angleInRad) * (anglecenterY - centerTY) + centerTX);
							tmpB.y = (int)(FloatMath.sin(angleInRad) * (anglecenterX - centerTX) + FloatMath.cos(angleInRad) * (anglecenterY - centerTY) + centerTY);
							
							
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
 				
				// With checking on, the icon is shown only for an enabled manager and a last fix
				// other than (0,0). Otherwise, or on any exception, it returns false.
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
		// A view may have only one parent, so it is detached from any other parent before addView.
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
	        // Seconds left after whole hours and minutes, for example 3725 gives 5. Negative
	        // values give 0.
	        long longVal = (long)timeInSeconds;  
	        int hours = (int) longVal / 3600;  
	        int remainder = (int) longVal - hours * 3600;  
	        int mins = remainder / 60;  
	        remainder = remainder - mins * 60;  
	        return remainder>0?remainder:0;
	        
	    }
	 /**
	  * Formats hours and minutes with the hours space-padded, for example 3725 gives " 1:02".
	  * Seconds are dropped.
	  */
	 private String getTime(float timeInSeconds) {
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
 
}
