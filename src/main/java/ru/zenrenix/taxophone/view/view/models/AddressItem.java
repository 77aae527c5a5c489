/*
 * Turns three address models into one read-only row for the address lists. An order point, a
 * search result and a stored address each fill the same title, description and entrance slots,
 * using only the fields their source has. A row is a favourite when its source gave it a name, and
 * only a search result carries an icon type.
 */
package ru.zenrenix.taxophone.view.view.models;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;

/**
 * One row of the address lists (search results, recent and favourite addresses) and the text of
 * an order point.
 */
public class AddressItem {

    /**
     * Icon kind of a search result. Order points and stored addresses have no type (null).
     */
    public enum Type {
        /**
         * Address kinds are mapped to these constants by name, so every kind an Address can report
         * needs a constant with the same name, or valueOf throws IllegalArgumentException.
         */
        HOUSE,
        STREET,
        POINT
    }

    private final String title;

    private String description;

    private final String entrance;

    private final boolean onlyCoordinates;

    private final String favoriteName;

    private final Type type;

    /**
     * Accepts a null point and then gives an empty row: null texts and not coordinates-only.
     */
    public AddressItem(AddressBeforeCreating address) {
        title = address != null ? address.getAddress() : null;
        description = address != null ? address.getDistrict() : null;
        entrance = address != null ? address.getEntrance() : null;
        onlyCoordinates = address != null && address.isCoordinatesOnly();
        favoriteName = null;
        type = null;
    }

    /**
     * Unlike the order-point constructor, a null address throws NullPointerException at the first
     * getter.
     */
    public AddressItem(Address address) {
        title = address.getTitle();
        description = address.getDescription();
        entrance = null;
        onlyCoordinates = false;
        favoriteName = null;
        type = address.getKind() != null ? Type.valueOf(address.getKind().name()) : null;
    }

    /**
     * A stored address with a non-empty name is a favourite.
     */
    public AddressItem(HistoryAddress address) {
        title = address.getTitle();
        description = address.getSubtitle();
        entrance = address.getEntrance();
        onlyCoordinates = false;
        favoriteName = address.getName();
        type = null;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The description is the only field that can change after construction.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getEntrance() {
        return entrance;
    }

    public boolean isOnlyCoordinates() {
        return onlyCoordinates;
    }

    public boolean isFavorite() {
        return !TextUtils.isEmpty(favoriteName);
    }

    public String getFavoriteName() {
        return favoriteName;
    }

    public Type getType() {
        return type;
    }
}
