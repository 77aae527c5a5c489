/*
 * After the list has drawn its rows, onDrawOver takes the adapter position of the first child and
 * asks the StickyHeaderCallback which header position that row belongs to and which layout it
 * uses. It then binds, measures and draws one cached header view at the top of the canvas. If the
 * row touching that header's bottom edge is itself a header, the drawn header is shifted up by the
 * overlap. The callback owns the mapping from rows to headers; the decoration keeps only the
 * inflated view and its layout id.
 */
package ru.zenrenix.taxophone.view.view;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.zenrenix.taxophone.view.view.sticky_header.StickyHeaderCallback;

/**
 * Draws the header of the topmost visible row pinned at the top of the list. The next header
 * pushes it up as it scrolls in.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final StickyHeaderCallback callback;

    /**
     * One header view reused across frames; it is replaced only when the layout id for the current
     * header differs from headerLayoutId.
     */
    private View headerView;

    private int headerLayoutId;

    public StickyHeaderDecoration(StickyHeaderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // Child 0 is the topmost row on screen; an empty list draws no header.
        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            return;
        }
        int topPosition = parent.getChildAdapterPosition(topChild);
        // A row that is being removed or is not yet bound has no adapter position, and no header
        // is drawn for that frame.
        if (topPosition == RecyclerView.NO_POSITION) {
            return;
        }

        int headerPosition = callback.findHeaderPosition(topPosition);
        View header = getHeaderView(parent, headerPosition);
        callback.bindHeader(header, headerPosition);
        // Measuring after binding lets the height follow the bound content; header.getBottom()
        // below relies on this layout.
        fixLayoutSize(parent, header);

        // The header is laid out at 0,0, so its bottom equals its height, and this finds the row
        // crossing that line.
        View contactChild = getChildInContact(parent, header.getBottom());
        if (contactChild != null && callback.isHeader(parent.getChildAdapterPosition(contactChild))) {
            moveHeader(c, header, contactChild);
        } else {
            drawHeader(c, header);
        }
    }

    private View getHeaderView(RecyclerView parent, int headerPosition) {
        int layoutId = callback.getHeaderLayoutId(headerPosition);
        // The view is inflated once per layout and rebound for every frame.
        if (headerView == null || layoutId != headerLayoutId) {
            headerView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            headerLayoutId = layoutId;
        }
        return headerView;
    }

    private void drawHeader(Canvas c, View header) {
        c.save();
        header.draw(c);
        c.restore();
    }

    private void moveHeader(Canvas c, View currentHeader, View nextHeader) {
        c.save();
        // With a 48 px header and the next header's top at 30 px, the current header is drawn at
        // -18, so its bottom meets the next header's top. The shift goes through the canvas
        // because the view itself stays laid out at 0.
        c.translate(0, nextHeader.getTop() - currentHeader.getHeight());
        currentHeader.draw(c);
        c.restore();
    }

    /**
     * The row under the bottom edge of the pinned header, or null.
     */
    private View getChildInContact(RecyclerView parent, int contactPoint) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The top is inclusive and the bottom exclusive, so a row ending exactly on the line
            // does not count and at most one row matches.
            if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
                return child;
            }
        }
        return null;
    }

    /**
     * The header is not part of the hierarchy, so it is measured and laid out by hand to the
     * list's width.
     */
    private void fixLayoutSize(ViewGroup parent, View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // The width follows the header's own layout params within the list width less its padding;
        // the height spec is unspecified, so the header takes the height it needs.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);

        view.measure(childWidthSpec, childHeightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
