/*
 * Stand-in for the old osmdroid (org.andnav.osm, a customised fork, not served): what a tile
 * source is. The stand-in fetches no tiles; a source gives its name, zoom range and tile size.
 */
package org.andnav.osm.views.util;

public interface IOpenStreetMapRendererInfo {

	String name();

	int zoomMinLevel();

	int zoomMaxLevel();

	int maptileSizePx();
}
