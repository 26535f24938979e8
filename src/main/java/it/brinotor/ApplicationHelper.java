package it.brinotor;

import android.app.Activity;
import android.content.Intent;

import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.settings.SettingsData;

/**
 * Chooses which main screen to open from the saved settings, then closes the calling activity.
 */
public class ApplicationHelper {

    public static void startMainActivity(Activity activity) {
        SettingsData settings = new SettingsData("Marine_Europe");
        Intent mIntent = new Intent(activity.getApplicationContext(), MainActivity.class);
        // The Google Maps screen is used when the Google overlay is chosen, as the main screens
        // themselves decide (not for S57 charts).
        if (settings.mapOverlayV2 == MapOptionsWorker.MapOverlay.GOOGLE && !settings.selectedMap.isS57Mode()) {
            mIntent = new Intent(activity.getApplicationContext(), GoogleMapsMainActivity.class);
        }
        activity.startActivity(mIntent);
        activity.finish();
    }
}
