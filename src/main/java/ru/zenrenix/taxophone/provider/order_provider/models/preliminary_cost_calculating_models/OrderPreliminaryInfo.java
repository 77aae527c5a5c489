/*
 * Holds the server's preliminary cost estimate for an order: an optional route polyline and one
 * Cost per crew group. Callers pick a cost by crew type, and the currently selected type comes
 * from the CrewTypesProvider singleton. When no cost applies, a blank Cost is returned, so the
 * lookups never return null. Equality between estimates looks only at the cost list.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

public class OrderPreliminaryInfo {
    @SerializedName("route")
    private GpsLocation[] route;

    @SerializedName("costs")
    private List<Cost> costs;

    /**
     * Compares the lists element by element in order. A reordered list counts as different, and a
     * null on either side counts as unequal, even when both are null.
     */
    private boolean areCostsEqual(List<Cost> currentCost, List<Cost> newCost) {
        if (currentCost == null || newCost == null) return false;
        if (currentCost.size() != newCost.size()) return false;

        for (int i = 0, size = currentCost.size(); i < size; i++) {
            if (!currentCost.get(i).equals(newCost.get(i))) return false;
        }

        return true;
    }

    /**
     * Looks for a cost whose crew group id equals the type's id. If none matches and the type is a
     * DefaultCrewType, it falls back to the first cost in the list. Otherwise, or for a null type,
     * it returns a new Cost with cost 0, a null comment and tariff kind NORMAL.
     */
    public Cost getCostForCrewType(CrewType type) {
        if (type == null) return new Cost();
        if (costs != null) {
            for (Cost cost : costs) {
                if (cost == null) continue;
                if (cost.crewGroupId == type.getId()) {
                    return cost;
                }
            }
            if (type instanceof DefaultCrewType && !costs.isEmpty()) {
                Cost cost = costs.get(0);
                if (cost != null) return cost;
            }
        }

        return new Cost();
    }

    public void setRoute(GpsLocation[] route) {
        this.route = route;
    }

    public GpsLocation[] getRoute() {
        // Never returns null: a missing route becomes an empty array, so callers can iterate
        // without checking.
        return route != null ? route : new GpsLocation[0];
    }

    /**
     * Depends on the CrewTypesProvider singleton's selection at call time, so the same info can
     * return different costs as the selection changes.
     */
    public Cost getSelectedCost() {
        return getCostForCrewType(CrewTypesProvider.getInstance().getSelectedCrewType());
    }

    @Keep
    public static class Cost {
        Cost() {
        }

        @SerializedName("crew_group_id")
        private int crewGroupId;

        @SerializedName("cost")
        private double cost;

        @SerializedName("tariff_comment")
        private String tariffComment;

        /**
         * Stays NORMAL when the JSON has no "tariff_kind" key.
         */
        @SerializedName("tariff_kind")
        private TariffKind tariffKind = TariffKind.NORMAL;

        public double getCost() {
            return cost;
        }

        public String getTariffComment() {
            return tariffComment;
        }

        public TariffKind getTariffKind() {
            return tariffKind;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Cost cost1 = (Cost) o;
            // The tariff comment is left out of equality, so two costs that differ only in comment
            // are equal.
            return crewGroupId == cost1.crewGroupId &&
                    Double.compare(cost1.cost, cost) == 0 &&
                    tariffKind == cost1.tariffKind;
        }
    }

    @Keep
    public enum TariffKind {
        @SerializedName("normal")NORMAL,
        @SerializedName("increased")INCREASED,
        @SerializedName("reduced") REDUCED
    }

    /**
     * Only the costs take part in equality; the route is ignored. Two estimates with null cost
     * lists are never equal, not even to each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderPreliminaryInfo that = (OrderPreliminaryInfo) o;

        return areCostsEqual(costs, that.costs);
    }
}
