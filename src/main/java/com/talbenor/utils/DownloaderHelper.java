package com.talbenor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.MainActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.target.TargetCostants;

import java.io.File;

import org.osm.R;

public class DownloaderHelper {

    private static ProgressDialog mProgressDialog;

    /**
     * Fills the charts path and shows a wait dialog, then sets up NavManager off the UI thread
     * before opening the map screen. The calling activity is finished afterwards.
     */
    public static void startMainActivity(Activity activity) {
        File tmp_ = new File(DownloaderCommonCostants.mDataPath);

        DownloaderMainActivity.fillChartsPath(tmp_);

        // No dialog is shown on a finishing activity, because its window may already be gone.
        if (!activity.isFinishing())
            mProgressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.initializating_please_wait), true, false);
        
        new NavManagerAsyncTask().execute(activity);
    }

    private static class NavManagerAsyncTask extends AsyncTask<Activity, Void, Activity> {

        @Override
        protected Activity doInBackground(Activity... params) {
            Activity activity = params[0];
            ApplicationCommonPaths.checkSubDir(activity);
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = display.getWidth();
            int height = display.getHeight();
            // The longer screen side picks the value: under 400 gives 256, under 900 gives 512,
            // otherwise 1024. A 480x800 screen gives 512 and 1080x1920 gives 1024.
            int maxSide = width>height?width:height;
            int xyside = 256;
            if(maxSide < 400) xyside = 256;
            else if(maxSide < 900) xyside = 512;
            else xyside = 1024;
            SharedPreferences settings = activity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", 0);
            // UGC defaults to on when the preference has never been saved.
            boolean ugc_on = settings.getBoolean("UGC_ON", true);
            NavManager.setParams(xyside, xyside, TargetCostants.KEYS, Environment.getExternalStorageDirectory().getAbsolutePath(),
                    activity.getCacheDir().getAbsolutePath(), ugc_on);
            NavManager.getInstance();
            return activity;
        }

        @Override
        protected void onPostExecute(Activity activity) {
            // The dialog is dismissed while it is still showing, and the static reference is then
            // cleared.
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            mProgressDialog = null;
            Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
            SettingsData settings = new SettingsData("Marine_Europe");
            // The Google Maps screen is used only when it is enabled and the overlay setting is
            // not 2.
            if (settings.googleMaps && settings.googleMapsOverlay != 2) {
                intent = new Intent(activity.getApplicationContext(), GoogleMapsMainActivity.class);
            }
            activity.startActivity(intent);
            // Finishing the caller removes it from the back stack.
            activity.finish();
        }

    }

}
