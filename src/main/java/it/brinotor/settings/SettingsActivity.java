/*
 * Edits the user's settings. onCreate maps SettingsData's numeric units to radio buttons and fills
 * the text fields, and readUnits maps the buttons back (distance 1 km, 2 nm, 3 mi; fuel 1 litres,
 * 2 gallons; depth 1 metres, 2 feet, 3 fathoms). onPause copies the units and numbers into the
 * shared SettingsData and saves it, so the edits are kept whenever the screen is paused, whichever
 * way it is left. The two check boxes instead write SharedPreferences as soon as they change. The
 * download button either opens the chart list, whose answer onActivityResult passes to the caller,
 * or returns result 15.
 */
package it.brinotor.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountRequests;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.io.File;
import java.io.IOException;

/**
 * The user's settings: distance units (and with them the speed units), cruising speed, fuel units
 * and consumption, depth units and safety depth (SettingsData, saved when the screen goes away and
 * given to the engine by the map when it comes back), keep the screen on
 * (SCREEN_OFF) and show the community's edits on the map (UGC_ON, also switched in the engine),
 * written at once to the same preferences. The download entry makes the menu's choices with the same extras
 * ("SETTINGS_DOWNLOAD_ACTIVE", "s57available"): result 15 starts a map download; an empty single
 * app with nothing bought and no S57 charts opens the chart list instead.
 */
public class SettingsActivity extends TranslucentActivity implements View.OnClickListener {

	private static final String TAG = "SettingsActivity";
	/**
	 * The preferences file where both check boxes are stored.
	 */
	private static final String PREFS = "BRINOTOR_SETTINGS_Marine_Europe";

