/*
 * Shared constants for the downloader code in this package: two chart list URLs, log tags, names
 * of marker, config and version files, a base data path, an attempt count, status codes and
 * byte-unit divisors. It also keeps two mutable statics, a multipart flag behind a getter and
 * setter and a public interruption flag. Every member is static, so nothing here needs an
 * instance. The status codes form two groups: a few small negatives, and values from 256 upward.
 */
package com.talbenor.utils;

import it.brinotor.ApplicationCommonPaths;

class DownloaderCommonCostants
{
    static final String		URL_SINGLE 				= "http://203.0.113.10/charts/single/charts.xml";
    static final String 	URL_MULTI				= "http://203.0.113.10/charts/multi/charts.xml";
   
	/**
	 * LOG_TAG and DOWNLOADER_TAG hold the same text, so log lines under either tag cannot be told
	 * apart.
	 */
	static final String		LOG_TAG					= "Downloader";
	static final String		VERSION_TAG				= "Version";
	static final String		UNZIPING_TAG			= "Unzip";
	static final String		HASH_TAG				= "Hash";
	static final String		GET_TAG					= "Get_Config";
	static final String		DEBUG_TAG				= "Debug";
	static final String		DOWNLOADER_TAG			= "Downloader";
	static final String		VERIFY_TAG				= "Verify";
	static final String		CLEAN_TAG				= "Clean";
	static final String		DOWNLOAD_STREAM_TAG		= "Download strem";
	static final String		SEEK_TAG				= "Seek";
	/**
	 * These names begin with a dot, which hides the files from plain directory listings on
	 * Android's Unix-style file system.
	 */
	static final String		UNZIP_DONE				= ".done";
	static final String		UNZIP_DONE_SS			= "UNZIP_DONE_";
	static final String		LOCAL_CONFIG_FILE  		= ".configFile";
	static final String		OLD_CONFIG_FILE			= ".downloadConfig";
    static final String     DOWNLOADED_FILES   		= ".downloadedFiles";
    static final String		CURRENT_VERSION    		= ".currentVersion";
    
    /**
     * This is fixed from ApplicationCommonPaths.basemap when the class is initialized, and later
     * changes to that field are not seen here.
     */
    static final String 	mDataPath 				= ApplicationCommonPaths.basemap;
    
    static final int		TRIES 					= 3;
    
	/**
	 * The negative codes sit apart from the 256-and-up set, so the two groups never collide.
	 * OK_START_DOWNLOAD is -6 and lies between the error codes rather than next to
	 * OK_DOWNLOAD_PART.
	 */
	static final short 		ERROR_DOWNLOAD_PART 	= -9;
    static final short 		ERROR_DOWNLOAD_STREAM 	= -8;
    static final short 		ERROR_START_DOWNLOAD 	= -7;
	static final short 		OK_DOWNLOAD_PART 		= -5;
	static final short 		OK_START_DOWNLOAD 		= -6;
	
	/**
	 * These codes start above 255. The numbering jumps from 265 to 272, and later entries are
	 * listed out of order (289 before 288, 307 after 305), but every value is distinct.
	 */
	static final short 		COMPARE_VERSION_ERROR   = 256;
	static final short 		DOWNLOAD_PART_ERROR 	= 257;
	static final short 		GET_CONFIG_ERROR 		= 258;
	static final short 		DOWNLOAD_STREAM_ERROR 	= 259;
	static final short 		DOWNLOAD_ERROR 			= 260;
	static final short 		WRITE_CONFIGFILE_ERROR  = 261;
	static final short 		INTERSECT_DOWNLOAD_ERROR= 262;
	static final short 		VERIFY_ERROR 			= 263;
	static final short 		CHECK_SPACE_ERROR 		= 264;
	static final short 		ALLOCATE_SPACE_ERROR	= 265;
	static final short 		CREATE_DIGEST_ERROR		= 272;
	static final short 		UNZIP_ERROR				= 273;
	static final short 		UNZIP_ENTRY_ERROR		= 274;
	
	static final short 		OPEN_OUTPUT_ERROR		= 275;
	static final short 		VERIFY_SUCCEED			= 276;
	static final short 		DOWNLOAD_SUCCEED		= 277;
	
	static final short 		OPERATIONS_COMPLETED	= 278;
	static final short 		START_VERIFY			= 279;
	static final short 		START_UNZIP				= 280;
	static final short 		REPORT_PROGRESS			= 281;
	
    static final short 		START_DOWNLOAD			= 290;
    static final short 		NOTIFY_SPEED			= 293;
    static final short 		UPDATE_AVAILABLE     	= 289;
    static final short      UPDATE_NOT_AVAILABLE 	= 288;
    static final short 		VERIFY_FILE_ERROR		= 294;
    static final short 		UNZIP_SUCCEED			= 295;
    static final short		WIFI_NOT_AVAILABLE		= 292;
    static final short		DOWNLOAD_FAILED_ERROR	= 291;
    static final short		VERIFY_INTERRUPTED		= 307;
    static final short		UNZIP_INTERRUPTED		= 305;
    static final short		START_UNZIP_CS			= 304;
    static final short		DOWNLOAD_EXCEED			= 308;

 
	/**
	 * Divisors for byte counts. For example, 3,145,728 bytes divided by TO_MEGA gives 3, and
	 * divided by TO_KB gives 3072.
	 */
	static final int        TO_KB                = 1024;  
	static final int        TO_MEGA              = 1024*1024;  
    
    /**
     * getMultiPart and setMultiPart read and write this value unchanged, so setMultiPart(true)
     * makes getMultiPart() return true. It starts as true.
     */
    private static boolean 	isNoMultiPart 		= true;
    /**
     * Public mutable static shared by every user of the class. It starts false, and nothing in
     * this class changes it.
     */
    public  static boolean 	isInterrupted 		= false;
	
    /**
     * Package-private, and never needed because every member is static.
     */
    DownloaderCommonCostants(){}
    
    public static String getUrl()
    {
    	// Returns this fixed base string with a literal suffix appended, the same value on every
    	// call.
    	String url 	= "http://store.example";
        return url+"UNUSED";
    }
    
    public static boolean getMultiPart()
    {
        return isNoMultiPart;
    }
    
    public static void setMultiPart(boolean multiPart)
    {
        isNoMultiPart = multiPart;
    }
}
