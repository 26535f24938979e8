/*
 * Builds an invitation card for one in-app product from an inflated layout that shows the
 * product's name, price and a locally stored icon. The layout is not added to this RelativeLayout,
 * so callers get it through getView. Tapping the card logs an event, sets mPressed, starts
 * ProductDetailsActivity for result through the host activity, and asks the listener to remove the
 * card. The close button only logs and asks for removal. The two-argument constructor leaves the
 * product null, so the card stays unfilled until setmProduct is followed by refreshInvitationData.
 */
package it.brinotor.invitation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.brinotor.flurry.FlurryService;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.resources.R;

public class InvitationView extends RelativeLayout{

	private Context mContext = null;
	private RelativeLayout mMainInvitationRelativeLayout = null;
	private TextView mTitleInvitationTextView = null;
	private TextView mPriceInvitationTextView = null;
	private ImageView mImageInvitationImageView = null;
	private ImageButton mCloseInvitationImageButton = null;
	private InAppBillingProduct mProduct;
	/**
	 * Sent with every logged event. It stays 0 when the two-argument constructor is used.
	 */
	private int mProductIndex;
	private OnInvitationClickListener mListener = null;
	private String iconPath = null;
	private int mScreenSize;
	/**
	 * Points to this view so the click listeners below can pass the outer instance to the
	 * listener.
	 */
	private InvitationView mMe = null;
	private boolean mPressed = false;
	
	
	public InvitationView(Context context, OnInvitationClickListener listener, InAppBillingProduct mProduct2, int prodIndex) {
		super(context);
		mContext = context;
		mProduct = mProduct2;
		mProductIndex = prodIndex;
		mListener = listener;
		mMe = this;		
		
		initUI();
		
		initOnClickActions();
	}
	

	public InvitationView(Context context, OnInvitationClickListener listener) {
		super(context);
		mContext = context;
		mListener = listener;
		mMe = this;		
		
		initUI();
		
		initOnClickActions();
	}

	@SuppressWarnings("deprecation")
	private void initUI(){				
		// Inflated with a null root, so the layout has no parent until the caller adds the view
		// returned by getView.
		mMainInvitationRelativeLayout = (RelativeLayout)RelativeLayout.inflate(mContext, R.layout.new_single_app_chart_invitation, null);
			
		mImageInvitationImageView = (ImageView) getmMainInvitationRelativeLayout().findViewById(R.id.invitationImageView);
		mTitleInvitationTextView = (TextView) getmMainInvitationRelativeLayout().findViewById(R.id.productNameInvitationTextView);
		mCloseInvitationImageButton = (ImageButton) getmMainInvitationRelativeLayout().findViewById(R.id.closeInvitationImageButton);
		mPriceInvitationTextView = (TextView) getmMainInvitationRelativeLayout().findViewById(R.id.priceInvitationTextView);
		
		setupInvitationData();

	}
	
	public void refreshInvitationData(){
		setupInvitationData();
	}

	private void setupInvitationData() {
		
		
		// With no product, the text and image views keep the values from the layout.
		if(mProduct==null)
			return;
		iconPath = mProduct.getmIcon_Local_Path();
		
		mTitleInvitationTextView.setText(mProduct.getmProduct_Name());
		mPriceInvitationTextView.setText(mProduct.getmPrice());
		Bitmap iconBitmap = null;
		// decodeFile returns null for a file it cannot read or decode, and then the image view
		// keeps its current image.
		if(iconPath!=null)
			iconBitmap = BitmapFactory.decodeFile(iconPath);
		
		if(iconBitmap!=null)
		{
			mImageInvitationImageView.setImageBitmap(iconBitmap);
		}

	}
	

	private class InvitationOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			
			FlurryService.logProductEvent("SA invitation getachart", "CHART", mProductIndex);

			mPressed = true;
					
			Intent intent = new Intent(mContext, ProductDetailsActivity.class);
			intent.putExtra("TYPE", "CHART");
			intent.putExtra("STORE_ID", mProduct.getmStore_ID());
			((Activity)mContext).startActivityForResult(intent, 1020);
			if(mListener!=null){
				// Passes both this object and its layout so the listener can identify the card and
				// detach the layout from its parent.
				mListener.onRemoveInvitation(mMe, getView());
			}
			
		}
	}
	


	private void initOnClickActions() {
		// The close ImageButton is clickable, so taps on it are handled by its own listener and
		// not by this card-wide one.
		getmMainInvitationRelativeLayout().setOnClickListener(new InvitationOnClickListener());
		mCloseInvitationImageButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {					
						
						FlurryService.logProductEvent("SA invitation close", "CHART", mProductIndex);

						
						if(mListener!=null){
							mListener.onRemoveInvitation(mMe, getView());
						}	
					}					
		});

	}
	
	public interface OnInvitationClickListener{
		/**
		 * Called from both the card tap and the close tap; the view argument is the inflated
		 * layout.
		 */
		void onRemoveInvitation(InvitationView closedInvitation,  View view);
	}
	
	public View getView() {
		return getmMainInvitationRelativeLayout();
	}
	
	public RelativeLayout getmMainInvitationRelativeLayout() {
		return mMainInvitationRelativeLayout;
	}


	/**
	 * Replacing the layout does not re-find the child views or reattach the click listeners, which
	 * stay bound to the old layout.
	 */
	public void setmMainInvitationRelativeLayout(
			RelativeLayout mMainInvitationRelativeLayout) {
		this.mMainInvitationRelativeLayout = mMainInvitationRelativeLayout;
	}

	public TextView getmTitleInvitationTextView() {
		return mTitleInvitationTextView;
	}

	public void setmTitleInvitationTextView(
			TextView mTitleInvitationTextView) {
		this.mTitleInvitationTextView = mTitleInvitationTextView;
	}


	public ImageView getmImageInvitationImageView() {
		return mImageInvitationImageView;
	}


	public void setmImageInvitationImageView(ImageView mImageInvitationImageView) {
		this.mImageInvitationImageView = mImageInvitationImageView;
	}


	public InAppBillingProduct getmProduct() {
		return mProduct;
	}


	public void setmProduct(InAppBillingProduct mProduct) {
		this.mProduct = mProduct;
	}


	public boolean ismPressed() {
		return mPressed;
	}


	public void setmPressed(boolean mPressed) {
		this.mPressed = mPressed;
	}


	public int getmProductIndex() {
		return mProductIndex;
	}


	public void setmProductIndex(int mProductIndex) {
		this.mProductIndex = mProductIndex;
	}


	public int getmScreenSize() {
		return mScreenSize;
	}


	/**
	 * Only stored here; nothing in this class reads it.
	 */
	public void setmScreenSize(int mScreenSize) {
		this.mScreenSize = mScreenSize;
	}

	
}
