package it.brinotor.map;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.text.format.DateFormat;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.talbenor.widget.BaloonBase;
import it.brinotor.common.NavGpsListener;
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
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import java.text.SimpleDateFormat;
import java.util.Vector;
import galberio.navigationfeatures.NavigationData;

/*
 * Overlay drawn above the map: lays out waypoints, markers, tide, current,
 * ski and route pins, follows multi-touch movement and manages the route console.
 */
public class NOverlayView extends ViewGroup implements
GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener {
	SingleAppMainView mSingleAppMainView;
	private MapInfos mExtents;
	private Rect tmpRect;
	private boolean animateCanvas;
	private Vector<GeoIconView> markers;   
	private double scaleFactor;
	private Vector<WayPointView> waypoints;
    private boolean invalidated = false; 
	private GpsIconView gps;
	private CanvasView canvasView;
	public PinView pin1, pin2;
	public LiftPinView liftPinStart, liftPinEnd;
	private LiftPinView route1, route2;
	private RelativeLayout routeConsole;
	private Point tmpPoint;
	private BaloonBase baloonDistance;
	public BlinkingView blinker;
	private UgcSight viewFinder;
	private TrackPinView trackPinView;
	private UgcSight stillViewFinder;
	private NavigationData navData;
	MyInfoDescriptor myInfoDescriptor;
	Vector<MyInfoDescriptor.StationInfo> current;
	Vector<MyInfoDescriptor.StationInfo> tide;
	private boolean skiIsShowing;
	private boolean firstFixInRouteConsole;
	public boolean updateAutozoom;

	public double offsetX, offsetY;
	public float angle;
	private Vector<PinView> tidesAndCurrentsPin;
	private TextView routeLittleNumber,leftTimeUnit, rightTimeUnit, centerTimeArrivalUnit;	
	Vector<PinView> articlePinView;
	private SimpleDateFormat navigaionModuleDateFormat;

	private boolean isPlayback = false;

	/**
	 * Lays out every overlay view for one gesture step. The pending offsetX/offsetY is added to
	 * each view once, then reset to zero at the end, so it never carries into the next call.
	 */
	public void multiTouchEvent(double scrollTranslX, double scrollTranslY, double multiTouchScale, float centerX, float centerY, Matrix m) {
		float[] center = new float[2];
		center[0] = getWidth() / 2;
		center[1] = getHeight() / 2;
		// With an identity matrix this stays the view center. Otherwise it is the center as moved
		// by the gesture.
		m.mapPoints(center);
		hideBaloonWaypoint();
		canvasView.multiTouchForTrack( scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1] );	
		mSingleAppMainView.scroll(scrollTranslX, scrollTranslY, multiTouchScale, centerX, centerY, center[0], center[1], angle);	

		if(waypoints != null) for (int i = 0; i < waypoints.size(); i++) {
			// Waypoints may have been detached, so they are re-added before layout.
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
			// `invalidated` is forced true only for this balloon placement, then restored, so the
			// caller's value survives.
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
	
		// The bound depends on the enabled flags, not on the pin vector. The vector must already
		// hold at least that many pins.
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
		// The balloons are placed last, after every pin they may refer to has its new bounds.
		setBaloonInPosition( (float) scrollTranslX, (float) scrollTranslY, (float) multiTouchScale, centerX, centerY, center[0], center[1]);
		setPinInPosition((float) scrollTranslX, (float) scrollTranslY, (float) multiTouchScale, centerX, centerY, center[0], center[1]);
		canvasView.invalidate();
		offsetX = 0;
		offsetY = 0;
		animateCanvas = false;
	}

	/**
	 * Converts a view's map point into screen bounds while a pan, zoom or rotation gesture is
	 * still in progress. The result is written into and returned as `out`.
	 */
	private Rect getBoundsForViewMulti(GeoItemsView b, Rect out, double sX, double sY, double scale, float centerTX, float centerTY, float cX, float cY) { 
		double scaleFactorP = (double)mExtents.mapSize / (double)mExtents.maxSide;
		// Meters per pixel under the gesture zoom. For example, metersPerPixel 10 with scale 2
		// gives 5, so points spread twice as far apart.
		double mpp = ((double)mExtents.metersPerPixel / scale);

		mExtents.fxyToMM( centerTX, centerTY, tmpPoint);
		final int traCX = tmpPoint.x;
		final int traCY = tmpPoint.y;
		final int centerX = mExtents.getWest() + (int)(mExtents.metersPerPixel *((double)(mExtents.maxSide * scaleFactorP))/2);
		final int centerY = mExtents.getNorth() - (int)(mExtents.metersPerPixel * ((double)(mExtents.maxSide * scaleFactorP))/2);
		final int inc = (int)((double)mExtents.mapSize * mpp /2.0d);
		
		int xs = (int)(sX * scaleFactorP * mpp );
		int ys = (int)(sY * scaleFactorP * mpp );
		// West and north edges after the pan. The zoom is applied around the touch center (traCX,
		// traCY), so that point stays fixed on screen.
		final int w = traCX - inc - xs - (int)((double)(traCX - centerX) / scale);
		final int n = traCY + inc + ys - (int)((double)(traCY - centerY) / scale);

		// Shifts the origin by half the gap between maxSide and the real view size, so the map
		// square is centered in the view.
		final int originXP = w + (int)(((mExtents.maxSide - this.getWidth()) * scaleFactor * mpp)/2);
		final int originYP = n - (int)(((mExtents.maxSide - this.getHeight()) * scaleFactor * mpp)/2);
		
		Point geoPoint = b.getPoint(); 
		int newLeft = (int)(((double)(geoPoint.x - originXP)/mpp)/scaleFactorP);
		// The y axis is flipped because screen y grows downward while the north coordinate
		// shrinks.
		int newTop = (int)(((double)(originYP - geoPoint.y)/mpp)/scaleFactorP);

		// Centers the rectangle on the point. A minimum width of 40 moves left back by 20, and
		// right is then left + 40.
		newLeft-=(b.getSuggestedMinimumWidth()/2);

		int newRight = newLeft + b.getSuggestedMinimumWidth();
		newTop-=(b.getSuggestedMinimumHeight()/2);

		int newBottom = newTop + b.getSuggestedMinimumHeight();		
		out.set(newLeft, newTop, newRight, newBottom);

		// Rotates only the rectangle's center around (cX, cY) by `angle` degrees. The icon keeps
		// its size and is not turned.
		if(angle != 0) {
			Log.i("NOVERLAYVIEWs", " getBoundsForViewMulti angle " + centerTX + " y " + centerTY);
			float angle2 =(float)Math.toRadians(angle);
			int newCenterX;
			int newCenterY;
			int anglecenterX = out.left + (out.right - out.left)/2; //x set to center
			int anglecenterY = out.top + (out.bottom - out.top)/2;

			newCenterX = (int)(FloatMath.cos(angle2) * (anglecenterX - cX)- FloatMath.sin(angle2) * (anglecenterY - cY)+ cX);
			newCenterY = (int)(FloatMath.sin(angle2) * (anglecenterX - cX) + FloatMath.cos(angle2) * (anglecenterY - cY) + cY);

			int halfSideX = (out.right - out.left)/2; 
			int halfSideY = (out.bottom - out.top)/2;
			Log.i("NOVERLAYVIEW", " newCenterX " + newCenterX + " newCenterY " + newCenterY);
			out.set(newCenterX - halfSideX, newCenterY - halfSideY, newCenterX + halfSideX, newCenterY + halfSideY);
		}

		return out;
	}

	private void setTideAndCurrentPinsInPosition(){
		Log.i("NOVERLAYVIEW","getTidesAndCurrentsSize: " + getTidesAndCurrentsSize());
		for (int i = 0; i < getTidesAndCurrentsSize(); i++) {
			PinView tmpPin = tidesAndCurrentsPin.get(i);
			Rect tmp = getBoundsForView(tmpPin, tmpRect);
			tmpPin.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
			tmpPin.invalidate();
		}
	}
	/**
	 * Pins are hidden and detached but kept in the vector, so fillTideOrCurrentVecttor can reuse
	 * them. A pin that was never added only logs an error.
	 */
	private void removeAllTidesAndCurrentView(){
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
	private boolean isTidePinEnabled = false;
	private boolean isCurrentPinEnabled = false;
	private boolean routeInConsole = false;
	private boolean is24Format= false;
	/**
	 * If current pins are enabled and loaded, only currents are counted and tides are ignored. The
	 * `+=` adds to 0, so it behaves like an assignment.
	 */
	private int getTidesAndCurrentsSize(){
		int size = 0;
		if (current != null && isCurrentPinEnabled)
			size = current.size();
		else if (tide != null && isTidePinEnabled)
			size += tide.size();
		
		return size;
	}
	
	public void enableTidePins(){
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

	/**
	 * Turning the console on also turns on updateAutozoom and selects waypoint 1 as the active
	 * leg. Turning it off selects 0 and drops navData.
	 */
	public void setRouteInConsole(boolean routeInConsole) {
		this.routeInConsole = routeInConsole;
		updateAutozoom = routeInConsole;
		if (routeInConsole){
			leftTimeUnit.setVisibility(View.VISIBLE);
			rightTimeUnit.setVisibility(View.VISIBLE);
			routeLittleNumber.setVisibility(View.VISIBLE);
			centerTimeArrivalUnit.setVisibility(View.VISIBLE);
			routeConsole.findViewById(R.id.fullstop).setVisibility(View.VISIBLE);
			// Navigation info is fetched from the GPS point before firstFixInRouteConsole is
			// cleared.
			getNavigationInfo(gps.getPoint());
			firstFixInRouteConsole = false;
			selectWayPoint(1);
			WayPointViewModuleNavigation.setRouteInConsole(routeInConsole);
			WayPointViewModuleNavigation.activeLegIndex = 1;
			resetRouteInConsoleTV();
			// The leading space is part of the time text. The 12-hour pattern keeps the separate
			// arrival unit visible. The 24-hour pattern hides it.
			String pattern  = " h:mm";
			if (DateFormat.is24HourFormat(this.getContext())) {
				pattern = " H:mm";
				is24Format = true;
				centerTimeArrivalUnit.setVisibility(View.GONE);
			}
			navigaionModuleDateFormat = new SimpleDateFormat(pattern);
			// Keeps the GPS icon drawn above pins that were added later.
			gps.bringToFront();
		}
		else {
			WayPointViewModuleNavigation.setRouteInConsole(routeInConsole);
			selectWayPoint(0);
			navData = null;
			firstFixInRouteConsole = true; 
		}
	}

    /**
     * `p` is stored even when `type` is ignored. Type 3 shows currents, type 2 shows tides, and
     * any other value returns without drawing.
     */
    public void setPosition (int type,int p, int x, int y){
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
	/**
	 * The descriptor is built once from (x, y) and reused until disableCurrentAndTidePin clears
	 * it. Later calls ignore x and y.
	 */
	private void drawPinInPosition(int x , int y ){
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
	
	/**
	 * Detaches every ski pin and empties the list, so a later manageResortsPin starts from
	 * scratch.
	 */
	public void removeSKIPin(){
		int size = articlePinView.size();
		for (int i = 0; i < size; i++) {
			PinView tmpPin = articlePinView.get(i);
			removeView(tmpPin);
		}
		articlePinView.clear();
	}
 
	/**
	 * A null list does nothing, so existing ski pins stay. Otherwise old pins are removed before
	 * the new ones are built.
	 */
	public void manageResortsPin(Vector<NaviItemAppSkiResort> resorts){

		if(resorts != null) {

			// One Location is reused for every resort. Only its latitude and longitude are
			// overwritten each time.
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
				// A pin whose addView fails is still added to articlePinView, so removeSKIPin will
				// try to remove it too.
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
			// Zero pan, scale 1 and an identity matrix lay out all views at the current map state
			// without moving the map.
			multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
		}
	}
	
	private final View.OnClickListener mSkiPinClickListener;
	int pinPosition;
	private void fillTideOrCurrentVecttor(Vector<MyInfoDescriptor.StationInfo> v ,int size){
	
		// Only pins past index 50 are created here. The first 50 must already be in
		// tidesAndCurrentsPin, or get(i) below throws.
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
			
			// A pin that is already attached makes addView throw. This is caught and logged, and
			// the pin keeps its new point, tag and listener.
			try {
				addView(tmpView);
			} catch (Exception e) {
				Log.e("NOVERLAYVIEW","tide view already added");	
			} 
		}
	}
	
	private final View.OnClickListener mPinClickListener;
	
	/**
	 * Slides each visible pin from its current layout toward its new bounds over 500 ms. The pin's
	 * layout is not changed here.
	 */
	private void doTidesAndCurrentAnimation(){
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
	/**
	 * Clears the descriptor, so the next setPosition queries stations again at the new
	 * coordinates.
	 */
	public void disableCurrentAndTidePin(){
		removeAllTidesAndCurrentView();
		hideBaloon();
		toggleBaloonInit(false);
		myInfoDescriptor = null;
	}
}