	private SettingsData mSettings;
	private SharedPreferences mPreferences;
	private RadioGroup mDistanceUnits;
	private RadioGroup mFuelUnits;
	private RadioGroup mDepthUnits;
	private EditText mSafetyDepth;
	private EditText mCruisingSpeed;
	private EditText mFuelConsumption;
	private TextView mSpeedUnit;
	private TextView mFuelUnit;
	/**
	 * True when the caller reports a map download running; the download button is then disabled.
	 */
	private boolean mDownloadActive;
	/**
	 * Set in onCreate when an empty single app has nothing bought and no S57 charts;
	 * onDownloadClick then opens the chart list instead of a download.
	 */
	private boolean mBuyChart;
	private AccountRequests mAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);

		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if (handler != null) {
			handler.setTitle(R.string.settings);
			handler.setLeftButton(R.string.map, this);
			handler.closeHandler();
		}

		mSettings = SettingsData.getInstance(this);
		mPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);

		mDistanceUnits = (RadioGroup) findViewById(R.id.settingsDistanceUnits);
		mFuelUnits = (RadioGroup) findViewById(R.id.settingsFuelUnits);
		mDepthUnits = (RadioGroup) findViewById(R.id.settingsDepthUnits);
		mSafetyDepth = (EditText) findViewById(R.id.settingsSafetyDepth);
		mCruisingSpeed = (EditText) findViewById(R.id.settingsCruisingSpeed);
		mFuelConsumption = (EditText) findViewById(R.id.settingsFuelConsumption);
		mSpeedUnit = (TextView) findViewById(R.id.settingsSpeedUnit);
		mFuelUnit = (TextView) findViewById(R.id.settingsFuelUnit);

		// Any stored value other than 1 or 3 shows nautical miles, and readUnits writes 2 back for
		// it; likewise an unknown fuel unit shows litres and an unknown depth unit metres.
		mDistanceUnits.check(mSettings.distanceUnits == 1 ? R.id.settingsUnitKm
				: mSettings.distanceUnits == 3 ? R.id.settingsUnitMi : R.id.settingsUnitNm);
		mFuelUnits.check(mSettings.fuelUnits == 2 ? R.id.settingsFuelGallons : R.id.settingsFuelLitres);
		mDepthUnits.check(mSettings.depthUnits == 2 ? R.id.settingsDepthFeet
				: mSettings.depthUnits == 3 ? R.id.settingsDepthFathoms : R.id.settingsDepthMetres);
		mSafetyDepth.setText(String.valueOf(mSettings.safetyDepth));
		// Speed and consumption are stored as a whole part and a tenths digit; cruisingSpeed 12
		// with decimal 5 shows "12.5".
		mCruisingSpeed.setText(mSettings.cruisingSpeed + "." + mSettings.cruisingSpeedDecimal);
		mFuelConsumption.setText(mSettings.fuelConsumption + "." + mSettings.fuelConsumptionDecimal);
		updateUnitLabels();
		// Distance and fuel changes go into SettingsData at once so that updateUnitLabels reads
		// the new units; depth has no listener and is read only in onPause.
		RadioGroup.OnCheckedChangeListener unitsListener = new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				readUnits();
				updateUnitLabels();
			}
		};
		mDistanceUnits.setOnCheckedChangeListener(unitsListener);
		mFuelUnits.setOnCheckedChangeListener(unitsListener);

		CheckBox screenOn = (CheckBox) findViewById(R.id.settingsScreenOn);
		// The check box's state is stored under "SCREEN_OFF" exactly as it is, unchecked by
		// default, and setRightScreenSaverStatus applies it at once.
		screenOn.setChecked(mPreferences.getBoolean("SCREEN_OFF", false));
		screenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPreferences.edit().putBoolean("SCREEN_OFF", isChecked).commit();
				BrinotorApplication.setRightScreenSaverStatus();
			}
		});
		CheckBox ugcOn = (CheckBox) findViewById(R.id.settingsUgcOn);
		// The community's edits are on by default when nothing is stored.
		ugcOn.setChecked(mPreferences.getBoolean("UGC_ON", true));
		ugcOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setUgc(mPreferences, isChecked);
			}
		});

		mAccount = new AccountRequests(this, TAG);
		findViewById(R.id.settingsAccountButton).setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		// Without extras both flags are false, as when no download runs.
		mDownloadActive = extras != null && extras.getBoolean("SETTINGS_DOWNLOAD_ACTIVE", false);
		boolean s57available = extras != null && extras.getBoolean("s57available", false);
		TextView download = (TextView) findViewById(R.id.settingsDownloadButton);
		download.setOnClickListener(this);
		if (mDownloadActive) {
			download.setText(R.string.menu_download_in_progress);
			download.setEnabled(false);
		} else if (ApplicationCommonCostants.isEmptySingleApp() && InAppProductsManager.getAllNavProductsPurchased().isEmpty()
				&& !s57available) {
			download.setText(R.string.download_button_buy_chart);
			mBuyChart = true;
		}
	}

	/**
	 * After purchases are restored: the community's edits come back on, as the chart selector
	 * turns them on for a bought chart, unless the selected map is the government (S57) one, which
	 * shows none.
	 */
	public static void resetUGCIfNeeded(SharedPreferences preferences) {
		// Turns the edits on only when they are off and the selected map is not in S57 mode;
		// otherwise nothing changes.
		if (!preferences.getBoolean("UGC_ON", true) && !SettingsData.getInstance(null).selectedMap.isS57Mode())
			setUgc(preferences, true);
	}

	/**
	 * Stores UGC_ON and switches the community's edits in the engine and the UGC downloads.
	 */
	private static void setUgc(SharedPreferences preferences, boolean on) {
		// The preference is committed before the engine and the downloads are switched, so all
		// three agree on the new state.
		preferences.edit().putBoolean("UGC_ON", on).commit();
		BrinotorApplication.getAppConfig().getNavManager().syncActivateUgc(on);
		UgcNetManager.activateUgcNetManager(on);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Read again because depth units have no listener, so a depth change is picked up only
		// here.
		readUnits();
		// whole and tenths each parse the field again; text that is not a number, or a negative
		// one, keeps the old value.
		mSettings.cruisingSpeed = whole(mCruisingSpeed, mSettings.cruisingSpeed);
		mSettings.cruisingSpeedDecimal = tenths(mCruisingSpeed, mSettings.cruisingSpeedDecimal);
		mSettings.fuelConsumption = whole(mFuelConsumption, mSettings.fuelConsumption);
		mSettings.fuelConsumptionDecimal = tenths(mFuelConsumption, mSettings.fuelConsumptionDecimal);
		// Safety depth is a whole number: "2.5" gives 25 tenths and Math.round(2.5f) = 3; "2.4"
		// gives 24 and 2. Invalid text leaves it unchanged.
		int depth = tenthsOf(mSafetyDepth);
		if (depth >= 0)
			mSettings.safetyDepth = Math.round(depth / 10f);
		mSettings.doSave();
		Log.d(TAG, "saved: units " + mSettings.distanceUnits + "/" + mSettings.fuelUnits + ", speed "
				+ mSettings.cruisingSpeed + "." + mSettings.cruisingSpeedDecimal + ", fuel " + mSettings.fuelConsumption
				+ "." + mSettings.fuelConsumptionDecimal + ", safety depth " + mSettings.safetyDepth + " (units "
				+ mSettings.depthUnits + ")");
	}

	@Override
	protected void onDestroy() {
		mAccount.stopRequestsThread();
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleLeftButton:
			// RESULT_OK only closes the screen; onPause still saves the edits.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.settingsDownloadButton:
			onDownloadClick();
			break;
		case R.id.settingsAccountButton:
			mAccount.showAccountDialog();
			break;
		}
	}

	/**
	 * The menu's forwarding: what the chart list answers goes to the caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked: any answer of the chart list, a cancel included, is passed
		// on and closes settings.
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode, data);
		finish();
	}

	private void onDownloadClick() {
		// The buy-chart case comes first, so the chart list opens even without a connection.
		if (mBuyChart) {
			Intent intent = new Intent(this, SeeAllListActivity.class);
			intent.putExtra("TYPE", "CHART");
			intent.putExtra("LINE", 0);
			intent.putExtra("UPPER_BUTTON", 1);
			startActivityForResult(intent, 1000);
		} else if (!ConnectionBroadcastReceiver.isConnectionEnabled(this)) {
			Toast.makeText(this, R.string.alert_connection_failed, Toast.LENGTH_LONG).show();
		} else if (BrinotorApplication.getNavBasemapsDownloader().isModuleBusy()) {
			Toast.makeText(this, R.string.basemap_progress_bar_text, Toast.LENGTH_LONG).show();
		} else if (!mDownloadActive) {
			FlurryAgent.logEvent("Settings - Download map selected");
			// The first-download marker file is created before the result; a failure is only
			// logged and the download is still requested.
			File firstDown = new File(ApplicationCommonPaths.firstDownPath);
			try {
				firstDown.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Can't create " + firstDown);
			}
			// Result 15 asks the caller to start the map download.
			setResult(15);
			finish();
		}
	}

	private void readUnits() {
		int distance = mDistanceUnits.getCheckedRadioButtonId();
		// Any button other than km or mi counts as nautical miles (2), matching the fallback in
		// onCreate.
		mSettings.distanceUnits = distance == R.id.settingsUnitKm ? 1 : distance == R.id.settingsUnitMi ? 3 : 2;
		mSettings.fuelUnits = mFuelUnits.getCheckedRadioButtonId() == R.id.settingsFuelGallons ? 2 : 1;
		int depth = mDepthUnits.getCheckedRadioButtonId();
		mSettings.depthUnits = depth == R.id.settingsDepthFeet ? 2 : depth == R.id.settingsDepthFathoms ? 3 : 1;
	}

	private void updateUnitLabels() {
		mSpeedUnit.setText(mSettings.getSpeedUnits());
		mFuelUnit.setText(mSettings.fuelUnits == 2 ? R.string.settings_gallons_per_hour : R.string.settings_litres_per_hour);
	}

	/**
	 * The value typed (e.g. "12.5" or "12,5") in tenths; -1 when it is not a number.
	 */
	private static int tenthsOf(EditText field) {
		try {
			float v = Float.parseFloat(field.getText().toString().trim().replace(',', '.'));
			// Negative values count as invalid. Examples: "12,5" becomes 12.5 and 125 tenths;
			// "12.46" rounds from 124.6 to 125.
			return v < 0 ? -1 : Math.round(v * 10);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static int whole(EditText field, int oldWhole) {
		int t = tenthsOf(field);
		// Example: 125 tenths give whole 12 and tenths 5; "0.96" rounds to 10 tenths, so whole 1
		// and tenths 0.
		return t < 0 ? oldWhole : t / 10;
	}

	private static int tenths(EditText field, int oldTenths) {
		int t = tenthsOf(field);
		return t < 0 ? oldTenths : t % 10;
	}
}
