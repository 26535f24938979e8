package it.brinotor.map;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talbenor.widget.Baloon;
import com.talbenor.widget.BaloonBase;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Utils;
import it.brinotor.geoViews.GeoItemsView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.weather.WindViewController;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.Point3D;

/*
 * Overlay view drawn over the map: balloons, pins, route pins, lift balloons
 * and the screen positioning of balloons and pins.
 */
public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener {
	private float mScale;
	private MapInfos mExtents;

	private double scaleFactor;

	public PinView pin1;
	public PinView pin2;
	private boolean invalidated;
	GeoItemsView movingView;
	private Point tmpPoint;
	private Point destPoint;	
	private GeoIcon gpsd;
	private GpsIconView gps;

	private TrackPinView trackPinView;

	public static boolean editingRoute;

	private boolean inSightEnabled = false;

	public float angle; // Map Angle Rotation

	private WindViewController winds;

	SingleAppMainView mSingleAppMainView;

	private UgcSight viewFinder;
	private UgcSight stillViewFinder;
	private LateralBaloon baloonRoute;

	Point baloonWayPointPosition;
	Point pinPoint;

	private PinView baloonPin;
	private boolean skiIsShowing;

	private Baloon baloon;
	private BaloonBase baloonDistance;
	private BaloonBase baloonWayPoint;

	/**
	 * Builds the GPS icon once; any exception leaves gps null, so a later call tries again.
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

	private LiftPinView route1;
	private LiftPinView route2;

	/**
	 * Drops route pin 1 onto a map point with a 200 ms slide from where it currently sits.
	 */
	public void setRoutePin1(NavGeoPoint point) {
		boolean oldInv = invalidated;
		// A hidden pin is first laid out centred horizontally just above the top edge, so the
		// slide comes in from off screen.
		if (route1.getVisibility() == View.GONE) {
			route1.layout(getWidth()/2 - route1.getWidth()/2, -route1.getHeight(), getWidth()/2 + route1.getWidth()/2, 0);
		}
		
		int left = route1.getLeft();
		int top = route1.getTop();
		
		route1.item.setXY((int)point.getX(), (int)point.getY());
		route1.setVisibility(View.VISIBLE);
		// Forces invalidated true only for the bounds lookup, then restores the caller's value.
		invalidated = true;
		Rect animationRect = new Rect();
		getBoundsForView(route1, animationRect);
		invalidated = oldInv;
		Animation a = new TranslateAnimation(0, animationRect.left - left, 0, animationRect.top - top);
		a.setDuration(200);
		// setFillAfter holds the pin at the end offset until onAnimationEnd clears the animation
		// and calls multiTouchEvent with zero offsets, scale 1 and an identity Matrix.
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
	 * Same as setRoutePin1, for route pin 2.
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
	
	private boolean isArticleShown;

	public boolean isMainScreen() {
		// True only when no wind controller, info sight, tide or article pins, single app view,
		// route editing or UGC move is active.
		boolean isMain = winds == null && !isMyInfoSightEnabled() && !isDisplayingTideAndCurrentPins() && !isDisplayingArticlesPin() && !isSingleAppEnabled() && !isEditingRoute() && !isMovingUGCObjects();
		return isMain;
	}
	
	public void toggleBaloonInit(boolean doNotTogglePin) {
		// Does nothing when doNotTogglePin is false.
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
		bringChildToFront(mSingleAppMainView);
		mSingleAppMainView.initialize();
		mSingleAppMainView.setVisibility(View.VISIBLE);
		// remove any opened baloon
		hideBaloon();
		
		// Remembers whether pins were on before toggling them, so disableSingleAppView can toggle
		// them back.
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
		if (isSingleAppEnabled()) {
			mSingleAppMainView.resetCanvas();
			mSingleAppMainView.setVisibility(View.GONE);
			// Toggles first and then re-reads pinsEnabled, so the stored flag matches the restored
			// pin state.
			if(mSingleAppMainView.pinsEnabled) togglePinsKeepingPosition();
			mSingleAppMainView.pinsEnabled = pinsEnabled();
		}
	}
	
	public LiftPinView liftPinStart;
	public LiftPinView liftPinEnd;
	
	private final View.OnClickListener wayPointDeleteClickListener;
	
	public void removeLiftsBaloon() {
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
	
	public void showLiftsBaloon(final int firstX, final int firstY, final int secondX, final int secondY) {
		Point point = new Point(firstX, firstY);
		Point point2 = new Point(secondX, secondY);
		liftPinStart.setPoint(point);
		liftPinEnd.setPoint(point2);
		BaloonBase baloon = liftPinStart.getBaloon();
		BaloonBase baloon2 = liftPinEnd.getBaloon();
		// addView throws if a child already has a parent; on failure all four views are removed
		// and added again.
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
		// Each listener captures its own lift end coordinates as the next route point.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		if (iconId > 0) {
			icon = BitmapFactory.decodeResource(getResources(), iconId);
		}
		setBaloon(x, y, icon, text, subtitle, baloonType, fileUrl, liftPoint);
	}

	private LiftAnimator liftAnimator;
	private Vector<Vector<Point3D>> liftPoints;

	public int getPinIndexHavingBalloon() {
		// Defaults to 2 when no pin holds the balloon or it is neither pin1 nor pin2.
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
		// liftPoints and the animator are updated before the early return, so the lift animation
		// follows liftPoint even when no balloon is shown.
		liftPoints = liftPoint;
		if (liftPoint != null) {
			liftAnimator.start();
		} else {
			liftAnimator.cancel();
		}
		// No balloon while the info sight is on or a view finder is being moved.
		if (inSightEnabled || (movingView != null && (movingView.equals(viewFinder) || movingView.equals(stillViewFinder)))) {
			return;
		}
		View mBaloon;
		mBaloon = setBaloonType(baloonType);
		if (mBaloon == null) {
			return;
		}
		boolean oldInv = invalidated;
		// Kept true through the switch and positioning so every screen position below is
		// recomputed; restored at the end.
		invalidated = true;
		switch (baloonType) {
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
			case 6:
				Button baloonButton = ((Button)mBaloon.findViewById(R.id.baloon_button));
				if (baloonButton != null) {
					baloonButton.setOnClickListener(mPinClickListener);
					// Reads the tag of the baloon field, not mBaloon; more than one article shows
					// the list label, otherwise the view label.
					String subtitle = ((NearbyArticlesMapActivity.MetaInfoForArticle)baloon.getTag()).obj.size() > 1 ? getContext().getString(R.string.list) : getContext().getString(R.string.view);
					baloonButton.setText(subtitle);
				}
				break;
			case 4:
				mBaloon.findViewById(R.id.baloon_button).setOnClickListener(mPinClickListener);
				break;
			case 5:
				mBaloon.findViewById(R.id.delete_waypoint).setOnClickListener(wayPointDeleteClickListener);
				break;
			case 10:
				ImageView im = (ImageView)mBaloon.findViewById(R.id.baloon_img);
				Bitmap bm = BitmapFactory.decodeFile(fileUrl);
				int h = (int)(bm.getHeight()*mScale);
				int w = (int)(bm.getWidth()*mScale);		
				int mSize = h > w ? 	h : w;
				// scale the longer side to 200 density-scaled pixels
				float scale = (float)((200*mScale)/mSize);
				if (scale<=0) scale = (float)1.0;
				w = (int)(w*scale);
				h = (int)(h*scale);
				Bitmap mbitmap = Bitmap.createScaledBitmap(bm, w, h, true);
				bm.recycle();
				im.setOnClickListener(this);
				im.setImageBitmap(mbitmap);
				break;
			case 8:
				TextView distanceValue = (TextView)mBaloon.findViewById(R.id.distanceValue);
				// text must hold a number here; Float.valueOf throws NumberFormatException
				// otherwise.
				float distance = Float.valueOf(text);
	  	  		SettingsData s = SettingsData.getInstance(null);
				SpannableStringBuilder b = Utils.getSpannableDistanceText(distance, s, getResources().getDisplayMetrics().density);
				distanceValue.setText(b);
				break;
			default:
				break;
		}

		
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
		
		// Route balloons sit exactly on the point, with no pin height offset.
		if(baloonType == 8){
			Point np = new Point(x, y);
			baloonRoute.setTag(np);
			int h = 0;
			baloonRoute.setVisibility(View.VISIBLE);	
			setPinInPosition(baloonRoute, np, h);
		}
		if( (baloonType==6) || (baloonType==3) || (baloonType==4) ) {
			pinPoint.x = x;
			pinPoint.y = y;
			
			Point np = new Point(x, y);
			showBaloonDistance();
			// Pin-type balloons are lifted by half a pin height so they sit above the pin head.
			int h = pin1.getHeight() / 2;
			setPinInPosition(baloonDistance, np, h);
		}
		else 
		if( (baloonType==0) || (baloonType==10) || (baloonType == 1) || (baloonType == 2) || (baloonType == 7) ) {
			
			baloon.setAnchorPoint(x, y);				
			showBaloon();
			setBaloonInPosition();
		}
		else
		if((baloonType==5))	{
		
			baloonWayPointPosition.x = x;
			baloonWayPointPosition.y = y;
			
			showBaloonWaypoint();
			
			// Waypoint balloons are lifted by half the waypoint icon height.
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
		setBaloonInPosition(0, 0, 1, (getWidth() / 2), (getHeight() / 2), getWidth() / 2, getHeight() / 2);
	}
	
	private void setBaloonInPosition(float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
		boolean oldInv = invalidated;
		invalidated = true;
	
		Point p = getBaloonScreenCoords(baloon.getAnchorPoint(), scrollX, scrollY, Mscale, centerTX, centerTY);
		invalidated = oldInv;
		// Rotates the point by angle degrees about (cX, cY); the int casts truncate toward zero.
		// Example: angle 90, centre (0,0), point (10,0) gives (0,10).
		if (angle != 0) {
			float angle2 = (float)Math.toRadians(angle);
			float x2 = p.x;
			float y2 = p.y;
			p.x = (int) (FloatMath.cos(angle2) * (x2 -cX) - FloatMath.sin(angle2) * (y2 -cY) +cX);
			p.y = (int) (FloatMath.sin(angle2) * (x2 -cX) + FloatMath.cos(angle2) * (y2 -cY) +cY);
		} 
		baloon.setBaloonInPosition(p.x, p.y);
	}
	
	private void setPinInPosition(float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
		setPinInPosition(baloonDistance, pinPoint, scrollX, scrollY, Mscale, centerTX, centerTY, cX, cY);
	}
	
	/**
	 * start and end are map coordinates converted to screen with MMToXy; p is already in screen
	 * pixels. The result is the projection of p on the line AB, in screen pixels.
	 */
	public android.graphics.Point nearestPointOnLine(NavGeoPoint start, NavGeoPoint end, android.graphics.Point p, boolean clampToSegment) {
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

    // dist is the fraction along AB. Example: A(0,0), B(10,0), P(4,5) gives 40/100 = 0.4 and the
    // point (4,0); P(15,3) gives 1.5, which clamps to 1 and gives (10,0).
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
		boolean oldInv = invalidated;
		invalidated = true;
		Point p = getBaloonScreenCoords(pinPoint, scrollX, scrollY, Mscale, centerTX, centerTY);
		invalidated = oldInv;
		// Default offset is half a pin height; route editing uses half the waypoint height unless
		// pins, tide, article or ski pins are showing.
		int h = pin1.getHeight() / 2;
		if (pinsEnabled() || isDisplayingTideAndCurrentPins() || isArticleShown || skiIsShowing ) {
			h = pin1.getHeight()/2;
		} else if (editingRoute) {
			h = WayPointView.getMinimumHeightHCS()/2;
		}
		// Route balloons always use no offset.
		if (baloonDistance.baloonType == 8) {
			h = 0;
		}
		if (angle != 0) {
			float angle2 = (float)Math.toRadians(angle);
			float x2 = p.x;
			float y2 = p.y;
			p.x = (int) (FloatMath.cos(angle2) * (x2 -cX) - FloatMath.sin(angle2) * (y2 -cY) +cX);
			p.y = (int) (FloatMath.sin(angle2) * (x2 -cX) + FloatMath.cos(angle2) * (y2 -cY) +cY);
		} 
		if (baloonDistance != null) baloonDistance.setBaloonInPosition(p.x, p.y - h);
		
	}

	private void setPinInPosition(BaloonBase baloonDistance, Point pinPoint, int pinHeigth) {		
		// Uses no scroll and scale 1, so the position is only recomputed when invalidated is true;
		// otherwise the last cached destPoint is used.
		Point p = getBaloonScreenCoords(pinPoint, 0, 0, 1, (getWidth() / 2), (getHeight() / 2));
		if (angle != 0) {
			float angle2 = (float)Math.toRadians(angle);
			float x2 = p.x;
			float y2 = p.y;
			float cX = getWidth() / 2;
			float cY = getHeight() / 2;
			p.x = (int) (FloatMath.cos(angle2) * (x2 -cX) - FloatMath.sin(angle2) * (y2 -cY) +cX);
			p.y = (int) (FloatMath.sin(angle2) * (x2 -cX) + FloatMath.cos(angle2) * (y2 -cY) +cY);
		} 
		if (baloonDistance != null) baloonDistance.setBaloonInPosition(p.x, p.y-pinHeigth);//show distance baloon on touch position
	}
	
	/**
	 * Converts a map point to screen pixels for a given gesture scroll, scale and centre. It
	 * recomputes only when invalidated is set or a scroll or scale is in effect, and otherwise
	 * returns the previous result unchanged.
	 */
	private Point getBaloonScreenCoords(Point baloonPoint, float scrollX, float scrollY, float Mscale, float centerTX, float centerTY) {
		// The returned Point is the shared destPoint field, so callers that rotate it in place
		// change the cached value.
		if (invalidated || scrollX != 0 || scrollY != 0 || Mscale != 1) {
				  Point geoPoint = baloonPoint;
				  double scaleFactorP = (double)mExtents.mapSize / (double)mExtents.maxSide; 
				  // mpp is the metres per pixel after the gesture scale; a scale of 2 halves it.
				  double mpp = mExtents.metersPerPixel / Mscale;
		
					int traCX,traCY, centerX,centerY, inc, xs, ys;
					mExtents.fxyToMM(centerTX, centerTY, tmpPoint);
					traCX = (int) (tmpPoint.x);
					traCY = (int) (tmpPoint.y);
					
					centerX = mExtents.getWest() + (int)(mExtents.metersPerPixel*(double)(mExtents.maxSide*scaleFactorP)/2);
					centerY = mExtents.getNorth() - (int)(mExtents.metersPerPixel*(double)(mExtents.maxSide*scaleFactorP)/2);
					inc = (int)(((double)mExtents.mapSize*mpp)/2);
					xs = (int)((double)scrollX*scaleFactorP*mpp);
					ys = (int)((double)scrollY*scaleFactorP*mpp);
					
					// w and n are the west and north edges of the transformed view, found by
					// scaling the offset from the map centre about the touch centre.
					int w = (traCX - (int)inc - xs - (int)(  (traCX - centerX)  / Mscale));
					int n = (traCY + (int)inc + ys - (int)(  (traCY - centerY)  / Mscale));  

					int originXP = w+(int)(  ((mExtents.maxSide-getWidth())*scaleFactor*mpp )/2);
					int originYP = n-(int)(  ((mExtents.maxSide-getHeight())*scaleFactor*mpp)/2);	

					destPoint.x= (int) ((geoPoint.x - originXP) / (double)mpp / (double)scaleFactorP);
					// Screen y grows downward while map y grows north, hence originYP minus the
					// point.
					destPoint.y = (int) ((originYP - geoPoint.y) / (double)mpp / (double)scaleFactorP);	
			}
			return 	destPoint;
	}
	
	private final View.OnClickListener mPinClickListener;
}
