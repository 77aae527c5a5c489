/*
 * Draws a horizontal divider drawable between adjacent visible rows of a RecyclerView, spanning
 * the list width inside its left and right padding. Because drawing happens in onDrawOver, the
 * dividers appear on top of the item views.
 */
package ru.zenrenix.taxophone.view.adapters.common;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    public DividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    /**
     * When this is null the decoration draws nothing.
     */
    private Drawable divider;

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }

        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        // a divider below every child except the last one
        for (int i = 0; i <= childCount - 2; i++) {

            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts at the child's bottom margin edge and is as tall as the
            // drawable's intrinsic height; no item offsets are reserved for it.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
