package app.guide3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.database.CursorReader;

import com.meldetec.rutando.tierraDinosaurios.R;

import guide.GuideItem;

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
public class GuideListsTest {
    private static GuideItem link(int id, String title) {
        MatrixCursor c = new MatrixCursor(new String[] {"groupId", "titulo", "link", "icon_res"});
        c.addRow(new Object[] {"g", title, "guide://" + id, 0});
        CursorReader rs = new CursorReader(c, null);
        rs.moveToNext();
        GuideItem item = new GuideItem(id, null);
        item.readFrom(rs);
        return item;
    }

    @Test
    public void linkRowsShowTheirTitlesAndReportTheTappedLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GuideItem fossils = link(11, "Fossil trail"), museum = link(12, "Museum");
        LinkListAdapter adapter = new LinkListAdapter(Arrays.asList(fossils, museum));
        final List<Object[]> taps = new ArrayList<>();
        adapter.setListener((a, item, position) -> taps.add(new Object[] {a, item, position}));

        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("Museum", ((TextView) second.findViewById(R.id.titleLabel)).getText().toString());
        assertEquals(12L, adapter.getItemId(1));

        second.performClick();
        assertEquals(1, taps.size());
        assertSame(adapter, taps.get(0)[0]);
        assertSame(museum, taps.get(0)[1]);
        assertEquals(1, taps.get(0)[2]);
    }
}
