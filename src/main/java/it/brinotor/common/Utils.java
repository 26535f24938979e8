package it.brinotor.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;

import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.BrinotorApplication;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import galberio.navtrack.Track;

public class Utils {

    private static final String TAG = "Utils";
    private static final Uri WAYPOINT_URI = Uri.parse("content://" + GeoItems.GeoItem.AUTHORITY + "/WAYPOINT");
    private static final Uri RETRIEVEPOINT_URI = Uri.parse("content://" + GeoItems.GeoItem.AUTHORITY + "/RETRIEVEPOINT");

    public static String getStackTraceFromPrint(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * True when an su binary is found in one of the usual places.
     */
    public static boolean isDeviceRooted() {
        String[] places = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" };
        for (String place : places) {
            if (new File(place).exists())
                return true;
        }
        return false;
    }

    /**
     * Sends the stack trace of a Throwable to the crash log, marked with an issue id, in the
     * background.
     */
    public class SendStackTraceForIssue extends AsyncTask<Throwable, Void, Void> {

        private final String issue;

        public SendStackTraceForIssue(String issue) {
            this.issue = issue;
        }

        @Override
        protected Void doInBackground(Throwable... params) {
            for (Throwable t : params) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                BrinotorApplication.sendCrashLog(null, issue + "\n" + sw.toString());
            }
            return null;
        }
    }

    /**
     * Sets the visibility of the view with that id, if the activity has one.
     */
    public static void setViewVisibility(Activity activity, int id, int visibility) {
        if (activity == null)
            return;
        View v = activity.findViewById(id);
        if (v != null)
            v.setVisibility(visibility);
    }

    /**
     * Sets the visibility of the view with that id under root, if there is one.
     */
    public static void setViewVisibility(View root, int id, int visibility) {
        if (root == null)
            return;
        View v = root.findViewById(id);
        if (v != null)
            v.setVisibility(visibility);
    }

    public static boolean isNexus7(Context context) {
        return "Nexus 7".equals(Build.MODEL);
    }

