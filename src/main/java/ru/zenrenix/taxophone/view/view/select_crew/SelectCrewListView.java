/*
 * A constants holder whose private constructor stops it from being created. The values are boxed
 * Integers so they can be used directly as object tab tags.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

/**
 * Tabs of the crew list, in the order they are added: the nearest crews, the best rated ones and
 * the client's favourites (CrewFilter NEAREST, MOST_RATED, FAVOURITE). The values are also the tab
 * tags.
 */
public final class SelectCrewListView {

    public static final Integer TAB_NEAREST = 0;
    public static final Integer TAB_MOST_RATED = 1;
    public static final Integer TAB_FAVOURITE = 2;

    private SelectCrewListView() {
    }
}
