package it.brinotor.common;

import java.util.Locale;

/**
 * A latitude and longitude in degrees. toString gives them as degrees and decimal minutes,
 * latitude first, separated by one space: "45°30.000'N 12°15.000'E".
 */
public class NavLatLon {

	private final double latitude;
	private final double longitude;

	public NavLatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return format(latitude, latitude < 0 ? 'S' : 'N') + " " + format(longitude, longitude < 0 ? 'W' : 'E');
	}

	/**
	 * Degrees and decimal minutes of an angle, with its hemisphere letter.
	 */
	static String format(double degrees, char hemisphere) {
		// rounded to thousandths of a minute first, so 59.9999' carries into the degree
		long thousandths = Math.round(Math.abs(degrees) * 60000);
		return String.format(Locale.US, "%d°%06.3f'%c", thousandths / 60000, (thousandths % 60000) / 1000.0, hemisphere);
	}
}
