package it.brinotor.myinfo.skiweather;

import java.util.Vector;

/**
 * Answers of GetWeatherInfoThread, called on that thread.
 */
public interface WeatherListener {
	/** One resort (a request for a single resort). */
	void onResultRetrieved(NaviItemAppSkiResort result);
	/** The resorts near the requested point (possibly none). */
	void onResultsRetrieved(Vector<NaviItemAppSkiResort> results);
	/** The server could not be reached. */
	void onException(String message);
	/** The server answered with an error or with data that cannot be read. */
	void onError(String error);
}
