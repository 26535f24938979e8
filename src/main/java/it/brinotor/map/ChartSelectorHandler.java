/*
 * Drives the map's chart selector (navigation, government and sonar charts) and the popup that
 * checks for map updates. The constructor that takes a CommonBase registers this object for zoom
 * changes, mode changes and sonar/region events, and registers a local broadcast receiver. A
 * "handle_chartselector" broadcast goes to handleModeSwitch. There the chosen chart is checked
 * against InAppProductsManager purchases for the regions under the map, the s57Mode/ugdMode flags
 * are written to NavManager, the choice is saved in SettingsData, and the selector button is
 * enabled or disabled. Zoom and animation callbacks repeat those checks through
 * checkDisableZoomAtThreshold. Update checks go through the shared NavTileManager, whose listener
 * posts messages to a Handler that fills the update popup.
 */
package it.brinotor.map;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;

import it.brinotor.CommonBase;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountRequests;
import it.brinotor.common.Utils;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.widgets.ChartSelectorPopup;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;

/**
 * Handles four kinds of callback: clicks on the selector and popup buttons, zoom changes,
 * main-view mode changes, and sonar chart/region events from NMainView.
 */
public class ChartSelectorHandler implements View.OnClickListener, NMapView.OnZoomChange, OnModeChange, OnSonarChartsTilesAndRegionsHandling {
	private CommonBase mBase;
    private NMainView nMainView;
	private static final String SONAR_CHARTS_ON = "SONAR_CHARTS_ON";
	/**
	 * Limit in meters per pixel at or below which sonar charts may be shown: 10.0 passes, 12.0
	 * passes, 15.0 does not.
	 */
	public static final double SONAR_ENABLED_THRESHOLD = 12.0;
	public static final int MANUAL_CHECK_MODE=1;
	public static final int AUTO_CHECK_MODE=0;
	/**
	 * Static, so every instance shares it. It stays -1 until an update check sets it. The message
	 * handler only tests for AUTO_CHECK_MODE, so -1 behaves like manual mode and shows messages.
	 */
	private static int UPDATE_MODE=-1;
	private SharedPreferences mPreferences;
	public static final String sonarPromo = "SONAR_PROMO";
	public static final String notifiedWhenExpired = "SONAR_NOTIFIED_WHEN_EXPIRED";
	public static final String SONAR_BUTTON_GONE = "SONAR_BUTTON_GONE";
	public static String sonarCheckUserIsRegistered = "SONAR_CHECK_REGISTERED";
	private static final String TAG = "ChartSelectorHandler";
	/**
	 * Milliseconds before the sonar notification popup dismisses itself.
	 */
	private static final long SONAR_NOTIFICATION_AUTO_TIMEOUT = 4000l;
	/**
	 * Notification type passed to showSonarNotification; it is the only type that sets a text.
	 */
	private static final int SONAR_ZOOM_IN = 1;
    private Activity mActivity;
    private SettingsData settingsData;
    /**
     * Non-null only while the selector popup is open; showChartSelector uses null or non-null to
     * toggle it.
     */
    private ChartSelectorPopup chartselectorPopup = null;
    /**
     * Sonar notification popup. It is created lazily on first use and reused afterwards.
     */
    private PopupWindow pw;
    private NMapView mNMapView;
    private AccountRequests mAccountRequests;
    private CheckBox chartSelectorButton;
    /**
     * Rebuilt by calculateLayout, and set back to null when one of the update popup's buttons
     * closes it.
     */
    private PopupWindow updateMapsWindow = null;
    private View popupView;
	private TextView updateMessageText;

	private TextView plainMessageText;
	private NavTileManager tilesService;
	/**
	 * True while an update request is outstanding; removeRequests only aborts requestID when this
	 * is set.
	 */
	private boolean isRequestMade=false;
	/**
	 * Keeps tileManagerListener from being added to the tile manager twice.
	 */
	private boolean isListenerAdded=false;
	private int requestID;
	/**
	 * Mirrors the last enable/disable call; showChartSelector reads it to decide whether the popup
	 * shows a current selection.
	 */
	private boolean isChartSelectorEnabled = false;
	
