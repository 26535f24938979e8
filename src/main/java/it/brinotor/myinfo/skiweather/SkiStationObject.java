package it.brinotor.myinfo.skiweather;

import java.io.Serializable;

/**
 * A snow measuring station of a resort in the snow report: its name, altitude (m), snow depth and
 * fresh snow (cm).
 */
public class SkiStationObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public int altitude;
	public int snowDepth;
	public int freshSnow;

	public SkiStationObject(String name, int altitude, int snowDepth, int freshSnow) {
		this.name = name;
		this.altitude = altitude;
		this.snowDepth = snowDepth;
		this.freshSnow = freshSnow;
	}
}
