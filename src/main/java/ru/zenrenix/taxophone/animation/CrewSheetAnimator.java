/*
 * Drives the crew bottom sheet's motion. handleSheetTouch turns raw drag events into live height
 * changes of the main list and, on release, picks the next ContainerState. The other static
 * methods run the transitions for each state: they start groups of AnimationTask height and alpha
 * animations and chain follow-up steps through end listeners. Drag progress lives in static fields
 * shared by every call, so one drag is tracked at a time; it is filled on the first move, cleared
 * on release, and showSheetContent overwrites the stored peek height that release uses for its
 * anchors. Many transitions read OrderProvider's selected crew to decide whether the open-list
 * button of SelectCrewButtonsView appears or fades out.
 */
package ru.zenrenix.taxophone.animation;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.types.ContainerState;
import ru.zenrenix.taxophone.view.view.select_crew.OrderCancelReasonsListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipeStackView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectedCrewInfoView;

/**
 * Animator for the crew bottom sheet: transitions between fully expanded, collapsed, etc.,
 * plus drag handling.
 */
class CrewSheetAnimator {

    /**
     * Raw screen Y of the first move in the current drag; null between drags so the next
     * ACTION_MOVE latches a fresh start point.
     */
    private static Float sStartY;
    /**
     * Finger travel since sStartY, positive when moving down the screen; it stays null until a
     * move arrives, which lets release tell a drag from a tap.
     */
    private static Float sDeltaY;
    /**
     * Height of the main list when the drag began; every move sets the list to this minus sDeltaY
     * rather than adding to the current height, so rounding never accumulates.
     */
    private static Integer sStartHeight;
    /**
     * Peek row height used on release to compute the collapsed anchors; measured lazily from
     * crewListPeek on the first touch and overwritten by showSheetContent.
     */
    private static Integer sPeekHeight;
    /**
     * Raw Y of the last DOWN or accepted MOVE, compared with the next move to tell its direction;
     * reset to 0 on release, so the first move of a non-new sheet reads as downward for any y
     * above 0.
     */
    private static float sLastMovementValue;

