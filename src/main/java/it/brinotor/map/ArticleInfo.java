package it.brinotor.map;

import java.io.Serializable;

/**
 * A news-stand article placed on the map: its store id and name, its position in degrees and in
 * mercator metres.
 */
public class ArticleInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public double lat;
	public double lng;
	public int x;
	public int y;

	/**
	 * @return true when the article lies within minDistance metres of (px, py)
	 */
	public boolean isNear(int px, int py, int minDistance) {
		double dx = x - px;
		double dy = y - py;
		return dx * dx + dy * dy <= (double) minDistance * minDistance;
	}
}
