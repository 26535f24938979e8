package galberio.navnetwork;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.nativelib.NavManager;
import it.brinotor.utils.MercatorPoint;

import java.io.File;

import galberio.NativeObject;

/**
 * One shared wrapper around the native network logger; events are stored under the cache folder
 * and uploaded by sendLogs.
 */
public class NavNetworkLogger extends NativeObject {
	
	private static NavNetworkLogger mNetworkLogger = null;
	/**
	 * Stays -1000 until init has returned; init gives 0 on success.
	 */
	private int mConfigureRetCode = -1000;
	private String mCachePath;
    private String mAppVersion ;
		
	/*
		Description: initialize the network logger.
		cacheDirPath: (INPUT), the path of the Logs folder, where the data will be stored.
		appVersion: (INPUT), the appVersion
		userName: (INPUT), the access token
		serverAddress: (INPUT), the server address to upload data
		useTempFile: (INPUT), whether a temporary file is used
		returns: 0 if no error otherwise the error code.
	*/
	private native int init(String cacheDirPath, String appVersion, String userName, String serverAddress, boolean useTempFile);
	
	/*
		Description: free the network logger
	*/
	@Override
    protected native void free();

    private NavNetworkLogger()
    {
		NavManager.Config config = BrinotorApplication.getAppConfig();
		// Registered before native init, so getInstance returns this object even when init failed;
		// callers check getmConfigureRetCode.
		mNetworkLogger = this;
	
		// build cache folder
		mCachePath = ApplicationCommonPaths.cacheNetworkLoggerPath;
		File tmpCachePath = new File(mCachePath);
		// The native logger stores its data in this folder, so it is created before init.
		if(!tmpCachePath.exists())
			tmpCachePath.mkdirs();

        // app version
        mAppVersion = config.getApplicationVersion();

		// the access token
		String token = config.getToken();

		String serverAddress = "https://store.example/";

		mConfigureRetCode = init(mCachePath,
                                 mAppVersion,
                                 token,
                                 serverAddress,
                                 true);

    }
	
    /**
     * Creates the logger on first use; later calls return the same object.
     */
    public static NavNetworkLogger getInstance()
    {
    	 if(mNetworkLogger != null)
     		return mNetworkLogger; 
     	else
     		return new NavNetworkLogger();
    }
    
    public int getmConfigureRetCode() {
		return mConfigureRetCode;
	}

	/*
		Description: log an event: tide view opened.
		returns: true if operation succeded otherwise false.
	*/
	public boolean logOpenedTideEvent(final String inTideName, final MercatorPoint inPosition) {
		return LogOpenedTideEvent(inTideName, inPosition);
	}
	private native boolean LogOpenedTideEvent(final String inTideName, final MercatorPoint inPosition);
		
	/*
		Description: log an event: current view opened.
		returns: true if operation succeded otherwise false.
	*/
	public boolean logOpenedCurrentEvent(final String inCurrentName, final MercatorPoint inPosition) {
		return LogOpenedCurrentEvent(inCurrentName, inPosition);
	}
	private native boolean LogOpenedCurrentEvent(final String inCurrentName, final MercatorPoint inPosition);
	
	/*
		Description: log an opened in app product.
		storeID: (INPUT), store id of the opened product.
		returns: true if operation succeded otherwise false.
	*/
	public boolean logOpenedInAppProduct(String storeID) {
		return LogOpenedInAppProduct(storeID);
	}
	private native boolean LogOpenedInAppProduct(String storeID);
	
	/*
		Description: it tries to upload all saved logs on remote server.
		returns: true if operation succeded otherwise false.
	*/
	public boolean sendLogs() {
		return SendLogs();
	}
	private native boolean SendLogs();
}
