/*
 * Builds a menu screen of rows, each tagged with an integer ID, and routes every tap through
 * onClick to handleMenuEntry, which opens another screen, starts the download flow or closes with
 * a result for the caller. A footer holds the download-map button plus Brinotor+ and update-all
 * buttons, whose visibility depends on in-app products of type npl2 and on whether the launching
 * intent reported a download in progress. While a download is active, a tile-manager listener
 * switches the footer back once installation finishes or an error arrives. A connection notifier,
 * registered only between onResume and onPause, restyles the download button as the network comes
 * and goes. Results from child screens become this screen's own result, and the menu then
 * finishes.
 */
package it.brinotor.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.infos.InfoActivity;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;

/**
 * Implements OnClickListener so the title bar's map button and every generated row share the
 * single onClick below.
 */
public class MenuActivity extends TranslucentActivity implements View.OnClickListener {
	
    private static final String TAG = "MenuActivity";
    /**
     * Row IDs are stored as view tags and dispatched in handleMenuEntry. WEATHER_ID also serves as
     * the request code for the weather screen.
     */
    public static final int NEWSSTAND_ID = 1000;
    public static final int WEATHER_ID = 1001;
    public static final int SHOP_ID = 1002;
    public static final int ARCHIVE_ID = 1003;
    public static final int SETTINGS_ID = 1004;
    public static final int HELP_ID = 1005;
    public static final int DOWNLOAD_ID = 1006;
    public static final int FEEDBACK_ID = 1007;
    public static final int MAP_OPTIONS_ID = 1009;

    /**
     * True while a chart download runs. It is read from the SETTINGS_DOWNLOAD_ACTIVE extra and
     * cleared through updateDownloadButtons when the tile manager reports an end or an error.
     */
    private boolean downloadActive;

    private TextView downloadButton;
    private View downloadInProgressBanner;
    private ConnectionNotifier notifier;
    private NavTileManager tileManager;
    private Button updateAllButton;
    private Button brinotorPlusButton;
    private Point screenCenter;
    private NavTileManagerListener tileManagerListener;
    private SharedPreferences mPreferences;
    /**
     * Set by createDownloadEntry when the footer button is relabelled to buy a chart, so
     * DOWNLOAD_ID opens the chart catalogue instead of starting a download.
     */
    private boolean mDownloadButtonIsBuyChart = false;    
    /**
     * Read from the s57available extra. It hides the map options row and is passed on to the
     * settings screen.
     */
    private boolean mIs57AvailableFlag = false;
    /**
     * Created lazily by getSonarChartsHandler, so it stays null unless Brinotor+ or update-all was
     * tapped.
     */
    private ChartSelectorHandler mSonarChartsHandler;
    
    /**
     * Count of purchasable npl2 products. A value of zero or less hides the Brinotor+ button.
     */
    private int navPlusPurchasable =0;
    private boolean isAtLeastOneNavPlusPurchased = false;
    
