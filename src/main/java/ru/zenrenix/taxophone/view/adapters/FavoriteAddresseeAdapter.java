/*
 * Shows favourite addresses as rows with a name, title and subtitle, and routes two kinds of tap.
 * The delete button goes to this class's OnItemClickListener with the address and position. A row
 * tap goes through the inherited click binding to the listener given to setOnEditListener. The
 * list passed to setItems is held by reference.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.model.HistoryAddress;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

public class FavoriteAddresseeAdapter extends SelectableAdapter {

    /**
     * Starts empty so getItemCount works before setItems. It must never become null, since
     * getItemCount calls size() on it directly.
     */
    private List<HistoryAddress> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void setItems(List<HistoryAddress> items) {
        this.items = items;
    }

    public void setOnItemSelectedListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Row taps (the address is opened for editing) report the row position. Named apart from the
     * delete listener above, which shares the inherited setter's name.
     */
    public void setOnEditListener(OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FavoriteViewHolder) holder, position);
    }

    public void bindItem(FavoriteViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    public FavoriteViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_favorite_addressees_view, parent, false);
        return new FavoriteViewHolder(listItem);
    }

    public class FavoriteViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout rootView;
        private ImageView iconView;
        private TextView nameView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageButton deleteButton;

        public FavoriteViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.favorite_item_root);
            iconView = view.findViewById(R.id.favorite_icon);
            nameView = view.findViewById(R.id.favorite_name);
            titleView = view.findViewById(R.id.favorite_title);
            subtitleView = view.findViewById(R.id.favorite_subtitle);
            deleteButton = view.findViewById(R.id.delete_icon);
        }


        /**
         * Does nothing when no delete listener is set. The address and position passed on are the
         * ones captured when the row was bound.
         */
        private void onDeleteClick(HistoryAddress address, int position, View view) {
            if (listener != null) {
                listener.onFavoriteDeleteRequested(address, position);
            }
        }

        void bind(HistoryAddress val, int position) {
            // A null address leaves the recycled holder's old content and listeners in place.
            if (val != null) {
                iconView.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.disabled_marker_color));
                nameView.setText(val.getName());
                titleView.setText(val.getTitle());
                subtitleView.setText(val.getSubtitle());
                // The lambda captures this bind's address and position, and it replaces the
                // previous item's listener when the holder is reused.
                deleteButton.setOnClickListener(view -> onDeleteClick(val, position, view));
                bindClickListener(rootView, position);
            }
        }
    }

    /**
     * Receives delete requests; position is the adapter position at the time the row was bound.
     */
    public interface OnItemClickListener {
        void onFavoriteDeleteRequested(HistoryAddress address, int position);
    }
}
