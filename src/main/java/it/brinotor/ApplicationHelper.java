package it.brinotor;

import android.app.Activity;
import android.content.Intent;

import it.brinotor.settings.SettingsData;

/**
 * Chooses which main screen to open from the saved settings, then closes the calling activity.
 */
public class ApplicationHelper {

    public static void startMainActivity(Activity activity) {
        SettingsData settings = new SettingsData("Marine_Europe");
        Intent mIntent = new Intent(activity.getApplicationContext(), MainActivity.class);
        // The Google Maps screen is used only when Google Maps is on and the overlay mode is
        // anything but 2.
        if (settings.googleMaps && settings.googleMapsOverlay != 2) {
            mIntent = new Intent(activity.getApplicationContext(), GoogleMapsMainActivity.class);
        }
        activity.startActivity(mIntent);
        activity.finish();
    }
}
