/*
 * Shows a product's screenshots and videos as pages of a ViewPager. Screenshot pages are zoomable
 * image views, filled once the purchase manager delivers a local file path. Video pages are web
 * views that load the video URL inside an iframe and can switch to a full-screen layout.
 * handleImage records the scaled bitmap size in shared fields, and setPrimaryItem later uses that
 * size to resize the pager. The most recently built video page is kept so the host activity can
 * route back presses, fullscreen queries and configuration changes to it through the public
 * methods.
 */
package it.brinotor.ui.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.brinotor.media.MediaItem;
import it.brinotor.media.Screenshot;
import it.brinotor.media.Video;
import it.brinotor.media.VideoEnabledWebChromeClient;
import it.brinotor.media.VideoEnabledWebView;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.NavInAppProductsResourcesRequest;
import it.brinotor.resources.R;
import it.brinotor.utils.BitmapHelper;
import it.brinotor.widgets.ZoomableImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaAdapter extends PagerAdapter
{
	/******************* Private Members **************************/
	private static final String TAG = "MediaAdapter";

	//need to keep track for change the view port size
	//if we are doing a video
	private int calculatedWidth;
	/**
	 * Width and height of the last scaled screenshot, written by handleImage and read by
	 * setPrimaryItem; the height stays 0 until a bitmap has been scaled.
	 */
	private int calculatedHeight;

	private int activityWidth;
	private int activityHeight;
	/**
	 * Size and requested orientation of the product details layout, captured once at construction
	 * and used to restore the window when a video leaves fullscreen.
	 */
	private int activityOrientation;

	private ArrayList<MediaItem> mediaItems = null;

	/**
	 * Held weakly so the adapter does not keep the activity alive; nearly every method
	 * dereferences get() directly, so the adapter is meant to live no longer than its activity.
	 */
	private WeakReference<Activity> contextActivity =null;
	
	private InAppBillingProduct currentProduct = null;
	
	/**
	 * Point at the most recently instantiated video page; each new video page replaces both.
	 */
	private VideoEnabledWebView currentWebView;
	private VideoEnabledWebChromeClient webChromeClient;
	
	/**
	 * Coverage mode: changes image scaling, zooming, top margin and page-indicator visibility for
	 * product id 7 and hides the indicator entirely.
	 */
	private boolean mCoverage;
	/******************* Public Methods **************************/

	public MediaAdapter(ArrayList<MediaItem> items, Activity currentActivity,InAppBillingProduct product, boolean coverage) 
	{
        super();
        currentProduct = product;
        contextActivity = new WeakReference<Activity>(currentActivity);
        mediaItems = items;
        mCoverage = coverage;
        // Reads view sizes, so the activity's layout must already be measured when the adapter is
        // built, or the widths read here are 0.
        setUp();
    }
	
	private void setUp()
	{
    	//need to get the scree size in order to calculate screen shots sizes
		calculatedWidth = contextActivity.get().findViewById(android.R.id.content).getWidth();
		//get also the maximum dimension for the activity 
		RelativeLayout productDetailsActivity = (RelativeLayout )contextActivity.get().findViewById(R.id.productDetailsLayout);
		activityOrientation = contextActivity.get().getRequestedOrientation();
		
		if (contextActivity.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER )
		{
			activityWidth = productDetailsActivity.getWidth();
			activityHeight = productDetailsActivity.getHeight();
		}
		else
		{
			// Stored swapped when the orientation is not USER, and the restore code swaps back: a
			// 800x600 layout gives activityHeight=800 and activityWidth=600, and exiting
			// fullscreen calls setLayout(activityHeight, activityWidth), which is 800x600 again.
			activityHeight = productDetailsActivity.getWidth();
			activityWidth = productDetailsActivity.getHeight();	
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void loadMedia(MediaItem item, final Object instantiatedItem)
	{	
		// Only video items placed in a VideoEnabledWebView are handled; screenshots are loaded
		// through the resource callback in instantiateItem instead.
		if(item instanceof Video && instantiatedItem instanceof VideoEnabledWebView)
		{
			//cast
			currentWebView = (VideoEnabledWebView) instantiatedItem;
		   
			//get the initial container
			View nonVideoLayout = contextActivity.get().findViewById(R.id.productScreenshotViewPager);
	       
			//get the container that should contain the full screen layout
			ViewGroup videoLayout =  (ViewGroup) contextActivity.get().findViewById(R.id.videoLayout);
			
	        // Progress updates are ignored by overriding onProgressChanged with an empty body.
	        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, null, currentWebView)
	        {
	            public void onProgressChanged(WebView view, int progress) {}
	        };
	        
	        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
	        {
	            @Override
	            public void toggledFullscreen(boolean fullscreen)
	            {
	            	Activity mActivity = contextActivity.get();
	            	LinearLayout headerLayout = ((LinearLayout)mActivity.findViewById(R.id.inflited_titlebar));
	                // Entering fullscreen frees the orientation so the device can rotate, expands
	                // the window on tablets, and hides the title bar and scroll container so only
	                // the video layout remains.
	                if (fullscreen)
	                {
	                	// Go to full screen layout
	                	mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	                	if (mActivity.getResources().getBoolean(R.bool.isTablet))
	                	{
	                		setActivityFullScreen();
	                	}
	                    
	                    headerLayout.setVisibility(View.GONE);
	                    
	                    mActivity.findViewById(R.id.scrollContainer).setVisibility(View.GONE);
	                    
	                } 
	                else
	                {
	                	// Leaving fullscreen shows the hidden views again; tablets get back the
	                	// window size saved in setUp, and phones are locked back to portrait.
	                	headerLayout.setVisibility(View.VISIBLE);
	                	
	                	//on tablets restore the window size, on phones go back to portrait
	                	if (mActivity.getResources().getBoolean(R.bool.isTablet))
	                	{
		                	mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		                	
		            		if(activityOrientation == ActivityInfo.SCREEN_ORIENTATION_USER)
		            		{
		            			mActivity.getWindow().setLayout(activityWidth, activityHeight);
		            		}
		            		else
		            		{
		            			mActivity.getWindow().setLayout(activityHeight, activityWidth);
		            		}
	                	}
	                	else
	                	{
	                		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	                	}
	                	
		                mActivity.findViewById(R.id.scrollContainer).setVisibility(View.VISIBLE);
	                	
	                }
	               
	              }
	          });
	        
		    currentWebView.setWebChromeClient(webChromeClient);
		    //set some default property to avoid horizontal and vertical scrollbar, and set to 100% for full screen
		    currentWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		    currentWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		    currentWebView.setVerticalScrollBarEnabled(false);
		    currentWebView.setHorizontalScrollBarEnabled(false);
		    
		    
		    //now start loading the video
		    String videoURL = item.showURL();
		    
		    if (videoURL != null)
		    {
		    	//wrap the video URL in an iframe to force fullscreen width
		    	final String	URL = "<iframe src=\""+videoURL+"\" width=\"100%\" height=\"100%\" allowfullscreen></iframe>"; 
		    	
		    	// The HTML string is loaded as page content rather than navigated to, so the
		    	// iframe fills the web view at 100% width and height.
		    	currentWebView.loadDataWithBaseURL("", URL, "text/html", "UTF-8", "");
		    	Log.i(TAG,"I have started loading the video with URL: "+videoURL+"And URL: "+URL);
		    }
		}
	}
	
	/**
	 * Expects a video page to exist, since both fields are dereferenced without a check. Returns
	 * true only when the web view navigated back in its history; if the chrome client handles the
	 * press itself, false is returned.
	 */
	public boolean onBackPressed()
	{
		boolean consumed = false;
		if (!webChromeClient.onBackPressed())
		{
			if (currentWebView.canGoBack())
			{
				currentWebView.goBack();
				consumed = true;
			}
		}
		return consumed;
	}
	
	//create image
	private void handleImage(String newPath, ZoomableImageView newImage)
	{
		// Null path or null view leaves the page empty and records no size.
		if (newPath != null)
		{
			if (newImage != null)
			{
				//update the image on the UI thread
				final String path  = newPath;
				final ZoomableImageView blockImageView = newImage;
				Runnable updateImage = new Runnable()
				{
					@Override
					public void run()
					{
						//update the calculated width everytime the image is added
						int width = contextActivity.get().findViewById(android.R.id.content).getWidth();
				    	calculatedWidth = width;
				    	// Images are shrunk to 70% of the content width unless the product is a
				    	// CHART outside the id-7 non-coverage case; a 1000 px wide screen gives a
				    	// 700 px wide bitmap for a non-chart product.
				    	if( !currentProduct.getmProductInternalType().equals("CHART") || (!mCoverage && currentProduct.getmBrinotor_Product_Id()==7))
						{
							width = (int) (width * 0.70);
						}
						
						Bitmap b =   BitmapHelper.scaleBitmap(path, width);
						if (b!= null)
						{
							// Recording the height is what lets setPrimaryItem start resizing the
							// pager.
							calculatedHeight = b.getHeight();
							blockImageView.setImageBitmap(b);
							Log.i(TAG,"I have added and image with URL: "+path);
						}
					}
				};
				// runOnUiThread runs the work at once when already on the UI thread and posts it
				// otherwise, so the broadcast sent after handleImage may go out before the bitmap
				// is set.
				contextActivity.get().runOnUiThread(updateImage);
			}
		}
	}

	private void notifyOnSucess()
	{
		// Sends the local "hande_media" action with no extras once per delivered screenshot
		// resource.
		LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(contextActivity.get().getApplicationContext());
		if (broadCastManager!=null)
		{
			Intent i= new Intent("hande_media");
			broadCastManager.sendBroadcast(i);
		}
	}

	/******************* Overrides **************************/
	@Override
	public int getCount() 
	{
		return this.mediaItems.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) 
	{
		Object bigMediaImageView = null;
		// Builds the page type from the item class: videos get a web view, screenshots a zoomable
		// image view limited to 1x to 5x zoom.
		MediaItem currentItem =  mediaItems.get(position);
		if(currentItem instanceof Video)
		{
			//Create the web view
			bigMediaImageView = new VideoEnabledWebView(contextActivity.get());
		}
		else if (currentItem instanceof Screenshot)
		{
			//create image view
			bigMediaImageView = new ZoomableImageView(contextActivity.get());
			((ZoomableImageView)bigMediaImageView).setMaxZoom(5.0f);
			((ZoomableImageView)bigMediaImageView).setMinZoom(1.0f);
			
			final ZoomableImageView blockImageView = (ZoomableImageView)bigMediaImageView;
			
			//in case of product upgrade and mapCoverage set to zoomable false (no zoom nor scaling)
			if(currentProduct.getmProductInternalType().equals("UPGRADE") 
					|| (!mCoverage && currentProduct.getmBrinotor_Product_Id()==7))
			{
				((ZoomableImageView)bigMediaImageView).setZoomable(false);
			}
			
			String screenshotURL = currentItem.showURL();

			if (screenshotURL != null)
		    {
				// The resource is fetched by store ID and URL; the callback gets a local file
				// path, which is scaled and shown, and the details activity is then notified.
				InAppProductsManager.getInstance().GetProductResource(currentProduct.getmStore_ID(),screenshotURL,new NavInAppProductsResourcesRequest() 
				{
					@Override
					public void onProductResourcesAvailable(String storeID, InAppBillingProduct product, String path)
					{
						handleImage(path, blockImageView);
						//notify the details activity that the media is available
						notifyOnSucess();
					}
				});
		    }
		}
		((ViewPager) container).addView((View) bigMediaImageView, ((ViewPager) container).getChildCount() <= position ? ((ViewPager) container).getChildCount(): position);
		// Runs after the view is attached; for screenshots it does nothing.
		loadMedia(currentItem, bigMediaImageView);
		return bigMediaImageView;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void setPrimaryItem(ViewGroup container, int position,Object object) 
	{
		//set the sizes does not make sense to call this function if we do not have valid width and height
		if (calculatedHeight != 0 && calculatedWidth!=0)
		{
			ViewPager newMediaPager = (ViewPager)container;
			
			//get the current layout params for the pager RelativeLayout
			RelativeLayout.LayoutParams currentParameters =(RelativeLayout.LayoutParams)newMediaPager.getLayoutParams();
			//if we have a valid not null object here set the new width and height
			if (currentParameters != null)
			{
				currentParameters.width = calculatedWidth;
				currentParameters.height = calculatedHeight;
				
				
				// For product id 7, coverage mode puts the pager at the top; otherwise it sits
				// below innerCoverageLayout using that view's current height as the top margin.
				if( currentProduct.getmBrinotor_Product_Id()==7 )
				{
					if( mCoverage )
					{
						currentParameters.topMargin = 0;
					}
					else
					{
						if(contextActivity.get()!=null)
						{
							currentParameters.topMargin = contextActivity.get().findViewById(R.id.innerCoverageLayout).getHeight();
						}
					}
				}
				
				newMediaPager.setLayoutParams(currentParameters);
				
				// The page indicator is hidden for product id 4 and in coverage mode, shown in
				// every other case.
				if((currentProduct.getmBrinotor_Product_Id()==4) || mCoverage)
				{
					contextActivity.get().findViewById(R.id.pageIndicatorLayout).setVisibility(View.GONE);
				}
				else
				{
					contextActivity.get().findViewById(R.id.pageIndicatorLayout).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void destroyItem(View container, int position, Object object) 
	{
		// The web view stops loading and gets a blank page before it is removed, and is destroyed
		// only after removeView, once it is no longer attached.
		if(object instanceof WebView)
		{
			WebView currentWebView = (WebView)object;
			currentWebView.stopLoading();
			currentWebView.loadUrl("about:blank");
			
		}
		else if (object instanceof ZoomableImageView)
		{
		}
		((ViewPager) container).removeView((View) object);
		if (object instanceof WebView) ((WebView) object).destroy();
 	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		 // Pages are their own keys, since instantiateItem returns the view itself.
		 return view == object;
	}
	
	
	 public boolean isVideoFullScreen()
	 {
		return (webChromeClient!=null)? webChromeClient.isVideoFullscreen():false;
	 }

	 /**
	  * Re-expands the window on tablets while a video is fullscreen, so the full-window layout is
	  * kept after a configuration change.
	  */
	 public void onConfigurationChanged() 
	 {	
		 if( contextActivity.get().getResources().getBoolean(R.bool.isTablet) && isVideoFullScreen() )
		 {
			setActivityFullScreen();
		 }
			
  	}
	 
	 private void setActivityFullScreen()
	 {
		 // Fills the whole screen and clears the decor view padding so no frame remains around the
		 // video.
		 contextActivity.get().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		 contextActivity.get().getWindow().getDecorView().setPadding(0, 0, 0, 0);
	 }
}
