/*
 * Nine map scenes, from crews on the main and pre screens to the ordered crew, driver location,
 * chat and order history.
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * What the map shows for the current screen.
 */
public enum ScreenType {
    MAIN_SCREEN_CREWS,
    PRE_SCREEN_CREWS,
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    RIPPLE_ANIMATION,
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,
    DRIVER_LOCATION,
    CHAT,
    ORDERS_HISTORY
}
