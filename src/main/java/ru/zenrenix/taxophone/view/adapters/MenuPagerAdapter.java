/*
 * Builds the menu pager's views: an optional requirements list, payment options and a pre-order
 * time view, each added only when its provider reports it is needed. Page positions come from the
 * inherited paymentPage, requirementsPage and preOrderPage fields, which are set by createPages.
 * instantiateItem maps a position to a view by comparing it with those fields.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

public class MenuPagerAdapter extends MenuBasePagerAdapter {

    public MenuPagerAdapter(Context context, MenuSelectPaymentOptionsView.PaymentOptionsListener paymentOptionsListener,
                            MenuSelectRequirementsListView.Listener requirementsListener,
                            MenuSelectPreOrderView.OrderChangeListener orderChangeListener) {

        // Pages are built only when the inherited list is empty. Otherwise the existing views and
        // their listeners stay, and the constructor arguments are not used.
        if (pages.isEmpty()) {
            createPages();

            PaymentProvider paymentProvider = PaymentProvider.getInstance();
            boolean isPaymentOptionsAvailable =
                    paymentProvider.isPaymentSelectionAvailable();

            boolean isRequirementsRequired = RequirementsProvider.getInstance().isRequirementsRequired();

            OrderProvider orderProvider = OrderProvider.getInstance();
            boolean isPreOrderAvailable = orderProvider.isPreOrderTimeAvailable();

            // Views are inserted in the order requirements, payment, pre-order, and each add
            // shifts any later views. Each index must therefore be at most the list size at the
            // moment of its add.
            if (isRequirementsRequired) {
                MenuSelectRequirementsListView requirementsListView = new MenuSelectRequirementsListView(context);
                requirementsListView.setListener(requirementsListener);
                pages.add(0, requirementsListView);
            }

            if (isPaymentOptionsAvailable) {
                MenuSelectPaymentOptionsView paymentOptionsView = new MenuSelectPaymentOptionsView(context);
                paymentOptionsView.setListener(paymentOptionsListener);
                // Added only when payment options are available, at paymentPage.
                pages.add(paymentPage, paymentOptionsView);
            }

            if (isPreOrderAvailable) {
                MenuSelectPreOrderView menuSelectPreOrderView = new MenuSelectPreOrderView(context);
                menuSelectPreOrderView.setListener(orderChangeListener);
                pages.add(preOrderPage, menuSelectPreOrderView);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseView view;

        // Indices are checked in the order payment, requirements, pre-order, so when two share a
        // value the first match wins. A position that matches none falls back to the payment
        // page's view.
        if (position == paymentPage) {
            view = pages.get(paymentPage);
        } else if (position == requirementsPage) {
            view = pages.get(requirementsPage);
        } else if (position == preOrderPage) {
            view = pages.get(preOrderPage);
        } else {
            view = pages.get(paymentPage);
        }

        // The added view is also the key object handed back to the pager.
        container.addView(view);
        return view;
    }
}
