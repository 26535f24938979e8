package galberio.navtrack;

/**
 * A recorded point of a track: position in mercator metres, altitude and the time of the fix (ms).
 * afterPause marks the first point recorded after a pause, so the way to it is not a sailed line.
 */
public class TrackPoint extends Point3D {

    private long time;
    private boolean afterPause;

    public TrackPoint(int x, int y, int z, long time) {
        super(x, y, z);
        this.time = time;
    }

    void set(TrackPoint p) {
        x = p.x;
        y = p.y;
        z = p.z;
        time = p.time;
        afterPause = p.afterPause;
    }

    void setAfterPause(boolean afterPause) {
        this.afterPause = afterPause;
    }

    public long getTime() {
        return time;
    }

    public boolean isAfterPause() {
        return afterPause;
    }
}
