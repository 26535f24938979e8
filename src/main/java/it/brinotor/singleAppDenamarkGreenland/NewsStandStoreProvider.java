/*
 * Serves search suggestions by sending the query text to a remote article search and turning the
 * JSON reply into a cursor. query checks the first selection argument, getResult builds the
 * request URL with paging and an API token, reads the HTTP body and extracts its articles array,
 * and query maps each element to one row. The other ContentProvider methods do nothing and return
 * 0, null or false. Caught network and JSON failures are printed and end as an empty cursor rather
 * than an exception.
 */
package it.brinotor.singleAppDenamarkGreenland;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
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

public class NewsStandStoreProvider  extends ContentProvider {
 
	public static final String TAG = "NewsStandStoreProvider";
	/**
	 * query ignores the URI it receives, so any path under this base reaches the same search.
	 */
	public static final Uri CONTENT_URI_SEARCH = Uri.parse(String.format("content://%s/",
										"it.brinotor.singleAppEurope.NewsStandStoreProvider"));
    public static final String _ID = BaseColumns._ID;
	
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
	public Cursor query(Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
		MatrixCursor matrixCursor = null;
		// selectionArgs must be non-null with at least one element; an empty first argument
		// returns null instead of a cursor.
		if (!selectionArgs[0].equals("")){
			JSONArray arr = getResult(selectionArgs); 
			// Column names follow the SearchManager suggestion contract, so a search UI shows
			// TEXT_1 and passes INTENT_DATA on when a row is picked.
			String[] columns = { _ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA};
			 
			matrixCursor = new MatrixCursor(columns);
			
			 if (arr != null)
			 {
				for(int i = 0; i < arr.length(); i++) {
					JSONObject jObj = arr.optJSONObject(i);
					if (jObj != null) {
						JSONObject jArt = jObj.optJSONObject("article");
						String name = null;
						if (jArt != null){
							// optString gives an empty string when the article has no name, while
							// a missing article object leaves name null in the row.
							name = jArt.optString("name");
						}
						// The row id is the position in the array, e.g. 0 to 24 for a full page,
						// and the intent data is the whole element serialised back to JSON.
						String[] temp = { Integer.toString(i), name, jObj.toString()};
	                    matrixCursor.addRow(temp);
					}
				}
			 }
			
		} 
		return matrixCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		return 0;
	}
	
	private JSONArray getResult(String[] selectionArgs)	{
		JSONArray jArray = null;
		JSONObject jObject = null;
		
		String mQuery = selectionArgs[0];
		String mType = "";
		
		// the fourth argument is the API token and is kept out of the log
		for (int i = 0; i < selectionArgs.length && i < 3; i++) {
			Log.e(TAG, "arg: "+selectionArgs[i]);
		}
		
		// With three or fewer arguments the search uses page 1, 25 per page and the GetToken
		// token; with four or more, arguments 1 and 2 must be decimal integers or parseInt throws
		// NumberFormatException.
		int mPage = 1;
		int mPerPage = 25;
		String mApiToken = null;
		if (selectionArgs.length > 3) {
			mPage = Integer.parseInt(selectionArgs[1]);
			mPerPage = Integer.parseInt(selectionArgs[2]);
			mApiToken = selectionArgs[3];
		}
		if (mApiToken == null) {
			// Also reached when a fourth argument is present but null.
			mApiToken = GetToken.GETTOKENINSTANCE.getToken();
		}

		String searchKeywordUrl = (mType.equals("live")) ? StoreConstants.getLiveSearchKeywordUrl(
				mQuery, mPage, mPerPage, mApiToken,
				StoreUtils.getArticleLanguages(getContext()))
				: StoreConstants.getSearchKeywordUrl(mQuery, mPage, mPerPage,
						mApiToken,
						StoreUtils.getArticleLanguages(getContext()));

		Log.i(TAG,"Search keyword articles query: " + mQuery);

		StringBuilder mResult = new StringBuilder();
		HttpResponse mResponse = null;
		try {
			mResponse = StoreUtils.executeGetRequest(searchKeywordUrl, null);
			int mStatusCode = mResponse.getStatusLine().getStatusCode();
			// Any status other than 200 leaves mResult empty, which later fails JSON parsing and
			// yields null.
			if (mStatusCode == HttpStatus.SC_OK) {
				InputStream mInputStream = mResponse.getEntity().getContent();
				if (mInputStream != null) {
					try {
						byte[] buff = new byte[1024];
						int size = 1024;
						int read;
						ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
						
						try {
							// read returns -1 only at end of stream, so the loop copies chunks of
							// up to 1024 bytes until then.
							while ((read = mInputStream.read(buff, 0, size)) >= 0) {
								mBytes.write(buff, 0, read);
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// toString decodes with the platform default charset; after an IOException
						// mid-read, the bytes read so far are still kept.
						mResult.append(mBytes.toString());
					} finally {
						try {
							mInputStream.close();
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
        
		try {
			// An empty or malformed body throws JSONException here and leaves jArray null; a valid
			// object without an articles array also gives null.
			jObject = new JSONObject(mResult.toString()); 
			jArray = jObject.optJSONArray("articles"); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jArray;
	}	
}
