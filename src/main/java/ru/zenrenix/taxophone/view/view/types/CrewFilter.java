/*
 * Declared in the same order as the tab constants, so each ordinal equals its tab value (0, 1, 2).
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * Sorting of the crew list (SelectCrewListView.TAB_*).
 */
public enum CrewFilter {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
