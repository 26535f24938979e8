/*
 * Answers search-suggestion queries by running a keyword search against the store's web service
 * and returning the matching articles as rows. query reads the keyword from selectionArgs[0],
 * getResult fetches and parses the JSON response, and each element of its articles array becomes
 * one row holding its index, the article name and the whole element as JSON text. The insert,
 * update, delete and getType methods do nothing and return 0 or null.
 */
package it.brinotor.singleAppUsaCanada;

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

	public static final String _ID = "_id";

	/**
	 * Base URI of this provider's authority, for callers building search requests.
	 */
	public static final Uri CONTENT_URI_SEARCH = Uri.parse(String.format("content://%s/", "it.brinotor.singleAppEurope.NewsStandStoreProvider"));
	
	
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

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		// selectionArgs must hold at least one element; an empty keyword skips the network call
		// and returns a null cursor.
		if(!selectionArgs[0].equals(""))
		{
			JSONArray result = getResult(selectionArgs);
			// Columns follow the search-suggestion layout: the row id, the visible text and the
			// data passed with the suggestion's intent.
			cursor = new MatrixCursor(new String[]{_ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA});
			// A failed request or unparsable response gives a null array, leaving the cursor with
			// no rows.
			if(result != null)
			{
				for(int i = 0 ; i< result.length() ; i++)
				{
					JSONObject obj = result.optJSONObject(i);
					if(obj!=null)
					{
						JSONObject o2 = obj.optJSONObject("article");
						String markName = null;
						if(o2!=null)
						{
							// optString yields an empty string when the article has no name;
							// without an article object the text column stays null.
							markName = o2.optString("name");
						}
						// The row id is the array index, so ids restart at 0 for each query.
						String[] tmp = {Integer.toString(i),(markName),obj.toString()};
						((MatrixCursor)cursor).addRow(tmp);
					}
				}
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private JSONArray getResult(String[] args)
	{
		String mQuery = args[0];
		String mType = "";
		// args[3] is the API token and is kept out of the log
		for(int i = 0; i < args.length; i++)
			Log.e(TAG, "arg: " + (i == 3 ? "***" : args[i]));
		int mPage = 1;
		int mPerPage = 25;
		String mApiToken = null;
		// Page, page size and token are read only when at least four args are given; otherwise the
		// search asks for page 1 with 25 results using the token from GetToken, and non-numeric
		// page values throw NumberFormatException.
		if (args.length > 3) {
			mPage = Integer.parseInt(args[1]);
			mPerPage = Integer.parseInt(args[2]);
			mApiToken = args[3];
		}


		if(mApiToken==null) {
			mApiToken = GetToken.GETTOKENINSTANCE.getToken();
		}
		
		String url = null;
		if(mType.equals("live"))
		{
			url = StoreConstants.getLiveSearchKeywordUrl(mQuery, mPage, mPerPage, mApiToken, StoreUtils.getArticleLanguages(getContext()));
		}
		else
		{
			url = StoreConstants.getSearchKeywordUrl(mQuery, mPage, mPerPage, mApiToken, StoreUtils.getArticleLanguages(getContext()));
		}
		Log.i(TAG, "Search keyword articles query: "+mQuery);
		StringBuilder jsonString = new StringBuilder();
		try 
		{
			HttpResponse mResponse =  StoreUtils.executeGetRequest(url, null);
			
			
			// Any status other than 200 leaves jsonString empty, so parsing below fails and null
			// is returned.
			if(mResponse.getStatusLine().getStatusCode() == 200)
			{
				InputStream is = mResponse.getEntity().getContent();
				if(is != null)
				{
					byte[] reqBuffer = new byte[1024];
					int reqLen = 1024;
					int read;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try {
						// Copies the body in chunks of up to 1024 bytes until read reports end of
						// stream with -1.
						while (( read = is.read(reqBuffer, 0, reqLen)) >= 0) {
							bytes.write(reqBuffer, 0, read);
						}
						// Decodes the bytes with the platform default charset.
						jsonString.append(new String(bytes.toByteArray()));
					} catch (IOException e) {
						e.printStackTrace();
					}
					finally
					{
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		JSONArray jArray = null;
		try
		{
			// Expects a JSON object whose articles field is an array; a missing or non-array field
			// gives null.
			JSONObject obj = new JSONObject(jsonString.toString());
			jArray = obj.optJSONArray("articles");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jArray;
	}
}
