package ru.zenrenix.taxophone.view.adapters.drag;

/**
 * A row that marks itself while it is being dragged or swiped.
 */
public interface ItemTouchViewHolder {
    /**
     * The row was picked up.
     */
    void onItemSelected();

    /**
     * The row was let go and its mark should be removed.
     */
    void onItemClear();
}
