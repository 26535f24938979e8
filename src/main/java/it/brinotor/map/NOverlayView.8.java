package it.brinotor.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.talbenor.widget.Baloon;
import it.brinotor.BrinotorApplication;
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
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.nativelib.NavManager;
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
import java.text.NumberFormat;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;

public class NOverlayView extends ViewGroup implements
GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
View.OnClickListener, View.OnTouchListener, NavGpsListener {

	private Baloon baloon;//the baloon
	public int itemId;
	public NavItem balNI;
	
	private Button undo;
	SingleAppMainView mSingleAppMainView;
	private TextView routeDistanceLabel;
	private Route currentRoute;
	
	private NavigationData navData;
	private NumberFormat nf;
	private TextView bigNumber;
	private TextView littleNumber;
	private TextView speedUnit;
	
	private View scaleLine;
	private View scaleText;
	
	private boolean mShowSpeed;
	private LinearLayout speedText;
	private Vector<WayPointView> waypoints;
	private SharedPreferences mPreferences;
	private boolean routeInConsole;
	private LinearLayout routeInfoContainer;
	private TextView leftDistanceUnit, rightDistanceUnit;
	private TextView leftDistanceValue, rightDistanceValue;
	private TextView routeSpeedUnit;
	private Button activeWayPoint;
	private int distanceUnits;
	private TrackItem activeTrack;
	private View ugc_move;
	private UgcSight viewFinder;
	private UgcSight stillViewFinder;
	private MapInfos mExtents;
	View scaleSightsLine;
	
	

	
	/**
	 * This updates the console's distance to the next waypoint (left) and the remaining route
	 * distance (right). It runs only when a route is set and shown in the console.
	 */
	public void resetRouteInConsoleDistance(){
		if (currentRoute != null && routeInConsole == true) {
    		SettingsData s = SettingsData.getInstance(null);
    		int leg = WayPointViewModuleNavigation.activeLegIndex;
    		activeWayPoint.setText(String.valueOf(leg));//updates waypoint number
    		Vector<WayPointView> waypoints = currentRoute.getPointViews(
                getContext());
    		// At least two waypoints are needed, because the end point falls back to waypoint 1
    		// when no leg is active.
    		if (waypoints.size() >= 2) {
    			float sum = 0.0f;
    	        
    			Location loc = null;
    			// Any failure to read the GPS is swallowed and treated as no fix.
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
    			// Before the first leg is active (leg below 1), the next waypoint is taken to be
    			// waypoint 1.
    			if(leg<1) end = waypoints.get(1).getPoint();
    			else end = waypoints.get(leg).getPoint();
    			
    			sum = NavManager.syncGetDistance(
                        start.x, start.y,
                        end.x, end.y
                    );
	            
	            // The label is chosen from the raw distance before it is converted, because the
	            // next line overwrites sum with the value in the chosen units.
	            String unit = Utils.getDistanceLabel(s.distanceUnits, sum);
	            sum = Utils.getDistance(s.distanceUnits, sum);
	            
	            if(leftDistanceValue != null){
	            	leftDistanceValue.setText(String.valueOf(sum));
	            }
	            if(leftDistanceUnit != null){
	            	leftDistanceUnit.setText(unit);
	            }
	            
	            // This recomputes the raw distance to the active waypoint, since sum now holds a
	            // converted value that must not be added to raw leg lengths.
	            sum = NavManager.syncGetDistance(
                        start.x, start.y,
                        end.x, end.y
                    );
	            // A negative leg is clamped to 0. For leg 2 with four waypoints, the right total
	            // is the distance from start to waypoint 2 plus the leg from waypoint 2 to
	            // waypoint 3.
	            for (int x = leg>=0?leg:0; x < waypoints.size() - 1; ++x) {
	            	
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
		int activeLeg=-1;
		if(navData != null)
		{
			// Target index 0 is reported as -1, the same value as when there is no navigation
			// data.
			activeLeg = navData.getTargetWPIndex()==0?-1:navData.getTargetWPIndex();
		}
		return activeLeg;
	}
	
	/**
	 * This returns null when the balloon is missing or its tag is not a NavItem, because the
	 * exception is swallowed.
	 */
	public NavItem getNavItem() {
		NavItem nav = null;
		try {
			nav = (NavItem)baloon.getTag();
		} catch (Exception e) {
		}
		return nav;
	}

	/**
	 * The item is committed only when the balloon tag is a NavItem. The context must be an
	 * Activity.
	 */
	public void addNavItemToFav() {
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
	/**
	 * This is a no-op without a balloon. It keeps balNI and the balloon tag holding the same item.
	 */
	public void setNavItem(NavItem item) {
		if (baloon != null) {
			balNI = item;
			baloon.setTag(item);
		}
	}
	
	//route undo and baloon button onclick
	public void onClick(View v) {
		if (v.getId() == R.id.waypoint_ll){//waypoint onclick
		}
		else if (v.getId() == R.id.routeUndoButton){//undo route onclick
			Vector<WayPointView> rout = currentRoute.getPointViews(getContext());
			// With one point left, undo empties the route, so the route controls are hidden before
			// that point is removed.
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
	            // The total is summed over consecutive pairs, so three points give two legs and
	            // one point gives 0.
	            for (int i = 1; i < rot.size(); ++i) {
	                WayPoint previous = (WayPoint)rot.elementAt(i-1);
	                WayPoint next = (WayPoint)rot.elementAt(i);
	                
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
			// Type 1 opens quick info at the anchor, while types 0 and 10 open the item's details.
			// Every type ends by hiding the balloon.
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
                    	
                    	// For these categories, an item without URLs just closes the balloon and
                    	// shows no error dialog.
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
					
					// Category 260 opens currents and 259 opens tides, both with the first URL.
					// All other categories open QuickInfoDetails with one detailed-info string per
					// URL.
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
						for (int x = 0; x < detInfos.length; ++x) {

							SharedPreferences mPreferences = getContext().getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", 0);
							// The UGC flag defaults to on when it has never been stored.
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
						// An icon id of 0 or below falls back to nil_icon.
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
					// Without a NavItem, the stored item is looked up by itemId. Only the exact
					// classes GeoIcon and GeoPhoto are handled; subclasses match neither check.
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
				// The tag is restored to the shown item and balNI is cleared. The next tap then
				// takes the itemId path unless setNavItem is called again.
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
		// The radius is 40 screen pixels expressed in map units. For example, a span of 8000
		// across a maxSide of 800 gives 10 per pixel, so the radius is 400.
		int radius = (int) ( (float)(mExtents.getEast() - mExtents.getWest() ) / mExtents.maxSide * 40 );
		doGCQuickInfoWithCoords(mExtents,xyPoint,x,y,radius);
	}

	public void doGCQuickInfoWithCoords(MapInfos extents, Point xyPoint,int latX, int latY, int radius){
		String info = BrinotorApplication.getAppConfig().getNavManager().syncQuickInfo(extents, latX, latY,radius); 
		List<ArticleInfo> articlesId = ArticlesNetManager.getArticlesIdNear(latX, latY, radius);
		Activity owner = (Activity)getContext();
		Bundle qiBundle = new Bundle();
		Log.i("NOVERLAYVIEW","INFO"+info);
		// The reply is "@TIDE@" followed by a payload that ends at the first '|'. If there is no
		// '|', end is -1 and substring throws.
		if (info.startsWith("@TIDE@")) {
			int start = info.indexOf('@',1);
			start++;
			int end = info.indexOf('|',start);
			String url = info.substring(start, end);
			// StringTokenizer treats each ':' as a delimiter rather than the three-character
			// string. The tokens are read in the order URL, X, Y.
			StringTokenizer s= new StringTokenizer(url,":::");
			qiBundle.putString("TideURL",s.nextToken());
			// Tide coordinates may be decimal; they are truncated toward zero.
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
			StringTokenizer s= new StringTokenizer(url,":::");
			qiBundle.putString("CurrentURL",s.nextToken());
			// Current coordinates must be plain integers, or Integer.parseInt throws
			// NumberFormatException.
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
			// A NavLatLon tag is consumed here. It is cleared after being copied, so the location
			// is sent only once.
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
	
	/**
	 * Changing units refreshes both the pin distances and the scale line.
	 */
	public void setDistanceUnits(int distanceUnits) {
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
	
	
	/**
	 * This is true only while an active track is being edited.
	 */
	public boolean isTracking() {
		return activeTrack != null && activeTrack.editing;
	}

	/**
	 * Updates routes. Does nothing.
	 */
	public void updateRoutes(){

	}


	public void setSpeedLabel(LinearLayout speedText, boolean showSpeed) {
		this.speedText = speedText;
		mShowSpeed = showSpeed;
		initSpeedLabel(speedText);		
	}
	
	/**
	 * The view is hidden and reset to 0. Child views are looked up once and cached, so a later
	 * call with a different layout keeps the first layout's views.
	 */
	private void initSpeedLabel(LinearLayout speedText){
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
	
	/**
	 * This returns null when no user is logged in, otherwise a new point with the same
	 * coordinates.
	 */
	public Point applyUgcMove(int x, int y){
		String username = AccountConstants.getUsername();
		if(username == null){
			return null;
		}
		else{
			Point p = new Point(x, y);
			return p;
		}
	}
	
	private void setBlinkerInPosition(){	
	}
	
	public void disableUGC(){

		// All three views are hidden only when the view finder is visible; otherwise they are left
		// as they are.
		if(viewFinder.getVisibility() == View.VISIBLE){
			viewFinder.setVisibility(View.GONE);
			stillViewFinder.setVisibility(View.GONE);
			ugc_move.setVisibility(View.GONE);	
		}
	}
	public Point[] getPointsMM(){
		return mSingleAppMainView.getPointsMM();
	}
	
	

	/**
	 * This is true while an animation is attached and has not ended.
	 */
	public boolean isGoing() {
		return !(this.getAnimation() == null || this.getAnimation().hasEnded());
	}

}
