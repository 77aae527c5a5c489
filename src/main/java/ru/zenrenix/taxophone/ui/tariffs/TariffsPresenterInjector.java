/*
 * Static setters that place the company provider and the city provider into a
 * TariffsPresenterImpl's public fields. This lets code outside the presenter supply the two
 * dependencies that findCompanyTitle reads.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;

public final class TariffsPresenterInjector {

    public static void setTaxiCompanyProvider(TariffsPresenterImpl tariffsPresenter, TaxiCompanyProvider taxiCompanyProvider) {
        tariffsPresenter.taxiCompanyProvider = taxiCompanyProvider;
    }

    public static void setVtmGroupProvider(TariffsPresenterImpl tariffsPresenter, CityProvider vtmGroupProvider) {
        tariffsPresenter.vtmGroupProvider = vtmGroupProvider;
    }

}
