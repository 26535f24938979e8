/*
 * Shows an in-app shop as a list of product rows (charts, upgrades, apps) plus a final
 * restore-purchases row. onCreate covers the list with a white spinner overlay, then checks the
 * network. With no network it shows a dialog that closes the screen; otherwise it asks
 * InAppProductsManager for products. onProductsListReady stores the map, installs the adapter,
 * removes the overlay and requests one icon per product, and each onProductResourcesAvailable
 * stores the icon path and refreshes the rows. Taps open SeeAllListActivity or
 * ProductDetailsActivity for a result, and onActivityResult forwards the result to this screen's
 * caller and closes on the listed codes.
 */
package it.brinotor.navinapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.BrinotorApplication;
import it.brinotor.flurry.FlurryService;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.HashMap;
import java.util.Vector;

/**
 * Registers itself as the callback for the product list and icon requests and as the click handler
 * for the product cells built in getView.
 */
public class ProductListActivity extends TranslucentListActivity implements
		NavInAppProductsListRequest, NavInAppProductsResourcesRequest,
		ProductCellView.HandleSeeAll, ProductView.HandleProductClicked {

	private static String TAG = ProductListActivity.class.getSimpleName();
	/**
	 * getCount adds this one row after the map entries for the restore-purchases cell, which
	 * getView serves at position 3.
	 */
	private final int RESTORE_PURCHASE_BUTTON_CELL_COUNTER = 1; // "RESTORE PURCHASE" text cell
	/**
	 * The UPGRADE and APP rows hide "see all" when they hold at most this many products: 4
	 * products hides the link, 5 shows it.
	 */
	private final int ICON_LIMIT_NUMBER_TO_SHOW_SEE_ALL_LINK = 4;

	/**
	 * These are both the row positions that getItem and getView switch on and the KEY_LINE values
	 * sent to the screens opened from here.
	 */
	public final static int CHART_LINE = 0;
	public final static int UPGRADE_LINE = 1;
	public final static int APPS_LINE = 2;
	/**
	 * Intent extra keys read by the activities this screen starts.
	 */
	public final static String KEY_TYPE = "TYPE";
	public final static String KEY_LINE = "LINE";
	public final static String KEY_UPPER_BUTTON = "UPPER_BUTTON";
	public final static String KEY_PRODUCT_TYPE = "PRODUCT_TYPE";
	public final static String KEY_STORE_ID = "STORE_ID";
	public final static String KEY_PRODUCTS_FOR_REGION = "KEY_PRODUCTS_FOR_REGION";

	/**
	 * Holds vectors keyed "CHART", "UPGRADE" and "APP". It stays null until onProductsListReady,
	 * and while it is null getCount returns 0.
	 */
	private HashMap<String, Vector<InAppBillingProduct>> mAllProductsMap = null;

	private Context mContext = null;

	private ProductsListAdapter mAdapter = null;
	private RelativeLayout mTmpRelativeLayout = null;
	private RelativeLayout mMainProductListRelativeLayout = null;
	private float mTitleTextSize = 20;

	/**
	 * Both click handlers share this timestamp. A tap within 1000 ms of the last accepted one is
	 * dropped: taps at 5000 and 5600 ms accept only the first, and a tap at 6100 ms is accepted
	 * again.
	 */
	private long mLastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.productlistmainlayout);

		TitleBarHandler titleBarHandler = TitleBarHandler.createHandler(this);
		if (titleBarHandler != null) {
			titleBarHandler.setTitle(R.string.shopmenu);
			titleBarHandler.setLeftButton(R.string.map, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The left title button hands RESULT_OK back to the caller and closes the
					// shop.
					setResult(RESULT_OK);
					finish();
				}
			});
			titleBarHandler.closeHandler();
		}
		// mContext must be set before initUI, because the waiting overlay builds its views with
		// it.
		mContext = this;
		initUI();

		// GetProducts is only requested when a network is active; otherwise the dialog's button
		// finishes the activity.
		boolean connection = BrinotorApplication.getConnectionManager().isActiveNetworkConnected();
		if (!connection) {
			// Without a connection GetProducts cannot work:
			// inform the user and go back.
			generalAlertConnectionFailed();
		} else {
			if (InAppProductsManager.getInstance() != null) {
				// This activity is passed as the listener, so the product map arrives in
				// onProductsListReady, whose UI work is posted with runOnUiThread.
				InAppProductsManager.getInstance().GetProducts(null, true, this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// References are dropped here. Once mAllProductsMap is null, the adapter reports no rows.
		mAllProductsMap = null;
		mContext = null;
		mAdapter = null;
		mTmpRelativeLayout = null;
		mMainProductListRelativeLayout = null;
		super.onDestroy();
	}

	/**
	 * Initiate this activity UI
	 */
	private void initUI() {
		mMainProductListRelativeLayout = (RelativeLayout) findViewById(R.id.mainProductListRelativeLayout);

		createWaitViewWhileRetrievingData();
	}
	
	/**
	 * Alert dialog When connection failed
	 */
	private void generalAlertConnectionFailed() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(getString(R.string.snowreportsnetworkerrormessage));
		alertDialogBuilder.setNegativeButton(getString(R.string.close),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The waiting overlay is removed before the dialog is dismissed and the
						// activity finishes.
						if (mTmpRelativeLayout != null
								&& mMainProductListRelativeLayout != null)
							mMainProductListRelativeLayout
									.removeView(mTmpRelativeLayout);

						dialog.dismiss();
						finish();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		// The dialog is skipped when the activity is already finishing, because its window can no
		// longer host one.
		if (!isFinishing())
			alertDialog.show();
	}

	/**
	 * Create "please wait" screen
	 * while the data(New Products list)
	 * is retrieved from server
	 */
	private void createWaitViewWhileRetrievingData() {
		// The overlay fills the main layout and hides the list until removeWaitingScreen takes it
		// out.
		mTmpRelativeLayout = new RelativeLayout(mContext);
		mTmpRelativeLayout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mTmpRelativeLayout.setLayoutParams(layoutParams);

		LinearLayout tmpVerticalLinearLayout = new LinearLayout(mContext);
		tmpVerticalLinearLayout.setBackgroundColor(Color.WHITE);
		tmpVerticalLinearLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams layoutParamsLinearlayout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParamsLinearlayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParamsLinearlayout.addRule(RelativeLayout.CENTER_VERTICAL);
		tmpVerticalLinearLayout.setLayoutParams(layoutParamsLinearlayout);

		// user message
		TextView tmpUserWaitingMessageTextView = new TextView(mContext);
		tmpUserWaitingMessageTextView.setText(R.string.product_list_wait_text);
		tmpUserWaitingMessageTextView.setBackgroundColor(Color.WHITE);
		tmpUserWaitingMessageTextView.setTextColor(Color.BLACK);
		tmpUserWaitingMessageTextView.setTextSize(mTitleTextSize);
		tmpUserWaitingMessageTextView.setGravity(Gravity.CENTER);
		// The message is built but hidden, so only the spinner is visible while waiting.
		tmpUserWaitingMessageTextView.setVisibility(View.GONE);

		LinearLayout.LayoutParams layoutParamsTextView = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tmpUserWaitingMessageTextView.setLayoutParams(layoutParamsTextView);

		ProgressBar mStartChallengeProgressBar = new ProgressBar(this, null);
		mStartChallengeProgressBar.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams layoutParamsProgressBar = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsProgressBar.gravity = Gravity.CENTER;
		mStartChallengeProgressBar.setLayoutParams(layoutParamsProgressBar);		
		
		tmpVerticalLinearLayout.addView(tmpUserWaitingMessageTextView);
		tmpVerticalLinearLayout.addView(mStartChallengeProgressBar);

		mTmpRelativeLayout.addView(tmpVerticalLinearLayout);

		// The overlay is added as the last child, so it is drawn above the list inside the same
		// layout.
		mMainProductListRelativeLayout.addView(mTmpRelativeLayout);
	}

	@Override
	public synchronized void onProductsListReady(
			HashMap<String, Vector<InAppBillingProduct>> productsMap) {
		Log.i(TAG, "Products list received");
		mAllProductsMap = productsMap;
		// The adapter is installed even when productsMap is null. getCount then returns 0, so the
		// list stays empty and has no restore row.
		removeWaitingScreen();

		if (productsMap != null) {
			// Icons are requested for the manager's vector of all products, not for the map
			// argument. Each request is answered with onProductResourcesAvailable.
			for (InAppBillingProduct product : InAppProductsManager.getInstance().getAllNavProductsVector()) {
				Log.d(TAG, product.getmProduct_Name());
				InAppProductsManager.getInstance().GetProductResource(product.getmStore_ID(), product.getmIcon_Url(), this);
			}
		}
	}

	@Override
	public synchronized void onProductResourcesAvailable(final String storeID, InAppBillingProduct product, String path) {
		Log.d(TAG, "Received resource " + path);

		// Configure the product
		if(product != null && product.getmIcon_Local_Path() == null) {
			product.setmIcon_Local_Path(path);
		}

		// notifyDataSetChanged must run on the UI thread. It makes getView rebuild the rows, so
		// new ProductViews pick up the icon path. Before removeWaitingScreen has created the
		// adapter, the refresh is skipped.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * "See all" click callBack
	 */
	@Override
	public void onSeeAllClicked(String type, int line) {
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
			return;
		mLastClickTime = SystemClock.elapsedRealtime();

		// Analytics
		if (type.compareTo("CHART") == 0) {
			FlurryAgent.logEvent("SA productlist seeallcharts");
		} else if (type.compareTo("UPGRADE") == 0) {
			FlurryAgent.logEvent("SA productlist seeallupgrades");
		}

		Intent intent = new Intent(this, SeeAllListActivity.class);
		intent.putExtra(KEY_TYPE, type);
		intent.putExtra(KEY_LINE, line);
		// Request code 1000; onActivityResult looks only at the result code, not at this number.
		startActivityForResult(intent, 1000);
	}

	/**
	 * Product cell click callBack
	 */
	@Override
	public void onProductClicked(String type, int position) {

		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
			return;
		mLastClickTime = SystemClock.elapsedRealtime();

		InAppBillingProduct tmpProduct = null;

		// Choose a single product from a region product (Example: subscription/one lake)
		if (type.compareTo("CHART") == 0 || type.compareTo("UPGRADE") == 0) {
			FlurryService.logProductEvent(FlurryService.ProductListType.HORIZONTAL, type, position);

			// position is the index within that type's vector in the manager's static products
			// map. The vector must have an entry at that index.
			tmpProduct = (InAppBillingProduct) ((Vector) InAppProductsManager.getProductsMap().get(type)).get(position);
			
			// Brinotor+ opens a list filtered by its store ID only when more than one "npl2"
			// product can be bought. Otherwise it goes straight to the details screen.
			if( tmpProduct.getmProduct_Name().equals("Brinotor+") 
					&& InAppProductsManager.getInstance().getPurchasableProductsCountForType("npl2")>1 ) {
				Intent navPlusList = new Intent(this, SeeAllListActivity.class);
				navPlusList.putExtra(KEY_TYPE, type);
				navPlusList.putExtra(KEY_LINE, UPGRADE_LINE);
				navPlusList.putExtra(KEY_PRODUCT_TYPE, tmpProduct.getmStore_ID());
				startActivityForResult(navPlusList, 1000);
			} else {
				if( tmpProduct.getmProduct_Name().equals("npl2") ) {
					FlurryAgent.logEvent("Upgrades And Apps Brinotor Plus");
				}
				Intent intent = new Intent(this, ProductDetailsActivity.class);
				intent.putExtra(KEY_TYPE, type);
				intent.putExtra(KEY_STORE_ID, tmpProduct.getmStore_ID());
				startActivityForResult(intent, 1020);
			}
		} else {
			// Any other type, such as APP, is handed to NavInAppUtility with only its position.
			NavInAppUtility.onAppProductClicked(this, position);
		}
	}

	/**
	 * Walks the RegionCodes array and stops at the first entry that contains the product's region
	 * code and still has an unpurchased product. That entry's store IDs go to SeeAllListActivity
	 * as an array. If no entry qualifies, the details screen opens instead.
	 */
	private void onChartProductClick(InAppBillingProduct tmpProduct) {
		InAppProductsManager iapManager;
		Vector<InAppBillingProduct> tmpNavPlus;
		String regionCode = tmpProduct.getmRegion_Code();
		String[] array = getResources().getStringArray(R.array.RegionCodes);
		Vector<InAppBillingProduct> list = new Vector<>();
		iapManager = InAppProductsManager.getInstance();
		for(int i = 0; i<array.length;i++) {
			// contains is a substring test, so an entry like "A,B" matches region code "B".
			if( array[i].contains(regionCode) ) {
				list = iapManager.getNavPlusByRegionCode(this, array[i]);
				if( !iapManager.areAllSelectedProductsPurchased(list) ) {
					Intent navPlusList = new Intent(this, SeeAllListActivity.class);
					String[] navPlusStoreID = new String[list.size()];
					for(int j=0; j<list.size();j++)
						navPlusStoreID[j] = list.get(j).getmStore_ID();
					navPlusList.putExtra(KEY_PRODUCTS_FOR_REGION, navPlusStoreID);
					navPlusList.putExtra(KEY_TYPE, "CHART");
					navPlusList.putExtra(KEY_LINE, CHART_LINE);
					// The region list is titled with the upgrades string, although it opens on the
					// chart line.
					navPlusList.putExtra("KEY_SEE_ALL_LIST_TITLE", getResources().getString(R.string.product_list_upgrades));
					startActivityForResult(navPlusList, 1000);
					return;
				}
			}
		}
		Intent navPlusList = new Intent(this, ProductDetailsActivity.class);
		tmpNavPlus = iapManager.getNavPlusByRegionCode(this, tmpProduct.getmRegion_Code());
		// If every Brinotor+ product for the region is already purchased, the clicked product's
		// details are shown. Otherwise the first Brinotor+ product for the region is shown.
		navPlusList.putExtra(KEY_STORE_ID, iapManager.areAllSelectedProductsPurchased(tmpNavPlus)?tmpProduct.getmStore_ID():
			tmpNavPlus.get(0).getmStore_ID());
		navPlusList.putExtra(KEY_TYPE, "CHART");
		navPlusList.putExtra(KEY_LINE, CHART_LINE);
		startActivityForResult(navPlusList, 1020);
	}
	
	// Result from the See All list or the product details
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is passed on to this screen's caller before the code decides whether to
		// finish.
		this.setResult(resultCode,data);
		// RESULT_OK and the codes 11000, 11010 and 11020 close the shop. Any other code, such as
		// RESULT_CANCELED after the user backs out, keeps it open.
		switch (resultCode) {
		case RESULT_OK:
			finish();
			break;
		case 11000:
			finish();
			break;
		case 11010:
			finish();
			break;
		case 11020:
			finish();
			break;
		}

	}

	private void removeWaitingScreen() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The adapter is created on the UI thread; until this runs, mAdapter stays null.
				mAdapter = new ProductsListAdapter();
				if (mAdapter != null)
					setListAdapter(mAdapter);
			}
		});
		// This removal is posted after the adapter runnable, and both run in posting order on the
		// UI thread.
		if (mTmpRelativeLayout != null && mMainProductListRelativeLayout != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mMainProductListRelativeLayout.removeView(mTmpRelativeLayout);
				}
			});
		}
	}

	private class ProductsListAdapter extends BaseAdapter {
		public ProductsListAdapter() { }

		@Override
		public int getCount() {
			// Example: a map with three keys gives 4 rows, positions 0 to 2 for products and 3 for
			// restore.
			return (mAllProductsMap != null) ? (mAllProductsMap.size() + RESTORE_PURCHASE_BUTTON_CELL_COUNTER) : 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows 0 to 2 return their type's vector; the restore row and any other position
			// return null.
			Object products = null;

			switch(position) {
				case CHART_LINE:
					products = mAllProductsMap.get("CHART");
					break;
				case UPGRADE_LINE:
					products = mAllProductsMap.get("UPGRADE");
					break;
				case APPS_LINE:
					products = mAllProductsMap.get("APP");
					break;
				default:
					break;
			}

			return products;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {

			// A recycled restore cell is not a ProductCellView, so it is dropped and a new product
			// cell is built.
			if ( view instanceof RestorePurchaseCellView ) {
				view = null;
			}
			/**
			 * When getting for Convert view
			 * from listView, it contains the last cellView
			 * And can't "see all" link around.
			 * This will re-create cellviews with the "see all" link
			 */
			if ( view instanceof ProductCellView
					&& ((ProductCellView) view).getmHandleSeeAll() == null ) {
				view = null;
			}

			ProductCellView productCell = null;
			if ( view == null ) {
				// A fresh cell is built with the activity. A recycled cell has its product views
				// removed before it is refilled, so products are not added twice.
				productCell = new ProductCellView(mContext, (ProductListActivity)mContext);
			} else {
				productCell = (ProductCellView)view;
				productCell.removeAllProductView();
			}

			if ( mAllProductsMap != null ) {

				switch(position) {
					case CHART_LINE:
						// The map must hold a non-null "CHART" vector here. Each product becomes
						// one ProductView.
						for ( int i = 0; i < mAllProductsMap.get("CHART").size(); i++ ) {
							InAppBillingProduct product = mAllProductsMap.get("CHART").get(i);
							productCell.addSubView(new ProductView(mContext, product));
						}
						// The chart row hides "see all" at 3 products or fewer, while the other
						// two rows use ICON_LIMIT_NUMBER_TO_SHOW_SEE_ALL_LINK.
						if ( mAllProductsMap.get("CHART").size() <= 3 ) {
							productCell.setSeeAllVisibility(View.INVISIBLE);
						}

						productCell.setTitleTextView(getResources().getString(R.string.product_list_charts));
						// Set product constants
						productCell.setLine(position);
						productCell.setType("CHART");
						break;

					case UPGRADE_LINE:
						for ( int i = 0; i < mAllProductsMap.get("UPGRADE").size(); i++ ) {
							InAppBillingProduct product = mAllProductsMap.get("UPGRADE").get(i);
							productCell.addSubView(new ProductView(mContext, product));
						}
						if ( mAllProductsMap.get("UPGRADE").size() <= ICON_LIMIT_NUMBER_TO_SHOW_SEE_ALL_LINK ) {
							productCell.setSeeAllVisibility(View.INVISIBLE);
						}

						productCell.setTitleTextView(getResources().getString(R.string.product_list_upgrades));
						// Set product constants
						productCell.setLine(position);
						productCell.setType("UPGRADE");

						// An empty upgrades vector returns a new one-argument cell in place of the
						// filled one, which is hidden.
						if (mAllProductsMap.get("UPGRADE").size() <= 0) {
							productCell.setVisibility(View.GONE);
							return new ProductCellView(mContext);
						}
						break;

					case APPS_LINE:
						for ( int i = 0; i < mAllProductsMap.get("APP").size(); i++ ) {
							InAppBillingProduct product = mAllProductsMap.get("APP").get(i);
							productCell.addSubView(new ProductView(mContext, product));
						}
						if (mAllProductsMap.get("APP").size() <= ICON_LIMIT_NUMBER_TO_SHOW_SEE_ALL_LINK) {
							productCell.setSeeAllVisibility(View.INVISIBLE);
						}

						productCell.setTitleTextView(getResources().getString(R.string.product_list_apps));
						// Set product constants
						productCell.setLine(position);
						productCell.setType("APP");

						// An empty apps vector is handled the same way as the upgrades row: a new
						// one-argument cell is returned.
						if (mAllProductsMap.get("APP").size() <= 0) {
							productCell.setVisibility(View.GONE);
							return new ProductCellView(mContext);
						}
						break;
					// Position 3 is the one extra row counted by
					// RESTORE_PURCHASE_BUTTON_CELL_COUNTER after the three product rows.
					case 3:
						// Restore purchases cell
						return new RestorePurchaseCellView(mContext, ProductListActivity.this);
					default:
						break;
				}
				return productCell;
			}
			// Reached only when the map is null, and getCount is then 0, so the list asks for no
			// views.
			return null;
		}

		/**
		 * Adds a real product only when exactly one product of its type is purchasable, and a fake
		 * product only when the count is not 1. With a count of 1 the real product shows; with 2
		 * the fake one shows.
		 */
		private void selectTheRightVisibleProductForType(ProductCellView productCell, InAppBillingProduct product,int typeProductsPurchasable) {
			if( !product.ismFake() && typeProductsPurchasable == 1 ) {
				productCell.addSubView(new ProductView(mContext, product));
			} else if ( product.ismFake() && typeProductsPurchasable != 1 )  {
					productCell.addSubView(new ProductView(mContext, product));
			}
		}
	}
}
