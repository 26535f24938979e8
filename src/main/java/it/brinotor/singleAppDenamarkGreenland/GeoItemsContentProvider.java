/*
 * Stores map markers and their route links in a local SQLite database and exposes them through a
 * content provider. A static UriMatcher turns the URI path into a code, and insert, delete and
 * query use that code to pick the Markers table, the ROUTE_DETAILS table or a join of both; an
 * unmatched URI falls back to Markers. DatabaseHelper creates or upgrades the schema the first
 * time a method asks for a database. Delete and update notify the request URI, insert notifies the
 * URI of the new row, and query registers its cursor on the request URI.
 */
package it.brinotor.singleAppDenamarkGreenland;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import it.brinotor.common.GeoItems;

public class GeoItemsContentProvider  extends ContentProvider {
	private static final String TAG = "MarkersContentProvider";
	private static final String DATABASE_NAME = "Markers.db";
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_NAME = "Markers";
	private static final String ROUTE_DETAILS = "ROUTE_DETAILS";
	private static final String WAYPOINT = "WAYPOINT";

	private static final String RETRIEVEPOINT = "RETRIEVEPOINT";
	private static final String DELETEROUTE = "DELETEROUTE";
	private static final String DELETEALL = "DELETALL";

	/**
	 * Holds the writable database last fetched by delete or insert; each of them fetches it again
	 * before use, so neither relies on a value left by the other.
	 */
	private SQLiteDatabase sqlDB;
	private static final int ROUTE_DETAILS_CODE = 100;
	private static final int GET_POINT = 101;
	private static final int DEL_ROUTE = 102;
	private static final int DEL_ALL = 103;
	// ROUTE_ID INTEGER, WAYPOINT_ID INTEGER
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		/**
		 * Runs only when no database file exists yet and builds both tables directly at version 2;
		 * NAME is UNIQUE, so a second marker with an existing name is rejected.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.w("GeoItemsContentProvider", "Creating db");
			db.execSQL("Create table " + TABLE_NAME + "( " + BaseColumns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "X" + " INTEGER,"
					+ "Y" + " INTEGER,"
					+ "NAME" + " TEXT UNIQUE,"
					+ "ICON_NAME" + " TEXT,"
					+ "TYPE" + " INT, "
					+ "SUB_TYPE" + " INT, "
					+ "EXTENDED_INFOS" + " TEXT,"
					+ "UUID" + " TEXT NOT NULL DEFAULT '',"
					+ "MOD_DATE"
					+ " INT NOT NULL DEFAULT 0);");

			db.execSQL("Create table " + ROUTE_DETAILS + "( " + BaseColumns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "ROUTE_ID" + " INTEGER,"
					+ "WAYPOINT_ID" + " INTEGER);");
		}

		/**
		 * SQLiteOpenHelper calls this only for a stored version that is non-zero and below
		 * DATABASE_VERSION, which here means version 1; adding the two columns and creating
		 * ROUTE_DETAILS leaves the same schema that onCreate builds.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("GeoItemsContentProvider", "Upgrading db to version " + newVersion);
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
					+ "UUID"
					+ " TEXT NOT NULL DEFAULT '';");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
					+ "MOD_DATE"
					+ " INT NOT NULL DEFAULT 0;");

			db.execSQL("Create table " + ROUTE_DETAILS + "( " + BaseColumns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "ROUTE_ID" + " INTEGER,"
					+ "WAYPOINT_ID" + " INTEGER);");
		}

	}

	private DatabaseHelper dbHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int rowsDeleted = 0;
		String tanleName = TABLE_NAME;
		int uriType = sURIMatcher.match(uri);

		sqlDB = dbHelper.getWritableDatabase();
		// WAYPOINT deletes from ROUTE_DETAILS and DELETEROUTE keeps the default Markers table,
		// both with the caller's selection; DELETALL empties both tables whatever the selection
		// and returns the sum, e.g. 12 markers plus 30 route rows gives 42.
		switch (uriType) {

		case ROUTE_DETAILS_CODE:
			tanleName = ROUTE_DETAILS;
			break;
		case DEL_ROUTE:
			break;
		case DEL_ALL:
			rowsDeleted = sqlDB.delete(TABLE_NAME, null, null);
			rowsDeleted += sqlDB.delete(ROUTE_DETAILS, null, null);
			getContext().getContentResolver().notifyChange(uri, null);
			return rowsDeleted;

		default:
			tanleName = TABLE_NAME;
			break;
		}

		Log.i("ROUTE", "tanleName " + tanleName + " where " + selection);
		// A null selection removes every row of the chosen table.
		rowsDeleted = sqlDB.delete(tanleName, selection, selectionArgs);
		Log.i("ROUTE", "con " + rowsDeleted);
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri arg0) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = 0;
		String tableName = TABLE_NAME;

		switch (sURIMatcher.match(uri)) {

		case ROUTE_DETAILS_CODE:
			tableName = ROUTE_DETAILS;
			break;
		default:
			tableName = TABLE_NAME;
			break;
		}

		sqlDB = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 when the row is rejected, for example on a duplicate
		// NAME, which leads to the SQLException below.
		id = sqlDB.insert(tableName, "", values);

		if (id > 0) {
			// The id is always appended to GeoItems.GeoItem.CONTENT_URI, whichever table took the
			// row, so ROUTE_DETAILS row 7 is reported as that URI followed by /7.
			Uri _uri = ContentUris.appendId(
					GeoItems.GeoItem.CONTENT_URI.buildUpon(), id).build();

			getContext().getContentResolver().notifyChange(_uri, null);

			return _uri;
		}

		throw new SQLException("Failed to insert row into " + uri);

	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database is opened or created on the first
		// getReadableDatabase or getWritableDatabase call, so schema errors surface there. A
		// constructor cannot yield null, so this returns true.
		dbHelper = new DatabaseHelper(getContext());
		return (dbHelper == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String tableName = TABLE_NAME;

		int uriType = sURIMatcher.match(uri);

		switch (uriType) {

		case ROUTE_DETAILS_CODE:
			tableName = ROUTE_DETAILS;
			break;
		// Pairs each marker with every ROUTE_DETAILS row whose WAYPOINT_ID is its _id, so a marker
		// on two routes comes back twice and one on no route not at all; both tables have _id, so
		// projection and selection must qualify it, e.g. Markers._id.
		case GET_POINT:
			tableName = TABLE_NAME
					+ " JOIN "
					+ ROUTE_DETAILS
					+ " ON ("
					+ TABLE_NAME
					+ "."
					+ BaseColumns._ID
					+ " = "
					+ ROUTE_DETAILS
					+ "."
					+ "WAYPOINT_ID" + ")";
			break;
		default:
			tableName = TABLE_NAME;
			break;
		}

		qb.setTables(tableName);

		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);

		// Ties the cursor to the request URI so a notifyChange on that URI tells its observers to
		// reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2,
			String[] arg3) {
		int count = 0;
		// Always updates Markers, whatever the URI matches, with the caller's where clause and
		// arguments as given.
		count = dbHelper.getReadableDatabase().update(TABLE_NAME, arg1, arg2,
				arg3);
		getContext().getContentResolver().notifyChange(arg0, null);
		return count;

	}

	/**
	 * Paths are matched exactly with no wildcard, so a URI such as .../WAYPOINT/5 gets NO_MATCH
	 * and is handled as a Markers request.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {

		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// All four paths sit under this single authority; a URI with another authority gets
		// NO_MATCH and falls through to Markers.
		final String authority = "it.brinotor.singleAppEurope.GeoItemsContentProvider";

		matcher.addURI(authority, "WAYPOINT", ROUTE_DETAILS_CODE);
		matcher.addURI(authority, "RETRIEVEPOINT", GET_POINT);
		matcher.addURI(authority, "DELETEROUTE", DEL_ROUTE);
		matcher.addURI(authority, "DELETALL", DEL_ALL);

		return matcher;
	}
}
