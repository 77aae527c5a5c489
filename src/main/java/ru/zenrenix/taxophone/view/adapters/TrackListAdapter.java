/*
 * Shows the route addresses of an order as a RecyclerView list that can be reordered by dragging
 * and trimmed by swipe or a delete button. The work mode set through setWorkMode decides what is
 * allowed. With UNCREATED_ORDER every row can move or be removed. With CREATED_ORDER the first
 * row, the departure, is fixed, and some controls on the last row also depend on OrderProvider
 * state. Each change to the shared orders list is reported to the Listener and to analytics.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;
import ru.zenrenix.taxophone.view.adapters.drag.AddressesReorderListener;
import ru.zenrenix.taxophone.view.adapters.drag.ItemTouchListener;
import ru.zenrenix.taxophone.view.adapters.drag.ItemTouchViewHolder;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

public class TrackListAdapter extends SelectableAdapter implements ItemTouchListener {

    /**
     * Callers are told after any reorder or removal. onOrderDeleted is only sent when a row is
     * removed while an order is already created.
     */
    public interface Listener {
        void onOrdersChanged();
        void onOrderDeleted();
    }

    /**
     * Read by onItemMove, onItemDismiss, deleteItem and bind, so changing it only affects rows
     * bound afterwards.
     */
    private MenuTrackListView.WorkMode orderMode = MenuTrackListView.WorkMode.UNCREATED_ORDER;
    private AddressesReorderListener touchListener;
    /**
     * The adapter changes this list in place by swapping and removing, so the caller's reference
     * sees the same edits. getOrders returns the same object.
     */
    private List<AddressBeforeCreating> orders;
    private Listener listener4;

    @Override
    public int getItemCount() {
        return orders != null ? orders.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TrackViewHolder) holder, position);
    }

    /**
     * No notify call is made here, so the caller refreshes the list after setting it.
     */
    public void setOrders(List<AddressBeforeCreating> orders) {
        this.orders = orders;
    }

    public void setListener(Listener listener) {
        listener4 = listener;
    }

    public void bindItem(TrackViewHolder holder, int position) {
        holder.bind(orders.get(position), position);
    }

    public void setTouchListener(AddressesReorderListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setWorkMode(MenuTrackListView.WorkMode orderMode) {
        this.orderMode = orderMode;
    }

    public TrackViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item,
                parent, false);
        return new TrackViewHolder(itemView);
    }

    /**
     * Moves one item by swapping it step by step toward its target, so the others keep their
     * order. For example, moving from 1 to 3 on [A,B,C,D] gives [A,C,B,D] and then [A,C,D,B]. In
     * CREATED_ORDER mode any move from or to index 0 is ignored, so the departure stays first. Any
     * other mode leaves the list unchanged.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (orderMode == MenuTrackListView.WorkMode.UNCREATED_ORDER) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(orders, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(orders, i, i - 1);
                }
            }
            AnalyticsProvider.getInstance().trackAddressMoved();
            // Tells the RecyclerView to animate the single move rather than rebinding every row.
            // The full rebind happens later in onItemClear.
            notifyItemMoved(fromPosition, toPosition);
            if (listener4 == null) {
                return;
            }
            listener4.onOrdersChanged();
        } else if (orderMode == MenuTrackListView.WorkMode.CREATED_ORDER) {
            if (fromPosition != 0 && toPosition != 0) {
                if (fromPosition < toPosition) {
                    for (int i2 = fromPosition; i2 < toPosition; i2++) {
                        Collections.swap(orders, i2, i2 + 1);
                    }
                } else {
                    for (int i3 = fromPosition; i3 > toPosition; i3--) {
                        Collections.swap(orders, i3, i3 - 1);
                    }
                }
                AnalyticsProvider.getInstance().trackAddressMoved();
                notifyItemMoved(fromPosition, toPosition);
                if (listener4 == null) {
                    return;
                }
                listener4.onOrdersChanged();
            }
        }
    }

    public List<AddressBeforeCreating> getOrders() {
        return orders;
    }

    /**
     * Swipe removal. UNCREATED_ORDER removes any row. CREATED_ORDER removes only rows after the
     * departure and also reports onOrderDeleted. Every other case returns before the analytics
     * event, so only real removals are tracked.
     */
    @Override
    public void onItemDismiss(int position) {
        if (orderMode == MenuTrackListView.WorkMode.UNCREATED_ORDER) {
            orders.remove(position);
            notifyItemRemoved(position);
            if (listener4 != null) {
                listener4.onOrdersChanged();
            }
        } else if (orderMode == MenuTrackListView.WorkMode.CREATED_ORDER && position > 0) {
            orders.remove(position);
            notifyItemRemoved(position);
            if (listener4 != null) {
                listener4.onOrdersChanged();
                listener4.onOrderDeleted();
            }
        } else {
            return;
        }
        AnalyticsProvider.getInstance().trackAddressDeleted();
    }

    /**
     * Each holder keeps references to the row's views. It implements ItemTouchViewHolder so it can
     * be highlighted while being dragged.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        private View background;
        private TextView addressTitle;
        private TextView titleHolder;
        private TextView subtitle;
        private View rootView;
        private ImageView icon;
        private ImageButton deleteButton;
        private ImageButton dragButton;

        public TrackViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.address_icon);
            addressTitle = itemView.findViewById(R.id.address_title);
            titleHolder = itemView.findViewById(R.id.title_holder);
            subtitle = itemView.findViewById(R.id.address_subtitle);
            deleteButton = itemView.findViewById(R.id.delete_address);
            dragButton = itemView.findViewById(R.id.drag_address);
            rootView = itemView.findViewById(R.id.root);
            background = itemView.findViewById(R.id.background);
        }

        /**
         * The position is the one captured when the row was bound. The whole list is rebound
         * rather than one row removed, so every other delete button gets a listener with its new
         * index.
         */
        private void deleteItem(int position, View view) {
            orders.remove(position);
            notifyDataSetChanged();
            if (listener4 != null) {
                listener4.onOrdersChanged();
                if (orderMode == MenuTrackListView.WorkMode.CREATED_ORDER) {
                    listener4.onOrderDeleted();
                }
            }
            AnalyticsProvider.getInstance().trackAddressDeleted();
        }

        /**
         * A press on the drag handle starts the drag at once through touchListener, which must be
         * set before the user touches a row. Returning false leaves the touch event unconsumed.
         */
        private boolean onDragTouch(View v, MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                touchListener.onStartDrag(this);
            }
            return false;
        }

        private View.OnClickListener createDeleteListener(int pos) {
            return v -> deleteItem(pos, v);
        }

        @Override
        public void onItemSelected() {
            // The accent colour with an alpha of 30 out of 255 gives a faint tint behind the row
            // being dragged.
            int color = androidx.core.graphics.ColorUtils.setAlphaComponent(
                    androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getAppContext(), R.color.accent), 30);
            background.setBackgroundColor(color);
        }

        @Override
        public void onItemClear() {
            background.setBackgroundColor(Color.WHITE);
            // The short delay lets the drop finish before the full rebind. The rebind then updates
            // the departure, stop and arrival icons and the positions that the delete listeners
            // captured for the new order.
            new Handler().postDelayed(TrackListAdapter.this::notifyDataSetChanged, 250);
        }

        @SuppressLint("ClickableViewAccessibility")
        void bind(AddressBeforeCreating item, int position) {
            if (item == null) {
                return;
            }
            Drawable d;
            // The icon depends only on position. Index 0 is the departure, the last index is the
            // arrival and anything between is a tinted stop. In a one-item list the departure
            // check wins. The departure is dimmed to half opacity once the order is created.
            if (position == 0) {
                d = DrawableUtils.getDrawable(R.drawable.ic_departure);
                icon.setImageDrawable(d);
                if (orderMode == MenuTrackListView.WorkMode.UNCREATED_ORDER) {
                    icon.setAlpha(1.f);
                }
                else if (orderMode == MenuTrackListView.WorkMode.CREATED_ORDER) {
                    icon.setAlpha(0.5f);
                }
            }
            else if (position == orders.size() - 1) {
                d = DrawableUtils.getDrawable(R.drawable.ic_arrival);
                icon.setImageDrawable(d);
                icon.setAlpha(1.0f);
            }
            else {
                d = DrawableUtils.getTintedDrawable(R.drawable.ic_stop, R.color.disabled_marker_color);
                icon.setImageDrawable(d);
                icon.setAlpha(1.0f);
            }

            // With a district, the address goes in addressTitle and the district below it as the
            // subtitle. Without one, the address goes alone in titleHolder and the subtitle is
            // cleared. An empty address shows the coordinates-only string in either case.
            if (!TextUtils.isEmpty(item.getDistrict())) {
                titleHolder.setVisibility(View.GONE);
                titleHolder.setText(null);

                addressTitle.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(item.getAddress())) {
                    addressTitle.setText(item.getAddress());
                } else {
                    addressTitle.setText(R.string.address_view_only_coordinates);
                }

                subtitle.setText(item.getDistrict());
            } else {
                addressTitle.setVisibility(View.INVISIBLE);
                addressTitle.setText(null);

                titleHolder.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(item.getAddress())) {
                    titleHolder.setText(item.getAddress());
                } else {
                    titleHolder.setText(R.string.address_view_only_coordinates);
                }

                subtitle.setText(null);
            }
            subtitle.setVisibility(View.VISIBLE);

            // Once the order is created, the fixed departure row is drawn in the disabled text
            // colour and every other row keeps the normal colours.
            if (orderMode == MenuTrackListView.WorkMode.UNCREATED_ORDER) {
                titleHolder.setTextColor(androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.primary_text_color));
                addressTitle.setTextColor(androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.primary_text_color));
                subtitle.setTextColor(androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.secondary_text_color));
            }
            else if (orderMode == MenuTrackListView.WorkMode.CREATED_ORDER) {
                if (position == 0) {
                    titleHolder.setTextColor(androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.track_item_disable_text_color));
                    addressTitle.setTextColor(androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.track_item_disable_text_color));
                    subtitle.setTextColor(androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.track_item_disable_text_color));
                }
                else {
                    titleHolder.setTextColor(androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.primary_text_color));
                    addressTitle.setTextColor(androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.primary_text_color));
                    subtitle.setTextColor(androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.secondary_text_color));
                }
            }

            boolean isRejected = OrderProvider.getInstance().isRejected();
            boolean isCreated = OrderProvider.getInstance().hasCurrentOrder();
            if (orderMode == MenuTrackListView.WorkMode.UNCREATED_ORDER) {
                deleteButton.setEnabled(true);
                deleteButton.setOnClickListener(createDeleteListener(position));
                deleteButton.setVisibility(View.VISIBLE);
            }
            else if (orderMode == MenuTrackListView.WorkMode.CREATED_ORDER) {
                // For a created order that exists and is not rejected, the last address gets no
                // delete button. Otherwise only rows after the departure can be deleted.
                if (!isRejected && isCreated
                        && orders != null && position == orders.size() - 1
                ) {
                    deleteButton.setVisibility(View.GONE);
                    deleteButton.setEnabled(false);
                    deleteButton.setOnClickListener(null);
                }
                else {
                    deleteButton.setEnabled(position > 0);
                    if (position > 0) {
                        deleteButton.setOnClickListener(createDeleteListener(position));
                    }
                    deleteButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                }
            }
            if (orderMode == MenuTrackListView.WorkMode.UNCREATED_ORDER) {
                dragButton.setEnabled(true);
                dragButton.setVisibility(View.VISIBLE);
            }
            else if (orderMode == MenuTrackListView.WorkMode.CREATED_ORDER) {
                // The last row loses its drag handle only when the route has exactly two points,
                // the departure and this one, while the order exists and is not rejected.
                // Otherwise every row except the departure can be dragged.
                if (!isRejected && isCreated
                        && orders != null && position == orders.size() - 1
                        && orders.size() == 2
                ) {
                    dragButton.setEnabled(false);
                    dragButton.setVisibility(View.GONE);
                }
                else {
                    dragButton.setEnabled(position > 0);
                    dragButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                }
            }
            // The touch listener is set on every bind whatever the mode. Whether a drag can start
            // is controlled by the handle's visibility and enabled state set above.
            dragButton.setOnTouchListener((v, e) -> onDragTouch(v, e));
            bindClickListener(rootView, position);
        }
    }

}
