/*
 * A read-only view of an order that display code can rely on: id, times, state and its
 * description, driver, passenger count, and first and last route points. CreationState has the
 * values UNCREATED and CREATED, and Order always answers CREATED.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.address.BaseAddress;

public interface OrderInfo {
    long getId();
    String getFormattedDateTime();
    String getArrivalTimeText();
    boolean isPreorder();
    String getState();
    String getStateDescription();
    Crew getDriver();
    boolean hasDriver();
    BaseAddress getLastRoutePointInfo();
    BaseAddress getFirstRoutePointInfo();
    CreationState getCreationState();
    int getPassengers();

    enum CreationState{UNCREATED, CREATED}
}
