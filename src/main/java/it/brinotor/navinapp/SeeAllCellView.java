/*
 * Builds one row of a product list by inflating the cell layout into this LinearLayout;
 * initUIComponents then looks up its child views and fills them from an InAppBillingProduct: the
 * icon from a local file, a locked or bought badge, the name, an expiry line, and the price or
 * bought label. The product is shared state. The two-argument constructor binds it at once, while
 * a cell made with the context-only constructor, or a reused one, needs setProduct followed by
 * setUI before it shows data. setBackgroundColor, decreaseImageSize and the text setters use the
 * view fields that initUIComponents assigns, so they must come after a bind.
 */
package it.brinotor.navinapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.resources.R;

public class SeeAllCellView extends LinearLayout {

	/**
	 * Base edge of the product image in dp, before decreaseImageSize scales it by its factor and
	 * the screen density.
	 */
	private final int IMAGE_SIZE_X = 110;
	private final int IMAGE_SIZE_Y = 110;
	
	/**
	 * Product this cell shows; initUIComponents reads it without a null check, so it must be set
	 * before that method runs.
	 */
	private InAppBillingProduct mNavProduct = null;
	
	private LinearLayout mSeeAllMainLinearLayout = null;
	
	private ImageView mProductImageSeeAllImageView = null;
	private ImageView mProductImageGrayMask;
	private ImageView mProductStatusImage;
	private LinearLayout mSeeAllTextLinearLayout = null;
	
	private TextView mProductNameSeeAllTextView = null;
	private TextView mProductDetailSeeAllTextView = null;
	private TextView mProductPriceSeeAllTextView = null;
	
	public SeeAllCellView(Context context) {
		super(context);
		mNavProduct = null;
		View.inflate(getContext(), R.layout.cellseealllayout, this);
		// mNavProduct was set to null just above, so this constructor never binds; the view fields
		// stay null until setUI runs.
		if (mNavProduct != null)
			initUIComponents();
	}
	
	public SeeAllCellView(Context context, InAppBillingProduct product) {
		super(context);
		mNavProduct = product;
		View.inflate(getContext(), R.layout.cellseealllayout, this);
		initUIComponents();
	}
	
	private void initUIComponents() {
		
		// set main layout
		mSeeAllMainLinearLayout = (LinearLayout)findViewById(R.id.seeAllMainLinearLayout);
				
		// set product image
		mProductImageSeeAllImageView = (ImageView)findViewById(R.id.productImageSeeAllImageView);
		mProductImageGrayMask = (ImageView) findViewById(R.id.productImageGrayMask);
		mProductStatusImage = (ImageView)findViewById(R.id.productStatusImage);
		
		Bitmap iconBitmap = null;
		
		// The icon is decoded only when a local path exists; if decodeFile cannot read the file it
		// returns null and the image from the layout stays.
		String iconPath = mNavProduct.getmIcon_Local_Path();
		if(iconPath != null)
		{
			iconBitmap = BitmapFactory.decodeFile(mNavProduct.getmIcon_Local_Path());
		}
		
		// A zero product id keeps the layout image even when the icon decoded.
		if (mNavProduct.getmBrinotor_Product_Id() != 0 && iconBitmap != null)
		{
			mProductImageSeeAllImageView.setImageBitmap(iconBitmap);
		}
        // Locked is tested first, so a product that is both locked and bought gets the gray mask
        // and lock badge; INVISIBLE hides the badge but keeps its space.
        if (mNavProduct.ismLocked())
        {
        	mProductImageGrayMask.setVisibility(View.VISIBLE);
        	mProductStatusImage.setVisibility(View.VISIBLE);
        	mProductStatusImage.setImageResource(R.drawable.locked);
        }
        else if (mNavProduct.ismBought())
        {
            mProductImageGrayMask.setVisibility(View.INVISIBLE);
            mProductStatusImage.setImageResource(R.drawable.bought);
            mProductStatusImage.setVisibility(View.VISIBLE);
        } 
        else
        {
            mProductImageGrayMask.setVisibility(View.INVISIBLE);
            mProductStatusImage.setVisibility(View.INVISIBLE);
        }
		
		// set product details
		mSeeAllTextLinearLayout = (LinearLayout)findViewById(R.id.seeAllTextLinearLayout);
		
		// set name
		mProductNameSeeAllTextView = (TextView)findViewById(R.id.productNameSeeAllTextView);
		mProductNameSeeAllTextView.setText(mNavProduct.getmProduct_Name());
		
		//set detail
		mProductDetailSeeAllTextView = (TextView)findViewById(R.id.productDetailSeeAllTextView);
		// The expiry line appears only for store IDs ending in "npl2": bought and not expired
		// gives blue "expires" text plus the formatted date, not bought and expired gives red
		// expired text, and every other case uses GONE so the line takes no space.
		if(mNavProduct.ismBought() && !mNavProduct.ismExpired() && mNavProduct.getmStore_ID().endsWith("npl2")) {

			mProductDetailSeeAllTextView.setVisibility(View.VISIBLE);
			mProductDetailSeeAllTextView.setTextColor(Color.BLUE);
			
			String expirationDateStr = mNavProduct.provideFormattedExpiredDate(getContext());		
			mProductDetailSeeAllTextView.setText(getContext().getString(R.string.expires_text) + " " + expirationDateStr);
		}
		else if(!mNavProduct.ismBought() && mNavProduct.ismExpired() && mNavProduct.getmStore_ID().endsWith("npl2")) {
			mProductDetailSeeAllTextView.setVisibility(View.VISIBLE);
			mProductDetailSeeAllTextView.setTextColor(Color.RED);
			String expired = getContext().getString(R.string.expired_text);
			mProductDetailSeeAllTextView.setText(expired);
		}
		else {
			mProductDetailSeeAllTextView.setVisibility(View.GONE);
		}
		
		// set price or "Bought"
		mProductPriceSeeAllTextView = (TextView)findViewById(R.id.productPriceSeeAllTextView);
		// Bought products show the string resource whose id provideBoughtText returns, others show
		// the price's string form; both get a " >" suffix.
		if(mNavProduct.ismBought())
			mProductPriceSeeAllTextView.setText(getContext().getString(mNavProduct.provideBoughtText()) + " >"); 
		else
			mProductPriceSeeAllTextView.setText(mNavProduct.getmPrice() + " >");
		
	}
	
