package it.brinotor.map;

import android.graphics.Point;

/**
 * One step of the route autozoom. NOverlayView.collectInfoForAutozoom fills the GPS and target
 * positions (mercator metres and screen pixels) and exit; NMainView adds the zoom factor and the
 * point p (mercator metres) to centre on.
 */
public class AutoZoomInfo {

	public float zoom;
	public boolean exit;
	public Point p;
	public Point gpsMM;
	public Point targetMM;
	public Point gpsScreen;
	public Point targetScreen;

	public AutoZoomInfo() {
	}
}
