/*
 * Tells whether the order provider holds an order with the given numeric id. Orders without a
 * positive id or without route points are left out.
 */
package ru.zenrenix.taxophone.view.activities.base;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.activities.load.LoadBaseActivity;

public abstract class OrderLookupActivity extends LoadBaseActivity {
	/**
	 * A null, empty, non-numeric or negative id gives false; a parse failure is logged and leaves
	 * -1. The id "0" parses but never matches, because the filter keeps only ids above zero. The
	 * id "42" matches order 42 only if that order has route points.
	 */
	protected boolean hasOrderWithId(String orderId) {
		if (orderId != null && !orderId.isEmpty()) {
			long orderIdAsLong = -1;

			try {
				orderIdAsLong = Long.parseLong(orderId);
			} catch (NumberFormatException e) {
				Logger.getInstance().logException(e);
			}

			if (orderIdAsLong < 0)
				return false;

			OrderProvider op = OrderProvider.getInstance();
			List<Order> orders = op.getOrders();
			List<Order> emptyAddressesFilteredOrderList = new ArrayList<>();
			for(Order order : orders) {
				if (order != null && order.getId() > 0 && order.getRoutePoints() != null &&
						!order.getRoutePoints().isEmpty())
					emptyAddressesFilteredOrderList.add(order);
			}

			for (Order order : emptyAddressesFilteredOrderList) {
				if (order != null) {
					if (order.getId() == orderIdAsLong)
						return true;
				}
			}
		}

		return false;
	}
}