	private void addedBlackMaskToTheProductIcon() {
		
		Bitmap mainImage = ((BitmapDrawable)mProductImageSeeAllImageView.getDrawable()).getBitmap();

		// ottiene le dimensioni dell'immagine
		int width = mainImage.getWidth();
		int height = mainImage.getHeight();

		// dichiara il bitmap finale
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// asssegna la bitmap ad un canvas per poter modificare l'immagine (da canvas a bitmap)
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint();
		paint.setColor(Color.argb(100, 0, 0, 0));
		paint.setStrokeWidth(5);
    	canvas.drawBitmap(mainImage, 0, 0, paint);
    	
    	// draw round rect
    	canvas.drawColor(Color.TRANSPARENT);
		canvas.drawRoundRect(new RectF(0, 0, width, height), IMAGE_SIZE_X, IMAGE_SIZE_Y, paint);
		
		//setta il bitmap finale con la modifica apportata all'interno del canvas
		mProductImageSeeAllImageView.setImageBitmap(result);
	}
	
	/**
	 * Overload taking a flag instead of a color: true paints white, false paints light gray
	 * #EBEBEB, on the main and text layouts, the image, the name and the price; the detail text
	 * keeps its background.
	 */
	public void setBackgroundColor(boolean colorFlag) {
		
		if (colorFlag) {
			mSeeAllMainLinearLayout.setBackgroundColor(Color.WHITE);
			mProductImageSeeAllImageView.setBackgroundColor(Color.WHITE);
			mSeeAllTextLinearLayout.setBackgroundColor(Color.WHITE);
			mProductNameSeeAllTextView.setBackgroundColor(Color.WHITE);
			mProductPriceSeeAllTextView.setBackgroundColor(Color.WHITE);
		}
		else {
			mSeeAllMainLinearLayout.setBackgroundColor(Color.parseColor("#EBEBEB"));
			mProductImageSeeAllImageView.setBackgroundColor(Color.parseColor("#EBEBEB"));
			mSeeAllTextLinearLayout.setBackgroundColor(Color.parseColor("#EBEBEB"));
			mProductNameSeeAllTextView.setBackgroundColor(Color.parseColor("#EBEBEB"));
			mProductPriceSeeAllTextView.setBackgroundColor(Color.parseColor("#EBEBEB"));
		}
	}
	
	/**
	 * Only stores the product; no view changes until setUI is called.
	 */
	public void setProduct(InAppBillingProduct product) {
		mNavProduct = product;
	}
	
	public void setUI() 
	{
		initUIComponents();
	}
	
	/**
	 * Resizes the image box, e.g. scaleFactor 0.5 at density 2.0 gives 110 * 0.5 * 2.0 = 110 px
	 * per side, with the cast to int dropping any fraction.
	 */
	public void decreaseImageSize(double scaleFactor)
	{
		float density = getContext().getResources().getDisplayMetrics().density;

		int w = (int) ( IMAGE_SIZE_X * scaleFactor * density);
		int h = (int) ( IMAGE_SIZE_Y * scaleFactor * density);

		ViewGroup.LayoutParams imageParams = mProductImageSeeAllImageView.getLayoutParams();
		imageParams.width = w;
		imageParams.height = h;
		// FIT_XY stretches the bitmap to fill the new box whatever its aspect ratio.
		mProductImageSeeAllImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mProductImageSeeAllImageView.setLayoutParams(imageParams);
	}

	public void setNameText(String nameText)
	{	
		mProductNameSeeAllTextView.setText(nameText);
	}
	
	/**
	 * Writes the plain number, e.g. 4.99 becomes "4.99", without the " >" suffix that
	 * initUIComponents adds.
	 */
	public void setPriceText(double priceText)
	{
		mProductPriceSeeAllTextView.setText(Double.toString( priceText));
	}
}
