/*
 * Mutable parameter object for a house search: all three fields start null and are filled through
 * setters before it is passed to AddressProvider.search, which may then run without any text.
 */
package ru.zenrenix.taxophone.provider.address.model;

/**
 * Structured search for the houses of one street: city, street and an optional house number
 * (null when none was typed).
 */
public class AddressQuery {

    private String city;
    private String street;
    private String house;

    public AddressQuery() {
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }
}