	/**
	 * Reacts only to action "handle_chartselector" carrying "chartSelectorModeKey". A missing
	 * value reads as 0, which matches no radio id, so handleModeSwitch then only refreshes the map
	 * and the button.
	 */
	final BroadcastReceiver chartSelectorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if(action != null) {
					if (action.equals("handle_chartselector")) {
						if (intent.hasExtra("chartSelectorModeKey")) {
							int buttonID = intent.getExtras().getInt("chartSelectorModeKey",0);
							handleModeSwitch(buttonID);
						}
					}
				}
			}
		}
	};

	public static int getUpdateMode()
	{
		return UPDATE_MODE;
	}
	public void setUpdateMode(int _updateMode)
	{
		UPDATE_MODE=_updateMode;
	}
	
	public CommonBase getBase() {
		return mBase;				//if NULL it has been called from the menuActivity
	}
    
    /**
     * Map-screen constructor. It needs the main activity, map view and main view from base, and it
     * keeps mBase for later handlers. The button is checked for any saved map other than NAV. The
     * callers that guard against a missing button (zoom, animation end, setupSonarChartsButton) do
     * nothing when the layout has none.
     */
    public ChartSelectorHandler(CommonBase base) {
    	Log.i(TAG, "Constructor(CommonBase)");
    	mActivity = base.getMainActivity();
    	mNMapView = base.getMapView();
    	mNMapView.setOnZoomChangeListener(this);
    	nMainView = base.getMainView();
    	nMainView.setOnModeChangedListener(this);
    	nMainView.setOnSonarChartsTilesAndRegionsHandling(this);
		mAccountRequests = base.getAccountRequest();
		mBase = base;
		settingsData = SettingsData.getInstance(mActivity);
		// Same preferences file as the MenuActivity constructor and recordSuccessfulUpdate, so
		// UGC_ON, the registration flag and last_update_date live together.
		mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", Context.MODE_PRIVATE);
		
		chartSelectorButton = (CheckBox)mActivity.findViewById(R.id.chart_selector_button);
		if (chartSelectorButton != null) {
			chartSelectorButton.setOnClickListener(this);
	    	chartSelectorButton.setChecked(settingsData.selectedMap != MapType.NAV);
		}

        checkPremium(mActivity);		//assign user type Premium if Nav+ is purchased
        registerReceivers();			//to receive changes of Chartselector mode
    }
	

    /**
     * Menu constructor. Only the activity, the preferences and the tile service are set up, and
     * mBase, nMainView, settingsData and the button stay null. That is why onClick and the message
     * handler test mBase before touching map objects.
     */
    public ChartSelectorHandler(MenuActivity menuActivity) {
    	Log.i(TAG, "Constructor(MenuActivity)");
		mActivity = menuActivity;
		mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", Context.MODE_PRIVATE);
		// Adds the tile listener, so the update callbacks below reach this instance.
		initializeTileService();
	}

	/**
	 * Rebuilds the update popup through calculateLayout and shows it again at the bottom of the
	 * decor view. Nothing happens when no update popup exists.
	 */
	public void updateViews() {
		if (updateMapsWindow != null) {
			updateMapsWindow.dismiss();
			calculateLayout();
			View decorView = mActivity.getWindow().getDecorView();
			updateMapsWindow.showAtLocation(decorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, decorView.getPaddingBottom());
		}
	}

	/**
	 * Update screen according to selected chart.
	 */
	private void handleModeSwitch (int mode) {
		// Every path ends with the same refresh steps. The button drawable follows
		// settingsData.selectedMap, so it keeps the old map when a handler refused the switch (for
		// example, when no map was bought).
		Log.d(TAG, "handleModeSwitch " + mode);
		switch (mode) {
		case R.id.radio_gov:
			handleGovButtonClick();
			break;
		case R.id.radio_nautical:
			handleNauticalButtonClick();
			break;
		case R.id.radio_sonar:
			handleSonarButtonClick();
			break;
		}
		getBase().sendMapParameters();
		getBase().getMapView().setmIschartSelectorChangedFlag(true);
		getBase().getMainView().refreshMap();
		getBase().getMapView().autoTransparentSet();
		updateSelectedMap();
	}
	
	private void updateSelectedMap() {
		// The same drawable serves as background and as check mark, so the button's look depends
		// only on the selected MapType.
		Drawable newMode = mActivity.getResources().getDrawable(settingsData.selectedMap.getSelectorBgId()); 
		chartSelectorButton.setBackgroundDrawable(newMode);
		chartSelectorButton.setButtonDrawable(newMode);
		chartSelectorButton.invalidate();
	}
	/**
	 * Idempotent: the tile manager is fetched once, and the listener is added only if
	 * isListenerAdded is false.
	 */
	private void initializeTileService(){
		if (tilesService==null) {
			Log.i(TAG, "I am initialized");
			tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		}
		if (!isListenerAdded) {
			tilesService.addListener(tileManagerListener);
			isListenerAdded=true;
		}
	}
    
    // Determine whether the given product is available in at least one region of the current map view.
	private boolean areUpgradeProductsPurchasedInThisRegion(Vector<String> regionsInCurrentRect, String productExtension, boolean activeProduct)
	{
		// Returns on the first region that matches. An empty region list gives false.
		// activeProduct picks between the upgrade check and the plain product-availability check.
		for (String regionCode : regionsInCurrentRect)
		{
			if (activeProduct) {
				if (InAppProductsManager.getInstance().isUpgradeAvailableForRegion(regionCode, productExtension))
					return true;
			} else {
				if (InAppProductsManager.getInstance().isProductAvailableForRegion(regionCode, productExtension))
					return true;
			}
		}
		// no region of the current rect has the product
		return false;
	}
	
	
	// For the given product type ("CHART","UPGRADE",...) returns the products of the corresponding type
	// present in the current region(s) listed in the map-view
	private Vector<InAppBillingProduct> getProductsPresentInThisRegionByType(String productType, boolean onlyPurchasable)
	{
		// Only the first product whose region code matches each region is considered, and a fake
		// match still ends the search for that region. For regions [A,B] and products [A(fake), A,
		// B], region A stops at the fake product, so the result is [B].
		Vector<InAppBillingProduct> outProducts = new Vector<InAppBillingProduct>();
		// get list of regions in current area
		Vector<String> regionsInCurrentRect = nMainView.getRegionListForPoint();

		// get all products from the products map that match the product type
		Vector<InAppBillingProduct>	productsVector = new Vector<InAppBillingProduct>();
		// onlyPurchasable only matters for "UPGRADE". Other types, such as "CHART", always come
		// from the products map, and a null map leaves the vector empty.
		if (productType.equals("UPGRADE") && onlyPurchasable == false) {
			productsVector = InAppProductsManager.getInstance().getAllUpgradeProducts();
		} else {
			HashMap<String,Vector<InAppBillingProduct>> productsMap = InAppProductsManager.getProductsMap();
			if (productsMap != null)
				productsVector = productsMap.get(productType);
		}

		for (int i = 0; i < regionsInCurrentRect.size() ; i++) {
			for (int j = 0; j < productsVector.size(); j++) {
				if (productsVector.elementAt(j).getmRegion_Code() == null) 
					continue;
				if (productsVector.elementAt(j).getmRegion_Code().compareTo(regionsInCurrentRect.elementAt(i)) == 0) {
					if (!productsVector.elementAt(j).ismFake())		// fake products are skipped
						outProducts.add(productsVector.elementAt(j));// product of the required type is present for this region
					break;// check next region
				}
			}
		}
		
		return outProducts;
	}
	
	
	/**
	 * The nautical choice is saved as NAV whenever a map product exists for the region, even when
	 * no active chart was bought. If no map product exists, the saved selection stays unchanged.
	 */
	private void handleNauticalButtonClick() {
		FlurryAgent.logEvent("CartoSelector", ImmutableMap.of("Carto selected", "Nautical charts"));
		if (!isMapProductAvailableForCurrentRegion()) {
			// User should buy a map in current region first
			handleNoMapAvailable();
		} else {
			SettingsData settings = SettingsData.getInstance(mActivity);
			mBase.setupOverlayAndLogoForMainView(settings, true);
			toggleGovCharts(false);
			toggleSonarCharts(false);
			
			if (!isChartPurchasedAndActiveForCurrentRegion()) {
				chartselectorPopup.clearSelection();
				disableChartSelectorButton();
					// Reads selectedMap before saveSelectedMap below, so this tests the map chosen
					// before this click. The dialog is skipped only when that map is in S57 mode
					// and the overlay is GOOGLE.
					if (settings.selectedMap.isS57Mode() && settings.mapOverlayV2==MapOptionsWorker.MapOverlay.GOOGLE)
						;
					else
						showNoMapAvailableDialog();
			} else {
				setUGCStatus(true);
				enableChartSelectorButton();
			}
			saveSelectedMap(MapType.NAV);
		}
	}

	/**
	 * Persists UGC_ON synchronously, then tells both the base and the native NavManager, so the
	 * three places stay in step.
	 */
	private void setUGCStatus(boolean ugcOnFlag) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("UGC_ON", ugcOnFlag);
		editor.commit();
		mBase.extActivateUGC(ugcOnFlag);
		BrinotorApplication.getAppConfig().getNavManager().syncActivateUgc(ugcOnFlag);
	}
	
	/**
	 * Three outcomes: no map product gives the no-map dialog; Nav+ never bought gives the purchase
	 * invitation; otherwise SONAR is saved. In the last case sonar only shows when zoomed in far
	 * enough.
	 */
	private void handleSonarButtonClick() {
		FlurryAgent.logEvent("CartoSelector", ImmutableMap.of("Carto selected", "Sonar charts"));
		if (!isMapProductAvailableForCurrentRegion()) {
			// User should buy a map in current region first
			handleNoMapAvailable();
		} else if (isNavPlusNeverPurchasedForCurrentRegion()) {
			chartselectorPopup.clearSelection();
			disableChartSelectorButton();
			showPurchaseInvitationDialog();
		} else {
			setUGCStatus(true);
			boolean zoomedInEnough = isZoomedInEnoughForSonarCharts(mNMapView.getMetersPerPixel());
			// Saved before setupOverlayAndLogoForMainView so the overlay reads SONAR. When zoomed
			// out, the saved map is still SONAR, so a later zoom-in through
			// checkDisableZoomAtThreshold can turn sonar on.
			saveSelectedMap(MapType.SONAR);
			
			
			mBase.setupOverlayAndLogoForMainView(SettingsData.getInstance(mActivity), true);
			toggleGovCharts(false);
			if (zoomedInEnough) {
				// only if zoomed in enough to display sonar charts enable Sonar toggle
				toggleSonarCharts(true);
				enableChartSelectorButton();
			} else {
				disableChartSelectorButton();
				showSonarNotification(SONAR_ZOOM_IN);
			}
		}
	}

	/**
	 * Also reachable through the sonar/region interface; here the popup's selection is cleared
	 * only when it is showing.
	 */
	@Override
	public void handleNoMapAvailable() {
		if (chartselectorPopup != null && chartselectorPopup.isShowing())
			chartselectorPopup.clearSelection();
		disableChartSelectorButton();
		showNoMapAvailableDialog();
	}

	/**
	 * GOV is saved before anything else and UGC is switched off. The button is enabled only while
	 * the map is inside an S57 area.
	 */
	private void handleGovButtonClick() {

		FlurryAgent.logEvent("CartoSelector", ImmutableMap.of("Carto selected", "Gov"));
		saveSelectedMap(MapType.GOV);
		
		SettingsData settings = SettingsData.getInstance(mActivity);
		mBase.setupOverlayAndLogoForMainView(settings, true);
		toggleSonarCharts(false);
		toggleGovCharts(true);
		setUGCStatus(false);
		if (nMainView.isInsideS57()) {
			enableChartSelectorButton();
		} else {
			disableChartSelectorButton();
		}
	}

	/**
	 * Return first region product of NavPlus type for current area from InAppProductsManager
	 * @return
	 */
	private InAppBillingProduct getFirstNavPlusProductForCurrentRegion() {
		Vector<String> regions = nMainView.getRegionListForPoint();
		return InAppProductsManager.getInstance().getFirstNavPlusProductForRegions(regions);
	}
	
	/**
	 * Both helpers below pass the region list under the current map point to InAppProductsManager.
	 */
	private boolean isNavPlusNeverPurchasedForCurrentRegion() {
		return InAppProductsManager.getInstance().isNavPlusNeverPurchasedForRegions(nMainView.getRegionListForPoint());
	}

	private boolean isMapProductAvailableForCurrentRegion() {
		return InAppProductsManager.getInstance().isMapProductsAvailableForRegion(nMainView.getRegionListForPoint());
	}

	/**
	 * True if any chart found for the region is bought and not expired. It inherits the per-region
	 * rule above: fake products and later duplicates are ignored.
	 */
	private boolean isChartPurchasedAndActiveForCurrentRegion() {
		Vector<InAppBillingProduct> chartsInRegion = getProductsPresentInThisRegionByType("CHART", false);
		boolean result = false;
		for (InAppBillingProduct chart : chartsInRegion) {
			if (chart.ismBought() && !chart.ismExpired()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	
	// Notify user that no map can be downloaded in the current region
	private void showNoMapAvailableDialog() {
		// Show alert dialog.
		
		AlertDialog.Builder alertCannotDownloadMaps = new AlertDialog.Builder(mActivity);
		// The positive button opens the chart list with request code 1000, the same code
		// openProductDetails uses for its list view.
		alertCannotDownloadMaps.setTitle(R.string.alert_cannot_download_maps_title);
		alertCannotDownloadMaps.setMessage(R.string.alert_cannot_download_maps_msg);

		// open the list of charts
		alertCannotDownloadMaps.setPositiveButton(mActivity.getResources().getString(R.string.alert_cannot_download_maps_positive_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Intent intent = new Intent(BrinotorApplication.getAppContext(), SeeAllListActivity.class);
				intent.putExtra("TYPE", "CHART");
				intent.putExtra("LINE", 0);
				intent.putExtra("UPPER_BUTTON", 0);
				mActivity.startActivityForResult(intent, 1000);
			}
		});		
		
		alertCannotDownloadMaps.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alertCannotDownloadMaps.show();
	}
	
	
	
	/**
	 * Does nothing when no Nav+ product covers the region. Otherwise the purchase dialog is shown
	 * through mBase.promptExpiredProduct with type "npl2".
	 */
	@Override
	public void showPurchaseInvitationDialog() {
		// Check if there is a nav+ to purchase
		InAppBillingProduct product = getFirstNavPlusProductForCurrentRegion();
		if(product != null)
		{
			Intent invitationIntent = new Intent();
			invitationIntent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.PURCHASE);
			invitationIntent.putExtra("STORE_ID", product.getmStore_ID());
			invitationIntent.putExtra("TYPE", "npl2");
			mBase.promptExpiredProduct(invitationIntent);
		}
	}

	  @Override
    public void onClick(View v) {

		  	// Cancel aborts the pending tile request, while Later and OK only close the window.
		  	// With a CommonBase, cleanUp also removes the tile listener (the map's chart selector
		  	// receiver stays until onDestroy).
		  	switch(v.getId())
			{
			// In every button case below, cleanUp also runs removeRequests, which aborts only
			// while isRequestMade is still true.
			case R.id.laterButton:
				if(updateMapsWindow != null){
					updateMapsWindow.dismiss();
					updateMapsWindow=null;
				}
				FlurryAgent.logEvent("Nav+ Update All Later");
				if (mBase != null) {
					cleanUp();
				}
				break;
			// Opens the selector popup, or closes it if it is already open.
			case R.id.chart_selector_button:
				showChartSelector();
				break;
			case R.id.cancelButton:
				if(updateMapsWindow != null){
					updateMapsWindow.dismiss();
					removeRequests();
					updateMapsWindow=null;
				}
				FlurryAgent.logEvent("Nav+ Update All Cancel");
				if (mBase != null) {
					cleanUp();
				}
				break;
			case R.id.updateButton:
				if(updateMapsWindow != null)
				{
					updateMapsWindow.dismiss();
					updateMapsWindow = null;
				}

				FlurryAgent.logEvent("Nav+ Update All Update");
				if (mBase != null) {
					cleanUp();
					mBase.updateAllMapsPlus();
				} else {
					// Without a CommonBase the caller is the menu, so result code 11030 asks it to
					// start the update, and this object releases its listener before the activity
					// finishes.
					Intent returnIntent = new Intent();
					mActivity.setResult(11030, returnIntent);
					onDestroy();
					mActivity.finish();
				}
				break;
			case R.id.okButton:
				if(updateMapsWindow != null)
				{
					updateMapsWindow.dismiss();
					updateMapsWindow = null;
				}

				FlurryAgent.logEvent("Nav+ Update All Ok");
				if (mBase != null) {
					cleanUp();
				}
				break;
			default:
				break;

			}
	  
	  }
	
	  /**
	   * Open the details page of a purchasable product, or the list of products if there is more than one.
	   */
	  public void openProductDetails(String productExtension, boolean allRegions, boolean onlyPurchasable)
	  {
		  // isDetailsPage is never changed, so the third argument to getFirstUsefulProductForType
		  // equals allRegions.
		  boolean isDetailsPage = false;
		  
		  InAppProductsManager iapManager = InAppProductsManager.getInstance();
		  Vector<InAppBillingProduct> inAppProductsVectorInCurrentAreaDetails = new Vector<InAppBillingProduct>();
		  
		  int itemCount = 1;
		  // In all-regions mode the count comes from getPurchasableProductsCountForType, not from
		  // the size of the vector that follows.
		  if (allRegions) {
			  itemCount = iapManager.getPurchasableProductsCountForType(productExtension);
			  inAppProductsVectorInCurrentAreaDetails = iapManager.getAllNavProductsVector();
		  } else {
			  inAppProductsVectorInCurrentAreaDetails = iapManager.getProductsNotBoughtInThisRegion(getProductsPresentInThisRegionByType("CHART", onlyPurchasable), productExtension);
			  itemCount = inAppProductsVectorInCurrentAreaDetails.size();
		  }
		  // With 0 items nothing opens. With 1 item the product page opens (request 1020). With
		  // more items the list opens (request 1000), filtered either by PRODUCT_TYPE or by the
		  // store ids found, e.g. three ids for three unbought products.
		  switch(itemCount)
			{
			case 0:
					break;
			case 1:							// open item page
					InAppBillingProduct product = iapManager.getFirstUsefulProductForType(inAppProductsVectorInCurrentAreaDetails, productExtension, allRegions?true:isDetailsPage);
					Intent intent = new Intent(this.mActivity, ProductDetailsActivity.class);
					intent.putExtra("TYPE", product.getmInApp_Product_Type());
					intent.putExtra("STORE_ID",	product.getmStore_ID());
					mActivity.startActivityForResult(intent, 1020);
					break;
			default:						// more than one: open see all item page
				intent = new Intent(this.mActivity, SeeAllListActivity.class);
				intent.putExtra("TYPE", "CHART");
				intent.putExtra("LINE", 0);
				if(allRegions) {
					intent.putExtra("PRODUCT_TYPE", productExtension);  // all regions mode chosen by setting PRODUCT_TYPE
				} else {
					String[] productsForRegion = new String[inAppProductsVectorInCurrentAreaDetails.size()];
					for (int i=0; i<inAppProductsVectorInCurrentAreaDetails.size(); i++)
						productsForRegion[i] = inAppProductsVectorInCurrentAreaDetails.get(i).getmStore_ID();
					intent.putExtra("KEY_PRODUCTS_FOR_REGION", productsForRegion);
				}
				mActivity.startActivityForResult(intent, 1000);
						
				break;
			}
	  }
	  
	  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	  private void disableChartSelectorButton() {
		  isChartSelectorEnabled = false;
		  if (android.os.Build.VERSION.SDK_INT  >= 12) {
			  chartSelectorButton.setAlpha(0.4f);
		  }
		  chartSelectorButton.setChecked(false);
	  }
	  
	  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	  private void enableChartSelectorButton() {
		  isChartSelectorEnabled = true;
		  if (android.os.Build.VERSION.SDK_INT  >= 12)
			  chartSelectorButton.setAlpha(1.0f);
		  
		  chartSelectorButton.setChecked(true);
	  }

	  /**
	   * Set Sonar button look according to available chart/upgrade.
	   */
	  public void setupSonarChartsButton() {
		  if (chartSelectorButton != null) {
			  updateSelectedMap();
			  checkDisableZoomAtThreshold(mNMapView.getMetersPerPixel(), true);
		  }
	  }

	  private void showChartSelector() {
		  MapType type = null;
		  if (chartselectorPopup != null) {
			  chartselectorPopup.dismiss();
			  chartselectorPopup = null;
		  } else {
			  if(pw != null) {
				  pw.dismiss();
			  }
			  RelativeLayout main = (RelativeLayout)mActivity.findViewById(R.id.mainarea);
			  // When the selector is disabled, a null type is passed, so the popup opens with
			  // nothing selected.
			  chartselectorPopup = new ChartSelectorPopup(mActivity, isChartSelectorEnabled ? settingsData.selectedMap : type, nMainView.isInsideS57());
			  chartselectorPopup.setAnimationStyle(R.style.Animations_PopUpMenu_Left);
			  chartselectorPopup.setOutsideTouchable(true);
			  // Touches on the chart selector button are consumed; other outside touches dismiss the popup.
			  View.OnTouchListener touchListener = new View.OnTouchListener() {	
				  @Override
				  public boolean onTouch(View view, MotionEvent event) {
					  boolean consumed = true;
					  int xPosition = (int) event.getRawX();
					  int yPosition = (int) event.getRawY();
					  Rect buttonRect = new Rect();
					  chartSelectorButton.getGlobalVisibleRect(buttonRect);
					  // filter the second pressure on buttons
					  if (!buttonRect.contains(xPosition, yPosition)) {
						  // Touches outside the popup but on the button are consumed, so the
						  // button's own click closes the popup instead of it being dismissed and
						  // reopened. Other outside touches dismiss it, and touches inside pass
						  // through to the popup.
						  if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							  chartselectorPopup.dismiss();
							  chartselectorPopup = null;
						  } else 
							  consumed = false;
					  }
					  return consumed;
				  }
			  };
			  chartselectorPopup.setTouchInterceptor(touchListener);
			  Rect rc = new Rect();
			  chartSelectorButton.getWindowVisibleDisplayFrame(rc);
			  int[] xy = new int[2];
			  chartSelectorButton.getLocationInWindow(xy);
			  // rc.bottom - xy[1] is the distance from the button's top to the bottom of the
			  // visible frame. For a frame bottom of 1800 and a button top of 1650, the popup sits
			  // 150 px above the bottom, on top of the button.
			  chartselectorPopup.showAtLocation(main, Gravity.BOTTOM | Gravity.LEFT, 0, rc.bottom - xy[1]);
		}
	}

	/**
	 * Hiding the button also turns government charts off, and turns UGC back on if an active chart
	 * is owned. Map parameters are sent in both cases.
	 */
	private void handleChartSelectorButtonVisibility(boolean visible) {
		  mBase.setupOverlayAndLogoForMainView(SettingsData.getInstance(mActivity), true);
		  if (visible) {
			  chartSelectorButton.setVisibility(View.VISIBLE);
		  } else {
			  chartSelectorButton.setVisibility(View.GONE);
			  toggleGovCharts(false);
			  if (isChartPurchasedAndActiveForCurrentRegion())
				  setUGCStatus(true);
		  }
		  getBase().sendMapParameters();
	  }
	
	  /**
	   * The selector popup is closed first, so only one popup shows. A type without a text keeps
	   * the previous text.
	   */
	  private void showSonarNotification(int notificationType) {
		  if (chartselectorPopup != null) {
			  chartselectorPopup.dismiss();
			  chartselectorPopup = null;
		  }		  
		  RelativeLayout main = (RelativeLayout)mActivity.findViewById(R.id.mainarea);
		  if(pw == null) {
			  LayoutInflater inflater = LayoutInflater.from(mActivity);
			  View popupView = inflater.inflate(R.layout.popup_default_layout, null, false); 
			  pw = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
			  popupView.setOnClickListener(new View.OnClickListener() {
				  @Override
				public void onClick(View v) {
					  pw.dismiss();
				}
			  });
			  pw.setAnimationStyle(R.style.Animations_PopUpMenu_Left);
		  }
		  TextView pText = (TextView) pw.getContentView().findViewById(R.id.popup_text);
		  int nID=0;
		  switch (notificationType) {
		  case SONAR_ZOOM_IN: nID = R.string.zoom_in_to_view_sonarcharts;
		  	break;
		  }
		  if (nID != 0)
			  pText.setText(nID);
		  // Shown a quarter of the main area's height below its top.
		  pw.showAtLocation(main, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, main.getHeight()/4);
		  Handler handler = new Handler();
		  handler.postDelayed(new Runnable() {	
			  @Override
			  public void run() {
				  // Dismiss errors are ignored, because the popup or its window may already be
				  // gone after 4000 ms.
				  try {
					  pw.dismiss();
				  } catch (Exception e){}
			  }
		  }, SONAR_NOTIFICATION_AUTO_TIMEOUT);
	  }

	/**
	 * Any purchased "npl2" product makes the tile manager's user PREMIUM; otherwise the user is
	 * set to BASIC on every call.
	 */
	private static void checkPremium(Activity activity) {
		//assign user type
		NavTileManager tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		if (InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl2"))
		{
			if (tilesService.getUserType() != NavTileManager.userType.PREMIUM_USER)
			{
				Log.i(TAG,"Mark userType as Premium");
				tilesService.setUserType(NavTileManager.userType.PREMIUM_USER);
			}
		} else {
			// No Nav+ purchased: basic user.
			tilesService.setUserType(NavTileManager.userType.BASIC_USER);
		}
	}


	// Communicate current selected map to the rendering
	private void toggleSonarCharts(boolean checked) {
		// Writes the "ugdMode" key on the shared NavManager; government charts below use "s57Mode"
		// the same way.
		NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
		navManager.setParameterValueForKey(checked, "ugdMode");
		Log.i(TAG, "sendMapParameters ugdMode: " + checked);
	}

	private void toggleGovCharts(boolean checked) {
		NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
		navManager.setParameterValueForKey(checked, "s57Mode");
		Log.i(TAG, "sendMapParameters s57Mode: " + checked);
	}

	
	/**
	 * Changes the shared SettingsData instance and saves it, so the handlers and
	 * checkDisableZoomAtThreshold all read the new choice.
	 */
	private void saveSelectedMap(MapType selectedMap) {
		settingsData.selectedMap = selectedMap;
		settingsData.doSave();
	}

	@Override
	public void onZoomChange(double ppm) {
		
		Log.i(TAG, "onZoomChange: " + ppm);
		
		// The value passed in is compared against SONAR_ENABLED_THRESHOLD just like
		// getMetersPerPixel results.
		if (chartSelectorButton != null) {
			checkDisableZoomAtThreshold(ppm, false);
		}
	}

	private boolean isZoomedInEnoughForSonarCharts(double ppm) {
		return ppm <= SONAR_ENABLED_THRESHOLD;
	}

	/**
	 * Re-applies the rules for the saved map after zoom, animation end or startup. NAV: the button
	 * shows only inside S57 areas and is enabled when a ".chart" product exists there. SONAR:
	 * zooming out disables the button and sonar, while zooming in enables them only when Nav+
	 * exists for the region. GOV: the button shows only inside S57 areas. Every call ends with the
	 * renew check.
	 */
	private void checkDisableZoomAtThreshold(double ppm, boolean startup) {
		switch (settingsData.selectedMap) {
		case NAV:
			// Handle chart selector button
			if (startup) {
				toggleSonarCharts(false);
				toggleGovCharts(false);
			}
			// activeProduct false, so this asks isProductAvailableForRegion rather than the
			// upgrade check.
			boolean hasRequiredProductsPurchased = areUpgradeProductsPurchasedInThisRegion(nMainView.getRegionListForPoint(), ".chart", false); 
			boolean isInsideS57 = nMainView.isInsideS57();
			if (isInsideS57) {
				if (chartSelectorButton.getVisibility() == View.GONE) {
					handleChartSelectorButtonVisibility(true);
				}
				if (hasRequiredProductsPurchased) {
					enableChartSelectorButton();
				} else {
					disableChartSelectorButton();
				}
			} else {
				if (chartSelectorButton.getVisibility() == View.VISIBLE) {
					handleChartSelectorButtonVisibility(false);
				}
			}
			mBase.setupOverlayAndLogoForMainView(SettingsData.getInstance(mActivity), true);
			break;

		case SONAR:
			boolean navPlusBoughtForThisRegion = areUpgradeProductsPurchasedInThisRegion(nMainView.getRegionListForPoint(), "npl2", false); 
			// For example, at 15 m/px sonar goes off even with Nav+ bought. At 8 m/px without Nav+
			// the button and layer are left as they were.
			if (!isZoomedInEnoughForSonarCharts(ppm)) {

				disableChartSelectorButton();

				//disable Sonar charts
				toggleSonarCharts(false);
			} else {
				
				if (navPlusBoughtForThisRegion)
				{
					enableChartSelectorButton();
					
					//enable Sonar charts
					toggleSonarCharts(true);
				} 
			}
			break;

		case GOV:
			isInsideS57 = nMainView.isInsideS57();
			if (startup)
				toggleGovCharts(isInsideS57);
			if (!isInsideS57) {
				if (chartSelectorButton.getVisibility() == View.VISIBLE) {
					handleChartSelectorButtonVisibility(false);
				}
			} else {
				// On re-entering an S57 area while the button was hidden, the government layer
				// comes back and UGC goes off before the button reappears.
				if (chartSelectorButton.getVisibility() == View.GONE) {		//button was hidden outside the gov area
					toggleGovCharts(true);
					setUGCStatus(false);
					handleChartSelectorButtonVisibility(true);
				}
				enableChartSelectorButton();

			}
			mBase.setupOverlayAndLogoForMainView(SettingsData.getInstance(mActivity), true);
			break;
		}
		promptRenewOfExpiredNavPlus();
	}

	/** The Nav+ bought for the region shown has expired: its renew prompt, once (buying it again clears the flag). */
	private void promptRenewOfExpiredNavPlus() {
		InAppBillingProduct product = getFirstNavPlusProductForCurrentRegion();
		// The flag is stored per store id and written before the prompt, so repeated zoom
		// callbacks prompt at most once for each product.
		if (product == null || !product.ismExpired() || mPreferences.getBoolean("didShowProductRenewPrompt" + product.getmStore_ID(), false))
			return;
		mPreferences.edit().putBoolean("didShowProductRenewPrompt" + product.getmStore_ID(), true).commit();
		Intent renewIntent = new Intent();
		renewIntent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.RENEW);
		renewIntent.putExtra("STORE_ID", product.getmStore_ID());
		renewIntent.putExtra("TYPE", "npl2");
		mBase.promptExpiredProduct(renewIntent);
	}

	/** Display registration dialog if current user didn't register yet. */
	public void showRegistration() {
		// Only owners of a Nav+ product who have not registered see this. Choosing Later leads to
		// the recommend-account dialog.
		if ((InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl2"))
		&& (!AccountRequests.isUserRegistered())){
			AccountRequests.OnLaterClickedInterface later = new AccountRequests.OnLaterClickedInterface() {
				
				@Override
				public void onLaterClicked() {
					showRecommendAccountDialog(); 
				}
			};
			mAccountRequests.setOnLaterClickedListener(later);
			mAccountRequests.showBrinotorAccountDialog();
		}
	}

	@Override
	public void onModeChanged(NMainView.MODE currentMode) {

		if(currentMode == NMainView.MODE.DOWNLOAD_INSTALL){
			// Defaults to true and is cleared after the first DOWNLOAD_INSTALL mode change,
			// whether or not a dialog was shown.
			boolean checkRegistration = mPreferences.getBoolean(sonarCheckUserIsRegistered, true);
			if (checkRegistration) {
				showRegistration();
				mPreferences.edit().putBoolean(sonarCheckUserIsRegistered, false).commit();
			}	
		}	
	}

	private void showRecommendAccountDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
		alert.setMessage(R.string.recommend_account);
		alert.setNegativeButton(mActivity.getString(R.string.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		
		alert.show();
	}


	private void initializeUpdateMapsWindow()
	{
		// Must run before any show* call, because those read popupView. The four buttons all route
		// back to onClick.
		if (updateMapsWindow == null) 
		{
			
				LayoutInflater inflater = LayoutInflater.from(mActivity);
				popupView = inflater.inflate(R.layout.update_map_layout, null, false); 
				calculateLayout();
				
				updateMapsWindow.setAnimationStyle(R.style.Animations_MultiDialog);
				
				Button cancelButton = (Button)popupView.findViewById(R.id.cancelButton);
				cancelButton.setOnClickListener(this);
				Button laterButton = (Button)popupView.findViewById(R.id.laterButton);
				laterButton.setOnClickListener(this);
				Button updateButton = (Button)popupView.findViewById(R.id.updateButton);
				updateButton.setOnClickListener(this);
				Button okButton = (Button)popupView.findViewById(R.id.okButton);
				okButton.setOnClickListener(this);
				
				updateMessageText = (TextView)popupView.findViewById(R.id.updateMessage);
				plainMessageText = (TextView)popupView.findViewById(R.id.plainMessage);
			
		}
	}
	
	
	private void calculateLayout()
	{
		// capturedWidth is always 0, so the else branch runs and sets width to match the parent
		// (-1) and height to wrap content (-2). Each call replaces updateMapsWindow with a new
		// window around the same popupView.
		int capturedWidth = 0;
		updateMapsWindow = new PopupWindow(popupView);

		if(capturedWidth>0)
		{
			updateMapsWindow.setWidth(capturedWidth);
			updateMapsWindow.setHeight(-2);
		}
		else
		{
			updateMapsWindow.setWindowLayoutMode(-1, -2);
		}																		//-1 means fill the parent
	}	
	
	public void initiateManualCheckForUpdates(View boundingView, Point currentCenterInIPoint) 
	{
		// The flag and mode are set before the request, so the callbacks know a request exists and
		// that messages should be shown.
		isRequestMade=true;
		setUpdateMode(MANUAL_CHECK_MODE);				//to show messages in  case the update was done manually
		showUpdateMapsWindow(boundingView);
		checkforUpdates(currentCenterInIPoint);	
	}
	
	public void initiateSilentUpdateCheck(Point currentCenterInIPoint) 
	{
		// Silent mode mutes the "no updates" and error messages, but the popup still appears when
		// updates exist. The tile manager is detached from the main view until the handler
		// restores it.
		initializeTileService();
		isRequestMade=true;
		setUpdateMode(AUTO_CHECK_MODE);				//to mute messages
		checkforUpdates(currentCenterInIPoint);
		//to remove the TileManager from MainView
		nMainView.unsetTileManager();
	}

	private void checkforUpdates(Point currentCenterInIPoint)
	{
		// Owners of Nav+ check for UGD updates; everyone else checks for NV2. The request id is
		// kept so removeRequests can abort it.
		tilesService.checkForUpdate(new NavGeoPoint(currentCenterInIPoint.x,currentCenterInIPoint.y), InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl2")?NavTileManager.CheckingFor.UGD:NavTileManager.CheckingFor.NV2);
		if (isRequestMade)
			requestID = tilesService.showRequestID();
	}
	
	public void showUpdateMapsWindow(View boundingView)
	{
		// Builds the popup if needed and shows the progress state until a callback replaces it.
		initializeUpdateMapsWindow();
		showProgress();
		View decorView = mActivity.getWindow().getDecorView();
		updateMapsWindow.showAtLocation(boundingView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, decorView.getPaddingBottom());
	}
	
	
	private void showUpdateMessage()
	{
		// The three show* methods each leave exactly one of the progress, update-message and
		// plain-message containers visible.
		Utils.setViewVisibility(popupView, R.id.progressContainer, View.GONE);
		Utils.setViewVisibility(popupView, R.id.updateMessageContainer, View.VISIBLE);
		Utils.setViewVisibility(popupView, R.id.plainMessageContainer, View.GONE);	
	}

	private void showProgress()
	{
		Utils.setViewVisibility(popupView, R.id.progressContainer, View.VISIBLE);
		Utils.setViewVisibility(popupView, R.id.updateMessageContainer, View.GONE);
		Utils.setViewVisibility(popupView, R.id.plainMessageContainer, View.GONE);	
	}
	
	private void showPlainMessage()
	{
		Utils.setViewVisibility(popupView, R.id.progressContainer, View.GONE);
		Utils.setViewVisibility(popupView, R.id.updateMessageContainer, View.GONE);
		Utils.setViewVisibility(popupView, R.id.plainMessageContainer, View.VISIBLE);	
	}	
	
	
	/**
	 * Tile callbacks never touch views. They post message codes (1 finished, 8 none, 22 available,
	 * 9 error) to the Handler below, which runs on the looper of the thread that built this
	 * object.
	 */
	private NavTileManagerListener tileManagerListener = new NavTileManagerListener() {

		@Override
		public void onProgressUpdate(int requestID, long downloadedBytes,
				long totalBytes) {}

		@Override
		public void onInstallTilesUpdate(long installedTilesCount, int inStatus) {
		}

		@Override
		public void onErrorUpdate(int requestID, int[] errorCodes) {
    	      Log.i(TAG," onErrorUpdate: requestID: "+requestID);
			
			mGetTileThreadHandler.sendMessage(mGetTileThreadHandler.obtainMessage(9));
		}

		@Override
		public void onStatusUpdate(int requestID, int statusCode) {
			switch(statusCode)
			{
			case NavTileManager.STATUS_FINISHED:		// check completed
				mGetTileThreadHandler.sendEmptyMessage(1);
				break;
			}
		}

		@Override
		public void onUpdatesInfoReceived(long updatesNum, long updateSize) {
	    	 Log.i(TAG,"I am called");
			Log.i(TAG," onUpdatesInfoReceived: bytes: "+updateSize);
			if (updatesNum > 0) {
				// Counts and byte sizes are cast from long to int to fit the message arguments.
				mGetTileThreadHandler.sendMessage(mGetTileThreadHandler.obtainMessage(22, (int)updatesNum, (int)updateSize));
			}else {
				mGetTileThreadHandler.sendMessage(mGetTileThreadHandler.obtainMessage(8, (int)updatesNum, (int)updateSize));
			}
		}
		protected final Handler mGetTileThreadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				initializeUpdateMapsWindow();
				switch (msg.what) {
				case 1:					// update completed
					recordSuccessfulUpdate(mActivity);
					break;
				case 8:					// no updates available
					if(getUpdateMode() != AUTO_CHECK_MODE)
					{						
						plainMessageText.setText(mActivity.getResources().getString(R.string.no_updates));
						showPlainMessage();
					}
						break;
				case 22:				// updates available, arg2 holds their size in bytes
					// Integer steps of 1024: 5,000,000 bytes gives 4882 KB, then 4 MB. Exactly
					// 1024 stays "1024 bytes".
					long sizeB = msg.arg2;
					String str = "bytes";
					if (sizeB > 1024) {
						sizeB /= 1024;
						str = "KB";
					}
					if (sizeB > 1024) {
						sizeB /= 1024;
						str = "MB";
					}

					// In auto mode the popup was never opened, so it is shown only now that
					// updates exist.
					if(getUpdateMode() == AUTO_CHECK_MODE)
					{
						// retrieve the pop up window
						showUpdateMapsWindow(mActivity.getWindow().getDecorView());
					}
					
					updateMessageText.setText(mActivity.getResources().getString(R.string.update_map_changes_template, sizeB+" "+str));
					showUpdateMessage();	
										
					break;
				case 9:					// update error
						if(getUpdateMode() != AUTO_CHECK_MODE)
						{						
							// retrieve the pop up window
							plainMessageText.setText(mActivity.getResources().getString(R.string.update_maps_error));
							showPlainMessage();
						}
					
						break;
				default:
					break;
 				}
				
				// After any handled message on the map screen, the request counts as finished and
				// the main view gets the tile manager back.
				if(mBase!=null)
				{
					isRequestMade=false;
					nMainView.setTileManager(tilesService);
				}

			}
		};
	};

	/**
	 * Aborts any pending request, detaches the listener (resetting the flag so
	 * initializeTileService can add it again) and closes the selector popup. The broadcast
	 * receiver stays registered until onDestroy.
	 */
	public void cleanUp() {
		if (tilesService != null) {
			removeRequests();
			tilesService.removeListener(tileManagerListener);
			isListenerAdded=false;
			Log.i(TAG, "I am removed");
		}
		if (chartselectorPopup != null) {
			chartselectorPopup.dismiss();
			chartselectorPopup = null;
		}
	}
    	

    private void registerReceivers() {
		// Registered only by the CommonBase constructor; unregisterReceivers undoes it.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
		if (localBroadcastManager!= null) {
			IntentFilter chartSelectorFilter = new IntentFilter("handle_chartselector");
			localBroadcastManager.registerReceiver(chartSelectorReceiver, chartSelectorFilter);
		}
	}

	private void unregisterReceivers() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
		if (localBroadcastManager!= null) {
			localBroadcastManager.unregisterReceiver(chartSelectorReceiver);
		}
	}

	private void removeRequests() {
		// Aborts only a request this object started and still counts as pending, then clears the
		// flag.
		if (tilesService!=null && isRequestMade) {
			tilesService.abortRequest(requestID);
			isRequestMade=false;
			Log.i(TAG, "I have cancelled a request with ID "+requestID);
		}
	}

	/**
	 * Full teardown: tile request, listener and popup through cleanUp, then the chart selector
	 * receiver.
	 */
	public void onDestroy() {
		cleanUp();
		unregisterReceivers();
	}

	/**
	 * Only for owners of a Nav+ product: stores the current time in milliseconds since the epoch
	 * as last_update_date.
	 */
	public static void recordSuccessfulUpdate(Activity activity) {
	   	//store the time of the last successful update
		if ((InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl2"))) {
			Calendar currentCalendar = Calendar.getInstance();
	    	Date currentDate = currentCalendar.getTime();
	    	long today = (currentDate.getTime());

	    	SharedPreferences mSharedPreferences=activity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = mSharedPreferences.edit();
	    	editor.putLong("last_update_date" , today);
	    	editor.commit();
		}
	}

	public void setSonarButtonVisible() {
		chartSelectorButton.setVisibility(View.VISIBLE);
	}


    // Re-check the chart selector state when the map animation ends
	@Override
	public void onEndAnimation() {
		// Uses the non-startup path, so chart layers are only changed by the zoom and area rules,
		// not reset.
		if (chartSelectorButton != null) {
			checkDisableZoomAtThreshold(mNMapView.getMetersPerPixel(), false);
		}
	}
}
