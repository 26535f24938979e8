package it.brinotor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.Utils;
import it.brinotor.map.MapType;
import it.brinotor.mapoptions.MapOptionsWorker;

/**
 * The user's settings, kept in the SharedPreferences "BRINOTOR_SETTINGS_<app name>" (other code
 * reads its own keys there too, e.g. SCREEN_OFF and UGC_ON). The fields are read when the object
 * is built and written by doSave; the map overlay reads as NONE once the advanced map options are
 * no longer allowed (MapOptionsWorker.keepTrialInForce, run as it is read and handed out).
 * getInstance gives the one shared copy; new SettingsData(name) gives a separate copy read from
 * the same preferences.
 *
 * Units: distanceUnits 1 km, 2 nautical miles, 3 miles (speeds in km/h, knots, mph); fuelUnits 1
 * litres, 2 gallons (per hour). A speed or a consumption is its whole part plus tenths. depthUnits
 * 1 metres, 2 feet, 3 fathoms; safetyDepth is in depthUnits (the engine gets both).
 */
public class SettingsData {

	private static final String TAG = "SettingsData";
	private static final String APP_NAME = "Marine_Europe";
	/** googleMapsOverlay value meaning no Google overlay (see ApplicationHelper). */
	private static final int NO_GOOGLE_OVERLAY = 2;

	private static SettingsData instance;

	public int distanceUnits = 2;
	public int fuelUnits = 1;
	public int cruisingSpeed = 10;
	public int cruisingSpeedDecimal = 0;
	public int fuelConsumption = 20;
	public int fuelConsumptionDecimal = 0;
	public int depthUnits = 1;
	public int safetyDepth = 5;
	public int searchLastTab = 0;
	public MapType selectedMap = MapType.NAV;
	public MapOptionsWorker.MapOverlay mapOverlayV2 = MapOptionsWorker.MapOverlay.NONE;
	public boolean windForecast = false;
	public boolean googleMaps = false;
	public int googleMapsOverlay = NO_GOOGLE_OVERLAY;

	private final SharedPreferences mPreferences;

	/**
	 * context may be null: the application's is used.
	 */
	public static synchronized SettingsData getInstance(Context context) {
		if (instance == null)
			instance = new SettingsData(context != null ? context : BrinotorApplication.getAppContext(), APP_NAME);
		MapOptionsWorker.keepTrialInForce(instance);
		return instance;
	}

	public SettingsData(String appName) {
		this(BrinotorApplication.getAppContext(), appName);
	}

	private SettingsData(Context context, String appName) {
		mPreferences = context.getSharedPreferences("BRINOTOR_SETTINGS_" + appName, Context.MODE_PRIVATE);
		distanceUnits = mPreferences.getInt("DISTANCE_UNITS", distanceUnits);
		fuelUnits = mPreferences.getInt("FUEL_UNITS", fuelUnits);
		cruisingSpeed = mPreferences.getInt("CRUISING_SPEED", cruisingSpeed);
		cruisingSpeedDecimal = mPreferences.getInt("CRUISING_SPEED_DECIMAL", cruisingSpeedDecimal);
		fuelConsumption = mPreferences.getInt("FUEL_CONSUMPTION", fuelConsumption);
		fuelConsumptionDecimal = mPreferences.getInt("FUEL_CONSUMPTION_DECIMAL", fuelConsumptionDecimal);
		depthUnits = mPreferences.getInt("DEPTH_UNITS", depthUnits);
		safetyDepth = mPreferences.getInt("SAFETY_DEPTH", safetyDepth);
		searchLastTab = mPreferences.getInt("SEARCH_LAST_TAB", searchLastTab);
		windForecast = mPreferences.getBoolean("WIND_FORECAST", windForecast);
		googleMaps = mPreferences.getBoolean("GOOGLE_MAPS", googleMaps);
		googleMapsOverlay = mPreferences.getInt("GOOGLE_MAPS_OVERLAY", googleMapsOverlay);
		try {
			selectedMap = MapType.valueOf(mPreferences.getString("SELECTED_MAP", selectedMap.name()));
			mapOverlayV2 = MapOptionsWorker.MapOverlay.valueOf(mPreferences.getString("MAP_OVERLAY_V2", mapOverlayV2.name()));
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "unknown map or overlay saved: " + e.getMessage());
		}
		MapOptionsWorker.keepTrialInForce(this);
	}

	public void doSave() {
		mPreferences.edit()
				.putInt("DISTANCE_UNITS", distanceUnits)
				.putInt("FUEL_UNITS", fuelUnits)
				.putInt("CRUISING_SPEED", cruisingSpeed)
				.putInt("CRUISING_SPEED_DECIMAL", cruisingSpeedDecimal)
				.putInt("FUEL_CONSUMPTION", fuelConsumption)
				.putInt("FUEL_CONSUMPTION_DECIMAL", fuelConsumptionDecimal)
				.putInt("DEPTH_UNITS", depthUnits)
				.putInt("SAFETY_DEPTH", safetyDepth)
				.putInt("SEARCH_LAST_TAB", searchLastTab)
				.putBoolean("WIND_FORECAST", windForecast)
				.putBoolean("GOOGLE_MAPS", googleMaps)
				.putInt("GOOGLE_MAPS_OVERLAY", googleMapsOverlay)
				.putString("SELECTED_MAP", selectedMap.name())
				.putString("MAP_OVERLAY_V2", mapOverlayV2.name())
				.commit();
	}

	/**
	 * The label of the distance unit.
	 */
	public String getDistanceUnits() {
		return Utils.getDistanceLabel(distanceUnits, 0);
	}

	/**
	 * The label of the speed unit that goes with the distance unit.
	 */
	public String getSpeedUnits() {
		switch (distanceUnits) {
		case 1:
			return "km/h";
		case 3:
			return "mph";
		default:
			return "kn";
		}
	}
}
