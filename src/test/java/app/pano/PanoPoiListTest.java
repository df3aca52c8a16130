package app.pano;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.meldetec.library.extensions.ar.ARItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import model.Poi;
import views.ItemView;

/**
 * The panorama's POI list: the items on screen, sorted, shown as rows that report the tapped item;
 * the minicard's navigation by POI id.
 */
@RunWith(RobolectricTestRunner.class)
public class PanoPoiListTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static ARItem item(String id, String title) {
        // A null id builds an item with no POI behind it.
        return new ARItem(title, null, null, null, null, id != null ? new Poi(id, title, null, 0, null) : null);
    }

    @Test
    public void visibleItemsAreListedByNameAndARowTapReportsItsItem() {
        ItemListAdapter adapter = new ItemListAdapter(context);
        final ARItem[] clicked = new ARItem[1];
        adapter.setItemClickListener((a, item) -> clicked[0] = item);
        ARItem zorro = item("p1", "Zorro");
        ARItem arbol = item("p2", "Árbol fósil");
        ARItem huella = item("p3", "huella");
        adapter.setItems(new ArrayList<>(Arrays.asList(zorro, arbol, huella)));

        assertEquals(3, adapter.getCount());
        // Titles sort ignoring case and accents. A plain character sort would put "Zorro" before
        // "huella" and "Árbol fósil" last.
        assertSame(arbol, adapter.getItem(0));
        assertSame(huella, adapter.getItem(1));
        assertSame(zorro, adapter.getItem(2));

        View row = adapter.getView(1, null, null);
        assertSame(huella, ((ItemView) row).getItem());
        row.performClick();
        assertSame(huella, clicked[0]);

        // a row handed back is rebound to another item
        assertSame(row, adapter.getView(2, row, null));
        row.performClick();
        assertSame(zorro, clicked[0]);

        // cleared: rows keep no item and report nothing
        clicked[0] = null;
        adapter.clear();
        // Clearing the adapter also unbinds rows it handed out earlier.
        assertNull(((ItemView) row).getItem());
        row.performClick();
        assertNull(clicked[0]);
    }

    @Test
    public void navigationListHoldsPoiIdsAndAnIdFindsItsAdapterPosition() {
        ItemListAdapter adapter = new ItemListAdapter(context);
        ARItem marker = item(null, "Mirador");
        ARItem cueva = item("cueva", "Cueva");
        adapter.setItems(new ArrayList<>(Arrays.asList(marker, cueva)));

        // The item without a POI gives no id.
        assertEquals(Arrays.asList("cueva"), adapter.getItemIds());
        assertEquals(1, adapter.findIndex("cueva"));
        assertSame(cueva, adapter.getItem(adapter.findIndex("cueva")));
        // Ids are matched with case, so "Cueva" is not found.
        assertEquals(-1, adapter.findIndex("Cueva"));

        // an item without a POI goes first and leaves the POIs in name order
        adapter.setItems(new ArrayList<>(Arrays.asList(item("zorro", "Zorro"), marker, cueva)));
        assertEquals(Arrays.asList("cueva", "zorro"), adapter.getItemIds());
    }
}
