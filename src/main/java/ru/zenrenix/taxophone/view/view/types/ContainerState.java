/*
 * Three sheet states: fully expanded, a single item shown, and fully collapsed.
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * State of the crew bottom sheet.
 */
public enum ContainerState {
    FULLY_EXPANDED,
    SINGLE_ITEM,
    FULLY_COLLAPSED
}
