package cards;

import app.database.CursorReader;
import app.database.DatabaseHandle;

/**
 * A card ("ficha") of a guide, table fichas of the guide database: its name is the key a guide
 * opens it by and tipo its layout type.
 */
public class CardInfo {

    /**
     * The layout type of the named card in an open guide database; -1 when the guide has no such
     * card.
     */
    public static int resolveType(String cardName, DatabaseHandle guideDb) {
        int type = -1;
        CursorReader reader = guideDb.query("SELECT tipo FROM fichas WHERE name = ?", new String[]{cardName});
        if (reader.moveToNext())
            type = reader.getIntAt(0);
        reader.close();
        return type;
    }
}
