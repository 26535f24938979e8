/*
 * Wraps three kinds of dialog in one DialogFragment so they can be shown and dismissed like any
 * fragment. newInstance stores the chosen type and an Intent holding configuration extras in the
 * fragment arguments. onCreate reads them back, and onCreateDialog builds the matching dialog from
 * them. Because the values travel in the arguments, the same dialog can be rebuilt when the
 * fragment is recreated.
 */
package it.brinotor.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

//this class is used to implements all different type of dialogs
//each one of them with it's own custom layout and notifications
//it behaves as a normal DialogFragment so methods like show dismiss available
public class MultiDialog extends DialogFragment	
{
	/**
	 * Selects which dialog onCreateDialog builds; a type it does not match yields a null dialog.
	 */
	public static enum DialogType
	{
		   SimpleAlert,
		   ProductRenewOrPurchase,
		   ApplicationUpdate
	}
	
	//keys
	private static String DIALOG_TYPE_KEY = "dialogType";
	private static String DIALOG_CONFIGURATION_KEY = "dialogConfiguration";
	
	//values
	private DialogType currentType;
	private Intent currentConfiguration;

	/**
	 * Use this instead of the constructor, because onCreate reads both values from the arguments
	 * and casts them without a check.
	 */
	public static MultiDialog newInstance(DialogType dialogType, Intent dialogConfiguration)
	{
		MultiDialog newDialog = new MultiDialog();

		Bundle newArguments = new Bundle();
		newArguments.putParcelable(DIALOG_CONFIGURATION_KEY, dialogConfiguration);
		newArguments.putSerializable(DIALOG_TYPE_KEY, dialogType);
		newDialog.setArguments(newArguments);
		return newDialog;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
    	Dialog newDialog = null; 
    	// The simple alert's button listeners are empty, so a click only triggers the standard
    	// AlertDialog dismissal.
    	if (currentType == DialogType.SimpleAlert)
    	{
    		AlertDialog.Builder newBuilder = new AlertDialog.Builder(getActivity());
    		
    		newBuilder.setTitle("Title");
    		newBuilder.setMessage("Message");
    		newBuilder.setPositiveButton("Positive", new DialogInterface.OnClickListener() 
    		{
    		    public void onClick(DialogInterface dialog, int which) 
    		    {
    		    	 
    		    }
    		});
    		newBuilder.setNegativeButton("Negative", new DialogInterface.OnClickListener() 
    		{
    		    public void onClick(DialogInterface dialog, int which) 
    		    {
    		    	
    		    }
    		});
    		newDialog = newBuilder.create();
    		
    	}
    	else if( currentType == DialogType.ProductRenewOrPurchase )
    	{
    		// Only the product dialog receives the configuration; its extras must carry the store
    		// ID and a ProductDialog.DialogType.
    		ProductDialog dialog = new ProductDialog(getActivity());
    		dialog.updateConfiguration(currentConfiguration);
    		newDialog = dialog;
    	}
      	else if( currentType == DialogType.ApplicationUpdate )
    	{
      		// The update dialog is built without any configuration.
      		ApplicationUpdateDialog dialog = new ApplicationUpdateDialog(getActivity());
    		newDialog = dialog;
    	}
    	return newDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The fragment lifecycle runs onCreate before onCreateDialog, so both fields are set by
        // the time the dialog is built.
        currentType = (DialogType)getArguments().getSerializable(DIALOG_TYPE_KEY);
        currentConfiguration = (Intent)getArguments().getParcelable(DIALOG_CONFIGURATION_KEY);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	return super.onCreateView(inflater, container, savedInstanceState);
    }
}
