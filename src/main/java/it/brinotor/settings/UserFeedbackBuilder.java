package it.brinotor.settings;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;

import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;

import java.util.Vector;

/**
 * The feedback mail of the menu's "Submit Feedback": a send intent to the app's support address
 * whose text ends with what support needs to know: app version, device, Android version, device
 * id, and the map the user was looking at (centre as latitude / longitude and mercator metres,
 * scale label).
 */
public class UserFeedbackBuilder {

	private static final String FEEDBACK_ADDRESS = "mobile@vendor.example";
	private static final String APP_NAME = "Marine: Europe";

	private final String mAppVersion;
	private final Point mScreenCenter;
	private final String mScaleText;
	private final String mDeviceId;

	/**
	 * screenCenter in mercator metres; scaleText the map's scale label (may be null).
	 */
	public UserFeedbackBuilder(String appVersion, Point screenCenter, String scaleText, String deviceId) {
		mAppVersion = appVersion;
		mScreenCenter = screenCenter;
		mScaleText = scaleText;
		mDeviceId = deviceId;
	}

	public Intent buildIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { FEEDBACK_ADDRESS });
		intent.putExtra(Intent.EXTRA_SUBJECT, APP_NAME + " feedback (" + mAppVersion + ")");
		intent.putExtra(Intent.EXTRA_TEXT, buildBody());
		return intent;
	}

	private String buildBody() {
		Location center = NavManager.mMtoLatLong(mScreenCenter);
		Vector<String> latLong = Utils.LatLongRep(center);
		StringBuilder b = new StringBuilder("\n\n\n----\n");
		b.append("App: ").append(APP_NAME).append(' ').append(mAppVersion).append('\n');
		b.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		b.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		b.append("Device id: ").append(mDeviceId).append('\n');
		b.append("Map centre: ").append(latLong.get(0)).append(' ').append(latLong.get(1));
		b.append(" (").append(mScreenCenter.x).append(", ").append(mScreenCenter.y).append(")\n");
		if (mScaleText != null)
			b.append("Scale: ").append(mScaleText).append('\n');
		return b.toString();
	}
}
