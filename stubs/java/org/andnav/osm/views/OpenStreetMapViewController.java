/*
 * Stand-in for the old osmdroid (org.andnav.osm, a customised fork, not served): moves and zooms
 * its OpenStreetMapView. Only the members the app uses.
 */
package org.andnav.osm.views;

import org.andnav.osm.util.GeoPoint;

public class OpenStreetMapViewController {

	private final OpenStreetMapView mView;

	OpenStreetMapViewController(OpenStreetMapView view) {
		mView = view;
	}

	public void setCenter(GeoPoint point) {
		mView.setMapCenter(point);
	}

	/**
	 * The level is kept within the renderer's zoom range; returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		return mView.setZoomLevel(zoomLevel);
	}
}
