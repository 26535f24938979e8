/*
 * Builds one store cell for an InAppBillingProduct. The cell shows the product's local icon, a
 * gray mask, a bought or locked badge, an extra badge for product id 7, and name and price labels.
 * The two-argument constructor inflates the layout and runs initUIComponents. That method picks
 * the icon and its size by product id, then calls the extra-badge, status and label helpers in
 * that order, and every helper reads the product held in mNavProduct. Sizes come from fixed base
 * constants times a scale factor and the display density. A tap on the icon reaches the hosting
 * context as a type string and list position.
 */
package it.brinotor.navinapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.resources.R;

public class ProductView extends LinearLayout implements android.view.View.OnClickListener{

    private ImageView mProductImage;
    private ImageView mStatusImage;
    private ImageView mNavplusStatusImage;//ProductId: 7
    private ImageView mGrayMask;
    private TextView mProductNameTextView;
    private TextView mProductPriceTextView;
    /**
     * Base edge multiplied by a scale factor and the display density to get pixels, e.g. 110 × 0.6
     * × 2.0 = 132 px.
     */
    private final int PRODUCT_IMAGE_SIZE_X = 110;
    private final int PRODUCT_IMAGE_SIZE_Y = 110;
    private final int STATUS_IMAGE_SIZE_X = 50;
    private final int STATUS_IMAGE_SIZE_Y = 50;
    /**
     * The extra badge for id 7 is not square: at scale 1.0 and density 2.0 it becomes 116 × 36 px.
     */
    private final int STATUS_NAVPLUS_SIZE_X = 58;
    private final int STATUS_NAVPLUS_SIZE_Y = 18;
    private Context mContext;
    private InAppBillingProduct mNavProduct;
    /**
     * Shrink factor shared by the gray mask, the status badge and the icons of every product
     * except ids 4 and 7.
     */
    private final double mScaleFactor = 0.6;

    /**
     * Receiver of icon taps; it stays null with the one-argument constructor, and then onClick
     * does nothing.
     */
    private HandleProductClicked mHandleProductClicked = null;
    public ProductView(Context context) {
        super(context);
        mContext = context;
        inflate(mContext, R.layout.navproductviewlayout, this);
        initUIComponents();
    }
    public ProductView(Context context, InAppBillingProduct navProduct) {
        super(context);
        mContext = context;
        mNavProduct = new InAppBillingProduct();
        mNavProduct = navProduct;
        inflate(mContext, R.layout.navproductviewlayout, this);
        // The context also serves as the click handler, so it must implement HandleProductClicked
        // or this cast throws ClassCastException; it is assigned before initUIComponents registers
        // the click listener.
        mHandleProductClicked = (HandleProductClicked) mContext;
        initUIComponents();
    }

