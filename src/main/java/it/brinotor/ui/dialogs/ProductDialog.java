/*
 * Shows a translucent dialog asking the user to renew or buy a product, or telling them no map is
 * available. updateConfiguration takes an Intent whose extras hold a store ID and a DialogType;
 * the product data is looked up through the in-app products manager and used to fill the title,
 * description, button text and icon. All three buttons dismiss the dialog, and only the positive
 * one first sends a local broadcast chosen by the dialog type.
 */
package it.brinotor.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentDialog;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;

public class ProductDialog extends TranslucentDialog
{
	/**
	 * Extras key for the DialogType, read both when filling the texts and when choosing the
	 * broadcast.
	 */
	public static final String DIALOG_TYPE = "DIALOG_TYPE";

	//some values could change with renew, purchase or conversion
	public enum DialogType
	{
		RENEW,
		PURCHASE,
		NO_MAP_AVAILABLE
	}

	private Intent currentConfiguration;
		
	/**
	 * Shared by all three buttons; dismissal always happens and comes after the broadcast.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View button)
		{
			if( button.getId() == R.id.positive_button )
			{
				broadcastResult();
			}
			dismiss();
		}
	};

	//Constructor
	public ProductDialog(Context context)
	{
		// The layout is set before setUpListeners, because the buttons are looked up in it.
		super(context, R.style.MultiDialog, false);
		setNoTitleFeature();
		setContentView(R.layout.productdialog);
		setUpListeners();
	}
	
	/**
	 * Must be called before the dialog is shown or clicked, since updateData and broadcastResult
	 * both read this Intent's extras.
	 */
	public void updateConfiguration(Intent configuration)
	{
		currentConfiguration = configuration;
		updateData();
	}

	private void setUpListeners()
	{
		(findViewById(R.id.update_close_button)).setOnClickListener(buttonClickListener);
		(findViewById(R.id.notnow_button)).setOnClickListener(buttonClickListener);
		(findViewById(R.id.positive_button)).setOnClickListener(buttonClickListener);
	}

	private void updateData()
	{
		Bundle dialogMap = currentConfiguration.getExtras();
		String currentStoreID = dialogMap.getString("STORE_ID");
		// A store ID the manager does not know leaves the name and price empty and the icon path
		// null, which hides the image.
		InAppBillingProduct prod = InAppProductsManager.getInstance().getProductByStoreID(currentStoreID);
	
		//init title values
		String mName = "";
		String price = "";
		String iconPath = null;
		
		//if the product is known to the manager use its data
		if( prod!=null )
		{
			mName = prod.getmProduct_Name();
			price = prod.getmPrice();
			iconPath = prod.getmIcon_Local_Path();
		} 
		
		Context menucontext = getContext();
		String buttonText = "";
		String dialogTitle = "";
		CharSequence dialogText = "";
		//according to the dialog type show different texts
		//the description takes the product name, the button the price
		DialogType dialogType = (DialogType)dialogMap.get(DIALOG_TYPE);
		// NO_MAP_AVAILABLE sets only a title and a shop button and leaves the description empty;
		// PURCHASE and every other type fill the description with the product name and the button
		// with its label followed by a space and the price.
		switch ( dialogType )
		{
			case NO_MAP_AVAILABLE:
				 dialogTitle = menucontext.getString(R.string.product_dialog_title_no_map);
				 buttonText  = menucontext.getString(R.string.shopmenu);
			    break;
			case PURCHASE:
				 dialogText  = Html.fromHtml(String.format(menucontext.getString(R.string.product_dialog_description_purchase), mName) );
				 buttonText  = String.format("%s %s", menucontext.getString(R.string.product_dialog_button_purchase), price );
				 dialogTitle = menucontext.getString(R.string.product_dialog_title_purchase);
			break;
			
			default:
				  dialogText  = Html.fromHtml(String.format(menucontext.getString(R.string.product_dialog_description_renew), mName) );
				  buttonText  = String.format("%s %s", menucontext.getString(R.string.product_dialog_button_renew), price );
				  dialogTitle = menucontext.getString(R.string.product_dialog_title_renew);
			break;
		}
		
		
		//set description and title text
		TextView textView = ((TextView)findViewById(R.id.product_description)); 
		textView.setText(dialogText);
		
		textView = ((TextView)findViewById(R.id.dialog_caption)); 
		textView.setText(dialogTitle);
		
		//set button text
		Button button = ((Button)findViewById(R.id.positive_button)); 
		button.setText(buttonText);
		
		//image
		createImageForPath(iconPath);
	}
	
	private void createImageForPath(String iconPath) 
	{
		ImageView img = ((ImageView)findViewById(R.id.product_image_view));
		
		//if there is no icon path hide the image
		if (iconPath != null && !iconPath.isEmpty())
		{
			// A file that cannot be decoded leaves the image view's visibility unchanged.
			Bitmap bm = BitmapFactory.decodeFile(iconPath);
			if( bm != null )
			{
				// Scaled to a 50 dp square regardless of the source aspect ratio; the full-size
				// decoded bitmap is then recycled to free its memory.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, Utils.convertDiptoPix(50), Utils.convertDiptoPix(50), false);
				img.setImageBitmap(scaledBitmap);
				img.setVisibility(View.VISIBLE);
				bm.recycle();
			}
		}
		else
		{
			img.setVisibility(View.GONE);
		}
		
	}

	private void broadcastResult()
	{
		// Uses the owner activity as the context, so the dialog must have one set for the
		// broadcast to be sent.
		LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(this.getOwnerActivity());
		if( broadCastManager!=null )
		{
			//Some value must be sent to intent
			if(	currentConfiguration != null )
			{
				Intent i= null;
				Bundle dialogMap = currentConfiguration.getExtras();
				//choose the broadcast according to the dialog type
				DialogType dialogType = (DialogType)dialogMap.get(DIALOG_TYPE);
				switch ( dialogType )
				{
					case NO_MAP_AVAILABLE:
						 // The product list request carries no extras.
						 broadCastManager.sendBroadcast(new Intent("show_products"));
					    break;
					
					default :
						 i = new Intent("show_product_details");
						//recreate dialog extra informations
						i.putExtras(dialogMap);
						broadCastManager.sendBroadcast(i);
					break;
				}
				
			}
		}
	}
}
