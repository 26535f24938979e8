/*
 * Keeps one process-wide manager that fetches remote configuration parameters through native code
 * and hands them to a listener. initialize creates the instance once, collecting the app version,
 * a language code and the OS version. getConfigurationParametersIfReady returns the cached
 * parameters, or starts the native init request and returns null when none are cached.
 * handleRemoteConfiguration receives the result as a flat key/value vector, rebuilds the static
 * map and notifies the listener, which is dropped once a non-empty map has been delivered.
 */
package galberio.navnetwork;

import android.content.Context;
import android.os.Build;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import galberio.NativeObject;

public class NavRemoteConfigurationManager extends NativeObject{

    public interface OnConfigurationManagerListener {
        void onConfigurationParametersReady(HashMap<String,String> configurationParameters);
        void onConfigurationParametersNotSet(int status, int errCode);
    }

    public static NavRemoteConfigurationManager mIstance = null;
    private OnConfigurationManagerListener mConfigurationListener;
    private Context mActivity = null, mAppContext = null;
    // data for the configuration call
    private String mInServerAddress;
    private String mAppName;
    private String mAppVersion;
    private String mLanguage;
    private String mOsVersion;
    /**
     * Status that handleRemoteConfiguration treats as a finished request; any other status is
     * reported to the listener as not set.
     */
    private int COMPLETED = 2;
    /**
     * Static, so the cached parameters are shared across instances; it stays null until a
     * completed response with an even-sized vector arrives.
     */
    private static HashMap<String, String> mConfigurationHashMap = null;

    private native int init(String inServerAddress, String inAppName, String inAppVersion, String inLanguage, String inOsVersion);
    @Override
    protected native void free();


    private NavRemoteConfigurationManager(Context activity, OnConfigurationManagerListener configurationListener){
        mConfigurationListener = configurationListener;
        // Keeps the application context rather than the activity passed in, so the static
        // singleton does not hold onto the activity.
        mActivity = activity != null ? activity.getApplicationContext() : null;
        mAppContext = BrinotorApplication.getAppContext();

        //App version
        String AppV=ApplicationCommonCostants.getAppVersion(mAppContext.getApplicationContext());
        // Only the text before the first space of the version string is kept; for example, "1.2
        // (34)" gives "1.2".
        String []vers= AppV.split(" ");
        mAppVersion="";
        if(vers.length>0)
            mAppVersion=vers[0];

        //language
        Locale locale = Locale.getDefault();
        mLanguage = locale.getLanguage().toUpperCase(locale);
        // Any language other than IT, FR, ES or DE falls back to EN; for example, a Portuguese
        // locale gives "PT", which becomes "EN".
        if(!mLanguage.equals("IT") && !mLanguage.equals("FR") && !mLanguage.equals("ES") && !mLanguage.equals("DE"))
            mLanguage = "EN";

        //app name
        mAppName = "Marine_EuropeAndroid";
        mOsVersion = Build.VERSION.RELEASE;

        mInServerAddress = "http://store.example/";
        // The constructor itself publishes the singleton by assigning mIstance here.
        mIstance = this;
    }

    public static NavRemoteConfigurationManager getIstance(){
        return mIstance;
    }

    public static void initialize(Context activity, OnConfigurationManagerListener configurationListener){
        // Later calls are ignored, including any new listener they pass, so the first listener
        // remains in place.
        if(mIstance == null){
            mIstance = new NavRemoteConfigurationManager(activity, configurationListener);
        }
    }

    public HashMap<String,String> getConfigurationParametersIfReady(){
        HashMap<String,String> nullHashMap = null;
        if( mConfigurationHashMap == null || mConfigurationHashMap.size() == 0){
			// Each call made while nothing is cached starts another native request. The answer
			// arrives later through handleRemoteConfiguration, so the caller gets null for now.
			init(mInServerAddress, mAppName, mAppVersion, mLanguage, mOsVersion);
			return nullHashMap;
        }
        else{
            return mConfigurationHashMap;
        }
    }

    public synchronized void handleRemoteConfiguration(int inReqID, int inStatus, int inErrCode, Vector<String> inParameters){
        int vectorSize,result;
        if (inStatus == COMPLETED){
            // The vector alternates key and value, and an odd size is rejected, keeping the
            // previous map. For example, [a, 1, b, 2] yields {a=1, b=2}, and a duplicate key keeps
            // its later value.
            vectorSize = inParameters.size(); result = vectorSize % 2;
            if(result == 0){
                mConfigurationHashMap = new HashMap<String, String>(); // New Hash map
                for(int i=0; i<vectorSize; i+=2) {
                    mConfigurationHashMap.put(inParameters.get(i), inParameters.get(i + 1));
                }
            }
            // The listener is notified even when the size was odd, receiving whatever map was
            // cached before, which may be null.
            if(mConfigurationListener != null)
                mConfigurationListener.onConfigurationParametersReady(mConfigurationHashMap);
            // After a non-empty map has been delivered the listener is cleared, so later responses
            // notify nobody.
            if(mConfigurationHashMap != null && mConfigurationHashMap.size() > 0)
                mConfigurationListener = null;
        }
        else{
            if(mConfigurationListener != null)
                mConfigurationListener.onConfigurationParametersNotSet(inStatus, inErrCode);
        }
    }
}
