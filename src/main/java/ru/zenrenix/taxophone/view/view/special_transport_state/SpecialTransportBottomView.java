/*
 * Shows a single button at the bottom of the special transport state, set up either for cancelling
 * the current order or for going back to the order history. The caller sets the display type and
 * listener, then calls initialize() to pick the button's top icon; setButtonText fades in new
 * labels while the view is on screen.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SpecialTransportBottomView extends BaseView {
    private Button cancelButton;

    /**
     * Becomes true only after a listener has received onCancel, and is never reset by this class.
     */
    private boolean cancelled;

    private DisplayType displayType;

    private CancelListener listener;

    public enum DisplayType {
        /**
         * Вид кнопки для текущего заказа.
         */
        ORDER,

        /**
         * Вид кнопки для возврата к истории заказов.
         */
        HISTORY
    }

    public interface CancelListener {
        void onCancel();
    }

    public SpecialTransportBottomView(Context context) {
        super(context);
        initViews();
    }

    public SpecialTransportBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SpecialTransportBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void bindViews(View rootView) {
        cancelButton = rootView.findViewById(R.id.cancel_button);
    }

    private void initViews() {
        View root = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_special_transport_bottom_view, this, true);
        bindViews(root);

        setupClickListener();
    }

    /**
     * Without a listener the click does nothing and does not mark the view as cancelled.
     */
    private void onCancelClick(View view) {
        if (listener == null) {
            return;
        }

        listener.onCancel();
        cancelled = true;
    }

    private void setupClickListener() {
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * Starts a delayed transition so the text change that follows in the same frame is animated; a
     * hidden view gets no animation.
     */
    private void animateTextChange() {
        if (!isShown()) {
            return;
        }

        ViewGroup viewGroup = findViewById(R.id.root_view);
        Fade fade = new Fade();

        // The fade lasts 500 ms and covers changes under root_view.
        TransitionManager.beginDelayedTransition(viewGroup, fade.setDuration(500L));
    }

    @Override
    public void initialize() {
        int drawable;
        // The icon follows displayType: a card removal icon for ORDER, a back-to-history icon for
        // HISTORY; a null type leaves the button's drawables as they are.
        if (displayType == DisplayType.ORDER) {
            drawable = R.drawable.icon_card_remove_pressed;
        } else if (displayType == DisplayType.HISTORY) {
            drawable = R.drawable.ic_back_to_history;
        } else {
            return;
        }

        Drawable topDrawable = DrawableUtils.getDrawable(drawable);
        cancelButton.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
    }

    public void setButtonText(int text) {
        // Must come before setText, because the transition only catches changes made after
        // beginDelayedTransition.
        animateTextChange();
        cancelButton.setText(text);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setListener(CancelListener listener) {
        this.listener = listener;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