    /**
     * Whether this app has the navigation module (route console, autozoom, numbered legs).
     */
    public static boolean isNavigationModuleAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.navigation_module);
    }

    public static AlertDialog buildErrorForMessage(Context context, String title, String message) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).create();
    }

    /**
     * Latitude ([0]) and longitude ([1]) of a location as degrees and decimal minutes.
     */
    public static Vector<String> LatLongRep(Location location) {
        Vector<String> ret = new Vector<String>(2);
        ret.add(NavLatLon.format(location.getLatitude(), location.getLatitude() < 0 ? 'S' : 'N'));
        ret.add(NavLatLon.format(location.getLongitude(), location.getLongitude() < 0 ? 'W' : 'E'));
        return ret;
    }

    // ---- distances: metres to the user's unit (1 km, 2 nautical miles, 3 miles) ----

    private static double metresPerUnit(int unit) {
        switch (unit) {
        case 1:
            return 1000.0;
        case 3:
            return 1609.344;
        default:
            return 1852.0;
        }
    }

    /**
     * metres in the unit.
     */
    public static float getDistance(int unit, float metres) {
        return (float) (metres / metresPerUnit(unit));
    }

    /**
     * The distance between two mercator points, as text in the unit.
     */
    public static String getDistance(int unit, int x1, int y1, int x2, int y2) {
        return formatDistance(unit, NavManager.syncGetDistance(x1, y1, x2, y2));
    }

    /**
     * metres in the unit, to one decimal.
     */
    public static double convertDistance(int unit, float metres) {
        return Math.round(metres / metresPerUnit(unit) * 10.0) / 10.0;
    }

    /**
     * The label of the unit (the distance is not used: the label is the same for any).
     */
    public static String getDistanceLabel(int unit, float distance) {
        switch (unit) {
        case 1:
            return "km";
        case 3:
            return "mi";
        default:
            return "NM";
        }
    }

    /**
     * metres as text in the user's unit, e.g. "2.35 NM".
     */
    public static String getDistanceText(float metres, SettingsData settings) {
        return formatDistance(settings.distanceUnits, metres);
    }

    /**
     * Like getDistanceText, with the number in a larger size than the unit (sizes in dp).
     */
    public static SpannableStringBuilder getSpannableDistanceText(float metres, SettingsData settings, float density) {
        String value = formatValue(getDistance(settings.distanceUnits, metres));
        SpannableStringBuilder b = new SpannableStringBuilder(value);
        b.append(" ").append(getDistanceLabel(settings.distanceUnits, metres));
        b.setSpan(new AbsoluteSizeSpan((int) (18 * density)), 0, value.length(), 0);
        b.setSpan(new AbsoluteSizeSpan((int) (12 * density)), value.length(), b.length(), 0);
        return b;
    }

    /**
     * Seconds to run distance (in the user's unit) at the cruising speed; 0 at speed 0.
     */
    public static float getTotalTime(SettingsData settings, double distance) {
        double speed = settings.cruisingSpeed + settings.cruisingSpeedDecimal / 10.0;
        if (speed <= 0)
            return 0;
        return (float) (distance / speed * 3600.0);
    }

    private static String formatDistance(int unit, float metres) {
        return formatValue(getDistance(unit, metres)) + " " + getDistanceLabel(unit, metres);
    }

    /** Two decimals below 10, one above. */
    private static String formatValue(float value) {
        return String.format(Locale.US, value < 10 ? "%.2f" : "%.1f", value);
    }

    // ---- touches on lines of the screen ----

    /**
     * Whether p is within 30 pixels of the segment a-b.
     */
    public static boolean isPointNearSegment(Point p, Point a, Point b) {
        return isPointNearSegment(p, a, b, 0, 30.0);
    }

    /**
     * Whether p is within maxDistance pixels of the segment a-b, at more than margin pixels from
     * either end (so that a touch on an end point is not taken for the segment).
     */
    public static boolean isPointNearSegment(Point p, Point a, Point b, int margin, double maxDistance) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length == 0)
            return margin == 0 && Math.hypot(p.x - a.x, p.y - a.y) <= maxDistance;
        double along = ((p.x - a.x) * dx + (p.y - a.y) * dy) / length;
        if (along < margin || along > length - margin)
            return false;
        double across = Math.abs((p.x - a.x) * dy - (p.y - a.y) * dx) / length;
        return across <= maxDistance;
    }

    // ---- items stored in GeoItemsContentProvider ----

    /**
     * The resource name of a drawable of the app; "" for an unknown id.
     */
    static String drawableName(int id) {
        for (Field f : R.drawable.class.getFields()) {
            try {
                if (f.getInt(null) == id)
                    return f.getName();
            } catch (IllegalAccessException e) {
                Log.w(TAG, e.getMessage());
            }
        }
        return "";
    }

    /**
     * The id of the app's drawable with that name; the marker icon for an unknown name.
     */
    static int drawableId(String name) {
        try {
            return R.drawable.class.getField(name).getInt(null);
        } catch (Exception e) {
            return R.drawable.icon_;
        }
    }

    private static String getString(Cursor cur, String column) {
        int i = cur.getColumnIndex(column);
        return i < 0 ? null : cur.getString(i);
    }

    private static long getLong(Cursor cur, String column) {
        int i = cur.getColumnIndex(column);
        return i < 0 ? 0 : cur.getLong(i);
    }

    /**
     * A marker from the current row of a Markers cursor (columns _id, NAME, X, Y,
     * EXTENDED_INFOS; UUID and MOD_DATE when present).
     */
    public static GeoIcon buildGeoIconFromCursor(Cursor cur) {
        GeoIcon icon = new GeoIcon((int) getLong(cur, "X"), (int) getLong(cur, "Y"), (int) getLong(cur, "_id"), 0,
                getString(cur, "NAME"), "");
        String extras = getString(cur, "EXTENDED_INFOS");
        icon.setExtras(extras == null ? "" : extras);
        icon.setIconId(drawableId(icon.getExtras().optString("icon")));
        icon.setDescr(icon.getExtras().optString("descr"));
        icon.setStored(getString(cur, "UUID"), getLong(cur, "MOD_DATE"));
        return icon;
    }

    /**
     * A photo row of the markers table: its path and date are kept in the extras.
     */
    public static GeoIcon buildPhotoFromCursor(Cursor cur) {
        GeoIcon icon = buildGeoIconFromCursor(cur);
        GeoPhoto photo = new GeoPhoto(icon.getX(), icon.getY(), icon.dbId, icon.getIconId(), icon.getName(),
                icon.getDescr(), icon.getExtras().optString("path"), icon.getExtras().optLong("date"));
        photo.setExtras(icon.getExtras().toString());
        return photo;
    }

    /**
     * The marker stored with that id; null when there is none.
     */
    public static GeoIcon buildGeoIconFromId(Context context, int id) {
        Cursor cur = context.getContentResolver().query(GeoItems.GeoItem.CONTENT_URI, null, "_id=?", new String[] { String.valueOf(id) }, null);
        if (cur == null)
            return null;
        try {
            return cur.moveToFirst() ? buildGeoIconFromCursor(cur) : null;
        } finally {
            cur.close();
        }
    }

    /**
     * A chart object saved as favourite, from the current row of a Markers cursor.
     */
    private static NavItem buildNavItemFromCursor(Cursor cur) {
        JSONObject extras;
        try {
            extras = new JSONObject(getString(cur, "EXTENDED_INFOS"));
        } catch (Exception e) {
            extras = new JSONObject();
        }
        NavItem item = new NavItem((int) getLong(cur, "X"), (int) getLong(cur, "Y"), (int) getLong(cur, "_id"),
                getString(cur, "NAME"), extras.optString("cat"), extras.optInt("catId"),
                drawableId(getString(cur, "ICON_NAME")));
        JSONArray urls = extras.optJSONArray("urls");
        for (int i = 0; urls != null && i < urls.length(); i++)
            item.addURL(urls.optString(i));
        item.setStored(getString(cur, "UUID"), getLong(cur, "MOD_DATE"));
        return item;
    }

    /**
     * The item stored with that id, of the class its TYPE gives: markers, photos, routes,
     * favourite chart objects, tracks. Null when there is none.
     */
    public static GeoItems buildGenericItemFromId(Context context, int id) {
        Cursor cur = context.getContentResolver().query(GeoItems.GeoItem.CONTENT_URI, null, "_id=?", new String[] { String.valueOf(id) }, null);
        if (cur == null)
            return null;
        try {
            if (!cur.moveToFirst())
                return null;
            switch ((int) getLong(cur, "TYPE")) {
            case 0:
                return buildGeoIconFromCursor(cur);
            case 1:
                return buildPhotoFromCursor(cur);
            case 2:
            case 7:
                return buildRouteFromCursor(cur, context);
            case 3:
                return buildNavItemFromCursor(cur);
            case 4:
                TrackItem track = new TrackItem(new Track(), (int) getLong(cur, "_id"));
                track.setName(getString(cur, "NAME"));
                track.setExtras(getString(cur, "EXTENDED_INFOS"));
                track.setStored(getString(cur, "UUID"), getLong(cur, "MOD_DATE"));
                return track;
            default:
                return null;
            }
        } finally {
            cur.close();
        }
    }

    /**
     * The ids of the waypoints of a route, in route order.
     */
    public static Vector<Integer> getWayPointID(Context context, int routeId) {
        Vector<Integer> ids = new Vector<Integer>();
        Cursor cur = context.getContentResolver().query(WAYPOINT_URI, new String[] { "WAYPOINT_ID" },
                "ROUTE_ID=?", new String[] { String.valueOf(routeId) }, "_id");
        if (cur != null) {
            while (cur.moveToNext())
                ids.add(cur.getInt(0));
            cur.close();
        }
        return ids;
    }

    /**
     * A route from the current row of a Markers cursor (columns _id, NAME, TYPE, EXTENDED_INFOS;
     * UUID and MOD_DATE when present), with its waypoints read from the route's links.
     */
    public static Route buildRouteFromCursor(Cursor cur, Context context) {
        int id = (int) getLong(cur, "_id");
        Route route = new Route(id);
        route.setName(getString(cur, "NAME"));
        route.temp = getLong(cur, "TYPE") == 7;
        String extras = getString(cur, "EXTENDED_INFOS");
        if (extras != null)
            route.setExtras(extras, context);
        route.setStored(getString(cur, "UUID"), getLong(cur, "MOD_DATE"));

        boolean navigationModule = isNavigationModuleAvailable(context);
        Cursor points = context.getContentResolver().query(RETRIEVEPOINT_URI,
                new String[] { "Markers._id", "Markers.X", "Markers.Y" }, "ROUTE_ID=?", new String[] { String.valueOf(id) }, "ROUTE_DETAILS._id");
        if (points != null) {
            int count = points.getCount();
            int i = 0;
            while (points.moveToNext()) {
                // numbers as route editing gives them: from 0 with the navigation module (a lone
                // point is 1), from 1 without
                int no = navigationModule ? (count == 1 ? 1 : i) : i + 1;
                route.addPoint(new WayPoint(points.getInt(1), points.getInt(2), points.getInt(0), no), context);
                i++;
            }
            points.close();
        }
        return route;
    }

    /**
     * The route stored with that id; null when there is none.
     */
    public static Route getRouteFromDBID(int id, Context context) {
        Cursor cur = context.getContentResolver().query(GeoItems.GeoItem.CONTENT_URI, null, "_id=?", new String[] { String.valueOf(id) }, null);
        if (cur == null)
            return null;
        try {
            return cur.moveToFirst() ? buildRouteFromCursor(cur, context) : null;
        } finally {
            cur.close();
        }
    }

    // ---- speeds and fuel rates (SpeedWheel): 1 km/h, 2 knots, 3 mph; 1 litres/h, 2 US gallons/h ----

    private static double kmhPerSpeedUnit(int unit) {
        switch (unit) {
        case 1:
            return 1.0;
        case 3:
            return 1.609344;
        default:
            return 1.852;
        }
    }

    private static double litresPerFuelUnit(int unit) {
        return unit == 2 ? 3.785411784 : 1.0;
    }

    private static float roundToTenths(double value) {
        return (float) (Math.round(value * 10.0) / 10.0);
    }

    /**
     * A speed in unit from, in unit to, to one decimal (10 knots gives 18.5 km/h).
     */
    public static float convertSpeed(float value, int from, int to) {
        return roundToTenths(value * kmhPerSpeedUnit(from) / kmhPerSpeedUnit(to));
    }

    /**
     * A fuel rate in unit from, in unit to, to one decimal (10 L/h gives 2.6 gal/h).
     */
    public static float updateFuel(float value, int from, int to) {
        return roundToTenths(value * litresPerFuelUnit(from) / litresPerFuelUnit(to));
    }

    /**
     * The label of a speed unit, as the wheel shows it after the value (" Kts" for knots).
     */
    public static String getSpeedLabel(int unit) {
        switch (unit) {
        case 1:
            return " km/h";
        case 3:
            return " mph";
        default:
            return " Kts";
        }
    }

    /**
     * The label of a fuel rate unit, as the wheel shows it after the value.
     */
    public static String getFuelConsumptionLabel(int unit) {
        return unit == 2 ? " G/h" : " L/h";
    }

    // ---- icons of chart objects (quick info and search results) ----

    /**
     * The code an engine url carries: the part after "://" up to the next '/' or '?', in lower
     * case ("ugc://marina/17" gives "marina"); "" for an empty url or one without "://".
     */
    public static String getCodeFromURL(String url) {
        if (url == null)
            return "";
        int start = url.indexOf("://");
        if (start < 0)
            return "";
        start += 3;
        int end = start;
        while (end < url.length() && url.charAt(end) != '/' && url.charAt(end) != '?')
            end++;
        return url.substring(start, end).toLowerCase(Locale.US);
    }

    /**
     * The icon of a chart object: the drawable cat_<code> when there is one (e.g. the UGC
     * categories), else the icon of its category id (raw/proto; 259 and 260 are the engine's
     * tide and current station ids), else that of the category named cat (arrays.xml
     * categories); nil_icon for an unknown category.
     */
    public static int findIconIdForCat(int catId, String cat, String code) {
        if (code != null && code.length() > 0) {
            try {
                return R.drawable.class.getField("cat_" + code).getInt(null);
            } catch (Exception e) {
                // no icon of its own: the category's
            }
        }
        int icon = iconForCategoryId(catId);
        if (icon == 0 && cat != null && cat.length() > 0) {
            String[] names = BrinotorApplication.getAppResources().getStringArray(R.array.categories);
            for (int i = 1; i < names.length && icon == 0; i++) {
                if (names[i].equalsIgnoreCase(cat))
                    icon = iconForCategoryId(i);
            }
        }
        return icon != 0 ? icon : R.drawable.nil_icon;
    }

    private static int iconForCategoryId(int catId) {
        switch (catId) {
        case 1:
        case 259:
            return R.drawable.info_tide;
        case 2:
        case 260:
            return R.drawable.info_current;
        case 3:
            return R.drawable.cat_harbour;
        case 4:
            return R.drawable.cat_marina;
        case 5:
            return R.drawable.cat_lighthouse;
        case 6:
            return R.drawable.cat_anchorage;
        case 7:
            return R.drawable.cat_fuel;
        case 8:
            return R.drawable.cat_sea_area;
        default:
            return 0;
        }
    }

    /** Density-independent pixels to screen pixels. */
    public static int convertDiptoPix(int dip) {
        return Math.round(dip * BrinotorApplication.getAppResources().getDisplayMetrics().density);
    }
}
