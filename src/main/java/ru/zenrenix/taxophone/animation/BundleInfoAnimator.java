/*
 * Static helpers that run ALPHA and HEIGHT animations from ViewAnimationUtils to switch a
 * bundle-info layout between a compact panel and larger expanded states. Every animation lasts 250
 * ms and the animations are started one after another, so they play together; the caller's
 * listener is attached to one chosen animation. expandThreeGroups saves three group heights in
 * static fields, and collapseThreeGroups animates the groups back to those saved heights, so the
 * two calls are meant to run in that order. The show/hide pair moves a layout between the fixed
 * panelHeight and a target height.
 */
package ru.zenrenix.taxophone.animation;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;

class BundleInfoAnimator {

    /**
     * The three heights below are written only by expandThreeGroups and read by
     * collapseThreeGroups. They are static, so a second expand overwrites the first one's values.
     * Before any expand they hold 0.
     */
    private static int group2Height;
    private static int group1Height;
    private static int groupHeight;
    /**
     * Height of the collapsed panel, computed once when the class loads, so later resource changes
     * are not picked up.
     */
    private static final int panelHeight;

    static {
        Resources resources = TaxophoneApplication.getAppContext().getResources();
        // Each dimension is truncated to int before the sum. For example, an icon of 48.5 px and
        // margins of 8.4 px give 48 + 8 + 8 = 64.
        panelHeight =
                (int) resources.getDimension(R.dimen.medium_icon_size) +
                        (int) resources.getDimension(R.dimen.small_margin) +
                        (int) resources.getDimension(R.dimen.small_margin);
    }

    static int getPanelHeight() {
        return panelHeight;
    }

    private static void hideView(View viewD) {
        viewD.setVisibility(View.GONE);
    }

    /**
     * Fades viewA and viewB in, shrinks and fades groupE and groupD to height 0, and grows groupC
     * to 80% of the screen height. Heights are read with getHeight, so an unmeasured group saves
     * 0, and a later collapse returns it to 0.
     */
    static void expandThreeGroups(View viewA, View viewB, ViewGroup groupC, ViewGroup groupD, ViewGroup groupE, AnimationTask.AnimationEndListener listener) {
        // Setting alpha to 0 before making the view VISIBLE means it appears transparent and then
        // fades in, with no full-opacity frame first.
        viewA.setAlpha(0);
        viewA.setVisibility(View.VISIBLE);

        viewB.setAlpha(0);
        viewB.setVisibility(View.VISIBLE);

        AnimationTask animC = ViewAnimationUtils.createAnimation(viewA, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250);
        AnimationTask animD = ViewAnimationUtils.createAnimation(viewB, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250);

        // Remember the heights so that the collapse can restore them
        group2Height = groupE.getHeight();
        group1Height = groupD.getHeight();
        groupHeight = groupC.getHeight();

        // For example, a 2000 px screen gives 1600.0, which is cast to 1600 when groupC's
        // animation is built.
        double screenHeight = ScreenUtils.getScreenHeight() * 0.8;

        AnimationTask animE = ViewAnimationUtils.createAnimation(groupE, ViewAnimationUtils.AnimatedProperty.HEIGHT, group2Height, 0, 250);
        AnimationTask animF = ViewAnimationUtils.createAnimation(groupE, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250);
        AnimationTask animG = ViewAnimationUtils.createAnimation(groupD, ViewAnimationUtils.AnimatedProperty.HEIGHT, group1Height, 0, 250);
        AnimationTask animH = ViewAnimationUtils.createAnimation(groupD, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250);
        AnimationTask animI = ViewAnimationUtils.createAnimation(groupC, ViewAnimationUtils.AnimatedProperty.HEIGHT, groupHeight, (int) screenHeight, 250);

        // Only groupC's growth carries the caller's listener. All the durations are equal, so it
        // reports the end of the whole expansion.
        animI.setEndListener(listener);

        animC.start();
        animD.start();
        animE.start();
        animF.start();
        animG.start();
        animH.start();
        animI.start();
    }

    /**
     * Unlike the three-group variant, groupC grows from 0 rather than from its current height, and
     * no heights are saved. collapseTwoGroups mirrors this by shrinking from the same 80% value
     * back to 0.
     */
    static void expandTwoGroups(View viewA, View viewB, ViewGroup groupC, AnimationTask.AnimationEndListener listener) {
        viewA.setAlpha(0);
        viewA.setVisibility(View.VISIBLE);
        viewB.setAlpha(0);
        viewB.setVisibility(View.VISIBLE);
        groupC.setVisibility(View.VISIBLE);

        AnimationTask animA = ViewAnimationUtils.createAnimation(viewA, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250);
        AnimationTask animB = ViewAnimationUtils.createAnimation(viewB, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250);

        ViewAnimationUtils.AnimatedProperty property = ViewAnimationUtils.AnimatedProperty.HEIGHT;
        double screenHeight = ScreenUtils.getScreenHeight() * 0.8;

        AnimationTask animC = ViewAnimationUtils.createAnimation(groupC, property, 0, (int) screenHeight, 250);
        animC.setEndListener(listener);

        animA.start();
        animB.start();
        animC.start();
    }

    /**
     * Fades each given view from 0 to 1 without changing its visibility. A null or empty array
     * skips the fades. The layout then grows from panelHeight to targetHeight - extraHeight; for
     * example, a target of 900 with 100 extra gives 800.
     */
    static void showViewsAndAnimateHeight(View layout, View[] views, SpecialTransportBundleInfoView.AnimationListener listener, int extraHeight, int targetHeight) {
        if (views != null && views.length > 0){
            for (View child : views){
                ViewAnimationUtils.createAnimation(child, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250).start();
            }
        }

        AnimationTask animation = ViewAnimationUtils.createAnimation(layout, ViewAnimationUtils.AnimatedProperty.HEIGHT, panelHeight, targetHeight - extraHeight, 250);
        // notifyBundleEnd checks for null, so a null listener is allowed.
        animation.setEndListener(() -> notifyBundleEnd(listener));
        animation.start();
    }

