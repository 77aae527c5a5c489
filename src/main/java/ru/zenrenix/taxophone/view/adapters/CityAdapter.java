/*
 * Fills the shared select row of SelectListAdapter with a city name and marks the row whose id
 * equals the id of CityProvider's current city.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.view.adapters.common.SelectListAdapter;

/**
 * Lists the cities to choose from; the current city carries the selected mark. Clicks report the
 * row position.
 */
public class CityAdapter extends SelectListAdapter<GeoObject> {

    public CityAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bind(SelectViewHolder holder, GeoObject city) {
        holder.titleView.setText(city != null ? city.getName() : "");

        GeoObject currentCity = CityProvider.getInstance().getCurrentCity();
        // The current city is read at every bind, so after it changes, rows show the new mark only
        // once they are bound again; a null city on either side gives no mark.
        setSelectedMark(holder, city != null && currentCity != null && city.getId() == currentCity.getId());
    }
}
