/*
 * Keeps the process-wide set of orders in a LongSparseArray keyed by order id, plus the id of the
 * one selected order. updateOrders rebuilds the set from server details and carries the selected
 * order's local-only data over to its new copy. selectOrder, removeOrder and the clear methods
 * keep selectedId in step with the map.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderDetails;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

/**
 * Класс-менеджер для работы с заказами
 */
public class OrderManager {
    private static OrderManager instance;

    private final LongSparseArray<Order> orders = new LongSparseArray<>();

    /**
     * Null means nothing is selected; the id may point to no stored order, in which case
     * getSelectedOrder returns null.
     */
    private Long selectedId;

    private OrderManager() {
        //do nothing
    }

    /**
     * Double-checked locking creates the single instance on first use.
     */
    public static OrderManager getInstance() {
        if (instance == null) {
            synchronized (OrderManager.class) {
                if (instance == null) {
                    instance = new OrderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Selecting an unknown id stores a bare Order that holds only that id, so getSelectedOrder
     * returns non-null right after this call.
     */
    public void selectOrder(long id) {
        selectedId = id;

        //если заказа с таким id ещё нет — создаём пустой
        if (getSelectedOrder() == null) {
            Order o = new Order();

            o.setId(id);

            putOrder(o);
        }
    }

    public void updateOrders(List<OrderDetails> orders) {
        // The selected order's time zone, locations, excluded drivers and markers are read before
        // clear(), because the new Order objects built from details have none of them.
        Order selectedOrder = getSelectedOrder();
        //keep some data of selected item
        long selectedOrderId = -1;
        TimeZoneInfo options = null;
        Location pickupOrderLocation = null;
        List<Integer> excludedDriverIds = null;
        GpsLocation[] markers = null;
        Location dropoffLocation = null;
        if (selectedOrder != null) {
            selectedOrderId = getSelectedOrder().getId();
            options = getSelectedOrder().getTimeZone();
            pickupOrderLocation = getSelectedOrder().getPickupLocation();
            excludedDriverIds = getSelectedOrder().getExcludedDriverIds();
            markers = getSelectedOrder().getMarkers();
            dropoffLocation = getSelectedOrder().getDropoffLocation();
        }
        this.orders.clear();
        for (OrderDetails one : orders) {
            Order order = new Order(one);
            //restore some data for selected item
            if (selectedOrderId != -1 && order.getId() == selectedOrderId) {
                order.setTimeZone(options);
                order.setPickupLocation(pickupOrderLocation);
                order.setDropoffLocation(dropoffLocation);
                // An empty list isn't copied, which leaves the new order's own empty list in
                // place.
                if (excludedDriverIds != null && !excludedDriverIds.isEmpty())
                    order.setExcludedDriverIds(excludedDriverIds);
                order.setMarkers(markers);
            }
            // This runs for every order, not just the selected one, and the result of mergeOrder
            // replaces the time zone, including the one restored above.
            order.setTimeZone(OrderProvider.getInstance().mergeOrder(selectedOrder, order));
            this.orders.put(order.getId(), order);
        }
    }

    public void putOrder(Order order) {
        orders.put(order.getId(), order);
    }

    public boolean isSelected(OrderInfo order) {
        // An id of 0, as on a freshly constructed order, never counts as selected.
        return order.getId() != 0 && selectedId != null && order.getId() == selectedId;
    }

    public Order getSelectedOrder() {
        if (selectedId == null) {
            return null;
        }

        return orders.get(selectedId);
    }

    public void removeOrder(Order order) {
        if (order == null) {
            return;
        }

        long orderId = order.getId();

        // Removing the selected order also drops the selection, so selectedId doesn't keep
        // pointing at the removed id.
        if (selectedId != null && selectedId == orderId) {
            selectedId = null; // Очищаем выбранный order.
        }

        orders.remove(orderId);
    }

    /**
     * Drops every order and the selection.
     */
    public void clear() {
        orders.clear();
        selectedId = null;
    }

    public void clearSelection() {
        selectedId = null; // Очищаем выбранный order.
    }

    public List<Order> getAllOrders() {
        List<Order> orderList = new ArrayList<>();

        // LongSparseArray keeps its keys sorted, so the list comes back in ascending id order
        // rather than by time.
        for (int i = 0; i < orders.size(); i++) {
            orderList.add(orders.valueAt(i));
        }

        return orderList;
    }

    public List<Order> getUrgentOrders() {
        List<Order> urgentOrders = new ArrayList<>();

        for (int i = 0; i < orders.size(); i++) {
            Order order = orders.valueAt(i);

            if (order != null && order.isUrgent()) {
                urgentOrders.add(order);
            }
        }

        return urgentOrders;
    }
}
