package cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.network.ConnectionManager;
import app.network.ServerManager;
import quadtree.GeoPoint;
import y1.Pano;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A card ("ficha") of a guide, table fichas of the guide database: its name is the key a guide
 * opens it by and tipo its layout type. An instance holds one card as its screen shows it: texts,
 * place, icon, images (table imagenes), videos (table videos), audio and the HTML of its body.
 */
public class CardInfo {

    private final DatabaseHandle guideDb;
    private final String key;
    private String description = "";
    private String category = "";
    private String geoText = "";
    private GeoPoint geoPoint;
    private Drawable icon;
    private boolean panorama;
    private File audioFile;
    private CardSettings settings;
    private final ArrayList<CardItem> images = new ArrayList<>();
    private final ArrayList<CardSlide> videos = new ArrayList<>();

    /**
     * Reads the card named cardName from the guide's database; a card the guide does not have
     * leaves an empty card (no texts, images or audio).
     */
    public CardInfo(Context context, int guideId, DatabaseManager manager, String cardName, int displayMode) {
        this.key = cardName;
        // Every acquireGuide is balanced by the release at the end of this constructor, which runs
        // whether or not the database opens.
        guideDb = acquireGuide(guideId, manager);
        if (guideDb.open()) {
            // cardId stays -1 when no row matches; images, videos and settings are then skipped
            // and getSettings returns null.
            int cardId = -1;
            String html = "";
            String title = "";
            CursorReader rs = guideDb.query("SELECT * FROM fichas WHERE name = ?", new String[]{cardName});
            if (rs.moveToNext()) {
                cardId = rs.getInt("id_ficha");
                title = rs.getString("titulo", "");
                description = rs.getString("descrip", "");
                category = rs.getString("categoria", "");
                geoText = rs.getString("lugar", "");
                html = rs.getString("html", "");
                panorama = rs.getInt("pano", 0) != 0;
                // A position needs both lat and lon; GeoPoint takes lon first, then lat.
                if (!rs.isEmptyAt(rs.getColumnIndex("lat")) && !rs.isEmptyAt(rs.getColumnIndex("lon")))
                    geoPoint = new GeoPoint(rs.getDouble("lon"), rs.getDouble("lat"));
                // readIcon queries guideDb, so it must run while the database is open.
                icon = readIcon(context, rs.getString("icono"));
                // Written under the app's cache; null when the row has no audio or the write
                // fails.
                audioFile = saveAudio(context.getCacheDir(), guideId, cardName, rs.getBlob(rs.getColumnIndex("audio")));
            }
            rs.close();

            if (cardId >= 0) {
                rs = guideDb.query("SELECT id_imagen, name, titulo, id_icono FROM imagenes WHERE id_ficha = ? ORDER BY orden",
                        new String[]{String.valueOf(cardId)});
                while (rs.moveToNext())
                    images.add(new CardItem(rs.getIntAt(0), rs.getStringAt(1), rs.getStringAt(2), rs.getLongAt(3), guideDb));
                rs.close();

                rs = guideDb.query("SELECT url FROM videos WHERE id_ficha = ? ORDER BY orden", new String[]{String.valueOf(cardId)});
                while (rs.moveToNext())
                    videos.add(new CardSlide(rs.getStringAt(0)));
                rs.close();

                settings = new CardSettings(context, title, description, category, html);
            }
            guideDb.close();
        }
        // Matches the acquireGuide above even when open failed.
        manager.release(7, guideId);
    }

    /**
     * The guide's database as the content subscription finds it: its file name (guias.base) is in
     * the app's database. Each call is balanced by manager.release(7, guideId).
     */
    static DatabaseHandle acquireGuide(int guideId, DatabaseManager manager) {
        String base = "";
        DatabaseHandle appDb = manager.getDatabase(0);
        if (appDb != null && appDb.open()) {
            CursorReader rs = appDb.query("SELECT base FROM guias WHERE id_guia = ?", new String[]{String.valueOf(guideId)});
            if (rs.moveToNext())
                base = rs.getStringAt(0);
            rs.close();
            appDb.close();
        }
        // The caller owns the returned handle and must call manager.release(7, guideId) once done
        // with it.
        return manager.acquire(7, guideId, manager.buildPath(7, base));
    }

