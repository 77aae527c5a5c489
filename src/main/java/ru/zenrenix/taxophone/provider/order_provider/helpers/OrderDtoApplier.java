/*
 * Copies fields of a stored OrderFilter into an Order2 that is being built, and pushes related
 * choices into shared provider singletons. applyDto is the only public entry point. It first
 * writes the route, comment, phone and flight number into the order. It then uses the filter's
 * priority to select a crew type in CrewTypesProvider and to merge that crew's requirements with
 * the filter's stops, and it clears the payment cache last. Each order field is overwritten only
 * when the filter holds a usable value, so existing order data survives gaps in the filter.
 */
package ru.zenrenix.taxophone.provider.order_provider.helpers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderFilter;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.orderhistory.OrderHistoryRestorer;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * Fills a Order2 from a stored OrderFilter and updates provider state. options become the route,
 * status becomes comment, kind becomes phone, title becomes the flight number, and priority is used
 * as the crew type id.
 */
public class OrderDtoApplier {
    /**
     * Wipes the whole PaymentProvider cache; applyDto calls this after the order and the crew
     * selection have already been changed.
     */
    private static void resetCaches() {
        PaymentProvider.getInstance().getCache().clear();
    }

    /**
     * Selects the crew type whose id equals the filter's priority, or keeps the current selection
     * when no such type exists. If the current client has crew-group restrictions, the id must
     * also be in the allowed list, and a null or empty list counts as not allowed. For example,
     * allowed ids [3, 5] with priority 5 select type 5, while priority 7 leaves the selection
     * unchanged. With no client info or no restrictions, any type that is found is selected.
     */
    private static void removeCrewTypeFromCache(OrderFilter orderFilter) {
        CrewType type = CrewTypesProvider.getInstance().getCrewTypeById(orderFilter.getPriority());
        if (type == null) {
            return;
        }
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();

        if (clientInfo != null && clientInfo.hasCrewGroupRestrictions()) {
            List<Integer> allowedTypes = clientInfo.getAllowedCrewTypeIds();
            boolean containsTypeId = allowedTypes != null && !allowedTypes.isEmpty();

            if (containsTypeId) {
                containsTypeId = allowedTypes.contains(orderFilter.getPriority());
            }
            if (!containsTypeId) {
                return;
            }
        }
        CrewTypesProvider.getInstance().setSelectedCrewType(type);
    }

    /**
     * A null filter leaves both the order and every provider untouched.
     */
    public static void applyDto(Order2 order, OrderFilter orderFilter) {
        if (orderFilter == null) {
            return;
        }
        copyStops(order, orderFilter);
        copyComment(order, orderFilter);
        copyPhone(order, orderFilter);
        copyDescription(order, orderFilter);
        removeCrewTypeFromCache(orderFilter);
        applyRequirements(orderFilter);
        resetCaches();
    }

    /**
     * Looks the crew up again by priority and passes it to RequirementsProvider even when it is
     * null. The merge runs only when that crew has requirements and the filter's stops list is
     * non-empty; stops is a separate list from the options that copyStops uses for the route. A
     * null merge result keeps the cached requirements as they were.
     */
    private static void applyRequirements(OrderFilter orderFilter) {
        CrewType crew = CrewTypesProvider.getInstance().getCrewTypeById(orderFilter.getPriority());
        List<Requirement> requirements = RequirementsProvider.getInstance().getRequirementsForCrew(crew);
        if (requirements != null && !requirements.isEmpty() && orderFilter.getStops() != null && !orderFilter.getStops().isEmpty()) {
            OrderHistoryRestorer restorer = new OrderHistoryRestorer();
            List<Requirement> updateReqs = restorer.mergeRequirements(requirements, orderFilter.getStops());
            if (updateReqs == null) {
                return;
            }
            RequirementsProvider.getInstance().cacheRequirements(crew, updateReqs);
        }
    }

    private static void copyStops(Order2 order,OrderFilter orderFilter) {
        List<AddressAfterCreating> addresses = orderFilter.getOptions();
        // If there is nothing to copy, the order keeps its existing route. This also covers a list
        // that holds only nulls, checked below.
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        List<AddressBeforeCreating> result = new ArrayList<>();
        for (AddressAfterCreating before : addresses) {
            if (before == null)
                continue;

            result.add(new AddressBeforeCreating(before));
        }

        if (!result.isEmpty()) {
            order.setAddresses(result);
        }
    }

    /**
     * An empty status never overwrites an existing comment. The same rule applies to the
     * flight number below.
     */
    private static void copyComment(Order2 order,OrderFilter orderFilter) {
        if (!TextUtils.isEmpty(orderFilter.getStatus())) {
            order.setComment(orderFilter.getStatus());
        }
    }

    /**
     * The filter's kind becomes the number to dial only when it is non-empty and differs from the
     * signed-in user's phone, so the user's own number is never set as the dial target; otherwise
     * the order keeps its current value.
     */
    private static void copyPhone(Order2 order,OrderFilter orderFilter) {
        String ownerPhone = AuthProvider.getInstance().getUserPhone();
        if (!TextUtils.isEmpty(orderFilter.getKind()) && !ownerPhone.equals(orderFilter.getKind())) {
            order.setPhoneToDial(orderFilter.getKind());
        }
    }

    private static void copyDescription(Order2 order,OrderFilter orderFilter) {
        if (!TextUtils.isEmpty(orderFilter.getTitle())) {
            order.setFlightNumber(orderFilter.getTitle());
        }
    }
}
