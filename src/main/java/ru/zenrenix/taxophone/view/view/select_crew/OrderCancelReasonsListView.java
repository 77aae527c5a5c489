/*
 * Shows cancellation reasons as tappable rows with a radio icon, plus a comment field whose Done
 * action submits a typed reason. The selection lives in selectedReason, and every change rebuilds
 * all rows from the reasons list. Only the row holding the very same object as the selection gets
 * the active icon. The listener hears every selection, tapped or typed. The display state is only
 * stored here for the host to read back, and this view never acts on it.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cancel_reasons.models.OrderCancelReason;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;

/**
 * The company's reasons for cancelling an order, one radio row each, and a field for the client's
 * own reason. The bottom sheet shows and hides it like the accelerations list, so it keeps the
 * same display state.
 */
public class OrderCancelReasonsListView extends FrameLayout {

    public interface Listener {
        void onReasonSelected(OrderCancelReason reason);
    }

    private LinearLayout reasonsLayout;
    private EditText commentEdit;

    private final List<OrderCancelReason> reasons = new ArrayList<>();
    /**
     * Compared by reference in createRow, so only the exact object from the list, or the one made
     * from the comment, counts as selected.
     */
    private OrderCancelReason selectedReason;
    private Listener listener;

    /**
     * Only stored and returned; nothing in this view reads it to change visibility.
     */
    private OrderAccelerationListView.DisplayState displayState = OrderAccelerationListView.DisplayState.HIDDEN;

    public OrderCancelReasonsListView(Context context) {
        super(context);
        initViews();
    }

    public OrderCancelReasonsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OrderCancelReasonsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // attachToRoot true puts the layout's children directly inside this FrameLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_cancel_reasons_list_view, this, true);
        reasonsLayout = findViewById(R.id.order_cancel_reasons_list);
        commentEdit = findViewById(R.id.order_cancel_comment);
        // Returning true consumes the editor action; false leaves it to the default handling.
        commentEdit.setOnEditorActionListener((view, actionId, event) -> onCommentAction(actionId));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the reasons; the selection is dropped.
     */
    public void setReasons(List<OrderCancelReason> reasons) {
        // The entries are copied, so later changes to the caller's list do not change the rows.
        this.reasons.clear();
        if (reasons != null) {
            this.reasons.addAll(reasons);
        }
        // Cleared before rebuilding so that no row stays active for a reason that may have left
        // the list.
        selectedReason = null;
        updateRows();
    }

    public OrderCancelReason getSelectedReason() {
        return selectedReason;
    }

    public OrderAccelerationListView.DisplayState getDisplayState() {
        return displayState;
    }

    public void setDisplayState(OrderAccelerationListView.DisplayState displayState) {
        this.displayState = displayState;
    }

    /**
     * Discards and recreates every row instead of swapping icons, so each tap costs work in
     * proportion to the number of reasons.
     */
    private void updateRows() {
        reasonsLayout.removeAllViews();
        for (OrderCancelReason reason : reasons) {
            // Null entries get no row, so there can be fewer rows than reasons.
            if (reason != null) {
                reasonsLayout.addView(createRow(reason), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    private TextView createRow(OrderCancelReason reason) {
        TextView row = new TextView(getContext());
        int padding = (int) getResources().getDimension(R.dimen.normal_margin);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.medium_margin));
        // Uses reference equality. A typed reason is a new object that is not in the list, so
        // after a comment is sent no row shows active.
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(reason == selectedReason
                ? R.drawable.icon_radio_button_active : R.drawable.icon_radio_button_inactive, 0, 0, 0);
        row.setText(reason.getComment());
        row.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.primary_text_size));
        // The lambda captures this reason. Rows are recreated on every update, so a listener never
        // belongs to a discarded row.
        row.setOnClickListener(view -> onReasonClick(reason));
        return row;
    }

    /**
     * Sets the selection, then redraws, then notifies, so a listener that calls getSelectedReason
     * already sees the new reason.
     */
    private void onReasonClick(OrderCancelReason reason) {
        selectedReason = reason;
        updateRows();
        if (listener != null) {
            listener.onReasonSelected(reason);
        }
    }

    /**
     * A typed reason goes out as the client's own one (id 0); an empty field is ignored.
     */
    private boolean onCommentAction(int actionId) {
        // Trimmed so that a field of only spaces counts as empty. For example, "  late  " is sent
        // as "late".
        final String comment = commentEdit.getText().toString().trim();
        // Any action other than Done, or an empty field, returns false and leaves the event to the
        // default handling.
        if (actionId != EditorInfo.IME_ACTION_DONE || comment.isEmpty()) {
            return false;
        }
        // The typed text stays in the field after it is sent.
        onReasonClick(new OrderCancelReason(0, comment));
        return true;
    }
}
