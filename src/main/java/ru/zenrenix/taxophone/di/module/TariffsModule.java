/*
 * Supplies the tariffs screen's presenter and view to TariffsComponent; every view is built on the
 * activity passed to the constructor.
 */
package ru.zenrenix.taxophone.di.module;

import dagger.Module;
import dagger.Provides;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsContract;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl;
import ru.zenrenix.taxophone.ui.tariffs.TariffsView;

/**
 * Presenter and view of the tariffs screen. The view is created on the activity it is shown in.
 */
@Module
public class TariffsModule {

    private final TariffsActivity activity;

    public TariffsModule(TariffsActivity activity) {
        this.activity = activity;
    }

    /**
     * Unscoped, so every injection point gets a new presenter.
     */
    @Provides
    TariffsContract.TariffsPresenter providePresenter() {
        return new TariffsPresenterImpl();
    }

    @Provides
    TariffsContract.View2 provideView() {
        return new TariffsView(activity);
    }
}
