package sprites;

import java.util.ArrayList;

/**
 * Square texture of sprites (size in pixels) and the sprites drawn from it.
 */
public class SpriteAtlas {
    private final int texture;
    private final int size;
    /**
     * Insertion order is kept; getEntries exposes this list itself, so later adds show through it.
     */
    private final ArrayList<SpriteEntry> entries = new ArrayList<>();

    public SpriteAtlas(int texture, int size) {
        this.texture = texture;
        this.size = size;
    }

    public int getTexture() {
        return texture;
    }

    public int getSize() {
        return size;
    }

    public void add(SpriteEntry entry) {
        entries.add(entry);
    }

    public Iterable<SpriteEntry> getEntries() {
        return entries;
    }
}
