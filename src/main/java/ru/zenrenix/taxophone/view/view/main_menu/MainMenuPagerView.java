/*
 * Hosts a PagerView whose adapter is chosen by the work mode and built lazily. Changing the work
 * mode or any page listener only drops the adapter reference. getPagerAdapter, reached from
 * refresh, reset, updatePages and setSelectedPage, then builds the mode's adapter with the
 * listeners held at that moment. Until that rebuild the pager keeps showing the old adapter's
 * pages. refresh and updateCurrentPage push the order data into every live page, picking the call
 * by the page's type. onPause destroys destroyable pages and drops the adapter, so the next
 * refresh starts from fresh pages.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import ru.zenrenix.taxophone.view.adapters.MenuBasePagerAdapter;
import ru.zenrenix.taxophone.view.adapters.MenuPagerAdapter;
import ru.zenrenix.taxophone.view.adapters.MenuPaymentPagerAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Pager of the order option pages of the main menu. A full-mode order pages through the options,
 * the payment and the pre-order time (MenuPagerAdapter); a fast order through the payment and a
 * page linking to options and time (MenuPaymentPagerAdapter). The pages are built on the first
 * refresh after the work mode or a listener is set, so they get the listeners.
 */
public class MainMenuPagerView extends BaseView {

    public enum WorkMode {
        FAST,
        FULL
    }

    public interface MainMenuPagerListener {
        void onPageSelected(int page);

        /**
         * Back was pressed while the pager is on screen.
         */
        void onDisplayReset();
    }

    private PagerView viewPager;
    /**
     * Null means the pages must be rebuilt; the pager itself may still hold the previous adapter.
     */
    private MenuBasePagerAdapter pagerAdapter;

    /**
     * FULL until setWorkMode picks another mode.
     */
    private WorkMode workMode = WorkMode.FULL;

    /**
     * Read at event time rather than handed to the adapter, so setListener does not drop the
     * pages.
     */
    private MainMenuPagerListener listener;
    private MenuSelectPaymentOptionsView.PaymentOptionsListener paymentOptionsListener;
    private MenuSelectPreOrderView.OrderChangeListener preOrderListener;
    private MenuSelectRequirementsListView.Listener requirementsListListener;
    private MenuRequirementsAndPreOrderTimeView.RequirementsPreOrderListener requirementsPreOrderListener;

    public MainMenuPagerView(Context context) {
        super(context);
        initViews();
    }

