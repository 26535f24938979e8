package it.brinotor;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders. The native libraries go to the private folder; charts, fonts and the other
 * data to Brinotor/Marine_Europe on the external storage.
 */
public class ApplicationCommonPaths {

    public static String APPLICATION_PATH;
    public static String extPath;
    public static String rootPath;
    public static String appPath;
    public static String basemap;
    public static String plani;
    public static String rpd;
    public static String fonts;
    public static String res;
    public static String tilesPath;
    public static String debug;
    public static String ugcRoot;
    public static String firstDownPath;
    public static String articlesPath;
    public static String firstStartMarkerPath;
    public static String ugcSpam;
    public static String cacheNetworkLoggerPath;
    public static String downloadedTiles;
    public static String stagingTiles;
    public static String zippedTiles;

    static {
        setPaths(BrinotorApplication.getAppContext());
    }

    private static void setPaths(Context context) {
        APPLICATION_PATH = context.getFilesDir().getAbsolutePath();
        extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        rootPath = extPath + "/Brinotor";
        appPath = rootPath + "/Marine_Europe";
        basemap = appPath + "/basemap/";
        plani = appPath + "/plani/";
        rpd = appPath + "/tiles/Regions/";
        fonts = appPath + "/fonts/";
        res = appPath + "/res/";
        tilesPath = appPath + "/tiles/";
        debug = appPath + "/debug/";
        ugcRoot = appPath + "/ugc/";
        firstDownPath = appPath + "/.firstDownload";
        articlesPath = appPath + "/articles";
        firstStartMarkerPath = appPath + "/.firstStart";
        ugcSpam = appPath + "/ugc/spam/";
        cacheNetworkLoggerPath = context.getCacheDir().getAbsolutePath() + "/networkLogger/";
        downloadedTiles = appPath + "/downloaded/";
        stagingTiles = appPath + "/staging/";
        zippedTiles = appPath + "/zipped/";
    }

    /**
     * Creates every folder of the app that is missing. Returns whether all of them exist.
     */
    public static boolean checkAndCreateAppDirs() {
        boolean result = true;
        for (String path : new String[] { appPath, basemap, plani, rpd, fonts, res, tilesPath, debug }) {
            File dir = new File(path);
            if (!dir.exists())
                dir.mkdirs();
            result &= dir.isDirectory();
        }
        return result;
    }

    /**
     * Creates the app's folders and the tile folders of the old tile service (downloaded,
     * staging, zipped), each with its T08 and T32 subfolders.
     */
    public static boolean checkSubDir(Activity activity) {
        boolean result = checkAndCreateAppDirs();
        for (String path : new String[] { downloadedTiles, stagingTiles, zippedTiles }) {
            for (String set : new String[] { "T08", "T32" }) {
                File dir = new File(path, set);
                dir.mkdirs();
                result &= dir.isDirectory();
            }
        }
        return result;
    }
}
