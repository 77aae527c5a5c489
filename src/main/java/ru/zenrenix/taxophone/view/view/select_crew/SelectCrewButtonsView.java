/*
 * Shows the crew-selection action buttons (cancel, confirm, auto search) plus an "open list" hint,
 * and turns clicks into provider updates and listener calls. Construction inflates the layout,
 * finds the views, sets the icons and wires the confirm and auto-search clicks. initialize() later
 * sets the button texts, wires cancel and places the guidelines. The hint's height is measured
 * once after the first layout and reused to collapse or expand it as updateCrewState reports crew
 * visibility. The side guidelines move inward when exactly two buttons are visible. Shared state
 * lives in the CrewProvider and OrderProvider singletons, which this view reads and updates.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.animation.PreScreenAnimator;
import ru.zenrenix.taxophone.animation.ViewAnimationUtils;
import ru.zenrenix.taxophone.ui.callbacks.BaseActivity;
import ru.zenrenix.taxophone.view.dialog.MessageDialog;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView;
import ru.zenrenix.taxophone.view.view.types.ContainerState;
import ru.zenrenix.taxophone.view.view.types.CrewFilter;

public class SelectCrewButtonsView extends BaseView {

    /**
     * Callbacks into the owner. performAction receives a success callback and an error callback;
     * the cancel click passes a refresh trigger and the error dialog handler.
     */
    public interface SelectCrewListener {
        void performAction(final OrderStatusView.SuccessCallback onPerformed, final OrderStatusView.ErrorCallback onFailed);

        void onConfirmRequested();

        void onRefreshRequested();

        void onAutoSearchRequested();
    }

    private ConstraintLayout root;

    private View cancelOrderButton;
    private View confirmButton;
    private View autoSearchButton;
    private TextView openListTextView;
    private Guideline startGuideline;
    private Guideline endGuideline;

    /**
     * Measured height of the hint after its first layout pass, used for both collapse and expand
     * animations; it is 0 until that pass runs.
     */
    private int messageInitialHeight;

    /**
     * Set by an auto-search click or markOrderSent; nothing in this class resets it.
     */
    private boolean orderSent;

    /**
     * Chooses which CrewProvider list hasCrewsToShow inspects; it starts at NEAREST.
     */
    private CrewFilter filterState = CrewFilter.NEAREST;

    /**
     * May be null until setListener is called. With no listener, confirm only logs analytics, and
     * auto search still sets orderSent and clears the selected crew.
     */
    private SelectCrewListener listener;

    public SelectCrewButtonsView(@NonNull Context context) {
        super(context);
        init();
    }

    public SelectCrewButtonsView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectCrewButtonsView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor. The layout must be inflated before findViews, and the fields
     * must be found before the icon and click setup dereference them.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_activity_buttons_view, this, true);

        findViews();
        setButtonImages();
        setupConfirmClick();
        setupAutoSearchClick();
        setupOpenListButton();
    }

    private void findViews() {
        root = findViewById(R.id.root);
        cancelOrderButton = findViewById(R.id.cancel_order_button);
        confirmButton = findViewById(R.id.confirm_button);
        // Confirm starts GONE with alpha 0; setConfirmVisible restores the alpha to 1 when it is
        // first shown.
        confirmButton.setVisibility(GONE);
        confirmButton.setAlpha(0);
        autoSearchButton = findViewById(R.id.auto_search_button);
        openListTextView = findViewById(R.id.select_crew_open_list);
        startGuideline = findViewById(R.id.guideline_0);
        endGuideline = findViewById(R.id.guideline_1);
    }

    /**
     * The cancel click is wired only here, so the cancel button does nothing until initialize
     * runs. The guidelines are computed from the button visibilities at the time of this call.
     */
    @Override
    public void initialize() {
        setConfirmButtonText();
        setAutoSearchButtonText();
        setCancelButtonText();
        setupCancelClick();
        updateGuidelines();
    }

    private void setupConfirmClick() {
        // Clicks are taken by the order_button_clickable_back child; if the button lacks that
        // child, no listener is attached and the button stays inert.
        View confirmButtonClickBack = confirmButton.findViewById(R.id.order_button_clickable_back);
        if (confirmButtonClickBack != null) {
            confirmButtonClickBack.setOnClickListener(v -> onConfirmClick(v));
        }
    }

    private void onConfirmClick(View v) {
        if (listener != null) {
            // The crew is marked confirmed in the provider before the owner is told, so
            // onConfirmRequested sees the confirmed state.
            CrewProvider.getInstance().setCrewConfirmed(true);
            listener.onConfirmRequested();
        }
        // Logged on every click, whether or not a listener is set.
        AnalyticsProvider.getInstance().logInputWay("by_call_button");
    }

    private void setupAutoSearchClick() {
        View btnAutoSearchClick = autoSearchButton.findViewById(R.id.order_button_clickable_back);
        if (btnAutoSearchClick != null) {
            btnAutoSearchClick.setOnClickListener(v -> onAutoSearchClick(v));
        }
    }

    private void onAutoSearchClick(View view) {
        orderSent = true;
        AnalyticsProvider.getInstance().logAutoSearch();
        // The selected crew is cleared before the listener check, so it happens even without a
        // listener.
        OrderProvider.getInstance().setSelectedCrew((Crew) null);
        if (listener != null) {
            // prepareAutoSearch runs before onAutoSearchRequested so the owner acts on a prepared
            // order.
            OrderProvider.getInstance().prepareAutoSearch();
            listener.onAutoSearchRequested();
        }
    }

    private void setupOpenListButton() {
        openListTextView.setText(R.string.select_crew_open_list);
        // Alpha 0 with VISIBLE keeps the hint in the layout, so it gets a real measured height
        // while staying unseen.
        openListTextView.setAlpha(0);
        openListTextView.setVisibility(VISIBLE);
        openListTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the measuring and visibility choice run only on
                // the first layout pass.
                openListTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                messageInitialHeight = openListTextView.getMeasuredHeight();

                // With the crew list disabled the hint is hidden and left at alpha 0. Otherwise it
                // shows only when no crew is selected and crews are available.
                if (!CrewProvider.getInstance().isCrewListEnabled()) {
                    openListTextView.setVisibility(GONE);
                } else {
                    int visibility = OrderProvider.getInstance().getSelectedCrew() == null && CrewProvider.getInstance().hasAvailableCrews() ? VISIBLE : GONE;
                    openListTextView.setVisibility(visibility);
                    openListTextView.setAlpha(1);
                }
            }
        });
    }

    /**
     * Scales each padding by 1.25 and truncates the result; for example, 8 becomes 10 and 10
     * becomes 12 (from 12.5). Each call compounds on the current padding.
     */
    private void scalePadding(ImageView image) {
        image.setPadding(
                (int) (1.25 * image.getPaddingLeft()),
                (int) (1.25 * image.getPaddingTop()),
                (int) (1.25 * image.getPaddingRight()),
                (int) (1.25 * image.getPaddingBottom())
        );
        image.requestLayout();
    }

    private void setButtonImages() {
        if (autoSearchButton != null) {
            ImageView buttonImage = autoSearchButton.findViewById(R.id.order_button_image);
            if (buttonImage != null) {
                buttonImage.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_auto_search));
            }
        }
        if (cancelOrderButton != null) {
            ImageView buttonImage = cancelOrderButton.findViewById(R.id.order_button_image);
            if (buttonImage != null) {
                buttonImage.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_order_cancel));
                // Only the cancel icon gets enlarged padding; the auto-search and confirm icons
                // keep the layout's padding.
                scalePadding(buttonImage);
            }
        }
        if (confirmButton != null) {
            ImageView buttonImage = confirmButton.findViewById(R.id.order_button_image);
            if (buttonImage != null) {
                buttonImage.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_confirm));
            }
        }
    }

    private void setConfirmButtonText() {
        if (confirmButton != null) {
            ConstrainedTextView confirmButtonText = confirmButton.findViewById(R.id.button_text);
            if (confirmButtonText != null) {
                // The label is lowercased with the default locale before being handed to
                // setLimitedText.
                confirmButtonText.setLimitedText(getResources().getString(R.string.bottom_view_confirm_bnt_txt).toLowerCase());
            }
        }
    }

    private void setAutoSearchButtonText() {
        if (autoSearchButton != null) {
            ConstrainedTextView autoSearchButtonText = autoSearchButton.findViewById(R.id.button_text);
            if (autoSearchButtonText != null) {
                autoSearchButtonText.setLimitedText(getResources().getString(R.string.select_crew_view_auto_search_button).toLowerCase());
            }
        }
    }

    private void setCancelButtonText() {
        if (cancelOrderButton != null) {
            ConstrainedTextView cancelButtonText = cancelOrderButton.findViewById(R.id.button_text);
            if (cancelButtonText != null) {
                cancelButtonText.setLimitedText(getResources().getString(R.string.tariff_increased_dialog_cancel_btn).toLowerCase());
            }
        }
    }

    private void setupCancelClick() {
        View btnClick = cancelOrderButton.findViewById(R.id.order_button_clickable_back);
        if (btnClick != null) {
            btnClick.setOnClickListener(v -> onCancelOrderClick(v));
        }
    }

    private void onCancelOrderClick(View view) {
        if (listener != null) {
            // On success the owner is asked to refresh; on failure handleError shows a dialog and
            // logs the exception.
            listener.performAction(() -> notifyListenerRefresh(), this::handleError);
        }
    }

    private void handleError(Throwable error) {
        showCancelNotAllowedDialog();
        Logger.getInstance().logException(error);
    }

    private void showCancelNotAllowedDialog() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getContext().getString(R.string.dialog_about_unable_to_cancel_order_title));
        dialog.setMessage(getContext().getString(R.string.dialog_about_unable_to_cancel_order_msg));
        dialog.setPositiveButtonText(getContext().getString(R.string.app_ok));
        // The context must be a BaseActivity, since the dialog needs its support fragment manager;
        // any other context throws ClassCastException here.
        BaseActivity activity = (BaseActivity)getContext();
        dialog.showSafely(activity.getSupportFragmentManager(), null, activity);
    }

    /**
     * Picks the list that matches filterState; an unrecognised filter yields null and so false. It
     * then counts only non-null crews that OrderProvider does not exclude. For example, a list of
     * two crews that are both excluded gives false.
     */
    private boolean hasCrewsToShow() {
        List<Crew> crewList;
        List<Crew> distilledList = new ArrayList<>();

        if (filterState.equals(CrewFilter.NEAREST)) {
            crewList = CrewProvider.getInstance().getNearestCrews();
        } else if (filterState.equals(CrewFilter.MOST_RATED)) {
            crewList = CrewProvider.getInstance().getMostRatedCrews();
        } else if (filterState.equals(CrewFilter.FAVOURITE)){
            crewList = CrewProvider.getInstance().getFavouriteCrews();
        } else {
            crewList = null;
        }

        if (crewList == null || crewList.isEmpty()) {
            return false;
        }

        for (Crew crew : crewList) {
            if (crew != null && !OrderProvider.getInstance().isCrewExcluded(crew)) {
                distilledList.add(crew);
            }
        }

        return !distilledList.isEmpty();
    }

    private void updateGuidelines() {
        // The delayed transition is started before the layout params change, so the guideline move
        // animates with a 500 ms fade.
        Transition transition = new Fade().setDuration(500L);
        TransitionManager.beginDelayedTransition(root, transition);

        float percentStart = getStartGuidelinePercent();
        ConstraintLayout.LayoutParams lpStart = (ConstraintLayout.LayoutParams) startGuideline.getLayoutParams();

        // Params are reassigned only when the percent differs, which avoids a relayout for an
        // unchanged value.
        if (lpStart.guidePercent != percentStart) {
            lpStart.guidePercent = percentStart;
            startGuideline.setLayoutParams(lpStart);
        }

        float percentEnd = getEndGuidelinePercent();
        ConstraintLayout.LayoutParams lpEnd = (ConstraintLayout.LayoutParams) endGuideline.getLayoutParams();

        if (lpEnd.guidePercent != percentEnd) {
            lpEnd.guidePercent = percentEnd;
            endGuideline.setLayoutParams(lpEnd);
        }
    }

    private float getStartGuidelinePercent() {
        // With exactly two buttons visible the guidelines sit at 0.12 and 0.88. With one or three
        // visible they sit at 0.07 and 0.93, leaving a 7% inset on each side.
        return areBothButtonsVisible() ? 0.12f : 0.07f;
    }

    private float getEndGuidelinePercent() {
        return areBothButtonsVisible() ? 0.88f : 0.93f;
    }

    public void setConfirmVisible(boolean visible) {
        // The alpha is forced back to 1 because findViews leaves it at 0. The guidelines are
        // recomputed afterwards because the visible-button count may have changed.
        if (confirmButton.getAlpha() != 1) {
            confirmButton.setAlpha(1);
        }

        confirmButton.setVisibility(visible ? VISIBLE : GONE);
        updateGuidelines();
    }

    // true when exactly two of the three buttons are shown
    private boolean areBothButtonsVisible() {
        // INVISIBLE counts as not shown. For example, confirm GONE with auto search and cancel
        // VISIBLE gives a count of 2 and so true.
        int count = 0;
        if (confirmButton.getVisibility() == VISIBLE) {
            count++;
        }
        if (autoSearchButton.getVisibility() == VISIBLE) {
            count++;
        }
        if (cancelOrderButton.getVisibility() == VISIBLE) {
            count++;
        }
        return count == 2;
    }

    private void showOpenListText() {
        // Runs after expand finishes; the alpha may still be 0 from the first layout pass, so it
        // is raised to 1 here.
        openListTextView.setAlpha(1);
        updateGuidelines();
    }

    private void hideOpenListText() {
        // Runs after collapse finishes. Setting GONE removes the hint from layout and lets
        // updateCrewState expand it again later.
        openListTextView.setVisibility(GONE);
        updateGuidelines();
    }

    private void notifyListenerRefresh() {
        // Reached only through the success callback passed to performAction in the cancel click.
        listener.onRefreshRequested();
    }

    public void updateCrewState(boolean visible, ContainerState state) {
        // Confirm shows only for a visible single-item state; a null state hides it. For example,
        // visible true with SINGLE_ITEM fades confirm in, and any other state fades it out.
        boolean isConfirmVisible = visible && state != null && state.equals(ContainerState.SINGLE_ITEM);
        PreScreenAnimator.fadeView(confirmButton, isConfirmVisible, null);

        if (visible) {
            if (openListTextView.getVisibility() == VISIBLE) {
                // A visible hint is collapsed from its measured height while crews are shown.
                ViewAnimationUtils.collapse(openListTextView, messageInitialHeight, this::hideOpenListText);
            }
        } else {
            // When crews are hidden, the hint is expanded again only from GONE and only if the
            // current filter still has a non-excluded crew.
            if (openListTextView.getVisibility() == GONE && hasCrewsToShow()) {
                ViewAnimationUtils.expand(openListTextView, messageInitialHeight, this::showOpenListText);
            }
        }
    }

    public boolean isOrderSent() {
        return orderSent;
    }

    public void markOrderSent() {
        orderSent = true;
    }

    /**
     * Returns 0 if read before the hint's first layout pass.
     */
    public int getMessageInitialHeight() {
        return messageInitialHeight;
    }

    public View getOpenListTextView() {
        return openListTextView;
    }

    /**
     * This only affects later hasCrewsToShow calls; it does not redraw the hint by itself.
     */
    public void setFilterState(CrewFilter filterState) {
        this.filterState = filterState;
    }

    public void setListener(SelectCrewListener listener) {
        this.listener = listener;
    }
}
