/*
 * Robolectric test of the help screen: opened on page 1 through the intent extra, it expects three
 * indicators, a bitmap on the visible page, and horizontal swipes moving one page at a time with
 * wrap-around both ways. Swipes are fed as touch events straight into the activity's onTouchEvent.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meldetec.rutando.tierraDinosaurios.R;
import com.meldetec.rutando.tierraDinosaurios.SKHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {

    /**
     * A synthetic gesture at y = 200: down at fromX, a move to the midpoint 40 ms later, and up at
     * toX after 80 ms; fromX greater than toX is a leftward swipe.
     */
    private static void swipe(SKHelpActivity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Every event shares down time t, so the three form one gesture.
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    /**
     * Returns the index of the selected indicator, or -1 if none; the assertion fails when a
     * second one is selected.
     */
    private static int selectedPage(SKHelpActivity activity) {
        LinearLayout indicators = activity.findViewById(R.id.helpIndicator);
        int selected = -1;
        for (int i = 0; i < indicators.getChildCount(); ++i) {
            if (indicators.getChildAt(i).isSelected()) {
                assertEquals("one page selected", -1, selected);
                selected = i;
            }
        }
        return selected;
    }

    @Test
    public void opensOnTheRequestedPageAndSwipes() {
        // As the main screen sends it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SKHelpActivity.class)
                .putExtra("com.meldetec.rutando.JGHelpActivity.default", 1);
        SKHelpActivity activity = Robolectric.buildActivity(SKHelpActivity.class, intent).setup().get();

        LinearLayout indicators = activity.findViewById(R.id.helpIndicator);
        assertEquals(3, indicators.getChildCount());
        assertEquals(1, selectedPage(activity));
        // The switcher's current view is the page on screen.
        ImageView page = (ImageView) ((ImageSwitcher) activity.findViewById(R.id.imageSwitcher)).getCurrentView();
        assertNotNull(((BitmapDrawable) page.getDrawable()).getBitmap());

        // A 280 px leftward swipe moves forward, from 1 to 2.
        swipe(activity, 300, 20);
        assertEquals(2, selectedPage(activity));
        swipe(activity, 300, 20);
        assertEquals("wraps to the first page", 0, selectedPage(activity));
        // A rightward swipe goes back, from 0 to the last page.
        swipe(activity, 20, 300);
        assertEquals("and back to the last", 2, selectedPage(activity));
    }
}
