/*
 * Single-method callback through which a row asks its host to begin dragging it.
 */
package ru.zenrenix.taxophone.view.adapters.drag;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when the user touches a row's drag handle, so the host can start dragging that row.
 */
public interface AddressesReorderListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
