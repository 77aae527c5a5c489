/*
 * Five roles an address row can take: departure, arrival, stop, favourite and suggested.
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * How an address row is shown. AddressView switches on ordinal(), so new constants go at the end
 * only.
 */
public enum AddressDisplayType {
    DEPARTURE,
    ARRIVAL,
    STOP,
    FAVORITE,
    SUGGESTED
}
