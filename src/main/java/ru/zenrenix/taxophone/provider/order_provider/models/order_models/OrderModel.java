/*
 * Forwards the chosen crew type into the draft held by OrderProvider and stores nothing itself. It
 * is a lazily created singleton.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;

/**
 * Entry point for the crew type of the order being composed; the value lives in the draft held
 * by OrderProvider.
 */
public class OrderModel {
    private static OrderModel instance;

    private OrderModel() {
    }

    public static OrderModel getInstance() {
        if (instance == null) {
            synchronized (OrderModel.class) {
                if (instance == null) {
                    instance = new OrderModel();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing when there is no draft.
     */
    public void setCrewType(CrewType crewType) {
        // The draft is fetched on every call, so after OrderPreparationProvider.reset the type
        // goes into the new Order2. It sits in a transient field that is not written to the order
        // cache.
        Order2 order = OrderProvider.getInstance().getOrderDetails();
        if (order != null) {
            order.setCrewGroup(crewType);
        }
    }
}
