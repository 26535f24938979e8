/*
 * Builds the banner server URLs for the app and holds the message codes, buffer size and cookie
 * file location used by the local banner code. getBannerUrl always adds the default locale's
 * language and adds lat and long only when both coordinates are given.
 */
package it.brinotor.localbanner;

import it.brinotor.ApplicationCommonPaths;

import java.io.File;
import java.util.Locale;

public class LocalBannerCostants {
	private static final String mHostName = "shop.marinecharts.example";
	private static final String mAppName = "Marine_EuropeAndroid";
	public static final File SerializeFile = new File(ApplicationCommonPaths.basemap, "cookie"); 
	static final short GETBANNER = 1;
	static final short GETMOREINFO = 2;
	static final short CANCEL = 3;
	static final short NOBANNER = 4;
	static final short BANNER = 5;
	static final short QUIT = 6;
	static final int BUFFER_LEN = 32768;
	static public String getBannerUrl(String latitude, String longitude){
		String url;
		String lang = Locale.getDefault().getLanguage();
		if (latitude == null || longitude == null)
			url = String.format("http://%s/banners/?appname=%s&language=%s", mHostName, mAppName, lang);
		else
			url = String.format("http://%s/banners/?appname=%s&language=%s&lat=%s&long=%s", mHostName, mAppName, lang, latitude,longitude);
		return url;
	}
	/**
	 * The id is inserted unchanged as the last path segment, for example id "42" gives
	 * /banners/42.
	 */
	static public String getPostOrDeleteUrl(String id){
		return String.format("http://%s/banners/%s", mHostName, id);
	}
}
