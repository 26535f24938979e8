package it.brinotor.singleAppAustralasiaAfrica;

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

/**
 * This class is responsible for managing the ContentProvider for waypoints (Markers).
 * This class do not implements a default sqlserver interface, we use two tables.
 * The fist is the Marker table and the second is a join table called ROUTE_DETAILS that allows us to
 * associate a waypoint to a route.
 */

public class GeoItemsContentProvider extends ContentProvider {
	
	private SQLiteDatabase sqlDB;
	private DatabaseHelper dbHelper;
	
	private static final String TAG = "MarkersContentProvider";
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_NAME = "Markers";
	private static final String DATABASE_NAME = "Markers.db";
	private static final String ROUTE_DETAILS = "ROUTE_DETAILS";
	private static final String WAYPOINT = "WAYPOINT";
	private static final String RETRIEVEPOINT = "RETRIEVEPOINT";
	private static final String DELETEROUTE = "DELETEROUTE";
	private static final String DELETEALL = "DELETALL";
	
	private static final int ROUTE_DETAILS_CODE = 100;
	private static final int GET_POINT = 101;
	private static final int DEL_ROUTE = 102;
	private static final int DEL_ALL = 103;
	
	/**
	 * Maps the incoming uris to the codes above.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	
	/**
	 * Unmatched URIs return NO_MATCH, and every switch below sends that case to the Markers table.
	 */
	private static UriMatcher buildUriMatcher(){
		
		UriMatcher tmpMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		tmpMatcher.addURI("it.brinotor.singleAppEurope.GeoItemsContentProvider", WAYPOINT, ROUTE_DETAILS_CODE);
		tmpMatcher.addURI("it.brinotor.singleAppEurope.GeoItemsContentProvider", RETRIEVEPOINT, GET_POINT);
		 tmpMatcher.addURI("it.brinotor.singleAppEurope.GeoItemsContentProvider", DELETEROUTE, DEL_ROUTE);	
		 tmpMatcher.addURI("it.brinotor.singleAppEurope.GeoItemsContentProvider", DELETEALL, DEL_ALL);	
		
		return tmpMatcher;
	}
	
	@Override
	public String getType(Uri uri) {
		 
		 return null;
	}
	
	/**
	 * Inner class to manage the database creation and maintenance.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{

		DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		/**
		 * Creates the 2 diferent tables with this se fields.<br>
		 * Markers:<br>
		 * _id -> Int  <b>Primary key</b><br>
		 * X -> Int      <br>
		 * Y -> Int      <br>
		 * NAME -> TEXT  <br>
		 * ICON_NAME TEXT<br>
		 * TYPE INT  <br>
		 * SUB_TYPE INT <br>
		 * EXTENDED_INFOS TEXT<br>
		 * UUID TEXT NOT NULL DEFAULT ''<br>
		 * MOD_DATE INT NOT NULL DEFAULT 0 <br>
		 * <br>
		 * ROUTE_DETAILS: <br>
		 * _id -> Int  <b>Primary key</b><br>
		 * ROUTE_ID -> Int <br>
		 * WAYPOINT_ID -> Int <br>
		 *         
		 */
		@Override	
		public void onCreate(SQLiteDatabase db) {
			Log.w("GeoItemsContentProvider", "Creating db");		
			// NAME is UNIQUE, so inserting a second marker with an existing name fails and insert
			// throws SQLException.
			db.execSQL("Create table " + TABLE_NAME + "( "+
					   "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
					   "X INTEGER," +
					   "Y INTEGER," +
					   "NAME TEXT UNIQUE," +
					   "ICON_NAME TEXT," +
					   "TYPE INT, "+
					   "SUB_TYPE INT, "+
					   "EXTENDED_INFOS TEXT," +
					   "UUID TEXT NOT NULL DEFAULT ''," +
					   "MOD_DATE INT NOT NULL DEFAULT 0" +
					   ");");
			
			db.execSQL("Create table " + ROUTE_DETAILS + "( "+
					  "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
					"ROUTE_ID INTEGER," +
					"WAYPOINT_ID INTEGER"+
					");");
			
		}
		
