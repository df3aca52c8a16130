/*
 * Tests the guide, package and link list adapters. Their rows come from one-row MatrixCursors
 * wrapped in CursorReader, so no database is opened. RecyclerView adapters are attached to a list
 * that becomes an activity's content view, and the main looper is idled so layout creates the
 * rows. Taps are made with performClick and the listener calls are recorded. Further cases bind a
 * reused row to check it drops an old image, and read ConnectionManager's private listener list to
 * check that releasing rows unregisters them.
 */
package app.guide3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.CursorReader;
import app.download.Download;
import app.download.DownloadItem;
import app.network.ConnectionManager;
import app.ui.BaseHolder;
import app.model.PackageValidator;

import com.meldetec.rutando.tierraDinosaurios.R;

import guide.GuideItem;

import java.lang.reflect.Field;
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
        // Moves onto the single row before readFrom reads its columns.
        rs.moveToNext();
        GuideItem item = new GuideItem(id, null);
        item.readFrom(rs);
        return item;
    }

    /**
     * Values pair with columns by position and must match their count.
     */
    private static CursorReader row(String[] columns, Object... values) {
        MatrixCursor c = new MatrixCursor(columns);
        c.addRow(values);
        CursorReader rs = new CursorReader(c, null);
        rs.moveToNext();
        return rs;
    }

    /** A catalog guide (Senda row) of the given type and download status. */
    private static Download guide(int id, String title, int type, int status) {
        // title fills nombre, type fills tipo and status fills status; every guide has program 1
        // and data version 1, and the other columns are empty or zero.
        return Download.createFromCursor(id, null, row(new String[] {"nombre", "tipo", "id_program", "card", "openType",
                "defaultAction", "status", "hasPreview", "dataVersion", "paqueteId", "areas", "badge1", "badge2",
                "badge3", "icon_res"}, title, type, 1, "", 0, "", status, 0, 1, "", "", 0, 0, 0, 0));
    }

    /**
     * Idling after setContentView runs the layout pass, so the list's children exist when the
     * caller reads them.
     */
    private static RecyclerView showList(Activity activity, RecyclerView.Adapter<?> adapter, int orientation) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.titleLabel)).getText().toString();
    }

    @Test
    public void guideRowsComeBeforeLinkRowsAndTapsReportTheGuideOrTheLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Download installed = guide(201, "Dinosaur valley", 1, 4);
        Download main = guide(202, "Main route", 2, 3);
        GuideItem museum = link(12, "Museum");
        // The guide list is a mutable copy; there is no connection, so the rows register no server
        // listener.
        GuideListAdapter adapter = new GuideListAdapter(new ArrayList<>(Arrays.asList(installed, main)),
                Arrays.asList(museum), null);
        final List<Object[]> events = new ArrayList<>();
        adapter.setListener(new GuideListListener() {
            @Override
            public void onGuideClicked(GuideListAdapter a, Download guide, int userParam) {
                events.add(new Object[] {guide, userParam});
            }

            @Override
            public void onLinkClicked(GuideListAdapter a, GuideItem card, int position) {
                events.add(new Object[] {card, position});
            }

            @Override
            public void onItemSelectionChanged(GuideListAdapter a, int position, boolean selected) {
            }
        });

        RecyclerView list = showList(activity, adapter, RecyclerView.VERTICAL);
        // The two guides come first in their given order, followed by the link.
        assertEquals(3, list.getChildCount());
        assertEquals("Dinosaur valley", title(list.getChildAt(0)));
        assertEquals("Main route", title(list.getChildAt(1)));
        assertEquals("Museum", title(list.getChildAt(2)));

        // an installed guide's row asks to open it (3), one not yet downloaded to download it (2)
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        assertEquals(3, events.size());
        assertSame(installed, events.get(0)[0]);
        assertEquals(3, events.get(0)[1]);
        assertSame(main, events.get(1)[0]);
        assertEquals(2, events.get(1)[1]);
        assertSame(museum, events.get(2)[0]);
        // The link reports its adapter position, 2, because it sits after the two guide rows.
        assertEquals(2, events.get(2)[1]);
    }

    @Test
    public void packageTileTapSelectsItAndReportsThePackage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] cols = {"nombre", "codArea", "guides"};
        // Each package row gives its name, area code and guide id list.
        PackageValidator north = PackageValidator.create(31, null, row(cols, "North", "N", "201"));
        PackageValidator south = PackageValidator.create(32, null, row(cols, "South", "S", "202"));
        PackageListAdapter adapter = new PackageListAdapter(new ArrayList<>(Arrays.asList(north, south)));
        final List<Object[]> picks = new ArrayList<>();
        adapter.setListener((a, item, position) -> picks.add(new Object[] {item, position}));

        RecyclerView list = showList(activity, adapter, RecyclerView.HORIZONTAL);
        assertEquals("North", title(list.getChildAt(0)));
        assertEquals("South", title(list.getChildAt(1)));

        list.getChildAt(1).performClick();
        // Runs any work the click posted before the selection markers are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, picks.size());
        assertSame(south, picks.get(0)[0]);
        assertEquals(1, picks.get(0)[1]);
        // Only the tapped tile shows its marker; the other is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.selectedView).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.selectedView).getVisibility());
    }

    @Test
    public void linkRowsShowTheirTitlesAndReportTheTappedLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GuideItem fossils = link(11, "Fossil trail"), museum = link(12, "Museum");
        LinkListAdapter adapter = new LinkListAdapter(Arrays.asList(fossils, museum));
        final List<Object[]> taps = new ArrayList<>();
        adapter.setListener((a, item, position) -> taps.add(new Object[] {a, item, position}));

        // LinkListAdapter backs a ListView, not a RecyclerView, so it gets its own list here.
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("Museum", ((TextView) second.findViewById(R.id.titleLabel)).getText().toString());
        // The item id is the link's id (12), not its position.
        assertEquals(12L, adapter.getItemId(1));

        second.performClick();
        assertEquals(1, taps.size());
        assertSame(adapter, taps.get(0)[0]);
        assertSame(museum, taps.get(0)[1]);
        // The listener gets the adapter, the item and its position, in that order.
        assertEquals(1, taps.get(0)[2]);
    }

    @Test
    public void aReusedRowDropsThePreviousThumbnail() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinkListAdapter adapter = new LinkListAdapter(Arrays.asList(link(11, "Fossil trail"), link(12, "Museum")));
        ListView list = new ListView(activity);
        // getView is called directly with no convertView, so no layout is needed to get a row.
        View row = adapter.getView(0, null, list);
        ImageView image = row.findViewById(R.id.image);
        // the picture the first link's thumbnail put there
        image.setImageDrawable(new ColorDrawable(0xff336699));

        // the row is reused for a link with no thumbnail
        assertSame(row, adapter.getView(1, row, list));
        assertNull(image.getDrawable());

        // a guide row reused for another guide drops it too
        GuideListAdapter guides = new GuideListAdapter(new ArrayList<>(Arrays.asList(guide(201, "Dinosaur valley", 1, 4),
                guide(202, "Main route", 1, 4))), null, null);
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        // One holder bound twice simulates recycling: guide 201 first, then guide 202 in the same
        // views.
        BaseHolder holder = guides.onCreateViewHolder(parent, 0);
        guides.onBindViewHolder(holder, 0);
        ImageView thumb = holder.itemView.findViewById(R.id.thumbImage);
        thumb.setImageDrawable(new ColorDrawable(0xff336699));
        guides.onBindViewHolder(holder, 1);
        assertNull(thumb.getDrawable());
    }

    @Test
    public void aDownloadingRowStopsListeningToTheServerWhenReleased() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectionManager connections = ConnectionManager.getInstance();
        // Reads the private listener list by reflection; it is the live list, so its size follows
        // each registration and removal.
        Field field = ConnectionManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(connections);
        Download coast = guide(203, "Coast route", 1, 3);
        // The attached DownloadItem, with status 1, is what makes this guide's row a downloading
        // row.
        coast.setItem(new DownloadItem(row(new String[] {"id", "id_guia", "status"}, 1, 203, 1), null));
        GuideListAdapter adapter = new GuideListAdapter(new ArrayList<>(Arrays.asList(coast)), null,
                connections.getBestConnection());
        // Counted before the list is shown, so binding the one row should add exactly one
        // listener.
        int before = listeners.size();

        showList(activity, adapter, RecyclerView.VERTICAL);
        assertEquals(before + 1, listeners.size());
        // the screen lets its rows go
        adapter.clearHolders();
        // Releasing the holders unregisters the row, bringing the count back.
        assertEquals(before, listeners.size());
    }
}
