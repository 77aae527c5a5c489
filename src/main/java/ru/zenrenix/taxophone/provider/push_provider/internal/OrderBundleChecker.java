/*
 * Answers whether a push's order belongs to an order bundle already known to
 * SpecialTransportRepository. Both ids arrive as strings and are parsed to longs. The bundle is
 * then found by id among the repository's bundle keys, and its order list is scanned for a
 * matching order that is not finished.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal;

import android.text.TextUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportOrder;

public class OrderBundleChecker {

    public static boolean isOrderInBundle(String bundleIdString, String orderIdString) {
        // Null or empty ids return false without touching the repository.
        if (TextUtils.isEmpty(bundleIdString) || TextUtils.isEmpty(orderIdString))
            return false;

        try {
            long bundleId = Long.parseLong(bundleIdString);
            long orderId = Long.parseLong(orderIdString);

            ConcurrentHashMap<OrderBundle, List<TransportOrder>> bundleItems = SpecialTransportRepository.getInstance().getBundleItems();
            if (bundleItems == null)
                return false;

            // Bundles are matched by id with a linear scan over the keys, and the first matching
            // key wins.
            OrderBundle bundle = null;
            Set<OrderBundle> bundleKeys = bundleItems.keySet();
            for (OrderBundle item : bundleKeys) {
                if (item != null && item.getBundleId() == bundleId) {
                    bundle = item;
                    break;
                }
            }

            if (bundle == null)
                return false;

            List<TransportOrder> orders = bundleItems.get(bundle);
            if (orders == null)
                return false;

            for (TransportOrder order : orders) {
                if (order != null && order.getOrderId() == orderId && !order.isFinished()) {
                    return true;
                }
            }

            return false;

        } catch (NumberFormatException exception) {
            Logger.getInstance().logException(exception);
        }

        return false;
    }
}
