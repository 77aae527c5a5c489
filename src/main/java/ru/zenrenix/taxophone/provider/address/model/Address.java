/*
 * Value type for address suggestions from three sources, typed text, stored history rows and
 * search results, each with its own constructor. Coordinates of 0,0 stand for none. A missing data
 * source marks the local kinds, which getSourceType reports as LOCAL. The selected flag is the
 * only field that can change after construction.
 */
package ru.zenrenix.taxophone.provider.address.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.search.AddressSource;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject.GeoPoint;

/**
 * One address suggestion: a search or geocoder result, a stored address or typed text. The title
 * is the text an order gets for this address.
 */
public class Address {

    /**
     * What the result is: a named place, a house or a whole street (a street has no point of its
     * own and is used to search its houses).
     */
    public enum PlaceKind {
        POINT,
        HOUSE,
        STREET
    }

    private final String title;
    private final String subtitle;
    private final String description;
    private final String street;
    private final String house;
    private final String city;
    private final String district;
    private final double latitude;
    private final double longitude;
    /**
     * Null for typed text and stored addresses.
     */
    private final PlaceKind kind;
    /**
     * Service the result came from; null for typed text and stored addresses.
     */
    private final AddressSource.DataSourceType dataSource;
    /**
     * Id of the stored address this one was copied from, or null.
     */
    private final Integer position;
    private final String note;
    private boolean selected;

    /**
     * Typed text without coordinates; new Address("") is the empty placeholder.
     */
    public Address(String title) {
        // Delegates to the search-result constructor, so the coordinates are 0, kind and source
        // are null, and a null title becomes an empty string.
        this(title, null, null, null, null, null, null, null, null, null);
    }

    /**
     * A recent or favourite address. Its id goes into the position, so an order point made from
     * it still names the stored row.
     */
    public Address(HistoryAddress address) {
        this.title = address.getTitle();
        // The favourite name becomes the subtitle, and the row's district-or-city line becomes the
        // description.
        this.subtitle = address.getName();
        this.description = address.getSubtitle();
        this.street = address.getStreet();
        this.house = address.getHouse();
        this.city = address.getCity();
        this.district = address.getDistrict();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.kind = null;
        this.dataSource = null;
        // Null when the row has no id yet, for example one built from an order point and not
        // saved.
        this.position = address.getId();
        this.note = address.getNote();
    }

    /**
     * A search result. A null point leaves the coordinates at 0 (no coordinates).
     */
    public Address(String title, String subtitle, String description, String street, String house, String city,
                   String district, GeoPoint point, PlaceKind kind, AddressSource.DataSourceType dataSource) {
        // A null title is stored as "", so getTitle never returns null for search results and
        // typed text; a HistoryAddress title is copied as it is.
        this.title = title != null ? title : "";
        this.subtitle = subtitle;
        this.description = description;
        this.street = street;
        this.house = house;
        this.city = city;
        this.district = district;
        this.latitude = point != null ? point.getLatitude() : 0;
        this.longitude = point != null ? point.getLongitude() : 0;
        this.kind = kind;
        this.dataSource = dataSource;
        this.position = null;
        this.note = null;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Second line of a suggestion; it starts with the city, e.g. "Moscow, Russia".
     */
    public String getDescription() {
        return description;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * 0 on both axes means no coordinates, as for order points.
     */
    public boolean hasCoordinates() {
        // Either axis being non-zero is enough, so a point on the equator or the prime meridian
        // still counts.
        return latitude != 0 || longitude != 0;
    }

    public PlaceKind getKind() {
        return kind;
    }

    /**
     * Never null: typed text and stored addresses are LOCAL.
     */
    public AddressSource.Type getSourceType() {
        // A search result built with a null source is reported as LOCAL as well.
        if (dataSource == null) {
            return AddressSource.Type.LOCAL;
        }
        switch (dataSource) {
            case YANDEX:
                return AddressSource.Type.YANDEX;
            case DOUBLE_GIS:
                return AddressSource.Type.DOUBLE_GIS;
            // Any data source other than YANDEX and DOUBLE_GIS is reported as TAXI_MASTER.
            default:
                return AddressSource.Type.TAXI_MASTER;
        }
    }

    public Integer getPosition() {
        return position;
    }

    public boolean hasNote() {
        // Null and "" both count as no note.
        return !TextUtils.isEmpty(note);
    }

    public String getNote() {
        return note;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
