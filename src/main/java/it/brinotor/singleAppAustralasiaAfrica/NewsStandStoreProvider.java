/*
 * Serves store article search suggestions through query. The other overrides return fixed values.
 * query passes the search text plus optional paging and token arguments to getResult. getResult
 * builds a keyword search URL, runs an HTTP GET, reads the body into a string and parses its
 * articles array. Each array entry becomes one MatrixCursor row in the columns a search suggestion
 * list reads: a row index, the article name and the whole entry as JSON for the intent data.
 */
package it.brinotor.singleAppAustralasiaAfrica;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsStandStoreProvider extends ContentProvider {

	public static final String _ID = "_id";
	public static final Uri CONTENT_URI_SEARCH = Uri.parse(String.format("content://%s/",
			  "it.brinotor.singleAppEurope.NewsStandStoreProvider"));

	public static final String TAG = "NewsStandStoreProvider";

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
		Cursor c = null;
		
		// selectionArgs needs at least one element; empty search text returns null rather than an
		// empty cursor.
		if(selectionArgs[0].equals("")){
			return null;
		}else{
			JSONArray result = getResult(selectionArgs);
			
						
				// SearchManager column names let the search framework find each suggestion's
				// display text and intent data.
				String[] columns = new String[] {
						_ID,
						SearchManager.SUGGEST_COLUMN_TEXT_1,
						SearchManager.SUGGEST_COLUMN_INTENT_DATA
				};
				
				c = new MatrixCursor(columns);
				
				// When the request or parsing fails, getResult returns null and the cursor comes
				// back with no rows.
				if (result != null) {
				
					for (int i = 0; i < result.length(); i++)
					{
						JSONObject obj = result.optJSONObject(i);
						
						if (obj != null)
						{
							JSONObject o2 = obj.optJSONObject("article");
							// An entry without an article object still gets a row, with a null
							// name.
							String s = null;
							if (o2 != null)
								s = o2.optString("name");
							
							// Row ids are indexes within this page, so they restart at 0 on each
							// query; the third article gets id 2.
							String[] tmp = {
									Integer.toString(i),
									s,
									obj.toString()
							};
							((MatrixCursor) c).addRow(tmp);
						}
					}
				}
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	private JSONArray getResult(String[] args){
		// Argument layout: 0 query text, 1 page, 2 per-page count, 3 API token.
		String mQuery = args[0];
		String mType = "";
		
		// the fourth argument is the api token and is not logged
		for (int i = 0; i < args.length; i++)
		Log.e(TAG, "arg: " + (i == 3 ? "***" : args[i]));
		
		int mPage = 1;
		int mPerPage = 25;
        String mApiToken = null;
        
		// Paging and token are read only when more than three arguments arrive, otherwise page 1
		// with 25 per page is used; for example {"sea","2","10","tok"} gives page 2 with 10 per
		// page. Non-numeric page values make parseInt throw NumberFormatException.
		if (args.length > 3){
			mPage =  Integer.parseInt(args[1]);
			mPerPage = Integer.parseInt(args[2]);
			mApiToken = args[3];
		}

        // Falls back to the shared token from GetToken when no fourth argument is given.
        if (mApiToken == null)
            mApiToken = GetToken.GETTOKENINSTANCE.getToken();
        
		 String url;
		 
		 if (mType.equals("live"))
			 url = StoreConstants.getLiveSearchKeywordUrl(mQuery, mPage, mPerPage, mApiToken, StoreUtils.getArticleLanguages(getContext()));
		 else
			 url = StoreConstants.getSearchKeywordUrl(mQuery, mPage, mPerPage, mApiToken, StoreUtils.getArticleLanguages(getContext()));
		 
		  Log.i(TAG, "Search keyword articles query: " + mQuery);
		  
		  JSONArray jArray = null;
		  StringBuilder jsonString = new StringBuilder();
		  
		try {
			// Only a 200 response is read; any other status leaves jsonString empty.
			HttpResponse mResponse = StoreUtils.executeGetRequest(url, null);
			
			int statusCode = mResponse.getStatusLine().getStatusCode();
			
			if (statusCode == 200)
			{
				HttpEntity entity = mResponse.getEntity();
				InputStream is = entity.getContent();
				
				if (is != null)
				{
					try
					{
						
					
						// Reads the body in 1024-byte chunks until read returns -1, then turns the
						// bytes into text with the platform default charset.
						byte[] reqBuffer = new byte[1024];
						ByteArrayOutputStream reqBytes = new ByteArrayOutputStream();
						int reqLen = 1024;
						int read;
						do {
						read = is.read(reqBuffer, 0, reqLen);
							if (read >= 0)
								reqBytes.write(reqBuffer, 0, read);
						} while(read >= 0);
						jsonString.append(reqBytes.toString());
					}
					catch (IOException e) {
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
			// Network errors are printed, and parsing goes on with whatever text was collected.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}  
		
		JSONObject o;
		// An empty or non-JSON body makes the constructor throw JSONException, which is caught, so
		// null is returned; a body without an articles array also yields null.
		try {
			o = new JSONObject(jsonString.toString());
			jArray = o.optJSONArray("articles");

		} catch (JSONException e) {
			e.printStackTrace();
		}  
		return jArray;
	}

}
