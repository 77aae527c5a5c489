package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

/**
 * Lists the cities to choose from; the current city carries the selected mark. Clicks report the
 * row position.
 */
public class CityAdapter extends SelectableAdapter<CityAdapter.CityViewHolder> {

    private final Context context;
    private List<GeoObject> items = new ArrayList<>();

    public CityAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the list (null counts as empty) and redraws the rows.
     */
    public void setItems(List<GeoObject> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public CityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_select, parent, false);
        return new CityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CityViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    class CityViewHolder extends RecyclerView.ViewHolder {
        private final View root;
        private final TextView titleView;
        private final ImageView markView;

        CityViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.item_select_view);
            titleView = view.findViewById(R.id.item_select_title);
            markView = view.findViewById(R.id.item_select_mark);
        }

        void bind(GeoObject city, int position) {
            titleView.setText(city != null ? city.getName() : "");

            GeoObject currentCity = CityProvider.getInstance().getCurrentCity();
            boolean selected = city != null && currentCity != null && city.getId() == currentCity.getId();
            markView.setImageDrawable(ContextCompat.getDrawable(context,
                    selected ? R.drawable.icon_radio_button_active : R.drawable.icon_radio_button_inactive));

            bindClickListener(root, position);
        }
    }
}