    public MainMenuPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MainMenuPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        viewPager = new PagerView(getContext());
        // The pager is created in code, so it is given an id; the framework saves and restores a
        // view's state only when it has one.
        viewPager.setId(View.generateViewId());
        // There are at most three pages; all of them stay alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }
        });
        // The height is WRAP_CONTENT, so PagerView's onMeasure sizes the pager to its tallest
        // page.
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(MainMenuPagerListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptionsListener(MenuSelectPaymentOptionsView.PaymentOptionsListener paymentOptionsListener) {
        this.paymentOptionsListener = paymentOptionsListener;
        dropPages();
    }

    public void setPreOrderListener(MenuSelectPreOrderView.OrderChangeListener preOrderListener) {
        this.preOrderListener = preOrderListener;
        dropPages();
    }

    public void setRequirementsListListener(MenuSelectRequirementsListView.Listener requirementsListListener) {
        this.requirementsListListener = requirementsListListener;
        dropPages();
    }

    public void setRequirementsPreOrderListener(MenuRequirementsAndPreOrderTimeView.RequirementsPreOrderListener requirementsPreOrderListener) {
        this.requirementsPreOrderListener = requirementsPreOrderListener;
        dropPages();
    }

    /**
     * A new mode gets its own pages on the next refresh.
     */
    public void setWorkMode(WorkMode workMode) {
        // Null or the same mode is ignored, so the current pages survive.
        if (workMode != null && workMode != this.workMode) {
            this.workMode = workMode;
            dropPages();
        }
    }

    /**
     * The adapter of the current pages, built now if needed. Its page positions tell which page
     * is which.
     */
    public MenuBasePagerAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            buildPages();
        }
        return pagerAdapter;
    }

    /**
     * A page outside the adapter is ignored.
     */
    public void setSelectedPage(int page) {
        MenuBasePagerAdapter adapter = getPagerAdapter();
        // Example: with two pages, 2 is out of range and ignored; the page already shown is not
        // set again; any other valid page scrolls there with animation.
        if (page >= 0 && page < adapter.getCount() && viewPager.getCurrentItem() != page) {
            viewPager.setCurrentItem(page, true);
        }
    }

    /**
     * Whether the client can swipe between the pages; setSelectedPage works either way.
     */
    public void setScrollable(boolean scrollable) {
        viewPager.setScrollable(scrollable);
    }

    /**
     * Brings the pages up to date (the profile, the client type or the payment options changed),
     * keeping the page on screen. They are built only when there are none yet.
     */
    public void updatePages() {
        // Read before a possible rebuild, because setting a new adapter moves the pager back to
        // the start.
        int currentPage = viewPager.getCurrentItem();
        getPagerAdapter();
        // Example: the pager was on page 1 and the new adapter has two pages, so it returns to
        // page 1 without animation; a page beyond the new count is left at the start.
        if (currentPage < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(currentPage, false);
        }
        updateCurrentPage();
    }

    /**
     * Brings the pages up to date with the order.
     */
    public void updateCurrentPage() {
        // Walks the pager's child views, which are the pages it currently holds; with the
        // offscreen limit that is all of them.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            refreshPage(viewPager.getChildAt(i));
        }
    }

    @Override
    public void refresh() {
        getPagerAdapter();
        updateCurrentPage();
    }

    /**
     * The pages for the current mode, built only when there are none yet.
     */
    public void reset() {
        getPagerAdapter();
    }

    /**
     * Releases what the pages hold; the next refresh builds new pages.
     */
    public void onPause() {
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            if (page instanceof DestroyableView) {
                ((DestroyableView) page).destroy();
            }
        }
        dropPages();
    }

    /**
     * Taken only while the pager is on screen and has a listener.
     */
    public boolean handleBackPress() {
        if (listener != null && isDisplayed()) {
            // Returning true marks the back press as consumed; the keyboard is hidden before the
            // listener resets the display.
            hideKeyboard(this);
            listener.onDisplayReset();
            return true;
        }
        return false;
    }

    /**
     * The page views are shared by all adapters (MenuBasePagerAdapter keeps them), so they are
     * dropped first: the new adapter then makes its own pages with the current listeners.
     */
    private void buildPages() {
        // Must come before the new adapter is made; otherwise it would reuse pages bound to old
        // listeners.
        MenuBasePagerAdapter.clearPages();
        if (workMode == WorkMode.FAST) {
            pagerAdapter = new MenuPaymentPagerAdapter(getContext(), paymentOptionsListener, requirementsPreOrderListener);
        } else {
            pagerAdapter = new MenuPagerAdapter(getContext(), paymentOptionsListener, requirementsListListener, preOrderListener);
        }
        // Setting the adapter makes the pager create its page views from the new adapter.
        viewPager.setAdapter(pagerAdapter);
    }

    private void dropPages() {
        // Only the reference is dropped; the pager keeps the old adapter until buildPages replaces
        // it.
        pagerAdapter = null;
    }

    private static void refreshPage(View page) {
        // Each page type has its own reload call; any other view is left alone.
        if (page instanceof MenuSelectPaymentOptionsView) {
            ((MenuSelectPaymentOptionsView) page).refresh();
        } else if (page instanceof MenuSelectRequirementsListView) {
            ((MenuSelectRequirementsListView) page).reloadData();
        } else if (page instanceof MenuSelectPreOrderView) {
            ((MenuSelectPreOrderView) page).setupViews();
        } else if (page instanceof MenuRequirementsAndPreOrderTimeView) {
            ((MenuRequirementsAndPreOrderTimeView) page).refresh();
        }
    }

    /**
     * A ViewPager whose swiping can be switched off, and which is as tall as its tallest page
     * when its height is not fixed.
     */
    private static class PagerView extends ViewPager {

        private boolean scrollable = true;

        PagerView(Context context) {
            super(context);
        }

        void setScrollable(boolean scrollable) {
            this.scrollable = scrollable;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // When swiping is off, the pager never intercepts or handles touches, so taps still
            // reach the pages but swipes do nothing.
            return scrollable && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return scrollable && super.onTouchEvent(event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An exact height is used as given; otherwise each page is measured with an unbounded
            // height and the largest is forced as exact. Example: pages 300, 420 and 380 px tall
            // make the pager 420 px.
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                int height = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    height = Math.max(height, child.getMeasuredHeight());
                }
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
