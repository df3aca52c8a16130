package app.base;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.tierraDinosaurios.MainApp;
import com.meldetec.rutando.tierraDinosaurios.R;
import com.meldetec.rutando.tierraDinosaurios.SKIntroActivity;
import com.meldetec.rutando.tierraDinosaurios.SKMainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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

import app.network.ConnectionManager;
import stubs.server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class IntroScreenTest {
    private ContentServer server;

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static void dump(android.view.View v, String indent) {
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + (v.getVisibility() != 0 ? " hidden" : "")
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    @BeforeClass
    public static void resetConnections() throws Exception {
        Field instance = ConnectionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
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
        final JGGalleryView gallery = intro.findViewById(R.id.backgroundGallery);
        await("news in the gallery", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
        intro.findViewById(R.id.viewEnter).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SKMainActivity.class.getName(), next.getComponent().getClassName());
        SKMainActivity main = Robolectric.buildActivity(SKMainActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("FRAGMENT " + main.getFragmentManager().findFragmentById(R.id.main_container));
        dump(main.getWindow().getDecorView(), "");
    }
}
