/*
 * Hosts one embedded child activity at a time inside the searchActivityFrame area, switching
 * between a category browser and a text search. The category child is shown first. Giving the
 * search field focus swaps in the text search and shows a cancel button, and cancelling restores
 * the category child and that earlier state. The title bar buttons either close the group or open
 * a latitude/longitude screen, whose RESULT_LATLONG result is passed on to this group's caller.
 */
package it.brinotor.digitalSearch;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import it.brinotor.hd.TranslucentActivityGroup;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

public class SearchActivityGroup  extends TranslucentActivityGroup implements View.OnClickListener, View.OnFocusChangeListener
{
    private static final String ABCSEARCH_ID = "NewDigitalSearch";    
    private static final String CATSEARCH_ID = "CategoryActivity";
    
    private LocalActivityManager mManager;
    private ViewGroup            mActivityArea;
    private Button               mCancelButton;
    private EditText             mEditText;    
    /**
     * Both child intents are built once in onCreate from the launching intent's extras and reused
     * on every switch, under the fixed ids ABCSEARCH_ID and CATSEARCH_ID.
     */
    private Intent mAbcIntent;
    private Intent mCategoryIntent;
                 
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        mManager = getLocalActivityManager();
                                                 
        setContentView(R.layout.search_activity_group);
        mActivityArea = (ViewGroup)findViewById(R.id.searchActivityFrame);
        
        TitleBarHandler handler = TitleBarHandler.createHandler(this);
        if( handler != null)
        {
            handler.setLeftButton(R.string.map, this);
            handler.setTitle(R.string.search);
            handler.setRightButton(R.string.latlong, this);
            handler.closeHandler();
        }    
        
        mEditText = (EditText)findViewById(R.id.searchText);
        mEditText.setOnFocusChangeListener(this);
        
        mCancelButton = (Button) findViewById(R.id.cancelSearchButton);
        mCancelButton.setOnClickListener(this);
        
        //Keep the intent for the activity
        Bundle bundle = getIntent().getExtras();
        mAbcIntent = new Intent(getApplicationContext(), DigitalSearchActivity.class);
        mAbcIntent.putExtras(bundle);
        
        mCategoryIntent = new Intent(getApplicationContext(), CategoryActivity.class);
        mCategoryIntent.putExtras(bundle);
        
        startChildActivity(CATSEARCH_ID, mCategoryIntent);
        
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    }
    
	@Override
	public void onFocusChange(View v, boolean hasFocus) 
	{		
		if(v.equals(mEditText) && hasFocus)
		{
			// The listener is detached on first focus so later focus changes do not restart the
			// text search; the cancel handler reattaches it.
			mEditText.setOnFocusChangeListener(null);
			mCancelButton.setVisibility(View.VISIBLE);
			startChildActivity(ABCSEARCH_ID, mAbcIntent);
			FlurryAgent.logEvent("Search - abc Search selected");
		}
	}

	@Override
	public void onClick(View v) 
	{
		//Common click handler for all views
		switch(v.getId())
		{
			case R.id.titleLeftButton:
			{
				finish();
				break;
			}
			
			case R.id.titleRightButton:
			{	
				Intent lat_long = new Intent(this, LatLongActivity.class);
                lat_long.putExtras(getIntent().getExtras());
                // Request code 2; the result is handled in onActivityResult by its result code
                // alone.
                startActivityForResult(lat_long, 2);
				break;
			}
			
			case R.id.cancelSearchButton:
			{
				mCancelButton.setVisibility(View.GONE);
				// Focus moves to the activity area before the listener is reattached, so this
				// focus change does not start the text search again straight away.
				mActivityArea.requestFocus();
				mEditText.setText("");	
				mEditText.setOnFocusChangeListener(this);
				startChildActivity(CATSEARCH_ID, mCategoryIntent);
				break;
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_LATLONG is acted on, whatever the request code: the returned intent is
		// forwarded unchanged and the group closes.
		switch (resultCode)
		{
		case LatLongActivity.RESULT_LATLONG:
			setResult(LatLongActivity.RESULT_LATLONG,data);
			finish();
			break;
		}
	}

    /**
     * Starts or brings up the child under the given id. It then replaces everything in the
     * activity area with that child's decor view, so only one child is displayed at a time.
     */
    private void startChildActivity(String activityId, Intent intent)
    {        
        //Start the child activity and get its window
        Window window = mManager.startActivity(activityId, intent);
        
        //Remove everything before adding another view.
        mActivityArea.removeAllViews();
        
        //Add the child activity's window to the activity area
        mActivityArea.addView(window.getDecorView());        
    }

}