    /**
     * Fades the given views out and shrinks the layout from its current height back to
     * panelHeight. When animate is false, a duration of 0 is passed instead of 250, and the end
     * listener is still attached.
     */
    static void hideViewsAndAnimateHeight(View view, View[] elementsToHide, SpecialTransportBundleInfoView.AnimationListener listener, boolean animate) {
        if (elementsToHide != null && elementsToHide.length > 0){
            for (View aViewsToHide : elementsToHide){
                ViewAnimationUtils.createAnimation(aViewsToHide, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250).start();
            }
        }

        AnimationTask animation = ViewAnimationUtils.createAnimation(view, ViewAnimationUtils.AnimatedProperty.HEIGHT, view.getHeight(), panelHeight, animate ? 250 : 0);
        animation.setEndListener(() -> notifyBundleEndB(listener));
        animation.start();
    }

    private static void notifyBundleEnd(SpecialTransportBundleInfoView.AnimationListener listener) {
        if (listener != null) listener.onAnimationEnd();
    }

    private static void hideAfterFade(View viewA) {
        viewA.setVisibility(View.GONE);
    }

    /**
     * Reverses expandThreeGroups. viewA and viewB are reset to opaque and fade out. groupE and
     * groupD are made visible at alpha 0 and fade in while their heights grow back to the saved
     * values. groupC shrinks to its saved height.
     */
    static void collapseThreeGroups(View viewA, View viewB, ViewGroup groupC, ViewGroup groupD, ViewGroup groupE, AnimationTask.AnimationEndListener listener) {

        viewA.setAlpha(1);
        viewA.setVisibility(View.VISIBLE);
        viewB.setAlpha(1);
        viewB.setVisibility(View.VISIBLE);
        groupE.setAlpha(0);
        groupE.setVisibility(View.VISIBLE);
        groupD.setAlpha(0);
        groupD.setVisibility(View.VISIBLE);

        AnimationTask animA = ViewAnimationUtils.createAnimation(viewA, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250);
        animA.setEndListener(() -> hideAfterFade(viewA));

        AnimationTask animB = ViewAnimationUtils.createAnimation(viewB, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250);
        // The start values come from each group's current height, so the collapse still targets
        // the saved heights if the expand animation did not finish.
        AnimationTask animC = ViewAnimationUtils.createAnimation(groupE, ViewAnimationUtils.AnimatedProperty.HEIGHT, groupE.getHeight(), group2Height, 250);
        AnimationTask animD = ViewAnimationUtils.createAnimation(groupE, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250);
        AnimationTask animE = ViewAnimationUtils.createAnimation(groupD, ViewAnimationUtils.AnimatedProperty.HEIGHT, groupD.getHeight(), group1Height, 250);
        AnimationTask animF = ViewAnimationUtils.createAnimation(groupD, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250);
        AnimationTask animG = ViewAnimationUtils.createAnimation(groupC, ViewAnimationUtils.AnimatedProperty.HEIGHT, groupC.getHeight(), groupHeight, 250);

        // Once groupC's height animation ends, finishCollapse sets both views GONE, passes every
        // group to hideGroup, and only then calls the listener.
        animG.setEndListener(() -> finishCollapse(viewA, viewB, groupC, groupD, groupE, listener));

        animA.start();
        animB.start();
        animC.start();
        animD.start();
        animE.start();
        animF.start();
        animG.start();
    }


    /**
     * groupC shrinks from a freshly computed 80% of the screen height to 0, whatever its current
     * height is, while viewA and viewB fade out. viewA becomes GONE when its fade ends.
     */
    static void collapseTwoGroups(View viewA, View viewB, ViewGroup groupC, AnimationTask.AnimationEndListener listener) {


        viewA.setAlpha(1);
        viewA.setVisibility(View.VISIBLE);
        viewB.setAlpha(1);
        viewB.setVisibility(View.VISIBLE);

        AnimationTask animA = ViewAnimationUtils.createAnimation(viewA, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250);
        animA.setEndListener(() -> hideView(viewA));

        AnimationTask animB = ViewAnimationUtils.createAnimation(viewB, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250);
        AnimationTask animC = ViewAnimationUtils.createAnimation(groupC, ViewAnimationUtils.AnimatedProperty.HEIGHT, (int) (ScreenUtils.getScreenHeight() * 0.8), 0, 250);
        animC.setEndListener(listener);

        animA.start();
        animB.start();
        animC.start();
    }

    private static void notifyBundleEndB(SpecialTransportBundleInfoView.AnimationListener listener) {
        if (listener != null) listener.onAnimationEnd();
    }

    /**
     * Runs after the last height animation of collapseThreeGroups. The listener is called only
     * after all five views are hidden, and a null listener is skipped.
     */
    private static void finishCollapse(View viewA, View viewB, ViewGroup groupC, ViewGroup groupD, ViewGroup groupE, AnimationTask.AnimationEndListener listener) {
        viewA.setVisibility(View.GONE);
        viewB.setVisibility(View.GONE);
        ViewAnimationUtils.hideGroup(groupC);
        ViewAnimationUtils.hideGroup(groupD);
        ViewAnimationUtils.hideGroup(groupE);

        if (listener != null) listener.end();
    }
}
