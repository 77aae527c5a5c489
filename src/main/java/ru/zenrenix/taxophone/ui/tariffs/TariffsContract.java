/*
 * Defines the tariffs screen's pair of roles: a presenter that loads the tariffs, and the view it
 * drives, which shows the tariffs text and sets up the top bar.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.ui.callbacks.Contracts;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class TariffsContract {

    public interface TariffsPresenter extends Contracts.Presenter<View2> {

        void loadTariffs();

    }


    public interface View2 {

        void showTariffs(String tariffs);

        void setupTopBar(TopBarView topBarView, Contracts.ClickListener clickListener);

    }

}
