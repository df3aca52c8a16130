package cards;

import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.gallery.CardImage;

/**
 * One image of a card (table imagenes of the guide database): its name, by which links show it,
 * its title, and the picture in the table iconos.
 */
public class CardItem {
    private final int imageId;
    private final String name;
    private final String title;
    private final long iconId;
    private final DatabaseHandle source;

    /**
     * The image keeps the guide's handle so the gallery can read the picture from it later.
     */
    public CardItem(int imageId, String name, String title, long iconId, DatabaseHandle source) {
        this.imageId = imageId;
        this.name = name;
        this.title = title;
        this.iconId = iconId;
        this.source = source;
    }

    /**
     * The database the picture is read from.
     */
    public DatabaseHandle getSource() {
        return source;
    }

    public int getImageId() {
        return imageId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A new CardImage is built on each call from the icon id and title.
     */
    public CardImage getImage() {
        return new CardImage(iconId, null, title);
    }

    /**
     * Whether the guide has an image of that name (names are compared ignoring case).
     */
    public static boolean isValid(String imageName, int guideId, DatabaseManager manager) {
        boolean valid = false;
        DatabaseHandle db = CardInfo.acquireGuide(guideId, manager);
        if (db.open()) {
            // Both sides are lowered, so imageName must not be null.
            CursorReader rs = db.query("SELECT 1 FROM imagenes WHERE lower(name) = ?", new String[]{imageName.toLowerCase()});
            valid = rs.moveToNext();
            rs.close();
            db.close();
        }
        // Released whether or not the database opened.
        manager.release(7, guideId);
        return valid;
    }
}
