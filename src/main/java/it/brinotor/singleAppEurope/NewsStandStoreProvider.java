/*
 * Serves search suggestions by asking a remote store for articles that match a keyword and
 * returning the hits as a suggestion cursor. query reads the keyword from selectionArgs. getResult
 * builds a search URL through StoreConstants, runs a GET through StoreUtils and pulls the
 * "articles" array out of the JSON body. query then turns each object in that array into one row.
 * Insert, update, delete and getType do nothing, and the provider keeps no state between calls.
 */
package it.brinotor.singleAppEurope;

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
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsStandStoreProvider extends ContentProvider {

	public static final String TAG = "NewsStandStoreProvider";

    // The content provider authority
	private static final String AUTHORITY = "it.brinotor.singleAppEurope.NewsStandStoreProvider";

    // Defines a content URI for the search keyword provider
    public static final Uri CONTENT_URI_SEARCH = Uri.parse(String.format("content://%s/", AUTHORITY));

    /**
     * Row id column name; suggestion cursors are expected to carry an _id column.
     */
    public final static String _ID = "_id";

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * Does no setup, because query builds everything it needs on each call.
	 */
	@Override
	public boolean onCreate() {
		return false;
	}
	
	/**
	 * Returns null when the keyword is empty. Otherwise it returns a cursor, which has no rows if
	 * the request or the parse failed. SUGGEST_COLUMN_INTENT_DATA holds the whole JSON object of
	 * each hit as its intent data.
	 */
	@Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = null;
        // The user-entered keyword is the first element in selectionArgs
        if (!selectionArgs[0].equals("")) {
	        JSONArray result = getResult( selectionArgs);
	        String[] columns = new String[] {_ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA};
	        cursor = new MatrixCursor(columns);
	        if (result != null) {
	        	for (int i = 0; i < result.length(); i++) {
	        		JSONObject obj = result.optJSONObject(i);
	        		if (obj != null) {
	        			JSONObject article = obj.optJSONObject("article");
	        			String articleName = null;
	        			// optString gives an empty string when the name is absent; articleName
	        			// stays null only when there is no article object.
	        			if (article!=null)
	        				articleName = article.optString("name");
	        			// Row ids are array positions, so a skipped non-object entry leaves a gap:
	        			// if entry 1 is not an object, the rows get ids 0 and 2.
	        			String[] tmp = {Integer.toString(i), articleName, obj.toString()};
	        			cursor.addRow(tmp);
	        		}
	        	}
	        }
        }
        return cursor;
    }
    /**
     * Fetches one page of keyword matches and returns the "articles" array, or null after any
     * network, status or JSON failure.
     */
    private JSONArray getResult( String[] mArgs) {
    	
        String mQuery = mArgs[0];
        String mType = "";
		// the fourth argument is the API token and is not logged
		for (int i = 0; i < mArgs.length; i++)
			Log.e(TAG, "arg: " + (i == 3 ? "***" : mArgs[i]));
        
		// When only the keyword is sent, these defaults apply: page 1 and 25 per page. With four
		// or more args, args 1 and 2 must be integers or parseInt throws NumberFormatException out
		// of query.
		int mPage = 1;
		int mPerPage = 25;
		String mApiToken = null;
		if (mArgs.length > 3) {
			mPage = Integer.parseInt(mArgs[1]);
			mPerPage = Integer.parseInt(mArgs[2]);
			mApiToken = mArgs[3];
		}

		// A null fourth argument is also replaced by the token from GetToken.
		if (mApiToken == null)
			mApiToken = GetToken.GETTOKENINSTANCE.getToken();
		
		String url;

		// Both URL builders also get the article languages that StoreUtils returns for this
		// context.
		if (mType.equals("live"))
			url = StoreConstants.getLiveSearchKeywordUrl(mQuery, mPage, mPerPage, mApiToken, StoreUtils.getArticleLanguages(getContext()));
		else
			url = StoreConstants.getSearchKeywordUrl(mQuery, mPage, mPerPage, mApiToken, StoreUtils.getArticleLanguages(getContext()));
		
		Log
				.i(TAG, "Search keyword articles query: "
						+ mQuery);
		
		// The body is read in 1024-byte chunks.
		int reqLen = 1024;
		HttpResponse mResponse;
		StringBuilder jsonString = new StringBuilder();
		
		try {
			mResponse = StoreUtils.executeGetRequest(url, null);
			int responseStatusCode = mResponse.getStatusLine().getStatusCode();
			// Any status other than 200 leaves jsonString empty; the parse below rejects that, so
			// the method returns null.
			if (responseStatusCode == 200) {
				InputStream mInputStream = mResponse.getEntity().getContent();
				if (null != mInputStream) {
					byte[] reqBuffer = new byte[reqLen];
					ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
					int s;
					try {
						// read returns -1 at the end of the stream, which ends the loop.
						while ((s = mInputStream.read(reqBuffer, 0, reqLen)) >= 0) {
							bodyBytes.write(reqBuffer, 0, s);
						}
						// toString decodes the bytes with the platform's default charset.
						jsonString.append(bodyBytes.toString());
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} finally {
						// Closing in finally releases the stream even when reading failed.
						try {
							mInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
			}

		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
		JSONArray jArray = null;
		try {
			// An empty or non-object body throws JSONException, caught below, so null is returned.
			// A body with no "articles" array also gives null through optJSONArray.
			JSONObject json = new JSONObject(jsonString.toString());
			jArray = json.optJSONArray("articles");
		} catch (JSONException je) {
			je.printStackTrace();
		}
        return jArray;
    }

	/**
	 * Writes are not supported; update reports zero rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