    /**
     * Consumes one touch event and returns the state the sheet should take. Moves resize
     * recyclerMain live and return the state unchanged, while ACTION_UP picks the target state and
     * resets the drag fields. Callers must feed DOWN, MOVE and UP of one gesture in order, since
     * the start values persist in static fields until UP.
     */
    static ContainerState handleSheetTouch(MotionEvent event, View buttonsView, View recyclerMain,
                                           View containerMain, View crewListPeek, View dragBar,
                                           ContainerState containerState, int paddingBottomMainContainer,
                                           boolean isNew) {
        // Measured only once; later drags reuse the cached value until showSheetContent replaces
        // it.
        if (sPeekHeight == null) {
            sPeekHeight = ViewAnimationUtils.measureHeight(crewListPeek);
        }
        float y = event.getRawY();
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Start height and start Y are latched on the first move of a drag and kept by later
            // moves, so the list height always follows total travel from where the drag began.
            sStartHeight = sStartHeight != null ? sStartHeight : recyclerMain.getHeight();
            sStartY = sStartY != null ? sStartY : y;
            sDeltaY = y - sStartY;
            // Top limit for the drag bar: status bar height plus the container's top margin, the
            // highest point the sheet may reach.
            int edgeTop = ScreenUtils.getStatusBarHeight() + (int) TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.activity_available_crew_main_container_top_margin);
            // Bottom limit: the screen Y where the sheet meets the buttons view, that is screen
            // height minus the buttons' measured height and the container's bottom padding.
            int btnPushEdge = ScreenUtils.getScreenHeight() - ViewAnimationUtils.measureHeight(buttonsView) - paddingBottomMainContainer;
            Rect rect = new Rect();
            // The drag bar's on-screen bounds are compared against both limits to stop the sheet
            // at its edges.
            dragBar.getGlobalVisibleRect(rect);
            // A new sheet refuses the move when its drag bar has passed the top limit, when the
            // finger is below the drag bar, or when a fully expanded sheet already reaches the
            // buttons; refused moves also skip recording y.
            if (isNew) {
                if (rect.top < edgeTop) {
                    return containerState;
                }
                if (y > rect.bottom) {
                    return containerState;
                }
                if (btnPushEdge <= rect.bottom && containerState == ContainerState.FULLY_EXPANDED) {
                    return containerState;
                }
                // Example: start height 600 and a finger 100 px lower give deltaY 100 and height
                // 500; a finger 50 px higher gives 650.
                recyclerMain.getLayoutParams().height = sStartHeight - sDeltaY.intValue();
                recyclerMain.requestLayout();
                // Fades the open-list label with finger position: with edgeTop 100 and btnPushEdge
                // 1700, y 900 gives alpha (900-100)/1600 = 0.5, so the label is near 0 at the top
                // and near 1 at the buttons.
                if (buttonsView instanceof SelectCrewButtonsView) {
                    ((SelectCrewButtonsView) buttonsView).getOpenListTextView().setAlpha((y - edgeTop) / (btnPushEdge - edgeTop));
                }
            } else if (rect.top >= edgeTop && rect.bottom <= btnPushEdge && y > sLastMovementValue
                    || y < sLastMovementValue) {
                // Reached when the finger moves up (y below the last value), which is always
                // allowed, or moves down while the drag bar lies between both limits; && binds
                // tighter than ||, so the bounds check guards only the downward case.
                recyclerMain.getLayoutParams().height = sStartHeight - sDeltaY.intValue();
                recyclerMain.requestLayout();
                if (buttonsView instanceof SelectCrewButtonsView) {
                    ((SelectCrewButtonsView) buttonsView).getOpenListTextView().setAlpha((y - edgeTop) / (btnPushEdge - edgeTop));
                }
            } else {
                // A downward move outside the limits changes nothing and leaves sLastMovementValue
                // as it was.
                return containerState;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Collapsed anchors: collapsedBottom is the container height less the buttons, peek
            // and drag bar heights, and collapsedTop lies one peek height below it.
            int collapsedBottom = containerMain.getHeight() - buttonsView.getHeight() - sPeekHeight - dragBar.getHeight();
            int collapsedTop = collapsedBottom + sPeekHeight;
            ContainerState finalState = containerState;
            // A long swipe moves one state in its direction; a short one snaps to the nearest position
            if (sDeltaY != null && Math.abs(sDeltaY) > 150f) {
                // With isNew, pastMiddleUp is always true, so a long swipe on a new sheet goes
                // only to FULLY_EXPANDED when swiping up or SINGLE_ITEM when swiping down.
                boolean pastMiddleDown = event.getRawY() > collapsedBottom;
                boolean pastMiddleUp = event.getRawY() < collapsedBottom || isNew;
                // Negative deltaY is an upward swipe. If a non-new sheet is released exactly on
                // collapsedBottom, neither flag holds and the state stays as it was.
                if (sDeltaY < 0) {
                    if (pastMiddleUp) {
                        finalState = ContainerState.FULLY_EXPANDED;
                    } else if (pastMiddleDown) {
                        finalState = ContainerState.SINGLE_ITEM;
                    }
                    // The label fades out over 100 ms through ViewPropertyAnimator on an upward
                    // swipe, and fades back in on a downward one.
                    if (buttonsView instanceof SelectCrewButtonsView) {
                        ((SelectCrewButtonsView) buttonsView)
                                .getOpenListTextView()
                                .animate()
                                .alpha(0)
                                .setDuration(100)
                                .start();
                    }
                } else {
                    // Positive deltaY is a downward swipe, which steps one state toward collapsed.
                    if (pastMiddleUp) {
                        finalState = ContainerState.SINGLE_ITEM;
                    } else if (pastMiddleDown) {
                        finalState = ContainerState.FULLY_COLLAPSED;
                    }
                    if (buttonsView instanceof SelectCrewButtonsView) {
                        ((SelectCrewButtonsView) buttonsView)
                                .getOpenListTextView()
                                .animate()
                                .alpha(1)
                                .setDuration(100)
                                .start();
                    }
                }
            } else {
                // A short swipe or a tap (sDeltaY still null) picks the anchor closest to the
                // release point, with ties going to the lower state. Example: top 100,
                // collapsedBottom 900, collapsedTop 1100 and y 1000 give distances 900, 100 and
                // 100, so FULLY_COLLAPSED wins.
                int topOffset = ScreenUtils.getStatusBarHeight() + (int) TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.activity_available_crew_main_container_top_margin);
                float diffTop = Math.abs(event.getRawY() - topOffset);
                float diffMiddle = Math.abs(event.getRawY() - collapsedBottom);
                float diffBottom = Math.abs(event.getRawY() - collapsedTop);
                if (diffTop < diffMiddle) {
                    finalState = ContainerState.FULLY_EXPANDED;
                } else if (diffMiddle < diffBottom) {
                    finalState = ContainerState.SINGLE_ITEM;
                } else {
                    finalState = ContainerState.FULLY_COLLAPSED;
                }
            }
            // Clears the drag so the next gesture latches new start values; sPeekHeight is kept.
            sStartY = null;
            sDeltaY = null;
            sStartHeight = null;
            sLastMovementValue = 0;
            return finalState;
        } else {
            // Other actions, such as ACTION_CANCEL, return the current state and leave the stored
            // drag values untouched; ACTION_DOWN falls through to record its y.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return containerState;
            }
        }
        // Reached by DOWN and by accepted moves; the stored y is the reference for the next move's
        // direction.
        sLastMovementValue = y;
        return containerState;
    }

    /**
     * End step of hideOrderList's container fade.
     */
    private static void makeVisible(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Grows view from height 0 to toHeight. A fade from 0 is created only when the view's alpha is
     * above 0, and endListener hangs on the height task alone.
     */
    static void expandHeight(View view, int toHeight, final AnimationTask.AnimationEndListener endListener) {
        AnimationTask alphaIn = null;
        if (view.getAlpha() > 0) {
            alphaIn = new AnimationTask(view, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150);
        }
        AnimationTask heightAnim = new AnimationTask(view, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, toHeight, 250);
        heightAnim.setEndListener(endListener);
        if (alphaIn != null) {
            alphaIn.start();
        }
        heightAnim.start();
    }

    /**
     * Hides one view at once and fades the other in from 0 over 450; showSheetContent runs it
     * after the empty layout has faded out.
     */
    private static void swapViews(View hide, View show) {
        hide.setVisibility(View.GONE);
        show.setAlpha(0);
        show.setVisibility(View.VISIBLE);
        new AnimationTask(show, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 450).start();
    }

    /**
     * Shrinks view from its current height to finalHeight while listView and the view's first
     * child fade out, all over 150. The white background covers the container while it shrinks; it
     * is removed, and the close callback runs, when the height task ends.
     */
    static void collapseList(View view, View listView, int finalHeight, OrderAccelerationListView.DialogCloseListener closeListener) {
        AnimationTask heightAnim = new AnimationTask(view, ViewAnimationUtils.AnimatedProperty.HEIGHT, view.getHeight(), finalHeight, 150);
        AnimationTask alphaAnim = new AnimationTask(listView, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
        ViewGroup vgContainer = view instanceof ViewGroup ? (ViewGroup) view : null;
        AnimationTask containerAnim = vgContainer != null && vgContainer.getChildCount() > 0 && vgContainer.getChildAt(0) != null ? new AnimationTask(vgContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150) : null;
        heightAnim.setEndListener(() -> resetBackgroundAndNotify(view, closeListener));
        view.setBackgroundColor(Color.WHITE);
        heightAnim.start();
        alphaAnim.start();
        if (containerAnim != null) {
            containerAnim.start();
        }
    }

    /**
     * End step of attachToContainer: shows the container, marks either list type as VISIBLE, and
     * makes the mask clickable so it takes touches.
     */
    private static void showListView(View container, View listContainer, View maskView) {
        container.setVisibility(View.VISIBLE);
        if (listContainer instanceof OrderAccelerationListView) {
            ((OrderAccelerationListView) listContainer).setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
        } else if (listContainer instanceof OrderCancelReasonsListView) {
            ((OrderCancelReasonsListView) listContainer).setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
        }
        maskView.setClickable(true);
    }

    /**
     * Moves listView into bottomContainer and fades the text view, the list and the container
     * layout in from 0; showListView runs only after the container's fade ends.
     */
    private static void attachToContainer(View listView, View textView, View containerLayout,
                                          View bottomContainer, View emptyViewContainer) {
        listView.setAlpha(0);
        textView.setAlpha(0);
        textView.setVisibility(View.VISIBLE);
        containerLayout.setAlpha(0);
        containerLayout.setVisibility(View.VISIBLE);
        // bottomContainer must be a ViewGroup. Removing its children first also detaches listView
        // if it was already there, because addView throws for a view that still has a parent.
        ViewGroup vgBottomContainer = (ViewGroup) bottomContainer;
        vgBottomContainer.removeAllViews();
        vgBottomContainer.addView(listView);
        if (emptyViewContainer != null) {
            emptyViewContainer.setVisibility(View.VISIBLE);
        }
        // The alphas were set to 0 above, so each of these fades runs.
        if (textView.getAlpha() == 0) {
            new AnimationTask(textView, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150).start();
        }
        if (listView.getAlpha() == 0) {
            new AnimationTask(listView, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250).start();
        }
        if (containerLayout.getAlpha() == 0) {
            AnimationTask showAnim = new AnimationTask(containerLayout, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150);
            showAnim.setEndListener(() -> showListView(containerLayout, listView, textView));
            showAnim.start();
        }
    }

    /**
     * Fades containerMain out if it is fully opaque and grows recyclerMain to fill the sheet below
     * the top margin; when the growth ends, attachToContainer moves the list into bottomContainer.
     */
    static void hideCrewSheet(View bottomSheetContainer, View recyclerMain, View containerMain,
                              View containerLayout, View bottomContainer, View emptyViewContainer) {
        if (containerMain != null && containerMain.getAlpha() == 1) {
            AnimationTask hideAlpha = new AnimationTask(containerMain, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
            // Alpha goes back to 1 after hiding, so a later show does not leave the view
            // invisible.
            hideAlpha.setEndListener(() -> hideAndResetAlpha(containerMain));
            hideAlpha.start();
        }
        float topMargin = TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.activity_available_crew_main_container_top_margin);
        // Example: a sheet height of 1800 and a top margin of 48 give a target of 1752.
        int targetHeight = bottomSheetContainer.getHeight() - Math.round(topMargin);
        AnimationTask enlargeHeight = new AnimationTask(recyclerMain, ViewAnimationUtils.AnimatedProperty.HEIGHT, recyclerMain.getHeight(), targetHeight, 150);
        enlargeHeight.setEndListener(() -> attachToContainer(recyclerMain, containerMain, containerLayout, bottomContainer, emptyViewContainer));
        enlargeHeight.start();
    }

    /**
     * Opens the sheet toward its full list. recyclerMain grows into the space between the top
     * margin and the buttons, any order status row collapses or fades, the peek and padding rows
     * are shown, and the open-list button is updated from the selected crew. statusListener, if
     * given, runs when the list growth ends.
     */
    static void expandSheet(View buttonsView, View recyclerMain, View bottomSheetContainer, View crewListPeek,
                            View containerMain, View paddingContainer, View containerLayout, View wrapperRecycler,
                            View emptyLayout, OrderStatusView statusView, ContainerState containerState,
                            boolean isNew, boolean isStatusPresent, boolean isStatusChanged,
                            AnimationTask.AnimationEndListener statusListener) {
        final Crew currentCrew = OrderProvider.getInstance().getSelectedCrew();
        containerLayout.setVisibility(View.GONE);
        float topMargin = TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.activity_available_crew_main_container_top_margin);
        // Example: sheet 1800, buttons 200 and margin 48 give 1552.
        int targetHeight = bottomSheetContainer.getHeight() - buttonsView.getHeight() - (int) topMargin;
        // Without a selected crew, the button view's message height is added back; buttonsView
        // must then be a SelectCrewButtonsView, because this cast is unchecked.
        if (currentCrew == null) {
            targetHeight += ((SelectCrewButtonsView) buttonsView).getMessageInitialHeight();
        }
        // An unchanged status row is collapsed below, so the list also takes its height.
        if (isStatusPresent && !isStatusChanged) {
            targetHeight += statusView.getOrderStatusHeight();
        }
        AnimationTask expandHeight = new AnimationTask(recyclerMain, ViewAnimationUtils.AnimatedProperty.HEIGHT, recyclerMain.getHeight(), targetHeight, 250);
        if (statusListener != null) {
            expandHeight.setEndListener(statusListener);
        }
        // With a status, the empty layout takes the place of the padding and peek rows, and it
        // fades in only if it was not already visible.
        if (isStatusPresent && emptyLayout != null && emptyLayout.getVisibility() != View.VISIBLE) {
            emptyLayout.setAlpha(0);
            emptyLayout.setVisibility(View.VISIBLE);
            paddingContainer.setVisibility(View.GONE);
            crewListPeek.setVisibility(View.GONE);
            new AnimationTask(emptyLayout, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250).start();
        }
        // The status row collapses only if it has been measured; its top divider is hidden at
        // once, and the row ends GONE and flagged as collapsed.
        if (isStatusPresent && statusView.getStatusView().getMeasuredHeight() != 0 && !isStatusChanged) {
            statusView.getStatusView().setVisibility(View.VISIBLE);
            statusView.getStatusView().setAlpha(1f);
            statusView.topDivider.setAlpha(0f);
            AnimationTask collapseStatus = new AnimationTask(statusView.getStatusView(), ViewAnimationUtils.AnimatedProperty.HEIGHT, statusView.getOrderStatusHeight(), 0, 250);
            collapseStatus.setEndListener(() -> {
                statusView.getStatusView().setVisibility(View.GONE);
                statusView.setStatusViewCollapsed(true);
            });
            collapseStatus.start();
        }
        // A changed status is faded out rather than collapsed, so it keeps its height.
        if (isStatusPresent && isStatusChanged) {
            new AnimationTask(statusView.getStatusView(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250).start();
        }
        expandHeight.start();
        // When the padding row is hidden, two cases apply. Outside FULLY_EXPANDED, the container
        // layout fades out and is then swapped for the padding row. When the sheet is already
        // fully expanded and no status is shown, the padding just fades in.
        if (paddingContainer.getVisibility() != View.VISIBLE) {
            if (!ContainerState.FULLY_EXPANDED.equals(containerState)) {
                AnimationTask swapViews = new AnimationTask(containerLayout, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250);
                swapViews.setEndListener(() -> swapViewsReverse(containerLayout, paddingContainer));
                swapViews.start();
            } else if (!isStatusPresent) {
                paddingContainer.setAlpha(0);
                paddingContainer.setVisibility(View.VISIBLE);
                new AnimationTask(paddingContainer, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 450).start();
            }
        }
        if (!isStatusPresent) {
            crewListPeek.setVisibility(View.VISIBLE);
            AnimationTask fadeIn = new AnimationTask(crewListPeek, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150);
            // A peek row under 10 px is treated as collapsed: it first grows to its measured
            // height, then fades in if it is not yet opaque. Otherwise it only fades.
            if (crewListPeek.getHeight() < 10) {
                AnimationTask grow = new AnimationTask(crewListPeek, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, ViewAnimationUtils.measureHeight(crewListPeek), 250);
                grow.setEndListener(() -> {
                    if (crewListPeek.getAlpha() != 1) {
                        fadeIn.start();
                    }
                });
                grow.start();
            } else {
                fadeIn.start();
            }
        }
        // The gradient background is set on each expansion; containerMain fades in only when it is
        // not already opaque.
        containerMain.setBackground(ContextCompat.getDrawable(TaxophoneApplication.getAppContext(), R.drawable.shape_transparent_to_gray_gradient));
        if (containerMain.getAlpha() != 1) {
            new AnimationTask(containerMain, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150).start();
        }
        // The wrapper is forced visible and opaque; for a new sheet it then fades from 0.
        wrapperRecycler.setAlpha(1f);
        wrapperRecycler.setVisibility(View.VISIBLE);
        if (isNew) {
            new AnimationTask(wrapperRecycler, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150).start();
        }
        // With no crew selected, the open-list button fades out and becomes GONE if it is visible,
        // or becomes GONE at once if it is already transparent. With a crew, it is left as it is
        // apart from updateCrewState.
        if (buttonsView instanceof SelectCrewButtonsView) {
            SelectCrewButtonsView crewButtonsView = (SelectCrewButtonsView) buttonsView;
            boolean isCrewNotNull = currentCrew != null;
            crewButtonsView.updateCrewState(isCrewNotNull, containerState);
            View openCrewListBtn = crewButtonsView.getOpenListTextView();
            if (openCrewListBtn.getAlpha() > 0) {
                if (currentCrew == null) {
                    openCrewListBtn
                            .animate()
                            .alpha(0)
                            .setDuration(250)
                            .withEndAction(() -> openCrewListBtn.setVisibility(View.GONE))
                            .start();
                }
            } else if (currentCrew == null) {
                openCrewListBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shrinks the sheet to show a single item. bottomSheetContainer animates to a height built
     * from recyclerMain's measurement, and the empty layout swaps for the list when needed.
     * Padding, peek and, with a status, the wrapper fade out, while a changed order status row is
     * grown or faded back in. When the height task ends, statusListener runs and bottomContainer
     * is hidden.
     */
    static void showSheetContent(View bottomSheetContainer, View recyclerMain, View paddingContainer,
                                 View crewListPeek, View containerLayout, View emptyLayout,
                                 View wrapperRecycler, ContainerState containerState,
                                 boolean isStatusPresent, View cancelReasonListView, View bottomContainer,
                                 OrderStatusView statusView, boolean isStatusChanged, boolean isKeyboardVisible,
                                 AnimationTask.AnimationEndListener statusListener) {
        Resources resources = TaxophoneApplication.getAppContext().getResources();
        int baseHeightDp;
        // A view tagged ZERO_HEIGHT_TAG takes no list height; the swipe stack and the
        // selected-crew info count their measured height once, and any other list counts it twice.
        if (recyclerMain.getTag() != null && recyclerMain.getTag().toString().equals("ZERO_HEIGHT_TAG")) {
            baseHeightDp = 0;
        } else {
            baseHeightDp = recyclerMain instanceof SelectCrewSwipeStackView || recyclerMain instanceof SelectedCrewInfoView
                    ? ViewAnimationUtils.measureHeight(recyclerMain)
                    : 2 * ViewAnimationUtils.measureHeight(recyclerMain);
        }
        // Also replaces the peek height that handleSheetTouch uses on release, keeping the drag
        // anchors in step with what this method shows.
        sPeekHeight = baseHeightDp;
        int margin = (int) resources.getDimension(R.dimen.small_margin) + (int) resources.getDimension(R.dimen.micro_margin);
        // Example: a list measuring 60 gives a base of 120; small and micro margins of 8 and 4
        // make it 132, and a visible container layout with icon 24 and margin 2 makes it 158.
        int fullHeight = baseHeightDp + margin;
        if (containerLayout.getVisibility() == View.VISIBLE) {
            int iconSize = (int) resources.getDimension(R.dimen.medium_icon_size) + (int) resources.getDimension(R.dimen.smallest_margin);
            fullHeight += iconSize;
        }
        AnimationTask heightAnim = new AnimationTask(bottomSheetContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, bottomSheetContainer.getHeight(), fullHeight, 250);
        heightAnim.setEndListener(() -> endAndHide(statusListener, bottomContainer));
        heightAnim.start();
        // The swap is skipped only when the state is SINGLE_ITEM, the empty layout is already
        // transparent and the list is not; otherwise the empty layout fades out and the list fades
        // in after it.
        if (!ContainerState.SINGLE_ITEM.equals(containerState) || emptyLayout.getAlpha() != 0 || recyclerMain.getAlpha() == 0) {
            AnimationTask swapTask = new AnimationTask(emptyLayout, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250);
            swapTask.setEndListener(() -> swapViews(emptyLayout, recyclerMain));
            swapTask.start();
        }
        // A padding row that still has height collapses to 0 before going GONE; one already at 0
        // is hidden at once.
        if (paddingContainer.getHeight() != 0) {
            AnimationTask hidePadding = new AnimationTask(paddingContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, paddingContainer.getHeight(), 0, 250);
            hidePadding.setEndListener(() -> paddingContainer.setVisibility(View.GONE));
            hidePadding.start();
        } else {
            paddingContainer.setVisibility(View.GONE);
        }
        if (paddingContainer.getAlpha() != 0) {
            new AnimationTask(paddingContainer, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150).start();
        }
        if (crewListPeek.getAlpha() != 0) {
            new AnimationTask(crewListPeek, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150).start();
        }
        if (isStatusPresent && wrapperRecycler.getAlpha() != 0) {
            new AnimationTask(wrapperRecycler, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150).start();
        }
        // The open-list button is taken from the view passed as cancelReasonListView; it fades
        // back in only when it is visible, partly transparent and no crew is selected.
        if (cancelReasonListView instanceof SelectCrewButtonsView) {
            View openCrewListBtn = ((SelectCrewButtonsView) cancelReasonListView).getOpenListTextView();
            Crew currentCrew = OrderProvider.getInstance().getSelectedCrew();
            if (openCrewListBtn.getVisibility() == View.VISIBLE && openCrewListBtn.getAlpha() < 1f && currentCrew == null) {
                openCrewListBtn.animate().alpha(1).setDuration(250).start();
            }
        }
        // A changed status row is regrown only while the keyboard is hidden and the row has been
        // measured, and only if its measured height differs from a fresh measurement or it is not
        // visible. It grows from 0 to the status height, and its divider returns at the end.
        if (isStatusChanged && statusView.getStatusView().getMeasuredHeight() != 0 && !isKeyboardVisible) {
            if (ViewAnimationUtils.measureHeight(statusView.getStatusView()) != statusView.getStatusView().getMeasuredHeight()
                    || statusView.getStatusView().getVisibility() != View.VISIBLE) {
                ViewAnimationUtils.prepareForExpand(statusView.getStatusView());
                statusView.getStatusView().setVisibility(View.VISIBLE);
                statusView.getStatusView().setAlpha(0f);
                AnimationTask expandStatus = new AnimationTask(statusView.getStatusView(), ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, statusView.getOrderStatusHeight(), 250);
                expandStatus.setEndListener(() -> {
                    statusView.topDivider.setAlpha(1f);
                    ViewAnimationUtils.resetViewHeight(statusView.getStatusView());
                });
                expandStatus.start();
            }
        }
        // A changed status row fades in when the keyboard is visible, which skips the regrow
        // above, or when it is still transparent, as it is right after the regrow set its alpha to
        // 0.
        if (isStatusChanged && (isKeyboardVisible || statusView.getStatusView().getAlpha() < 1)) {
            new AnimationTask(statusView.getStatusView(), ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250).start();
        }
    }

    /**
     * Collapses the sheet to the status strip. bottomSheetContainer shrinks to an icon row plus
     * margins, and the status row grows in when an order status exists. The empty layout, padding,
     * peek and wrapper fade out, and the open-list button is restored. endListener, if given, runs
     * when the sheet height task ends.
     */
    static void collapseToStatus(View bottomSheetContainer, View paddingContainer, View crewListPeek,
                                 View containerLayout, View wrapperRecycler, View buttonsView, View emptyLayout,
                                 OrderStatusView statusView, ContainerState containerState,
                                 boolean isStatusPresent, boolean hasOrderStatus,
                                 AnimationTask.AnimationEndListener endListener) {
        Resources resources = TaxophoneApplication.getAppContext().getResources();
        // Example: with icon 24, small 8 and micro 4, the height is 36 with a status and 12
        // without.
        int collapsedHeight = (hasOrderStatus ? (int) resources.getDimension(R.dimen.medium_icon_size) : 0)
                + (int) resources.getDimension(R.dimen.small_margin)
                + (int) resources.getDimension(R.dimen.micro_margin);
        // Without a status there is no status row to show, so the container layout is hidden at
        // once.
        if (!hasOrderStatus) {
            containerLayout.setVisibility(View.GONE);
        }
        AnimationTask heightAnim = new AnimationTask(bottomSheetContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, bottomSheetContainer.getHeight(), collapsedHeight, 250);
        if (endListener != null) {
            heightAnim.setEndListener(endListener);
        }
        if (hasOrderStatus && emptyLayout != null && emptyLayout.getVisibility() == View.VISIBLE) {
            AnimationTask fadeOutEmpty = new AnimationTask(emptyLayout, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250);
            fadeOutEmpty.setEndListener(() -> emptyLayout.setVisibility(View.GONE));
            fadeOutEmpty.start();
        }
        // The status row grows only when its measured height differs from the order status height
        // or it is not visible. Height and alpha run together, and the end step resets the height
        // and marks the row expanded.
        if (hasOrderStatus && (statusView.getStatusView().getMeasuredHeight() != statusView.getOrderStatusHeight()
                || statusView.getStatusView().getVisibility() != View.VISIBLE)) {
            ViewAnimationUtils.prepareForExpand(statusView.getStatusView());
            statusView.getStatusView().setAlpha(0f);
            statusView.getStatusView().setVisibility(View.VISIBLE);
            AnimationTask expandStatus = new AnimationTask(statusView.getStatusView(), ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, statusView.getOrderStatusHeight(), 250);
            AnimationTask fadeInStatus = new AnimationTask(statusView.getStatusView(), ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250);
            expandStatus.setEndListener(() -> expandStatusView(statusView));
            expandStatus.start();
            fadeInStatus.start();
        }
        heightAnim.start();
        if (paddingContainer.getHeight() != 0) {
            new AnimationTask(paddingContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, paddingContainer.getHeight(), 0, 250).start();
        }
        if (paddingContainer.getAlpha() != 0) {
            new AnimationTask(paddingContainer, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150).start();
        }
        if (crewListPeek.getAlpha() != 0) {
            new AnimationTask(crewListPeek, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150).start();
        }
        if (isStatusPresent && wrapperRecycler.getAlpha() != 0) {
            new AnimationTask(wrapperRecycler, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150).start();
        }
        // buttonsView must be a SelectCrewButtonsView here, because the cast is unchecked.
        SelectCrewButtonsView crewButtonsView = (SelectCrewButtonsView) buttonsView;
        View openCrewListBtn = crewButtonsView.getOpenListTextView();
        Crew currentCrew = OrderProvider.getInstance().getSelectedCrew();
        // A button that is not fully opaque fades in, and the crew state is cleared, only when no
        // crew is selected. An opaque button is kept at alpha 1 and made VISIBLE when its
        // animation ends.
        if (openCrewListBtn.getAlpha() < 1f) {
            if (currentCrew == null) {
                openCrewListBtn.animate().alpha(1).setDuration(250).start();
                crewButtonsView.updateCrewState(false, containerState);
            }
        } else {
            openCrewListBtn
                    .animate()
                    .alpha(1)
                    .setDuration(250)
                    .withEndAction(() -> openCrewListBtn.setVisibility(View.VISIBLE))
                    .start();
        }
    }

    /**
     * Closes an order list in three chained steps. The list fades out, then the sheet height
     * animates to finalHeight, then textView replaces the sheet's children and fades in. The last
     * step restores wrap-content height, marks the list HIDDEN and calls closeListener.
     */
    static void hideOrderList(View bottomSheetContainer, View listView, View textView, View containerLayout,
                              View bottomContainer, boolean isNew, int finalHeight,
                              OrderAccelerationListView.DialogCloseListener closeListener) {
        // bottomContainer is hidden at once but given alpha 1, so it is opaque when shown again.
        bottomContainer.setVisibility(View.GONE);
        bottomContainer.setAlpha(1f);
        bottomSheetContainer.setBackgroundResource(R.drawable.bottom_container_background);
        AnimationTask containerAlpha = null;
        // For a new sheet, the container layout fades out and is set VISIBLE at the end.
        if (isNew) {
            containerAlpha = new AnimationTask(containerLayout, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
            containerAlpha.setEndListener(() -> makeVisible(containerLayout));
        }
        AnimationTask heightAnim = new AnimationTask(bottomSheetContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, bottomSheetContainer.getHeight(), finalHeight, 150);
        AnimationTask fadeOutList = new AnimationTask(listView, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
        AnimationTask fadeInMask = new AnimationTask(textView, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150);
        // The end listeners chain the steps; only fadeOutList and the optional container fade
        // start directly.
        fadeOutList.setEndListener(heightAnim::start);
        fadeInMask.setEndListener(() -> {
            // This cast requires bottomSheetContainer's parent to be a RelativeLayout; switching
            // to WRAP_CONTENT drops the fixed height left by the height task.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomSheetContainer.getLayoutParams();
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            bottomSheetContainer.setLayoutParams(params);
            bottomSheetContainer.requestLayout();
            if (listView instanceof OrderAccelerationListView) {
                ((OrderAccelerationListView) listView).setDisplayState(OrderAccelerationListView.DisplayState.HIDDEN);
            } else if (listView instanceof OrderCancelReasonsListView) {
                ((OrderCancelReasonsListView) listView).setDisplayState(OrderAccelerationListView.DisplayState.HIDDEN);
            }
            if (closeListener != null) {
                closeListener.doAfterClose();
            }
            containerLayout.setClickable(false);
        });
        heightAnim.setEndListener(() -> {
            // bottomSheetContainer must be a ViewGroup, and textView must not have another parent
            // when it is added.
            ViewGroup vgBottomContainer = (ViewGroup) bottomSheetContainer;
            vgBottomContainer.removeAllViews();
            vgBottomContainer.addView(textView);
            bottomSheetContainer.setBackgroundColor(Color.TRANSPARENT);
            fadeInMask.start();
        });
        if (containerAlpha != null) {
            containerAlpha.start();
        }
        fadeOutList.start();
    }

    /**
     * Moves the bottom margin of recyclerView and cancelTextView from 0 to minus the screen height
     * while bottomContainer fades out, all over 250 on an accelerating curve. At the end,
     * bottomContainer is GONE with its alpha back to 1, and endListener runs.
     */
    static void slideOutViews(View recyclerView, View cancelTextView, View bottomContainer,
                              AnimationTask.AnimationEndListener endListener) {
        AnimationTask moveRecycler = ViewAnimationUtils.createAnimation(recyclerView, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, 0, -ScreenUtils.getScreenHeight(), 250);
        moveRecycler.setInterpolator(new AccelerateInterpolator());
        AnimationTask moveCancelText = ViewAnimationUtils.createAnimation(cancelTextView, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, 0, -ScreenUtils.getScreenHeight(), 250);
        moveCancelText.setInterpolator(new AccelerateInterpolator());
        // bottomContainer is made visible and opaque first, so the fade starts from a shown state.
        if (bottomContainer.getAlpha() != 1f) {
            bottomContainer.setAlpha(1f);
        }
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
        AnimationTask fadeOut = ViewAnimationUtils.createAnimation(bottomContainer, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250);
        fadeOut.setEndListener(() -> {
            bottomContainer.setVisibility(View.GONE);
            bottomContainer.setAlpha(1f);
            if (endListener != null) {
                endListener.end();
            }
        });
        fadeOut.setInterpolator(new AccelerateInterpolator());
        moveRecycler.start();
        moveCancelText.start();
        fadeOut.start();
    }

    /**
     * Reverses slideOutViews: the margins return from minus the screen height to 0 while
     * bottomContainer, reset to alpha 0 and made visible, fades in. endListener runs when the fade
     * ends.
     */
    static void slideInViews(View recyclerView, View cancelTextView, View bottomContainer,
                             AnimationTask.AnimationEndListener endListener) {
        AnimationTask moveRecycler = ViewAnimationUtils.createAnimation(recyclerView, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, -ScreenUtils.getScreenHeight(), 0, 250);
        moveRecycler.setInterpolator(new AccelerateInterpolator());
        AnimationTask moveCancelText = ViewAnimationUtils.createAnimation(cancelTextView, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, -ScreenUtils.getScreenHeight(), 0, 250);
        moveCancelText.setInterpolator(new AccelerateInterpolator());
        if (bottomContainer.getAlpha() != 0f) {
            bottomContainer.setAlpha(0f);
        }
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
        AnimationTask fadeIn = ViewAnimationUtils.createAnimation(bottomContainer, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        if (endListener != null) {
            fadeIn.setEndListener(endListener);
        }
        moveRecycler.start();
        moveCancelText.start();
        fadeIn.start();
    }

    /**
     * Grows bottomSheetContainer to targetHeight while maskView fades in from 0 and the
     * container's first child fades out, all over 150. When the height task ends, the white
     * background is cleared and closeListener runs.
     */
    static void expandList(View bottomSheetContainer, View maskView, int targetHeight,
                           OrderAccelerationListView.DialogCloseListener closeListener) {
        AnimationTask heightAnim = new AnimationTask(bottomSheetContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, bottomSheetContainer.getHeight(), targetHeight, 150);
        // Alpha is zeroed first, so the fade-in does not jump from a partly visible state.
        if (maskView.getAlpha() != 0) {
            maskView.setAlpha(0);
        }
        AnimationTask fadeInList = new AnimationTask(maskView, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150);
        AnimationTask fadeOutMask = null;
        if (bottomSheetContainer instanceof ViewGroup) {
            ViewGroup groupContainer = (ViewGroup) bottomSheetContainer;
            if (groupContainer.getChildCount() > 0) {
                View firstChild = groupContainer.getChildAt(0);
                if (firstChild != null) {
                    fadeOutMask = new AnimationTask(firstChild, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
                }
            }
        }
        heightAnim.setEndListener(() -> resetBackground(bottomSheetContainer, closeListener));
        bottomSheetContainer.setBackgroundColor(Color.WHITE);
        heightAnim.start();
        fadeInList.start();
        if (fadeOutMask != null) {
            fadeOutMask.start();
        }
    }

    /**
     * End step of expandList: removes the temporary white background and notifies the listener, if
     * there is one.
     */
    private static void resetBackground(View container, OrderAccelerationListView.DialogCloseListener closeListener) {
        container.setBackground(null);
        if (closeListener != null) {
            closeListener.doAfterClose();
        }
    }

    /**
     * End step of collapseList, doing the same cleanup for its container.
     */
    private static void resetBackgroundAndNotify(View container, OrderAccelerationListView.DialogCloseListener closeListener) {
        container.setBackground(null);
        if (closeListener != null) {
            closeListener.doAfterClose();
        }
    }

    /**
     * Second half of fadeOutAndLoad: the items go into the adapter and the adapter onto the list
     * while the list is transparent, then the list fades in over the same duration.
     */
    private static void loadAdapter(RecyclerView recyclerView, int duration, CrewListAdapter adapter, List<Crew> crewList) {
        AnimationTask fadeIn = new AnimationTask(recyclerView, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, duration);
        adapter.setItems(crewList);
        recyclerView.setAdapter(adapter);
        fadeIn.start();
    }

    /**
     * Replaces the crew list without showing the change: it fades out over duration, then loads
     * and fades in, so the whole swap takes twice duration, for example 200 out plus 200 in.
     */
    static void fadeOutAndLoad(RecyclerView recyclerView, CrewListAdapter adapter, List<Crew> crewList, int duration) {
        AnimationTask fadeOut = new AnimationTask(recyclerView, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, duration);
        fadeOut.setEndListener(() -> loadAdapter(recyclerView, duration, adapter, crewList));
        fadeOut.start();
    }

    /**
     * End step of showSheetContent: the caller's listener runs before the view given here is
     * hidden.
     */
    private static void endAndHide(AnimationTask.AnimationEndListener endListener, View emptyLayout) {
        if (endListener != null) {
            endListener.end();
        }
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * End step of collapseToStatus' status growth: resets the animated height and marks the row as
     * not collapsed.
     */
    private static void expandStatusView(OrderStatusView statusView) {
        ViewAnimationUtils.resetViewHeight(statusView.getStatusView());
        statusView.setStatusViewCollapsed(false);
    }

    /**
     * Resetting alpha after hiding means the next show starts opaque.
     */
    private static void hideAndResetAlpha(View containerLayout) {
        containerLayout.setVisibility(View.GONE);
        containerLayout.setAlpha(1f);
    }

    /**
     * Shows view at alpha 0, then fades it in over 150 and grows it from 0 to targetHeight over
     * 250; endListener hangs on the longer height task.
     */
    static void revealFromZero(View view, int targetHeight, final AnimationTask.AnimationEndListener endListener) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0);
        AnimationTask fadeIn = new AnimationTask(view, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150);
        AnimationTask expandHeight = new AnimationTask(view, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, targetHeight, 250);
        fadeIn.start();
        expandHeight.setEndListener(endListener);
        expandHeight.start();
    }

    /**
     * Same hide-and-fade-in step as swapViews; expandSheet runs it after the container layout
     * fades out.
     */
    private static void swapViewsReverse(View hide, View show) {
        hide.setVisibility(View.GONE);
        show.setAlpha(0);
        show.setVisibility(View.VISIBLE);
        new AnimationTask(show, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 450).start();
    }
}