    private Drawable readIcon(Context context, String name) {
        CursorReader rs = guideDb.query("SELECT image FROM iconos WHERE name = ?", new String[]{name});
        // No row gives null; a blob BitmapFactory cannot decode also ends as a null icon.
        byte[] data = rs.moveToNext() ? rs.getBlob(0) : null;
        rs.close();
        Bitmap bitmap = (data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        return (bitmap != null) ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    /**
     * The audio is kept in the card's row; the player needs a file, so it is written once under dir
     * (the card screen: the app's cache; the guide's POIs: the guide's folder).
     */
    public static File saveAudio(File dir, int guideId, String name, byte[] data) {
        if (data == null || data.length == 0)
            return null;
        // For example, guide 3 and card "tower" give cards/3_tower.audio, so cards of different
        // guides never share a file.
        File file = new File(new File(dir, "cards"), guideId + "_" + name + ".audio");
        // Only the length is compared: a file of equal length is taken as already written. A
        // missing file has length 0 and data is never empty here, so it is always written.
        if (file.length() != data.length) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                // A failed write gives no audio rather than an exception.
                return null;
            }
        }
        return file;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public boolean hasGeo() {
        return geoPoint != null;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public String getGeoText() {
        return geoText;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isPanorama() {
        return panorama;
    }

    public int getVideoCount() {
        return videos.size();
    }

    public List<CardSlide> getVideos() {
        return videos;
    }

    /**
     * Where the gallery reads the images from.
     */
    public DatabaseHandle getGuideDb() {
        return guideDb;
    }

    public ArrayList<CardItem> getImages() {
        return images;
    }

    public int getImageCount() {
        return images.size();
    }

    public CardSettings getSettings() {
        return settings;
    }

    public File getAudioFile() {
        return audioFile;
    }

    /**
     * The layout type of the named card in an open guide database; -1 when the guide has no such
     * card.
     */
    public static int resolveType(String cardName, DatabaseHandle guideDb) {
        int type = -1;
        // Only the first matching row is read.
        CursorReader reader = guideDb.query("SELECT tipo FROM fichas WHERE name = ?", new String[]{cardName});
        if (reader.moveToNext())
            type = reader.getIntAt(0);
        reader.close();
        return type;
    }

    /**
     * The layout type of the named card of a guide; -1 when the guide has no such card.
     */
    public static int typeOf(String cardName, int guideId, DatabaseManager manager) {
        int type = -1;
        DatabaseHandle db = acquireGuide(guideId, manager);
        if (db.open()) {
            type = resolveType(cardName, db);
            db.close();
        }
        // Released whether or not the database opened.
        manager.release(7, guideId);
        return type;
    }

    public static boolean isValid(String cardName, int guideId, DatabaseManager manager) {
        return typeOf(cardName, guideId, manager) != -1;
    }

    public static int findCardType(String cardName, DatabaseHandle guideDb, DatabaseManager manager) {
        // The caller's handle is opened here and closed again before returning.
        if (!guideDb.open())
            return -1;
        int type = resolveType(cardName, guideDb);
        guideDb.close();
        return type;
    }

    /**
     * The panoramas of a guide of the named server (table panoramas, in order; the pano screen
     * passes the entry's program, which the table does not divide by). Each image is kept in the
     * guide's folder as a file, which the viewer loads by path; heading is the yaw of the north.
     * The table gives no view limits, so each pano is a full sphere showing every POI of the guide.
     */
    public static ArrayList<Pano> loadPanos(String server, int guideId, int programId) {
        ArrayList<Pano> panos = new ArrayList<>();
        ServerManager connection = ConnectionManager.getInstance().findConnection(server);
        // An unknown server gives an empty list.
        if (connection == null)
            return panos;
        DatabaseManager manager = connection.getDatabaseManager();
        DatabaseHandle db = acquireGuide(guideId, manager);
        if (db.open()) {
            CursorReader rs = db.query("SELECT id_pano, heading, image FROM panoramas ORDER BY id_pano");
            while (rs.moveToNext()) {
                byte[] data = rs.getBlob(2);
                // A row with no image, or no directory for its size, is skipped.
                File dir = (data != null) ? manager.ensureDirectory(7, data.length) : null;
                if (dir == null)
                    continue;
                // For example, guide 3 and pano 12 give pano_3_12.img.
                File file = new File(dir, "pano_" + guideId + "_" + rs.getIntAt(0) + ".img");
                // As with audio, an existing file of the same length is reused.
                if (file.length() != data.length) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    } catch (IOException e) {
                        // A pano whose file cannot be written is left out.
                        continue;
                    }
                }
                // Only the width and height are decoded, without allocating the pixels.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                panos.add(new Pano("", file.getAbsolutePath(), 1, bounds.outWidth, bounds.outHeight,
                        (float) rs.getDoubleAt(1), 90f, -90f, 90f, -180f, 180f, 360f, 180f, null, 1000f));
            }
            rs.close();
            db.close();
        }
        // Balances the acquireGuide above.
        manager.release(7, guideId);
        return panos;
    }
}
