/*
 * Gives displayable text to an object through two default methods, where only one falls back on
 * the other: getTitle uses getAddress. An implementation that overrides neither yields null for
 * both.
 */
package ru.zenrenix.taxophone.util;

/**
 * Something that can be shown by a title or an address line. Implementations override the one
 * they have: addresses override getAddress(), configurations getTitle().
 */
public interface Geolocated {

    /**
     * Falls back to the address line.
     */
    default String getTitle() {
        return getAddress();
    }

    /**
     * Null when the object has no address line.
     */
    default String getAddress() {
        return null;
    }
}
