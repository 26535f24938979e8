/*
 * Holds an editable route: an ordered list of WayPoints, an optional parallel list of their map
 * views, and the navigation state used while following it. Edits (add, insert, move, reverse,
 * remove) update points and, when they exist, the views at the same index, set the route's
 * geoPoint to the touched point and mark the route changed. commitPointsOnDb rebuilds the
 * NavigationData and rewrites the route's waypoint rows; the navigation methods then read and move
 * the target waypoint index through that NavigationData, so it must be built first. Routes are
 * stored through the GeoItems base class, with their extras as JSON or an older pipe-separated
 * point list.
 */
package it.brinotor.common;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONObject;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavTripInfo;
import galberio.navigationfeatures.NavigationData;

public class Route extends GeoItems {
 
	/**
	 * GPS fix in the form passed to NavigationData; built from a LocationInfo for each update.
	 */
	public class GpsLocation {
		public NavGeoPoint gpsPoint = new NavGeoPoint(0f, 0f);
		public float speed;
		public float course;
		
	}
	
	/**
	 * Incoming position fix; speed is whole units while the GpsLocation copy holds it as a float.
	 */
	public class LocationInfo {
		float lat;
		float lon;
		int speed;
		float course;
		
		public LocationInfo(float inLat,float inLon,int inSpeed,float inCourse) {
			lat = inLat;
			lon= inLon;
			speed = inSpeed;
			course = inCourse;
		}
		
	}
	
	
	
	private String name;
	private int waypointSelected;
	/**
	 * Views for points, same order and size as points; null until getPointViews builds it, and
	 * edits only touch it when it exists.
	 */
	private Vector<WayPointView> wpV;																
	/**
	 * Set by every edit and by the constructor; cleared only by a successful commitOnDb or by
	 * loadRoute.
	 */
	private boolean changed = false;
	public boolean editing = true;
	private  float totDistance = 0;
	private float lastSegmentDistance = 0;

	private Vector<WayPoint> points = new Vector<WayPoint>();
	public boolean temp = true;
	private NavigationData navData = null;	
	private boolean activeLeg = false;
	/**
	 * Index into points of the waypoint being navigated to; kept within 0..size-1 by the setters
	 * below.
	 */
	private int targetWpIndex = 0;
	private NavTripInfo navigationInfo = new NavTripInfo();
	
	
	public final static CharSequence NEWROUTE = "New Route",
	EDITROUTE = "Edit Current Route",
	SAVEROUTE = "Save Current Route",
	DELETEROUTE = "Delete Current Route";
	
	
	public Route(int id) {
		super(-1, -1, id);
		setChanged();
	}
	@Override
	public void setName(String s) {
		name = s;
		setChanged();
	}
	/**
	 * A new route without a name is stored as "Route <id>": the insert gives the id, a second
	 * commit the name.
	 */
	@Override
	public boolean commitOnDb(Context con) {
		// changed is cleared only when the final commit succeeds; a failure leaves the route
		// marked changed.
		if (name == null && dbId <= 0 && !super.commitOnDb(con))
			return false;
		if (!super.commitOnDb(con))
			return false;
		changed = false;
		return true;
	}
	
	@Override
	public String getName() {
		return name == null ? "Route " + dbId : name;
	}

	@Override
	protected int getType() {
		// One of two item type codes, chosen by whether the route is temporary.
		return temp ? 7 : 2;
	}
	
	public Vector<WayPoint> getPoints() {
		return points;
	}
	
	public Vector<WayPointView> getPointViews(Context con) {
		// Views are built lazily on first request, from the current points.
		if(wpV == null)resetViews(con);
		return wpV;
	}
	/**
	 * deletes the old views and creates a new set of views
	 */
	public void resetViews(Context con) {boolean navigationModule = Utils.isNavigationModuleAvailable(con);
		wpV = new Vector<WayPointView>();
		for(int i = 0; i < points.size(); i++) {
			if(navigationModule)
				wpV.add(new WayPointViewModuleNavigation(con, points.elementAt(i)));
			else
				wpV.add(new WayPointView(con, points.elementAt(i)));
		}
	}

