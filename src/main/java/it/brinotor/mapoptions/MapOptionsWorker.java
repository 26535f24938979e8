package it.brinotor.mapoptions;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.CommonBase;
import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.backup.BackedupCounter;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

/**
 * The map options screen, shared by MapOptionsActivity and GoogleMapsMapOptionsActivity: the map
 * (built by CommonBase) under a panel that chooses the overlay (none, OpenStreetMap, Bing, Google)
 * and offers the advanced map options: a 5-day trial, the map options product, Brinotor Plus.
 * Overlays other than NONE need the trial running or one of those products; when neither holds
 * any more the overlay goes back to NONE. The choice is saved in SettingsData.mapOverlayV2 and the
 * map under the panel shows it at once (Google by moving to the Google variant of the screen).
 */
public class MapOptionsWorker {

	/** Overlay under the chart. The code is what the map views take (enableOSMView, setGoogleOverlay). */
	public enum MapOverlay {
		NONE(0), GOOGLE(1), BING(5), OSM(6);

		private final int mCode;

		MapOverlay(int code) {
			mCode = code;
		}

		public int getOverlayCode() {
			return mCode;
		}
	}

	private static final String TAG = "MAPOPTIONSWORKER";
	private static final int TRIAL_DAYS = 5;
	/** googleMapsOverlay value that means "no Google overlay" (see ApplicationHelper). */
	private static final int NO_GOOGLE_OVERLAY = 2;

	private static final int[] RADIO_IDS = { R.id.mapOptionsNone, R.id.mapOptionsOsm, R.id.mapOptionsBing, R.id.mapOptionsGoogle };
	private static final MapOverlay[] RADIO_OVERLAYS = { MapOverlay.NONE, MapOverlay.OSM, MapOverlay.BING, MapOverlay.GOOGLE };

	private final CommonBase mBase;
	private final Activity mActivity;
	private SettingsData mSettings;
	private RadioGroup mOverlayGroup;

	/** Built in the activity constructor: no context services here. */
	public MapOptionsWorker(CommonBase base, Activity activity) {
		mBase = base;
		mActivity = activity;
	}

	public int getLayoutID() {
		return R.layout.mapoptions;
	}

	/** Before the map is built: the settings, an overlay that is no longer allowed dropped as they are read. */
	public void onPreCreate() {
		mSettings = SettingsData.getInstance(mActivity);
	}

