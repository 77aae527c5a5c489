/*
 * Dagger component for the tariffs screen: inject fills the activity's @Inject members from
 * TariffsModule, which must be given to the builder.
 */
package ru.zenrenix.taxophone.di.component;

import dagger.Component;
import ru.zenrenix.taxophone.di.module.TariffsModule;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

/**
 * Graph of the tariffs screen; Dagger generates DaggerTariffsComponent from it.
 */
@Component(modules = TariffsModule.class)
public interface TariffsComponent {

    void inject(TariffsActivity activity);
}
