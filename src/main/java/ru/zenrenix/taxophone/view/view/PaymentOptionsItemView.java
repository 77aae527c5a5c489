/*
 * A payment-method row that inflates its item layout into itself and provides setters for the
 * icon, title, comment, amount, check mark, two progress spinners, remove-card button and divider.
 * Clicks and setClickable go to the inner container view rather than to this layout. Each setter
 * changes only its own child, except setComment, which also shows the comment and adjusts the
 * title's bottom margin.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

public class PaymentOptionsItemView extends ConstraintLayout {
    private ImageView icon;
    private ImageView checkIcon;
    private TextView title;
    private TextView comment;
    private TextView amount;
    private ProgressBar cardsProgress;
    private ProgressBar bonusProgress;
    private ImageView removeCardIcon;

    private View divider;
    /**
     * Click target for the whole row; both the listener and the clickable state are applied here.
     */
    private View container;

    public PaymentOptionsItemView(Context context) {
        super(context);

        initViews();
    }

    public PaymentOptionsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public PaymentOptionsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ConstraintLayout itemLayout = (ConstraintLayout) inflater.inflate(R.layout.list_item_payment_options, this, false);
        addView(itemLayout);

        container = itemLayout.findViewById(R.id.item_payment_options_view);
        icon = itemLayout.findViewById(R.id.item_payment_options_icon);
        title = itemLayout.findViewById(R.id.item_payment_options_title);
        comment = itemLayout.findViewById(R.id.item_payment_options_comment);
        amount = itemLayout.findViewById(R.id.item_payment_options_amount);
        checkIcon = itemLayout.findViewById(R.id.item_payment_options_check);
        cardsProgress = itemLayout.findViewById(R.id.item_payment_options_cards_progress);
        bonusProgress = itemLayout.findViewById(R.id.item_payment_options_bonus_progress);
        removeCardIcon = itemLayout.findViewById(R.id.item_payment_card_remove);
        divider = itemLayout.findViewById(R.id.divider);
    }

    public void setIcon(@DrawableRes int resourceId) {
        icon.setImageResource(resourceId);
    }

    /**
     * With a comment, the title's bottom margin is 0 so the comment sits directly below it;
     * otherwise the margin is small_margin. For example, setComment("") leaves the comment visible
     * but empty and gives the title small_margin.
     */
    private void updateCommentMargin(@Nullable String comment) {
        ViewGroup.MarginLayoutParams params;
        if (comment != null && !comment.isEmpty()) {
            params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            params.bottomMargin = 0;
        } else {
            params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
        }

        title.setLayoutParams(params);
    }

    /**
     * INVISIBLE rather than GONE keeps the divider's space, so row height does not change.
     */
    public void setDividerVisible(boolean visible) {
        divider.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Active amounts use primary_text_color and inactive ones secondary_text_color.
     */
    public void setActiveAmount(boolean isActive) {
        if (isActive) {
            amount.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            amount.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    /**
     * Same color rule as setActiveAmount, applied to the title.
     */
    public void setActiveTitle(boolean isActive) {
        if (isActive) {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    public void setAmount(@NonNull String amount) {
        this.amount.setText(amount);
    }

    /**
     * Each spinner is removed from layout when not shown.
     */
    public void setBonusProgress(boolean show) {
        bonusProgress.setVisibility(show ? VISIBLE : GONE);
    }

    public void setCardProgress(boolean show) {
        cardsProgress.setVisibility(show ? VISIBLE : GONE);
    }

    public void setCheckIcon(Drawable drawable) {
        checkIcon.setImageDrawable(drawable);
    }

    public void setClickListener(OnClickListener onClickListener) {
        container.setOnClickListener(onClickListener);
    }

    /**
     * Changes only the container's clickable and focusable flags; super is not called, so this
     * view's own flag stays as it was.
     */
    @Override
    public void setClickable(boolean clickable) {
        container.setFocusable(clickable);
        container.setClickable(clickable);
    }

    /**
     * Makes the comment visible even for an empty string; nothing in this class hides it again.
     */
    public void setComment(@NonNull String comment) {
        this.comment.setText(comment);
        this.comment.setVisibility(VISIBLE);
        updateCommentMargin(comment);
    }

    /**
     * Overload that takes a Drawable instead of a resource id.
     */
    public void setIcon(Drawable resourceId) {
        icon.setImageDrawable(resourceId);
    }

    /**
     * The remove-card listener is separate from the row's container listener.
     */
    public void setRemoveCardClickListener(OnClickListener onClickListener) {
        removeCardIcon.setOnClickListener(onClickListener);
    }

    public void setRemoveCardImageVisibility(boolean isVisible) {
        removeCardIcon.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setTitle(@StringRes int title) {
        this.title.setText(title);
    }

    public void setTitle(@NonNull String title) {
        this.title.setText(title);
    }
}
