/*
 * Receives item moves between adapter positions and swipe dismissals from a touch callback.
 */
package ru.zenrenix.taxophone.view.adapters.drag;

public interface ItemTouchListener {
    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
