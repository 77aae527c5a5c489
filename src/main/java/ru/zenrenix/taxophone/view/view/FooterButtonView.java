/*
 * Hosts an inflated ConstraintLayout footer button that shows one or two pieces of text over a
 * normal or error background, with a progress spinner that takes the place of the text while work
 * is pending. Text changes go through updateText, which ignores empty or unchanged input. When the
 * view is on screen and the layout type changes, it fades the old text out, rewrites constraints
 * and text through applyText, and then fades the new text in. A click reaches the caller's
 * listener only if both the enabled field and the background view's enabled flag are set.
 * defaultBackground remembers the last background given, so that leaving the error state can
 * restore it.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.AnimationTask;
import ru.zenrenix.taxophone.animation.ViewAnimationUtils;

public class FooterButtonView extends FrameLayout {

    private ConstraintLayout layout;

    /**
     * Only one of background and errorBackground is visible once setErrorState or a background
     * setter has run; the other is hidden.
     */
    private View background;
    private View errorBackground;

    /**
     * secondaryText is the footer_button_text_0 view and receives the text0 argument; primaryText
     * is footer_button_text_1 and receives text1.
     */
    private TextView secondaryText;
    private TextView primaryText;
    private ProgressBar progressBar;

    /**
     * Captured after setBackgroundColor or setBackgroundRes and null before either runs, in which
     * case setErrorState(false) falls back to the accent selector.
     */
    private Drawable defaultBackground;

    /**
     * Null until the first applyText, so the first updateText on a shown view differs in type and
     * takes the animated path.
     */
    private TextLayoutType currentType;
    /**
     * Set at the end of updateText to the requested type, even while an animated change has not
     * yet applied it.
     */
    private TextLayoutType pendingType;
    /**
     * Click gate kept apart from the View enabled state; setInProgress(true) and setEnabled(false)
     * clear it.
     */
    private boolean enabled = true;

    public FooterButtonView(Context context) {
        super(context);

        initViews();
    }

    public FooterButtonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public FooterButtonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    /**
     * Inflates without attaching and then adds the layout as this frame's child; every other
     * method relies on the child views found here.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        layout = (ConstraintLayout) inflater.inflate(R.layout.layout_footer_button, this, false);
        addView(layout);

        background = layout.findViewById(R.id.footer_button_background);
        errorBackground = layout.findViewById(R.id.footer_button_error_background);
        primaryText = layout.findViewById(R.id.footer_button_text_1);
        secondaryText = layout.findViewById(R.id.footer_button_text_0);
        progressBar = layout.findViewById(R.id.footer_button_progress);
    }

    /**
     * Both flags must hold, so during setInProgress(true) the background is disabled, enabled is
     * false, and the click is dropped.
     */
    private void handleClick(OnClickListener listener, View v) {
        if (background.isEnabled() && enabled) {
            listener.onClick(v);
        }
    }

    /**
     * Applies with shouldExit false so that a DOUBLE_WORD secondary text stays hidden; the
     * listener, run once the 100 passed to animateIn has elapsed, then shows it.
     */
    private void applyTextWithTransition(@Nullable String text0,
                                         @NonNull String text1,
                                         @NonNull TextLayoutType type,
                                         @NonNull AnimationTask.AnimationEndListener listener) {
        applyText(text0, text1, type, false);

        ViewAnimationUtils.animateIn(primaryText, secondaryText, listener, 100);
    }

    /**
     * Picks constraints and text size by type, sets both texts, requests layout and records
     * currentType; SINGLE and any other value fall to the single layout.
     */
    private void applyText(@Nullable String text0,
                           @NonNull String text1,
                           @NonNull TextLayoutType type,
                           boolean shouldExit) {
        switch (type) {
            case DOUBLE_WORD:
                setDoubleWordType(shouldExit);
                break;
            case DOUBLE_LINE:
                applyDoubleLineLayout();
                break;
            default:
                applySingleLayout();
                break;
        }

        secondaryText.setText(text0);
        primaryText.setText(text1);
        requestLayout();

        currentType = type;
    }

    /**
     * Only ever shows the secondary text, for DOUBLE_WORD; hiding is left to the layout methods.
     */
    private void updateSecondaryVisibility(TextLayoutType type) {
        if (type == TextLayoutType.DOUBLE_WORD) {
            secondaryText.setVisibility(VISIBLE);
        }
    }

    /**
     * One line at extra_text_size, with primary text starting at guideline_start so it takes the
     * full width once the secondary is gone.
     */
    private void applySingleLayout() {
        secondaryText.setVisibility(GONE);

        primaryText.setMaxLines(1);
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_text_size));

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
        constraintSet.applyTo(layout);
    }

    /**
     * Two lines at the smaller secondary_text_size; a second line here comes from wrapping the
     * primary text, so the secondary view is hidden.
     */
    private void applyDoubleLineLayout() {
        primaryText.setMaxLines(2);
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.secondary_text_size));

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
        constraintSet.applyTo(layout);

        secondaryText.setVisibility(GONE);
    }

    /**
     * Joins secondary then primary with no separator, skipping empty parts; for example "5 min"
     * and "Order" give "5 minOrder".
     */
    private String getText() {
        String text1 = secondaryText.getText().toString();
        String text2 = primaryText.getText().toString();

        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(text1)) {
            builder.append(text1);
        }

        if (!TextUtils.isEmpty(text2)) {
            builder.append(text2);
        }

        return builder.toString();
    }

    /**
     * Reports the background's state rather than the View flag, so it returns false during
     * progress even though super.setEnabled was not called.
     */
    @Override
    public boolean isEnabled() {
        return background.isEnabled();
    }

    /**
     * Moves the primary text's start to guideline_middle so the secondary text sits to its left;
     * shouldExit true shows the secondary at once.
     */
    private void setDoubleWordType(boolean shouldExit) {
        primaryText.setMaxLines(1);
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_text_size));

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_middle, ConstraintSet.START);
        constraintSet.applyTo(layout);

        if (shouldExit) {
            secondaryText.setVisibility(VISIBLE);
        }
    }

    /**
     * The argument is passed straight to the background view's setBackgroundColor as a color
     * value. Showing the background and hiding the error layer also ends any error state on
     * screen.
     */
    @Override
    public void setBackgroundColor(int colorResId) {
        background.setBackgroundColor(colorResId);
        defaultBackground = background.getBackground();
        if (background.getVisibility() != VISIBLE) {
            background.setVisibility(VISIBLE);
        }

        errorBackground.setVisibility(GONE);
    }

    /**
     * Same as setBackgroundColor but from a drawable resource; the resulting drawable becomes the
     * one restored after an error.
     */
    public void setBackgroundRes(@DrawableRes int drawableRes) {
        background.setBackgroundResource(drawableRes);
        defaultBackground = background.getBackground();
        if (background.getVisibility() != VISIBLE) {
            background.setVisibility(VISIBLE);
        }

        errorBackground.setVisibility(GONE);
    }

    /**
     * The listener is attached to the inner layout, not this frame, and is wrapped so that
     * handleClick checks the state at the time of each click.
     */
    public void setClickListener(final OnClickListener listener) {
        layout.setOnClickListener(v -> handleClick(listener, v));
    }

    /**
     * Also ends any progress display by showing the background and primary text and hiding the
     * spinner; the secondary text is left as it is.
     */
    @Override
    public void setEnabled(boolean enabled) {
        background.setVisibility(VISIBLE);
        this.enabled = enabled;
        background.setEnabled(enabled);
        primaryText.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);

        super.setEnabled(enabled);
    }

    /**
     * The error path sets the error selector on each call and makes the normal background
     * INVISIBLE; clearing the error restores defaultBackground or the accent selector.
     */
    public void setErrorState(boolean isError) {
        if (isError) {
            errorBackground.setBackgroundResource(R.drawable.selector_error_state_button);

            background.setVisibility(INVISIBLE);
            errorBackground.setVisibility(VISIBLE);
        } else {
            if (defaultBackground != null) {
                background.setBackground(defaultBackground);
            } else {
                background.setBackgroundResource(R.drawable.selector_accent_button);
            }

            background.setVisibility(VISIBLE);
            errorBackground.setVisibility(GONE);
        }
    }

    /**
     * Disables clicks and swaps background and text for the spinner, and the reverse when
     * inProgress is false.
     */
    public void setInProgress(boolean inProgress) {
        background.setEnabled(!inProgress);
        enabled = !inProgress;

        // The transition must begin before the visibility changes so it can capture the start
        // state; off screen the changes apply without fading.
        if (isShown()) {
            TransitionManager.beginDelayedTransition(layout, new Fade());
        }

        if (inProgress) {
            background.setVisibility(GONE);
            primaryText.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        } else {
            background.setVisibility(VISIBLE);
            primaryText.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * Resolves the string through setTextResource; both setText overloads use SINGLE with no
     * secondary text.
     */
    public void setText(@StringRes int text) {
        setTextResource(null, text, TextLayoutType.SINGLE);
    }

    public void setText(String text) {
        updateText(null, text, TextLayoutType.SINGLE);
    }

    public void setTextColor(@ColorRes int colorResId) {
        primaryText.setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setTextResource(String secondText, @StringRes int text, TextLayoutType type) {
        updateText(secondText, getContext().getString(text), type);
    }

    public void setTextSize(@DimenRes int dimen) {
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(dimen));
    }

    public void updateText(@Nullable String text0,
                           @NonNull String text1,
                           @NonNull TextLayoutType type) {
        // For example (null, "") returns here and leaves the old text in place.
        if (TextUtils.isEmpty(text0) && TextUtils.isEmpty(text1)) {
            return;
        }

        // The equality check compares against text0 directly, so with a null text0 it fails and
        // the texts are applied again.
        if (type == currentType
                && secondaryText.getText().equals(text0)
                && primaryText.getText().equals(text1)) {
            return;
        }

        // Only a type change on a shown view animates; a same-type change or a hidden view applies
        // at once with shouldExit true.
        if (isShown() && type != currentType) {
            AnimationTask.AnimationEndListener listeners =
                    () -> updateSecondaryVisibility(type);
            ViewAnimationUtils.animateOut(primaryText, secondaryText, () -> applyTextWithTransition(text0, text1, type, listeners), 100);
        } else {
            applyText(text0, text1, type, true);
        }

        pendingType = type;
    }

    public enum TextLayoutType {
        SINGLE,
        DOUBLE_WORD,
        DOUBLE_LINE
    }
}
