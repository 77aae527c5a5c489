/*
 * Static animations and margin helpers for the pre-screen panels. They cover width and alpha
 * changes, slides between two layouts done with MARGIN_BOTTOM, groups of translations, fades, and
 * resets of layout params after those animations. getButtonsBottomMargin derives a bottom margin
 * from the current order, special-transport and crew-type state; the slides, getCollapsedOffset,
 * setMenuOffset and resetMarginToButtons all use it. The two offsets are computed once when the
 * class loads. Chained steps start the next animation from the end listener of the previous one,
 * and the PinViewListener is called, if it is non-null, when the last step ends.
 */
package ru.zenrenix.taxophone.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.view.view.DraggableImageButton;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.PreScreenButtonsView;
import ru.zenrenix.taxophone.view.view.main_menu.MainActivityMenuView;

public class PreScreenAnimator {
    /**
     * A negative bottom margin equal to the full screen height; for example, -2000 on a 2000 px
     * screen.
     */
    private static final int offsetUp = -ScreenUtils.getScreenHeight();
    /**
     * Half the bottom panel height, as a negative value; for example, a 200 px panel gives -100.
     */
    private static final int offsetDown = -(ScreenUtils.getBottomPanelHeight() / 2);

    /**
     * For example, a 2000 px screen, a 300 px buttons margin, a 100 px navigation bar and a 48 px
     * icon give 2000 - 300 - 100 - 48 = 1552.
     */
    public static int getCollapsedOffset() {
        Resources resources = TaxophoneApplication.getAppContext().getResources();
        return ScreenUtils.getScreenHeight() - getButtonsBottomMargin() - ScreenUtils.getNavigationBarHeight() - (int) resources.getDimension(R.dimen.medium_icon_size);
    }

    public static void resetBottomMargin(View viewG) {
        // Only FrameLayout params are reset; a view in any other parent is left as it is.
        if (viewG.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewG.getLayoutParams();
            params.bottomMargin = 0;
            viewG.setLayoutParams(params);
            viewG.requestLayout();
            viewG.invalidate();
        }
    }

    /**
     * Animates both views' widths over the same range for 200 ms. The listener is tied to viewC's
     * animation.
     */
    private static void animateWidthPair(View viewA, int widthA, int widthB, View viewC, PinView.PinViewListener listener) {
        AnimationTask animmm = ViewAnimationUtils.createAnimation(viewA, ViewAnimationUtils.AnimatedProperty.WIDTH, widthA, widthB, 200);
        AnimationTask anim = ViewAnimationUtils.createAnimation(viewC, ViewAnimationUtils.AnimatedProperty.WIDTH, widthA, widthB, 200);
        anim.setEndListener(() -> notifyEndD(listener));
        animmm.start();
        anim.start();
    }

    /**
     * Fades viewB and viewC in. Only when viewC's fade ends do viewA and viewD start their width
     * change, so the whole sequence takes about 400 ms. Visibility is not changed here.
     */
    static void showPanels(View viewA, View viewB, View viewC, View viewD, int startWidth, int endWidth, PinView.PinViewListener listener) {
        AnimationTask anim1 = ViewAnimationUtils.createAnimation(viewB, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 200);
        AnimationTask anim2 = ViewAnimationUtils.createAnimation(viewC, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 200);

        anim1.start();

        anim2.setEndListener(() -> {
            animateWidthPair(viewA, startWidth, endWidth, viewD, listener);
        });

        anim2.start();
    }

    /**
     * Fades viewB, viewC, and, if they are visible and not fully transparent, viewD and viewE.
     * After viewB's fade ends, viewA and viewF change width together, and the listener fires at
     * the end of viewF's width change.
     */
    static void hidePanels(View viewA, View viewB, View viewC, View viewD, View viewE, View viewF, int startWidth, int endWidth, PinView.PinViewListener listener) {
        AnimationTask animAA = ViewAnimationUtils.createAnimation(viewB, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 200);
        AnimationTask animBB = ViewAnimationUtils.createAnimation(viewC, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 200);
        AnimationTask animCC = ViewAnimationUtils.createAnimation(viewD, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 200);
        AnimationTask animDD = ViewAnimationUtils.createAnimation(viewE, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 200);
        AnimationTask animD2 = ViewAnimationUtils.createAnimation(viewA, ViewAnimationUtils.AnimatedProperty.WIDTH, startWidth, endWidth, 200);
        AnimationTask animD1 = ViewAnimationUtils.createAnimation(viewF, ViewAnimationUtils.AnimatedProperty.WIDTH, startWidth, endWidth, 200);

        animD1.setEndListener(() -> notifyEndC(listener));

        animAA.setEndListener(() -> runBoth(animD2, animD1));

        // Each fade starts at alpha 1, so only views that are visible and not already transparent
        // are faded.
        if (viewD.getVisibility() == View.VISIBLE && viewD.getAlpha() != 0) {
            animCC.start();
        }
        if (viewE.getVisibility() == View.VISIBLE && viewE.getAlpha() != 0) {
            animDD.start();
        }

        animBB.start();
        animAA.start();
    }

