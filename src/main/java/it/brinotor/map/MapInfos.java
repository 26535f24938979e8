package it.brinotor.map;

import android.graphics.Point;

import galberio.navtrack.Point3D;

/**
 * Extents and view state of the map: the corners in mercator metres, the size of the map bitmap
 * (mapSize) drawn over the screen side maxSide, the metres per map pixel and the map position of
 * the view's top-left corner (originX, originY, set by NOverlayView.recalculate).
 * Screen to map: x grows east, y grows south, one screen pixel is metersPerPixel * mapSize / maxSide.
 */
public class MapInfos {

	// equator length of the spherical mercator, in metres
	private static final double WORLD_SIZE = 2 * Math.PI * 6378137.0;

	public int west;
	public int south;
	public int east;
	public int north;

	public int mapSize;
	public int maxSide;
	public double metersPerPixel;

	public int originX;
	public int originY;

	public MapInfos() {
	}

	public int getWest() {
		return west;
	}

	public void setWest(int west) {
		this.west = west;
	}

	public int getSouth() {
		return south;
	}

	public void setSouth(int south) {
		this.south = south;
	}

	public int getEast() {
		return east;
	}

	public void setEast(int east) {
		this.east = east;
	}

	public int getNorth() {
		return north;
	}

	public void setNorth(int north) {
		this.north = north;
	}

	public int getCenterX() {
		return west + (east - west) / 2;
	}

	public int getCenterY() {
		return south + (north - south) / 2;
	}

	/**
	 * metres per pixel at which the whole world fills the map
	 */
	public double getMaxMpu() {
		return WORLD_SIZE / mapSize;
	}

	public boolean contains(Point mm) {
		return mm.x >= west && mm.x <= east && mm.y >= south && mm.y <= north;
	}

	// metres per screen pixel
	private double screenMpp() {
		return metersPerPixel * mapSize / maxSide;
	}

	public void xyToMM(Point xy, Point mm) {
		fxyToMM(xy.x, xy.y, mm);
	}

	public void fxyToMM(float x, float y, Point mm) {
		double k = screenMpp();
		mm.x = originX + (int) (x * k);
		mm.y = originY - (int) (y * k);
	}

	public void MMToXy(Point mm, Point xy) {
		double k = screenMpp();
		xy.x = (int) ((mm.x - originX) / k);
		xy.y = (int) ((originY - mm.y) / k);
	}

	public void MMToXy(Point3D mm, Point xy) {
		MMToXy(new Point(mm.getX(), mm.getY()), xy);
	}
}
