package it.brinotor.myinfo.skiweather;

import java.io.Serializable;

/**
 * A ski resort answered by the snow report server: its name and position. It travels in intents
 * ("skiinfo"), hence Serializable.
 */
public class NaviItemAppSkiResort implements Serializable {

	private static final long serialVersionUID = 1L;

	public String itemName;
	public double currentLatitude;
	public double currentLongitude;

	public NaviItemAppSkiResort(String name, double latitude, double longitude) {
		itemName = name;
		currentLatitude = latitude;
		currentLongitude = longitude;
	}
}
