/*
 * Describes one saved place: its map position, name and ordered list of info items, plus nearby
 * tide and current stations looked up on demand. Position, name and items are serialized. The
 * change flag, cached Point, ski resort and station lists are transient, so after deserialization
 * the flag is false and the stations are searched again. Each method that changes the name or
 * items sets mChanged, so callers can tell the place needs saving. One search fills both station
 * lists the first time any tide or current getter or has-check runs.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.graphics.Point;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.SkiStationObject;
import it.brinotor.myinfo.skiweather.SkiWeatherObject;
import it.brinotor.nativelib.NavManager;

import java.io.Serializable;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class MyInfoDescriptor implements Serializable {
	
	private static final long serialVersionUID = -104509401564408177L;
	
	private Vector<MyInfoItem> items;
	private int x;
	private int y;
	private String name;
	private transient boolean mChanged;
	transient Point _point;
	String descriptorName = null;
	
	private transient NaviItemAppSkiResort currentResort;

	private transient  Vector<StationInfo> tides;
	private transient Vector<StationInfo> currents;
	
	/**
	 * Linear scan for the first item with the given type; returns its index, or -1 when none
	 * matches or items is null.
	 */
	public int getFirstPositionForType (int type) {
		int pos = -1;
		if (items != null) {
			boolean found = false;
			for (int i = 0; !found && i < items.size(); i++) {
				if (items.elementAt(i).getType() == type) {
					pos = i;
					found = true;
				}
			}
		}
		return pos;
	}
	
	public MyInfoDescriptor(int x, int y, String name, Vector<MyInfoItem> v) {
		items = v;
		this.x = x;
		this.y = y;
		if (items == null) {
			items = new Vector<MyInfoItem>();
		}
		// setName marks the descriptor changed, so mChanged is reset after it and a freshly built
		// descriptor counts as unchanged.
		setName(name);
		mChanged = false;
	}
	
	public static MyInfoDescriptor createInfoDescriptor(int x, int y, String name,Context c) {
		MyInfoDescriptor ret = null;
		MyInfosManager m = new MyInfosManager(c);
		// A null or empty name is replaced by one from MyInfosManager.findName.
		String s = name==null || ( name != null  && name.equals(""))? m.findName():name;
		ret = new MyInfoDescriptor(x,y,s,null);

		int k =0;
		MyInfoItem item = new MyInfoItem(0, null, k);
		ret.items.add(item);
		m.findName();
		// Reading the tides runs the station search, which also fills the currents read below;
		// both lists are sorted nearest first, so elementAt(0) is the closest station.
		Vector<StationInfo> tides = ret.getTides();
		k++;
		// Trace of the counter k: item 0 gets 0, item 1 gets 1, a tide item gets 2, and a current
		// item gets 3, or 2 when there is no tide.
		item = new MyInfoItem(1,null,k++);
		ret.items.add(item);
		if (tides.size()>0) {
			item = new MyInfoItem(2,tides.elementAt(0).url,k++);
			ret.items.add(item);
		}
		Vector<StationInfo> vc = ret.getCurrents();
		if (vc.size()>0) {
			item = new MyInfoItem(3,vc.elementAt(0).url,k++);
			ret.items.add(item);
		}
		
		// Set last so the new place counts as unsaved, unlike one built with the plain
		// constructor.
		ret.mChanged = true;
		return ret;
	}
	
	public void setCurrentResort(NaviItemAppSkiResort resort) {
		currentResort = resort;
	}
	
	public NaviItemAppSkiResort getResort() {
		return currentResort;
	}
	
	public Date getDate() {
		return null;
	}
	
	/** The snow stations of the place's ski resort, or null without a resort. */
	public Vector<SkiStationObject> getSkiStation() {
		return currentResort != null ? currentResort.skiStations : null;
	}
	
	/** The weather of the next days at the place's ski resort, or null without a resort. */
	public Vector<SkiWeatherObject> getWeatherStation() {
		return currentResort != null ? currentResort.weather : null;
	}	
	
	public Point getPosition() {
		// The Point is built once and the same instance returned each time, so changing it changes
		// what later calls see.
		if (_point == null)
			_point = new Point(x, y);
		return _point;
	}
	
	public void setName(String name) {
		this.name = name;
		mChanged = true;
	}
	
	public String getName() {
		return name;
	}
	
	public void setItems(Vector<MyInfoItem> items) {
		this.items = items;
		mChanged = true;
	}
	
	public void addItem(MyInfoItem item) {
		// contains uses equals, so an item equal to one already present is ignored and does not
		// mark a change.
		if (!items.contains(item)) {
			items.add(item);
			mChanged = true;
		}
	}
	
	public void removeItemAt (int position) {
		// An out-of-range position makes the Vector throw ArrayIndexOutOfBoundsException.
		items.remove(position);
		mChanged = true;
	}
	
	public void removeItem(MyInfoItem item) {
		items.remove(item);
		mChanged = true;
	}
	
	public void forceChanged() {
		mChanged = true;
	}
	
	public int getItemsNo() {
		return items.size();
	}
	
	public MyInfoItem getItemAt(int position) {
		return items.elementAt(position);
	}
	
	public boolean isChanged() {
		return mChanged;
	}
	
	public static MyInfoDescriptor createNewInfo (int x, int y, Context c, String optionalName) {
		return null;
	}
	
	public static class StationInfo {
		public static final int TypeTide = 0;
		public static final int TypeCurrent = 1;
		public String name, url;
		public  int type;
		public Point position;
		public float distance;
	}
	
	public Vector<StationInfo> getTides() {
		if (tides == null)
			createStations();
		return tides;
	}
	

	private void createStations() {
		tides = new Vector<StationInfo>();
		currents = new Vector<StationInfo>();
		StationInfo ret; 
		NavManager manager = BrinotorApplication.getAppConfig().getNavManager();
		String [] stations;
		int count;
		// Searches localized category 1 with the radius argument 50000 around this place; category
		// 2 below gives the currents.
		stations = manager.searchInCategoryAround("", ApplicationCommonCostants.getLocalizedCategoryName(1), 50000, x, y);
		float dist;
		if (stations != null) {
			for (String tmp:stations) {
				ret = info(tmp);
				if (ret == null)
					continue;
				ret.type = StationInfo.TypeTide;
				dist = NavManager.syncGetDistance(ret.position.x, ret.position.y, x, y);
				ret.distance = dist; 
				// keep the list sorted by distance
				for (count = 0; count < tides.size() && dist > tides.elementAt(count).distance; count++) {
				}
				tides.add(count, ret);
			}
		}
		stations = manager.searchInCategoryAround("", ApplicationCommonCostants.getLocalizedCategoryName(2), 50000, x, y);
		if (stations != null) {
			for (String tmp:stations) {
				ret = info(tmp);
				if (ret == null)
					continue;
				ret.type = StationInfo.TypeCurrent;
				dist = NavManager.syncGetDistance(ret.position.x, ret.position.y, x, y);
				ret.distance = dist; 
				for (count = 0; count < currents.size() && dist > currents.elementAt(count).distance; count++) {
				}
				currents.add(count, ret);
			}
		}
	}
	/**
	 * Takes the first "|" separated record that parses. Once ":::" becomes a separator, a record
	 * needs a name, one skipped field, integer x and y and two more skipped fields, with an
	 * optional url seventh. A record that throws, from a missing field or a non-integer
	 * coordinate, is skipped and the next is tried; null comes back when none parses.
	 */
	private StationInfo info(String s) {
		StationInfo info = new StationInfo();
		StringTokenizer t = new StringTokenizer(s,"|");
		while (t.hasMoreElements()) {
			try {
				String el = t.nextToken();
				// The fields are separated by ":::" (a url holds ':' itself).
				StringTokenizer element = new StringTokenizer(el.replace(":::", "|"),"|");
				info.name = element.nextToken();
				if (element.hasMoreTokens())
					element.nextToken();
				int x = Integer.parseInt(element.nextToken());
				int y = Integer.parseInt(element.nextToken());
				element.nextToken();
				info.position = new Point(x,y);
				element.nextToken();
				if (element.hasMoreTokens()) {
					String url = element.nextToken();
					info.url = url;
				}
				return info;
			}
			catch (Exception e) { 
			}
		}
		info = null;
		return null;
	}
	public boolean hasCurrents() {
		if (currents == null) 
			createStations();
		// Runs the shared search if needed; true when at least one current station was found.
		return currents.size() > 0 ? true:false;
	}
	public boolean hasTides() {
		if (tides == null) 
			createStations();
		return tides.size() > 0 ? true:false;
	}
	
	public Vector<StationInfo> getCurrents() {
		if (currents == null) 
			createStations();
		return currents;
	}

}
