/*
 * Builds filter combos the way the list screens do, each one inflated into a vertical panel and
 * fed a ComboSource of prefix and options. Spinner picks are driven through setSelection and
 * looper idling. One shared ComboListener resets every other combo on a pick and records the
 * reported value, so the tests can check the prefix-plus-id value, the reset button's visibility,
 * and what a reset reports. Combos are remembered in combos, in the order they were added, so the
 * listener can find them.
 */
package com.meldetec.rutando.jg.JGView_00;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.ui.ComboListener;

import com.meldetec.rutando.tierraDinosaurios.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.ComboOption;
import model.ComboSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FilterComboTest {
    /**
     * Values reported by any combo, oldest first. last() reads the newest.
     */
    private final List<String> picks = new ArrayList<>();
    /**
     * Every combo built in the test, so the listener can reset all but the one that reported.
     */
    private final List<JGComboView> combos = new ArrayList<>();
    private LinearLayout panel;

    /** Like the list screens: one combo filters at a time, a pick resets the others. */
    private final ComboListener listener = new ComboListener() {
        @Override
        public void onComboSelected(JGComboView combo, String value) {
            // The others are reset before the pick is recorded, so the picked value is the last
            // entry in picks.
            for (JGComboView other : combos) {
                if (other != combo) other.reset();
            }
            picks.add(value);
        }
    };

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(panel);
    }

    private JGComboView combo(String prefix, ComboOption... options) {
        // as the list screens add them: inflated into the filter panel, taken as its last child
        LayoutInflater.from(panel.getContext()).inflate(R.layout.jgview_04_poi_list_combo, panel, true);
        // The combo just inflated is the panel's last child.
        JGComboView combo = (JGComboView) panel.getChildAt(panel.getChildCount() - 1);
        combo.setListener(listener);
        combo.setItem(new ComboSource(prefix, Arrays.asList(options)));
        combos.add(combo);
        // Lets the spinner's initial selection, which is posted to the looper, be handled before
        // the test goes on.
        idle();
        return combo;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(JGComboView combo, int position) {
        ((Spinner) combo.findViewById(R.id.itemList)).setSelection(position);
        idle();
    }

    private String last() {
        return picks.get(picks.size() - 1);
    }

    @Test
    public void pickIsReportedWithThePrefixAndResetReturnsToAll() {
        // The value reported is the prefix followed by the option id: "cat" and 7 give "cat7".
        JGComboView combo = combo("cat", new ComboOption(0, "All"), new ComboOption(5, "Rocks"), new ComboOption(7, "Bones"));
        View reset = combo.findViewById(R.id.btnReset);
        // The reset button stays hidden while the first option is selected.
        assertEquals(View.INVISIBLE, reset.getVisibility());

        pick(combo, 2);
        assertEquals("cat7", last());
        assertEquals(View.VISIBLE, reset.getVisibility());

        reset.performClick();
        idle();
        assertEquals(0, ((Spinner) combo.findViewById(R.id.itemList)).getSelectedItemPosition());
        // A reset goes back to position 0 and reports an empty string rather than "cat0".
        assertEquals("", last());
        assertEquals(View.INVISIBLE, reset.getVisibility());
    }

    @Test
    public void pickInOneComboSilentlyResetsTheOther() {
        JGComboView eras = combo("era", new ComboOption(0, "All"), new ComboOption(2, "Jurassic"));
        JGComboView kinds = combo("kind", new ComboOption(0, "All"), new ComboOption(9, "Sauropod"));
        pick(eras, 1);
        pick(kinds, 1);
        assertEquals("kind9", last());
        assertEquals(0, ((Spinner) eras.findViewById(R.id.itemList)).getSelectedItemPosition());
    }

    @Test
    public void pickIsReportedWhenNoOptionIsTheDefault() {
        // No option has id 0 here, and a pick is still reported as prefix and id.
        JGComboView combo = combo("site", new ComboOption(3, "North"), new ComboOption(4, "South"));
        pick(combo, 1);
        assertEquals("site4", last());
    }
}
