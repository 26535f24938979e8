package it.brinotor.myinfo.skiweather;

import java.io.Serializable;

/**
 * Weather of a resort in a snow report. MyInfoDescriptor only names the type; its content comes
 * with the snow report screens.
 */
public class SkiWeatherObject implements Serializable {

	private static final long serialVersionUID = 1L;
}
