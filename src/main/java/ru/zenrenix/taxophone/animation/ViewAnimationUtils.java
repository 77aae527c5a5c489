/*
 * Static entry points for the app's view animations. Short effects use ViewPropertyAnimator or
 * one-off ValueAnimators. The size-and-fade sequences pair two AnimationTasks: the fade starts
 * first, and the height task, which carries the end listener, starts second. The main-menu
 * sequences add up the heights of the rows that stay, using ScreenUtils and measured views, and
 * grow or shrink the container to the rest. The bundle-screen sequences hand off to
 * BundleInfoAnimator. Heights are always written through layout params, so a view without params
 * keeps its size.
 */
package ru.zenrenix.taxophone.animation;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;

/**
 * Static animation helpers for views outside this package. The longer sequences are built from
 * AnimationTask and from the package's animators.
 */
public final class ViewAnimationUtils {

    /**
     * What an AnimationTask changes: alpha, the layout size, or a layout margin (in px).
     */
    public enum AnimatedProperty {
        ALPHA,
        HEIGHT,
        WIDTH,
        MARGIN_BOTTOM,
        MARGIN_LEFT
    }

    /**
     * Used for fades, colour changes and the tabs and top bar containers.
     */
    private static final long SHORT_DURATION = 150;

    /**
     * Used for the height changes in expand, collapse and the main menu container.
     */
    private static final long DURATION = 250;

    private ViewAnimationUtils() {
    }

    /**
     * The task comes back unstarted, so callers can attach an end listener or interpolator before
     * calling start.
     */
    public static AnimationTask createAnimation(View view, AnimatedProperty property, float from, float to, long durationMs) {
        return new AnimationTask(view, property, from, to, durationMs);
    }

    //region Sizes

    /**
     * The laid-out height, or the measured wrap-content height while the view has none yet.
     */
    public static int getViewHeight(View view) {
        int height = view.getHeight();
        // A laid-out height of 0 also falls back to measuring, so a view collapsed to 0 reports
        // its wrap-content height instead.
        return height > 0 ? height : measureHeight(view);
    }

