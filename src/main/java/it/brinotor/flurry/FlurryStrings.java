package it.brinotor.flurry;

/**
 * Names of the analytics events logged from more than one place, so that every caller sends the
 * same string.
 */
public class FlurryStrings {

	/** Download button of the single-app bar pressed on the first start (NMainView). */
	public static final String FLURRY_FIRST_DOWNLOAD_PRESSED = "First Download - Download button pressed";

	/** Quick info opened from the centre of the crosshair (SightOverlay). */
	public static final String FLURRY_CROSSHAIR_QUICKINFO = "CrossHair - Quick Info opened";
}
