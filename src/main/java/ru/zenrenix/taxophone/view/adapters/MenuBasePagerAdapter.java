/*
 * Builds the main menu's pages once into a list shared by every adapter instance, and works out
 * where each optional page sits. A subclass calls createPages, fills pages and returns each page
 * view from instantiateItem. getCount and destroyItem only read that shared list and detach views,
 * so the pages outlive any one adapter until clearPages is called.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Pager of the main menu's option pages. The pages and their positions are static: a subclass
 * builds them only while the list is empty, and any later adapter shows the same page views.
 * Subclasses fill the pages and say which view goes to a position.
 */
public abstract class MenuBasePagerAdapter extends PagerAdapter {

    /**
     * Static, so every instance sees the same pages, and getCount is 0 until a subclass has added
     * them.
     */
    protected static final List<BaseView> pages = new ArrayList<>();

    /**
     * Positions of the requirements (or requirements and time) page, the payment page and the
     * pre-order page. Set by createPages.
     */
    public static int requirementsPage;
    public static int paymentPage;
    public static int preOrderPage;

    /**
     * Drops the pages, so the next adapter builds them afresh (e.g. for another work mode).
     */
    public static void clearPages() {
        pages.clear();
    }

    /**
     * Works out the positions for the page order requirements, payment, pre-order, counting only
     * the pages the company offers. For example, without requirements the payment page is 0 and
     * the pre-order page 1.
     */
    protected void createPages() {
        boolean requirements = RequirementsProvider.getInstance().isRequirementsRequired();
        boolean payment = PaymentProvider.getInstance().isPaymentSelectionAvailable();

        // With both requirements and payment offered, the positions come out as 0, 1 and 2.
        requirementsPage = 0;
        paymentPage = requirements ? 1 : 0;
        preOrderPage = paymentPage + (payment ? 1 : 0);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key object for a page is its view, so a subclass's instantiateItem has to return the
        // very view it adds to the container.
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only detaches the view. The shared list keeps it, so the same page can be attached again
        // later.
        container.removeView((View) object);
    }
}
