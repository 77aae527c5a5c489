/*
 * Shows BundleType options as a radio-style list, where the option equal to
 * SpecialTransportRepository's selected option is drawn active and the rest inactive. Each bind
 * reads the selected option afresh, so rebinding after the repository changes moves the active
 * mark. Click handling comes from SelectableAdapter's bindClickListener on each row container.
 * setItems only stores the list; the caller must request the refresh.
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

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

public class RequirementsAdapter2 extends SelectableAdapter {

    private final Context context;
    /**
     * May stay null until setItems is called; getItemCount reports 0 in that case.
     */
    private List<BundleType> items;

    class RequirementViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private TextView title;
        private ImageView icon;

        RequirementViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_requirements_view);
            title = itemView.findViewById(R.id.item_requirements_title);
            // Long option names wrap onto up to four lines.
            title.setMaxLines(4);
            icon = itemView.findViewById(R.id.item_requirements_icon);
        }

        void bind(int position) {
            // Out-of-range positions and null entries are skipped, leaving the holder's views as
            // they were.
            if (position >= 0 && position < items.size()) {
                BundleType item = items.get(position);
                if (item != null) {
                    BundleType selectedItem = SpecialTransportRepository.getInstance().getSelectedOption();
                    title.setText(item.getName());

                    // The match uses BundleType's equals, so a null selected option leaves every
                    // row inactive.
                    if (item.equals(selectedItem)) {
                        icon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_radio_button_active));
                        title.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                    } else {
                        icon.setImageResource(R.drawable.icon_radio_button_inactive);
                        title.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
                    }

                    // Bound with the adapter position, so the third row passes 2.
                    bindClickListener(container, position);
                }
            }
        }
    }

    public RequirementsAdapter2(Context context) {
        this.context = context;
    }

    /**
     * Does not call notifyDataSetChanged, so the list shows the new items only after the caller
     * refreshes the adapter.
     */
    public void setItems(List<BundleType> items) {
        this.items = items;
    }

    public void bindItem(RequirementViewHolder holder, int position) {
        holder.bind(position);
    }

    public RequirementViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RequirementViewHolder) holder, position);
    }
}
