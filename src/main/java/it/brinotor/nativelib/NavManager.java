/*
 * Java front end to the native navigation engine, held as one lazily built instance.
 * Config.getNavManager or setParams first stores the size, chart keys, storage and cache folders
 * and the UGC flag in static fields; getInstance must follow, as it throws while width or height
 * is still zero. The constructor picks a language, runs the native init and creates the NavTile
 * under mSem, then switches UGC. The wrappers serialize native calls on three locks: mSem for
 * drawing, charts and the selected area, mSemSearch for search results and mSemUgc for UGC and
 * detailed info. Static helpers convert between latitude/longitude and the engine's mm
 * coordinates.
 */
package it.brinotor.nativelib;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import galberio.navinterface.NavContext;
import galberio.navnetwork.NavTileManager;
import it.brinotor.NavTile;
import it.brinotor.map.MapInfos;
import it.brinotor.quickInfo.ugc.UgcNetManager;

import it.brinotor.ApplicationCommonPaths;

import java.io.File;
import java.nio.ShortBuffer;
import java.util.Locale;

public class NavManager {

    /**
     * These static parameters are filled by setParams and read both by getInstance and by InitNav,
     * which runs the native init again with them.
     */
    private static        boolean      ugc;
    private static        int         n_width  = 0;
    private static        int         n_height = 0;
    private static        String[]    keys;
    private static        String      mExternalStorage;
    private static        String      mCacheDir;

    public static final String TAG         = "NAVMANAGER";

    /**
     * Lock order: searchInCategoryAround holds mSemSearch and then takes mSem; any other path that
     * needs both should take them in that same order, or two threads could each wait on the other.
     */
    public static final Object  mSem        = new Object();
    public static final Object  mSemSearch  = new Object();
    public static final Object  mSemUgc     = new Object();

    public static final int     fullSearch  = 0;
    public static final int     localSearch = 1;

    /**
     * Created in the constructor, so it is set for every instance that getInstance returns.
     */
    private NavTile             mNavTile;

    private native int      initNav          (int w, int h, String[] keys, String externalStorage, String cacheDir, String baseString );
    private native int      selectMap        (int west, int south, int east, int north);

    private native int                    draw           (ShortBuffer buffer, boolean map);
    private native void                   setLanguage    (String lang);
    private native String                 quickInfo      (int ex, int ey, int radius);

    private native int                    search              (String name, int type);
    private native String                 getSearchNameAtIndex(int i);
    private native int                    searchInCategoryAt  (String key, String name, int where, int x, int y);
    private native int                    searchInCategoryFrom(String key, String name, int where);
    public  native int                    searchInCategoryByName(String name, String areaname, int where, String address);
    private native String                 getCategory();

    public  native        void   setSafetyDepth          (int depth);
    private static native float  getDistance             (int x1, int y1, int x2, int y2);
    private static native float  getBearing              (int x1, int y1, int x2, int y2);
    private native        String getDetailedInfoForUrl   (String type, String url, int ID, int cat, boolean isUgc);
    public  native        void   getCategoriesList       ();
    public  native        void   setDepthUnits           (int unit);

    /**
     * The returned array holds x at index 0 and y at index 1, as the Point helpers below read it.
     */
    private native static int[]    latLongToMm(double lat, double lon);
    private native static double[] mMtoLatLong(int x, int y);

    // UGC
    private native void   activateUGC(boolean on);
    private native void   updateUgcTile(String tiles);
    private native void   addUGCitem(String nattree, String userNode);

    public  static native void   ugcUpdateInfos (String name, int ID, int cat, String categories, String user);
    private static native String ugcGetMetainfoForURL (String url);
    private static native String ugcGetEmptyInfos (int ID, int cat);
    private static native Object[] ugcGetEmptyInfos2 (int ID, int cat);
    private static native String ugcGetInfosForURL (String url);
    private static native Object[] ugcGetInfosForURL2 (String url);
    private static native void   ugcMove (int ID, int cat, String url, String destination);
    public  static native void   ugcDelete (String url, String blackList);
    private static native void   ugcUndelete (String url, String blackList);
    private static native void   ugcReportAbuse (String url, String who);

    public static native void   installPanPho (String type);
    public static native Bitmap DrawPanPho (String filename);
    public static native int[]  PanPhoInfos (String filename);
    public static native String getGeoCoreVersion ();
    public static native void   stopDrawing ();

