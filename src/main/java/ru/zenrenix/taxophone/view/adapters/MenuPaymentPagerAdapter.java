/*
 * Builds a menu pager of two pages, or one: payment options first when payment selection is
 * available, then a combined requirements and pre-order time view. createPages sets the indices
 * before the constructor inserts the views. Both read the same provider flag during construction,
 * so the indices line up with the list.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuRequirementsAndPreOrderTimeView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPaymentOptionsView;

public class MenuPaymentPagerAdapter extends MenuBasePagerAdapter {

    public MenuPaymentPagerAdapter(Context context, MenuSelectPaymentOptionsView.PaymentOptionsListener paymentOptionsListener,
                                   MenuRequirementsAndPreOrderTimeView.RequirementsPreOrderListener orderTimeListener) {

        // Runs only when the inherited pages list is empty; otherwise nothing is inserted.
        if (pages.isEmpty()) {
            createPages();

            PaymentProvider paymentProvider = PaymentProvider.getInstance();

            if (paymentProvider.isPaymentSelectionAvailable()) {
                MenuSelectPaymentOptionsView paymentOptionsView = new MenuSelectPaymentOptionsView(context);
                paymentOptionsView.setListener(paymentOptionsListener);
                pages.add(0, paymentOptionsView);
            }

            MenuRequirementsAndPreOrderTimeView menuRequirementsAndPreOrderTimeView = new MenuRequirementsAndPreOrderTimeView(context);
            menuRequirementsAndPreOrderTimeView.setListener(orderTimeListener);
            // Inserted at requirementsPage. That index must not exceed the list size after the
            // optional payment insert, or List.add throws.
            pages.add(requirementsPage, menuRequirementsAndPreOrderTimeView);
        }
    }

    /**
     * Here payment comes first and the requirements-and-time page follows it; that page also holds
     * the pre-order time, so the pre-order position points at it.
     */
    @Override
    protected void createPages() {
        // With payment available, payment is 0 and requirements is 1, giving the list [payment,
        // requirements]. Without it both indices are 0, and the single requirements view sits at
        // 0.
        paymentPage = 0;
        requirementsPage = PaymentProvider.getInstance().isPaymentSelectionAvailable() ? 1 : 0;
        preOrderPage = requirementsPage;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseView view;

        // When both indices are 0, this first branch serves position 0, which then holds the
        // requirements view. Other positions fall back to index 0.
        if (position == paymentPage) {
            view = pages.get(paymentPage);
        } else if (position == requirementsPage) {
            view = pages.get(requirementsPage);
        } else {
            view = pages.get(paymentPage);
        }

        // Adds the view to the pager container and returns it as the page's key object.
        container.addView(view);
        return view;
    }
}
