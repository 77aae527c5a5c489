/*
 * Pairs a readable address with its map position; both are fixed at construction and only read
 * back afterwards.
 */
package ru.zenrenix.taxophone.view.view.models;

/**
 * An address the map offers for the point under the pin: its text and position.
 */
public class AddressSuggestion {

    private final String title;

    private final GpsLocation location;

    public AddressSuggestion(String title, GpsLocation location) {
        this.title = title;
        this.location = location;
    }

    public String getTitle() {
        return title;
    }

    public GpsLocation getLocation() {
        return location;
    }
}