    /**
     * Runs in two steps. First viewA moves from margin 0 to offsetDown in 200 ms. Then viewA
     * becomes INVISIBLE, viewB becomes VISIBLE, and viewB moves from offsetUp to 0 while viewC and
     * viewD move from the switch margin to the buttons margin, all in 400 ms. The listener follows
     * viewB.
     */
    static void slideUpPanels(View viewA, View viewB, View viewC, View viewD, PinView.PinViewListener listener) {
        AnimationTask animAA = ViewAnimationUtils.createAnimation(viewB, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, offsetUp, 0, 400);
        animAA.setEndListener(() -> notifyEndB(listener));
        // Both margins are read when the method is called, so they reflect the order state at that
        // moment.
        int bottomMargin = getButtonsBottomMargin();
        int switchBottomMargin = getSwitchBottomMargin();

        AnimationTask animBB = ViewAnimationUtils.createAnimation(viewC, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, switchBottomMargin, bottomMargin, 400);
        AnimationTask animCC = ViewAnimationUtils.createAnimation(viewD, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, switchBottomMargin, bottomMargin, 400);
        AnimationTask animA = ViewAnimationUtils.createAnimation(viewA, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, 0, offsetDown, 200);
        animA.setEndListener(() -> hideAndShowAll(viewA, viewB, animAA, animBB, animCC));
        animA.start();
    }

    private static void hideAndShow(View viewHide, View viewShow, AnimationTask animAA) {
        viewHide.setVisibility(View.INVISIBLE);
        viewShow.setVisibility(View.VISIBLE);
        animAA.start();
    }

    private static void hideAndShowAll(View viewHide, View viewShow, AnimationTask animAA, AnimationTask animBB, AnimationTask animCC) {
        viewHide.setVisibility(View.INVISIBLE);
        viewShow.setVisibility(View.VISIBLE);
        animAA.start();
        animBB.start();
        animCC.start();
    }

    /**
     * The view is made visible first so that the translation can be seen; TranslationAnimator
     * itself does not touch visibility.
     */
    static void animateTranslation(View viewA, TranslationAnimator.TranslationValues valueA) {
        if (viewA.getVisibility() != View.VISIBLE) {
            viewA.setVisibility(View.VISIBLE);
        }

        new TranslationAnimator(viewA, valueA, 200).start();
    }

    /**
     * Starts up to six 200 ms animations together. viewA, viewB and viewC are required. viewF, if
     * given, reuses valuesC so it moves with viewC. viewE uses valuesD. viewD is made opaque and
     * its bottom margin moves from 0 to offsetDown. A null viewD, viewE or viewF is skipped.
     */
    static void animateTranslationGroup(View viewA, TranslationAnimator.TranslationValues valuesA,
                                        View viewB, TranslationAnimator.TranslationValues valuesB,
                                        View viewC, TranslationAnimator.TranslationValues valuesC,
                                        View viewD,
                                        View viewE, View viewF, TranslationAnimator.TranslationValues valuesD) {
        TranslationAnimator animC = new TranslationAnimator(viewC, valuesC, 200);
        TranslationAnimator animD = null;

        if (viewF != null) {
            animD = new TranslationAnimator(viewF, valuesC, 200);
        }

        AnimationTask animE = null;
        if (viewD != null) {
            if (viewD.getAlpha() != 1) {
                viewD.setAlpha(1);
            }
            animE = ViewAnimationUtils.createAnimation(viewD, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, 0, offsetDown, 200);
        }

        TranslationAnimator animA = new TranslationAnimator(viewA, valuesA, 200);

        TranslationAnimator animE2 = null;
        if (viewE != null) {
            animE2 = new TranslationAnimator(viewE, valuesD, 200);
        }

        TranslationAnimator animB = new TranslationAnimator(viewB, valuesB, 200);

        animC.start();

        if (animD != null) {
            animD.start();
        }

        if (animE != null) {
            animE.start();
        }

        animA.start();

        if (animE2 != null) {
            animE2.start();
        }

        animB.start();
    }

