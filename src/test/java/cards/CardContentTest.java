/*
 * Checks how a guide card is read from its guide database and shown: the CardInfo and CardItem
 * lookups, the header and info HTML of CardSettings, the layout ContentDescriptor picks, the
 * gallery adapters, and the two card body layouts bound by a horizontal ContentView. setUp
 * registers guide 1 in database 0, then fills the guide database g1.db from a SQL script under the
 * key pair (7, 1) and releases it. Each test then reads that data back through the card classes.
 * Several tests assert that manager.peekDatabase(7, 1) is null afterwards, so every read must
 * release what it acquires.
 */
package cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import adapters.CardAdapter;
import adapters.HorizontalCardAdapter;
import app.base.AppPreferences;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.jg.JGView_05.ContentView;
import com.meldetec.rutando.jg.JGView_05.ContentViewHorizontal;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import content.ContentDescriptor;
import settings.Preferences;
import com.meldetec.rutando.tierraDinosaurios.R;

/**
 * A card of a guide as the card screen gets it: read from the guide database the content server
 * stand-in serves (guide 1), its HTML from the asset templates, its images through the adapters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardContentTest {
    private Context context;
    private DatabaseManager manager;

    /**
     * Runs before each test, so every test starts with guide 1 registered and its guide database
     * filled.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Marks external storage as mounted before the manager is created and before any guide
        // path is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        manager = new DatabaseManager(context, "srv");

        // Database 0 holds the guias table. This row maps guide id 1 to the file g1.db, which the
        // CardInfo(..., 1, ...) calls and buildPath(7, "g1.db") below both resolve to.
        DatabaseHandle app = manager.getDatabase(0);
        assertTrue(app.open());
        app.execSql("INSERT INTO guias (id_guia, base) VALUES (1, 'g1.db')");
        app.close();

        // The stand-in's guide, its generated pictures replaced by a few bytes.
        String sql = new String(Files.readAllBytes(new File("stubs/server/data/guide_1.sql").toPath()), StandardCharsets.UTF_8)
                .replaceAll("image_png\\([^)]*\\)", "X'89504E47'");
        // Acquires the guide database under key 7 and guide 1. The same pair is released at the
        // end of setUp, so no test starts with it held.
        DatabaseHandle guide = manager.acquire(7, 1, manager.buildPath(7, "g1.db"));
        assertTrue(guide.open());
        // Splits on a semicolon followed by whitespace and a newline. A piece that is empty once
        // its "--" comment lines are removed, such as the tail after the last statement, is
        // skipped. A piece that has content is executed as it stands, comments included.
        for (String statement : sql.split(";\\s*\\n"))
            if (!statement.replaceAll("(?m)^--.*$", "").trim().isEmpty())
                guide.execSql(statement);
        // Gives huella_1 an audio blob, so that getAudioFile has bytes to write out.
        guide.execSql("UPDATE fichas SET audio = X'49443303' WHERE name = 'huella_1'");
        // Adds one video for card id 1, which the test expects as the single video of huella_1.
        guide.execSql("INSERT INTO videos (id_ficha, url, orden) VALUES (1, 'https://example.org/huella.mp4', 1)");
        guide.close();
        // Released only after close, which leaves the manager holding nothing for (7, 1).
        manager.release(7, 1);
    }

    @Test
    public void aCardIsReadFromItsGuideDatabase() throws Exception {
        // Builds the card from the context, guide 1, the manager and the card name, with 0 as the
        // last argument as in every test here.
        CardInfo card = new CardInfo(context, 1, manager, "huella_1", 0);
        assertEquals("huella_1", card.getKey());
        assertEquals("Tres dedos marcados en la roca", card.getDescription());
        assertEquals("Icnitas", card.getCategory());
        assertTrue(card.hasGeo());
        // The coordinates are doubles read from the guide, so they are compared within 1e-9.
        assertEquals(42.1123, card.getGeoPoint().latitude, 1e-9);
        assertEquals(-2.4581, card.getGeoPoint().longitude, 1e-9);
        assertEquals("Barranco de las huellas", card.getGeoText());
        assertFalse(card.isPanorama());

        // images in their order, each pictured by its icon row; the gallery reads them from the guide
        assertEquals(2, card.getImageCount());
        assertEquals("huella_1a", card.getImages().get(0).getName());
        assertEquals("El rastro", card.getImages().get(1).getTitle());
        // The first image points to the icon row with id 10. hasSource is true because the script
        // gives that row picture bytes.
        assertEquals(10, card.getImages().get(0).getImage().getImageId());
        assertTrue(card.getImages().get(0).getImage().hasSource());
        assertTrue(card.getGuideDb().getFile().getPath().endsWith("/.guide/g1.db"));

        assertEquals(1, card.getVideoCount());
        assertEquals("https://example.org/huella.mp4", card.getVideos().get(0).getUrl());

        // the sound is handed to the player as a file
        File audio = card.getAudioFile();
        // The written file holds exactly the blob set on huella_1 in setUp.
        assertArrayEquals(new byte[]{0x49, 0x44, 0x33, 0x03}, Files.readAllBytes(audio.toPath()));

        // the guide database is let go once the card is read
        assertNull(manager.peekDatabase(7, 1));

        // a card with no place, images or sound, and a name the guide does not have
        CardInfo plain = new CardInfo(context, 1, manager, "mirador", 0);
        // Mirador has no place, sound or images, yet still gets settings.
        assertFalse(plain.hasGeo());
        assertNull(plain.getAudioFile());
        assertEquals(0, plain.getImageCount());
        assertNotNull(plain.getSettings());
        // An unknown name gives an empty card with null settings instead of an exception.
        CardInfo missing = new CardInfo(context, 1, manager, "nada", 0);
        assertEquals(0, missing.getImageCount());
        assertNull(missing.getSettings());
    }

    /**
     * Local wrapper, because only the other assertions are imported statically.
     */
    private static void assertArrayEquals(byte[] expected, byte[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }

    @Test
    public void cardsAndImagesAreLookedUpByName() {
        // DeepLink: type of a card and whether it exists; images by lower-case name
        assertEquals(0, CardInfo.typeOf("huella_1", 1, manager));
        // typeOf gives the card's type, 0 for huella_1, and -1 when the name is not in the guide.
        assertEquals(-1, CardInfo.typeOf("nada", 1, manager));
        assertTrue(CardInfo.isValid("mirador", 1, manager));
        assertFalse(CardInfo.isValid("nada", 1, manager));
        // CardItem.isValid looks up image names, so huella_1b, the second image of huella_1, is
        // found.
        assertTrue(CardItem.isValid("huella_1b", 1, manager));
        assertFalse(CardItem.isValid("huella_9", 1, manager));
        // The name lookups open and let go of the guide database on their own.
        assertNull(manager.peekDatabase(7, 1));

        // GuideFragment: a card of the subscription's guide database
        DatabaseHandle guide = manager.acquire(7, 1, manager.buildPath(7, "g1.db"));
        // findCardType reads from a handle the caller already holds. The caller, not the lookup,
        // releases it.
        assertEquals(0, CardInfo.findCardType("mirador", guide, manager));
        assertEquals(-1, CardInfo.findCardType("nada", guide, manager));
        manager.release(7, 1);
    }

    @Test
    public void theCardHtmlFillsTheTemplatesWithTheCardAndDescriptorValues() throws Exception {
        CardInfo card = new CardInfo(context, 1, manager, "huella_1", 0);
        CardSettings settings = card.getSettings();
        // The descriptor is parsed from a URL-encoded query string, and "%20" comes back as a
        // space (see "ruta 1" below).
        ContentDescriptor descriptor = ContentDescriptor.parse("queryString=ruta%201&title=Otro&guia=Senda%20norte");
        // The descriptor's values must be given to the settings before the HTML is asked for.
        settings.setValues(descriptor.getValues(context));

        String header = settings.getHeaderHtml();
        assertTrue(header.contains("<h1>Huella de terópodo</h1>"));
        assertTrue(header.contains("Icnitas"));
        assertTrue(header.contains("card/card.js"));
        String info = settings.getInfoHtml();
        assertTrue(info.contains("<p>Huella de 30 cm.</p>"));
        assertTrue(info.contains("Tres dedos marcados en la roca"));
        assertEquals("ruta 1", descriptor.getString("queryString", ""));
        // A null query parses to an empty descriptor, so the default is returned.
        assertEquals("", ContentDescriptor.parse(null).getString("queryString", ""));

        // the hooks the content view calls once a page is loaded and on a font size change
        String script = new String(readAsset("card/card.js"), StandardCharsets.UTF_8);
        assertTrue(script.contains("function calculateMenu(percent, query)"));
        assertTrue(script.contains("function changeFontSize(percent)"));

        // After release the settings no longer give header HTML.
        settings.release();
        assertNull(settings.getHeaderHtml());
    }

    @Test
    public void theDescriptorPicksTheLayoutToInflate() {
        int own = com.meldetec.rutando.tierraDinosaurios.R.layout.fragment_jgview_05_card;
        // With no layout key, or with a name that is not a layout resource, inflate returns the
        // layout id passed in. A known name selects that layout instead.
        assertEquals(own, ContentDescriptor.parse(null).inflate(context, own));
        assertEquals(own, ContentDescriptor.parse("layout=no_such_layout").inflate(context, own));
        assertEquals(com.meldetec.rutando.tierraDinosaurios.R.layout.jgview_05_contentview,
                ContentDescriptor.parse("layout=jgview_05_contentview").inflate(context, own));
    }

    @Test
    public void theGalleryAdaptersFindImagesAndReportTaps() {
        CardInfo card = new CardInfo(context, 1, manager, "huella_1", 0);
        FrameLayout parent = new FrameLayout(context);

        // With true, the adapter gives each picture a click listener. The horizontal adapter
        // below, given false, does not.
        CardAdapter adapter = new CardAdapter(context, card.getImages(), true);
        // The name match ignores case: "HUELLA_1B" finds the second image, at position 1.
        assertEquals(1, adapter.findPosition("HUELLA_1B"));
        assertEquals(-1, adapter.findPosition("huella_9"));
        // getItem(-1) returns null, so a failed findPosition can be passed straight to getItem.
        assertNull(adapter.getItem(adapter.findPosition("huella_9")));
        // One-element array, so the lambda can record the tapped position.
        final int[] tapped = {-1};
        adapter.setOnItemClickListener((p, view, position) -> tapped[0] = position);
        // The item size becomes the width and height of each view's layout params.
        adapter.setItemSize(400, 300);
        ImageView view = (ImageView) adapter.getView(1, null, parent);
        assertEquals(400, view.getLayoutParams().width);
        assertEquals(300, view.getLayoutParams().height);
        assertTrue(view.performClick());
        assertEquals(1, tapped[0]);

        // the horizontal card's gallery takes no input and shows each picture whole
        CardAdapter horizontal = new HorizontalCardAdapter(context, new ArrayList<>(card.getImages()), false);
        ImageView still = (ImageView) horizontal.getView(0, null, parent);
        assertFalse(still.hasOnClickListeners());
        assertEquals(ImageView.ScaleType.FIT_CENTER, still.getScaleType());
    }

    @Test
    public void theCardBodyLayoutsHaveTheViewsTheContentViewBinds() {
        // Both body layouts are checked for the same ids, since one ContentView binds either of
        // them.
        for (int layout : new int[]{com.meldetec.rutando.tierraDinosaurios.R.layout.jgview_05_contentview,
                com.meldetec.rutando.tierraDinosaurios.R.layout.jgview_05_contentview_horizontal}) {
            android.view.View root = android.view.LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
            assertTrue(root.findViewById(R.id.audioPlayer) instanceof com.meldetec.rutando.jg.JGView_00.JGAudioPlayer);
            assertTrue(root.findViewById(R.id.cardImageGallery) instanceof com.meldetec.library.extensions.gallery.JGGalleryView);
            assertTrue(root.findViewById(R.id.cardImageInfo) instanceof com.meldetec.rutando.tierraDinosaurios.SKView_05.CardImageInfo);
            assertTrue(root.findViewById(R.id.headerContent) instanceof android.webkit.WebView);
            assertTrue(root.findViewById(R.id.infoContent) instanceof android.webkit.WebView);
            assertTrue(root.findViewById(R.id.scrollView) instanceof android.widget.ScrollView);
            assertTrue(root.findViewById(R.id.btnSlideshowPlayPause) instanceof android.widget.ImageButton);
            assertNotNull(root.findViewById(R.id.frameAudioPlayer));
            assertNotNull(root.findViewById(R.id.btnRestart));
            // the progress text is the format of the slide number and count
            String format = ((android.widget.TextView) root.findViewById(R.id.slideshowProgress)).getText().toString();
            // The progress text is a format with two integer placeholders, the slide number and
            // the count: 2 and 5 give "2 / 5".
            assertEquals("2 / 5", String.format(format, 2, 5));
        }
    }

    @Test
    public void theHorizontalCardFitsItsPicturesAndItsSlideshowPlaysAgain() {
        // Both preference stores are initialised before the content view is built.
        Preferences.init(context, "appData.plist");
        AppPreferences.init(3, context);
        // The shadow player cannot decode, so every source reports 2000 ms, ready after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        ContentView content = new ContentViewHorizontal(context, null);
        // Binds huella_1 with false and an empty descriptor, so the view falls back to its own
        // defaults.
        content.bindData(new CardInfo(context, 1, manager, "huella_1", 0), false, ContentDescriptor.parse(null));
        // a wide, short gallery (400 x 200): its 4:3 pictures take the gallery's height
        content.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        JGGalleryView gallery = content.findViewById(R.id.cardImageGallery);
        View picture = gallery.getAdapter().getView(0, null, gallery);
        assertEquals(200, picture.getLayoutParams().height);
        // A 4:3 picture at height 200 is 200 × 4 / 3 = 266.67 wide, truncated to 266.
        assertEquals(266, picture.getLayoutParams().width);

        // the slideshow button stops the slideshow and starts it again
        View playPause = content.findViewById(R.id.btnSlideshowPlayPause);
        // The slideshow is already playing after binding, so the button starts out selected.
        assertTrue(playPause.isSelected());
        playPause.performClick();
        assertFalse(playPause.isSelected());
        playPause.performClick();
        assertTrue(playPause.isSelected());
    }

    /**
     * Reads an asset in 1024-byte chunks until read returns -1 at the end of the stream.
     * try-with-resources closes the stream even if a read fails.
     */
    private byte[] readAsset(String name) throws Exception {
        try (java.io.InputStream in = context.getAssets().open(name)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