		/**
		 * Creates route details table and adds new field to the default marker:<br>
		 * UUID TEXT NOT NULL DEFAULT ''<br>
		 * MOD_DATE INT NOT NULL DEFAULT 0 <br>
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("GeoItemsContentProvider", "Upgrading db to version " + newVersion);
			// Runs when the stored version is below 2, which means 1, since 0 triggers onCreate
			// instead. Adding both columns and the join table brings the schema to what onCreate
			// builds. SQLite needs the defaults to add NOT NULL columns to tables that already
			// hold rows.
			db.execSQL("ALTER TABLE "+ TABLE_NAME +" ADD COLUMN "+
					   "UUID TEXT NOT NULL DEFAULT '';");
			
			db.execSQL("ALTER TABLE "+ TABLE_NAME +" ADD COLUMN "+
					   "MOD_DATE INT NOT NULL DEFAULT 0;");
			
			db.execSQL("Create table " + ROUTE_DETAILS + "( "+
					   "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
					   "ROUTE_ID INTEGER," +
					   "WAYPOINT_ID INTEGER"+
					");");
			
		}

		
	}

/**
 * This method is responsible for the insertion of the selected values into
 * the table that comes from the uri
 *
 * @param [Uri] uri Input Uri looks for table to perform the insr -> see. {@link android.content.UriMatcher }.
 * @param [ContentValues] Values to insert in the db.
 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		String tableName = TABLE_NAME;
		switch(sURIMatcher.match(uri))
		{
		case GeoItemsContentProvider.ROUTE_DETAILS_CODE:
			tableName = GeoItemsContentProvider.ROUTE_DETAILS;
			break;
		default:
			    tableName = GeoItemsContentProvider.TABLE_NAME;
			    break;
		}

		sqlDB = dbHelper.getWritableDatabase();
		
		// SQLiteDatabase.insert returns -1 on failure, such as a duplicate NAME. AUTOINCREMENT ids
		// start at 1, so rowID > 0 means the row was stored.
		long rowID = sqlDB.insert(tableName, "", values);

		if (rowID > 0){	
			// The returned URI is always under GeoItems.GeoItem.CONTENT_URI, also for
			// ROUTE_DETAILS rows.
			Uri _uri = ContentUris.appendId(GeoItems.GeoItem.CONTENT_URI.buildUpon(), rowID).build();
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		else
		{	
			throw new SQLException("Failed to insert row into " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		
		dbHelper = new DatabaseHelper(getContext());
		
		return (dbHelper == null)?false:true;	
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {		
			
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String tableName = TABLE_NAME;

		int uriType = sURIMatcher.match(uri);

		switch(uriType)
		{	
		case GeoItemsContentProvider.ROUTE_DETAILS_CODE:
			tableName = GeoItemsContentProvider.ROUTE_DETAILS;
			break;
		
		case GeoItemsContentProvider.GET_POINT:
			// Builds "Markers JOIN ROUTE_DETAILS ON (Markers._id = ROUTE_DETAILS.WAYPOINT_ID)",
			// giving one row per waypoint entry in a route. Both tables have an _id column, so
			// projection, selection and sortOrder must qualify it as Markers._id or
			// ROUTE_DETAILS._id.
			tableName = GeoItemsContentProvider.TABLE_NAME + " " 
						+ "JOIN" + " " + GeoItemsContentProvider.ROUTE_DETAILS
						+ " " + "ON" + " (" + GeoItemsContentProvider.TABLE_NAME +"."+ "_id"
						+ " = " + GeoItemsContentProvider.ROUTE_DETAILS +"."+ "WAYPOINT_ID" +")"; 
			break;
		
		default:
			tableName = GeoItemsContentProvider.TABLE_NAME;
			break;
		}

		qb.setTables(tableName);
		
		Cursor c = qb.query(
				db,
                projection, 
                selection,
                selectionArgs, 
                null, 
                null, 
                sortOrder);

		// The cursor watches the request URI for notifyChange.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		int updatedRows;
		// Always updates Markers, whatever the URI.
		updatedRows = db.update(GeoItemsContentProvider.TABLE_NAME, values, 
								selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		return updatedRows;
	}

	@Override
	/**
	 * This method is used to perform the group of delete request for this class.
	 *
	 * @param [Uri] uri Indicate the action to perform in this class like Delete all, delete a route or make a deafult query,See also  {@link http://developer.android.com/reference/android/content/UriMatcher.html#match(android.net.Uri) }
	 */
	public int delete(Uri uri, String selection, String[] args) {
		
		String tableName = GeoItemsContentProvider.TABLE_NAME;
		int uriType = sURIMatcher.match(uri);

		sqlDB = dbHelper.getWritableDatabase();
		int countTable1 = 0;
		int countTable2 = 0;

		switch(uriType)
		{	
		case GeoItemsContentProvider.ROUTE_DETAILS_CODE:
			tableName = GeoItemsContentProvider.ROUTE_DETAILS;
			break;
		
		// DEL_ROUTE keeps the Markers table and applies the caller's selection to it.
		case GeoItemsContentProvider.DEL_ROUTE:
			break;
		
		// Clears both tables and ignores the selection. The return value is the sum: 3 markers and
		// 5 route rows give 8.
		case GeoItemsContentProvider.DEL_ALL:
			countTable1 = sqlDB.delete(GeoItemsContentProvider.TABLE_NAME, null, null);
			countTable2 = sqlDB.delete(GeoItemsContentProvider.ROUTE_DETAILS, null, null);
			getContext().getContentResolver().notifyChange(uri, null);
			return countTable1 + countTable2;
			
		default:
			tableName = GeoItemsContentProvider.TABLE_NAME;
			break;
		}
		
		Log.i("ROUTE", "tanleName " + tableName + " where " + selection);
		// A null selection deletes every row of the chosen table.
		countTable1 = sqlDB.delete(tableName, selection, args);
		Log.i("ROUTE", "con " + countTable1);
		getContext().getContentResolver().notifyChange(uri, null);
		return countTable1;
		
	}
	
;}
