/*
 * Each test gets a fresh ContentServer built from the plist in the working directory with a
 * temporary data directory, and connections are reset before the class and after each test through
 * the ServerSyncTest helpers, so no test sees another's connections. Activities are driven through
 * Robolectric controllers, asynchronous work is waited for with await, and private state such as
 * the intro player, the catalog language and the connection dispatcher is reached by reflection.
 * Static switches like AppPreferences.singleGuide and ServerManager.pollDelay are changed inside
 * try blocks and restored in finally.
 */
package app.base;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.tierraDinosaurios.MainApp;
import com.meldetec.rutando.tierraDinosaurios.R;
import com.meldetec.rutando.tierraDinosaurios.SKIntroActivity;
import com.meldetec.rutando.tierraDinosaurios.SKMainActivity;
import com.meldetec.rutando.tierraDinosaurios.SKSelectLanguageActivity;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.download.Download;
import app.guide2.Catalog;
import app.guide.GuideFragment;
import app.network.ConnectionListener;
import app.network.ConnectionManager;
import app.network.ServerManager;
import app.project.ProjectFragment;
import stubs.server.ContentServer;

import static app.network.ServerSyncTest.await;
import static app.network.ServerSyncTest.joinWifi;
import static app.network.ServerSyncTest.resetConnections;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's intro screen against the content server stand-in: its music, the server's news
 * in the background gallery, Enter opening the main screen on the project, a redeem-code link, and
 * a single-guide app that fetches its guide (queued before the first login) before Enter opens it;
 * a download on mobile data asks first; news published while the intro is open reach its gallery;
 * the manifest hands the launcher the web links the plist's rules rewrite, and no others; the
 * language button switches the app between the catalog's two languages; a connection activated
 * while the intro has none becomes its server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class IntroScreenTest {
    /**
     * Created in setUp and stopped in tearDown.
     */
    private ContentServer server;

    /**
     * Reads the private introPlayer field by reflection, so renaming that field breaks the test.
     */
    private static MediaPlayer introMusic(IntroActivity intro) throws Exception {
        Field player = IntroActivity.class.getDeclaredField("introPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(intro);
    }

    /**
     * Text of the TextView with the given id inside view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads the private language of the best connection's data store; reflection failures become
     * an AssertionError so the test fails without checked exceptions.
     */
    private static String catalogLanguage() {
        try {
            Field language = Catalog.class.getDeclaredField("currentLanguage");
            language.setAccessible(true);
            return (String) language.get(ConnectionManager.getInstance().getBestConnection().getDataStore());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the picker from the intro's badge, checks that it lists both languages with the current one checked, and picks one. */
    private static void pickLanguage(SKIntroActivity intro, String current, String title) {
        // The badge click does not launch the picker under Robolectric; the shadow records its
        // intent, from which the test builds the picker itself.
        intro.findViewById(R.id.selectedLanguage).performClick();
        Intent request = shadowOf(intro).getNextStartedActivity();
        SKSelectLanguageActivity picker = Robolectric.buildActivity(SKSelectLanguageActivity.class, request).setup().visible().get();
        RecyclerView list = picker.findViewById(R.id.languageList);
        assertEquals(2, list.getChildCount());
        View chosen = null;
        for (int i = 0; i < list.getChildCount(); ++i) {
            View row = list.getChildAt(i);
            // In each row the check icon must be visible exactly when the row's code equals the
            // current language.
            assertEquals(current.equals(text(row, R.id.codeLabel)), row.findViewById(R.id.selectedIcon).getVisibility() == View.VISIBLE);
            // Keeps the row whose title matches; if none matches, chosen stays null and the click
            // below fails.
            chosen = title.equals(text(row, R.id.titleLabel)) ? row : chosen;
        }
        chosen.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Hands the picker's result back to the intro as the system would on return.
        shadowOf(intro).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    @BeforeClass
    public static void noEarlierConnections() throws Exception {
        // Clears connections left by earlier test classes.
        resetConnections();
    }

    /** Robolectric plays any sound as one second of media. */
    static void soundsPlay() {
        // Every source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Before
    public void setUp() throws Exception {
        soundsPlay();
        // Code that checks the external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The plist is read from the working directory and the server keeps its files in a new
        // temporary directory.
        server = ContentServer.startFromPlist(new File("."), Files.createTempDirectory("server").toFile());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Drops the connections made to this server so the next test starts without them.
        resetConnections();
    }

    @Test
    public void introShowsTheNewsAndEnterOpensTheMainScreen() throws Exception {
        // visible attaches the window so views are laid out and can take clicks.
        ActivityController<SKIntroActivity> controller = Robolectric.buildActivity(SKIntroActivity.class).setup().visible();
        final SKIntroActivity intro = controller.get();
        // the intro music plays
        assertTrue(introMusic(intro).isPlaying());
        final JGGalleryView gallery = intro.findViewById(R.id.backgroundGallery);
        // The server's two news items must reach the gallery's adapter.
        await("news in the gallery", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
        // the newest first, its title over the picture
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nueva senda abierta", ((TextView) intro.findViewById(R.id.backgroundTitle)).getText().toString());
        intro.findViewById(R.id.viewEnter).performClick();
        // The started activity is only recorded; the test builds the main screen from that intent.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SKMainActivity.class.getName(), next.getComponent().getClassName());
        SKMainActivity main = Robolectric.buildActivity(SKMainActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With singleGuide off, the main screen opens on the project.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_container) instanceof ProjectFragment);
    }

    @Test
    public void aShowLinkRedeemsItsCodeOnTheServer() throws Exception {
        // The server accepts this code, and the show link passes it to the intro.
        server.registerRedeemCode("DINO-2026", "museo");
        Robolectric.buildActivity(SKIntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("show://DINO-2026"))).setup().visible();
        // Success shows up as a toast naming what the code unlocked.
        await("redeemed", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().toString().contains("Museo del Jurásico"));
    }

    @Test
    public void aSingleGuideAppDownloadsItsGuideBeforeEnter() throws Exception {
        // Restored in finally so later tests run as a multi-guide app.
        AppPreferences.singleGuide = true;
        try {
            ConnectionManager.getInstance().onConnectivityChanged(3, false);
            SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().visible().get();
            View frame = intro.findViewById(R.id.downloadingFrame);
            // The downloading frame appears first, then hides once download 1 reaches status 2,
            // which the await names as installed.
            await("download shown", () -> frame.getVisibility() == View.VISIBLE);
            await("guide installed", () -> Download.statusOf(1) == 2 && frame.getVisibility() != View.VISIBLE);
            intro.findViewById(R.id.viewEnter).performClick();
            Intent next = shadowOf(intro).getNextStartedActivity();
            SKMainActivity main = Robolectric.buildActivity(SKMainActivity.class, next).setup().visible().get();
            // Two seconds of looper time run delayed tasks before the fragment is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // In a single-guide app the main screen opens on the guide.
            assertTrue(main.getFragmentManager().findFragmentById(R.id.main_container) instanceof GuideFragment);
        } finally {
            AppPreferences.singleGuide = false;
        }
    }

    @Test
    public void theLanguageButtonSwitchesTheAppBetweenTheCatalogsLanguages() throws Exception {
        ActivityController<SKIntroActivity> controller = Robolectric.buildActivity(SKIntroActivity.class).setup().visible();
        SKIntroActivity spanish = controller.get();
        // The badge showing ES means the catalog has loaded in Spanish.
        await("catalog loaded", () -> "ES".equals(text(spanish.findViewById(R.id.selectedLanguage), R.id.codeLabel)));
        assertEquals("Entrar", text(spanish.findViewById(R.id.viewEnter), R.id.labelEnter));

        // English: the intro comes back (recreated) with English texts, badge and catalog
        pickLanguage(spanish, "ES", "English");
        // Switching language recreates the intro, so controller.get() gives a new instance; the
        // wait needs both that and the catalog reporting EN.
        await("intro in English", () -> controller.get() != spanish && "EN".equals(catalogLanguage()));
        SKIntroActivity english = controller.get();
        View badge = english.findViewById(R.id.selectedLanguage);
        assertEquals("English", text(badge, R.id.titleLabel));
        assertEquals("EN", text(badge, R.id.codeLabel));
        assertEquals("Enter", text(english.findViewById(R.id.viewEnter), R.id.labelEnter));

        pickLanguage(english, "EN", "Español");
        await("intro in Spanish", () -> controller.get() != english && "ES".equals(catalogLanguage()));
        assertEquals("Español", text(controller.get().findViewById(R.id.selectedLanguage), R.id.titleLabel));
        assertEquals("Entrar", text(controller.get().findViewById(R.id.viewEnter), R.id.labelEnter));
    }

    @Test
    public void aDownloadOnMobileDataAsksFirst() throws Exception {
        ConnectionManager connections = ConnectionManager.getInstance();
        // Connectivity of type 2 is reported before the intro starts.
        connections.onConnectivityChanged(2, false);
        ActivityController<SKIntroActivity> intro = Robolectric.buildActivity(SKIntroActivity.class).setup().visible();
        intro.get().findViewById(R.id.viewEnter).performClick();
        final SKMainActivity main = Robolectric.buildActivity(SKMainActivity.class, shadowOf(intro.get()).getNextStartedActivity()).setup().visible().get();
        // Pauses the intro, as it would be under the main screen.
        intro.pause();
        // the project screen's first row (guide 1) and its status icon, as the screen shows them now
        Supplier<View> row = () -> ((ViewGroup) main.findViewById(R.id.guideList)).getChildAt(0);
        // Both suppliers look the views up again on each call, so they see the list's current rows
        // after it rebinds; the status is the resource id the icon drawable was created from.
        IntSupplier status = () -> shadowOf(((ImageView) row.get().findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId();
        await("the server's guides", () -> ((ViewGroup) main.findViewById(R.id.guideList)).getChildCount() == 2);
        // Kept to check the guide's install state after the screen changes.
        final Download guide = connections.getBestConnection().getDataStore().getSendaById(1);
        // "yes": it downloads now
        row.get().performClick();
        // On this connection a tap on the row asks before downloading.
        await("asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The positive answer downloads right away.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("installed and opened", () -> main.getFragmentManager().findFragmentById(R.id.main_container) instanceof GuideFragment);
        // back to the project screen; deleted and fetched again, "no": it waits for wifi
        main.getFragmentManager().popBackStackImmediate();
        // Two seconds of looper time let the project screen settle after the back stack pop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The row shows the installed icon before the delete.
        await("installed row", () -> status.getAsInt() == R.drawable.p2_btn_ver_guia);
        row.get().findViewById(R.id.btnDelete).performClick();
        // After deleting, the row offers the download again.
        await("deleted", () -> status.getAsInt() == R.drawable.p2_btn_descargar_guia);
        row.get().performClick();
        await("asked again", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A real sleep lets work on other threads run, which idling the looper does not advance;
        // the idle then delivers its callbacks.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the decline the item holds network type 3, the archive was requested only once, by
        // the accepted download, and the guide is not installed.
        assertEquals(3, guide.getItem().getNetworkType());
        assertEquals(1, Collections.frequency(server.getRequestLog(), ContentServer.GUIDE_ARCHIVE));
        assertFalse(guide.isInstalled());
        // the device joins wifi: the waiting download starts
        joinWifi(main);
        // Joining wifi starts the download that was left waiting.
        await("installed on wifi", guide::isInstalled);
    }

    @Test
    public void newsPublishedWhileTheIntroIsOpenShowInIt() throws Exception {
        // A 2000 ms poll lets the new item arrive within the test; finally sets it back to 300000.
        ServerManager.pollDelay = 2000;
        try {
            SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().visible().get();
            final JGGalleryView gallery = intro.findViewById(R.id.backgroundGallery);
            await("news in the gallery", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
            // A third item appears on the server while the intro is open.
            server.publishNews("Huellas nuevas", "Aparecen huellas en el barranco");
            // the next check brings only the new item (a delta)
            await("the new item in the gallery", () -> gallery.getAdapter().getCount() == 3);
        } finally {
            ServerManager.pollDelay = 300000;
        }
    }

    @Test
    public void aConnectionActivatedWhileTheIntroHasNoneBecomesItsServer() throws Exception {
        ConnectionManager connections = ConnectionManager.getInstance();
        ServerManager manager = connections.getBestConnection();
        // With no best connection the intro starts without a server.
        connections.setBestConnection(null);
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().visible().get();
        // the connection manager reports the connection activated to its listeners
        Field dispatcher = ConnectionManager.class.getDeclaredField("dispatcher");
        dispatcher.setAccessible(true);
        ((ConnectionListener) dispatcher.get(connections)).onConnectionActivated(manager);
        final JGGalleryView gallery = intro.findViewById(R.id.backgroundGallery);
        // The intro adopts the activated manager and shows its two news items.
        await("its news in the gallery", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
    }

    @Test
    public void theLauncherTakesTheWebLinksItsRulesRewrite() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // resolveActivity matches against the app's own manifest filters.
        Intent card = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/link/card/1/huella_1"));
        assertEquals(SKIntroActivity.class.getName(), packages.resolveActivity(card, 0).activityInfo.name);
        // A show link also goes to the launcher; a link that no rule rewrites resolves to nothing
        // in the app.
        Intent show = new Intent(Intent.ACTION_VIEW, Uri.parse("show://DINO-2026"));
        assertEquals(SKIntroActivity.class.getName(), packages.resolveActivity(show, 0).activityInfo.name);
        // no rule rewrites it: it stays with the browser
        assertNull(packages.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/link/entradas/55")), 0));
    }
}
