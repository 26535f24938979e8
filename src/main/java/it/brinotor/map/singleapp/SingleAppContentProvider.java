/*
 * Exposes two SQLite tables, T08 and T32, each holding a cell id and a version, through Android's
 * ContentProvider interface. Every operation gets the database from the nested helper, then calls
 * getTable to turn the URI into a table name and a flag saying whether the URI ends in a row id.
 * The operation reads those two instance fields straight afterwards. Writes notify the content
 * resolver for the URI, and query registers its cursor on the same URI. The four data methods are
 * synchronized, so one call's getTable and its reads of the fields cannot interleave with another
 * call.
 */
package it.brinotor.map.singleapp;

import android.content.ContentProvider;
import android.content.ContentResolver;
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
import android.text.TextUtils;
import android.util.Log;

public class SingleAppContentProvider extends ContentProvider {

	private static final String AUTHORITY = "it.brinotor.singleapp.SingleAppContentProvider";

	private static final String DATABASE_NAME = "Tiles.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_NAME_08 = "T08";
	private static final String TABLE_NAME_32 = "T32";
	private static final int T08 = 1;
	private static final int T32 = 2;
	private static final int T08_ID = 3;
	private static final int T32_ID = 4;
	private static final String CREATE_TALBE_32 ="CREATE TABLE T32( "
		+ "CELL_ID INTEGER PRIMARY KEY, "
		+ "VERSION INTEGER"
		+ ");";
	private static final String CREATE_TALBE_08 ="CREATE TABLE T08( "
		+ "CELL_ID INTEGER PRIMARY KEY, "
		+ "VERSION INTEGER"
		+ ");";
	/**
	 * Collection paths map to codes 1 (T08) and 2 (T32), and the "/#" forms with a numeric id map
	 * to 3 and 4. The literal numbers equal the constants above, which getTable switches on; for
	 * example ".../T08/17" yields 3.
	 */
	private static final UriMatcher uriMatcher; 
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "T32", 2);
		uriMatcher.addURI(AUTHORITY, "T08",1);
		uriMatcher.addURI(AUTHORITY, "T08/#", 3);
		uriMatcher.addURI(AUTHORITY, "T32/#", 4);
	}

	private static final String TAG = "TILESCONTENTPROVIDER"; 
	private SQLiteDatabase tilesDB;
	private SingleAppDatabaseHelper tilesDBHelper;

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		tilesDB = tilesDBHelper.getWritableDatabase();
		getTable(uri);
		int count;
		// For an id URI, path segment 0 is the table and segment 1 is the id. The caller's
		// selection is ANDed in parentheses, so an OR inside it cannot reach rows with another id:
		// T32/5 with "VERSION < 3" deletes where "CELL_ID = 5 AND (VERSION < 3)".
		if (mWhere) {
			String tileId = uri.getPathSegments().get(1);
			count = tilesDB.delete(inTables, "CELL_ID = " +tileId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
		} else {
			count = tilesDB.delete(inTables, selection, selectionArgs);
		}
		// The notification is sent with the request URI even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count; 
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Written by getTable and read by the calling method right after, so these fields only carry
	 * the result of the latest match.
	 */
	private String inTables = null;
	
	private boolean mWhere = false;

	/**
	 * An unmatched URI throws IllegalArgumentException without changing either field, so the
	 * caller never reaches its database call.
	 */
	public void getTable(Uri uri){
		switch (uriMatcher.match(uri)) {
		case T08:
			mWhere = false; 
			inTables = TABLE_NAME_08;
			break;

		case T32:
			mWhere = false; 
			inTables = TABLE_NAME_32;
			break;
			
		case T08_ID:
			mWhere = true;
			inTables =TABLE_NAME_08;
			break;

		case T32_ID:
			mWhere = true;
			inTables =TABLE_NAME_32;
			break;

		default:
			throw new IllegalArgumentException("URI unkown or unhandled uri");
		}
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		tilesDB = tilesDBHelper.getWritableDatabase();
		getTable(uri);
		Log.i(TAG, "insert inTable " + inTables );
		long _id = tilesDB.insert(inTables, "", values);
		// insert returns -1 on failure, so only a positive row id counts as success. The id is
		// appended to the request URI, for example .../T08 with id 42 becomes .../T08/42, and
		// observers are notified with that URI.
		if (_id > 0) {
			Uri _uri = ContentUris.withAppendedId(uri, _id);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		// A failed insert is reported by throwing rather than by returning null.
		throw new SQLException();
	}

	@Override
	public boolean onCreate() {
		// The helper does not open the file here; the database is created or opened on the first
		// getReadableDatabase or getWritableDatabase call made by an operation.
		tilesDBHelper = new SingleAppDatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		return (tilesDBHelper == null) ? false : true;
		
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = tilesDBHelper.getReadableDatabase();

		getTable(uri);

		qb.setTables(inTables);
		// appendWhere adds the id restriction inside the builder, and the query combines it with
		// the caller's selection.
		if (mWhere) { 
			String tileId = uri.getPathSegments().get(1);
			qb.appendWhere("CELL_ID = " +tileId );
			
		}
		
		Cursor c = qb.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		ContentResolver cr = getContext().getContentResolver();
		// Registering the request URI lets the notifyChange calls in the write methods reach this
		// cursor's observers.
		c.setNotificationUri(cr, uri);
		return c;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		tilesDB = tilesDBHelper.getWritableDatabase();
		int count = 0;
		getTable(uri);
		// The same id-plus-selection rule as delete applies here.
		if (mWhere) { 
			String tileId = uri.getPathSegments().get(1);
			count = tilesDB.update(inTables, values, "CELL_ID = " +tileId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
		} else {
			count = tilesDB.update(inTables, values, selection, selectionArgs);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * onCreate runs only when the database file does not exist yet, and it creates both tables in
	 * one pass.
	 */
	private static class SingleAppDatabaseHelper extends SQLiteOpenHelper {

		public SingleAppDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TALBE_32);
			db.execSQL(CREATE_TALBE_08);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}

}
