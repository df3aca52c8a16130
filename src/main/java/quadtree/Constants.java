package quadtree;

/**
 * Map maths constants shared by the camera, the tile grid and the renderer (spherical mercator,
 * metres).
 */
public final class Constants {
    /** 1 / ln 2: turns a natural logarithm into a base-2 one. */
    public static final double LOG2_E = 1.0 / Math.log(2.0);
    /** Angle of an overlay whose rotation is 0, in radians: overlays measure from north, GL from the x axis. */
    public static final double BASE_ANGLE = Math.PI / 2;
    /** Marker heading when the map turns with the device: the arrow then points straight up. */
    public static final double HEADING_OFFSET = 0.0;
    /** Tiles per mercator metre at each zoom: 2^z over the equatorial circumference. */
    public static final double[] tileScale = new double[32];

    static {
        for (int z = 0; z < tileScale.length; z++) {
            // The divisor is the equatorial circumference, twice GeoPoint2.HALF_WORLD. Example: at
            // z = 10 there are 1024 tiles across, about 39136 m each; at z = 0 one tile spans the
            // world.
            tileScale[z] = Math.pow(2, z) / 4.007501668557849E07;
        }
    }

    private Constants() {
    }
}