	@Override
	public boolean removeFromDb(Context con) {
		removeWayPointFromDb(con);
		return super.removeFromDb(con);
	}
	

	/**
	 * this method delete all the waypoint related to the route
	 * when you have to delete the route
	 */
	public void removeWayPointFromDb(Context con){
		
		Vector<Integer> wayPointId = Utils.getWayPointID(con, dbId);

		Log.i("ROUTE", " waypoint "+ wayPointId.size() +" per route: "+ dbId);
		
		if(wayPointId.size() != 0){
		Uri x = Uri.parse(String.format("content://%s/WAYPOINT", "it.brinotor.singleAppEurope.GeoItemsContentProvider"));
		String where = "ROUTE_ID" + "=" + dbId;
		int rows = con.getContentResolver().delete(x, where , null);
		
		Log.i("ROUTE", "waypoint removed from ROUTE_DETAILS: "+ rows);
		
		// The ids are joined with OR; ids 4 and 7 give "_ID='4' OR _ID='7'".
		String clausole="";
		int size = wayPointId.size();
		for (int i = 0; i < size; i++) {
			if(i+1 == size)
				clausole  = clausole + "_ID" +"='" + wayPointId.get(i)+"'";
			else
				clausole  = clausole + "_ID" +"='" + wayPointId.get(i)+"' OR ";
				}
		Log.i("ROUTE", "removing from db: "+ clausole);
		
		rows = con.getContentResolver().delete(GeoItem.CONTENT_URI, clausole, null);
		
		Log.i("ROUTE", "waypoint removed from Markers: "+ rows);
		}
		
	}
	
	@Override
	protected String serialize() { 
		return getExtras().toString();
		}
	
	@Override
	public void setExtras(String extras) {} // we have to use the setExtras with the context
	/**
	 * Falls back to the pipe format when the text is not JSON: a temp flag ("1" means temporary)
	 * followed by x|y pairs, each added as a waypoint numbered from 1. For "1|10|20|30|40" the
	 * route gets (10,20) as no 1 and (30,40) as no 2 and becomes temporary. Coordinates must come
	 * in pairs, or nextToken throws.
	 */
	public void setExtras(String route, Context c) {
		try {
			extras = new JSONObject(route);
		}
		catch (Exception e) {
			extras = new JSONObject();
			StringTokenizer st = new StringTokenizer(route, "|");
			boolean temp = st.nextToken().equals("1");
			for(int i = 1; st.hasMoreTokens(); i++) {
				int x = Integer.parseInt(st.nextToken());
				int y = Integer.parseInt(st.nextToken());
				WayPoint wp = new WayPoint(x, y, -1, i);
				addPoint(wp, c);
			}
			this.temp = temp;
		}
	}
	
