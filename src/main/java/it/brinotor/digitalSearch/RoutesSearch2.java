/*
 * Lists the saved routes that are not temporary and returns the one the user picks to the calling
 * activity. getObjects reads items of TYPE 2 from a content provider and moves the route whose id
 * matches the saved active route to the front of the list. RouteAdapter then draws that first row
 * with a header layout. Tapping a row returns its id with result code 5, asking first when a
 * different route is active, and a long press offers deletion. Results from route details replace
 * or remove an entry, so the adapter keeps matching the database.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.map.SavedData;
import it.brinotor.quickInfo.QuickInfoAdapter;
import it.brinotor.quickInfo.RouteDetailsActivity2;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class RoutesSearch2 extends FavouriteSearch 
{
	/**
	 * Same object as this; the handlers of the empty-result dialog use it to finish the screen.
	 */
	private RoutesSearch2 activity;
	private SimpleDateFormat dateFormat;
    private NumberFormat nf;
	private SettingsData settings;
	private RouteAdapter adapter;
	/**
	 * Database id of the route in use, or -1 when there is none; it decides both the list order
	 * and whether row 0 is a header.
	 */
	private int activeRoute = -1;
	
	/**
	 * Asks before replacing an active route. OK calls switchRoute, which finishes the activity, so
	 * the isFinishing check then skips the dismiss. Each show and dismiss is guarded this way so a
	 * finishing activity's window is not touched.
	 */
	private void switchRouteDialog(final int id){
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        
        alert.setTitle(getString(R.string.switch_route_title));
        alert.setMessage(getString(R.string.switch_route_message));
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	switchRoute(id);
            	if(!RoutesSearch2.this.isFinishing()){
            		dialog.dismiss();    
            	}
            }

        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if(!RoutesSearch2.this.isFinishing()){
            		dialog.dismiss();  
            	}
            }
        });
        if(!this.isFinishing()){
        	alert.show();
        }
	}
	
	private String getTimeString(double dist) {
		double timeHours = Utils.getTotalTime(settings, dist);
		
		// The total is truncated and split as a count of seconds. For example, 5430 gives hours 1,
		// a remainder of 2130 and mins 35, which produces " 1h 35m" because %2d pads each number
		// to two characters.
		long timeInSeconds = (long)timeHours;
		int hours = (int)timeInSeconds/3600;
		int remainder = (int)timeInSeconds - hours * 3600;
		int mins = remainder / 60;
		remainder = remainder - mins * 60;
		int secs = remainder;

		String string = String
				.format(Locale.US, "%2d", hours);
		// Zero minutes prints as "00" rather than a padded " 0".
		String stringMin = "00";
		if (mins > 0)
			stringMin = String.format(Locale.US, "%2d", mins);
		string = string + "h " + stringMin + "m";

		return string;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SavedData savedData = new SavedData("Marine_Europe");
		// Must be read before getObjects runs, because getObjects uses it to put the active route
		// at index 0.
		activeRoute = savedData.routeID;
		
		nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        setContentView(R.layout.route_search_layout);
		// settings, dateFormat and nf must exist before the adapter is set, since getView uses all
		// three to format every row.
		settings = SettingsData.getInstance(null);
		dateFormat = new SimpleDateFormat("d MMM, yyyy");
		adapter = new RouteAdapter(getObjects(), true, this, this);
		setListAdapter(adapter);
		activity = this;
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Route route = (Route)RoutesSearch2.this.adapter.getItem(position);
				// Row 0 holds the active route whenever one is set. Confirming its deletion clears
				// activeRoute, which turns that row back into an ordinary item view type.
				deleteAction(route);
				return false;
			}
		});
	}
	
	/**
	 * Confirming removes the route from the database first. It then clears activeRoute if the
	 * deleted route was the active one, so row 0 stops being treated as the header. Finally it
	 * drops the route from the adapter and refreshes the list.
	 */
	private void deleteAction(final Route route){
		AlertDialog.Builder alertS = new AlertDialog.Builder(this);
		alertS.setTitle(getResources().getString(R.string.route));
		alertS.setMessage(getResources().getString(R.string.alert_sure_del_route));
		
		alertS.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()  
		{  
			public void onClick(DialogInterface dialog, int whichButton)  
			{  
				route.removeFromDb(RoutesSearch2.this);
				
				int id = route.dbId;
				if (id == activeRoute){
					activeRoute = -1;
				}
				adapter.removeItemWithId(id);
				adapter.notifyDataSetChanged();
				dialog.cancel();
			}  
		});  
		alertS.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()  
		{  
			public void onClick(DialogInterface dialog, int whichButton)  
			{  
				dialog.cancel();
			}  
		});  

		alertS.show();
	}
	
	/**
	 * Maps the distance-unit setting to its label; any value other than 1, 2 or 3 gives an empty
	 * label.
	 */
	private String getDistanceLabel(int unit) {
        String s = "";
        switch (unit) {
        case 1:
            s = "Km";
            break;
        case 2:
            s = "NM";
            break;
        case 3:
            s = "mi";
            break;
        }
        return s;
    }
	
	/**
	 * Hands the chosen route id back to the caller under "ID" with result code 5, then closes this
	 * screen.
	 */
	private void switchRoute(int id){
		Intent i = new Intent();
		Bundle bObj = new Bundle();
		bObj.putInt("ID", id);
		i.putExtras(bObj);
		setResult(5, i);
		this.finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Route tmp = (Route)adapter.getItem(position);
		// With active route 7, tapping route 3 asks for confirmation. Tapping route 7 itself, or
		// any row while activeRoute is -1, switches at once.
		if(activeRoute != tmp.dbId && activeRoute != -1){
			switchRouteDialog(tmp.dbId);
		}
		else switchRoute(tmp.dbId);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with request code 5 carry the affected route's id in "routeId". A modified route
		// is rebuilt from the database and replaces its old entry, and a deleted route is removed
		// from the list.
		if (requestCode == 5){
			if (resultCode == RouteDetailsActivity2.ROUTEMODIFIED){
				int id = data.getExtras().getInt("routeId");
				GeoItems item = Utils.buildGenericItemFromId(this, id);
				adapter.substituteItem(item);
				adapter.notifyDataSetChanged();
			}
			if (resultCode == RouteDetailsActivity2.ROUTEDELETED){
				int id = data.getExtras().getInt("routeId");
				adapter.removeItemWithId(id);
				adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	@Override
	protected Vector<GeoItems> getObjects(){
		String projection[] = { 
				"ICON_NAME",
				"SUB_TYPE", 
				"TYPE", 
				"_id", 
				"NAME", 
				"X", 
				"Y",
				"MOD_DATE",
				"EXTENDED_INFOS", 
				"UUID"
		};
		Uri myUri;    
		myUri = Uri.parse("content://it.brinotor.singleAppEurope.GeoItemsContentProvider");
		Vector<GeoItems> v = new Vector<GeoItems>();
		Route route;
		// check query results on cursor
		Cursor cur=null; 
		// Only items of TYPE 2 are fetched. Each cursor row becomes a Route, and the cursor is
		// closed once the list is built.
		String selection = "TYPE=2";
		cur = this.getContentResolver().query(myUri, projection, selection, null, null);  

	    if (cur.moveToFirst()) {          
	    	do {
	    		route = Utils.buildRouteFromCursor(cur, this);
	    		// temporary routes are not listed; the active route goes first
	    		if(!route.temp){
	    			if(route.dbId == activeRoute){
	    				v.add(0, route);
	    			}
	    			else v.add(route);
	    		}
	    	} while(cur.moveToNext());
	    }
	    
	    // An empty list is still returned normally, but pressing the dialog's OK button or
	    // cancelling the dialog finishes the activity.
	    if(v.size() == 0){
	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.search));
	    	alert.setMessage(getResources().getString(R.string.alert_no_res_found));
	    	alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	        		dialog.cancel();
	        		if(activity!=null) activity.finish();
	            }

	        });
	    	alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			});
	    	alert.show();
	    }
	    cur.close();
	    
	    return v;
	}
	
	/**
	 * Reports two view types so that a recycled row view always matches the layout inflated for
	 * its type.
	 */
	private class RouteAdapter extends QuickInfoAdapter{
		private final static int HEADER = 0;
		private final static int OTHER = 1;
		private final static int VIEW_COUNT = 2;
		
		public RouteAdapter(Vector<GeoItems> infos, boolean isFavourite,
				CompoundButton.OnCheckedChangeListener responder, Activity parent) {
			super(infos, isFavourite, responder, parent);
		}
		
		@Override
	    public int getViewTypeCount() {   
	       return VIEW_COUNT;          
	    }
		
		@Override
	    public int getItemViewType(int position) { 
	    	int ret = OTHER;
	    	// Position 0 is the header only while an active route is set. This relies on
	    	// getObjects having placed that route first.
	    	if (activeRoute != -1 && position == 0){
	    		ret = HEADER;
	    	}
	       return ret;       
	    }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			// The header (the active route) has the rows' fields under its title and is bound
			// as they are.
			if(convertView == null) {
				switch(type)
				{
					case HEADER:
						convertView=LayoutInflater.from(RoutesSearch2.this).inflate(R.layout.route_search_headerview, null);
						break;
				default:
					convertView = LayoutInflater.from(RoutesSearch2.this).inflate(R.layout.route_search_item, null);
					break;
				}
			}
			Object item = this.getItem(position);	      
			{
				Route route = (Route)item;
				TextView tv = (TextView) convertView.findViewById(R.id.routeName);
	      		 
	      		tv.setText(route.getName());
	      		
	      		long moddate = route.getModDate();
	      		// The stored modification time is in seconds and Date expects milliseconds, so
	      		// 86400 becomes 86,400,000.
	      		moddate *= 1000L;
	      		Date date = new Date(moddate);
	      		String routeDate = dateFormat.format(date);
	      		
	      		tv = (TextView) convertView.findViewById(R.id.routeDate);
	      		tv.setText(routeDate);
	      		
	      		float distance = (float) route.calculateTotDistance();
	      		// The raw total is converted to the configured unit before formatting, and the
	      		// travel time is derived from that converted value. nf keeps at most two decimals,
	      		// so 12.346 shows as 12.35 in an English locale.
	      		distance = Utils.getDistance(settings.distanceUnits,distance);
	      		String distanceString = "";

					distanceString = nf.format(distance);
					String timeString = getTimeString(distance);

					tv = (TextView) convertView.findViewById(R.id.routeDistance);
					String newDistanceString = distanceString + " " + getDistanceLabel(settings.distanceUnits);
					tv.setText(newDistanceString);

					tv = (TextView) convertView.findViewById(R.id.routeTime);
					tv.setText(timeString);
			}
			return convertView;
		}
	}
	
}