    private native NavContext getDrawContext ();
    private native void   setRegionFilter (int regionsSet);
    private native void   addChart (String path);
    private native void   removeChart (String name);
    private native void   setParameter (boolean value, String key);

    public native Bitmap getIconForItem          (int index);
    public native Bitmap getIconForUrl               (String url);

    /**
     * Built on the first getInstance call that finds the static width and height set.
     */
    private static NavManager instance = null;

    /**
     * These three are made on first request and then reused.
     */
    private NavContext mDrawNavContext;
    private SearchModule mSearchObject;
    private NavTileManager mTileManager;

    /**
     * What the engine is built from. getNavManager sets the parameters from the getters and
     * returns the one instance.
     */
    public static abstract class Config {

        public abstract String skiChartsPath();
        public abstract String getApplicationVersionNumber();
        public abstract int getBitmapSize();
        public abstract int getScreenSize();
        public abstract String getApplicationName();
        public abstract String getExternalStorage();
        public abstract String getDeviceID();
        public abstract String getServerApplicationName();
        public abstract String getApplicationVersion();
        public abstract String getToken();
        public abstract String getTilesPath();
        public abstract String getBaseURL();
        public abstract int[] getRegionCodes();
        public abstract boolean enableUgcAtStartUp();
        public abstract String[] getChartsKey();

        /**
         * setParams runs only while no instance exists, so a later Config cannot change an engine
         * already built. Width and height both come from getBitmapSize, so the native draw area is
         * square.
         */
        public NavManager getNavManager() {
            if (instance == null)
                setParams(getBitmapSize(), getBitmapSize(), getChartsKey(), getExternalStorage(),
                        getTilesPath(), enableUgcAtStartUp());
            return getInstance();
        }
    }

    private NavManager (int w, int h, String[] keys, boolean ugc) {
        Locale locale = Locale.getDefault();

        //   language
        Log.i(TAG, "LANGUAGE "+locale.getLanguage().toUpperCase());
        // Only four languages are passed through; any other falls back to English. Example: locale
        // "de" gives "DE", locale "pt" gives "PT", which is not listed, so "EN" is sent.
        String lan = locale.getLanguage().toUpperCase();
        if (!lan.equals("IT") && !lan.equals("FR") && !lan.equals("ES") && !lan.equals("DE")) {
            lan = "EN";
        }
        setLanguage(lan);
        // Init and NavTile creation share one hold of mSem, so no draw or chart call can run
        // between them on a half-set-up engine.
        synchronized (mSem) {
            initNav (w, h, keys, mExternalStorage, mCacheDir, "Marine_Europe");
            mNavTile = new NavTile (w, h);
        }
        // UGC is switched both in the native engine and in UgcNetManager with the same flag, so
        // the two start in step.
        activateUGC (ugc);
        UgcNetManager.activateUgcNetManager(ugc);

    }

    /**
     * Only stores values. An instance already built keeps its size; InitNav reads these fields
     * again, so new folders or keys set here reach the engine on its next InitNav.
     */
    public static void setParams (int w, int h, String[] k, String externalStorage, String cacheDir, boolean ugc) {
        n_width  = w;
        n_height = h;
        keys     = k;
        NavManager.ugc = ugc;

        mExternalStorage = externalStorage;
        mCacheDir        = cacheDir;
    }

