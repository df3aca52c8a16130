package app.base;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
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

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.download.Download;
import app.guide2.Catalog;
import app.guide.GuideFragment;
import app.network.ConnectionManager;
import app.project.ProjectFragment;
import stubs.server.ContentServer;

import static app.network.ServerSyncTest.await;
import static app.network.ServerSyncTest.resetConnections;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's intro screen against the content server stand-in: its music, the server's news
 * in the background gallery, Enter opening the main screen on the project, a redeem-code link, and
 * a single-guide app that fetches its guide (queued before the first login) before Enter opens it,
 * and the language button switching the app between the catalog's two languages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class IntroScreenTest {
    private ContentServer server;

    private static MediaPlayer introMusic(IntroActivity intro) throws Exception {
        Field player = IntroActivity.class.getDeclaredField("introPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(intro);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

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
        intro.findViewById(R.id.selectedLanguage).performClick();
        Intent request = shadowOf(intro).getNextStartedActivity();
        SKSelectLanguageActivity picker = Robolectric.buildActivity(SKSelectLanguageActivity.class, request).setup().visible().get();
        RecyclerView list = picker.findViewById(R.id.languageList);
        assertEquals(2, list.getChildCount());
        View chosen = null;
        for (int i = 0; i < list.getChildCount(); ++i) {
            View row = list.getChildAt(i);
            assertEquals(current.equals(text(row, R.id.codeLabel)), row.findViewById(R.id.selectedIcon).getVisibility() == View.VISIBLE);
            chosen = title.equals(text(row, R.id.titleLabel)) ? row : chosen;
        }
        chosen.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(intro).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    @BeforeClass
    public static void noEarlierConnections() throws Exception {
        resetConnections();
    }

    /** Robolectric plays any sound as one second of media. */
    static void soundsPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Before
    public void setUp() throws Exception {
        soundsPlay();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = ContentServer.startFromPlist(new File("."), Files.createTempDirectory("server").toFile());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        resetConnections();
    }

    @Test
    public void introShowsTheNewsAndEnterOpensTheMainScreen() throws Exception {
        ActivityController<SKIntroActivity> controller = Robolectric.buildActivity(SKIntroActivity.class).setup().visible();
        final SKIntroActivity intro = controller.get();
        // the intro music plays
        assertTrue(introMusic(intro).isPlaying());
        final JGGalleryView gallery = intro.findViewById(R.id.backgroundGallery);
        await("news in the gallery", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
        // the newest first, its title over the picture
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nueva senda abierta", ((TextView) intro.findViewById(R.id.backgroundTitle)).getText().toString());
        intro.findViewById(R.id.viewEnter).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SKMainActivity.class.getName(), next.getComponent().getClassName());
        SKMainActivity main = Robolectric.buildActivity(SKMainActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_container) instanceof ProjectFragment);
    }

    @Test
    public void aShowLinkRedeemsItsCodeOnTheServer() throws Exception {
        server.registerRedeemCode("DINO-2026", "museo");
        Robolectric.buildActivity(SKIntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("show://DINO-2026"))).setup().visible();
        await("redeemed", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().toString().contains("Museo del Jurásico"));
    }

    @Test
    public void aSingleGuideAppDownloadsItsGuideBeforeEnter() throws Exception {
        AppPreferences.singleGuide = true;
        try {
            ConnectionManager.getInstance().onConnectivityChanged(3, false);
            SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().visible().get();
            View frame = intro.findViewById(R.id.downloadingFrame);
            await("download shown", () -> frame.getVisibility() == View.VISIBLE);
            await("guide installed", () -> Download.statusOf(1) == 2 && frame.getVisibility() != View.VISIBLE);
            intro.findViewById(R.id.viewEnter).performClick();
            Intent next = shadowOf(intro).getNextStartedActivity();
            SKMainActivity main = Robolectric.buildActivity(SKMainActivity.class, next).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(main.getFragmentManager().findFragmentById(R.id.main_container) instanceof GuideFragment);
        } finally {
            AppPreferences.singleGuide = false;
        }
    }

    @Test
    public void theLanguageButtonSwitchesTheAppBetweenTheCatalogsLanguages() throws Exception {
        ActivityController<SKIntroActivity> controller = Robolectric.buildActivity(SKIntroActivity.class).setup().visible();
        SKIntroActivity spanish = controller.get();
        await("catalog loaded", () -> "ES".equals(text(spanish.findViewById(R.id.selectedLanguage), R.id.codeLabel)));
        assertEquals("Entrar", text(spanish.findViewById(R.id.viewEnter), R.id.labelEnter));

        // English: the intro comes back (recreated) with English texts, badge and catalog
        pickLanguage(spanish, "ES", "English");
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
}
