/*
 * Robolectric test of the gallery screen. It writes blank PNG files of distinct widths to the
 * cache directory, passes them to the activity as CardImage parcelables in the intent, and
 * identifies the page shown by its bitmap width together with the selected indicator. It checks
 * the start index from the intent, jumping by indicator tap, the cache freeing the image no longer
 * shown, the index surviving recreation, and going back while a load is still pending.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.rutando.tierraDinosaurios.R;
import com.meldetec.rutando.tierraDinosaurios.SKGalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import app.database.DatabaseHandle;
import app.gallery.CardImage;
import app.gallery.CardImageView;

@RunWith(RobolectricTestRunner.class)
public class GalleryScreenTest {

    /**
     * Runnable::run executes each task inside execute itself, on the calling thread.
     */
    @Before
    public void loadInPlace() {
        // The image loads run on the test thread; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** An image file of the given width, 30 px high. */
    private static String imageFile(Context context, int width) throws Exception {
        // One file per width, so the three images are separate files and the width later tells
        // which one is shown.
        File file = new File(context.getCacheDir(), "card_" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The pixels are blank; only the size matters, and PNG ignores the quality argument.
            Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The width of the image shown, and the page marked in the indicator row. */
    private static String shown(SKGalleryActivity activity) {
        // Runs the pending main-looper tasks, which deliver load results, before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewSwitcher switcher = activity.findViewById(R.id.imageSwitcher);
        CardImageView page = (CardImageView) switcher.getCurrentView();
        LinearLayout indicators = activity.findViewById(R.id.imageIndicator);
        int selected = -1;
        for (int i = 0; i < indicators.getChildCount(); ++i) {
            if (indicators.getChildAt(i).isSelected()) {
                selected = i;
            }
        }
        // For example "50@1" means the 50 px image is shown with the second indicator selected;
        // selected stays -1 when none is.
        return page.getImageDrawable().getBitmap().getWidth() + "@" + selected;
    }

    @Test
    public void showsTheImagesItIsGivenAndKeepsItsIndexOnRecreation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Parcelable[] images = {
                new CardImage(0, imageFile(context, 40), "Nido"),
                new CardImage(0, imageFile(context, 50), "Huellas"),
                new CardImage(0, imageFile(context, 60), "Cráneo") };
        // As the main screen sends them.
        Intent intent = new Intent(context, SKGalleryActivity.class)
                .putExtra("com.meldetec.rutando.JGGalleryActivity.images", images)
                .putExtra("com.meldetec.rutando.JGGalleryActivity.source", new DatabaseHandle.ImageSourceParcel(null))
                .putExtra("com.meldetec.rutando.JGGalleryActivity.default", 1);
        // setup runs the activity through create, start, postCreate, resume and visible.
        ActivityController<SKGalleryActivity> controller = Robolectric.buildActivity(SKGalleryActivity.class, intent).setup();

        // One indicator per image.
        assertEquals(3, ((LinearLayout) controller.get().findViewById(R.id.imageIndicator)).getChildCount());
        // The default extra of 1 opens the second image.
        assertEquals("50@1", shown(controller.get()));

        ((LinearLayout) controller.get().findViewById(R.id.imageIndicator)).getChildAt(2).performClick();
        // A tap on the third indicator jumps straight to it; the 50 × 30 image then has 50 · 30 ·
        // 4 = 6000 bytes of ARGB_8888 pixels for freeUnused to release.
        assertEquals("60@2", shown(controller.get()));
        // the image left (50x30) is no longer in use, so the cache can drop it
        assertEquals(50 * 30 * 4, controller.get().freeUnused(0));

        // Recreation must restore index 2 rather than fall back to the default 1.
        controller.recreate();
        assertEquals("60@2", shown(controller.get()));

        // back while an image still loads: its load ends after the cache is gone
        SKGalleryActivity gallery = controller.get();
        ((LinearLayout) gallery.findViewById(R.id.imageIndicator)).getChildAt(0).performClick();
        // Back is pressed right after the tap on the first indicator, before the looper has
        // delivered that load's result.
        gallery.onBackPressed();
        // Delivering the late result must not throw although the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gallery.isFinishing());
    }
}
