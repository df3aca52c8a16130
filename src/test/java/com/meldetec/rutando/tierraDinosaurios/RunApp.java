/*
 * Session runs under RobolectricTestRunner with native graphics so the views draw real pixels into
 * a Bitmap; RunApp only groups it. Session.run first readies what the app touches: mounted
 * external storage, media info for any source, and the ContentServer started from the working
 * directory into a temporary directory. It then builds the chosen activity visible, advances the
 * main looper for a while, and prints and draws the decor view. The server is stopped in a finally
 * block whatever fails in between.
 */
package com.meldetec.rutando.tierraDinosaurios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.server.ContentServer;

/**
 * Not a test: starts the app as a user would, under Robolectric (the host of this app here), with
 * the content-server stand-in on loopback. It launches the launcher activity (or the one named by
 * -Drunapp.activity), lets the screen fetch its data, prints the view tree and writes
 * target/screenshots/run-ACTIVITY.png. See the README for the command.
 */
public class RunApp {

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        @SuppressWarnings("unchecked")
        public void run() throws Exception {
            // Screens that check external storage see it as mounted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Every media source reports a duration of 1000 ms and no preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            ContentServer server = ContentServer.startFromPlist(new File("."), Files.createTempDirectory("server").toFile());
            try {
                // The cast is unchecked; a class name that is missing throws
                // ClassNotFoundException, and the finally still stops the server.
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(
                        System.getProperty("runapp.activity", SKIntroActivity.class.getName()));
                Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
                // Fifty rounds of 100 ms looper time and 100 ms of real sleep come to about five
                // seconds of each; the real sleep gives work on other threads, such as fetches
                // from the server, time to post its results.
                for (int i = 0; i < 50; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(100);
                }
                View root = activity.getWindow().getDecorView();
                dump(root, "");
                File dir = new File("target/screenshots");
                dir.mkdirs();
                File png = new File(dir, "run-" + screen.getSimpleName() + ".png");
                // The bitmap takes the decor view's laid-out size; a zero width or height would
                // make createBitmap throw.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot: " + png.getAbsolutePath());
            } finally {
                server.stop();
            }
        }

        /**
         * Prints one line per visible view, two spaces deeper per level: class, id entry name,
         * TextView text, then left,top relative to the parent and the size. A hidden view's whole
         * subtree is skipped.
         */
        private static void dump(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            System.out.println(indent + v.getClass().getSimpleName() + id + text
                    + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
