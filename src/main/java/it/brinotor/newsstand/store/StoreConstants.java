/*
 * Builds the store's request URLs as plain strings. Each static method joins a fixed host with
 * path segments and query parameters, and most add the API token. The list, category, magazine,
 * search, nearby and preinstalled URLs append language filters from getLanguagesString. The
 * methods share no state besides the non-final paging defaults.
 */
package it.brinotor.newsstand.store;

import android.util.Log;

import it.brinotor.newsstand.store.StoreService.LanguageSetting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class StoreConstants {
	public static final String NO_ENGLISH = "no_en";
	public static final String ALL_LANGUAGES = "all";

	public static int DEFAULT_PAGE = 1;
	public static int DEFAULT_PER_PAGE = 25;
	public static final String DEFAULT_LANGUAGE = ALL_LANGUAGES;
	
	public static final String NEWSSTAND_LANGUAGES = "NEWSSTAND_LANGUAGE";	
	public static final String NEWSSTAND_INITIALIZED = "NEWSSTAND_INITIALIZED";
	
	public enum StoreLanguages{ EN, ALL };
	
	public static final int STORE_DEFAULT_TIMEOUT = 10000;
	
	/**
	 * Active entries add their id, and an inactive English or Italian entry adds its exclusion
	 * value; other inactive ones add nothing. E.g. an active id 5 plus inactive Italian gives
	 * "&languages[]=5&languages[]=no_it", and an empty list gives "". Each part starts with '&',
	 * so it must follow an existing query.
	 */
	private static String getLanguagesString(List<LanguageSetting> languages){
		StringBuilder s = new StringBuilder();

		for (LanguageSetting stringItem : languages) {
			if (stringItem.isActive())
				s.append("&languages[]=" +stringItem.getId());
			else{
				if(stringItem.getName().equals("English"))
					s.append("&languages[]=" +NO_ENGLISH);
				else if(stringItem.getName().equals("Italian"))
						s.append("&languages[]=no_it");
			}			
		}
		
		return s.toString();		
	}

	public static String getArticlesMetaInfoUrl(int id) {
		return "http://store.example/articles/article_by_id/"
				+ id;
	}
	
	public static String getPreinstalledArticlesUrl( List<LanguageSetting> languages )
	{
		String tmpString = "http://store.example/articles/preloaded_article_list?app_name=Marine_EuropeAndroid";
		tmpString = tmpString.concat( getLanguagesString(languages));
		return tmpString;
	}

	public static String getTopFreeUrl(int page, int per_page, double lat,
			double lon, String apiToken, List<LanguageSetting> languages,
			String orderBy) {
		String tmpUrl = "https://store.example/articles/top/free?page="	+ page + "&per_page=" + per_page + "&token=" + apiToken;
		tmpUrl = tmpUrl.concat( getLanguagesString(languages) ); 
		tmpUrl = tmpUrl.concat("&order_by=" + orderBy);
		// A value of -1 for either coordinate leaves location out; e.g. lat 45.0 with lon -1 adds
		// nothing.
		if(lat != -1 && lon != -1)
			tmpUrl = tmpUrl.concat("&lat="+ lat +"&lon=" + lon);
		tmpUrl = tmpUrl.toString();
		
		return tmpUrl;	
	}

	public static String getSingleArticleUrl(int articleId, String apiToken,String language ) {
		return "https://store.example/articles/fetch_ndf/" + articleId + "?token="
				+ apiToken + "&language=" + language;
	}

	public static String getMagazineLogoUrl(String image_url) {
		// Only spaces are escaped: "/img/a b.png" becomes host + "/img/a%20b.png".
		String result = ("http://store.example" + image_url).replace(" ", "%20");
		return result;
	}
	
	public static String getCategoriesUrl(String api_token) {
		return "https://store.example/articles/categories?token="+ api_token;
	}
	
	public static String getArticlesByCategoryUrl(int category_id,int page, double lat,double lon, int per_page, String api_token,List<LanguageSetting> languages,String orderBy) {
		String tmpUrl = "https://store.example/articles/category/"+category_id+"?page=" + page + "&per_page=" + per_page + "&token="+ api_token;
		tmpUrl = tmpUrl.concat( getLanguagesString(languages) );
		tmpUrl = tmpUrl.concat("&order_by=" + orderBy);
		if(lat != -1 && lon != -1)
			tmpUrl = tmpUrl.concat("&lat="+ lat +"&lon=" + lon);
		tmpUrl = tmpUrl.toString();
		
		return tmpUrl;
	}

	public static String getNearArticlesUrl(float lat, float lng, float radius,	int page, int per_page, String api_token, List<LanguageSetting> languages) {
		// A radius of -1 leaves the radius parameter out; page, size, token and languages follow
		// in every case.
		String tmpUrl = "https://store.example/articles/article_near_location?lat="+lat+"&lng="+lng+(radius!=-1?"&radius=".concat(radius + ""):"")+
				"&page=" + page + "&per_page=" + per_page + "&token="+ api_token;
		tmpUrl = tmpUrl.concat( getLanguagesString(languages));
		
		tmpUrl = tmpUrl.toString();
		
		return tmpUrl;
	}


	public static String getSearchKeywordUrl(String query, int page,
			int per_page, String token, List<LanguageSetting> languages) {
		
		String queryParam = "";
		
		try {
			// The query is percent-encoded as UTF-8; an encoding failure returns "" instead of a
			// URL.
			queryParam = URLEncoder.encode(query,"utf-8");
			
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
		
		String tmpUrl = "https://store.example/articles/search_keywords?query="+ queryParam + "&page=" + page + "&per_page=" + per_page +"&token=" + token;
		tmpUrl = tmpUrl.concat(getLanguagesString(languages));
		return tmpUrl;
	}
	
	/**
	 * Same encoding and failure result as getSearchKeywordUrl, but for the live search endpoint.
	 */
	public static String getLiveSearchKeywordUrl(String query, int page,
			int per_page, String token, List<LanguageSetting> languages) {
		String queryParam = "";
		
		try {
			queryParam = URLEncoder.encode(query,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
		
		String tmpUrl = "https://store.example/articles/live_search_keywords?query="+ queryParam + "&page="+ page +"&per_page=" + per_page +"&token=" + token;
		tmpUrl = tmpUrl.concat(getLanguagesString(languages));
		return tmpUrl;
	}
	
	public static String getArticleRateUrl(int article_id,int rate,String api_token) {
		return "https://store.example/articles/rate/"+article_id+"?rate="+rate+"&token="+api_token;
	}
	
	public static String getArticleReview(int article_id,String api_token) {
		return "https://store.example/articles/review/"+article_id+"?token="+api_token;
	}
	
	public static String getArticleReview(int article_id,String title,String review,String api_token) {
		
		// Null title or review is sent as empty.
		if(title == null) title = "";
		if(review == null) review = "";
		
		// "\r\n" is replaced before "\n", so a Windows line break becomes one space instead of
		// leaving a stray '\r'.
		String reviewNoBre = review.replace("\r\n", " ");
		reviewNoBre = reviewNoBre.replace("\n", " ");
		
		String titleNoBre = title.replace("\r\n", " ");
		titleNoBre = titleNoBre.replace("\n", " ");
		
		String reviewN;
		String titleN;
		try {
			// URLEncoder turns spaces into '+', and each '+' then becomes "%2520", the encoded
			// form of "%20"; e.g. "a b" gives "a%2520b".
			reviewN = URLEncoder.encode(reviewNoBre, "utf-8").replace("+", "%2520");
			titleN = URLEncoder.encode(titleNoBre, "utf-8").replace("+", "%2520");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
		
		Log.i("review",reviewN);
		Log.i("title",titleN);
		
		String path = "/articles/review/"+article_id;
		String query = "review="+reviewN+"&title="+titleN+"&token="+api_token;
		
		String u = "https://store.example"+path +"?"+query;
		Log.i("StoreConstants","getArticleReview() uri: " + u);
		u = u.toString();
				
		return u;
	}
	
	
	/**
	 * Same query layout as getTopFreeUrl, with the magazine id in the path.
	 */
	public static String getArticlePerMagazines(int magazine_id, int page, int per_page, double lat, double lon, String apiToken,List<LanguageSetting> languages,String orderBy) {
		String tmpUrl = "https://store.example/articles/magazine/"+ magazine_id +"?page=" + page + "&per_page=" + per_page + "&token=" + apiToken;
		tmpUrl = tmpUrl.concat( getLanguagesString(languages));
		tmpUrl = tmpUrl.concat("&order_by=" + orderBy);
		if(lat != -1 && lon != -1)
			tmpUrl = tmpUrl.concat("&lat="+ lat +"&lon=" + lon);
		tmpUrl = tmpUrl.toString();
		return tmpUrl;
		
	}
	
	public static String  getReviewsByArticleUrl(int article_id,int page,int per_page,String api_token){
		
		return "https://store.example/articles/reviews_by_article/"+article_id+"?page=" + page + "&per_page=" + per_page + "&token=" + api_token;
	}
	
	public static String getArticleInfoUrl(long mId) {
		return "http://store.example/article/"+mId;
	}

	public static String getArticleLanguages(String apiToken) {
		return "https://store.example/languages?token=" + apiToken;
	}

	public static String getMagazines(String apiToken) {
		String uri = "https://store.example".concat("/articles/magazines?token=" + apiToken);
		return uri;
	}

	static String getGoToMagazineStatsUrl(String apiToken, long articleId) {
		String uri = "http://store.example";
		return uri;
	}

}
