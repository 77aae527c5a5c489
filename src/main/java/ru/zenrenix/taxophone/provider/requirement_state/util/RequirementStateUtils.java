/*
 * Static helper class with no instances. Its one lookup scans attribute values in list order and
 * leaves the membership decision to OrderAttribute.matchesRequirement.
 */
package ru.zenrenix.taxophone.provider.requirement_state.util;

import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderAttribute;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * Lookups between an order's attribute values and the requirements they belong to.
 */
public final class RequirementStateUtils {

    private RequirementStateUtils() {
    }

    /**
     * The first attribute value that belongs to the requirement, or null when there is none.
     */
    public static OrderAttribute findState(List<OrderAttribute> states, Requirement requirement) {
        // A null list, an empty list and a null requirement all give the same null that "no match"
        // gives.
        if (states == null || states.isEmpty() || requirement == null) {
            return null;
        }
        for (OrderAttribute state : states) {
            // Null entries are skipped. When two values match, the earlier one in the list wins.
            if (state != null && state.matchesRequirement(requirement)) {
                return state;
            }
        }
        return null;
    }
}
