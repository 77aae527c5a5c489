/*
 * Four states: departure, arrival, departure entrance focused, or no field.
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * Which address field is being edited.
 */
public enum AddressSelectionType {
    DEPARTURE,
    ARRIVAL,
    DEPARTURE_ENTRANCE_IN_FOCUS,
    NONE
}
