/*
 * Stores map markers and route membership in a local SQLite database and exposes them through
 * content URIs. The nested helper creates or upgrades two tables, Markers and ROUTE_DETAILS, where
 * each ROUTE_DETAILS row links a route id to a marker id as a waypoint. A static UriMatcher maps
 * the WAYPOINT, RETRIEVEPOINT, DELETEROUTE and DELETALL paths to codes, and delete, insert and
 * query pick their table from that code, falling back to Markers for unmatched URIs. Every
 * successful write notifies the content resolver, and query registers the request URI on its
 * cursor so observers of that URI are refreshed.
 */
package it.brinotor.singleAppUsaCanada;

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

public class GeoItemsContentProvider extends ContentProvider
{

	/**
	 * Path segments appended to the authority; each maps to one of the codes below in
	 * buildUriMatcher.
	 */
	private static final String RETRIEVEPOINT = "RETRIEVEPOINT";
	private static final String WAYPOINT = "WAYPOINT";
	private static final String DELETEROUTE = "DELETEROUTE";
	/**
	 * The matched path is the literal value "DELETALL", not the constant's name.
	 */
	private static final String DELETEALL = "DELETALL";


	private static final int ROUTE_DETAILS_CODE = 100;
	private static final int GET_POINT = 101;
	private static final int DEL_ROUTE= 102;
	private static final int DEL_ALL= 103;

	private static final String ROUTE_DETAILS = "ROUTE_DETAILS";
	private static final String DATABASE_NAME = "Markers.db";
	private static final String TABLE_NAME = "Markers";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, so any new
	 * schema step must go there as well as in onCreate.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String TAG = "MarkersContentProvider";
	/**
	 * Created in onCreate; every query and write opens its database through it, so none may run
	 * before onCreate.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Handle shared by delete and insert, reassigned from dbHelper at the start of each of those
	 * calls.
	 */
	private SQLiteDatabase sqlDB;
	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Log.w("GeoItemsContentProvider","Creating db");
			// NAME is UNIQUE, so inserting a second marker with an existing name makes insert fail
			// and throw an SQLException.
			db.execSQL("Create table Markers("+
					" _id INTEGER PRIMARY KEY AUTOINCREMENT, "+
					"X INTEGER,"+
					"Y INTEGER,"+
					"NAME TEXT UNIQUE,"+
					"ICON_NAME TEXT,"+
					"TYPE INT, "+
					"SUB_TYPE INT, "+
					"EXTENDED_INFOS TEXT,"+
					"UUID TEXT NOT NULL DEFAULT '',"+
					"MOD_DATE INT NOT NULL DEFAULT 0"+
			");");

			// Each row ties one marker (WAYPOINT_ID matches Markers._id) to a route (ROUTE_ID);
			// query joins on this for RETRIEVEPOINT.
			db.execSQL("Create table "+ROUTE_DETAILS+
					"( _id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					" ROUTE_ID INTEGER,"+
					"WAYPOINT_ID INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w("GeoItemsContentProvider","Upgrading db to version " + newVersion);
			// Runs the same three statements whatever oldVersion is, bringing a Markers table that
			// lacks UUID and MOD_DATE, and a database without ROUTE_DETAILS, to the schema
			// onCreate builds.
			db.execSQL("ALTER TABLE Markers ADD COLUMN UUID TEXT NOT NULL DEFAULT '';");
			db.execSQL("ALTER TABLE Markers ADD COLUMN MOD_DATE INT NOT NULL DEFAULT 0;");
			db.execSQL("Create table "+ROUTE_DETAILS+
					"( _id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					" ROUTE_ID INTEGER,"+
					"WAYPOINT_ID INTEGER);");
		}

	}
	/**
	 * Built once when the class loads; match returns NO_MATCH (-1) for any other path, which
	 * delete, insert and query treat as the Markers table.
	 */
	private static final UriMatcher sURIMatcher= buildUriMatcher();


	private static UriMatcher buildUriMatcher()
	{

		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);


		// Only URIs under this authority match; all others fall to NO_MATCH.
		final String authority = "it.brinotor.singleAppEurope.GeoItemsContentProvider";


		matcher.addURI(authority, WAYPOINT, ROUTE_DETAILS_CODE);


		matcher.addURI(authority, RETRIEVEPOINT, GET_POINT);

		matcher.addURI(authority, DELETEROUTE, DEL_ROUTE);

		matcher.addURI(authority, DELETEALL, DEL_ALL);




		return matcher;
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count= 0;
		String tableName=TABLE_NAME;
		int uriType= sURIMatcher.match(uri);
		sqlDB= dbHelper.getWritableDatabase();


		// DEL_ROUTE and unmatched URIs both delete from Markers using the caller's selection; only
		// WAYPOINT targets ROUTE_DETAILS.
		switch(uriType){
		case ROUTE_DETAILS_CODE:
			tableName= ROUTE_DETAILS;
			break;
		// Ignores the selection and empties both tables, returning the summed row count, e.g. 5
		// markers plus 3 route rows gives 8.
		case DEL_ALL:
			count= sqlDB.delete(TABLE_NAME, null, null);
			count= count+ sqlDB.delete(ROUTE_DETAILS, null, null);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		case DEL_ROUTE:
			tableName= TABLE_NAME;
			break;
		default:
			tableName= TABLE_NAME;
		}
		Log.i("ROUTE", "tanleName "+tableName +" where "+selection);
		// A null selection deletes every row of the chosen table.
		count= sqlDB.delete(tableName, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		Log.i("ROUTE", "con "+count);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName= TABLE_NAME;
		int uriType= sURIMatcher.match(uri);
		switch(uriType){

		case ROUTE_DETAILS_CODE:
			tableName= ROUTE_DETAILS;
			break;
		}


		sqlDB= dbHelper.getWritableDatabase();
		// Passes an empty nullColumnHack; insert returns -1 on failure such as a duplicate NAME,
		// which the check below turns into an exception.
		long rowId= sqlDB.insert(tableName, "", values);

		Uri _uri = null;
		if (rowId > 0){
			// The returned URI is built from GeoItem.CONTENT_URI with the new row id appended,
			// e.g. id 7 becomes that URI plus "/7", even for a ROUTE_DETAILS row.
			_uri = ContentUris.appendId(GeoItems.GeoItem.CONTENT_URI.buildUpon(), rowId).build();
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into " + uri);


	}

	@Override
	public boolean onCreate() {
		dbHelper= new DatabaseHelper(getContext());
		return dbHelper!= null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db= dbHelper.getReadableDatabase();
		int uriType= sURIMatcher.match(uri);
		String tableName= TABLE_NAME;
		switch(uriType){

		case GET_POINT:
			// Each result row pairs a route-detail row with its marker's columns; both tables have
			// _id, so a projection or selection naming it needs the table prefix.
			tableName=TABLE_NAME+ " JOIN "+ROUTE_DETAILS+" ON ("+TABLE_NAME+"._id = "+ROUTE_DETAILS+".WAYPOINT_ID"+")";
			break;
		case ROUTE_DETAILS_CODE:
			tableName= ROUTE_DETAILS;
			break;
		}




		qb.setTables(tableName);


		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Lets a cursor observer reload when notifyChange is called on this same URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		int updatedRows = 0;
		// Always updates Markers; the URI only decides which observers are notified.
		updatedRows = dbHelper.getReadableDatabase().update(TABLE_NAME, values, where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return updatedRows;
	}



}
