/*
 * Keeps map markers and the links between routes and waypoints in a local SQLite database, and
 * serves them through the content-provider interface. A static UriMatcher maps four path names
 * under the authority to integer codes. Insert, query and delete switch on that code to choose the
 * Markers table, the ROUTE_DETAILS link table or a join of the two; any unmatched URI falls back
 * to Markers. The nested helper builds or upgrades the schema when a database handle is first
 * requested, so onCreate only creates the helper. Each successful write notifies the content
 * resolver.
 */
package it.brinotor.singleAppOceania;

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
	
	/**
	 * Only URIs with this authority can match; any other authority yields NO_MATCH and takes the
	 * default branches.
	 */
	private static final String CONTENT_AUTHORITY = "it.brinotor.singleAppEurope.GeoItemsContentProvider";
	/**
	 * These are the codes sURIMatcher returns, and buildUriMatcher binds each one to a path.
	 * DEL_ROUTE has no table of its own, so its deletes hit Markers.
	 */
	private static final int ROUTE_DETAILS_CODE = 100 ;
	private static final int GET_POINT = 101 ;
	private static final int DEL_ROUTE = 102 ;
	private static final int DEL_ALL = 103;
	/**
	 * Holds the writable handle that insert or delete last fetched; each of those calls fetches it
	 * again before using it.
	 */
	private SQLiteDatabase sqlDB ;
	/**
	 * This one is the link table's name; the next four strings are URI path segments, not tables.
	 */
	private static final String ROUTE_DETAILS="ROUTE_DETAILS" ;
	private static final String RETRIEVEPOINT="RETRIEVEPOINT" ;
	private static final String DELETEROUTE="DELETEROUTE" ;
	private static final String DELETALL="DELETALL" ;
	private static final String WAYPOINT = "WAYPOINT"; 
	private static final String TABLE_NAME = "Markers";
	private DatabaseHelper dbHelper ;
	private static final String DATABASE_NAME ="Markers.db";
	/**
	 * When this number is above the version stored in an existing file, SQLiteOpenHelper runs
	 * onUpgrade the next time the file is opened.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TAG = "MarkersContentProvider";
	/**
	 * Built once when the class loads, so every instance shares this matcher.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher() ;
	
	
	/**
	 * Opens Markers.db lazily: onCreate or onUpgrade runs inside the first getReadableDatabase or
	 * getWritableDatabase call, not at construction.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
        public void onCreate(SQLiteDatabase db) {
            Log.w("GeoItemsContentProvider", "Creating db");
            // NAME is UNIQUE, so a second marker with an existing name fails to insert and
            // insert() then throws. UUID and MOD_DATE default to an empty string and 0.
            db.execSQL("Create table " + TABLE_NAME + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, X INTEGER,Y INTEGER,NAME TEXT UNIQUE,ICON_NAME TEXT,TYPE INT, SUB_TYPE INT, EXTENDED_INFOS TEXT,UUID TEXT NOT NULL DEFAULT '',MOD_DATE INT NOT NULL DEFAULT 0);");
            // Each row ties one waypoint (a Markers _id stored in WAYPOINT_ID) to a ROUTE_ID. The
            // GET_POINT join in query depends on that match.
            db.execSQL("Create table " + ROUTE_DETAILS + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, ROUTE_ID INTEGER,WAYPOINT_ID INTEGER);");
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.w("GeoItemsContentProvider", "Upgrading db to version " + newVersion);
            // Adds the two columns that onCreate declares directly and creates the link table, so
            // the upgraded file has the tables and columns a fresh one has.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN UUID TEXT NOT NULL DEFAULT '';");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN MOD_DATE INT NOT NULL DEFAULT 0;");
        	db.execSQL("Create table " + ROUTE_DETAILS + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, ROUTE_ID INTEGER,WAYPOINT_ID INTEGER);");

		}
	}

	/**
	 * Deletes rows chosen by URI code and returns how many were removed. For DEL_ALL both tables
	 * are emptied and the two counts are added; for example, 5 markers and 12 links return 17.
	 * Every other code deletes from one table using the caller's selection, and a null selection
	 * removes every row of that table.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String dbname = TABLE_NAME ;
		int uriType = sURIMatcher.match(uri) ;
		sqlDB = dbHelper.getWritableDatabase() ;
		// Declared before the switch so the DEL_ALL branch and the shared path below use the same
		// counter.
		int con ;
		switch (uriType) {
		
        case ROUTE_DETAILS_CODE:
        	dbname = ROUTE_DETAILS ;
        	break ;
        // dbname stays Markers, so a DELETEROUTE URI deletes the markers that match the selection,
        // not link rows.
        case DEL_ROUTE:
        	break ;
        case DEL_ALL:
        	// A null where clause clears the whole table.
        	con = sqlDB.delete(TABLE_NAME, null, null) ;
        	con += sqlDB.delete(ROUTE_DETAILS, null, null) ;
        	getContext().getContentResolver().notifyChange(uri, null) ;

        	return con ;
        default:
            dbname = TABLE_NAME ;
		}
		Log.i("ROUTE", "tanleName " + dbname + " where " + selection) ;
		// Returns 0 without error when nothing matches, and the notification below is still sent.
		con =  sqlDB.delete(dbname, selection, selectionArgs) ;
		Log.i("ROUTE", "con " + con) ;
		getContext().getContentResolver().notifyChange(uri, null) ;
		return con ;
	}

	/**
	 * Reports no MIME type for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
	/**
	 * Only exact paths are registered, with no wildcards. A URI with an extra segment, such as an
	 * appended id, therefore yields NO_MATCH and is handled as a Markers request.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher uri = new UriMatcher(UriMatcher.NO_MATCH)  ;
		uri.addURI(CONTENT_AUTHORITY, WAYPOINT, ROUTE_DETAILS_CODE) ;
		uri.addURI(CONTENT_AUTHORITY, RETRIEVEPOINT, GET_POINT) ;
		uri.addURI(CONTENT_AUTHORITY, DELETEROUTE, DEL_ROUTE) ;
		uri.addURI(CONTENT_AUTHORITY, DELETALL, DEL_ALL) ;
		return uri ;
	}

	/**
	 * Writes to ROUTE_DETAILS for the WAYPOINT path and to Markers for any other URI, then returns
	 * the new row's URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String dbname = TABLE_NAME ;
		int uriType = sURIMatcher.match(uri) ;
		switch (uriType) {
        case ROUTE_DETAILS_CODE:
        	dbname = ROUTE_DETAILS ;
        	break ;
        default:
            dbname = TABLE_NAME ;
		}
		sqlDB = dbHelper.getWritableDatabase() ;
		// insert returns -1 on failure, for example a duplicate NAME, so the id>0 test sends that
		// case to the exception below.
		long id = sqlDB.insert(dbname, "", values) ;
		if (id>0) {
			// The URI is built on GeoItems.GeoItem.CONTENT_URI whichever table got the row; id 7
			// gives that URI with /7 appended.
			Uri insertUri = ContentUris.appendId(GeoItems.GeoItem.CONTENT_URI.buildUpon(), id).build();
			getContext().getContentResolver().notifyChange(insertUri, null) ;
			return insertUri ;
		}
		throw new SQLException("Failed to insert row into " + uri) ;
		
	}

	/**
	 * Only builds the helper, so no file is opened here and schema errors show up on the first
	 * data call. The result is true because a constructor never yields null.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext()) ;
		return (dbHelper!=null) ;
	}

	/**
	 * Runs a strict query over the table or join chosen by URI code and returns a cursor that
	 * watches the request URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder() ;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		int uriType = sURIMatcher.match(uri) ;
		String tableName ;
		switch (uriType) {
        case ROUTE_DETAILS_CODE:
        	tableName = ROUTE_DETAILS ;
        	break ;
        case GET_POINT: 
        	// An inner join, so only markers listed as a WAYPOINT_ID are returned, once per link;
        	// a marker on two routes comes back twice. _id exists in both tables, so it needs a
        	// table prefix in projection or selection.
        	tableName = TABLE_NAME +" JOIN " + ROUTE_DETAILS + " ON (" + TABLE_NAME + "._id = " + ROUTE_DETAILS + ".WAYPOINT_ID)"; 
        	break ;
        default:
            tableName = TABLE_NAME ;
		}
		qb.setTables(tableName);
		// In strict mode SQLiteQueryBuilder checks the caller's selection before running the
		// query.
		qb.setStrict(true);
		Cursor c1 = qb.query(db, projection, selection, selectArgs, null, null, sortOrder) ;
		// insert(), delete() and update() send a change notification.
		c1.setNotificationUri(getContext().getContentResolver(), uri) ;
		
		return c1 ;
	}

	
	/**
	 * Updates Markers whatever the URI, with the caller's selection, and returns the number of
	 * rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int count = db.update(TABLE_NAME, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null) ;
		return count;
		
	}
}
