/*
 * Holds the shared status codes, limits and flags of the tile download and unzip work, and builds
 * the server URLs for it. The flags and the sem lock object are static, so every thread that uses
 * them shares the same state. The URL builders share the private fields below. The device id and
 * language are captured when the class loads, and getDeviceId(Context) refreshes the id. setToken
 * has to run before a download URL is built, or String.format writes the text "null" as the token
 * value.
 */
package it.brinotor.map.singleapp;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.target.TargetCostants;

import android.content.Context;

import java.util.Locale;

public class SingleAppConstants {

	public static final short DOWNLOAD_CANC = 4;
	public static final short DOWNLOAD_ERROR = 5;
	public static final short REPORT_MAX = 6;
	public static final short SPACE_NOT_AVAILABLE = 7;
	public static final short NO_TILES = 8;
	public static final short GENERIC_NETWORK_ERROR = 9;
	public static final short TOKEN_ERROR = 10;
	public static final short CANNOT_CREATE_DIRECTORY = 11;
	public static final short TILES_NEEDED = 12;
	public static final short LIMITED_SPACE_AVAILABLE = 13;
	public static final short UNBIND_SERVICE = 14;
	public static final short UNZIP_TERMINATED = 15;
	public static final short UNINSTAL_START = 16;
	/**
	 * Shares the value 8 with NO_TILES, so a switch cannot list both as separate cases and a
	 * receiver cannot tell them apart.
	 */
	public static final short NOTHING_TO_DOWNLOAD = NO_TILES;
	public static final short UNINSTAL_END = 17;
	public static final short AUTO_DOWNLOAD_SUCCEED = 18;
	public static final short ON_FINISH = 19;
	public static final short INSTALL_TILE_SUCCEED = 20;
	public static final short AUTODOWNLOADTHREAD_START = 21;
	public static final short UPDATES_AVAILABLE = 22;
	public static final short UPDATES_AVAILABLE_FIRST_NPLUS_DOWNLOAD = 23;
	public static final short UPDATES_NOT_AVAILABLE_FIRST_NPLUS_DOWNLOAD = 24;
	
	// Log priority
	public static final String INFO = "INFO";
	public static final String DEBUG = "DEBUG";
	public static final String ERROR = "ERROR";


	/**
	 * These success and progress codes, 1 to 3, sit below the failure and event codes 4 to 24
	 * above.
	 */
	public static final short DOWNLOAD_TILE_SUCCED = 2;
	public static final short REPORT_PROGRESS = 3;
	public static final short DOWNLOAD_SUCCED = 1;
	public static final double MIN_SELECTABLE_AREA = 1.209921729E11;
    public static final double MAX_SELECTABLE_AREA = 1E12;    
	
	/**
	 * Not final, so it can be changed at run time; 65536 bytes is 64 KiB.
	 */
	public static int BUFFER_LEN = 65536;
	public static final int THREAD_STOP = -1;

	/**
	 * 200 * 1024 * 1024 = 209,715,200 bytes, which fits in an int.
	 */
	public static final int WARNING_SD_SPACE = 200 * 1024 * 1024; // byte
	public static final int DOWNLOAD_AREA_THRESHOLD = 3000;

	/**
	 * volatile makes a write by one thread visible at once to every other thread reading these
	 * flags, without a lock.
	 */
	public static volatile boolean isInterrupted = false;
	public static volatile boolean interruptUnzip = false;
	public static Object sem = new Object();

	public static final int NO_UNZIPPER_THREAD = 2;
	
	public static volatile boolean isDownloading = false;
	public static volatile boolean isAutoDownload = false;
	
	/**
	 * Dividing a byte count by this gives megabytes, e.g. WARNING_SD_SPACE / TO_MEGA = 200.0;
	 * being a float, the division keeps fractions.
	 */
	public static final float TO_MEGA = 1048576.0f; // 1024 * 1024

	public static final int AUTODOWNLOAD_THRESHOLD_08 =  48;
	public static final int AUTODOWNLOAD_THRESHOLD_32 = 192;
	
