/*
 * Holds the message codes, buffer size, cookie file location and the two URL builders that the
 * banner code uses.
 */
package it.brinotor.localbanner;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;

import java.io.File;

public class LocalBannerConstants {

	/**
	 * Package-private codes, each a distinct value from 1 to 6.
	 */
	static final short GETBANNER = 1;
	static final short GETMOREINFO = 2;
	static final short CANCEL = 3;
	static final short NOBANNER = 4;
	static final short BANNER = 5;
	static final short QUIT = 6;

	private static final String mHostName = "http://store.marinecharts.example";
	private static final String mAppName = "Marine_EuropeAndroid";

	static final int BUFFER_LEN = 32768;
	/**
	 * File named "cookie" under the app path, read by restoreCookieStore.
	 */
	public static final File SerializeFile = new File(ApplicationCommonPaths.appPath, "cookie");
 

	public static String getBannerUrl(String lat, String lon) {

		// Location parameters are added only when lat and lon are both non-null; otherwise the
		// query carries just the app name and language. Values are inserted as given, without URL
		// encoding.
		String mUrl = (lat != null && lon != null) ? String.format("%s/banners/?appname=%s&language=%s&lat=%s&long=%s", mHostName, mAppName, ApplicationCommonCostants.USER_LANGUAGE, lat, lon)
				: String.format("%s/banners/?appname=%s&language=%s", mHostName, mAppName, ApplicationCommonCostants.USER_LANGUAGE);

		return mUrl;
	}

	public static String getPostOrDeleteUrl(String id) {

		// Builds one URL per banner id, with the id inserted unencoded as the last path segment.
		return String.format("%s/banners/%s", mHostName, id);
	}

}
