package items;

import com.meldetec.library.extensions.map.MapRenderer;

import app.text.BitmapCache;

/**
 * Textured quad drawn over the map (e.g. a route line). Subclasses render their content into a
 * texture in load() and keep the quad's centre and size (dp, centred, y up) and rotation up to
 * date.
 */
public abstract class Overlay {
    /**
     * A texture id of 0 means no texture: load() has not run yet, or invalidate() dropped it after
     * a context loss.
     */
    protected int texture;
    protected float x, y, width, height;
    protected float rotation;
    protected boolean hidden;

    public boolean isLoaded() {
        return texture != 0;
    }

    /** Creates the texture on the GL thread. */
    public abstract void load(BitmapCache cache, MapRenderer renderer);

    public void draw(MapRenderer renderer) {
        if (!hidden) {
            // Hidden overlays keep their texture and geometry; only the draw call is skipped.
            renderer.drawOverlay(this);
        }
    }

    /** A new GL context dropped the texture. */
    public void invalidate() {
        texture = 0;
    }

    public float getRotation() {
        return rotation;
    }

    public int getTexture() {
        return texture;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