	public static final int AUTODOWNLOAD_08 = 101;
	public static final int AUTODOWNLOAD_32 = 100;

    public static final int RETRY_ATTEMPT = 3;
    
    private static final String mAppName = "Marine_EuropeAndroid";
    private static int[] mRegionCode = TargetCostants.REGIONCODE;
    private static String mBaseUrl = "https://shop.example";
	private static String mAppVersion = BrinotorApplication.APP_VERSION;
	private static String mLanguage = Locale.getDefault().getLanguage();
	private static String mDeviceId = ApplicationCommonCostants.getDeviceId();
    private static String mToken;


    public static  @Deprecated String getTokeUrl () {
    	return String.format(
    		"%s/devices/%s/register?" +
			"appname=%s&" +
			"version=%s&" +
			"language=%s", mBaseUrl, mDeviceId, mAppName, mAppVersion, mLanguage);
    }

    /**
     * Coordinates go through Double.toString, so 45.5 becomes "45.5" whatever the default locale
     * is, unlike a %f format.
     */
    public static String getTilesInBoundUrl (double y1, double x1, double y2, double x2) {
    	String tmp = String.format(
        		"%s/tiles/?" +
        		"y1=%s&" +
        		"x1=%s&" +
        		"y2=%s&" +
        		"x2=%s&"+
        		"deviceId=%s&" +
        		"appname=%s&"+
        		"appversion=%s",
        		mBaseUrl,Double.toString(y1),Double.toString(x1),Double.toString(y2),Double.toString(x2),mDeviceId,mAppName,mAppVersion);
    	// Each region code adds one repeated apps[] query parameter (URL-encoded as apps%5B%5D);
    	// with codes {3, 7} the URL ends in "&apps%5B%5D=3&apps%5B%5D=7".
    	for (int i = 0; i < mRegionCode.length; i++) {
    		tmp = tmp.concat("&apps%5B%5D="+Integer.toString(mRegionCode[i]));
		}
    	return tmp;
    }

    /**
     * Cache of the region query suffix, filled by the first _getDownloadTileUrl call and reused by
     * later ones; getDownloadTileUrl rebuilds the suffix on each call instead.
     */
    static String region = null;
    
    public static synchronized  String getDownloadTileUrl(String tilesName) {
    	String tmp =  String.format(
        		"%s/tiles/%s?" +
        		"token=%s&" +
        		"deviceId=%s&" +
        		"appname=%s&" +
        		"appversion=%s",
        		mBaseUrl, tilesName,mToken,mDeviceId,mAppName, mAppVersion);
    	for (int i = 0; i < mRegionCode.length; i++) {
    		tmp = tmp.concat("&apps%5B%5D="+Integer.toString(mRegionCode[i]));
    		
		}
    	return tmp;
    }
    
    /**
     * Returns only the path and query, without mBaseUrl.
     */
    public static String _getDownloadTileUrl(String tilesName) {
    	String tmp =  String.format(
        		"/tiles/%s?" +
        		"token=%s&" +
        		"deviceId=%s&" +
        		"appname=%s&" +
        		"appversion=%s",
        		tilesName,mToken,mDeviceId,mAppName, mAppVersion);
    	// On the first call the suffix is built and kept in region; later calls append the kept
    	// text and skip the loop.
    	if (region ==  null) {
    		String codes = "";
	    	for (int i = 0; i < mRegionCode.length; i++) {
	    		codes = codes.concat("&apps%5B%5D="+Integer.toString(mRegionCode[i])); 
			}
	    	region = codes;
    	}
    	return tmp.concat(region);
    }

    /** Reads the device's id now (it may be unknown when this class loads) for the next URLs. */
    public static String getDeviceId(Context context) {
    	// The shared id is first set from the context, then read back into mDeviceId, so every URL
    	// built afterwards carries it.
    	ApplicationCommonCostants.setDeviceId(context);
    	mDeviceId = ApplicationCommonCostants.getDeviceId();
    	return mDeviceId;
    }

    public static void setToken(String token) {
    	mToken = token;
    }
    
	public static String getHostName (){
		return mBaseUrl;
	}
}
