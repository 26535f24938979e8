package it.brinotor.weather;

/**
 * State of the wind forecast bar shown over the map. While the bar is open (MODE_OPEN) the touches
 * belong to the bar and the map ignores them.
 */
public class WindBarController {

	public static final int MODE_CLOSED = 0;
	public static final int MODE_OPEN = 1;

	private int mMode = MODE_CLOSED;

	public int getMode() {
		return mMode;
	}
}
