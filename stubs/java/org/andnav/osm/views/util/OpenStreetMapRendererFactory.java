/*
 * Stand-in for the old osmdroid (org.andnav.osm, a customised fork, not served): the tile sources
 * the app selects. BRINOTOR is the app's OpenStreetMap source, the second constant the Bing aerial one.
 * No tiles are fetched by the stand-in.
 */
package org.andnav.osm.views.util;

public class OpenStreetMapRendererFactory {

	public static final IOpenStreetMapRendererInfo BRINOTOR = new Renderer("Brinotor OpenStreetMap", 0, 18, 256);
	public static final IOpenStreetMapRendererInfo NAVIONICSBING = new Renderer("Bing aerial", 1, 19, 256);

	private static class Renderer implements IOpenStreetMapRendererInfo {
		private final String mName;
		private final int mZoomMin, mZoomMax, mTileSize;

		Renderer(String name, int zoomMin, int zoomMax, int tileSize) {
			mName = name;
			mZoomMin = zoomMin;
			mZoomMax = zoomMax;
			mTileSize = tileSize;
		}

		public String name() {
			return mName;
		}

		public int zoomMinLevel() {
			return mZoomMin;
		}

		public int zoomMaxLevel() {
			return mZoomMax;
		}

		public int maptileSizePx() {
			return mTileSize;
		}
	}
}
