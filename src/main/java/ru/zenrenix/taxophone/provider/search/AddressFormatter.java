/*
 * Turns typed address text into street, house, building and city, and tidies street and query
 * strings for search. parse splits the text on commas and takes the first part naming the region
 * or a company city as the city. It joins the rest with single spaces and matches it against one
 * of two regexes, chosen by the company's address_format option. extractHouse reads that format
 * and the current city from their stores and calls parse. Every method is static and keeps no
 * state; the city list and options are read again on each call.
 */
package ru.zenrenix.taxophone.provider.search;

import android.text.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.address.model.ParsedAddress;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.settings.PreferenceStore;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;

/**
 * Splits and tidies typed address text.
 */
public class AddressFormatter {

    /**
     * Order of street and house in typed text: "Lenina 5" or "5 Baker Street".
     */
    public enum AddressFormat {
        STREET_FIRST,
        HOUSE_FIRST
    }

    /**
     * House number, optionally with a letter and a "/n" part ("5", "5a", "12/3"), then an optional
     * building ("5 k2", "5 bld 2").
     */
    private static final String HOUSE = "(\\d+\\p{L}?(?:/\\d+\\p{L}?)?)";
    /**
     * The marker must be one of the listed words, with an optional dot after it. The value is any
     * run of non-space characters, so "Lenina 5 корп. 2а" gives building "2а". In
     * STREET_FIRST_PATTERN the groups are street, house, building; in HOUSE_FIRST_PATTERN they are
     * house, building, street.
     */
    private static final String BUILDING = "(?:[\\s,]*(?:к|корп|корпус|стр|строение|bld|building)\\.?\\s*(\\S+))?";

