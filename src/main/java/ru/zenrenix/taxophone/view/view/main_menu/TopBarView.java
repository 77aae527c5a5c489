/*
 * Builds a screen's top bar from an inflated layout and keeps its settings in plain fields.
 * setDriverPhoto, setPagerVisibility and setCloseByTouching change the views at once, unlike the
 * other setters. A caller therefore sets titles, style and buttons first and then applies them
 * with one refresh. updateView runs applyStyle, updateLayout and updateTitle in turn, and each of
 * them reads only its own fields. Clicks on the back button, the close button and, when enabled,
 * the whole row all go to one listener, which receives the view that was tapped.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.types.TopBarHeightType;

/**
 * The bar at the top of a screen: back button on the left, close button on the right, a title
 * with an optional subtitle and driver photo, and a pager indicator under them. The setters only
 * store their values; refresh (or updateView) applies them, updateTitle applies the texts only and
 * applyStyle the colours and height only.
 */
public class TopBarView extends BaseView {

    private View row;
    private ImageView backButton;
    private ImageView closeButton;
    private ImageView driverPhoto;
    private LinearLayout titlesLayout;
    private TextView titleView;
    private TextView subtitleView;
    private TabLayout pagerIndicator;

    /**
     * The initial values below are what the bar shows until a caller changes them: no title,
     * centred, back button only, white background, normal height.
     */
    private String title;
    private String subtitle;
    private boolean shouldShowTitle = true;
    private int titleGravity = Gravity.CENTER;
    private boolean backVisible = true;
    private boolean closeVisible;
    private BackgroundType backgroundType = BackgroundType.WHITE;
    private TopBarHeightType heightType = TopBarHeightType.NORMAL;
    /**
     * Shared by both buttons and the row; while it is null, taps do nothing.
     */
    private View.OnClickListener clickListener;

    public TopBarView(Context context) {
        super(context);
        initViews();
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TopBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar_view, this, true);
        row = findViewById(R.id.top_bar_row);
        backButton = findViewById(R.id.top_bar_back_button);
        closeButton = findViewById(R.id.top_bar_close_button);
        driverPhoto = findViewById(R.id.top_bar_driver_photo);
        titlesLayout = findViewById(R.id.top_bar_titles);
        titleView = findViewById(R.id.top_bar_title);
        subtitleView = findViewById(R.id.top_bar_subtitle);
        pagerIndicator = findViewById(R.id.top_bar_pager_indicator);

