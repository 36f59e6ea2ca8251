/*
 * Lists the languages from LocaleManager in a RecyclerView and acts on a tap: the language already
 * in use just closes the screen, while any other is stored, applied and followed by a restart of
 * the app.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.core.locale.models.LanguageItem;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;
import ru.zenrenix.taxophone.view.adapters.LanguageAdapter;

/**
 * Chooses the app's language. The choice is stored and the app starts again from the start
 * screen, so that every screen shows it.
 */
public class SelectLangActivity extends BaseActivity {

    /**
     * Kept so that the position the adapter reports on a tap indexes the same list the adapter was
     * given.
     */
    private List<LanguageItem> languages;

    /**
     * The settings start it with the application context, hence a new task then.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SelectLangActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lang);

        ScreenHelper.setupTopBar(this, findViewById(R.id.top_bar_view), getString(R.string.activity_select_lang_title));

        // Read once at creation, so the list stays as it was until the screen is created again.
        languages = LocaleManager.getInstance().getLanguages();

        LanguageAdapter adapter = new LanguageAdapter();
        adapter.setOnItemClickListener(this::onLanguageClick);

        RecyclerView recyclerView = findViewById(R.id.languages_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setLanguages(languages);
    }

    private void onLanguageClick(int position) {
        LanguageItem language = languages.get(position);
        // Tapping the current language skips the restart, since nothing on screen would change.
        if (LocaleManager.getInstance().isLanguageSelected(language)) {
            finish();
            return;
        }

        // setLanguage comes before applyLocale so that the locale applied is the new choice, and
        // the restart then rebuilds the screens already open with it.
        LocaleManager.getInstance().setLanguage(language);
        LocaleManager.getInstance().applyLocale();
        ScreenHelper.restartApp(this);
    }
}
