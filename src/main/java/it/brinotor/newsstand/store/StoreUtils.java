package it.brinotor.newsstand.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.newsstand.store.StoreService.LanguageSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the news-stand store: the article languages chosen by the user, and the GET
 * requests to the store server.
 */
public class StoreUtils {

	private static final String TAG = "StoreUtils";
	private static final String PREFS = "BRINOTOR_SETTINGS_Marine_Europe";

	/**
	 * The article languages, as saved under StoreConstants.NEWSSTAND_LANGUAGES (a JSON array of
	 * {"id","name","active"}); English and Italian, both active, until the user chose.
	 */
	public static List<LanguageSetting> getArticleLanguages(Context context) {
		List<LanguageSetting> languages = new ArrayList<LanguageSetting>();
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String saved = prefs.getString(StoreConstants.NEWSSTAND_LANGUAGES, null);
		if (saved != null) {
			try {
				JSONArray array = new JSONArray(saved);
				for (int i = 0; i < array.length(); i++) {
					JSONObject l = array.getJSONObject(i);
					languages.add(new LanguageSetting(l.getString("id"), l.getString("name"), l.optBoolean("active", true)));
				}
				return languages;
			} catch (JSONException e) {
				Log.e(TAG, "bad saved languages " + saved);
				languages.clear();
			}
		}
		languages.add(new LanguageSetting("en", "English", true));
		languages.add(new LanguageSetting("it", "Italian", true));
		return languages;
	}

	/**
	 * GETs url on the calling thread. params may be null: then the store's default timeouts
	 * (StoreConstants.STORE_DEFAULT_TIMEOUT) apply.
	 */
	public static HttpResponse executeGetRequest(String url, HttpParams params) throws IOException {
		if (params == null) {
			params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, StoreConstants.STORE_DEFAULT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, StoreConstants.STORE_DEFAULT_TIMEOUT);
		}
		DefaultHttpClient client = new DefaultHttpClient(params);
		Log.d(TAG, "GET " + url.replaceAll("token=[^&]*", "token=***"));
		return client.execute(new HttpGet(url));
	}

	/**
	 * GETs url and reads the answer as a JSON object; an answer other than 200 throws IOException.
	 */
	public static JSONObject getJSON(String url) throws IOException, JSONException {
		HttpResponse response = executeGetRequest(url, null);
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " for " + url);
		return new JSONObject(body);
	}

	/**
	 * POSTs url (its query holds what is sent) on the calling thread and reads the answer as a
	 * JSON object; an answer other than 200 throws IOException.
	 */
	public static JSONObject postJSON(String url) throws IOException, JSONException {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, StoreConstants.STORE_DEFAULT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, StoreConstants.STORE_DEFAULT_TIMEOUT);
		Log.d(TAG, "POST " + url.replaceAll("token=[^&]*", "token=***"));
		HttpResponse response = new DefaultHttpClient(params).execute(new HttpPost(url));
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " for " + url);
		return new JSONObject(body);
	}

	/**
	 * The application token for the store's requests, asked again (blocking) when it is not
	 * valid. Not for the UI thread.
	 */
	public static String getToken() {
		if (!GetToken.GETTOKENINSTANCE.isValid())
			GetToken.GETTOKENINSTANCE.refreshToken();
		return GetToken.GETTOKENINSTANCE.getToken();
	}

	/**
	 * The objects inside the wrappers of array: {"key": {...}} -> {...}, as the store lists them
	 * ({"articles":[{"article":{...}}]}). Missing arrays give an empty list.
	 */
	public static List<JSONObject> unwrap(JSONObject answer, String arrayName, String key) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = answer.optJSONArray(arrayName);
		if (array == null)
			return list;
		for (int i = 0; i < array.length(); i++) {
			JSONObject wrapper = array.optJSONObject(i);
			if (wrapper == null)
				continue;
			JSONObject obj = wrapper.optJSONObject(key);
			list.add(obj != null ? obj : wrapper);
		}
		return list;
	}
}