        backButton.setOnClickListener(this::onBarClick);
        closeButton.setOnClickListener(this::onBarClick);
        // The defaults are applied here, so a bar that is never refreshed still shows a white
        // background with only the back button.
        updateView();
    }

    /**
     * Both buttons, and with close-by-touching the whole bar, go to the one click listener.
     */
    private void onBarClick(View view) {
        if (clickListener != null) {
            // The view passed on is the one tapped (back button, close button or row), so a single
            // listener can tell them apart.
            clickListener.onClick(view);
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setTitle(String title) {
        this.title = title;
        // Clears the subtitle so one left from an earlier setTitles call does not appear under the
        // new title.
        this.subtitle = null;
    }

    /**
     * A title with a second line under it, e.g. the driver's name and the car.
     */
    public void setTitles(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.shouldShowTitle = shouldShowTitle;
    }

    /**
     * Gravity of the title block, such as Gravity.START or Gravity.CENTER.
     */
    public void setTitleGravity(int gravity) {
        this.titleGravity = gravity;
    }

    public void setBackgroundType(BackgroundType backgroundType) {
        this.backgroundType = backgroundType;
    }

    public void setTopBarHeightType(TopBarHeightType heightType) {
        this.heightType = heightType;
    }

    /**
     * Which of the back (left) and close (right) buttons are shown.
     */
    public void setButtonsVisible(boolean backVisible, boolean closeVisible) {
        this.backVisible = backVisible;
        this.closeVisible = closeVisible;
    }

    /**
     * When set, a tap anywhere on the bar acts like the buttons.
     */
    public void setCloseByTouching(boolean closeByTouching) {
        // Passing null removes the row's listener, and setClickable(false) stops the row from
        // consuming taps once the mode is turned off.
        row.setOnClickListener(closeByTouching ? this::onBarClick : null);
        row.setClickable(closeByTouching);
    }

    public void setPagerVisibility(int visibility) {
        pagerIndicator.setVisibility(visibility);
    }

    /**
     * The indicator under the title, for a pager shown below the bar.
     */
    public TabLayout getPagerIndicator() {
        return pagerIndicator;
    }

    /**
     * Shown left of the title; null hides it.
     */
    public void setDriverPhoto(Drawable photo) {
        driverPhoto.setImageDrawable(photo);
        driverPhoto.setVisibility(photo != null ? VISIBLE : GONE);
    }

    public void show() {
        // Resets the alpha as well, so a bar faded out by an animation comes back fully opaque and
        // not just visible at zero alpha.
        setAlpha(1f);
        setVisibility(VISIBLE);
    }

    @Override
    public void refresh() {
        // Redoes style, layout and texts; initialize below does the same as the BaseView hook.
        updateView();
    }

    @Override
    public void initialize() {
        updateView();
    }

    @Override
    public void updateView() {
        applyStyle();
        updateLayout();
        updateTitle();
    }

    /**
     * Applies the background type and the height type.
     */
    public void applyStyle() {
        int background;
        int foreground;
        // backgroundType must not be null, since a switch on a null enum throws
        // NullPointerException; any type not listed falls to default and looks like WHITE.
        switch (backgroundType) {
            case ACCENT:
                background = R.color.accent;
                foreground = R.color.white;
                break;
            case SECONDARY_ACCENT:
                background = R.color.secondary_accent_color;
                foreground = R.color.white;
                break;
            case DARK_TRANSPARENT:
                background = R.color.black25;
                foreground = R.color.white;
                break;
            case WHITE:
            default:
                background = R.color.white;
                foreground = R.color.primary_text_color;
                break;
        }
        // One foreground colour is used for both texts and the tint of both buttons, so on ACCENT
        // the title, subtitle and both icons are white.
        setBackgroundColor(ContextCompat.getColor(getContext(), background));
        int foregroundColor = ContextCompat.getColor(getContext(), foreground);
        titleView.setTextColor(foregroundColor);
        subtitleView.setTextColor(foregroundColor);
        ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(foregroundColor));
        ImageViewCompat.setImageTintList(closeButton, ColorStateList.valueOf(foregroundColor));

        ViewGroup.LayoutParams params = row.getLayoutParams();
        // getDimension gives pixels as a float and the cast drops the fraction, so 56.7 px becomes
        // 56.
        params.height = (int) getResources().getDimension(heightType == TopBarHeightType.INCREASED
                ? R.dimen.top_bar_increased_height : R.dimen.top_bar_height);
        // Setting the params again is what makes the row take the new height; changing the field
        // alone does not relayout it.
        row.setLayoutParams(params);
    }

    /**
     * Applies the button visibility and the title gravity.
     */
    public void updateLayout() {
        // An invisible back button keeps its place, so the title stays where it is.
        backButton.setVisibility(backVisible ? VISIBLE : INVISIBLE);
        // The close button is also only made INVISIBLE, so the title block keeps the same room on
        // both sides whichever buttons are shown.
        closeButton.setVisibility(closeVisible ? VISIBLE : INVISIBLE);
        // Vertical centring is always added: Gravity.START gives START | CENTER_VERTICAL, which
        // places the title at the left and in the middle of the bar's height.
        titlesLayout.setGravity(titleGravity | Gravity.CENTER_VERTICAL);
    }

    /**
     * Applies the title and subtitle.
     */
    public void updateTitle() {
        // With shouldShowTitle false, both lines are hidden even when texts are set; a null or
        // empty title hides only the title line.
        boolean hasTitle = shouldShowTitle && !TextUtils.isEmpty(title);
        // The text is cleared when the line is hidden, so no old title remains in the view.
        titleView.setText(hasTitle ? title : null);
        titleView.setVisibility(hasTitle ? VISIBLE : GONE);

        boolean hasSubtitle = shouldShowTitle && !TextUtils.isEmpty(subtitle);
        subtitleView.setText(hasSubtitle ? subtitle : null);
        // The subtitle is judged on its own, so it can show even when there is no title.
        subtitleView.setVisibility(hasSubtitle ? VISIBLE : GONE);
    }
}
