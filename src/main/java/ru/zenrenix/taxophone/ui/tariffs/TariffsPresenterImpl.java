/*
 * Presenter for the tariffs screen. On loadTariffs it asks the company provider for the tariffs of
 * the city provider's current company and hands the text to the attached view. The constructor
 * fills both provider fields, so they are in place before any call.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;

public final class TariffsPresenterImpl implements TariffsContract.TariffsPresenter {

    public TaxiCompanyProvider taxiCompanyProvider;

    public CityProvider vtmGroupProvider;


    private TariffsContract.View2 view;


    public TariffsPresenterImpl() {
        injectDependencies();
    }


    @Override
    public void onStart() {
        // no-op
    }

    @Override
    public void onStop() {
        // no-op
    }

    @Override
    public void attachView(TariffsContract.View2 view) {
        this.view = view;
    }

    @Override
    public void loadTariffs() {
        // view is null until attachView runs, so calling this first throws NullPointerException.
        view.showTariffs(findCompanyTitle());
    }

    /**
     * Despite its name, this returns the tariffs text that TaxiCompanyProvider gives for the
     * current company.
     */
    private String findCompanyTitle() {
        return taxiCompanyProvider.getTariffs(vtmGroupProvider.getCurrentCompany());
    }

    public void injectDependencies() {
        TaxophoneApplication.getApplication().getInjector().getComponent().getPresenterComponent().inject(this);
    }

}
