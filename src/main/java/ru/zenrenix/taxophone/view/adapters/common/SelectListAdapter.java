/*
 * Generic single-choice list. The base class inflates the rows, keeps the items and wires the
 * clicks, and a subclass fills each row in bind. onBindViewHolder calls the subclass bind first
 * and then attaches the click, which reports the row position through SelectableAdapter.
 * setSelectedMark gives subclasses the shared radio-button drawables.
 */
package ru.zenrenix.taxophone.view.adapters.common;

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

/**
 * Lists choices in rows of R.layout.list_item_select (optional logo, title, optional subtitle and
 * a selection mark). Clicks report the row position.
 */
public abstract class SelectListAdapter<T> extends SelectableAdapter<SelectListAdapter.SelectViewHolder> {

    /**
     * Used for the mark drawables and open to subclasses, for example as the context for image
     * loading.
     */
    protected final Context context;
    private List<T> items = new ArrayList<>();

    protected SelectListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the list (null counts as empty) and redraws the rows.
     */
    public void setItems(List<T> items) {
        // The list is kept by reference. A full notifyDataSetChanged redraws every row, since
        // nothing tracks what changed.
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public SelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_select, parent, false);
        return new SelectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectViewHolder holder, int position) {
        // The subclass fills the row before its click is attached, so a subclass cannot replace
        // the root's click listener.
        bind(holder, items.get(position));
        bindClickListener(holder.root, position);
    }

    /**
     * A row is reused for other items, so a subclass must set every optional view, logo and
     * subtitle included, on each bind.
     */
    protected abstract void bind(SelectViewHolder holder, T item);

    /**
     * The drawable is fetched on every call, so it always matches the flag passed in.
     */
    protected void setSelectedMark(SelectViewHolder holder, boolean selected) {
        holder.markView.setImageDrawable(ContextCompat.getDrawable(context,
                selected ? R.drawable.icon_radio_button_active : R.drawable.icon_radio_button_inactive));
    }

    /**
     * The content views are public so subclasses in other packages can fill them. The root stays
     * private because only the base class puts the click on it.
     */
    public static class SelectViewHolder extends RecyclerView.ViewHolder {
        private final View root;
        public final ImageView logoView;
        public final TextView titleView;
        public final TextView subtitleView;
        public final ImageView markView;

        SelectViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.item_select_view);
            logoView = view.findViewById(R.id.item_select_logo);
            titleView = view.findViewById(R.id.item_select_title);
            subtitleView = view.findViewById(R.id.item_select_subtitle);
            markView = view.findViewById(R.id.item_select_mark);
        }
    }
}