    /**
     * Runs the engine's init again, now that the charts, fonts and icons are installed, and
     * registers the installed basemaps.
     */
    public void InitNav() {
        synchronized (mSem) {
            initNav(n_width, n_height, keys, mExternalStorage, mCacheDir, "Marine_Europe");
            // listFiles returns null when the basemap folder is missing or unreadable; then no
            // chart is added. Only files ending in ".nv2" are registered.
            File[] charts = new File(ApplicationCommonPaths.basemap).listFiles();
            if (charts != null) {
                for (File chart : charts) {
                    if (chart.getName().endsWith(".nv2"))
                        addChart(chart.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Asks the engine for its draw context once and caches it; getTileManager builds on this same
     * context.
     */
    public NavContext getDrawNavContext() {
        if (mDrawNavContext == null)
            mDrawNavContext = getDrawContext();
        return mDrawNavContext;
    }

    /**
     * The engine's tile download module, made once.
     */
    public synchronized NavTileManager getTileManager() {
        // The method is synchronized on this object, not on mSem, so two threads cannot each build
        // a separate tile manager.
        if (mTileManager == null)
            mTileManager = new NavTileManager(getDrawNavContext(), ApplicationCommonPaths.tilesPath);
        return mTileManager;
    }

    public SearchModule getSearchObject() {
        if (mSearchObject == null)
            mSearchObject = new SearchModule();
        return mSearchObject;
    }

    public void setRegionFilterSubSet(int regionsSet) {
        synchronized (mSem) {
            setRegionFilter(regionsSet);
        }
    }

    public void navAddChart(String path) {
        synchronized (mSem) {
            addChart(path);
        }
    }

    public void navRemoveChart(String name) {
        synchronized (mSem) {
            removeChart(name);
        }
    }

    /**
     * Switches an engine parameter, e.g. "s57Mode" or "ugdMode".
     */
    public void setParameterValueForKey(boolean value, String key) {
        synchronized (mSem) {
            setParameter(value, key);
        }
    }

    public NavTile getNavTile() {
        return mNavTile;
    }

    /**
     * Throws unless setParams ran before with nonzero width and height. Example: after
     * setParams(512, 512, ...), the first call builds the engine and later calls return that same
     * object.
     */
    public static NavManager getInstance () {
        if (instance == null) {
            if (n_width == 0 || n_height == 0)
                throw new IllegalArgumentException("Widht Height not setted ");
            instance = new NavManager (n_width, n_height, keys, ugc);
        }
        return instance;
    }

    /**
     * Tiles for the area are loaded, offline, before the area is selected, both under mSem so a
     * draw cannot run in between. The result is always 0.
     */
    public int selectMapArea (int west, int south, int east, int north) {
        synchronized (mSem) {
            mNavTile.load (west, south, east, north, false);
            selectMap(west, south, east, north);
            return 0;
        }
    }

    /**
     * Logging helpers around lock sections; the elapsed time is measured by the caller and passed
     * to loggerOut.
     */
    public static void loggerIn (String name) {
        Log.i(TAG, "SYNC ----------------------------------------------------\n");
        Log.i(TAG, "SYNC in "+name+" currentThread: "+Thread.currentThread());
    }
    public static void loggerOut (String name, long millsec) {
        Log.i(TAG, "SYNC out "+name+ " currentThread: "+Thread.currentThread()+" elipsed time since in "+millsec);
        Log.i(TAG, "SYNC ----------------------------------------------------\n");
    }

    public int drawMap (ShortBuffer buffer, boolean map) {
        synchronized (mSem) {
            return draw(buffer, map);
        }
    }


    public void syncSetLanguage (String lang) {
        synchronized (mSem) {
            setLanguage(lang);
        }
    }

    /**
     * Queries whatever area the engine has selected at that moment.
     */
    public String syncQuickInfo (int px, int py, int radius) {
        synchronized (mSem) {
            return quickInfo(px, py, radius);
        }
    }

    /**
     * Quick info at a point of the map area shown in extents.
     */
    public String syncQuickInfo (MapInfos extents, int px, int py, int radius) {
        // Selection and query share one hold of mSem, so no other thread can change the selected
        // area between the two calls. The area stays selected after return.
        synchronized (mSem) {
            selectMap(extents.getWest(), extents.getSouth(), extents.getEast(), extents.getNorth());
            return quickInfo(px, py, radius);
        }
    }

    /**
     * The conversion helpers take no lock.
     */
    public static int[] syncLatLongToMm (double lat, double lon) {
        return latLongToMm(lat, lon);
    }

    public static float syncGetDistance (int x1, int y1, int x2, int y2) {
        return getDistance(x1, y1, x2, y2);
    }

    public static float syncGetBearing (int x1, int y1, int x2, int y2) {
        return getBearing(x1, y1, x2, y2);
    }

    /**
     * Detailed info is guarded by the UGC lock rather than mSem, so it can run while a map is
     * drawn.
     */
    public String syncGetDetailedInfoForUrl (String type, String url, int ID, int cat, boolean isUgc) {
        synchronized (mSemUgc) {
            return getDetailedInfoForUrl(type, url, ID, cat, isUgc);
        }
    }

    /**
     * Wraps the mm conversion, mapping index 0 to x and index 1 to y.
     */
    public static Point latLongToMm (Location l) {
        int[] mm = latLongToMm(l.getLatitude(), l.getLongitude());
        return new Point(mm[0], mm[1]);
    }

    /**
     * Writes into the given Point instead of allocating one.
     */
    public static void latLongToMm (Location l, Point p) {
        int[] mm = latLongToMm(l.getLatitude(), l.getLongitude());
        p.x = mm[0];
        p.y = mm[1];
    }

    /**
     * The provider string only labels the Location; it carries just latitude and longitude.
     */
    public static Location mMtoLatLong (Point p) {
        double[] arr = mMtoLatLong(p.x, p.y);
        Location l = new Location("Coversion from mm");
        l.setLatitude(arr[0]);
        l.setLongitude(arr[1]);
        return l;
    }



    //*******************************************************/
    //** SEARCH *********************************************/
    //*******************************************************/

    public int syncSearch (String name, int type) {
        synchronized (mSemSearch) {
            return search(name, type);
        }
    }

    public String syncGetSearchNameAtIndex (int index) {
        synchronized (mSemSearch) {
            return getSearchNameAtIndex(index);
        }
    }

    /**
     * Count and result names come from the same search state, so mSemSearch is held across both;
     * mSem is held only around the search itself. Returns null, not an empty array, when the count
     * is 0 or less. Example: a count of 3 yields the names at indices 0, 1 and 2.
     */
    public String[] searchInCategoryAround (String key, String catKey, int displacement, int centrex, int centrey) {
        String[] retVal = null;
        synchronized (mSemSearch) {
            int count = 0;
            synchronized (mSem) {
                count = searchInCategoryAt(key, catKey, displacement, centrex, centrey);
            }
            if (count > 0) {
                retVal = new String[count];
                for (int i = 0; i < count; i++) {
                    retVal[i] = getSearchNameAtIndex(i);
                }
            }
        }
        return retVal;
    }

    public String syncGetCategory () {
        synchronized (mSemSearch) {
            return getCategory();
        }
    }

    public int syncSearchInCategoryAt (String key, String name, int where, int x, int y) {
        synchronized (mSemSearch) {
            return searchInCategoryAt(key, name, where, x, y);
        }
    }

    /**
     * Like the search above but without a centre point.
     */
    public int syncSearchInCategoryFrom (String key, String name, int where) {
        synchronized (mSemSearch) {
            return searchInCategoryFrom(key, name, where);
        }
    }

    public int syncSearchInCategoryByName (String key, String name, int where, String near) {
        synchronized (mSemSearch) {
            return searchInCategoryByName(key, name, where, near);
        }
    }



    //*******************************************************/
    //** UGC ***********************************************/
    //*******************************************************/

    public void syncActivateUgc (boolean on) {
        // The constructor switched UGC without this lock; later switches go through mSemUgc so
        // they do not overlap other UGC calls.
        synchronized (mSemUgc) {
            activateUGC(on);
        }
    }

    /**
     * Each UGC wrapper only serializes one native call on mSemUgc; the static ones lock the same
     * static object as the instance ones.
     */
    public void syncUpdateUgcTile (String tiles) {
        synchronized (mSemUgc) {
            updateUgcTile(tiles);
        }
    }

    public void syncAddUGCitem (String nattree, String userNode) {
        synchronized (mSemUgc) {
            addUGCitem(nattree, userNode);
        }
    }

    public static String syncUgcGetMetainfoForURL (String url) {
        synchronized (mSemUgc) {
            return ugcGetMetainfoForURL(url);
        }
    }

    public static String syncUgcGetEmptyInfos (int ID, int cat) {
        synchronized (mSemUgc) {
            return ugcGetEmptyInfos(ID, cat);
        }
    }

    public static Object[] syncUgcGetEmptyInfos2 (int ID, int cat) {
        synchronized (mSemUgc) {
            return ugcGetEmptyInfos2(ID, cat);
        }
    }

    public static Object[] syncUgcGetInfosForURL2 (String url) {
        synchronized (mSemUgc) {
            return  ugcGetInfosForURL2(url);
        }
    }

    public static String syncUgcGetInfosForURL (String url) {
        synchronized (mSemUgc) {
            return  ugcGetInfosForURL(url);
        }
    }

    public static void syncUgcMove (int x_mm, int y_mm, String url, String destination) {
        synchronized (mSemUgc) {
            ugcMove (x_mm, y_mm, url, destination);
        }
    }

    /**
     * Delete and undelete take the same arguments.
     */
    public static void syncUgcDelete (String url, String blackList) {
        synchronized (mSemUgc) {
            ugcDelete (url, blackList);
        }
    }

    public static void syncUgcUndelete (String url, String blackList) {
        synchronized (mSemUgc) {
            ugcUndelete (url, blackList);
        }
    }

    public static void syncUgcReportAbuse (String url, String who) {
        synchronized (mSemUgc) {
            ugcReportAbuse (url, who);
        }
    }
}