    protected void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_layout);
	
		// The handler may be null, in which case no title or map button is set.
		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if (handler != null) {
			handler.setTitle(getString(R.string.menum));
			handler.setLeftButton(R.string.map, this);
			handler.closeHandler();			
		} 
		
		// Rows appear on screen in the order of these addView calls.
		LinearLayout entries = (LinearLayout)findViewById(R.id.menuEntriesList);		
		entries.addView(createMenuEntry(R.string.newsstandmenu, R.drawable.newsstand_icn, NEWSSTAND_ID));

		entries.addView(createMenuEntry(R.string.weathermenu, R.drawable.weather_icn, WEATHER_ID));


		entries.addView(createMenuEntry(R.string.shopmenu, R.drawable.menu_icon_shop, SHOP_ID));

		entries.addView(createMenuEntry(R.string.archivemenu, R.drawable.archive_icn, ARCHIVE_ID));
		
        Bundle extras = getIntent().getExtras();
        // Extras are null when the screen is launched without them; the false default keeps the
        // map options row visible.
        mIs57AvailableFlag  = (extras == null) ? false : extras.getBoolean("s57available", false);

		// The map options row is left out only when the selected map is in S-57 mode and the
		// caller also reported S-57 as available.
		if(!(SettingsData.getInstance(this).selectedMap.isS57Mode() && mIs57AvailableFlag)){
			entries.addView(createMenuEntry(R.string.map_options, R.drawable.menu_icon_map_options, MAP_OPTIONS_ID));
		}				
		
		
		entries.addView(createMenuEntry(R.string.settings, R.drawable.settings_icn, SETTINGS_ID));
		entries.addView(createMenuEntry(R.string.submit_feedback, R.drawable.user_feedback_icn, FEEDBACK_ID));
		entries.addView(createMenuEntry(R.string.help, R.drawable.help_icn, HELP_ID));

		mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", MODE_PRIVATE);
		mPreferences.getBoolean("show_download_button_SP", false);


			// The footer must be built after mIs57AvailableFlag is read, because
			// createDownloadEntry uses that flag to choose the button label.
			LinearLayout footer = (LinearLayout)findViewById(R.id.menuFooterList);		
			View downloadView = createDownloadEntry(DOWNLOAD_ID);
			footer.addView(downloadView);
			
			// These views belong to the footer entry, so they can be found only after
			// footer.addView has attached it.
			this.downloadButton = (TextView) findViewById(R.id.downloadMapButton);
			this.brinotorPlusButton = (Button)findViewById(R.id.getNavPlusButton);
			this.updateAllButton  = (Button)findViewById(R.id.getUpdateAllButton);
			this.downloadInProgressBanner = findViewById(R.id.downloadInProgressBanner);
			
			InAppProductsManager iapManager = InAppProductsManager.getInstance();		
			// Example: with 2 purchasable products and one bought, update-all is shown. With 2
			// purchasable and none bought, Brinotor+ is shown instead.
			navPlusPurchasable=iapManager.getPurchasableProductsCountForType("npl2");		
		    if ( (navPlusPurchasable > 0) && (iapManager.isAtLeastOneProductPurchasedForType("npl2")) )   {
		    	isAtLeastOneNavPlusPurchased = true;
		    }	    
		    
	        
			

	        // The listener is registered only while a download is active. onDestroy removes it
	        // again.
	        downloadActive = (extras == null) ? false : extras.getBoolean("SETTINGS_DOWNLOAD_ACTIVE", false);
			if(downloadActive){
				tileManager = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
				tileManagerListener = new MenuTileManagerListener();
				tileManager.addListener(tileManagerListener);
			}
			
			// This must run after the button fields above are assigned, because it writes their
			// visibility.
			updateDownloadButtons(downloadActive);

	       	 	
	        boolean connection = ConnectionBroadcastReceiver.isConnectionEnabled(this);
	        // The button is only restyled here, not disabled. Taps still reach handleMenuEntry,
	        // which checks connection and busy state again.
	        if (!connection || BrinotorApplication.getNavBasemapsDownloader().isModuleBusy()){

	        	Drawable fakebackground= getResources().getDrawable(R.drawable.fake_disabled_button);
	        	downloadButton.setTextColor(Color.parseColor("#80FFFFFF"));
	        	downloadButton.setBackgroundDrawable(fakebackground);
	        }

	        // Created here but registered with the receiver only in onResume.
	        notifier = new ConnectionNotifier(downloadButton);
	        
			// Screen centre passed by the caller, forwarded later to the manual update check.
			this.screenCenter = new Point();
			Intent menuIntent = getIntent();			
			this.screenCenter.x = menuIntent.getIntExtra("centerX", 0);
			this.screenCenter.y = menuIntent.getIntExtra("centerY", 0);			
	}
    
	/**
	 * With a download in progress, only the banner is shown. Otherwise the update-all button is
	 * shown only when npl2 products exist and at least one is bought; Get Brinotor+ when they exist
	 * and none is bought.
	 */
	private void updateDownloadButtons(boolean downloadActive) {
		// Stored so later clicks see the current state. The tile-manager listener calls this with
		// false to leave the in-progress layout.
		this.downloadActive = downloadActive;
		if (downloadActive) {
			
			this.downloadInProgressBanner.setVisibility(View.VISIBLE);
			this.downloadButton.setVisibility(View.GONE);
			this.brinotorPlusButton.setVisibility(View.GONE);
			this.updateAllButton.setVisibility(View.GONE);
		} 
		else {
		
			this.downloadInProgressBanner.setVisibility(View.GONE);
			this.downloadButton.setVisibility(View.VISIBLE);
	    	
	        // With no purchasable npl2 products, the update-all button keeps whatever visibility
	        // the layout gave it.
	        if (navPlusPurchasable <= 0) {
	        	brinotorPlusButton.setVisibility(View.GONE);
	        } 
	        else if (isAtLeastOneNavPlusPurchased){
	        	updateAllButton.setVisibility(View.VISIBLE);
	        	brinotorPlusButton.setVisibility(View.GONE);
	        }
	        else {
	        	updateAllButton.setVisibility(View.GONE);
	        	brinotorPlusButton.setVisibility(View.VISIBLE);
	        }	
	    
		}
	}

	/**
	 * Does nothing while a download is active. Otherwise it makes sure the first-download marker
	 * file exists, returns result 15 and closes the menu.
	 */
	public void onDownloadMapButtonClick(View v) {
    	Log.i(TAG, "onDownloadMapButtonClick()");

        boolean connection = ConnectionBroadcastReceiver.isConnectionEnabled(this);
        if (!connection){
        	alertConnectionFailed();
        } else if (!downloadActive) {
			FlurryAgent.logEvent("Settings - Download map selected");
			// The marker file is created empty. A failure is only logged, and the result is still
			// returned.
			File firstDown = new File( ApplicationCommonPaths.firstDownPath );
			if (!firstDown.exists()) {
				try {
					firstDown.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, "Can't create " + firstDown );
				}
			}
			// Result 15 is also set on the DOWNLOAD_ID path in handleMenuEntry, so the caller sees
			// the same code from both routes.
			this.setResult(15);
			this.finish();
		}
    }

	public void onGetBrinotorPlusButtonClick(View v) {
    	Log.i(TAG, "onGetBrinotorPlusButtonClick()");
		FlurryAgent.logEvent("Menu Access Get Brinotor Plus");
	 	// Opens the product details for the npl2 product type through the lazily created handler.
	 	getSonarChartsHandler().openProductDetails("npl2", true, true);
    }

    public void onUpdateAllButtonClick(View v) {		
		FlurryAgent.logEvent("Nav+ Update All");
		// Passes the clicked view and the screen centre read in onCreate.
		getSonarChartsHandler().initiateManualCheckForUpdates(v , screenCenter);
	}
    
    /**
     * Because creation is lazy, onDestroy and onConfigurationChanged must check for null before
     * using the handler.
     */
    private ChartSelectorHandler getSonarChartsHandler() {
        if (mSonarChartsHandler == null) {
        	mSonarChartsHandler = new ChartSelectorHandler(this);
        }
        return mSonarChartsHandler;
    }
    
	@Override
	protected void onDestroy() {
		// Releases the handler and unregisters the tile listener, so the tile manager stops
		// calling into a destroyed activity.
		if (mSonarChartsHandler != null) {
			mSonarChartsHandler.onDestroy();
			mSonarChartsHandler=null;
		}
		if (tileManager!=null && tileManagerListener!=null) {
			tileManager.removeListener(tileManagerListener);
			tileManagerListener = null;
			tileManager = null;
		}
		
		super.onDestroy();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is visible; onPause removes it again.
        ConnectionBroadcastReceiver.addNotifier(notifier);    
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        ConnectionBroadcastReceiver.removeNotifier(notifier);
    }
    
    /**
     * Wraps each row in a FrameLayout with a gray background and 2dp of bottom padding, so the
     * gray shows as a divider line. For example, at density 1.5 the divider is (int)3.0 = 3
     * pixels. The tag carries the ID that onClick reads.
     */
    private View createMenuEntry(int stringID, int drawableID, int id) {	
    	
        Resources resources = this.getResources();
        final float scale = resources.getDisplayMetrics().density;
        int borderHeight = (int)(2 * scale);
    	
        LayoutInflater inflater = LayoutInflater.from(this);
        FrameLayout result = new FrameLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        result.setLayoutParams(lp);
        result.setPadding(0, 0, 0, borderHeight);
        result.setBackgroundColor(resources.getColor(android.R.color.darker_gray));
        ViewGroup entry = (ViewGroup)inflater.inflate(R.layout.new_settings_row, null);
        TextView name = (TextView) entry.findViewById(R.id.settingsName);
        ImageView image = (ImageView) entry.findViewById(R.id.settingsImg);
        name.setText(getString(stringID));
        image.setImageResource(drawableID);
        entry.setTag(Integer.valueOf(id));
        entry.setOnClickListener(this);
        result.addView(entry);
        return result;
    }
    /**
     * Expects the inflated root to be a LinearLayout whose first child is the button. The button
     * is relabelled to buy a chart only when the single-app check holds, no nav product is bought
     * and S-57 is unavailable.
     */
    private View createDownloadEntry(int id) {
    	View result = LayoutInflater.from(this).inflate(R.layout.new_settings_download_button, null);		
		Vector<InAppBillingProduct> purchasedVector = InAppProductsManager.getAllNavProductsPurchased();		
		if(ApplicationCommonCostants.isEmptySingleApp() && purchasedVector.isEmpty() && !mIs57AvailableFlag){
			TextView tmpTextView = (TextView) ((LinearLayout)result).getChildAt(0);
			tmpTextView.setText(getResources().getString(R.string.download_button_buy_chart));
			mDownloadButtonIsBuyChart = true;
		}
		((LinearLayout)result).getChildAt(0).setTag(Integer.valueOf(id));
        ((LinearLayout)result).getChildAt(0).setOnClickListener(this);
        return result;
    }
    
    /**
     * The dialog is shown only if the activity is not finishing.
     */
    private void alertConnectionFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.alert_connection_failed));
		builder.setNegativeButton(getString(R.string.close), null);
		AlertDialog dialog = builder.create();
		if (!isFinishing())
			dialog.show();
    }

    /**
     * Same dialog as alertConnectionFailed, but with the generic network error text.
     */
    private void generalAlertConnectionFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.snowreportsnetworkerrormessage));
		builder.setNegativeButton(getString(R.string.close), null);
		AlertDialog dialog = builder.create();
		if (!isFinishing())
			dialog.show();
    }

    /**
     * A request code of -1 means a plain start followed by finish. Any other code starts the
     * screen for a result, which onActivityResult then forwards. A null intent launches nothing.
     */
    private void handleMenuEntry(int infoId) {
		int requestCode = -1;
		Intent intent = new Intent();
		switch (infoId) {
		case NEWSSTAND_ID:			
			disableLocationButton();
			FlurryAgent.logEvent("Home Screen - Newsstand button pressed");
			FlurryAgent.logEvent("3 - Time spent in NewsStand",true);
			intent.setClass(this, NewsStandActivity.class);
			break;
		case ARCHIVE_ID:
			FlurryAgent.logEvent("Home Screen - Favorites button pressed");
			if (!BrinotorApplication.getNavBasemapsDownloader().isModuleBusy()) {
				try{					
					// The downloader mutex is held only while the intent is set up, and it is
					// released in finally before the screen starts.
					BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().acquire();			
					intent.setClass(this, FavouriteSearch.class);
					intent.putExtra("shouldShowFooterKey", true);
					requestCode = 30;
				} catch( Exception e){ 
				} finally{
					BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().release();	
				}
				
			} else {
				Toast.makeText(this, R.string.basemap_progress_bar_text,Toast.LENGTH_LONG).show();
				// A null intent skips the launch at the end, and the toast tells the user the
				// basemap downloader is busy.
				intent = null;
			}
			break;
		case WEATHER_ID:			
			disableLocationButton();
			FlurryAgent.logEvent("Home Screen - My Info button pressed");
			FlurryAgent.logEvent("1 - Time spent in Weather&Tides",true);
			if (!BrinotorApplication.getNavBasemapsDownloader().isModuleBusy()) {
				try{
					BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().acquire();
					intent.setClass(this, InfoActivity.class);
					requestCode = WEATHER_ID;
				}catch(Exception e){}
				finally{
					BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().release();
				}		
						
			} else {
				Toast.makeText(this, R.string.basemap_progress_bar_text,Toast.LENGTH_LONG).show();
				intent = null;
			}
			break;
		case SHOP_ID:
			intent.setClass(this, ProductListActivity.class);
			requestCode = 1010;
			break;
		case SETTINGS_ID:
			FlurryAgent.logEvent("Home Screen - Settings button pressed");
			// Forwards the same two extras this screen read in onCreate.
			intent.putExtra("SETTINGS_DOWNLOAD_ACTIVE", downloadActive);
			intent.putExtra("s57available", mIs57AvailableFlag);
			intent.setClass(this, SettingsActivity.class);
			requestCode = 9;
			break;
		case DOWNLOAD_ID:			
			// In buy-chart mode, the chart catalogue opens for a result with request code 1000.
			if (mDownloadButtonIsBuyChart){
				 intent.setClass(this, SeeAllListActivity.class);
			     intent.putExtra("TYPE", "CHART");
			     intent.putExtra("LINE", 0);
			     intent.putExtra("UPPER_BUTTON", 1);

			    requestCode = 1000;
			}
			else{
				// Every branch of the download path returns, so the launch code at the end is
				// never reached from here. This path checks the connection through the connection
				// manager and also refuses while the basemap downloader is busy.
				boolean connection = BrinotorApplication.getConnectionManager().isActiveNetworkConnected();
		        if (!connection){
		        	alertConnectionFailed();
		        	return;
		        }
		        else if (BrinotorApplication.getNavBasemapsDownloader().isModuleBusy()) {
					Toast.makeText(this, R.string.basemap_progress_bar_text,Toast.LENGTH_LONG).show();
					return;
				} else if (!downloadActive) {
					FlurryAgent.logEvent("Settings - Download map selected");
					File firstDown = new File( ApplicationCommonPaths.firstDownPath );
					if (!firstDown.exists()) {
						try {
							firstDown.createNewFile();
						} catch (IOException e) {
							Log.e(TAG, "Can't create " + firstDown );
						}
					}
				
					this.setResult(15);
					this.finish();
				}
				// Also returns when a download is already active, so a tap during a download has
				// no effect.
				return;
			}
			break;
			
		case HELP_ID:
			FlurryAgent.logEvent("Menu - Help button pressed");
			intent.setClass(this, HelpActivity.class);
			// Help has no request code, so it is started and the menu finishes.
			break;
		case MAP_OPTIONS_ID:
			FlurryAgent.logEvent("Home Screen - Map Options button pressed");
			intent.setClass(this, MapOptionsActivity.class);
			requestCode = 1020;
			// The attention broadcast is sent as map options opens.
			broadcastChanges();
			break;
		case FEEDBACK_ID:
		{
			
			// Reads the centre again, along with the scale text, from the launching intent. The
			// chooser is started without finishing the menu.
			Point screenCenter = new Point();
			Intent menuIntent = getIntent();
			screenCenter.x = menuIntent.getIntExtra("centerX", 0);
			screenCenter.y = menuIntent.getIntExtra("centerY", 0);
			String mScaleText = menuIntent.getStringExtra("scaleText");
			UserFeedbackBuilder userFeed = new UserFeedbackBuilder(ApplicationCommonCostants.getAppVersion(this), screenCenter, mScaleText, ApplicationCommonCostants.getDeviceId());
			
			intent = Intent.createChooser(userFeed.buildIntent(), getString(R.string.submit_feedback));
			startActivity(intent);
			return;
		}
		default:		
		}
		
		// Example: SHOP_ID starts for result with 1010, while HELP_ID keeps -1, so it starts and
		// the menu finishes.
		if (intent != null) {
			if (requestCode == -1) {
				startActivity(intent);
				finish();
			} else {
				startActivityForResult(intent, requestCode);
			}
		}
	}
    
    /**
     * Sends the local disable_location_button action before newsstand and weather open.
     */
    private void disableLocationButton() {
    	LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		if (localBroadcastManager != null) {
			Intent disable = new Intent("disable_location_button");
			localBroadcastManager.sendBroadcast(disable);
		}
	}
    
    /**
     * Sends the local handle_attention action with shouldShowAttention set to true.
     */
    private void broadcastChanges() {
    	LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	if (localBroadcastManager != null) {
    		Intent attention = new Intent("handle_attention");
	    	attention.putExtra("shouldShowAttention", true);
	    	localBroadcastManager.sendBroadcast(attention);
    	}
    }
    
    /**
     * Back cancels the menu and plays slide_down_in as the exit animation. Returning true stops
     * the default back handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(0, R.anim.slide_down_in);
			
			return true;
		} return super.onKeyDown(keyCode, event);
    }

    /**
     * The title map button is matched by its view ID. Any other view is routed by its Integer tag,
     * and views without one are ignored.
     */
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleLeftButton:
			setResult(RESULT_CANCELED);
			finish();			
			FlurryAgent.logEvent("Menu - Map button pressed");
			overridePendingTransition(0, R.anim.slide_down_in);
			break;
		default:
			Object tag = v.getTag();
			if (tag != null && tag instanceof Integer) {
				handleMenuEntry(((Integer)tag).intValue());
			}
		}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode, data);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mSonarChartsHandler != null) {
			mSonarChartsHandler.updateViews();
		}
	}
	
	/**
	 * Switches the download button between a dimmed, translucent-white style and the green glow
	 * style as the connection changes.
	 */
	private class ConnectionNotifier implements ConnectionBroadcastReceiver.ConnectionNotifier {
		TextView downloadButton;
        
        public ConnectionNotifier(View downloadButton) {
            this.downloadButton = (TextView)downloadButton;
		}

		@Override
        public void onConnectionGone() {
        	Drawable fakebackground= getResources().getDrawable(R.drawable.fake_disabled_button);
        	downloadButton.setTextColor(Color.parseColor("#80FFFFFF"));
        	downloadButton.setBackgroundDrawable(fakebackground);
        }

        @Override
        public void onConnectionActive(int type) {
        	Drawable bg= getResources().getDrawable(R.drawable.green_button_glow);
        	downloadButton.setTextColor(Color.parseColor("#FFFFFFFF"));
        	downloadButton.setBackgroundDrawable(bg);
        }
    }
	
	/**
	 * Only install and error events change the UI, and both use runOnUiThread so the views are
	 * touched on the UI thread.
	 */
	private class MenuTileManagerListener implements NavTileManagerListener {

		@Override
		public void onUpdatesInfoReceived(long updatesNum, long numBytes) {
		}

		@Override
		public void onStatusUpdate(int requestID, int statusCode) {
		}

		@Override
		public void onProgressUpdate(int requestID, long downloadedBytes,
				long totalBytes) {
		}

		@Override
		public void onInstallTilesUpdate(long installedTilesCount, int inStatus) {
			
			// The integer status is converted to the enum; only DM_FINISHED restores the footer
			// buttons.
			NavTileManager.Download_Manager_Install_Status javaInStatus =
					NavTileManager.Download_Manager_Install_Status.fromInteger(inStatus);

			switch (javaInStatus) {
			case DM_FINISHED:

				runOnUiThread(new Runnable() {
					public void run() {
						updateDownloadButtons(false);
					}
				});
			default:
				break;
			}
		}

		@Override
		public void onErrorUpdate(int requestID, int[] errorCodes) {
			// Any error restores the normal footer, so the download buttons become usable again.
			runOnUiThread(new Runnable() {
				public void run() {
					updateDownloadButtons(false);
				}
			});
		}
		
	}

	
}
