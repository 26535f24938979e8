package galberio.navtrack;

import java.util.Vector;

/**
 * A GPS track: its segments of points in recording order. A new segment starts after each pause;
 * its first point is marked afterPause.
 */
public class Track {

    private final Vector<TrackSegment> segments = new Vector<TrackSegment>();

    /**
     * Appends a point, to a new segment when newSegment is set (or when there is none yet).
     */
    public synchronized void insertPoint(TrackPoint point, boolean newSegment) {
        if (newSegment || segments.isEmpty()) {
            point.setAfterPause(!segments.isEmpty());
            segments.add(new TrackSegment());
        }
        segments.lastElement().points.add(point);
    }

    /**
     * The points of each segment, in recording order (new lists, the points themselves).
     */
    public synchronized Vector<Vector<TrackPoint>> getSegments() {
        Vector<Vector<TrackPoint>> out = new Vector<Vector<TrackPoint>>();
        for (TrackSegment s : segments)
            out.add(new Vector<TrackPoint>(s.points));
        return out;
    }

    public synchronized int getPointCount() {
        int count = 0;
        for (TrackSegment s : segments)
            count += s.points.size();
        return count;
    }

    /**
     * Copies the first and the last point of the track into first and last; they are left as they
     * are for an empty track.
     */
    public synchronized void getFirstAndLast(TrackPoint first, TrackPoint last) {
        if (getPointCount() == 0)
            return;
        for (TrackSegment s : segments) {
            if (!s.points.isEmpty()) {
                first.set(s.points.firstElement());
                break;
            }
        }
        for (int i = segments.size() - 1; i >= 0; i--) {
            Vector<TrackPoint> points = segments.get(i).points;
            if (!points.isEmpty()) {
                last.set(points.lastElement());
                break;
            }
        }
    }

    /**
     * Adds to out, for each segment, the runs of its points that lie inside the rectangle
     * lowerLeft-upperRight (mercator metres). A point closer than minDistance metres (on both
     * axes) to the last one kept is skipped, except the last of a run and a point after a pause. A segment's first run also
     * starts with the previous segment's last point when both are inside, so the way across the
     * pause can be drawn (its second point is afterPause).
     */
    public synchronized void getPointsInsideRect(Point3D lowerLeft, Point3D upperRight, long minDistance,
            Vector<Vector<Vector<Point3D>>> out) {
        TrackPoint previous = null;
        for (TrackSegment s : segments) {
            Vector<Vector<Point3D>> runs = new Vector<Vector<Point3D>>();
            Vector<Point3D> run = null;
            if (previous != null && inside(previous, lowerLeft, upperRight) && !s.points.isEmpty()
                    && inside(s.points.firstElement(), lowerLeft, upperRight)) {
                run = new Vector<Point3D>();
                run.add(previous);
            }
            int size = s.points.size();
            for (int i = 0; i < size; i++) {
                TrackPoint p = s.points.get(i);
                if (!inside(p, lowerLeft, upperRight)) {
                    if (run != null)
                        runs.add(run);
                    run = null;
                    continue;
                }
                if (run == null)
                    run = new Vector<Point3D>();
                boolean lastOfRun = i == size - 1 || !inside(s.points.get(i + 1), lowerLeft, upperRight);
                if (run.isEmpty() || lastOfRun || p.isAfterPause() || far(run.lastElement(), p, minDistance))
                    run.add(p);
            }
            if (run != null)
                runs.add(run);
            out.add(runs);
            if (size > 0)
                previous = s.points.lastElement();
        }
    }

    private static boolean inside(Point3D p, Point3D lowerLeft, Point3D upperRight) {
        return p.x >= lowerLeft.x && p.x <= upperRight.x && p.y >= lowerLeft.y && p.y <= upperRight.y;
    }

    private static boolean far(Point3D a, Point3D b, long minDistance) {
        return Math.abs(a.x - b.x) >= minDistance || Math.abs(a.y - b.y) >= minDistance;
    }
}