    /**
     * Order matters: the mask and icon are sized first, handleStatusImage may then reveal the mask
     * over the icon, and the labels are filled last.
     */
    private void initUIComponents(){
        mProductImage = (ImageView) findViewById(R.id.productImage);
        mGrayMask = (ImageView) findViewById(R.id.grayMask);
        setProportionalImageSizeForGrayMask(mScaleFactor);
        mProductImage.setOnClickListener(this);
        Bitmap iconBitmap = null;
        String iconPath = mNavProduct.getmIcon_Local_Path();
        // With no local path the bitmap stays null, and decodeFile also returns null for a file it
        // cannot decode, so every branch tests iconBitmap rather than the path.
        if(iconPath!= null)
        	iconBitmap = BitmapFactory.decodeFile(mNavProduct.getmIcon_Local_Path());
        // Ids 4, 7 and 3 fall back to the rounded gray placeholder when no icon decodes, while ids
        // 6, 5 and 2 keep whatever the layout supplies. Ids 4 and 7 are drawn at full size and the
        // others at mScaleFactor; any other id leaves the icon at its layout size.
        if(mNavProduct.getmBrinotor_Product_Id()==4){
            if(iconBitmap!=null)
                mProductImage.setImageBitmap(iconBitmap);
            else
                mProductImage.setImageResource(R.drawable.rounded_gray_mask);
            setProportionalImageSizeForProductImage(1.0);//4 -> charts
        }else if(mNavProduct.getmBrinotor_Product_Id()==7){
            if(iconBitmap!=null)
                mProductImage.setImageBitmap(iconBitmap);
            else
                mProductImage.setImageResource(R.drawable.rounded_gray_mask);
            setProportionalImageSizeForProductImage(1.0);//7 -> Brinotor Plus
        }else if(mNavProduct.getmBrinotor_Product_Id()==6){            
            if(iconBitmap!=null){
                mProductImage.setImageBitmap(iconBitmap);               
            }
            setProportionalImageSizeForProductImage(mScaleFactor);//6 -> app
        }else if(mNavProduct.getmBrinotor_Product_Id()==3){
            if(iconBitmap!=null)
                mProductImage.setImageBitmap(iconBitmap);
            else
                mProductImage.setImageResource(R.drawable.rounded_gray_mask);
            setProportionalImageSizeForProductImage(mScaleFactor);//3 -> upgrade
        }else if(mNavProduct.getmBrinotor_Product_Id()==5){
            if(iconBitmap!=null)
                mProductImage.setImageBitmap(iconBitmap);
            setProportionalImageSizeForProductImage(mScaleFactor);//5 -> upgrade
        }else if(mNavProduct.getmBrinotor_Product_Id()==5){
            if(iconBitmap!=null)
                mProductImage.setImageBitmap(iconBitmap);
            setProportionalImageSizeForProductImage(mScaleFactor);//5 -> upgrade
        }else if(mNavProduct.getmBrinotor_Product_Id()==2){
            if(iconBitmap!=null)
                mProductImage.setImageBitmap(iconBitmap);
            setProportionalImageSizeForProductImage(mScaleFactor);
        }

        handleNavplusStatusImage();// Only for "ProductId : 7"
        handleStatusImage();	
        handleTextLabelLenghtAndLinesNumber();

    }
    /**
     * This method decides if the product_name should be allocated in 1 or 2 lines.Since the product_name_label is attached under the productImageView.
     */
    private void handleTextLabelLenghtAndLinesNumber(){
        mProductNameTextView = (TextView) findViewById(R.id.productNameTextView);
        mProductNameTextView.setText(mNavProduct.getmProduct_Name());
        // Measured in pixels with the label's own paint, so it can be compared with a pixel cell
        // width.
        int textWidth = (int)mProductNameTextView.getPaint().measureText(mNavProduct.getmProduct_Name());
        float density  = getContext().getResources().getDisplayMetrics().density;
        int cellWidth;
        // Density is truncated to an int before scaling, so the id 4 cell is 110 px at density 1.5
        // and 220 px at 2.0. For every other id the product is 0, so any name with a positive
        // measured width gets two lines.
        if(mNavProduct.getmBrinotor_Product_Id() == 4)
            cellWidth = PRODUCT_IMAGE_SIZE_X * (int)(density)*1;//4 -> Charts
        else
            cellWidth = PRODUCT_IMAGE_SIZE_X * (int)(density)*0;//other products
        if(textWidth > cellWidth){
            mProductNameTextView.setLines(2);
        }else{
            mProductNameTextView.setLines(1);
        }

        //Handles Text on price label
        mProductPriceTextView = (TextView) findViewById(R.id.productPriceTextView);
        // Resolved whether or not the product is bought, because it also selects the price color
        // below.
        String providedBoughtText = mContext.getString(mNavProduct.provideBoughtText());
        if(mNavProduct.ismBought())
            mProductPriceTextView.setText( providedBoughtText );
        else
            mProductPriceTextView.setText(mNavProduct.getmPrice());

        // The color depends only on whether the bought text equals the upgrades_available string,
        // not on the bought flag, so an unbought item can still get the second color.
        if( !providedBoughtText.equals(mContext.getString(R.string.upgrades_available)) )
            mProductPriceTextView.setTextColor(Color.parseColor("#464646"));
        else
            mProductPriceTextView.setTextColor(Color.parseColor("#ff669900"));
        
        // Id 6 shows no price at all; GONE also removes the label's space from the layout.
        if(mNavProduct.getmBrinotor_Product_Id() == 6)
        	mProductPriceTextView.setVisibility(View.GONE);

    }

