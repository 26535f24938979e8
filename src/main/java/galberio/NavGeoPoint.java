package galberio;

/**
 * A point of the map in mercator metres, as the engine's modules take it (route points, area
 * corners, autozoom points).
 */
public class NavGeoPoint {

    private float x;
    private float y;

    public NavGeoPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setCoords(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "NavGeoPoint(" + x + ", " + y + ")";
    }
}
