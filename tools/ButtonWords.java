/*
 * Renders each entry of a table of names and texts into its own 44 by 44 transparent PNG, drawn in
 * white with one bold TrueType font. For each entry the table's size is shrunk until the text fits
 * 40 px, then the text's drawn bounds centre it on the square, with an optional turn about the
 * centre.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Makes the words and signs of the placeholder buttons, src/main/res/drawable/button_word_NAME.png:
 * white text centred on a clear 44 x 44 px square, which a button shows over its coloured shape.
 * Run from the project directory: java tools/ButtonWords.java
 */
public class ButtonWords {
    public static void main(String[] args) throws Exception {
        // name, text, text size in px (a word shrinks until it fits 40 px), turn in degrees clockwise
        String[][] words = {
            {"zoom_in", "+", "30"}, {"zoom_out", "\u2212", "30"}, {"home", "Inicio", "13"},
            {"gps", "GPS", "13"}, {"follow", "Seguir", "13"}, {"plan", "Plano", "13"},
            {"audio", "Audio", "13"}, {"list", "Lista", "13"}, {"vive", "Vive", "13"},
            {"route", "Ruta", "13"}, {"back", "Volver", "13"}, {"centre", "Centrar", "13"},
            {"favourite", "\u2605", "26"}, {"previous", "\u276E", "26"}, {"next", "\u276F", "26"},
            {"close", "\u2715", "24"}, {"keyboard", "\u25BC", "22"}, {"play", "\u25B6", "22"},
            {"pause", "\u275A\u275A", "20"}, {"rewind", "\u00AB", "30"}, {"sound", "\u266A", "26"},
            {"font", "A", "26"}, {"qr", "QR", "16"}, {"search", "\u26B2", "26", "-45"},
            {"north", "N", "20", "90"}, {"view_guide", "Ver", "15"}, {"download_guide", "\u2193", "26"},
            {"update_guide", "\u21BB", "26"}, {"buy_guide", "\u20AC", "24"}, {"delete", "Borrar", "13"}};
        // The font comes from a fixed absolute path, so without that file the program throws
        // before writing any image.
        Font font = Font.createFont(Font.TRUETYPE_FONT,
                new File("/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf"));
        for (String[] word : words) {
            // A new TYPE_INT_ARGB image starts fully transparent, which gives the clear
            // background.
            BufferedImage image = new BufferedImage(44, 44, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Font f = font.deriveFont(Float.parseFloat(word[2]));
            // The advance width is tested and the size drops in 0.5 px steps, so a text measuring
            // 43 px at 13 px would be tried at 12.5, then 12, and so on.
            while (g.getFontMetrics(f).stringWidth(word[1]) > 40)
                f = f.deriveFont(f.getSize2D() - 0.5f);
            // Visual bounds cover the drawn ink rather than ascent and descent, so symbols and
            // words alike centre on their visible shape.
            Rectangle2D box = f.createGlyphVector(g.getFontRenderContext(), word[1]).getVisualBounds();
            g.setFont(f);
            if (word.length > 3)
                g.rotate(Math.toRadians(Double.parseDouble(word[3])), 22, 22);
            g.setColor(Color.WHITE);
            // drawString takes the baseline origin, so a box centred at (10, -9) gives an origin
            // of (12, 31), which moves the ink centre to (22, 22).
            g.drawString(word[1], (float) (22 - box.getCenterX()), (float) (22 - box.getCenterY()));
            ImageIO.write(image, "png", new File("src/main/res/drawable/button_word_" + word[0] + ".png"));
        }
    }
}
