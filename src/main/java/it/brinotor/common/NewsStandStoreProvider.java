/*
 * Serves search suggestions: query turns the first selection argument into a keyword search
 * against the store's web service and returns each returned article as one suggestion row. query
 * hands the arguments to getResult, which builds the request URL, runs an HTTP GET, reads the
 * whole body into memory and takes its "articles" array. Every other provider operation returns a
 * fixed value and stores nothing.
 */
package it.brinotor.common;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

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

public class NewsStandStoreProvider extends ContentProvider {
	public static final String TAG = NewsStandStoreProvider.class.getSimpleName();

	private static final String AUTHORITY = "it.brinotor.singleAppEurope.NewsStandStoreProvider";

	public static final String _ID = "_id";
	
	public static final Uri CONTENT_URI_SEARCH = Uri.parse(String.format("content://%s/", AUTHORITY));
	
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

		// The cursor stays null when the search text is empty, so callers get null rather than an
		// empty cursor.
		MatrixCursor cursor = null;

		// selectionArgs must be non-null with at least one element; its first entry is the search
		// text.
		if (!selectionArgs[0].equals("")){

			JSONArray jArray = getResult(selectionArgs);

			// Three columns: a row id, the text shown in the suggestion list, and the data handed
			// on when a suggestion is picked.
			String[] cols = { _ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA };

			cursor = new MatrixCursor(cols);

			// A null array (request or parse failure) still gives an empty cursor with the columns
			// set.
			if (jArray != null) {

				for (int i = 0; i < jArray.length(); i++) {

					JSONObject row = jArray.optJSONObject(i);

					if (row != null) {

						// A row without an "article" object keeps a null display text but is still
						// added.
						JSONObject json = row.optJSONObject("article");

						String txt = null;

						if (json != null) {

							txt = json.optString("name");

						}


						// The row's array index becomes its id and the whole row JSON its intent
						// data; for [{"article":{"name":"X"}}] the row is ("0", "X", that object's
						// JSON).
						String[] rowStr = { Integer.toString(i), txt, row.toString() };

						cursor.addRow(rowStr);

					}

				}

			}

		}

		return cursor;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * Returns the "articles" array of the search response, or null when the request, the read or
	 * the parse fails; every exception is printed and swallowed.
	 */
	private JSONArray getResult(String[] queryStr) {

		JSONArray jArray = null;

		String mQuery = queryStr[0];

		String mType = "";

		int mPage = 1, mPerPage = 25;

		String mApiToken = null;

		// Paging and token are read only when at least four arguments are given: [0] text, [1]
		// page, [2] per page, [3] token; otherwise page 1 with 25 per page.
		if (queryStr.length > 3) {

			// A non-numeric page or size throws NumberFormatException out of query.
			mPage = Integer.parseInt(queryStr[1]);

			mPerPage = Integer.parseInt(queryStr[2]);

			mApiToken = queryStr[3];

		}
		
		// Without a caller token the application's own token is used.
		if (mApiToken == null) mApiToken = GetToken.GETTOKENINSTANCE.getToken();

		String url;

		if (mType.equals("live")) {

			url = StoreConstants.getLiveSearchKeywordUrl(mQuery, mPage, mPerPage, mApiToken, StoreUtils.getArticleLanguages(getContext()));

		}

		else {

			url = StoreConstants.getSearchKeywordUrl(mQuery, mPage, mPerPage, mApiToken, StoreUtils.getArticleLanguages(getContext()));

		}

		HttpResponse mResponse;

		InputStream inputStream = null;

		StringBuilder jsonString = new StringBuilder();

		try {

			mResponse = StoreUtils.executeGetRequest(url, null);

			int statusCode = mResponse.getStatusLine().getStatusCode();

			// Any status other than 200 leaves the body empty, which then fails to parse below.
			if (statusCode == HttpStatus.SC_OK) {

				inputStream = mResponse.getEntity().getContent();

				if (inputStream != null) {
					int mReqLen = 1024;

					byte[] buff = new byte[mReqLen];

					ByteArrayOutputStream bytes = new ByteArrayOutputStream();

					try {
						while (true) {

							int nRead = inputStream.read(buff, 0, buff.length);

							// read returns -1 at end of stream; each chunk read before that is
							// collected and decoded once at the end.
							if (nRead < 0){
								break;
							}
							bytes.write(buff, 0, nRead);

						}

						// The bytes are decoded once with the platform default charset, so
						// multi-byte characters split across 1024-byte chunks stay intact.
						jsonString.append(bytes.toString());

					} catch (IOException e) {

						e.printStackTrace();

					} finally {

						try {

							inputStream.close();

							inputStream = null;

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

		JSONObject jsonObj;

		try {

			// An empty body is not a JSON object, so JSONException is caught and null returned; a
			// response without an "articles" array also yields null.
			jsonObj = new JSONObject(jsonString.toString());

			jArray = jsonObj.optJSONArray("articles");

		} catch (JSONException e) {

			e.printStackTrace();

		}

		return jArray;

	}
}
