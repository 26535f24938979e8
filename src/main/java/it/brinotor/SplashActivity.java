/*
 * Shows the splash layout, locks phones to portrait, and tells the application, which must
 * implement SplashActivityInterface, that the splash has started. A background thread starts
 * FlurryService, waits SPLASH_TIME milliseconds, then opens DisclosureActivity and finishes the
 * splash.
 */
package it.brinotor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import it.brinotor.flurry.FlurryService;
import it.brinotor.resources.R;

public class SplashActivity extends NavActivity {

	private static final int SPLASH_TIME = 2000;
	private static final int JOIN_TIME = 500;
	private Context mContext;
    private SplashActivityInterface mSplashListener = null;

    public interface SplashActivityInterface {
        void onCreateSplashActivityStarted();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The application context is cast to the listener type, so an application that does not
		// implement the interface throws ClassCastException here.
		mSplashListener = (SplashActivityInterface) getApplicationContext();
		final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if (!isTablet) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.splash);
		mContext = getApplicationContext();
		
		new Thread() {
    		
            @Override
            public void run() {
                try {
    			    Intent flurryIntent = new Intent(mContext, FlurryService.class);
    				mContext.startService(flurryIntent);
                    sleep(SPLASH_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    Intent i = new Intent(SplashActivity.this, DisclosureActivity.class);
                    startActivity(i);
                    finish();
                    try {
						join(JOIN_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
                }
            }
        }.start();
        
        // The listener runs on the UI thread right after the thread starts, well before the
        // two-second wait ends.
        if (mSplashListener != null) {
            mSplashListener.onCreateSplashActivityStarted();
        }
        
	}

}
