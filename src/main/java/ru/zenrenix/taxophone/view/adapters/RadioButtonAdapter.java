/*
 * Shows ClientInfo entries as radio-button rows, each with a fixed icon, a title from
 * ClientTypeManager and a subtitle for entity clients. The filled radio image marks the entry
 * whose id equals that of ClientTypeManager's selected client info, and this is read fresh on
 * every bind. Clicks go through SelectableAdapter's bindClickListener with the row position.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

public class RadioButtonAdapter extends SelectableAdapter {

    private List<ClientInfo> items;
    /**
     * Used only to load the inactive radio image; the active image and the icon come through
     * DrawableUtils.
     */
    private Context context;


    public RadioButtonAdapter(Context context) {
        items = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((RadioButtonViewHolder) holder, position);
    }

    public void setItems(List<ClientInfo> items) {
        // The list is stored as given; getItemCount and bindHolder read it without a null check,
        // so callers must pass a non-null list.
        this.items = items;
    }

    public void bindHolder(RadioButtonViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    public RadioButtonViewHolder createHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_radio_button_view, parent, false);
        return new RadioButtonViewHolder(row);
    }

    class RadioButtonViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rootView;
        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView imageView;

        RadioButtonViewHolder(View view) {
            super(view);

            rootView = view.findViewById(R.id.item_radio_button_view);
            iconView = view.findViewById(R.id.item_radio_button_icon);
            titleView = view.findViewById(R.id.item_radio_button_title);
            subtitleView = view.findViewById(R.id.item_radio_button_subtitle);
            imageView = view.findViewById(R.id.tem_radio_button_image);
        }

        void bind(ClientInfo clientType, int position) {

            iconView.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_beznal));
            titleView.setText(ClientTypeManager.getInstance().getTitle(clientType));
            // Only INDIVIDUAL and ENTITY change the subtitle: INDIVIDUAL hides it and ENTITY shows
            // the client name. Any other type leaves the subtitle as the recycled row last had it.
            switch (clientType.getClientType()) {
                case INDIVIDUAL: {
                    subtitleView.setText("");
                    subtitleView.setVisibility(View.GONE);

                    break;
                }
                case ENTITY: {
                    subtitleView.setText(clientType.getName());
                    subtitleView.setVisibility(View.VISIBLE);

                    break;
                }
            }

            final ClientInfo selectedType = ClientTypeManager.getInstance().getSelectedClientInfo();

            // Selection is matched by id, not equals. For example, a selected entry with id 4
            // lights up every row whose ClientInfo has id 4.
            if (selectedType != null && selectedType.getId() == clientType.getId()) {
                imageView.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_radio_button_active));
            } else {
                imageView.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.icon_radio_button_inactive));
            }

            bindClickListener(rootView, position);
        }
    }
}
