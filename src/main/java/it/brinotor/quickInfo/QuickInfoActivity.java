/*
 * Shows a list of what lies at a tapped map point and opens the matching screen for the row the
 * user picks. onCreate reads the launch extras, builds rows from a list of item ids, from
 * '|'-separated records and from any attached articles, and hands them to a QuickInfoAdapter
 * between a coordinate header and an optional user-content footer. onListItemClick picks the next
 * screen by the row's exact class. onActivityResult either updates rows in place or sets a result
 * for this screen's caller and finishes. The account request thread runs only between onResume and
 * onPause, and the store service binding is released in onDestroy.
 */
package it.brinotor.quickInfo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.nativelib.NavManager;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.common.ArticleItem;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.map.ArticleInfo;
import it.brinotor.newsstand.reader.NewsreaderActivity;
import it.brinotor.newsstand.store.ArticleDetailsActivity;
import it.brinotor.newsstand.store.StoreService;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.quickInfo.ugc.UgcPreferences;

import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.osm.R;

/* Lists the quick info items, user items and articles found at the tapped map point */
public class QuickInfoActivity extends ListActivity implements View.OnCreateContextMenuListener{
	/**
	 * Text of the tapped point as built by Utils.LatLongRep; the header shows its first two
	 * entries, so that call must return at least two.
	 */
	private Vector<String> llS; 
    /**
     * Request codes for started screens. ADDMARKERACTION and 4 are also result codes that the
     * detail screen sends back.
     */
    public final static int ADDMARKERACTION = 1;
    public final static int SETDISTANCEACTION = 2;
    public final static int DETAILEDINFO = 3;
    public final static int PHOTO = 4;
    public final static int ROUTE = 5;
    public final static int TRACK = 6;
    /**
     * Request code for the article details screen; its result code 12 is passed on to this
     * screen's caller.
     */
    public final static int ARTICLE = 139120830;
    /**
     * Reply intent for this screen's caller, rebuilt each time a marker result is forwarded.
     */
    private Intent result;
    private final String TAG = "QUICKINFOACTIVITY";
    
    /**
     * Bundle reused to carry MarkerId in forwarded results; click handlers use their own local
     * bundles of the same name.
     */
    private Bundle qiBundle;
    /**
     * Scale string from the launch extras; it is only forwarded to the detail screen.
     */
    private String scale="";
    /**
     * Launch extras, kept so that later code can reread XCoord and YCoord.
     */
    private Bundle b; 
    /**
     * Marker id from the last photo-removed result, which is written here and then read back
     * through this.id.
     */
    int id;
    /**
     * Account helper whose request thread is started in onResume and stopped in onPause. Both its
     * result listener and its dialogs decide whether the user-content preferences can open.
     */
    public AccountRequests accountRequests = null;
    
	/**
	 * Fixes portrait mode and builds the list from the launch extras. The "QuickInfo" extra
	 * becomes the '|'-separated record string and the "OverInfo" extra becomes the '|'-separated
	 * id string given to info(). Header and footer are added before the adapter is set.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
          
        // setting orientation for this activity to portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        /* initialize values for x, y coordinates of the designed area,
         * brinotor qis, user poi, articles and scale 
         */
        b = getIntent().getExtras();
        
    	String QuickInfo;
        String OverInfo;
        Object[] articles;
                
        OverInfo = b.getString("QuickInfo");
        QuickInfo = b.getString("OverInfo");
       	
        // Each non-null entry must be an ArticleInfo; article rows are appended after the id rows
        // and record rows.
        articles = (Object[])b.getSerializable("articles");
        
        Vector<GeoItems> items = info( OverInfo, QuickInfo );
        
    	if( articles != null ) {
    		for (Object object : articles) {
				if(object!=null)
	    			items.add(new ArticleItem((ArticleInfo)object));
			}
    	}
    	
    	//creating a header view, it will be part of the list view
    	getListView().addHeaderView(getHeaderView());
    	// The footer is the last list position, count + 1, which onListItemClick uses to recognise
    	// it; when the setting is off, no position matches.
    	if(shouldShowUGC()) 
    		getListView().addFooterView(getFooterView());
    	
