/*
 * Two values, one for each address the block can be editing.
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * Which address the address block of the main menu is editing.
 */
public enum AddressDisplayingType {
    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_ARRIVAL_ADDRESS
}
