package it.brinotor.myinfo.skiweather;

import java.io.Serializable;

/**
 * One day of a resort's weather in the snow report: the date (yyyy-MM-dd), the sky, the minimum
 * and maximum temperature (°C) and the snowfall (cm).
 */
public class SkiWeatherObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public String date;
	public String sky;
	public int minTemp;
	public int maxTemp;
	public int snowfall;

	public SkiWeatherObject(String date, String sky, int minTemp, int maxTemp, int snowfall) {
		this.date = date;
		this.sky = sky;
		this.minTemp = minTemp;
		this.maxTemp = maxTemp;
		this.snowfall = snowfall;
	}
}
