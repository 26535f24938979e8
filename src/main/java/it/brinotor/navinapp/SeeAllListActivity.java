/*
 * Shows a vertical list of in-app products of one type, picked by the starting intent's extras,
 * with one SeeAllCellView per row. onCreate reads the type and options, sets up the title bar,
 * takes the type's products from InAppProductsManager's map and copies them into tmpProductList
 * filtered by product-type suffix, by a list of store IDs, or not at all, for the adapter. When
 * the type's list is empty it lays a wait view over the screen and asks the manager for products;
 * onProductsListReady then removes the overlay and installs a new adapter on the UI thread.
 * Tapping a row opens product details or, for apps, hands off to NavInAppUtility, and results from
 * details are passed back to this activity's caller.
 */
package it.brinotor.navinapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.brinotor.flurry.FlurryService;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.HashMap;
import java.util.Vector;

public class SeeAllListActivity extends TranslucentListActivity implements NavInAppProductsListRequest {

	/**
	 * Intent extra key; its mere presence selects the upgrades title.
	 */
	public final static String KEY_SEE_ALL_LIST_TITLE = "KEY_SEE_ALL_LIST_TITLE";
	private Context mContext = null;
	private SeeAllListAdapter mSeeAllListAdapter = null;

	private Vector<InAppBillingProduct> mProductList = null;

	/**
	 * From the LINE extra; a value of at least 0, together with a type other than "NULL", is
	 * needed before products are read from the map.
	 */
	private int mLine = -1;
	/**
	 * 0 shows a back button, 1 shows a map button, any other value adds no left button.
	 */
	private int mUpperLeftButtonType = 0;
	private String mType = "NULL";
	private RelativeLayout mSeeAllListLayout;

