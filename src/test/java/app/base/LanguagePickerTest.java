package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.tierraDinosaurios.R;
import com.meldetec.rutando.tierraDinosaurios.SKSelectLanguageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DatabaseHandle;
import app.network.ConnectionManager;
import app.network.ServerManager;

@RunWith(RobolectricTestRunner.class)
public class LanguagePickerTest {

    @Test
    public void listsTheCatalogsLanguagesWithTheCurrentOneCheckedAndReturnsTheChosenCode() throws Exception {
        ServerManager server = ConnectionManager.getInstance().getBestConnection();
        // Started with the app, it loads the catalog shipped with it.
        for (int i = 0; i < 500 && server.getDataStore().getLanguages() == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(server.getDataStore().getLanguages());
        // A second Spanish of the catalog, next to the shipped one (the app's UI speaks Spanish).
        DatabaseHandle catalog = server.getDatabaseManager().getDatabase(1);
        assertTrue(catalog.open());
        ContentValues row = new ContentValues();
        row.put("id_lang", "3");
        row.put("code", "es-mx");
        row.put("descrip", "Español (México)");
        row.put("orden", 3);
        catalog.insert("Languages_v2", row);
        catalog.close();
        assertTrue(server.getDataStore().reloadLanguages());

        // As the intro screen sends them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SKSelectLanguageActivity.class)
                .putExtra("com.meldetec.rutando.JGSelectLanguageActivity.server", server.getServerId())
                .putExtra("com.meldetec.rutando.JGSelectLanguageActivity.default", "es");
        SKSelectLanguageActivity activity = Robolectric.buildActivity(SKSelectLanguageActivity.class, intent).setup().get();

        RecyclerView list = activity.findViewById(R.id.languageList);
        assertEquals(2, list.getChildCount());
        View mexico = null;
        for (int i = 0; i < list.getChildCount(); ++i) {
            View item = list.getChildAt(i);
            String code = ((TextView) item.findViewById(R.id.codeLabel)).getText().toString();
            boolean checked = item.findViewById(R.id.selectedIcon).getVisibility() == View.VISIBLE;
            assertEquals(code, "ES".equals(code), checked);
            if ("MX".equals(code)) {
                mexico = item;
                assertEquals("Español (México)", ((TextView) item.findViewById(R.id.titleLabel)).getText().toString());
            }
        }
        assertNotNull(mexico);

        mexico.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("MX", shadowOf(activity).getResultIntent().getStringExtra("language"));
    }
}
