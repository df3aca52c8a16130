/*
 * Lets the user pick a content language from the languages of a server connection named in the
 * launching intent, with the current language preselected. onCreate looks up that connection and
 * builds the list only when the connection exists. A tap in the list reaches finishWithLanguage
 * through selectionCallback, which sets a result carrying the chosen code and then leaves through
 * onBackPressed. While the screen is resumed, an animated logo cycles through icons named in a
 * text resource.
 */
package app.base;

import app.text.TextManager;

import app.text.ViewUtils;

import app.network.ConnectionManager;
import app.network.ServerManager;

import app.language.LanguageAdapter;

import app.language2.Language;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.ui.GridSpacingDecoration;

import java.util.ArrayList;

public class LanguageSelectActivity extends BaseActivity {
    protected ServerManager server;
    protected RecyclerView languageList;
    /**
     * Language code from the intent. It is preselected in the list and compared, ignoring case,
     * with the user's choice.
     */
    protected String defaultLanguage;
    private ImageView logo;

    /**
     * Forwards list selections to finishWithLanguage.
     */
    private final LanguageAdapter.OnLanguageSelectedListener selectionCallback = (sender, language) -> {
        this.finishWithLanguage(language);
    };

    private void setupViews(Bundle savedInstanceState) {
        languageList = findViewById(R.id.languageList);
        logo = findViewById(R.id.logo);
        if (languageList != null) {
            languageList.setHasFixedSize(true);

            LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            languageList.setLayoutManager(llm);
            int itemMargin = getResources().getDimensionPixelSize(R.dimen.view_padding_10);
            languageList.addItemDecoration(new GridSpacingDecoration(0, itemMargin, 0, 1));
            // The adapter takes the languages from the connection's data store, which is why
            // setupViews runs only when a server was found.
            LanguageAdapter adapter = new LanguageAdapter(server.getDataStore().getLanguages());
            adapter.selectByCode(defaultLanguage);
            adapter.setOnLanguageSelectedListener(selectionCallback);
            languageList.setAdapter(adapter);
        }

        // The "lang_icons" text is split on the pipe character into the frames of the logo
        // animation.
        ArrayList<String> icons = TextManager.parseStringList(TextManager.getInstance().getString("lang_icons"), "\\|");
        ViewUtils.setImageDrawableSafe(logo, ViewUtils.createFrameAnimation(this, icons, 4000));

    }

    @Override
    public void onBackPressed() {
        ConnectionManager.getInstance().logAction(6);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skselect_language);
        this.server = ConnectionManager.getInstance().findConnection(getIntent().getStringExtra("com.meldetec.rutando.JGSelectLanguageActivity.server"));
        this.defaultLanguage = getIntent().getStringExtra("com.meldetec.rutando.JGSelectLanguageActivity.default");
        if (this.server != null) {
            setupViews(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is detached from the list before it is recycled, so the list no longer draws
        // from it.
        if (languageList != null) {
            LanguageAdapter adapter = (LanguageAdapter) languageList.getAdapter();
            languageList.setAdapter(null);
            if (adapter != null) {
                adapter.recycle();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ViewUtils.stopFrameAnimation(this.logo);
        ConnectionManager.getInstance().pauseRunningTime();
    }

    public void onPressBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewUtils.startFrameAnimation(this.logo, this, android.R.anim.fade_in, 500, 500);
        ConnectionManager.getInstance().resumeRunningTime();
    }

    private void finishWithLanguage(Language language) {
        // Picking the current language, or none, leaves no result set, so the caller gets the
        // default result.
        if (language != null && !language.getCountryCode().equalsIgnoreCase(defaultLanguage)) {
            Intent data = new Intent();
            data.putExtra("language", language.getCountryCode());
            setResult(Activity.RESULT_OK, data);
        }
        // Leaving through onBackPressed also logs the same action as a back press.
        onBackPressed();
    }

}
