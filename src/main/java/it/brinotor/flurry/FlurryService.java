/*
 * Keeps a Flurry analytics session open for as long as this Android service lives, and offers
 * static helpers that report errors and product-list events. onCreate sets logging, the HTTPS
 * flag, location reporting and session continuation before starting the session, and onDestroy
 * ends it with the same context. The static helpers call FlurryAgent directly and need no service
 * instance. ProductListType turns a list orientation plus a parent id into the event name those
 * helpers log.
 */
package it.brinotor.flurry;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;

import java.util.HashMap;
import java.util.Map;

public class FlurryService extends Service {
	
	private static final String TAG = "FlurryService";

	private final String BOATING_APP = "Boating";
	private final String BOATING_APP_HD = "BoatingHD";

	private static final String API_KEY = "YOUR_FLURRY_API_KEY";
	private static final String API_KEY_BOATING = "YOUR_FLURRY_API_KEY_BOATING";
	private static final String API_KEY_BOATING_HD = "YOUR_FLURRY_API_KEY_BOATING_HD";
	private static final String API_KEY_SKI = "YOUR_FLURRY_API_KEY_SKI";
	private static final String API_KEY_HD = "YOUR_FLURRY_API_KEY_HD";
	
	private static final boolean USE_HTTPS = false;

	/**
	 * 10 * 1000 = 10 000 ms, handed to setContinueSessionMillis in onCreate.
	 */
	private static final long SESSION_TIMEOUT = 10 * 1000;

	private static final boolean SEND_LOCATION = true;
	
	public FlurryService() {
	}
	
	@Override
	public void onCreate() {
		Log.w(TAG, "onCreate()");
		super.onCreate();
		
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setUseHttps(USE_HTTPS);
        FlurryAgent.setReportLocation(SEND_LOCATION);
        FlurryAgent.setContinueSessionMillis(SESSION_TIMEOUT);
        
        Log.i(TAG, "Flurry Agent version: " + FlurryAgent.getAgentVersion());

        String api_key = API_KEY;

        // Uses the boating or boating HD key when the bundle name equals that app name; otherwise
        // the default API_KEY is kept.
        if("Marine_Europe".compareTo(BOATING_APP) == 0)
        	api_key = API_KEY_BOATING;
        else
        	if("Marine_Europe".compareTo(BOATING_APP_HD) == 0)
            	api_key = API_KEY_BOATING_HD;
        FlurryAgent.onStartSession(this, api_key);

        
		FlurryAgent.logEvent("Bundle name - Marine: Europe");
	}
	
	@Override
	public void onDestroy() {
		Log.w(TAG, "onDestroy()");
		
		FlurryAgent.onEndSession(this);
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand()");	
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	public static void logException(String className, Exception e) {
		// Nothing is reported unless both arguments are non-null. The reason is the exception's
		// toString plus its top stack frame, e.g. "java.lang.IllegalStateException: bad\n at:
		// Foo.run(Foo.java:12)".
		if (className != null && e != null) {
			String reason = e.toString();
			StackTraceElement[] frames = e.getStackTrace();
			if (frames != null && frames.length > 0) reason += "\n at: " + frames[0].toString();
			FlurryAgent.onError(e.getClass().getName(), reason, className);
		}
	}
	
	public static void logProductEvent(ProductListType plType, String parent_id, int position) {
		// plType must be non-null; the event is null for parent ids other than CHART and UPGRADE,
		// and the overload below then logs nothing.
		String event = plType.getFlurryEvent(parent_id);
		logProductEvent(event, parent_id, position);
	}
	
	public static void logProductEvent(String event, String parent_id, int position) {
		// Logs only with a non-null event and when the products map holds parent_id; position then
		// picks the product under that id and is also sent as a string.
		if (event != null && InAppProductsManager.getProductsMap() != null && InAppProductsManager.getProductsMap().containsKey(parent_id)) {
			InAppBillingProduct p = InAppProductsManager.getProductsMap().get(parent_id).get(position);
			Map<String, String> params = new HashMap<String, String>(2);
			params.put("product", ""+p.getmProduct_Name());
			params.put("position", ""+position);

			FlurryAgent.logEvent(event, params);
		}
	}
	
	public static void logAppEvent(ProductListType plType, String parent_id, boolean connect) {
		// The event name depends only on connect: true gives "SA product app", false "SA product
		// shop".
		String event = plType.getAppFlurryEvent(connect);
		Map<String, String> params = new HashMap<String, String>(1);
		params.put("application", parent_id);

		FlurryAgent.logEvent(event, params);
	}
	
	/**
	 * Each constant maps the parent ids CHART and UPGRADE to its own event name and returns null
	 * for any other id, null included.
	 */
	public static enum ProductListType {
		HORIZONTAL {
			@Override
			public String getFlurryEvent(String parent_id) {
				if ("CHART".equals(parent_id))
					return "SA productlist charts";
				else if ("UPGRADE".equals(parent_id))
					return "SA productlist upgrades";

				return null;
			}
		},
		VERTICAL {
			@Override
			public String getFlurryEvent(String parent_id) {
				if ("CHART".equals(parent_id))
					return "SA productlist verticalcharts";
				else if ("UPGRADE".equals(parent_id))
					return "SA productlist verticalupgrades";

				return null;
			}
		};
		
		public String getAppFlurryEvent(boolean connect) {
			if (connect) return "SA product app";
			else return "SA product shop";
		}
		
		public abstract String getFlurryEvent(String parent_id);
	}

}
