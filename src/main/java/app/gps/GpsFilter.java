package app.gps;

/**
 * Decides whether a GPS option picked on the GPS screen may be taken.
 */
public interface GpsFilter {
    /**
     * Returning false leaves the screen open and the marked mode unchanged.
     */
    boolean accept(GpsOption option);
}
