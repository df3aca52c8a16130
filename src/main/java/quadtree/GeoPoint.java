/*
 * Geographic point in degrees, projected by toMapPoint to spherical mercator metres and measured
 * by distanceTo on a sphere of the equatorial radius.
 */
package quadtree;

/**
 * WGS84 point in degrees.
 */
public class GeoPoint {
    public final double longitude, latitude;

    public GeoPoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public GeoPoint2 toMapPoint() {
        double r = GeoPoint2.EARTH_RADIUS;
        // Longitude 180 gives about 20037508 metres, the HALF_WORLD edge; latitude 0 gives y 0,
        // and y grows to infinity at the poles.
        return new GeoPoint2(Math.toRadians(longitude) * r,
                Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) * r);
    }

    /**
     * Great-circle distance in metres (haversine).
     */
    public double distanceTo(GeoPoint other) {
        double dLat = Math.toRadians(other.latitude - latitude);
        double dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The min keeps rounding from handing asin a value above 1, which would yield NaN.
        return 2 * GeoPoint2.EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