	/**
	 * this method save the point for the route in db
	 */
	public boolean commitPointsOnDb(Context con) {
		
		// Navigation data is rebuilt from the current points before the rows are rewritten.
		initNavigationDataObject();
		
		boolean success = false;
		try {
			
			// Existing rows are deleted first so each save writes the current point list afresh
			// under this route's dbId.
			removeWayPointFromDb(con);
			synchronized(points) {
				int size = points.size();
				Log.i("ROUTE"," waypoint # " + size);
				for(int i = 0; i < size; i++) {
					points.get(i).commitOnDb(con, dbId);
				}
				success = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * index must be between 0 and size. Points after index move one number up, and the inserted
	 * point keeps its own number.
	 */
	public void insertPoint(WayPoint p, int index, Context con) {
		setChanged();
		points.add(index, p);
		for(int i = index + 1; i < points.size(); i++) {
			WayPoint tmp = points.get(i);
			tmp.setNo(tmp.getNo() + 1);
		}
		boolean navigationModule = false;
		if(con != null)
			navigationModule = Utils.isNavigationModuleAvailable(con);
		
		if(wpV != null){
			WayPointView tmp;
			if(navigationModule){
				tmp = new WayPointViewModuleNavigation(con, p);
			}
			else
				tmp = new WayPointView(con, p);
			tmp.layout(0, 0, tmp.getSuggestedMinimumWidth(), tmp.getSuggestedMinimumHeight());
			// The view goes in at the same index so wpV stays parallel to points.
			wpV.add(index, tmp);
		}
		geoPoint = p.geoPoint;
	}
	
	public void movePointAt(Point p, int index, Context con) {
		setChanged();
		
		WayPoint toChange = points.get(index);
		toChange.setXY(p.x, p.y);
		// Moves the point and its view at the same index; index must be valid.
		if(wpV != null) {
			WayPointView toDisplay = wpV.get(index);
			toDisplay.setXY(p.x, p.y);
			toDisplay.layout(0, 0, toDisplay.getSuggestedMinimumWidth(), toDisplay.getSuggestedMinimumHeight());
		}
		geoPoint = toChange.geoPoint;
	}
	
	public void reverseRoute(Context con) {
		setChanged();
		// index of the last point
		int end = points.size() - 1;
		Vector<WayPoint> newPoints = new Vector<WayPoint>();
		int[] nos = new int[points.size()];
		for(int i = 0; i < points.size(); i++)
			nos[i] = points.get(i).getNo();
		for(int i = 0; i < points.size(); i++) {
			WayPoint tmp = points.get(end - i);
			tmp.setNo(nos[i]);
			newPoints.add(tmp);
		}
		points = newPoints;
		boolean navigationModule = false;
		if(con != null)
			navigationModule = Utils.isNavigationModuleAvailable(con);
		// Existing views are rebuilt in the new order so they stay parallel to the reversed
		// points.
		if(wpV != null) {
			wpV.clear();			
			for(int i = 0; i < points.size(); i++) {
				WayPointView tmp;
				if(navigationModule)
					tmp = new WayPointViewModuleNavigation(con, points.get(i));
				else
					tmp = new WayPointView(con, points.get(i));
				tmp.layout(0, 0, tmp.getSuggestedMinimumWidth(), tmp.getSuggestedMinimumHeight());
				wpV.add(i, tmp);
			}
		}
	}
	
	/**
	 * The middle of the bounding box. For example, corners (100,200) and (300,600) give (200,400).
	 */
	public Point getRouteCenter(){
		
        Point routeCenter = null;
        
        Point limit[] = this.getRouteBoundingBox(); 
        
        Point A = limit[0];
        Point B = limit[1];
        
        // For an empty route the box is reversed: 20038301 + (-40076602)/2 gives a center of
        // (0,0).
        int x_mid = A.x + (B.x - A.x)/2;
        int y_mid = A.y + (B.y - A.y)/2;
        
        routeCenter = new Point(x_mid,y_mid);
        
		return routeCenter;
	}
	
	
	public Point[] getRouteBoundingBox(){

		// The loop widens these starting bounds (the mercator world). With no points, each minimum
		// stays above its maximum.
		int x_max = -20038301; 
		int x_min = 20038301;
		int y_max = -20038301;
		int y_min = 20038301;
		
		
		for(int i = 0; i < points.size(); i++ ){
			if(points.get(i).getX() > x_max)
				x_max = points.get(i).getX();
			if(points.get(i).getX() < x_min)
				x_min = points.get(i).getX();
			if(points.get(i).getY() > y_max)
				y_max = points.get(i).getY();
			if(points.get(i).getY() < y_min)
				y_min = points.get(i).getY();
			}
		
		
		Point routeMin = new Point(x_min, y_min);
		Point routeMax = new Point(x_max, y_max);
		
		// Element 0 is the minimum corner, element 1 the maximum corner.
		Point limit[] = {routeMin,routeMax};
		return limit;
	}
	
	
	public NavigationData getNavData() {
		return navData;
	}
	
	public NavTripInfo getNavigationInfo() {
		return navigationInfo;
	}
	
	public void addPoint(WayPoint p, Context con) {
		
		
		points.add(p);
		setChanged();
		boolean navigationModule = false;
		if(con != null)
			navigationModule = Utils.isNavigationModuleAvailable(con);

		if(wpV != null) {
			WayPointView tmp;
			if(navigationModule){
				tmp = new WayPointViewModuleNavigation(con, p);
				}
			
			else
				tmp = new WayPointView(con, p);
			tmp.layout(0, 0, tmp.getSuggestedMinimumWidth(), tmp.getSuggestedMinimumHeight());
			// The new view is appended, matching the point appended to points.
			wpV.add(tmp);
		}
		geoPoint = p.geoPoint;
	}

	//creazione nav data
	public void initNavigationDataObject(){
		
		navData = new NavigationData(); 
		
	    Vector<NavGeoPoint> pointsVect = new Vector<NavGeoPoint>();
	    
	    //prima inizializzo
	    for(int i = 0; i < points.size(); i++ ){
        	
			NavGeoPoint tmp = new NavGeoPoint(points.get(i).getX(), points.get(i).getY());
			pointsVect.add(tmp);
		}

	    if( pointsVect.size() != 0) {
	    //poi setto nell'oggetto nav data
	    navData.setRoutePoints(pointsVect);
	    navData.setTargetWPIndex(this.targetWpIndex, activeLeg);
		}
	    
	}
	
	
	/**
	 * Unlike insertPoint, the following points keep their numbers.
	 */
	public void addPointAt(WayPoint p, Context con, int index) {
		
		setChanged();
		points.add(index, p);
		boolean navigationModule = false;
		if(con != null)
			navigationModule = Utils.isNavigationModuleAvailable(con);
		if(wpV != null) {
			WayPointView tmp;
			if(navigationModule)
				tmp = new WayPointViewModuleNavigation(con, p);
			else
				tmp = new WayPointView(con, p);
			tmp.layout(0, 0, tmp.getSuggestedMinimumWidth(), tmp.getSuggestedMinimumHeight());
			wpV.add(index, tmp);
		}
		geoPoint = p.geoPoint;
	}
	
	/**
	 * Needs navData built by initNavigationDataObject. Feeds the fix to navData and returns true
	 * only when the target index it reports, clamped to the last point, differs from before; a
	 * rejected update returns false and leaves the index as it was.
	 */
	public boolean checkTargetWPUpdate(LocationInfo newLocation ) {
		
		boolean changed = false;
		
		
		GpsLocation locInfo = new GpsLocation();
		locInfo.gpsPoint.setCoords(newLocation.lat, newLocation.lon);
		locInfo.speed = newLocation.speed;
		locInfo.course = newLocation.course;
		
		
		if(!navData.updateRouteNavigationData(locInfo.gpsPoint,locInfo.speed,locInfo.course))
		{
			return changed;
		}
		
		int tmpTargetWPIndex = this.targetWpIndex;
		
		this.targetWpIndex = this.navData.getTargetWPIndex();
		//controllo se ho sforato il numero di punti nella route per settaggio fittizio
		targetWpIndex = targetWpIndex > points.size() - 1 ? points.size() - 1 : targetWpIndex;
		if( targetWpIndex != tmpTargetWPIndex )
			changed = true;
		
		return changed;
	}
	
	public void setNearestTargetWP(LocationInfo newLocation ) {
		
		GpsLocation locInfo = new GpsLocation();
		locInfo.gpsPoint.setCoords(newLocation.lat, newLocation.lon);
		locInfo.speed = newLocation.speed;
		locInfo.course = newLocation.course;
		
		// activeLeg is set only when navData picks a waypoint other than the current one.
		this.navData.setNearestTargetWP(locInfo.gpsPoint, locInfo.speed, locInfo.course,1);
		if( this.targetWpIndex != navData.getTargetWPIndex()){
			this.targetWpIndex = navData.getTargetWPIndex();
			this.activeLeg = true;
		}
		
	}
	
	
	public void setGotoTargetWPIndex(int index) {
		// Clamps into range: with 4 points, 9 becomes 3 and -2 becomes 0; an empty route also ends
		// at 0.
		index = index >= points.size() ? points.size() - 1 : index;
		index = index < 0 ? 0 : index;
		targetWpIndex = index;
		this.activeLeg = true;
		this.navData.setTargetWPIndex(targetWpIndex, activeLeg);
		
	}
	
	
	@Override
	public int getIconId() {
		return R.drawable.route_icon;
	}
	
	/**
	 * The last view is removed together with the last point, and geoPoint moves to the new last
	 * point; on an empty route only the changed flag and the total are touched.
	 */
	public void removeLastPoint() {
		if(points.size() > 0) {
			points.remove(points.size() - 1);
			if(wpV != null)
				wpV.remove(wpV.size() - 1);
		}
		setChanged();
		totDistance -= lastSegmentDistance;

		if(points.size() > 0)
			geoPoint = points.get(points.size() - 1).geoPoint;
	}
	
	public float getTotDistance() {
		return totDistance;
	}
	/**
	 * Sums the distances between consecutive points; fewer than two points give 0.
	 */
	public double calculateTotDistance() {
		double dist = 0;
		Vector<WayPoint> v = getPoints();
		synchronized (points) {
			for (int i = 0; i < v.size() - 1; i++) {
				dist += NavManager.syncGetDistance(
						v.elementAt(i).getX(), v
								.elementAt(i).getY(), v.elementAt(i + 1)
						.getX(), v.elementAt(i + 1).getY());
			}
		}
		return dist;
	}
	
	public int getWaypointSelected() {
		return waypointSelected;
	}
	public void setWaypointSelected(int selected) {
		this.waypointSelected = selected;
	}
	
	private float getLastSegmentDistance() {
		return lastSegmentDistance;
	}
	
	public boolean isChanged() {
		return changed;
	}
	private void setChanged() {
		changed = true;
	}
	
	/**
	 * Builds two labels per segment, the distance text and the bearing with at most two decimals
	 * plus a degree sign, then writes a KMZ and renames it into the debug directory as the route
	 * name. Errors are printed and swallowed.
	 */
	public void export() {
		Vector<String> info = new Vector<String>();
		SettingsData s = SettingsData.getInstance(null);
		for(int i = 0; i < getPoints().size() - 1; i++) {
			Point p1 = getPoints().elementAt(i).getPoint();
			Point p2 = getPoints().elementAt(i + 1).getPoint();
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			info.add(Utils.getDistanceText(NavManager.syncGetDistance(p1.x, p1.y, p2.x, p2.y), s));
			info.add(nf.format(NavManager.syncGetBearing(p1.x, p1.y, p2.x, p2.y)) + "\u00b0");
		}
		try {
			String path = RouteExport.routeExportKmz(getPoints(), info , "0");
			if(path != null) {
				File f = new File( path);
				File mo = new File(ApplicationCommonPaths.debug, getName() + ".kmz");
				f.renameTo(mo);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The constructor and setters used while loading mark the route changed, so the flag is
	 * cleared for a freshly loaded route.
	 */
	public static Route loadRoute(int id, Context context) {
		Route result = Utils.getRouteFromDBID(id, context);
		if(result != null)
			result.changed = false;
		return result;
	}

	public void unselectAll() {
		for(WayPoint point : points) {
			point.setSelect(false);
		}
	}
}
