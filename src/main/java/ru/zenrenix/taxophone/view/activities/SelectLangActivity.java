/*
 * Shows the languages offered by LocaleProvider in a list. Picking one sets it as the app
 * language, relaunches MainActivity and closes this screen. The list is fetched with RxJava on the
 * io scheduler and delivered on the main thread, where it is stored and handed to the adapter;
 * errors go to Logger. The subscription is kept in a CompositeDisposable that is cleared in
 * onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.adapters.LanguageAdapter;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class SelectLangActivity extends RestartAppActivity {

    private TopBarView topBar;

    private LanguageAdapter adapter;

    private List<LocaleOption> languages;

    /**
     * Holds the language subscription so onDestroy can cancel it; clear() cancels what it holds
     * but, unlike dispose(), leaves the container usable.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public static void start(Context context) {
        Intent intent = new Intent(context, SelectLangActivity.class);
        context.startActivity(intent);
    }

    /**
     * Matches RxJava's Consumer signature, which is why it declares throws Exception.
     */
    private static void logError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private void onLanguagesLoaded(List<LocaleOption> languageOptions) throws Exception {
        // Kept alongside the adapter so a tapped position can be mapped back to its LocaleOption;
        // null until this runs.
        languages = languageOptions;
        adapter.setItems(languageOptions);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onLanguageSelected(int position) {
        // The list and the adapter items are set together in onLanguagesLoaded, so a position from
        // a tap indexes the same list.
        LocaleProvider.getInstance().setLanguage(languages.get(position));
        // The language is stored before the launch, so it is already in place when MainActivity
        // starts.
        MainActivity.launch(this);
        finish();
    }

    private void updateTitle() {
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_select_lang_title));
            topBar.updateTitle();
        }
    }

    private void setupTopBar() {
        topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(this::onBackClicked);
        topBar.setButtonsVisible(true, false);
        topBar.setShouldShowTitle(true);
        updateTitle();
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
    }

    private void setupRecycler() {
        adapter = new LanguageAdapter(this);
        adapter.setOnItemSelectedListener(this::onLanguageSelected);

        RecyclerView languageRecycler = findViewById(R.id.select_lang_recycler);
        languageRecycler.setLayoutManager(new LinearLayoutManager(this));
        languageRecycler.setAdapter(adapter);
    }

    private void loadLanguages() {
        // Started after setupRecycler because onLanguagesLoaded writes into the adapter created
        // there.
        Disposable disposable = LocaleProvider.getInstance().getLanguages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLanguagesLoaded, SelectLangActivity::logError);

        disposables.add(disposable);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_select_lang);
        setupTopBar();
        setupRecycler();
        loadLanguages();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so a late result is not delivered to the adapter of a
        // destroyed screen.
        disposables.clear();

        super.onDestroy();
    }
}