    /**
     * Measures the view at its current width (the screen width before layout) with an
     * unlimited height, and returns the measured height.
     */
    public static int measureHeight(View view) {
        // Example: a view not yet laid out on a 1080 px wide screen is measured at exactly 1080 px
        // wide.
        int width = view.getWidth() > 0 ? view.getWidth() : ScreenUtils.getScreenWidth();
        // An UNSPECIFIED height spec lets the content take all the height it asks for, which gives
        // its wrap-content height at that width.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * Height of the navigation bar, which covers the bottom of the window.
     */
    public static int getBottomInset() {
        return ScreenUtils.getNavigationBarHeight();
    }

    /**
     * Gives the view back a wrap-content height after an animation left a fixed one.
     */
    public static void resetViewHeight(View view) {
        setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sets the height to 0, so a height animation can grow the view from nothing.
     */
    public static void prepareForExpand(View view) {
        setHeight(view, 0);
    }

    /**
     * Ends a group's part in an animation: running animations stop, and the group gets its
     * wrap-content height and full opacity back.
     */
    public static void hideGroup(ViewGroup group) {
        // The view's property and view animations are cancelled first, so they cannot move the
        // alpha off the 1 set below.
        stopAnimation(group);
        resetViewHeight(group);
        group.setAlpha(1f);
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params, such as one not yet added to a parent, is left as it is.
        if (params == null) {
            return;
        }
        params.height = height;
        view.setLayoutParams(params);
    }

    //endregion

    //region Simple animations

    public static void stopAnimation(View view) {
        // Only the ViewPropertyAnimator and any legacy Animation are cancelled; ValueAnimators
        // started by AnimationTask, the colour helpers or shake keep running.
        view.animate().cancel();
        view.clearAnimation();
    }

    public static void animateAlpha(View view, float alpha) {
        // The fade starts from the current alpha, so a call made mid-fade carries on from where it
        // is; visibility is not changed.
        view.animate().alpha(alpha).setDuration(SHORT_DURATION).start();
    }

    public static void animateBackgroundColor(View view, int fromColor, int toColor) {
        // ArgbEvaluator blends each of the four channels separately between the two packed
        // colours, so alpha is interpolated too.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(SHORT_DURATION);
        animator.addUpdateListener(animation -> view.setBackgroundColor((int) animation.getAnimatedValue()));
        animator.start();
    }

    public static void animateTextColor(TextView view, int fromColor, int toColor) {
        // This works like animateBackgroundColor but writes the blended colour as the text colour.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(SHORT_DURATION);
        animator.addUpdateListener(animation -> view.setTextColor((int) animation.getAnimatedValue()));
        animator.start();
    }

    /**
     * Sets the target's height; with animate, the root animates the layout change.
     */
    public static void animateHeight(ViewGroup root, View target, int height, boolean animate) {
        if (animate) {
            // The transition has to begin before the height changes so it can record the old
            // bounds and animate to the new ones on the next layout.
            TransitionManager.beginDelayedTransition(root);
        }
        setHeight(target, height);
    }

    /**
     * Moves the view sideways by dx px and back, three times.
     */
    public static void shake(View view, int dx) {
        // The keyframes sit evenly across the animation fraction of the 400 ms run, so the view
        // swings out to dx three times and ends at a translation of 0.
        view.animate().cancel();
        ValueAnimator animator = ValueAnimator.ofFloat(0, dx, -dx, dx, -dx, dx, 0);
        animator.setDuration(400);
        animator.addUpdateListener(animation -> view.setTranslationX((float) animation.getAnimatedValue()));
        animator.start();
    }

    /**
     * Undoes shake and any other running view animation.
     */
    public static void reset(View view) {
        stopAnimation(view);
        // stopAnimation does not touch translation, so the offset is cleared here directly.
        view.setTranslationX(0);
    }

    /**
     * Both views fade in; the listener follows the primary one.
     */
    public static void animateIn(View primary, View secondary, AnimationTask.AnimationEndListener listener, long durationMs) {
        fadeBoth(primary, secondary, 0, 1, listener, durationMs);
    }

    /**
     * Both views fade out; the listener follows the primary one.
     */
    public static void animateOut(View primary, View secondary, AnimationTask.AnimationEndListener listener, long durationMs) {
        fadeBoth(primary, secondary, 1, 0, listener, durationMs);
    }

    private static void fadeBoth(View primary, View secondary, float from, float to,
                                 AnimationTask.AnimationEndListener listener, long durationMs) {
        // Only the primary task carries the listener; both tasks share the range and the duration,
        // so they finish together.
        AnimationTask primaryTask = createAnimation(primary, AnimatedProperty.ALPHA, from, to, durationMs);
        primaryTask.setEndListener(listener);
        // The secondary task is started and not kept, so nothing can reverse it or observe its
        // end.
        createAnimation(secondary, AnimatedProperty.ALPHA, from, to, durationMs).start();
        primaryTask.start();
    }

    /**
     * Shows the view growing from 0 to the given height while it fades in.
     */
    public static void expand(View view, int height, AnimationTask.AnimationEndListener listener) {
        // Alpha and height are zeroed before the view becomes VISIBLE, so it does not flash at its
        // old size for a frame.
        view.setAlpha(0);
        prepareForExpand(view);
        view.setVisibility(View.VISIBLE);
        AnimationTask heightTask = createAnimation(view, AnimatedProperty.HEIGHT, 0, height, DURATION);
        heightTask.setEndListener(listener);
        // Both tasks use DURATION, and the listener rides on the height task, so it runs once the
        // view has reached the given height.
        createAnimation(view, AnimatedProperty.ALPHA, 0, 1, DURATION).start();
        heightTask.start();
    }

    /**
     * Shrinks the view from the given height to 0 while it fades out.
     */
    public static void collapse(View view, int height, AnimationTask.AnimationEndListener listener) {
        // Visibility is left alone, so when the run ends the view is still VISIBLE, with a height
        // of 0 and an alpha of 0.
        AnimationTask heightTask = createAnimation(view, AnimatedProperty.HEIGHT, height, 0, DURATION);
        heightTask.setEndListener(listener);
        createAnimation(view, AnimatedProperty.ALPHA, 1, 0, DURATION).start();
        heightTask.start();
    }

    //endregion

    //region Main menu containers

    /**
     * The tabs container shrinks to 0; at the end the listener runs and the container is back to
     * wrap content.
     */
    public static void animateTabsHide(ViewGroup container, View tabsView, AnimationTask.AnimationEndListener listener) {
        hideContainer(container, tabsView, listener);
    }

    /**
     * The tabs container grows to the height of the tabs view, which the listener then attaches.
     */
    public static void animateTabsShow(ViewGroup container, View tabsView, AnimationTask.AnimationEndListener listener) {
        showContainer(container, tabsView, listener);
    }

    public static void animateTopBarHide(ViewGroup container, View topBar, AnimationTask.AnimationEndListener listener) {
        hideContainer(container, topBar, listener);
    }

    public static void animateTopBarShow(ViewGroup container, View topBar, AnimationTask.AnimationEndListener listener) {
        showContainer(container, topBar, listener);
    }

    private static void hideContainer(ViewGroup container, View content, AnimationTask.AnimationEndListener listener) {
        // The shrink starts from the laid-out height, or from the measured one if the container
        // has none yet.
        AnimationTask heightTask = createAnimation(container, AnimatedProperty.HEIGHT, getViewHeight(container), 0, SHORT_DURATION);
        // Order at the end: the caller's listener runs while the container is still at height 0,
        // then the content's alpha returns to 1 and the container returns to wrap content.
        heightTask.setEndListener(() -> {
            notifyEnd(listener);
            content.setAlpha(1f);
            resetViewHeight(container);
        });
        createAnimation(content, AnimatedProperty.ALPHA, 1, 0, SHORT_DURATION).start();
        heightTask.start();
    }

    private static void showContainer(ViewGroup container, View content, AnimationTask.AnimationEndListener listener) {
        // The container is set to height 0 and the content made transparent before the first
        // frame, so neither shows at full size.
        prepareForExpand(container);
        content.setAlpha(0f);
        // The target is the content's wrap-content height at its own width, or at screen width if
        // the content has none yet.
        AnimationTask heightTask = createAnimation(container, AnimatedProperty.HEIGHT, 0, measureHeight(content), SHORT_DURATION);
        heightTask.setEndListener(() -> {
            // The listener runs first, then the container returns to wrap content. The content
            // fades in only after the growth has ended, not alongside it.
            notifyEnd(listener);
            resetViewHeight(container);
            createAnimation(content, AnimatedProperty.ALPHA, 0, 1, SHORT_DURATION).start();
        });
        heightTask.start();
    }

    /**
     * For the paths without animation: undoes what an interrupted animation may have left on the
     * menu, the top bar and the tabs (alpha, running animations) and, with tabsVisible, gives the
     * tabs container its wrap-content height back.
     */
    public static void prepareContainers(ViewGroup menuContainer, View topBar, ViewGroup tabsContainer, boolean tabsVisible) {
        // Each stopAnimation cancels only property and view animations, so the alpha is forced
        // back to 1 right after it.
        stopAnimation(menuContainer);
        menuContainer.setAlpha(1f);
        stopAnimation(topBar);
        topBar.setAlpha(1f);
        stopAnimation(tabsContainer);
        tabsContainer.setAlpha(1f);
        // With the tabs hidden, the tabs container keeps whatever height its layout params hold.
        if (tabsVisible) {
            resetViewHeight(tabsContainer);
        }
    }

    /**
     * Opens a menu screen over the address block. The view on show fades out, the rows the new
     * screen does not use collapse, and the menu container grows to the height of the screen
     * less the status and navigation bars and the rows that stay. The end listener then attaches
     * the new screen.
     *
     * @param tabsVisible       the tabs and button row stays; otherwise it collapses
     * @param crewRowKept       the crew groups row stays (a fast order with a crew selected)
     * @param crewRowCollapsed  the crew groups row collapses, unless fullTabsView takes its place
     * @param fullModeReturn    coming back from the comment or phone editor in full mode
     * @param fastModeReturn    the same in fast mode; both give the tabs view its own height back
     * @param shadowHidden      the address block shadow fades out
     * @param specialTransport  special transport has no crew groups row, so it always collapses
     * @param tabsViewReset     the tabs view gets its wrap-content height back
     * @param topBarVisible     the top bar fades in (partner screens leave it as it is)
     */
    public static void expandMainContainer(ViewGroup container, View currentView, ViewGroup tabsContainer,
                                           View tabsView, View topBar, View crewGroupsView, View shadow,
                                           View fullTabsView, View crewTypesContainer,
                                           AnimationTask.AnimationEndListener end,
                                           boolean tabsVisible, boolean crewRowKept, boolean crewRowCollapsed,
                                           boolean fullModeReturn, boolean fastModeReturn, boolean shadowHidden,
                                           boolean specialTransport, boolean tabsViewReset, boolean topBarVisible) {
        // Height of the bars and rows that stay on screen with the menu.
        int keptHeight = ScreenUtils.getStatusBarHeight() + ScreenUtils.getNavigationBarHeight();

        // The view on show fades from its current alpha, so an interrupted fade carries on instead
        // of jumping back to 1.
        if (currentView != null) {
            createAnimation(currentView, AnimatedProperty.ALPHA, currentView.getAlpha(), 0, SHORT_DURATION).start();
        }

        // There are three cases for the crew row. A full tabs view outside special transport is
        // shown and the crew types container's height counts as kept. Special transport, or a
        // collapse without crewRowKept, shrinks that container and fades the groups. Otherwise the
        // row stays and its height counts as kept.
        if (fullTabsView != null && !specialTransport) {
            fullTabsView.setVisibility(View.VISIBLE);
            keptHeight += getViewHeight(crewTypesContainer);
        } else if (specialTransport || (crewRowCollapsed && !crewRowKept)) {
            // The shrink starts from the laid-out height, so a container that has not been laid
            // out starts from 0.
            createAnimation(crewTypesContainer, AnimatedProperty.HEIGHT, crewTypesContainer.getHeight(), 0, DURATION).start();
            createAnimation(crewGroupsView, AnimatedProperty.ALPHA, crewGroupsView.getAlpha(), 0, SHORT_DURATION).start();
        } else {
            keptHeight += getViewHeight(crewTypesContainer);
        }

        // The tabs view goes back to wrap content whether or not the tabs row stays on screen.
        if (fullModeReturn || fastModeReturn || tabsViewReset) {
            resetViewHeight(tabsView);
        }
        if (tabsVisible) {
            // Undoes an earlier collapse of the row.
            resetViewHeight(tabsContainer);
            tabsContainer.setVisibility(View.VISIBLE);
            createAnimation(tabsContainer, AnimatedProperty.ALPHA, tabsContainer.getAlpha(), 1, SHORT_DURATION).start();
            // The wrap-content reset above takes effect only at the next layout, so getViewHeight
            // still sees the old height here; if that height is 0, it measures the row instead.
            keptHeight += getViewHeight(tabsContainer);
        } else {
            // The layout params keep height 0 after this run; collapseMainContainer's end gives
            // the tabs container its wrap-content height back.
            createAnimation(tabsContainer, AnimatedProperty.HEIGHT, tabsContainer.getHeight(), 0, DURATION).start();
        }

        if (shadowHidden) {
            createAnimation(shadow, AnimatedProperty.ALPHA, shadow.getAlpha(), 0, SHORT_DURATION).start();
        } else {
            // A shadow that stays counts toward the rows left on screen.
            keptHeight += getViewHeight(shadow);
        }
        if (topBarVisible) {
            topBar.setVisibility(View.VISIBLE);
            createAnimation(topBar, AnimatedProperty.ALPHA, topBar.getAlpha(), 1, SHORT_DURATION).start();
            keptHeight += getViewHeight(topBar);
        } else if (topBar.isShown()) {
            keptHeight += getViewHeight(topBar);
        }

        // Example: screen 2000, status bar 60, navigation bar 120, crew row 150, tabs 100, shadow
        // 10 and top bar 140 give a keptHeight of 580, so the container grows to 1420; max keeps
        // the target from going below 0.
        int targetHeight = Math.max(ScreenUtils.getScreenHeight() - keptHeight, 0);
        AnimationTask grow = createAnimation(container, AnimatedProperty.HEIGHT, container.getHeight(), targetHeight, DURATION);
        // The faded view's alpha is set back to 1 before the caller's listener runs, so the view
        // is not left transparent if it is shown again later.
        grow.setEndListener(() -> {
            if (currentView != null) {
                currentView.setAlpha(1f);
            }
            notifyEnd(end);
        });
        grow.start();
    }

    /**
     * Goes back from a menu screen to the address block: the container shrinks to the addresses
     * view, the crew groups row (not in fast address mode), the shadow and the tabs come back.
     * collapseStart runs first; end runs when the container has its wrap-content height again.
     * With expandedLayout the crew groups row keeps the height it has.
     */
    public static void collapseMainContainer(ViewGroup container, View addressesView, View currentView,
                                             View crewGroupsView, View shadow, ViewGroup tabsContainer,
                                             View crewTypesContainer, AnimationTask.AnimationEndListener end,
                                             AnimationTask.AnimationEndListener collapseStart,
                                             boolean fastAddressMode, boolean expandedLayout) {
        // collapseStart runs synchronously, before any animation in this sequence starts.
        notifyEnd(collapseStart);

        if (currentView != null) {
            createAnimation(currentView, AnimatedProperty.ALPHA, currentView.getAlpha(), 0, SHORT_DURATION).start();
        }

        // In fast address mode the crew groups row and its container are left untouched.
        if (!fastAddressMode) {
            crewGroupsView.setAlpha(1f);
            if (!expandedLayout) {
                // The crew types container grows or shrinks from its laid-out height to the crew
                // groups view's measured wrap-content height.
                createAnimation(crewTypesContainer, AnimatedProperty.HEIGHT, crewTypesContainer.getHeight(),
                        measureHeight(crewGroupsView), DURATION).start();
            }
        }

        createAnimation(shadow, AnimatedProperty.ALPHA, shadow.getAlpha(), 1, SHORT_DURATION).start();
        // The tabs container may have been hidden or faded by expandMainContainer, so it is made
        // visible before fading back in.
        tabsContainer.setVisibility(View.VISIBLE);
        createAnimation(tabsContainer, AnimatedProperty.ALPHA, tabsContainer.getAlpha(), 1, SHORT_DURATION).start();

        // The target is the addresses view's wrap-content height at its current width, or at
        // screen width if it has none.
        AnimationTask shrink = createAnimation(container, AnimatedProperty.HEIGHT, container.getHeight(), measureHeight(addressesView), DURATION);
        shrink.setEndListener(() -> {
            if (currentView != null) {
                currentView.setAlpha(1f);
            }
            // The fixed heights left by this shrink and by an earlier tabs collapse are cleared
            // before end runs; the crew types container keeps whatever height it reached.
            resetViewHeight(container);
            resetViewHeight(tabsContainer);
            notifyEnd(end);
        });
        shrink.start();
    }

    //endregion

    //region Special transport bundle screen

    /**
     * The inner views fade out and the panel shrinks to its header row. Without animate the size
     * changes at once; the listener runs in both cases.
     */
    public static void animateDrag(SpecialTransportBundleInfoView view, View[] innerViews,
                                   SpecialTransportBundleInfoView.AnimationListener listener, boolean animate) {
        // Every bundle-screen method here passes its arguments straight through to
        // BundleInfoAnimator, which does the work.
        BundleInfoAnimator.hideViewsAndAnimateHeight(view, innerViews, listener, animate);
    }

    /**
     * The inner views fade in and the panel grows from its header row to targetHeight minus
     * extraHeight.
     */
    public static void animateCollapse(SpecialTransportBundleInfoView view, View[] innerViews,
                                       SpecialTransportBundleInfoView.AnimationListener listener,
                                       int extraHeight, int targetHeight) {
        BundleInfoAnimator.showViewsAndAnimateHeight(view, innerViews, listener, extraHeight, targetHeight);
    }

    /**
     * Back button and background fade in while the bottom container grows to 80% of the screen
     * and the main and state containers shrink away.
     */
    public static void animateToAttrs(View backButton, View background, ViewGroup bottomContainer,
                                      ViewGroup mainContainer, ViewGroup stateContainer,
                                      AnimationTask.AnimationEndListener listener) {
        BundleInfoAnimator.expandThreeGroups(backButton, background, bottomContainer, mainContainer, stateContainer, listener);
    }

    /**
     * Undoes animateToAttrs.
     */
    public static void animateToState(View backButton, View background, ViewGroup bottomContainer,
                                      ViewGroup mainContainer, ViewGroup stateContainer,
                                      AnimationTask.AnimationEndListener listener) {
        BundleInfoAnimator.collapseThreeGroups(backButton, background, bottomContainer, mainContainer, stateContainer, listener);
    }

    /**
     * Background and back button fade in while the container grows to 80% of the screen.
     */
    public static void showOverlay(View background, View backButton, ViewGroup container,
                                   AnimationTask.AnimationEndListener listener) {
        BundleInfoAnimator.expandTwoGroups(background, backButton, container, listener);
    }

    /**
     * Undoes showOverlay.
     */
    public static void hideOverlay(View background, View backButton, ViewGroup container,
                                   AnimationTask.AnimationEndListener listener) {
        BundleInfoAnimator.collapseTwoGroups(background, backButton, container, listener);
    }

    //endregion

    private static void notifyEnd(AnimationTask.AnimationEndListener listener) {
        // Every sequence in this class passes its listeners through here, so a null listener is
        // accepted anywhere.
        if (listener != null) {
            listener.end();
        }
    }
}
