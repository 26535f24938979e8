package galberio.navtrack;

import java.util.Vector;

/**
 * A part of a track recorded without pauses.
 */
public class TrackSegment {

    final Vector<TrackPoint> points = new Vector<TrackPoint>();
}
