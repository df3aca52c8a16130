package y1;

import com.meldetec.library.extensions.ar.ARItem;
import com.meldetec.library.extensions.ar.ARTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadtree.GeoPoint;

/**
 * One panorama of a card: its equirectangular image and view parameters, the POIs it lists with
 * their positions in it, and the AR items built for it once (see {@link #isLoaded()}).
 */
public class Pano {

    private final String title;
    private final String panorama;
    private final int type;
    private final int width;
    private final int height;
    private final float offsetNorth;
    private final float fov;
    private final float minPitch, maxPitch;
    private final float minYaw, maxYaw;
    private final float horizontalAngle, verticalAngle;
    private final GeoPoint cameraPoint;
    private final float rangeVision;
    /**
     * Listing order is kept; duplicates are kept as well.
     */
    private final List<String> idList = new ArrayList<>();
    /**
     * Holds only POIs added with a location; getLocation gives null for the others.
     */
    private final Map<String, ARTarget> locations = new HashMap<>();
    /**
     * Null until setItems runs; isLoaded tests exactly this, so setting null marks the panorama
     * unloaded again.
     */
    private List<ARItem> items;

    /**
     * @param panorama    The panorama image file.
     * @param offsetNorth Yaw of the north in the image, degrees.
     * @param fov         Field of view, degrees.
     * @param cameraPoint Where the panorama was taken, or null.
     * @param rangeVision How far POIs are shown, metres.
     */
    public Pano(String title, String panorama, int type, int width, int height, float offsetNorth, float fov,
                float minPitch, float maxPitch, float minYaw, float maxYaw, float horizontalAngle, float verticalAngle,
                GeoPoint cameraPoint, float rangeVision) {
        // Nothing is range-checked: angles, sizes and bounds are stored as given.
        this.title = title;
        this.panorama = panorama;
        this.type = type;
        this.width = width;
        this.height = height;
        this.offsetNorth = offsetNorth;
        this.fov = fov;
        this.minPitch = minPitch;
        this.maxPitch = maxPitch;
        this.minYaw = minYaw;
        this.maxYaw = maxYaw;
        this.horizontalAngle = horizontalAngle;
        this.verticalAngle = verticalAngle;
        this.cameraPoint = cameraPoint;
        this.rangeVision = rangeVision;
    }

    /** Lists a POI in this panorama, at the given position (null: its own). */
    public void addPoi(String poiId, ARTarget location) {
        idList.add(poiId);
        if (location != null) {
            // A repeated id with a location replaces the earlier location.
            locations.put(poiId, location);
        }
    }

    public boolean isLoaded() {
        return items != null;
    }

    /** 1: every POI of the guide but the ones listed; otherwise only the ones listed. */
    public int getType() {
        return type;
    }

    public boolean containsPoi(String poiId) {
        // Linear scan of idList.
        return idList.contains(poiId);
    }

    public ARTarget getLocation(String poiId) {
        return locations.get(poiId);
    }

    public List<String> getIdList() {
        // The list itself, not a copy: changes through it change containsPoi.
        return idList;
    }

    public void setItems(ArrayList<ARItem> items) {
        this.items = items;
    }

    public List<ARItem> getItems() {
        // Null until setItems has run.
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getPanorama() {
        return panorama;
    }

    public float getOffsetNorth() {
        return offsetNorth;
    }

    public float getFov() {
        return fov;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getMinPitch() {
        return minPitch;
    }

    public float getMaxPitch() {
        return maxPitch;
    }

    public float getMinYaw() {
        return minYaw;
    }

    public float getMaxYaw() {
        return maxYaw;
    }

    public float getHorizontalAngle() {
        return horizontalAngle;
    }

    public float getVerticalAngle() {
        return verticalAngle;
    }

    public GeoPoint getCameraPoint() {
        return cameraPoint;
    }

    public float getRangeVision() {
        return rangeVision;
    }
}
