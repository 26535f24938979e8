/*
 * Tests a content provider only through the app's ContentResolver, with helpers that build URIs
 * under one authority, build ContentValues from key/value pairs, and join one column of a query
 * into a string. The first test is a single sequence in which every assertion depends on the row
 * ids and rows left by the steps before it. The second deletes Markers.db and writes it by hand
 * with the version-1 schema. The markers are then read through Utils and the provider, so the app
 * itself opens that file.
 */
package it.brinotor;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The markers' provider: which table each path of its authority hits; an old database upgraded. */
@RunWith(RobolectricTestRunner.class)
public class MarkersProviderTest {

    static final String BASE = "content://it.brinotor.singleAppEurope.GeoItemsContentProvider";
    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver r = app.getContentResolver();

    /**
     * uri("") is the authority itself, and any path is appended to it unchanged.
     */
    static Uri uri(String path) {
        return Uri.parse(BASE + path);
    }

    /** The first column of each row, joined with ','. */
    String column(String path, String column, String where, String... args) {
        // The rows are sorted by the requested column, so the joined results come back ascending,
        // such as "7,8" and "A,B". A query with no rows gives "".
        Cursor c = r.query(uri(path), new String[] { column }, where, args, column);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext())
            b.append(b.length() > 0 ? "," : "").append(c.getString(0));
        c.close();
        return b.toString();
    }

    /**
     * Arguments alternate key, value, key, value, and every value is stored as a string. An odd
     * count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static ContentValues values(String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2)
            v.put(kv[i], kv[i + 1]);
        return v;
    }

    static ContentValues marker(String name) {
        return values("NAME", name, "TYPE", "0");
    }

    static ContentValues link(int route, int waypoint) {
        return values("ROUTE_ID", "" + route, "WAYPOINT_ID", "" + waypoint);
    }

    @Test
    public void eachPathHitsItsTable() {
        // the base and any path it does not know: Markers; the answer is the row under the base
        assertEquals(uri("/1"), r.insert(uri(""), marker("A")));
        // The second insert gets id 2 through /Markers, which shows that the base and /Markers
        // write to the same table.
        assertEquals(uri("/2"), r.insert(uri("/Markers"), marker("B")));
        try {
            r.insert(uri(""), marker("A"));
            fail("a name is unique");
        } catch (SQLException expected) {
        }
        // WAYPOINT: the links of routes to their waypoints
        assertEquals(uri("/1"), r.insert(uri("/WAYPOINT"), link(7, 2)));
        r.insert(uri("/WAYPOINT"), link(8, 1));
        assertEquals("7,8", column("/WAYPOINT", "ROUTE_ID", null));
        assertEquals("A,B", column("", "NAME", null));
        // RETRIEVEPOINT: the markers a route links
        assertEquals("B", column("/RETRIEVEPOINT", "NAME", "ROUTE_ID=?", "7"));
        // an update hits Markers whatever the path
        assertEquals(1, r.update(uri("/WAYPOINT"), values("X", "5"), "NAME=?", new String[] { "B" }));
        assertEquals("5", column("", "X", "NAME=?", "B"));
        // DELETEROUTE: from Markers; WAYPOINT: from the links; DELETALL: both, whatever the selection
        assertEquals(1, r.delete(uri("/DELETEROUTE"), "NAME=?", new String[] { "B" }));
        assertEquals(1, r.delete(uri("/WAYPOINT"), "ROUTE_ID=?", new String[] { "7" }));
        assertEquals("A", column("", "NAME", null));
        // At this point marker A and the route-8 link are all that remain. The selection matches
        // nothing, yet the count is 1 + 1 = 2.
        assertEquals(2, r.delete(uri("/DELETALL"), "NAME=?", new String[] { "none" }));
        assertEquals("", column("", "NAME", null) + column("/WAYPOINT", "ROUTE_ID", null));
    }

    @Test
    public void anUpgradeFromVersion1KeepsTheMarkers() {
        app.deleteDatabase("Markers.db");
        SQLiteDatabase old = app.openOrCreateDatabase("Markers.db", 0, null);
        // The old schema has no UUID or modification-date column.
        old.execSQL("Create table Markers( _id INTEGER PRIMARY KEY AUTOINCREMENT, X INTEGER,Y INTEGER,NAME TEXT UNIQUE,ICON_NAME TEXT,TYPE INT, SUB_TYPE INT, EXTENDED_INFOS TEXT);");
        old.execSQL("insert into Markers (X, Y, NAME, ICON_NAME, TYPE, SUB_TYPE, EXTENDED_INFOS) values (?, ?, ?, ?, 0, 0, ?)",
                new Object[] { 1013007, 5511986, "Old marker", "cat_fuel", "{\"icon\":\"cat_fuel\",\"descr\":\"diesel\"}" });
        old.setVersion(1);
        old.close();

        // Id 1 is the row inserted above. Its icon comes from ICON_NAME, and its description is
        // the "descr" field of EXTENDED_INFOS.
        GeoIcon kept = Utils.buildGeoIconFromId(app, 1);
        assertEquals("Old marker", kept.getName());
        assertEquals(R.drawable.cat_fuel, kept.getIconId());
        assertEquals("diesel", kept.getDescr());
        assertEquals(5511986, kept.getY());
        // Columns added by the upgrade take default values for old rows: a modification date of 0,
        // and a UUID query that still succeeds and reads as empty.
        assertEquals(0, kept.getModDate());
        assertEquals("", column("", "UUID", null));
        // the routes' links are there too
        r.insert(uri("/WAYPOINT"), link(3, 1));
        assertEquals("Old marker", column("/RETRIEVEPOINT", "NAME", "ROUTE_ID=?", "3"));
    }
}
