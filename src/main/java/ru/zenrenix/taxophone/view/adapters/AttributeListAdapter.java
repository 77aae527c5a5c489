/*
 * A RecyclerView adapter that shows each Requirement as a row with its name and a radio icon. The
 * look of a row comes only from the requirement's boolean value. When the value is on, the row
 * gets the primary text colour and the active icon; when it is off or missing, it gets the
 * secondary colour and the inactive icon. The adapter keeps no selection of its own;
 * SelectableAdapter reports clicks by position.
 */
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
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

/**
 * Lists requirements as radio rows: a requirement whose boolean value is on carries the active
 * mark. Clicks report the row position; the host changes the values.
 */
public class AttributeListAdapter extends SelectableAdapter<AttributeListAdapter.AttributeViewHolder> {

    private final Context context;
    /**
     * Starts empty so that getItemCount works before setItems is called.
     */
    private List<Requirement> items = new ArrayList<>();

    public AttributeListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the list (null counts as empty) without notifying; the caller refreshes the adapter.
     */
    public void setItems(List<Requirement> items) {
        // The list is held as given, not copied, so later changes to it show up after the caller
        // refreshes.
        this.items = items != null ? items : new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public AttributeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        return new AttributeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AttributeViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    class AttributeViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup container;
        private final TextView title;
        private final ImageView icon;

        AttributeViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_requirements_view);
            title = itemView.findViewById(R.id.item_requirements_title);
            icon = itemView.findViewById(R.id.item_requirements_icon);
        }

        /**
         * A null requirement shows an empty row that still reports clicks.
         */
        void bind(Requirement requirement, int position) {
            Requirement.Value value = requirement != null ? requirement.getValue() : null;
            // A missing value counts as off: a requirement whose value is true is checked; one
            // whose value is false or absent is not.
            boolean checked = value != null && value.getBooleanValue();

            title.setText(requirement != null ? requirement.getName() : "");
            // Colour and icon are set on every bind, in both states, because rows are reused and
            // would otherwise keep the previous requirement's look.
            title.setTextColor(ContextCompat.getColor(context,
                    checked ? R.color.primary_text_color : R.color.secondary_text_color));
            icon.setImageDrawable(ContextCompat.getDrawable(context,
                    checked ? R.drawable.icon_radio_button_active : R.drawable.icon_radio_button_inactive));

            // The listener goes on the row's layout container, with the position of this bind.
            bindClickListener(container, position);
        }
    }
}
