/*
 * Groups RecyclerView item decorations as nested classes; the private constructor keeps the holder
 * class itself from being instantiated.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decorations of the app's lists.
 */
public final class ListDecorations {

    private ListDecorations() {
    }

    /**
     * Puts a fixed gap between neighbouring items: before every item but the first, across the
     * list's orientation (horizontal lists get it on the left, vertical ones on top).
     */
    public static class MarginDecoration extends RecyclerView.ItemDecoration {

        private final int margin;

        public MarginDecoration(Context context, @DimenRes int marginResId) {
            // Read once as whole pixels: for example, a dimension of 8dp on a screen of density 2
            // gives 16.
            margin = context.getResources().getDimensionPixelSize(marginResId);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Position 0 gets no gap, and neither does a view being removed, whose adapter
            // position is NO_POSITION, which is -1.
            if (parent.getChildAdapterPosition(view) <= 0) {
                return;
            }

            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            // GridLayoutManager extends LinearLayoutManager and passes the same check; any other
            // layout manager gets the gap on top.
            boolean horizontal = layoutManager instanceof LinearLayoutManager
                    && ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.HORIZONTAL;
            if (horizontal) {
                outRect.left = margin;
            } else {
                outRect.top = margin;
            }
        }
    }
}
