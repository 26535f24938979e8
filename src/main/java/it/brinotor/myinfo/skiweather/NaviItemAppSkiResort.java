package it.brinotor.myinfo.skiweather;

import java.io.Serializable;
import java.util.Vector;

/**
 * A ski resort answered by the snow report server: its name, position and snow report (its snow
 * stations and the weather of the next days). It travels in intents ("skiinfo"), hence
 * Serializable.
 */
public class NaviItemAppSkiResort implements Serializable {

	private static final long serialVersionUID = 1L;

	public String itemName;
	public double currentLatitude;
	public double currentLongitude;
	public Vector<SkiStationObject> skiStations = new Vector<SkiStationObject>();
	public Vector<SkiWeatherObject> weather = new Vector<SkiWeatherObject>();

	public NaviItemAppSkiResort(String name, double latitude, double longitude) {
		itemName = name;
		currentLatitude = latitude;
		currentLongitude = longitude;
	}
}
