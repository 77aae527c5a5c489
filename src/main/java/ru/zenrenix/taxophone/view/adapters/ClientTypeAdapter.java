/*
 * Binds a list of ClientInfo entries into rows that show the name and an entity or individual
 * label. The row matching ClientTypeManager's selected client info is highlighted. bind reads the
 * current selection on every binding, so refreshing the adapter after the selection changes
 * updates the highlight. Row clicks are wired through SelectableAdapter's bindClickListener with
 * the row position.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

public class ClientTypeAdapter extends SelectableAdapter {
    private List<ClientInfo> clientTypes;

    public void setClientTypes(List<ClientInfo> clientTypes) {
        // A null argument is stored as an empty list, so setting a null list shows zero rows.
        this.clientTypes = clientTypes == null ? new ArrayList<>() : clientTypes;
    }

    @Override
    public int getItemCount() {
        return clientTypes != null ? clientTypes.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ClientTypeViewHolder) holder, position);
    }

    public void bindHolder(ClientTypeViewHolder holder, int position) {
        holder.bind(position);
    }

    public ClientTypeViewHolder createHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_client_type_horizontal_adapter_view, parent, false);
        return new ClientTypeViewHolder(row);
    }

    public class ClientTypeViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout rootView;
        private TextView nameView;
        private TextView descView;

        public ClientTypeViewHolder(View view) {
            super(view);

            rootView = view.findViewById(R.id.root_view);
            nameView = view.findViewById(R.id.client_type_name);
            descView = view.findViewById(R.id.client_type_desc);
        }

        private void bindName(ClientInfo clientType) {
            this.nameView.setText(clientType.getName());
            // Only ENTITY gets the entity label; every other client type is described as
            // individual.
            switch (clientType.getClientType()) {
                case ENTITY: {
                    this.descView.setText(R.string.activity_balance_item_client_type_entity);
                    break;
                }

                default:
                    this.descView.setText(R.string.activity_balance_item_client_type_individual);
            }
        }

        private void highlightSelected(ClientInfo clientType, ClientInfo selectedType) {
            var context = TaxophoneApplication.getAppContext();

            // With no selection, the background and text colours are not touched and keep whatever
            // the recycled row last had. Otherwise, rows are matched with equals.
            if (selectedType != null) {
                int selectedColor;
                if (selectedType.equals(clientType)) {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background);

                    selectedColor = R.color.accent;
                } else {
                    rootView.setBackgroundResource(android.R.color.transparent);

                    selectedColor = R.color.secondary_accent_color;
                }

                nameView.setTextColor(ContextCompat.getColor(context, selectedColor));
                descView.setTextColor(ContextCompat.getColor(context, selectedColor));
            }
        }

        void bind(int position) {
            // Positions outside the list return early, so a stale position binds nothing instead
            // of throwing.
            if (clientTypes == null || position < 0 || position >= clientTypes.size()) {
                return;
            }

            var clientType = clientTypes.get(position);
            var selectedType = ClientTypeManager.getInstance().getSelectedClientInfo();
            if (clientType != null) {
                this.bindName(clientType);
                this.highlightSelected(clientType, selectedType);
                // rootView and the position go to the base class's bindClickListener, which
                // handles the selection click.
                bindClickListener(rootView, position);
            }
        }
    }
}
