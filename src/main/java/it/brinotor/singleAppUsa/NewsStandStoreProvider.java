/*
 * Supplies search suggestions by querying a remote article-search service with the typed keyword
 * and mapping the returned JSON to a cursor laid out with SearchManager's suggestion columns.
 * query passes selectionArgs to getResult, which assembles the URL from keyword, page, page size
 * and API token, downloads the body, and pulls out the "articles" array; each entry becomes one
 * row. The write operations do nothing and return zero or null.
 */
package it.brinotor.singleAppUsa;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.newsstand.store.StoreConstants;
import it.brinotor.newsstand.store.StoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsStandStoreProvider extends ContentProvider
{
	public static final String TAG = "NewsStandStoreProvider";
	public static final String _ID = "_id";
	/**
	 * Uri built from this provider's authority, ending in a slash with no path.
	 */
	public static final Uri CONTENT_URI_SEARCH = Uri.parse(String.format("content://%s/", "it.brinotor.singleAppEurope.NewsStandStoreProvider"));
	
	
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	
	public String getType(Uri uri)
	{
		return null;
	}

	
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	
	public boolean onCreate()
	{
		return false;
	}

	
	/**
	 * Needs non-null selectionArgs with an element at index 0; when that element is empty, null is
	 * returned and nothing is fetched.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,	String[] selectionArgs, String sortOrder)
	{
		if (!selectionArgs[0].equals("")) {
			JSONArray xArray = getResult(selectionArgs);
			// Suggestion layout read by the search framework: row id, displayed text, and the
			// intent data for a chosen suggestion.
			String[] columns = {_ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA };
			MatrixCursor matrixCursor = new MatrixCursor(columns);
			if (xArray != null) {
				for (int i = 0; i<xArray.length(); i++) {
					JSONObject obj = xArray.optJSONObject(i);
					if (obj != null) {
						String name=null;
						JSONObject inner = obj.optJSONObject("article");
						if (inner != null) {
							name = inner.optString("name");
						}
						// The row id is the array index; the text is article.name, null with no
						// "article" object and "" when "name" is missing; the intent data is the
						// full entry as a JSON string.
						String[] tmp = {Integer.toString(i), name, obj.toString()};
						matrixCursor.addRow(tmp);
					}
				}
			}
	          return matrixCursor;
		}
		else
			return null;
	}

	
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
	
	/**
	 * Yields null if the request throws, the status is not 200, or the reply has no "articles"
	 * array, so query returns a cursor with no rows.
	 */
	private JSONArray getResult(String[] args) {
		String mQuery = args[0];
		String mType = "";
        for (int i = 0; i < args.length; i++) {
            // args[3] is the API token and is not written to the log
            Log.e(TAG, "arg: " + (i == 3 ? "<hidden>" : args[i]));
        }
        int mPage = 1;
        int mPerPage = 25;
        String mApiToken = null;
		// Page, size and token are taken only with four or more arguments: ["news","3","5","abc"]
		// means page 3, 5 per page, token abc; with fewer arguments page 1, 25 per page and the
		// stored token apply. A non-numeric page or size propagates NumberFormatException.
		if (args.length > 3) {
			mPage = Integer.parseInt(args[1]);
			mPerPage = Integer.parseInt(args[2]);
			mApiToken = args[3];
		}
		// Also applies when a fourth argument is present but null.
		if (mApiToken == null) {
			mApiToken = GetToken.GETTOKENINSTANCE.getToken();
		}
		String url;
		if (mType.equals("live"))
            url = StoreConstants.getLiveSearchKeywordUrl(mQuery, mPage, mPerPage, mApiToken, StoreUtils.getArticleLanguages(getContext()));
        else
            url = StoreConstants.getSearchKeywordUrl(mQuery, mPage, mPerPage, mApiToken, StoreUtils.getArticleLanguages(getContext()));
		Log.i(TAG, "Search keyword articles query: " + mQuery);
		HttpResponse mResponse;
		int status_code = 0;
		StringBuilder jsonString = new StringBuilder();

		try {

			mResponse = StoreUtils.executeGetRequest(url, null);
			status_code = mResponse.getStatusLine().getStatusCode();
			switch (status_code) {
			case HttpStatus.SC_OK:
				InputStream is = mResponse.getEntity().getContent();
				if (is != null) {
					byte[] reqBuffer = new byte[1024];
					// Bytes are collected first and decoded once as UTF-8 after the stream ends,
					// so a multi-byte character split across two 1024-byte reads still decodes
					// correctly.
					ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
					int count;
					try {
						final int contentLength = 1024;
						while (true) {
							count = is.read(reqBuffer, 0, contentLength);
							if (count < 0 ) {
								break;
							}
							bodyBytes.write(reqBuffer, 0, count);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// The finally block closes the stream even when a read fails partway; the
						// bytes already collected are still decoded below.
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					jsonString.append(new String(bodyBytes.toByteArray(), "UTF-8"));
				}
				break;

			default:
				break;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} 

		JSONArray jArray = null;
		try {
			// An empty body, as left by a non-200 status or a caught exception, makes the
			// JSONObject constructor throw, leaving jArray null.
			JSONObject job = new JSONObject(jsonString.toString());
			jArray = job.optJSONArray("articles");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return jArray;
    }
}
