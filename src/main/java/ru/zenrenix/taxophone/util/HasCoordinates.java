/*
 * Latitude and longitude are meaningful only while hasCoordinates returns true.
 */
package ru.zenrenix.taxophone.util;

/**
 * A point with optional coordinates. hasCoordinates() tells whether latitude and longitude mean
 * anything; implementations treat 0,0 as "no coordinates".
 */
public interface HasCoordinates {

    boolean hasCoordinates();

    double getLatitude();

    double getLongitude();
}
