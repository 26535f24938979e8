package it.brinotor.myinfo.skiweather;

/**
 * One request for the ski resorts near a point, queued on GetWeatherInfoThread.
 */
public class WeatherRequests {

	private double mLatitude;
	private double mLongitude;
	private WeatherListener mListener;

	public WeatherRequests() {
	}

	public void setCoord(double lat, double lon, WeatherListener listener) {
		mLatitude = lat;
		mLongitude = lon;
		mListener = listener;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public WeatherListener getListener() {
		return mListener;
	}
}
