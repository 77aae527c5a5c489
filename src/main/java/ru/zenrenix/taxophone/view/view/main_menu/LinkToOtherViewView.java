/*
 * A link row. Every setter stores its value and calls update, and update reapplies the whole
 * stored state, so the setters may be called in any order. initViews also ends with update, so the
 * defaults show before any setter runs: LINK mode, the layout's own title text, the mode's default
 * title colour and an untinted arrow.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * A clickable row that leads to another screen: a title, an optional subtitle and an arrow. Clicks
 * go to the view returned by getClickable, which covers the whole row.
 */
public class LinkToOtherViewView extends FrameLayout {

    /**
     * LINK hides an empty subtitle. REQUIREMENT is a row of the requirements list: its subtitle is
     * filled by the list, so it always keeps its place, and the title takes the attribute colour.
     */
    public enum DisplayMode {
        LINK,
        REQUIREMENT
    }

    private TextView titleView;
    private TextView subtitleView;
    private ImageView arrowView;
    private View clickable;

    private DisplayMode displayMode = DisplayMode.LINK;
    /**
     * 0 means unset: the title keeps whatever text it already shows.
     */
    @StringRes
    private int textResId;
    private String subtitle;
    @ColorRes
    private int textColorResId;
    @ColorRes
    private int arrowColorResId;

    public LinkToOtherViewView(Context context) {
        super(context);
        initViews();
    }

    public LinkToOtherViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LinkToOtherViewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_view_view, this, true);
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_arrow);
        clickable = findViewById(R.id.clickable);
        update();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        // Null falls back to LINK.
        this.displayMode = displayMode != null ? displayMode : DisplayMode.LINK;
        update();
    }

    public void setTextResource(@StringRes int textResId) {
        this.textResId = textResId;
        update();
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        update();
    }

    /**
     * 0 returns to the default colour of the display mode.
     */
    public void setTextColor(@ColorRes int textColorResId) {
        this.textColorResId = textColorResId;
        update();
    }

    /**
     * 0 leaves the arrow untinted.
     */
    public void setArrowColor(@ColorRes int arrowColorResId) {
        this.arrowColorResId = arrowColorResId;
        update();
    }

    public View getClickable() {
        return clickable;
    }

    /**
     * Applies the title, subtitle and colours set so far.
     */
    public void update() {
        // Setting 0 later does not clear a title shown earlier.
        if (textResId != 0) {
            titleView.setText(textResId);
        }

        int titleColor = textColorResId;
        if (titleColor == 0) {
            // With no colour set, a REQUIREMENT title uses attrs_default_text_color and a LINK
            // title uses primary_text_color.
            titleColor = displayMode == DisplayMode.REQUIREMENT ? R.color.attrs_default_text_color : R.color.primary_text_color;
        }
        titleView.setTextColor(ContextCompat.getColor(getContext(), titleColor));

        if (arrowColorResId != 0) {
            // Tints the arrow drawable with the resolved colour; clearColorFilter restores its own
            // colours.
            arrowView.setColorFilter(ContextCompat.getColor(getContext(), arrowColorResId));
        } else {
            arrowView.clearColorFilter();
        }

        if (displayMode == DisplayMode.REQUIREMENT) {
            // A null subtitle keeps the text already shown, and the line stays visible even when
            // empty, so requirement rows keep the same height.
            if (subtitle != null) {
                subtitleView.setText(subtitle);
            }
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setText(subtitle);
            // In LINK mode null or empty hides the line, and a null subtitle also clears the old
            // text.
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        }
    }
}
