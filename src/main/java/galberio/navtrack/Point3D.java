package galberio.navtrack;

/**
 * A track point in mercator metres, with its altitude.
 */
public class Point3D {

    protected int x;
    protected int y;
    protected int z;

    public Point3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
