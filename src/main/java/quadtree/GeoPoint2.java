package quadtree;

/**
 * Projected map point: spherical mercator, metres from the origin (x east, y north).
 */
public class GeoPoint2 {
    static final double EARTH_RADIUS = 6378137.0;
    static final double HALF_WORLD = 2.0037508342789244E07;

    public double x;
    public double y;

    public GeoPoint2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Ground metres per mercator metre at this point's latitude (cos of the latitude).
     */
    public double getScaleFactor() {
        // For a mercator northing y, 1 / cosh(y / R) equals the cosine of the latitude; y = 0
        // gives 1 on the equator.
        return 1.0 / Math.cosh(y / EARTH_RADIUS);
    }

    /**
     * Mercator point of a fractional tile position; tile rows grow southwards from the top edge.
     */
    public static GeoPoint2 fromTile(double tx, double ty, int z) {
        // Tile (0, 0) maps to (-HALF_WORLD, HALF_WORLD), the north-west corner. At z = 0, tile (1,
        // 1) maps to the south-east corner. z must be 0 to 31, the size of tileScale.
        return new GeoPoint2(tx / Constants.tileScale[z] - HALF_WORLD,
                HALF_WORLD - ty / Constants.tileScale[z]);
    }

    public GeoPoint toGeoPoint() {
        double lon = Math.toDegrees(x / EARTH_RADIUS);
        // Inverse of GeoPoint.toMapPoint.
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
        return new GeoPoint(lon, lat);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoPoint2)) {
            return false;
        }
        GeoPoint2 p = (GeoPoint2) o;
        return p.x == x && p.y == y;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(x).hashCode() * 31 + Double.valueOf(y).hashCode();
    }
}
