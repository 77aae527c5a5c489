/*
 * Drives touch gestures on a RecyclerView of addresses. Rows can be dragged up and down and swiped
 * sideways, and each accepted move or swipe is passed to the ItemTouchListener by adapter
 * position. Whether a row may be swiped depends on the mode set through setOrderState and, for a
 * created order, on OrderProvider state and the adapter's address list. Swiped rows fade as they
 * slide, and view holders, which must implement ItemTouchViewHolder, are told when a gesture
 * starts and ends.
 */
package ru.zenrenix.taxophone.view.adapters.drag;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

public class SwipeTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener listener;
    private MenuTrackListView.WorkMode orderState = MenuTrackListView.WorkMode.UNCREATED_ORDER;

    public SwipeTouchCallback(ItemTouchListener listener) {
        this.listener = listener;
    }

    // 48 — свайп в обе стороны (START | END)
    private int swipeFlagsFor(int position) {
        return isSwipeAllowed(position) ? 48 : 0;
    }

    /**
     * In CREATED_ORDER the first row cannot be swiped. When the order isn't editable and has
     * several addresses, the last row cannot be swiped either, but only if the listener is a
     * TrackListAdapter with a non-empty list. Any other mode allows every row. Example: three
     * addresses in a non-editable order gives position 0 false, 1 true and 2 false.
     */
    private boolean isSwipeAllowed(int position) {
        if (orderState == MenuTrackListView.WorkMode.UNCREATED_ORDER) {
            return true;
        }

        if (orderState == MenuTrackListView.WorkMode.CREATED_ORDER) {
            if (position == 0) {
                // Первый адрес удалить нельзя
                return false;
            }

            boolean isOrderEditable = OrderProvider.getInstance().isOrderEditable();
            boolean hasMultipleAddresses = OrderProvider.getInstance().hasMultipleAddresses();

            if (!isOrderEditable && hasMultipleAddresses && listener instanceof TrackListAdapter) {
                List<AddressBeforeCreating> addresses = ((TrackListAdapter) listener).getOrders();
                if (addresses != null && !addresses.isEmpty()) {
                    return position != addresses.size() - 1;
                }
            }
        }

        return true;
    }

    public void setOrderState(MenuTrackListView.WorkMode orderState) {
        this.orderState = orderState;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Drag never starts on long press, so ItemTouchHelper drags a row only when startDrag is
        // called on it.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 3 — перетаскивание вверх и вниз (UP | DOWN)
        final int dragFlags = 3;
        final int swipeFlags = swipeFlagsFor(viewHolder.getAdapterPosition());
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true accepts every target, so the listener must reorder its own data to match.
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // При свайпе элемент становится прозрачнее по мере смещения
        if (actionState == 1) {
            // Alpha falls linearly with distance: dX of -270 on a 1080-pixel row gives 1 -
            // 270/1080 = 0.75. Translation is set here instead of calling super, which replaces
            // the default swipe drawing.
            float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state, drag or swipe, marks the holder as selected. The cast fails for
        // holders that don't implement ItemTouchViewHolder.
        if (actionState != 0) {
            ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
        itemViewHolder.onItemClear();
    }
}
