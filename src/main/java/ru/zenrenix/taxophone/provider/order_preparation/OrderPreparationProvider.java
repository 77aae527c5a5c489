/*
 * Clears the order draft held by OrderProvider so composing starts from defaults. It is a lazily
 * created singleton with no state, and reset is its only action.
 */
package ru.zenrenix.taxophone.provider.order_preparation;

import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;

/**
 * Prepares the ground for composing a new order.
 */
public class OrderPreparationProvider {
    private static OrderPreparationProvider instance;

    private OrderPreparationProvider() {
    }

    public static OrderPreparationProvider getInstance() {
        if (instance == null) {
            synchronized (OrderPreparationProvider.class) {
                if (instance == null) {
                    instance = new OrderPreparationProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the draft left from an earlier order, together with any edit in progress, so the new
     * order starts empty.
     */
    public void reset() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        // A fresh Order2 rather than null, so readers of the draft get an empty route, an urgent
        // time and no crew instead of nothing.
        orderProvider.setOrderDetails(new Order2());
        orderProvider.clearEditableOrder();
    }
}
