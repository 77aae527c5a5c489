/*
 * The contract between a list adapter and StickyHeaderDecoration: the adapter reports header rows,
 * maps any row to its header, and supplies and fills the header layout.
 */
package ru.zenrenix.taxophone.view.view.sticky_header;

import android.view.View;

/**
 * Implemented by an adapter whose list has header rows, so StickyHeaderDecoration can keep the
 * header of the topmost row pinned.
 */
public interface StickyHeaderCallback {

    boolean isHeader(int position);

    int getHeaderLayoutId(int position);

    /**
     * Position of the header that the row at itemPosition belongs to.
     */
    int findHeaderPosition(int itemPosition);

    void bindHeader(View header, int position);
}
