package quadtree;

/**
 * WGS84 point in degrees. Callers read it as lon/lat, x/y and longitude/latitude, so all three
 * spellings are kept (x = longitude, y = latitude).
 */
public class GeoPoint {
    public final double lon, lat;
    public final double x, y;
    public final double longitude, latitude;

    public GeoPoint(double lon, double lat) {
        this.lon = this.x = this.longitude = lon;
        this.lat = this.y = this.latitude = lat;
    }

    public GeoPoint2 toMapPoint() {
        double r = GeoPoint2.EARTH_RADIUS;
        return new GeoPoint2(Math.toRadians(lon) * r,
                Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * r);
    }

    /**
     * Great-circle distance in metres (haversine).
     */
    public double distanceTo(GeoPoint other) {
        double dLat = Math.toRadians(other.lat - lat);
        double dLon = Math.toRadians(other.lon - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(other.lat))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * GeoPoint2.EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