    	//the adapter for quick information list
        adapter = new QuickInfoAdapter(items, false, null, this);
        setListAdapter(adapter);
        //disabling the filtering capability of the list
        getListView().setTextFilterEnabled(false);
		// Set only after the header is built, which is why getHeaderView reads the coordinates
		// from b directly.
		x=b.getInt("XCoord");
        y=b.getInt("YCoord");
        scale=b.getString("scale");
        
        // This first listener only logs; a footer click replaces it with one that can open the
        // preferences.
        accountRequests = new AccountRequests(this, "QuickInfoActivity");
        accountRequests.setResultListener(new AccountRequests.LoginResultListenerInterface() {
            public void getLoginResult(int loginResult) {
            	Log.i(TAG, "QuickInfoActivity getLoginResult "+loginResult);
            }
        });
    }
	
	/**
	 * Starts the account request thread each time the screen comes to the front; onPause stops it
	 * again.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Log.i(TAG, "onResume: accountrequests == null: " + (accountRequests == null));
		if (accountRequests != null)
			accountRequests.startRequestsThread();				
	}
	/**
	 * At most one store binding is held at a time. A new article click unbinds the previous one
	 * before binding again.
	 */
	private ServiceConnection storeServiceConnection;
	/**
	 * Releases the store binding if an article was ever clicked. The account helper is dropped
	 * after super so that a later onResume cannot restart it.
	 */
	@Override
	public void onDestroy() {
		if(storeServiceConnection != null)
			unbindService(storeServiceConnection);
		super.onDestroy();
		accountRequests = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (accountRequests != null)
			accountRequests.stopRequestsThread();
	}
    
	/**
	 * Missing preference counts as on, so the footer shows by default.
	 */
	private boolean shouldShowUGC() {
		SharedPreferences mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", MODE_PRIVATE);
		return mPreferences.getBoolean("UGC_ON", true);
	}
	 
	/**
	 * Tapped point in map units, sent to the user-content preferences and returned with the
	 * GPS-distance result.
	 */
	private int x,y;
	@Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }

    /**
     * Converts the tapped point to latitude and longitude and shows the first two strings of its
     * text as two centred lines above the rows.
     */
    private View getHeaderView() {
		//getting the point in LatLong equivalent of the tap on the screen
		Point pos = new Point(b.getInt("XCoord"), b.getInt("YCoord"));
		Location latlon = NavManager.mMtoLatLong(pos);
		llS = Utils.LatLongRep(latlon) ;
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView upTxtV = new TextView(this);
		upTxtV.setText(llS.elementAt(0));
		TextView downTxtV = new TextView(this);
		downTxtV.setText(llS.elementAt(1));
		upTxtV.setTextSize(20);
		downTxtV.setTextSize(20);
		upTxtV.setGravity(Gravity.CENTER);
		downTxtV.setGravity(Gravity.CENTER);
		layout.addView(upTxtV);
		layout.addView(downTxtV);
		
		return layout;
	}
    
    /**
     * Builds a row of label, stretching spacer and ">" arrow. Because a LinearLayout is horizontal
     * by default, the spacer's weight takes the spare width and pushes the arrow to the right
     * edge.
     */
    private View getFooterView() {
    	LinearLayout layout = new LinearLayout(this);
		TextView txt = new TextView(this);
		TextView space = new TextView(this);
		
		TextView arr = new TextView(this);
		arr.setText(">");
		arr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		arr.setPadding(0, 20, 10, 20);
		txt.setText(getResources().getString(R.string.ugci_prefes)); 
		txt.setTextSize(20);
		txt.setPadding(75, 20, 6, 20);
		// Caps the label at 300 dp converted to pixels, e.g. 600 px at density 2.0.
		float scale = getResources().getDisplayMetrics().density;
		txt.setMaxWidth((int) (300 * scale));
		
		txt.setGravity(Gravity.CENTER_VERTICAL);
		space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9f));
		layout.addView(txt);
		layout.addView(space);
		layout.addView(arr);
		return layout;
    }
    /**
     * Positions count the header as 0, the rows as 1 to getCount() and the footer as getCount() +
     * 1. A footer click runs the account checks, and any other row opens the screen for its class.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Footer click: the user-content preferences open only for a registered user with a
    	// confirmed email and a non-empty nickname.
    	if(position == adapter.getCount()+1) {
    		final Intent i = new Intent(this, UgcPreferences.class);
    		Bundle extras = new Bundle();
    		extras.putInt("XCoord", x);
    		extras.putInt("YCoord", y);
    		i.putExtras(extras);
    		
    		// Handles a later login result, such as the one from doLoginSync below. Success with a
    		// confirmed email and a nickname posts the start through a Handler, and a confirmed
    		// email with an empty nickname opens the update dialog.
    		accountRequests.setResultListener(new AccountRequests.LoginResultListenerInterface() {
				
				public void getLoginResult(int loginResult) {
					Log.e(TAG, " "+loginResult);
					if (loginResult == 0) {
						if( AccountConstants.getEmailConfirmed() && !AccountConstants.getNickname().equals("")){	
							//the nickname is set, proceed with the UGC preferences
							new Handler().post(new Runnable(){
								public void run()
								{
									startActivityForResult(i, 263430); 
								}
							});
						}
					}else {
						if(AccountConstants.getEmailConfirmed() && AccountConstants.getNickname() != null && AccountConstants.getNickname().equals("")) {
							accountRequests.showUpdateDialog(AccountConstants.getId());
							return;
						}
					}
				}
			});
    		Log.i(TAG, "nickname: " + AccountConstants.getNickname());
    		
			// Checked at once with the current account state; the listener above covers answers
			// that arrive later.
			if(AccountRequests.isUserRegistered()){
				
				if( AccountConstants.getEmailConfirmed() && !AccountConstants.getNickname().equals("")){	
					startActivityForResult(i, 263430); 
				}else {
					if(AccountConstants.getEmailConfirmed() && AccountConstants.getNickname() != null && AccountConstants.getNickname().equals("")) {
						accountRequests.showUpdateDialog(AccountConstants.getId());
					}else { //when the email is not verified yet
						// An unconfirmed email triggers a fresh login, and its outcome reaches the
						// listener set above.
						accountRequests.doLoginSync(AccountConstants.getUsername(), AccountConstants.getPassword(), true);
					}
				}
			} else  {
				// An unregistered user is offered the account dialog instead.
				accountRequests.showBrinotorAccountDialog();
			}
    	}
		// Views that are exactly LinearLayout, like the header and footer built here, are not
		// treated as item rows.
		if(!v.getClass().equals(LinearLayout.class)){
			Log.i(TAG, "CLICKED ON "+((GeoItems)getListView().getItemAtPosition(position)).getName());
			final GeoItems tmp = (GeoItems) getListView().getItemAtPosition(position);
			// Exact class comparison, so a subclass of GeoIcon matches none of these branches.
			if (tmp.getClass().equals(GeoIcon.class)){
				// The distance entry returns result 4 with the tapped point when location is
				// enabled. Otherwise it shows an alert, and any exception is dropped.
				if (tmp.getName().equals(getResources().getString(R.string.dist_from_gps))){
	    			try{
		    			if(NLocationManager.getInstance().isEnabled()) {
		    				Intent i = new Intent();
		    				Bundle b = new Bundle();
		    				b.putInt("X", x);
		    				b.putInt("Y", y);
		    				i.putExtras(b);
		    				setResult(4,i);
		    				finish();
		    			} else {
		    				final AlertDialog di = Utils.buildErrorForMessage(this, getResources().getString(R.string.alert_gps_not_enabled), getResources().getString(R.string.alert_gps_sett_ll_use));
		    				di.setButton(getResources().getString(R.string.ok), new AlertDialog.OnClickListener() {	
			    				public void onClick(DialogInterface arg0, int arg1) 
			    				{
			    					di.dismiss();
			    				}
		    				});
		    				di.show();
		    			}
	    			} catch (Exception e){}
				}
				else if(tmp.getClass().equals(GeoIcon.class)) {
		        	Log.i(TAG, " add marker act");
		        	// Any other GeoIcon opens the marker editor with its database id and the
		        	// tapped point.
		        	Intent i = new Intent(this, AddMarkerActivity.class);
		        	Bundle qiBundle = new Bundle();
		            qiBundle.putInt("dbId", tmp.dbId);
		            qiBundle.putInt("XCoord", b.getInt("XCoord"));
		            qiBundle.putInt("YCoord", b.getInt("YCoord"));
		            i.putExtras(qiBundle);
		        	startActivityForResult(i, ADDMARKERACTION);
	        	}
			} else if (tmp.getClass().equals(NavItem.class)){
				NavItem nav = (NavItem)tmp;
				Log.i(TAG, " "+tmp.getName()+" id "+tmp.getCategory());
				Intent i = new Intent(this, QuickInfoDetails.class);
				Bundle qiBundle = new Bundle();

				// One detail string is fetched synchronously per URL, so the list is empty when
				// the item has no URLs; the loop's x shadows the field.
				String[] detInfos = new String[nav.getUrls().size()];
				
				SharedPreferences mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", MODE_PRIVATE);
				boolean ugcOn = mPreferences.getBoolean("UGC_ON", true);
				
				for (int x = 0; x < detInfos.length; x++) {
					Log.i(TAG, "url: " + nav.getUrls().elementAt(x));
					detInfos[x] = NavManager.getInstance().syncGetDetailedInfoForUrl(nav.getUrls().elementAt(x), nav.getName(), nav.geoPoint.x, nav.geoPoint.y,ugcOn);
				}
				
				for (String string : detInfos) {
					Log.i(TAG, " " + string);
				}
				
				// An "error" reply for the first URL, in any case, opens nothing; an empty array
				// skips this test and still opens the details.
				if (detInfos != null && detInfos.length > 0 && detInfos[0].equalsIgnoreCase("error")) {
					Log.i(TAG, "No data");
				} else {
					//assume only one url of detail info
					if( !nav.getUrls().isEmpty() )
						qiBundle.putString("url", nav.getUrls().elementAt(0));
					else
						qiBundle.putString("url", "");
                    qiBundle.putStringArray("detInfos", detInfos);
                    // The list position is sent so that the DETAILEDINFO result can look the same
                    // row up again.
                    qiBundle.putInt("Position", position);
                    Location loc = NavManager.mMtoLatLong(nav.geoPoint);
                    qiBundle.putDouble("lat", loc.getLatitude());
                    qiBundle.putDouble("lon", loc.getLongitude());
                    qiBundle.putInt("x", nav.getX());
                    qiBundle.putInt("y", nav.getY());
                    qiBundle.putString("scale", scale);
                    qiBundle.putInt("qiIndex", nav.getQIIndex());
                    qiBundle.putInt("subtype",nav.getSubType());
                    qiBundle.putInt("categoryId", nav.getCategoryId());
                    // Icon ids of 0 or less fall back to the nil icon.
                    if (nav.getIconId() > 0)
                    	qiBundle.putInt("iconId", nav.getIconId());
                    else
                    	qiBundle.putInt("iconId", R.drawable.nil_icon);
                    qiBundle.putString("name", nav.getName());
                    
                    i.putExtras(qiBundle);
                    startActivityForResult(i, DETAILEDINFO);
				}
			} else if(tmp.getClass().equals(GeoPhoto.class)) {
				
				// Photos open with their own coordinates, not the tapped point.
				Intent i = new Intent(this, PhotoActivity.class);
				Bundle qiBundle = new Bundle();
	            qiBundle.putInt("dbId", tmp.dbId);
	            qiBundle.putInt("XCoord", tmp.getX());
	            qiBundle.putInt("YCoord", tmp.getY());
	            qiBundle.putString("path", ((GeoPhoto) tmp).getPhotoPath());
	            qiBundle.putString("Name", ((GeoPhoto) tmp).getName());
	            qiBundle.putString("descr", ((GeoPhoto) tmp).getDescr());
	            qiBundle.putString("Date", ((GeoPhoto) tmp).getDate());
	            i.putExtras(qiBundle);
				startActivityForResult(i,PHOTO);
			} else if(tmp.getClass().equals(Route.class)) {
				Intent i = new Intent(this, RouteDetailsActivity2.class);
				Bundle qiBundle = new Bundle();
	            qiBundle.putInt("dbId", tmp.dbId);
	            i.putExtras(qiBundle);
				startActivityForResult(i,ROUTE);
			} else if(tmp.getClass().equals(TrackItem.class)) {
				Intent i = new Intent(this, TrackDetailsActivity.class);
				Bundle qiBundle = new Bundle();
	            qiBundle.putInt("dbId", tmp.dbId);
	            i.putExtras(qiBundle);
				startActivityForResult(i,TRACK);
			} else if (tmp.getClass().equals(ArticleItem.class)) {
				// Article rows go through the store service, bound fresh for each click.
				Intent intent = new Intent(this, StoreService.class);
				final ArticleItem item =(ArticleItem)tmp;
				if(storeServiceConnection != null)
					unbindService(storeServiceConnection);
				storeServiceConnection = new ServiceConnection(){

					public void onServiceConnected(ComponentName name,
							IBinder service) {
						StoreService storeService = ((StoreService.StoreServiceBinder)service).getService();
						boolean isDownloaded = storeService.isArticleDownloaded(item.getArticleId());
						// A downloaded article opens in the reader without expecting a result;
						// otherwise the details screen opens with the ARTICLE request code.
						if(isDownloaded){
							StoreService.LibraryEntry entry = storeService.getArticleById(item.getArticleId());
							Intent intent = new Intent(QuickInfoActivity.this, NewsreaderActivity.class);
							intent.putExtra("ID",entry.id);
							intent.putExtra("magazine",entry.magazine);
							startActivity(intent);
						}
						else{
							Intent i = new Intent(QuickInfoActivity.this, ArticleDetailsActivity.class);
							i.putExtra("articleId",item.getArticleId());
							startActivityForResult(i, ARTICLE);
						}
					}

					public void onServiceDisconnected(ComponentName name) {
					}
				};
				// BIND_AUTO_CREATE starts the service if needed; the choice is made in
				// onServiceConnected once the binder arrives.
				bindService(intent, storeServiceConnection, Context.BIND_AUTO_CREATE );
			}
			
		}

    }
    
    /**
     * Result codes are checked first whatever the request code, so a code listed there always ends
     * this screen. Only the remaining codes reach the request-specific handling below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG, "deBUg code  "+resultCode+" reuqest "+requestCode);
    	// These result codes end this screen and pass the code on, with data. 66051 finishes
    	// without setting a result, and RESULT_UGC_CHANGED and RESULT_UGC_REPORTED are passed on
    	// without data.
    	if(resultCode == 43) {
    		setResult(43, data);
    		finish();
    	} else if(resultCode == 44) {
    		setResult(44, data);
    		finish();
    	} else if(resultCode == 45) {
    		setResult(45, data);
    		finish();
    	} else if(resultCode == 66051) {
    		finish();
    	} else if(resultCode == 42) {
    		setResult(42, data);
    		finish();
    	} else if(resultCode == UgcPreferences.RESULT_UGC_ADDED) {
    		setResult(UgcPreferences.RESULT_UGC_ADDED, data);
    		finish();
    	} else if(resultCode == UgcPreferences.RESULT_UGC_MOVE) {
    		setResult(UgcPreferences.RESULT_UGC_MOVE, data);
    		finish();
    	} else if(resultCode == UgcPreferences.RESULT_UGC_CHANGED) {
    		setResult(UgcPreferences.RESULT_UGC_CHANGED);
    		finish();
    	} else if(resultCode == UgcPreferences.RESULT_UGC_REPORTED) {
    		setResult(UgcPreferences.RESULT_UGC_REPORTED);
    		finish();
    	} else {
		    // A route rename with routeId above 0 reloads that row from the database; BACKTOMAP
		    // returns RESULT_OK to the caller.
		    if (requestCode == ROUTE){
		    	// RouteDetailsActivity2 answers ROUTEMODIFIED (routeId -1: name unchanged) or BACKTOMAP.
		    	if(resultCode == RouteDetailsActivity2.ROUTEMODIFIED && data.getExtras().getInt("routeId") > 0){
		    		int id = data.getExtras().getInt("routeId");
		    		GeoItems i = Utils.buildGenericItemFromId(this, id);
		    		adapter.substituteItem(i);
		    		adapter.notifyDataSetChanged();
		    	}
		    	if(resultCode == RouteDetailsActivity2.BACKTOMAP) {
		    		setResult(RESULT_OK);
		    		finish();
		    	}
		    }
		    
		    // Track screen: 1 reloads the row named by markerId, and 2 returns RESULT_OK to the
		    // caller.
		    if (requestCode == TRACK){
		    	if(resultCode == 1){
		    		int id = data.getExtras().getInt("markerId");
		    		GeoItems i = Utils.buildGenericItemFromId(this, id);
		    		adapter.substituteItem(i);
		    		adapter.notifyDataSetChanged();
		    	}
		    	if(resultCode == 2) {
		    		setResult(RESULT_OK);
		    		finish();
		    	}
		    }
		    
	        // Result codes 20 and 21 below are tested for every request code except
	        // ADDMARKERACTION, ahead of the DETAILEDINFO and ARTICLE checks.
	        if(requestCode == ADDMARKERACTION){
	            if (resultCode == AddMarkerActivity.RESULT_MAP){
	            	finish();
	            }
		        else if(resultCode > 0){
		        	// A positive code is the new marker id: a result of 57 becomes result 1 with
		        	// MarkerId 57 for the caller.
		        	result = new Intent();
		        	qiBundle = new Bundle();
		        	qiBundle.putInt("MarkerId", resultCode);
		        	result.putExtras(qiBundle);
		        	setResult(1,result);
		        	finish();
		        } 
	            // -1 reloads the edited marker in place and keeps this screen open.
	            if(resultCode == -1){
	            	int id = data.getExtras().getInt("markerId");
	            	GeoIcon i = Utils.buildGeoIconFromId(this, id);
	            	adapter.substituteItem(i);
	            	adapter.notifyDataSetChanged();
	            } 
	            // -2 removes the marker's row and forwards -2 with its id.
	            if(resultCode == -2){
	            	result = new Intent();
	            	
	            	int id = data.getExtras().getInt("markerId");
		        	adapter.removeItemWithId(id);
		        	adapter.notifyDataSetChanged();
		        	qiBundle = new Bundle();
		        	qiBundle.putInt("MarkerId", id);
		        	result.putExtras(qiBundle);
	            	setResult(-2,result);
	            	finish();
	            } 
	            } else if (resultCode == 20){//photo removed
		        	// Photo removed: the row is dropped and result 20 is forwarded with the marker
		        	// id.
		        	result = new Intent();
		        	id = data.getExtras().getInt("markerId");
		        	adapter.removeItemWithId(this.id);
		        	adapter.notifyDataSetChanged();
		        	qiBundle = new Bundle();
		        	qiBundle.putInt("MarkerId", this.id);
		        	result.putExtras(qiBundle);
	            	setResult(20,result);
	            	finish();
	            } else if (resultCode == 21){
		        	// Photo edited: the row is rebuilt from the database and the screen stays
		        	// open.
		        	id = data.getExtras().getInt("markerId");
		        	GeoPhoto i = (GeoPhoto)Utils.buildGeoIconFromId(this, id);
		        	adapter.substituteItem(i);
		        	adapter.notifyDataSetChanged();
	            } 
		    	 else if(requestCode == DETAILEDINFO){
		    		 // The row is found by the list position sent with the request. Code 1 saves
		    		 // that item to the database, 4 returns its own coordinates, and other
		    		 // positive codes are ignored.
		    		 if(resultCode > 0){
		    			 int position = data.getExtras().getInt("Position");
		    			 GeoItems tmp = (GeoItems)getListView().getItemAtPosition(position);
		    			 switch(resultCode) {
		    			 	case ADDMARKERACTION:
		    			 		tmp.commitOnDb(this);
		    			 		break;
		    			 	case 4:
		    			 		Intent i = new Intent();
		    			 		Bundle b = new Bundle();
		    			 		b.putInt("X", tmp.getX());
		    			 		b.putInt("Y", tmp.getY());
		    			 		i.putExtras(b);
		    			 		setResult(4, i);
		    			 		finish();
		    			 		break;
		    			 }    			 	
		    		 }
		    	 }
		    	 else if(requestCode == ARTICLE){
		    		 if(resultCode == 12){
		    			 setResult(resultCode);
		    			 finish();
		    		 }		    		 
		    	}
    	}
	}
    
    
    private QuickInfoAdapter adapter;
    
    /**
     * Builds rows from a '|'-separated list of database ids, then from '|'-separated records whose
     * fields are '^'-separated. Either string may be empty, which gives no rows for it.
     */
    private Vector<GeoItems> info(String res, String interestingPois) {
    	// The first argument is the record string and the second the id string, which is read
    	// first.
    	StringTokenizer mt = new StringTokenizer(interestingPois, "|");
    	StringTokenizer t = new StringTokenizer(res, "|"); 
    	
    	Vector<GeoItems> ret = new Vector<GeoItems>(mt.countTokens() + t.countTokens() + 1);

    	// Each id token must be an integer, or parseInt throws. Ids of 0 or less and ids with no
    	// stored item add nothing.
    	while (mt.hasMoreElements()) {
    		//transform the the string element to integer
    		int id = Integer.parseInt(mt.nextToken());
    		if (id > 0) {
    			GeoItems item = Utils.buildGenericItemFromId(this, id);
    			if (item != null) {
    				ret.add(item);
    			}
    		}
    	}
    	
    	int idx = 0;
    	int qiIndex = 0;
    	while (t.hasMoreElements()) {
    		//expected value: first token is a name of the element
    		//second: flag- more than one
    		//third: x coord integer
    		//fourth: y coord integer
    		//fifth: category id integer
    		//sixth: category name 
    		//seventh: category url (if any) String
    		String el = t.nextToken();
    		// StringTokenizer skips empty fields, so later fields shift left: "Buoy^X^^12^5" gives
    		// x=12, y=5 and no category id.
    		StringTokenizer element = new StringTokenizer(el, "^");
    		String name = element.nextToken();
    		boolean alreadyIn = false;
    		boolean hasMore = false;
    		
            // The second field equal to "MD" sets hasMore; any other value leaves it false.
            if ( element.hasMoreTokens() ) {
            	hasMore = (element.nextToken().equals("MD"));
            }

            // Missing trailing fields keep these defaults: -1 for numbers, "" for text.
            int x = -1;
            int y = -1;
            int catId = -1;
            String cat = "";
            String url = "";
            if(element.hasMoreTokens())
            	x = Integer.parseInt(element.nextToken());
            if(element.hasMoreTokens())
            	y = Integer.parseInt(element.nextToken());
            if(element.hasMoreTokens())
            	catId = Integer.parseInt(element.nextToken());
            if(element.hasMoreTokens())
            	cat = element.nextToken();
            if(element.hasMoreTokens())
            	url = element.nextToken();
            Log.i(TAG, "URL " + url);
            
            //getting the appropriate icon ID
            Utils.findIconIdForCat(catId, cat, Utils.getCodeFromURL(url));
            String sss;
            
        	Log.i(TAG, "QuickInfo index: " + qiIndex);
        	int iconId = Utils.findIconIdForCat(catId, cat, Utils.getCodeFromURL(url));
        	
        	boolean editable = false;
        	// Records with a URL ask NavManager synchronously for their metainfo. A missing
        	// isEditable or a JSON error counts as not editable.
        	if (!url.equals("")) {
        		try {
        			JSONObject obj = new JSONObject(NavManager.syncUgcGetMetainfoForURL(url));
        			editable = obj.optBoolean("isEditable", false);
        		} catch (JSONException e) {
        			Log.i(TAG, "JSONException: "+e.getMessage());
        		}
        	}
        	
    		// Only non-editable records are merged by name. Each same-named NavItem already in ret
    		// gets the url added, and the record itself is not added.
    		// Editable records always become separate rows.
    		if (!editable) {
    			for(int i= 0; i<ret.size(); i++) {
            		sss = ret.elementAt(i).getName();
            		sss.equals(name);
            		// Adds the URL to every NavItem of the same name already in the list,
            		// including those added from ids.
            		if(ret.elementAt(i) instanceof NavItem && ret.elementAt(i).getName().equals(name)) { 
            			if( !url.equals("") ) {
            				((NavItem)ret.elementAt(i)).addURL(url);
            			}
            			alreadyIn = true;
            		}
            	}
    		}
    		
    		//if it is not already in, add to list
    		if(alreadyIn == false ){
    			// Both branches build the same NavItem, so hasMore does not change the row.
    			if (hasMore){
    				NavItem item = new NavItem(x, y, -1, name, cat, catId, url, iconId);
    				item.setQIIndex(qiIndex);
    				ret.add(item);
    			} else {
    				NavItem item = new NavItem(x, y, -1, name, cat, catId, url, iconId);
    				item.setQIIndex(qiIndex);
    				ret.add(item);
    			}   		
    		}
    		idx++;
    		// qiIndex counts every record, merged ones included: records A, A, B give rows A with
    		// index 0 and B with index 2.
    		qiIndex++;
    	}
    	return ret;
    }
}