    /**
     * Draws the product_black_foreground bitmap over the current icon at the origin, on a new
     * ARGB_8888 bitmap the size of the icon, and then shows the result. The icon's drawable must
     * be a BitmapDrawable or the cast throws, and any part of the mask beyond the icon's size is
     * clipped.
     */
    private void addedBlackMaskToTheProductIcon(){
        Bitmap mainImage = ((BitmapDrawable) mProductImage.getDrawable()).getBitmap();
        Bitmap mask = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.product_black_foreground);
        int width = mainImage.getWidth();
        int height = mainImage.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint();
        mCanvas.drawBitmap(mainImage, 0, 0, paint);
        mCanvas.drawBitmap(mask, 0, 0, paint);
        mProductImage.setImageBitmap(result);
    }
    /**
     * Example: scaleFactor 0.6 at density 1.5 gives (int)(110 × 0.6 × 1.5) = 99 px per side, and
     * FIT_XY stretches the bitmap to exactly that box.
     */
    private void setProportionalImageSizeForProductImage(double scaleFactor){
        int w, h ;
        float density  = getContext().getResources().getDisplayMetrics().density;
        w = (int) (PRODUCT_IMAGE_SIZE_X *scaleFactor * density);
        h = (int) (PRODUCT_IMAGE_SIZE_Y *scaleFactor * density);
        ViewGroup.LayoutParams imageParams = mProductImage.getLayoutParams();
        imageParams.width = w;
        imageParams.height = h;
        mProductImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mProductImage.setLayoutParams(imageParams);

    }

    /**
     * Uses the product-image constants, so at the same factor the mask and the icon get the same
     * pixel box.
     */
    private void setProportionalImageSizeForGrayMask(double scaleFactor){
        int w, h ;
        float density  = getContext().getResources().getDisplayMetrics().density;
        w = (int) (PRODUCT_IMAGE_SIZE_X *scaleFactor * density);
        h = (int) (PRODUCT_IMAGE_SIZE_Y *scaleFactor * density);
        ViewGroup.LayoutParams imageParams = mProductImage.getLayoutParams();
        imageParams.width = w;
        imageParams.height = h;
        mGrayMask.setScaleType(ImageView.ScaleType.FIT_XY);
        mGrayMask.setLayoutParams(imageParams);

    }
    /**
     * The three branches cover every combination of the bought and showable flags. Only an
     * unbought, showable product whose id is not 4, 6 or 7 can show the locked badge, and only a
     * locked one reveals the gray mask.
     */
    private void handleStatusImage(){
        mStatusImage = (ImageView) findViewById(R.id.statusImage);
        
        if(mNavProduct.ismBought()){
            mStatusImage.setImageResource(R.drawable.bought);
        }else if(!mNavProduct.ismBought() && !mNavProduct.ismShowableFlag()){
            mStatusImage.setVisibility(View.INVISIBLE);
        }else if(!mNavProduct.ismBought() && mNavProduct.ismShowableFlag()){
            if(mNavProduct.getmBrinotor_Product_Id()== 4 || mNavProduct.getmBrinotor_Product_Id()==6 || mNavProduct.getmBrinotor_Product_Id()==7 ){//charts and apps
            	mStatusImage.setVisibility(View.INVISIBLE);
            }else{                           
                if(mNavProduct.ismLocked()){
                    mStatusImage.setImageResource(R.drawable.locked);
                    mGrayMask.setVisibility(View.VISIBLE);
                }else{
                    //Show nothing
                    mStatusImage.setVisibility(View.INVISIBLE);
                }               
            }
        }
        // Runs after every branch, so the badge keeps its scaled size even while hidden; at
        // density 2.0 that is 60 × 60 px.
        setProportionalImageSizeForStatusImage(mScaleFactor);
    }
    private void setProportionalImageSizeForStatusImage(double scaleFactor){
        int w, h ;
        float density  = getContext().getResources().getDisplayMetrics().density;
        w = (int) (STATUS_IMAGE_SIZE_X *scaleFactor * density);
        h = (int) (STATUS_IMAGE_SIZE_Y *scaleFactor * density);
        ViewGroup.LayoutParams imageParams = mStatusImage.getLayoutParams();
        imageParams.width = w;
        imageParams.height = h;
        mStatusImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mStatusImage.setLayoutParams(imageParams);

    }
    /**
     * Only call for dedicated product.
     * ProductId :: 7
     */
    private void handleNavplusStatusImage(){
        mNavplusStatusImage = (ImageView) findViewById(R.id.navplusStatusImage);
        // For any id other than 7 the badge is GONE, so it takes no room in the cell.
        if(mNavProduct.getmBrinotor_Product_Id() == 7){
            setProportionalImageSizeForNavplusStatusImage(1.0);
            handleNavplusStatusImageVisibility();
        }else{
            mNavplusStatusImage.setVisibility(View.GONE);
        }
    }

    private void handleNavplusStatusImageVisibility(){
    }

    private void setProportionalImageSizeForNavplusStatusImage(double scaleFactor){
        int w, h ;
        float density  = getContext().getResources().getDisplayMetrics().density;
        w = (int) (STATUS_NAVPLUS_SIZE_X *scaleFactor * density);
        h = (int) (STATUS_NAVPLUS_SIZE_Y *scaleFactor * density);
        ViewGroup.LayoutParams imageParams = mNavplusStatusImage.getLayoutParams();
        imageParams.width = w;
        imageParams.height = h;
        mNavplusStatusImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mNavplusStatusImage.setLayoutParams(imageParams);

    }
	@Override
	public void onClick(View v) {
		// The type string is CHART for ids 4 and 7, APP for id 6 and UPGRADE for any other id. The
		// position comes from the product, not from the view.
		if(mHandleProductClicked!=null){
			int type =mNavProduct.getmBrinotor_Product_Id();
			if( type == 4 || type == 7)//charts
				mHandleProductClicked.onProductClicked("CHART",mNavProduct.getPosition());
			else if( type == 6)//app
				mHandleProductClicked.onProductClicked("APP",mNavProduct.getPosition());
			else//it's an upgrade
				mHandleProductClicked.onProductClicked("UPGRADE",mNavProduct.getPosition());
			
		}			
	}
	
	
	/**
	 * Implemented by the hosting context; productType is one of the three strings that onClick
	 * sends.
	 */
	public  interface HandleProductClicked{
        public void onProductClicked(final String productType, final int position);
    }
}