    /**
     * Nothing happens when the request is already met: a show on a VISIBLE view (even at alpha 0),
     * or a hide on a GONE view. A hide on an INVISIBLE view still runs. The view is made VISIBLE
     * so that the fade can be seen. The alpha animates from its current value over 150 ms.
     */
    public static void fadeView(View view, boolean show, AnimationTask.AnimationEndListener listener) {
        if (view == null) {
            return;
        }
        if (show && view.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!show && view.getVisibility() == View.GONE) {
            return;
        }
        view.setVisibility(View.VISIBLE);

        view.animate()
                .alpha(show ? 1f : 0f)
                .setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(show ? View.VISIBLE : View.GONE);
                        // Alpha is reset to 1 after every fade, so a hidden view is left GONE but
                        // opaque.
                        view.setAlpha(1f);
                        if (listener != null) {
                            listener.end();
                        }
                    }
                });
    }

    private static void runBoth(AnimationTask first, AnimationTask second) {
        first.start();
        second.start();
    }

    public static void hideButtons(DraggableImageButton commonMenuView, PreScreenButtonsView preScreenButtonsView) {
        commonMenuView.setVisibility(View.GONE);
        preScreenButtonsView.setVisibility(View.GONE);
    }

    private static void notifyEnd(PinView.PinViewListener listener) {
        if (listener != null) listener.onAnimationEnd();
    }

    /**
     * The view is first placed just above the navigation bar; for example, 2000 - 300 - 100 =
     * 1600. If it has FrameLayout params, its margins are cleared and Y is set back to 0.
     */
    public static void showButtons(PreScreenButtonsView preScreenButtonsView) {
        float screenHeight = ScreenUtils.getScreenHeight();
        float startY = screenHeight - preScreenButtonsView.getHeight() - ScreenUtils.getNavigationBarHeight();

        preScreenButtonsView.setY(startY);

        preScreenButtonsView.setVisibility(View.VISIBLE);

        if (preScreenButtonsView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) preScreenButtonsView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            preScreenButtonsView.setLayoutParams(params);
            preScreenButtonsView.setY(0);
            preScreenButtonsView.requestLayout();
            preScreenButtonsView.invalidate();
        }
    }

    /**
     * The menu's params must be FrameLayout.LayoutParams, or the cast throws ClassCastException.
     * The menu's bottom margin is set to minus the buttons margin.
     */
    public static void setMenuOffset(MainActivityMenuView menu) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menu.getLayoutParams();
        params.bottomMargin = -getButtonsBottomMargin();
        menu.setLayoutParams(params);
        menu.requestLayout();
        menu.invalidate();
    }

    /**
     * Starts from one of two dimensions, depending on special transport, and subtracts fixed dp
     * amounts scaled by density. For example, at density 2 with a base of 400 px, no order, no
     * special transport, pre-order time available and crew types present: 400 - 120 - 130 = 150.
     * The result is not clamped, so it can be negative.
     */
    public static int getButtonsBottomMargin() {
        boolean hasActiveOrder = OrderProvider.getInstance().hasActiveOrder();
        boolean specialTransport = SpecialTransportRepository.getInstance().isActive();
        Resources resources = TaxophoneApplication.getAppContext().getResources();
        float density = TaxophoneApplication.getAppContext().getResources().getDisplayMetrics().density;

        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        boolean partnerCrew = false;
        if (crewType != null && crewType.isPartnerOrDelivery()) {
            partnerCrew = true;
        }

        int result = (int) resources.getDimension(specialTransport ? R.dimen.pre_main_switch_margin_bottom_sp_transport : R.dimen.pre_main_switch_button_margin_bottom);
        // 60 dp is subtracted either when there is no special transport and no active order, or
        // when there is one of them and the selected crew type is partner or delivery.
        if (specialTransport || hasActiveOrder) {
            if (partnerCrew) {
                result = result - (int) (60f * density);
            }
        } else {
            result = result - (int) (60f * density);
        }
        if (OrderProvider.getInstance().isPreOrderTimeAvailable()) {
            if (!specialTransport) {
                result = result - (int) (65f * density);
            }
        }
        // This calls isPreOrderTimeAvailable again, so it gives the same flag as the check above
        // unless that state changes between the calls.
        boolean preOrderAllowed = OrderProvider.getInstance().isPreOrderTimeAvailable();
        if (!CrewTypesProvider.getInstance().hasCrewTypes(preOrderAllowed)) {
            result = result - (int) (90f * density);
        }
        if (OrderProvider.getInstance().hasPendingOrder() && !OrderProvider.getInstance().isOrderCompleted() && !specialTransport) {
            result = result - (int) (60f * density);
        }
        return result;
    }

    /**
     * Clears any Y translation left by TranslationAnimator and restores the switch margin. The
     * view must have ConstraintLayout params.
     */
    public static void resetSwitchMargin(View view) {
        view.setTranslationY(0);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.bottomMargin = (int) TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.pre_screen_switch_bottom_margin);
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * The reverse of slideUpPanels. viewB moves from 0 to offsetUp while viewC and viewD move from
     * the buttons margin to the switch margin, all in 400 ms. When viewB finishes, it becomes
     * INVISIBLE, viewA becomes VISIBLE, and viewA moves from offsetDown to 0 in 200 ms. The
     * listener fires after that last move.
     */
    static void slideDownPanels(View viewA, View viewB, View viewC, View viewD, PinView.PinViewListener listener) {
        AnimationTask animA = ViewAnimationUtils.createAnimation(viewA, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, offsetDown, 0, 200);
        animA.setEndListener(() -> notifyEnd(listener));

        int bottomMargin = getButtonsBottomMargin();
        int switchBottomMargin = getSwitchBottomMargin();

        AnimationTask animB = ViewAnimationUtils.createAnimation(viewC, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, bottomMargin, switchBottomMargin, 400);
        AnimationTask animC = ViewAnimationUtils.createAnimation(viewD, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, bottomMargin, switchBottomMargin, 400);
        AnimationTask animD = ViewAnimationUtils.createAnimation(viewB, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, 0, offsetUp, 400);
        animD.setEndListener(() -> hideAndShow(viewB, viewA, animA));
        animD.start();
        animB.start();
        animC.start();
    }

    /**
     * Identical to animateTranslationGroup except for viewD, whose bottom margin returns from
     * offsetDown to 0 instead of moving out to offsetDown.
     */
    static void animateTranslationGroupB(View viewA, TranslationAnimator.TranslationValues valuesA,
                                        View viewB, TranslationAnimator.TranslationValues valuesB,
                                        View viewC, TranslationAnimator.TranslationValues valuesC,
                                        View viewD,
                                        View viewE, View viewF, TranslationAnimator.TranslationValues valuesD) {

        TranslationAnimator animC = new TranslationAnimator(viewC, valuesC, 200);
        TranslationAnimator animD = null;

        if (viewF != null) {
            animD = new TranslationAnimator(viewF, valuesC, 200);
        }

        AnimationTask animE = null;
        if (viewD != null) {
            if (viewD.getAlpha() != 1) {
                viewD.setAlpha(1);
            }
            animE = ViewAnimationUtils.createAnimation(viewD, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, offsetDown, 0, 200);
        }

        TranslationAnimator animA = new TranslationAnimator(viewA, valuesA, 200);

        TranslationAnimator animE2 = null;
        if (viewE != null) {
            animE2 = new TranslationAnimator(viewE, valuesD, 200);
        }

        TranslationAnimator animB = new TranslationAnimator(viewB, valuesB, 200);

        animC.start();

        if (animD != null) {
            animD.start();
        }

        if (animE != null) {
            animE.start();
        }

        animA.start();

        if (animE2 != null) {
            animE2.start();
        }

        animB.start();
    }

    private static void notifyEndB(PinView.PinViewListener listener) {
        if (listener != null) listener.onAnimationEnd();
    }

    private static int getSwitchBottomMargin() {
        return (int) TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.pre_screen_switch_bottom_margin);
    }

    /**
     * Like resetSwitchMargin, but restores the small_margin dimension. The view must have
     * ConstraintLayout params.
     */
    public static void resetSmallMargin(View viewG) {
        viewG.setTranslationY(0);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) viewG.getLayoutParams();
        params.bottomMargin = (int) TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.small_margin);
        viewG.setLayoutParams(params);
        viewG.requestLayout();
    }

    private static void notifyEndC(PinView.PinViewListener listener) {
        if (listener != null) listener.onAnimationEnd();
    }

    /**
     * getButtonsBottomMargin is recomputed at call time, so the margin follows the current order
     * and crew state.
     */
    public static void resetMarginToButtons(View view) {
        view.setTranslationY(0);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.bottomMargin = getButtonsBottomMargin();
        view.setLayoutParams(params);
        view.requestLayout();
    }

    private static void notifyEndD(PinView.PinViewListener listener) {
        if (listener != null) listener.onAnimationEnd();
    }
}
