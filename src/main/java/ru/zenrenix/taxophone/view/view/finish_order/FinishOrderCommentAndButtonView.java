/*
 * Wraps a single button from its layout and keeps two pieces of state for it: a string resource id
 * and this view's own enabled flag. update copies both onto the button, and setEnabled mirrors the
 * flag at once. Click handling is passed straight to the button.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.StringRes;

import ru.zenrenix.taxophone.R;

/**
 * Footer button of the order completion screen. It sends the rating, or saves the comment while
 * the comment editor is open; the host decides through its click listener.
 */
public class FinishOrderCommentAndButtonView extends FrameLayout {

    private Button button;

    /**
     * 0 means no text was set; update then leaves the button's current text.
     */
    @StringRes
    private int buttonTextResId;

    public FinishOrderCommentAndButtonView(Context context) {
        super(context);
        initViews();
    }

    public FinishOrderCommentAndButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FinishOrderCommentAndButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_comment_and_button_view, this, true);
        button = findViewById(R.id.finish_order_comment_button);
    }

    /**
     * The text is shown at once; update applies it again.
     */
    public void setButtonText(@StringRes int buttonTextResId) {
        this.buttonTextResId = buttonTextResId;
        update();
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    /**
     * A disabled view also disables its button, which then takes no clicks.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The button is assigned in initViews, after the super constructor, so a call before that
        // changes only this view.
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    public void update() {
        if (buttonTextResId != 0) {
            button.setText(buttonTextResId);
        }
        // Brings the button back in line with this view's enabled flag, even if the button was
        // changed on its own.
        button.setEnabled(isEnabled());
    }
}
