/*
 * Holds one address split into parts; the constructor and setStreet both turn null into "", so
 * every getter returns a non-null string, and only the street can change after construction.
 */
package ru.zenrenix.taxophone.provider.address.model;

/**
 * Typed text split into street, house, building and city by AddressFormatter.parse. Every part
 * is a non-null string, "" when absent, so callers may trim them.
 */
public class ParsedAddress {

    /**
     * Not final, unlike the other parts, because setStreet can replace it after the object is
     * built.
     */
    private String street;
    private final String house;
    private final String building;
    private final String city;

    public ParsedAddress(String street, String house, String building, String city) {
        this.street = street != null ? street : "";
        this.house = house != null ? house : "";
        this.building = building != null ? building : "";
        this.city = city != null ? city : "";
    }

    public String getStreet() {
        return street;
    }

    /**
     * A null street is stored as "".
     */
    public void setStreet(String street) {
        this.street = street != null ? street : "";
    }

    public String getHouse() {
        return house;
    }

    public String getBuilding() {
        return building;
    }

    public String getCity() {
        return city;
    }
}
