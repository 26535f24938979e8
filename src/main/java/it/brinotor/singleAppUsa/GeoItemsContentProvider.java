/*
 * Stores map markers and route-to-waypoint links in a local SQLite database and exposes them
 * through ContentProvider calls. The request Uri is matched to a code that selects the table:
 * ROUTE_DETAILS for WAYPOINT, a Markers-to-ROUTE_DETAILS join when reading RETRIEVEPOINT, both
 * tables when deleting DELETALL, and Markers for anything else. The nested helper builds or
 * upgrades the schema on first database access. Successful inserts, and every delete and update,
 * notify the content resolver so cursors set up by query can refresh.
 */
package it.brinotor.singleAppUsa;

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
import android.util.Log;

import it.brinotor.common.GeoItems;

public class GeoItemsContentProvider extends ContentProvider {

	private static final String TAG = "MarkersContentProvider";
	private static final String DATABASE_NAME = "Markers.db";
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_NAME = "Markers";
	private static final String ROUTE_DETAILS = "ROUTE_DETAILS";
	private static final int ROUTE_DETAILS_CODE = 100;
	private static final int GET_POINT = 101;
	private static final int DEL_ROUTE = 102;
	private static final int DEL_ALL = 103;


	private static final String RETRIEVEPOINT = "RETRIEVEPOINT";
	private static final String WAYPOINT = "WAYPOINT";
	private static final String DELETEROUTE = "DELETEROUTE";
	private static final String DELETEALL = "DELETALL";


	/**
	 * Created once at class load; unregistered Uris return UriMatcher.NO_MATCH (-1), which every
	 * switch sends to its default Markers branch.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Only Uris with exactly this authority can match the four codes registered below.
		String authority = "it.brinotor.singleAppEurope.GeoItemsContentProvider";


		matcher.addURI(authority, WAYPOINT, ROUTE_DETAILS_CODE);
		matcher.addURI(authority, RETRIEVEPOINT, GET_POINT);
		matcher.addURI(authority, DELETEROUTE, DEL_ROUTE);
		// The path literal is "DELETALL", so code 103 needs a Uri whose last segment is spelled
		// that way.
		matcher.addURI(authority, DELETEALL, DEL_ALL);

		return matcher;
	}

	/**
	 * Targets Markers.db version 2; SQLiteOpenHelper runs onCreate for a fresh file or onUpgrade
	 * for a lower stored version, lazily on the first database request.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.w("GeoItemsContentProvider", "Creating db");
			// The UNIQUE constraint on NAME makes a duplicate-name insert fail, so
			// SQLiteDatabase.insert returns -1 and this provider's insert throws SQLException.
			db.execSQL("Create table Markers( _id"
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, X INTEGER,Y INTEGER,NAME TEXT UNIQUE,ICON_NAME TEXT,TYPE INT, SUB_TYPE INT, EXTENDED_INFOS TEXT,UUID TEXT NOT NULL DEFAULT '',MOD_DATE INT NOT NULL DEFAULT 0" + ");");
			// WAYPOINT_ID is matched against Markers._id by the RETRIEVEPOINT join.
			db.execSQL("Create table ROUTE_DETAILS( _id"
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, ROUTE_ID INTEGER,WAYPOINT_ID INTEGER" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("GeoItemsContentProvider", "Upgrading db to version " + newVersion);
			// Runs for any lower oldVersion: the new columns take defaults, so existing markers
			// get UUID '' and MOD_DATE 0, and ROUTE_DETAILS is then created to match onCreate's
			// schema.
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN UUID TEXT NOT NULL DEFAULT '';");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN MOD_DATE INT NOT NULL DEFAULT 0;");
			db.execSQL("Create table ROUTE_DETAILS( _id"
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, ROUTE_ID INTEGER,WAYPOINT_ID INTEGER" + ");");
		}

	}

	/**
	 * Returns how many rows were removed. WAYPOINT targets ROUTE_DETAILS, DELETEROUTE and
	 * unmatched Uris target Markers, both filtered by the caller's selection; DELETALL empties
	 * both tables unfiltered.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String tanleName = TABLE_NAME;
		int rowsAffected = 0;
		int uriType = sURIMatcher.match(uri);
		sqlDB = dbHelper.getWritableDatabase();
		switch (uriType) {
		case ROUTE_DETAILS_CODE:
			tanleName = ROUTE_DETAILS;
			break;

		case DEL_ROUTE:
			break;

		case DEL_ALL:

			// The two counts are added, e.g. 4 markers plus 2 links returns 6, and the early
			// return bypasses the filtered delete.
			rowsAffected+= sqlDB.delete(TABLE_NAME, null, null);
			rowsAffected+= sqlDB.delete(ROUTE_DETAILS, null, null);
			// Notification is sent even when both tables were already empty.
			getContext().getContentResolver().notifyChange(uri, null);
			return rowsAffected;

		default:
			tanleName = TABLE_NAME;
		}
		Log.i("ROUTE", "tanleName " + tanleName + " where " + selection);
		// Passing a null selection removes all rows of the chosen table.
		rowsAffected =  sqlDB.delete(tanleName, selection, selectionArgs);
		Log.i("ROUTE", "con " + rowsAffected);
		// Sent whatever the count, so observers reload even when nothing matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Overwritten on every delete and insert with the handle the helper keeps open.
	 */
	private SQLiteDatabase sqlDB;
	/**
	 * Assigned in onCreate; all data methods depend on it.
	 */
	private DatabaseHelper dbHelper;

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tanleName = TABLE_NAME;

		// Only the WAYPOINT path writes to ROUTE_DETAILS; all other Uris insert into Markers.
		switch (sURIMatcher.match(uri)) {
		case ROUTE_DETAILS_CODE:
			tanleName = ROUTE_DETAILS;
			break;
		default:
			tanleName = TABLE_NAME;
		}

		sqlDB = dbHelper.getWritableDatabase();

		long id = sqlDB.insert(tanleName, "", values);

		// A failed insert yields -1 and AUTOINCREMENT ids begin at 1, so a positive id means
		// success. The Uri returned is GeoItems.GeoItem.CONTENT_URI plus the id, whichever table
		// was written, e.g. id 7 appends /7.
		if (id > 0) {
			Uri _uri = ContentUris.appendId(GeoItems.GeoItem.CONTENT_URI.buildUpon(), id).build();
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Just constructs the helper, whose database opens on first use; the constructor cannot give
	 * null, so true is returned.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return (dbHelper == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		int uriType = sURIMatcher.match(uri);
		String tanleName;

		switch (uriType) {
		case ROUTE_DETAILS_CODE:
			tanleName = ROUTE_DETAILS;
			break;
		// Both tables contribute an _id column, so any _id in the projection, selection or
		// sortOrder must be table-qualified or SQLite rejects it as ambiguous.
		case GET_POINT:
			tanleName = TABLE_NAME+" JOIN "+ROUTE_DETAILS+" "
					+"ON ("+TABLE_NAME+"._id = "+ROUTE_DETAILS+".WAYPOINT_ID)";
			break;


		default:
			tanleName = TABLE_NAME;
		}

		qb.setTables(tanleName);



		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// The cursor reloads on notifyChange for this Uri or any Uri below it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Writes to Markers for every Uri with the caller's selection, and notifies observers of the
	 * Uri even when no row changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int updated = db.update(TABLE_NAME,values, selection,
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return updated;
	}

}
