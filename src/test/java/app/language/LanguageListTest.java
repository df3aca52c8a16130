/*
 * Checks two pieces of the language list screen under Robolectric. First, LanguageAdapter binds
 * Language rows into a RecyclerView, marks the selected one and passes taps to its listener.
 * Second, LanguageItemView is built with a null attribute set and filled by setItem. Each Language
 * comes from a one-row MatrixCursor read through CursorReader, so no database is opened. The list
 * is attached to an activity's content and the main looper is idled, so the layout pass creates
 * both rows before they are inspected.
 */
package app.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.CursorReader;
import app.language2.Language;

import com.meldetec.rutando.tierraDinosaurios.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LanguageListTest {
    /**
     * Builds a Language from a single cursor row whose code goes into both id_lang and code, with
     * order 1 and both icon resources 0. moveToNext must run before the constructor so the reader
     * sits on that row.
     */
    private static Language language(String code, String description) {
        MatrixCursor c = new MatrixCursor(new String[] {"id_lang", "descrip", "orden", "code", "iconOn_res", "iconOff_res"});
        c.addRow(new Object[] {code, description, 1, code, 0, 0});
        CursorReader rs = new CursorReader(c, null);
        rs.moveToNext();
        return new Language(rs, 1, null, 0, 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowEachLanguageMarkTheCurrentOneAndReportTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Language es = language("es", "Español");
        Language en = language("en-gb", "English");
        LanguageAdapter adapter = new LanguageAdapter(Arrays.asList(es, en));
        // Selection goes by country code and not by full code. GB matches en-gb, the second row,
        // as its visible icon below shows.
        adapter.selectByCode("GB");
        final List<Language> picked = new ArrayList<>();
        adapter.setOnLanguageSelectedListener((a, language) -> picked.add(language));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper runs the pending layout, so both rows exist as children before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("Español", text(first, R.id.titleLabel));
        // The code label shows the country part in upper case: es gives ES, en-gb gives GB.
        assertEquals("ES", text(first, R.id.codeLabel));
        assertEquals("GB", text(second, R.id.codeLabel));
        // An unselected row keeps its icon INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.selectedIcon).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.selectedIcon).getVisibility());

        // A click on the row view itself reaches the listener once, with the same Language
        // instance the adapter was given.
        second.performClick();
        assertEquals(1, picked.size());
        assertSame(en, picked.get(0));
    }

    @Test
    public void badgeViewIsBuiltTheWayXmlInflationBuildsItAndShowsALanguage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The two-argument constructor with a null AttributeSet must still find its labels without
        // any layout attributes.
        LanguageItemView badge = new LanguageItemView(activity, null);
        badge.setItem(language("es", "Español"));
        assertEquals("Español", text(badge, R.id.titleLabel));
        assertEquals("ES", text(badge, R.id.codeLabel));
    }
}