    /**
     * "Street house [building]"; the house must end the text, so "8 Marta" stays a street.
     */
    private static final Pattern STREET_FIRST_PATTERN = Pattern.compile(
            "^(?:(.*?)[\\s,]+)?" + HOUSE + BUILDING + "$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * "House [building] street".
     */
    private static final Pattern HOUSE_FIRST_PATTERN = Pattern.compile(
            "^" + HOUSE + BUILDING + "[\\s,]+(.+)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Name of the current city, or "" without one.
     */
    public static String getRegion() {
        // A missing current city and a city without a name both give "", and isCityName then skips
        // the region check.
        GeoObject city = CityProvider.getInstance().getCurrentCity();
        return city != null && city.getName() != null ? city.getName() : "";
    }

    /**
     * Company option "address_format": 1 puts the house first, anything else the street.
     */
    public static AddressFormat getAddressFormat() {
        // getInt gives 0 for an absent option, so companies without it get STREET_FIRST. A JSON
        // true also reads as 1 and selects HOUSE_FIRST.
        return PreferenceStore.getInstance().getInt("address_format") == 1
                ? AddressFormat.HOUSE_FIRST : AddressFormat.STREET_FIRST;
    }

    /**
     * Never null, and every part is non-null. A comma-separated part naming the region or another
     * city of the company becomes the city; the rest is street, house and building. For example
     * "Lenina 5 k2, Moscow" gives street "Lenina", house "5", building "2", city "Moscow".
     */
    public static ParsedAddress parse(String text, AddressFormat format, String region) {
        // Null text gives four empty parts.
        if (text == null) {
            return new ParsedAddress("", "", "", "");
        }

        String city = "";
        StringBuilder body = new StringBuilder();
        // Only the first city-like part becomes the city; a later one stays in the body. For
        // example "Moscow, Lenina 5, Moscow" gives city "Moscow" and body "Lenina 5 Moscow", which
        // then fails STREET_FIRST because no house ends it.
        for (String part : text.split(",")) {
            // Parts are joined with single spaces, so the patterns never see a comma here. Their
            // [\s,] classes only meet one space at a time.
            String trimmed = part.trim().replaceAll("\\s+", " ");
            if (trimmed.isEmpty()) {
                continue;
            }
            // The city.isEmpty() check stops a second matching part from replacing the first one.
            if (city.isEmpty() && isCityName(trimmed, region)) {
                city = trimmed;
                continue;
            }
            if (body.length() > 0) {
                body.append(' ');
            }
            body.append(trimmed);
        }

        String rest = body.toString();
        if (format == AddressFormat.HOUSE_FIRST) {
            // Groups come back as house, building, street and are passed in street, house,
            // building order. For example "5 Baker Street" gives street "Baker Street" and house
            // "5".
            Matcher matcher = HOUSE_FIRST_PATTERN.matcher(rest);
            if (matcher.matches()) {
                return new ParsedAddress(matcher.group(3), matcher.group(1), matcher.group(2), city);
            }
        } else {
            // The house must end the text, so "Lenina 5 k2" gives street "Lenina", house "5",
            // building "2", while "8 Marta" does not match.
            Matcher matcher = STREET_FIRST_PATTERN.matcher(rest);
            if (matcher.matches()) {
                return new ParsedAddress(matcher.group(1), matcher.group(2), matcher.group(3), city);
            }
        }
        // When no pattern matches, the whole body becomes the street with no house. For example "8
        // Marta" in STREET_FIRST gives street "8 Marta".
        return new ParsedAddress(rest, "", "", city);
    }

    /**
     * The region is trimmed and compared ignoring case, then each city that CityProvider lists for
     * getCities(true) is compared by name. Null entries and a null list are skipped.
     */
    private static boolean isCityName(String text, String region) {
        if (!TextUtils.isEmpty(region) && text.equalsIgnoreCase(region.trim())) {
            return true;
        }
        List<GeoObject> cities = CityProvider.getInstance().getCities(true);
        if (cities != null) {
            for (GeoObject city : cities) {
                if (city != null && text.equalsIgnoreCase(city.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Single spaces, no surrounding commas or dots, and no leading city name: "Moscow, Lenina ,"
     * with city "Moscow" gives "Lenina". A null street gives "".
     */
    public static String formatStreet(String street, String city) {
        if (street == null) {
            return "";
        }
        String result = street.replaceAll("\\s+", " ").trim();
        if (!TextUtils.isEmpty(city)) {
            // The character after the prefix must be a space or a comma, so city "Moscow" leaves
            // "Moscowskaya 3" whole. Both sides are lower-cased with the root locale, so the
            // result does not depend on the device language.
            String prefix = city.trim().toLowerCase(Locale.ROOT);
            String lower = result.toLowerCase(Locale.ROOT);
            if (lower.length() > prefix.length() && lower.startsWith(prefix)
                    && (lower.charAt(prefix.length()) == ' ' || lower.charAt(prefix.length()) == ',')) {
                result = result.substring(prefix.length());
            }
        }
        // Leading spaces, commas and dots are stripped, but at the end only spaces and commas. A
        // closing abbreviation such as "pr." keeps its dot.
        return result.replaceAll("^[\\s,.]+|[\\s,]+$", "");
    }

    /**
     * Typed text as it is searched: trimmed, with runs of spaces made single. Null gives "".
     */
    public static String prepareQuery(String input) {
        if (input == null) {
            return "";
        }
        return input.replaceAll("\\s+", " ").trim();
    }

    /**
     * The city that starts a suggestion description ("Moscow, Russia" gives "Moscow"); "" for
     * null.
     */
    public static String extractCity(String description) {
        if (description == null) {
            return "";
        }
        // Text without a comma is returned whole, trimmed. For example "Moscow" gives "Moscow".
        int comma = description.indexOf(',');
        return (comma >= 0 ? description.substring(0, comma) : description).trim();
    }

    /**
     * House number typed after a street, with its building: "Lenina 5 k2" gives "5 2". "" when
     * the text has no house.
     */
    public static String extractHouse(String query) {
        // Uses the company's current format and the current city as region, so the same text can
        // give a different house after those settings change. For example, house "5" with building
        // "2" gives "5 2".
        ParsedAddress parsed = parse(query, getAddressFormat(), getRegion());
        if (TextUtils.isEmpty(parsed.getHouse())) {
            return "";
        }
        return TextUtils.isEmpty(parsed.getBuilding()) ? parsed.getHouse()
                : parsed.getHouse() + " " + parsed.getBuilding();
    }
}
