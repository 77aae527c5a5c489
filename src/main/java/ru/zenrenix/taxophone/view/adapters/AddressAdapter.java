/*
 * Shows a list of suggested addresses, one AddressView per row, built in code rather than inflated
 * from a layout. Binding hands each AddressItem to its view in SUGGESTED mode and attaches
 * SelectableAdapter's click handling with the row position. Each row then fades in the first time
 * its position is reached. Besides the items, the adapter keeps one piece of state: the highest
 * position already animated. setItems resets it, and recycling restores full opacity.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;
import ru.zenrenix.taxophone.view.view.types.AddressDisplayType;
import ru.zenrenix.taxophone.view.view.models.AddressItem;
import ru.zenrenix.taxophone.view.view.main_menu.AddressView;

public class AddressAdapter extends SelectableAdapter {

    /**
     * Highest position that has faded in so far. -1 means none has, so position 0 animates on the
     * first bind.
     */
    private int lastAnimatedPosition = -1;
    private ArrayList<AddressItem> items = new ArrayList<>();

    public class AddressViewHolder extends RecyclerView.ViewHolder {

        private AddressView addressView;

        public AddressViewHolder(View itemView) {
            super(itemView);
            // The cast holds because createHolder always passes an AddressView.
            addressView = (AddressView) itemView;
        }

        void resetAnimation() {
            addressView.clearAnimation();
            itemView.setAlpha(1);
        }

        public void bind(AddressItem addressItem, int position) {
            addressView.setSuggestedDisplayingAddress(addressItem);
            addressView.setDisplayingType(AddressDisplayType.SUGGESTED);
            bindClickListener(addressView, position);
        }
    }

    /**
     * Only positions past the last animated one fade in. After binding 0, 1 and 2 the value is 2,
     * so scrolling back to 1 binds it without a fade, while 3 still fades in over 350 ms.
     */
    private void animateItem(View panelView, int position) {
        if (position > lastAnimatedPosition) {
            panelView.setAlpha(0);
            panelView.animate().alpha(1f).setInterpolator(new AccelerateInterpolator()).setDuration(350).start();
            lastAnimatedPosition = position;
        }
    }

    public void setItems(ArrayList<AddressItem> items) {
        this.items = items;
        // Reset so the rows of the new list fade in again from position 0.
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    public void setOnItemSelectedListener(AddressViewHolder holder) {
        // Cancels a fade that may still be running and restores alpha 1 before the holder is
        // reused for another position.
        holder.resetAnimation();
        super.onViewRecycled(holder);
    }

    public void bindItem(AddressViewHolder holder, int position) {
        holder.bind(items.get(position), position);
        animateItem(holder.itemView, position);
    }

    public AddressViewHolder createHolder(ViewGroup parent, int viewType) {
        AddressView addressView = new AddressView(parent.getContext());
        addressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AddressViewHolder(addressView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AddressViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        setOnItemSelectedListener((AddressViewHolder) holder);
    }
}