	public void onCreate(Bundle savedInstanceState) {
		// The Google variant finishes at once when the Google map cannot be built.
		if (mActivity.isFinishing()) return;
		mBase.getMainView().disableMainUIComponents();
		mOverlayGroup = (RadioGroup) mActivity.findViewById(R.id.mapOptionsOverlayGroup);
		mOverlayGroup.check(RADIO_IDS[indexOf(mSettings.mapOverlayV2)]);
		mOverlayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < RADIO_IDS.length; i++) {
					if (RADIO_IDS[i] == checkedId) selectOverlay(RADIO_OVERLAYS[i]);
				}
			}
		});
		updateViews();
		applyOverlay();
	}

	public void saveInstanceState(Bundle outState) {
		mBase.onSaveInstanceState(outState);
	}

	/** Back from a purchase or after days have passed: the panel and the overlay follow. */
	public void onResume() {
		if (mOverlayGroup == null) return;
		if (keepTrialInForce(mSettings)) {
			mOverlayGroup.check(RADIO_IDS[indexOf(mSettings.mapOverlayV2)]);
			applyOverlay();
		}
		updateViews();
	}

	public void onPause() {
		mSettings.doSave();
	}

	public void onDestroy() {
		if (mOverlayGroup != null) mOverlayGroup.setOnCheckedChangeListener(null);
	}

	/** Leaves the screen; save keeps the choices in the settings first. */
	public void finish(boolean save) {
		if (save) mSettings.doSave();
		mActivity.finish();
	}

	/**
	 * Starts the 5-day trial of the advanced map options (once per device), from the network time
	 * that the trial counter counts its days to (asked off the UI thread).
	 */
	public void onTryAdvancedMapOptionsClick(View v) {
		new AsyncTask<Void, Void, Long>() {
			@Override
			protected Long doInBackground(Void... params) {
				return BackedupCountersManager.getCurrentNetworkTime();
			}

			@Override
			protected void onPostExecute(Long now) {
				BackedupCountersManager counters = BackedupCountersManager.getInstance();
				BackedupCounter counter = counters.getBackupedTrialCounter(BackedupCounter.BACKUP_COUNTER_TYPE.ADVANCED_MAP_OPTIONS);
				if (!counter.ismEnabled()) {
					counters.backupTrialCounter(BackedupCounter.BACKUP_COUNTER_TYPE.ADVANCED_MAP_OPTIONS, now, now, true, 0);
					FlurryAgent.logEvent("Map Options - Trial started");
				}
				updateViews();
			}
		}.execute();
	}

	/** The map options product page. */
	public void onGetUnlimitedMapOptionsClick(View v) {
		FlurryAgent.logEvent("Map Options - Get unlimited pressed");
		Intent intent = new Intent(mActivity, ProductDetailsActivity.class);
		intent.putExtra("TYPE", "UPGRADE");
		intent.putExtra("STORE_ID", InAppProductsManager.getMapOptionStoreID());
		mActivity.startActivityForResult(intent, 1020);
	}

	/** The page of the one purchasable product of that type, or the list when there are more. */
	public void openNavPlusProductDetails(String productExtension) {
		InAppProductsManager iapManager = InAppProductsManager.getInstance();
		int count = iapManager.getPurchasableProductsCountForType(productExtension);
		Log.i(TAG, "purchasable " + productExtension + ": " + count);
		if (count == 1) {
			InAppBillingProduct product = iapManager.getFirstUsefulProductForType(iapManager.getAllNavProductsVector(), productExtension, true);
			Intent intent = new Intent(mActivity, ProductDetailsActivity.class);
			intent.putExtra("TYPE", product.getmInApp_Product_Type());
			intent.putExtra("STORE_ID", product.getmStore_ID());
			mActivity.startActivityForResult(intent, 1020);
		} else if (count > 1) {
			Intent intent = new Intent(mActivity, SeeAllListActivity.class);
			intent.putExtra("TYPE", "CHART");
			intent.putExtra("LINE", 0);
			intent.putExtra("PRODUCT_TYPE", productExtension);
			mActivity.startActivityForResult(intent, 1000);
		}
	}

	private static int indexOf(MapOverlay overlay) {
		for (int i = 0; i < RADIO_OVERLAYS.length; i++) {
			if (RADIO_OVERLAYS[i] == overlay) return i;
		}
		return 0;
	}

	private void selectOverlay(MapOverlay overlay) {
		if (overlay == mSettings.mapOverlayV2) return;
		FlurryAgent.logEvent("Map Options - " + overlay.name() + " selected");
		mSettings.mapOverlayV2 = overlay;
		mSettings.googleMaps = (overlay == MapOverlay.GOOGLE);
		mSettings.googleMapsOverlay = (overlay == MapOverlay.GOOGLE) ? overlay.getOverlayCode() : NO_GOOGLE_OVERLAY;
		mSettings.doSave();
		applyOverlay();
	}

	/**
	 * Shows the chosen overlay on the map below (none in S57 mode). Google and the others live in
	 * different activities: on a mismatch this screen is replaced by the other variant, which
	 * passes its result on to the same caller.
	 */
	private void applyOverlay() {
		MapOverlay overlay = mSettings.mapOverlayV2;
		boolean s57 = mSettings.selectedMap.isS57Mode();
		boolean wantGoogle = overlay == MapOverlay.GOOGLE && !s57;
		if (wantGoogle != (mActivity instanceof GoogleMapsMainActivity)) {
			Intent next = new Intent(mActivity, wantGoogle ? GoogleMapsMapOptionsActivity.class : MapOptionsActivity.class);
			next.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			mActivity.startActivity(next);
			mActivity.finish();
		} else if (!wantGoogle) {
			if (overlay != MapOverlay.NONE && !s57) {
				mBase.enableOSM(overlay.getOverlayCode());
			} else {
				mBase.disableOSM();
			}
		}
	}

	private static boolean isProductBought() {
		InAppProductsManager iap = InAppProductsManager.getInstance();
		return iap != null && (iap.isProductPurchased(InAppProductsManager.getMapOptionStoreID())
				|| iap.isAtLeastOneProductPurchasedForType("npl2"));
	}

	private static boolean isTrialRunning() {
		BackedupCountersManager counters = BackedupCountersManager.getInstance();
		return counters != null && counters.isTrialEnabledForFeature(BackedupCounter.BACKUP_COUNTER_TYPE.ADVANCED_MAP_OPTIONS);
	}

	/**
	 * Sets the overlay back to NONE when the advanced options are no longer allowed; true if it did.
	 * SettingsData runs it as it hands out the settings, so no map shows the overlay after the trial;
	 * not before the products' list has come, so that a buyer's overlay is not lost at a start.
	 */
	public static boolean keepTrialInForce(SettingsData settings) {
		InAppProductsManager iap = InAppProductsManager.getInstance();
		if (iap == null || iap.getAllNavProductsVector().isEmpty())
			return false;
		if (settings.mapOverlayV2 != MapOverlay.NONE && !isProductBought() && !isTrialRunning()) {
			Log.i(TAG, "advanced map options not allowed: overlay set to NONE");
			settings.mapOverlayV2 = MapOverlay.NONE;
			settings.googleMaps = false;
			settings.googleMapsOverlay = NO_GOOGLE_OVERLAY;
			settings.doSave();
			return true;
		}
		return false;
	}

	/** Overlay choices open only with the advanced options; try / buy buttons as the state asks. */
	private void updateViews() {
		boolean bought = isProductBought();
		boolean running = isTrialRunning();
		BackedupCountersManager counters = BackedupCountersManager.getInstance();
		BackedupCounter counter = counters == null ? null
				: counters.getBackupedTrialCounter(BackedupCounter.BACKUP_COUNTER_TYPE.ADVANCED_MAP_OPTIONS);
		boolean tried = counter != null && counter.ismEnabled();

		for (int i = 1; i < RADIO_IDS.length; i++) {
			((RadioButton) mActivity.findViewById(RADIO_IDS[i])).setEnabled(bought || running);
		}
		TextView state = (TextView) mActivity.findViewById(R.id.mapOptionsTrialText);
		if (bought) {
			state.setText(R.string.mapoptions_unlocked);
		} else if (running) {
			state.setText(mActivity.getString(R.string.mapoptions_trial_days_left, TRIAL_DAYS - counter.getmCounter()));
		} else if (tried) {
			state.setText(R.string.mapoptions_trial_ended);
		} else {
			state.setText(R.string.mapoptions_locked);
		}
		mActivity.findViewById(R.id.mapOptionsTryButton).setVisibility(bought || tried ? View.GONE : View.VISIBLE);
		mActivity.findViewById(R.id.mapOptionsUnlimitedButton).setVisibility(bought ? View.GONE : View.VISIBLE);
	}
}
