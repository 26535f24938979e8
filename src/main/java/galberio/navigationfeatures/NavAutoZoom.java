package galberio.navigationfeatures;

import android.graphics.Point;

import galberio.NavGeoPoint;

/**
 * Finds the zoom that shows two points of the map (e.g. the GPS position and the next waypoint)
 * inside an area of the screen. The zoom is in metres per screen pixel.
 */
public class NavAutoZoom {

    private int mWidth;
    private int mHeight;
    private double mZoomScale;

    /**
     * The free area of the screen, in pixels, that the two points must fit in.
     */
    public void setAutoZoomBounds(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * p1 and p2 are the points in mercator metres, s1 and s2 where they are on the screen now. The
     * screen positions give the directions of the screen axes (the map may be rotated): the
     * distance between the points is split along them, and the zoom is the one at which both parts
     * fit the bounds. Without a usable screen distance the mercator axes are used. Two equal points
     * give 0 (nothing to fit).
     */
    public void findBestZoomScaleWithPoints(NavGeoPoint p1, Point s1, NavGeoPoint p2, Point s2) {
        double dx = p2.getX() - p1.getX();
        double dy = p2.getY() - p1.getY();
        double metres = Math.sqrt(dx * dx + dy * dy);
        double extentX = Math.abs(dx);
        double extentY = Math.abs(dy);
        if (s1 != null && s2 != null) {
            double sdx = s2.x - s1.x;
            double sdy = s2.y - s1.y;
            double pixels = Math.sqrt(sdx * sdx + sdy * sdy);
            if (pixels > 0) {
                extentX = Math.abs(sdx) * metres / pixels;
                extentY = Math.abs(sdy) * metres / pixels;
            }
        }
        if (mWidth <= 0 || mHeight <= 0) {
            mZoomScale = 0;
            return;
        }
        mZoomScale = Math.max(extentX / mWidth, extentY / mHeight);
    }

    public double getZoomScale() {
        return mZoomScale;
    }
}
