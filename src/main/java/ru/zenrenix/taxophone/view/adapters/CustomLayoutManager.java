/*
 * Gives smoothScrollToPosition a scroller whose distance rule centres the target item inside the
 * list's area between its paddings, instead of the default rule of scrolling until the item is
 * just in view.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose smooth scroll brings the target item to the middle of the list rather
 * than just into view, so a chosen item of a horizontal strip ends up centred.
 */
public class CustomLayoutManager extends LinearLayoutManager {

    public CustomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new CenterSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        /**
         * The distance that puts the centre of the item on the centre of the list.
         */
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Example: a box from 0 to 1000 and an item from 100 to 300 give 500 minus 200, so
            // 300, and the item moves 300 pixels forward to sit in the centre. Halves are rounded
            // toward zero by integer division, and snapPreference is ignored.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
    }
}
