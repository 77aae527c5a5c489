/*
 * Writes the view and the presenter straight into TariffsActivity's fields, so code outside the
 * activity can supply both.
 */
package ru.zenrenix.taxophone.ui.tariffs;

public final class TariffsActivityInjector {

    public static void setView(TariffsActivity tariffsActivity, TariffsContract.View2 view) {
        tariffsActivity.view = view;
    }

    public static void setPresenter(TariffsActivity tariffsActivity, TariffsContract.TariffsPresenter presenter) {
        tariffsActivity.presenter = presenter;
    }

}
