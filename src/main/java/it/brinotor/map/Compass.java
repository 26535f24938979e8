package it.brinotor.map;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Heading of the device from the accelerometer and the magnetic field sensor. While a listener is
 * registered it gets the orientation values (azimuth, pitch, roll in radians) of each reading and
 * the map rotation in degrees: minus the heading, so that north on the map points to the real
 * north. A new rotation is reported only when it moved by at least one degree.
 */
public class Compass implements SensorEventListener {

	private static final String TAG = "COMPASS";

	/** weight of a new reading in the low-pass filter of the sensor vectors */
	private static final float FILTER = 0.2f;

	private final SensorManager mSensorManager;
	private CompassInterface mListener;

	private final float[] mGravity = new float[3];
	private final float[] mGeomagnetic = new float[3];
	private boolean mHasGravity, mHasGeomagnetic;
	private final float[] mRotation = new float[9];
	private final float[] mValues = new float[3];
	private float mLastAzimuth = Float.NaN;

	public interface CompassInterface {
		/** map rotation in degrees */
		void getAzimuth(float azimuth);

		/** azimuth, pitch and roll in radians, as SensorManager.getOrientation gives them */
		void getValues(float[] values);
	}

	public Compass(SensorManager sensorManager) {
		mSensorManager = sensorManager;
	}

	public boolean isRegistered() {
		return mListener != null;
	}

	public void registListener(CompassInterface listener) {
		mListener = listener;
		mHasGravity = false;
		mHasGeomagnetic = false;
		mLastAzimuth = Float.NaN;
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (accelerometer != null)
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		if (magnetic != null)
			mSensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
		Log.d(TAG, "registered, sensors: " + (accelerometer != null) + " " + (magnetic != null));
	}

	public void unregisterListner() {
		mSensorManager.unregisterListener(this);
		mListener = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mListener == null)
			return;
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			filter(event.values, mGravity, mHasGravity);
			mHasGravity = true;
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			filter(event.values, mGeomagnetic, mHasGeomagnetic);
			mHasGeomagnetic = true;
		}
		if (!mHasGravity || !mHasGeomagnetic)
			return;
		if (!SensorManager.getRotationMatrix(mRotation, null, mGravity, mGeomagnetic))
			return;
		SensorManager.getOrientation(mRotation, mValues);
		mListener.getValues(mValues);
		float azimuth = -(float) Math.toDegrees(mValues[0]);
		if (Float.isNaN(mLastAzimuth) || angleDiff(azimuth, mLastAzimuth) >= 1) {
			mLastAzimuth = azimuth;
			mListener.getAzimuth(azimuth);
		}
	}

	private static void filter(float[] in, float[] out, boolean started) {
		for (int i = 0; i < 3; i++)
			out[i] = started ? out[i] + FILTER * (in[i] - out[i]) : in[i];
	}

	private static float angleDiff(float a, float b) {
		float d = Math.abs(a - b) % 360;
		return d > 180 ? 360 - d : d;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
