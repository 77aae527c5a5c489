/*
 * Three local cancellation kinds: auto search, the crew availability check, and the whole order.
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * Cancellation that the order status view reports before the server confirms it.
 */
public enum OrderInnerState {
    AUTO_SEARCH_CANCELED,
    CHECKING_CREW_AVAILABILITY_CANCELED,
    ORDER_CANCELED
}
