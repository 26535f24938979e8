package it.brinotor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.provider.Settings;

import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;

public class ApplicationCommonCostants {

    /** Whether the device has a network connection, as last seen by ConnectionBroadcastReceiver. */
    public static boolean isConnectionAlive = false;
    /** Whether the ski chart update alert was shown in this run. */
    public static boolean SKI_CHART_ALERT_SHOWN = false;

    /** The user's language (two letters), as the servers take it. */
    public static String USER_LANGUAGE = java.util.Locale.getDefault().getLanguage();

    private static String mDeviceId = null;

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null)
                return info.versionName;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The device's id, "null" until setDeviceId has read it.
     */
    public static String getDeviceId() {
        return String.valueOf(mDeviceId);
    }

    public static void setDeviceId(Context context) {
        mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean hasXLargeDisplay(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * The name of a chart object category as the engine's data names it (categories, by id).
     */
    public static String getLocalizedCategoryName(int id) {
        String[] names = BrinotorApplication.getAppResources().getStringArray(R.array.categories);
        return id >= 0 && id < names.length ? names[id] : "";
    }

    /**
     * True when the app ships no charts of its own, so that only bought products give charts.
     */
    public static boolean isEmptySingleApp() {
        return TargetCostants.KEYS.length == 0;
    }
}