	/**
	 * Filtered copy built once in onCreate; the adapter created there holds this same vector.
	 */
	private Vector<InAppBillingProduct> tmpProductList = new Vector<InAppBillingProduct>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.seealllistlayout);

		mContext = this;
		mProductList = new Vector<InAppBillingProduct>();
		// All extras are read from getExtras() without a null check, so the starting intent must
		// carry a bundle.
		mLine = this.getIntent().getExtras().getInt("LINE");
		mType = this.getIntent().getExtras().getString("TYPE");
		mUpperLeftButtonType = this.getIntent().getExtras().getInt("UPPER_BUTTON");

		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if (handler != null) {
            String upgradesTitle = this.getIntent().getExtras().getString(KEY_SEE_ALL_LIST_TITLE);
            // UPGRADE or a present title extra gives the upgrades title, though the extra's own
            // text is not shown; CHART and APP get their titles and any other type leaves the
            // title unchanged.
            if (mType.compareTo("UPGRADE")==0 || upgradesTitle != null)
            	handler.setTitle(getResources().getString(R.string.product_list_upgrades));
            else if (mType.compareTo("CHART")==0)
        		handler.setTitle(getResources().getString(R.string.product_list_charts));
        	else if (mType.compareTo("APP")==0)
        		handler.setTitle(getResources().getString(R.string.product_list_apps));

			// Both button kinds just finish this activity.
			if(mUpperLeftButtonType == 0) {
					handler.setBackButton(R.string.back,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				} );
			}
			else if(mUpperLeftButtonType == 1)
				handler.setLeftButton(R.string.map, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			// The handler is closed only after the title and buttons are configured.
			handler.closeHandler();
		}

		mSeeAllListLayout = (RelativeLayout)findViewById(R.id.seeAllListLayout);
		if((mLine >=0) && (mType.compareTo("NULL")!=0)){
			HashMap<String, Vector<InAppBillingProduct>> tmpHashMap = InAppProductsManager.getProductsMap();
			if(tmpHashMap != null)
				mProductList = tmpHashMap.get(mType);
			else
				mProductList = new Vector<InAppBillingProduct>();
			
	        String upgradeType = this.getIntent().getExtras().getString("PRODUCT_TYPE");
	        String[] upgradeTypeForRegion = this.getIntent().getExtras().getStringArray("KEY_PRODUCTS_FOR_REGION");
	        
	        // PRODUCT_TYPE wins over the region array: it keeps non-fake products whose store ID
	        // ends with the suffix after the last dot of the extra.
	        if ( upgradeType != null) {
	        	
	        	for (int i=0;i<mProductList.size();i++)
				{
				    if (!mProductList.get(i).ismFake() && //check if it is a fake product
		        		mProductList.get(i).getmStore_ID().endsWith(getRightShowableProductExtension(upgradeType)))			// show product only the product of the same to the one of the caller activity
				    {
				    	tmpProductList.add(mProductList.get(i));
				    }
				}
	        	
	        	mSeeAllListAdapter = new SeeAllListAdapter(tmpProductList);	
	        }
	        else 
	        {
	        	if (upgradeTypeForRegion != null) {

					
	        		// Here rows follow the array's order rather than the map's, and IDs the
	        		// manager does not know or marks fake are skipped.
	        		for(int i = 0; i < upgradeTypeForRegion.length; i++)
	        		{
	        			InAppBillingProduct tmpProduct = InAppProductsManager.getInstance().getProductByStoreID(upgradeTypeForRegion[i]);
	        			if (tmpProduct != null && !tmpProduct.ismFake())
	        				tmpProductList.add(tmpProduct); 
					}
	        		
	        		mSeeAllListAdapter = new SeeAllListAdapter(tmpProductList);	
				}
				else
				{
		        	// With neither extra, every product of the type is copied, fake ones included.
		        	for (InAppBillingProduct product : mProductList) {
					    tmpProductList.add(product);
					}
		        	
		        	mSeeAllListAdapter = new SeeAllListAdapter(tmpProductList);	
				}
	        }
			
			setListAdapter(mSeeAllListAdapter);
		
		}
		// An empty list shows the wait overlay and asks the manager for products with this
		// activity as listener.
		if(mProductList.isEmpty()){
			createWaitViewWhileRetrievingData();
			if(InAppProductsManager.getInstance() != null)
				InAppProductsManager.getInstance().GetProducts(null, true, this);
		}
	}

	/**
	 * Returns the text after the last dot, e.g. "a.b.xyz" gives "xyz"; with no dot lastIndexOf is
	 * -1, so the whole string comes back.
	 */
	private String getRightShowableProductExtension (String upgradeProductStoreID) {
		return upgradeProductStoreID.substring(upgradeProductStoreID.lastIndexOf('.') + 1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshing on each resume rebinds the visible cells, so bought or locked changes made in
		// the details screen show on return.
		mSeeAllListAdapter.notifyDataSetChanged();
	}
	private RelativeLayout mTmpRelativeLayout = null; 
	private float mTitleTextSize = 20;
	/**
	 * Builds a white full-size layer holding a centered column with a message and a spinner, and
	 * adds it on top of seeAllListLayout; the layer is kept in mTmpRelativeLayout so
	 * onProductsListReady can remove it.
	 */
	private void createWaitViewWhileRetrievingData() {
		mTmpRelativeLayout = new RelativeLayout(mContext);
		mTmpRelativeLayout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		mTmpRelativeLayout.setLayoutParams(layoutParams);
			
		LinearLayout tmpVerticalLinearLayout = new LinearLayout(mContext);
		tmpVerticalLinearLayout.setBackgroundColor(Color.WHITE);
		tmpVerticalLinearLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams layoutParamsLinearlayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);				
		layoutParamsLinearlayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParamsLinearlayout.addRule(RelativeLayout.CENTER_VERTICAL);
		tmpVerticalLinearLayout.setLayoutParams(layoutParamsLinearlayout);
			

		TextView tmpUserWaitingMessageTextView = new TextView(mContext);
		tmpUserWaitingMessageTextView.setText(R.string.product_list_wait_text);
		tmpUserWaitingMessageTextView.setBackgroundColor(Color.WHITE);
		tmpUserWaitingMessageTextView.setTextColor(Color.BLACK);
		tmpUserWaitingMessageTextView.setTextSize(mTitleTextSize);
		tmpUserWaitingMessageTextView.setGravity(Gravity.CENTER);
		// The message is GONE, so only the spinner is visible.
		tmpUserWaitingMessageTextView.setVisibility(View.GONE);
		LinearLayout.LayoutParams layoutParamsTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tmpUserWaitingMessageTextView.setLayoutParams(layoutParamsTextView);
			
		ProgressBar mStartChallengeProgressBar = new ProgressBar(SeeAllListActivity.this, null);
		mStartChallengeProgressBar.setBackgroundColor(Color.WHITE);
		android.widget.LinearLayout.LayoutParams layoutParamsProgressBar =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsProgressBar.gravity = Gravity.CENTER;
		mStartChallengeProgressBar.setLayoutParams(layoutParamsProgressBar);
			
		tmpVerticalLinearLayout.addView(tmpUserWaitingMessageTextView);
		tmpVerticalLinearLayout.addView(mStartChallengeProgressBar);
		mTmpRelativeLayout.addView(tmpVerticalLinearLayout);
		mSeeAllListLayout.addView(mTmpRelativeLayout);
	}

	private long mLastClickTime;
		
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Ignores taps within 1000 ms of the last accepted one, e.g. taps at 5000 ms and 5600 ms
		// differ by 600, so the second is dropped and mLastClickTime stays 5000.
		if(SystemClock.elapsedRealtime() - mLastClickTime < 1000)
			return;
		mLastClickTime = SystemClock.elapsedRealtime();
		
		super.onListItemClick(l, v, position, id);

		//Flurry Analytics
		FlurryService.logProductEvent(FlurryService.ProductListType.VERTICAL, mType, position);
		
		// Non-APP types open details for the tapped row's store ID with request code 1020; APP
		// rows pass only the position to NavInAppUtility.
		if(!mType.equals("APP")) 
		{
			Intent intent = new Intent(this, ProductDetailsActivity.class);
			intent.putExtra("TYPE", mType);
			intent.putExtra("STORE_ID", ((InAppBillingProduct)mSeeAllListAdapter.getItem(position)).getmStore_ID());
			startActivityForResult(intent, 1020);
		}
		else 
		{
			NavInAppUtility.onAppProductClicked(this, position);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is forwarded to this activity's caller, and either of these two codes also
		// closes this list.
		setResult(resultCode, data);
		if (resultCode==11010 || resultCode==11020)
			finish();


	}

	@Override
	public void onProductsListReady(
			HashMap<String, Vector<InAppBillingProduct>> productsMap) {
		// The callback may arrive off the UI thread, so view changes are posted with
		// runOnUiThread; the removal is skipped when no overlay was created.
		if(mSeeAllListLayout != null && mTmpRelativeLayout != null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mSeeAllListLayout.removeView(mTmpRelativeLayout);
				}
			});
			
		}
		
		if((mLine >=0) && (mType.compareTo("NULL")!=0)){
			HashMap<String, Vector<InAppBillingProduct>> tmpHashMap = InAppProductsManager.getProductsMap();
			if(tmpHashMap != null)
				mProductList = tmpHashMap.get(mType);
			else
				mProductList = new Vector<InAppBillingProduct>();
		
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The new adapter takes the map's list for mType directly and replaces the one
					// set in onCreate.
					mSeeAllListAdapter = new SeeAllListAdapter(mProductList);
					setListAdapter(mSeeAllListAdapter);
					
				}
			});
			
		}
		
	}

	private class SeeAllListAdapter extends BaseAdapter {

		Vector<InAppBillingProduct> mProducts = null;

		/**
		 * Keeps a reference to the given vector, so later changes to it show after
		 * notifyDataSetChanged.
		 */
		public SeeAllListAdapter(Vector<InAppBillingProduct> productList) {
			super();
			mProducts = productList;
		}

		@Override
		public int getCount() {
			return mProducts.size();
		}

		@Override
		public Object getItem(int position) {
			return mProducts.get(position);
		}

		@Override
		public long getItemId(int id) {
			// The row id is simply the position.
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			SeeAllCellView cellSeeAllView = null;
			
			// A recycled cell is rebound to the new product with setProduct then setUI, since its
			// views still hold the previous row's data.
			if (view == null) {
				cellSeeAllView = new SeeAllCellView(mContext, mProducts.get(position));
			}
			else {
				cellSeeAllView = (SeeAllCellView)view;
				cellSeeAllView.setProduct(mProducts.get(position));
				cellSeeAllView.setUI();
			}
			
			// Rows alternate colors: even positions are white and odd ones gray, e.g. position 3
			// gets the gray background.
			if (position % 2 != 0) {
				cellSeeAllView.setBackgroundColor(false);
			} 
			else {
				cellSeeAllView.setBackgroundColor(true);
			}
			
			return cellSeeAllView;
		}
	}
}
