/*
 * Static, stateless filters for address search results and history entries. Each list filter walks
 * its input once, skips null entries, and copies matches into a new ArrayList in input order.
 * Street and house matching are shared through wordsMatch and houseMatches. The isSuitable
 * overloads all funnel into one private check on title and coordinates, which reads the company's
 * address rules from OrderSettings. isAddressAllowed additionally asks OrderManager whether the
 * point lies in the service area. Nothing is cached, so every call reflects the settings current
 * at that moment.
 */
package ru.zenrenix.taxophone.provider.search;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.business.orders.area.OrderManager;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.AddressQuery;
import ru.zenrenix.taxophone.provider.address.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.address.model.ParsedAddress;
import ru.zenrenix.taxophone.provider.order_provider.helpers.OrderSettings;

/**
 * Filters for address suggestions and stored addresses. List filters return a new list and take
 * null as an empty list.
 */
public class AddressFilter {

    /**
     * Keeps the results of the given kinds; results without a kind are dropped.
     */
    public static ArrayList<Address> filterByKind(ArrayList<Address> addresses, Address.PlaceKind... kinds) {
        ArrayList<Address> result = new ArrayList<>();
        if (addresses == null) {
            return result;
        }
        // Called with no kinds, the allowed list is empty and every address is dropped.
        List<Address.PlaceKind> allowed = Arrays.asList(kinds);
        for (Address address : addresses) {
            if (address != null && address.getKind() != null && allowed.contains(address.getKind())) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * Keeps the results in the city: its city matches ignoring case, or, for a result without a
     * city, its description names it. An empty city keeps everything.
     */
    public static ArrayList<Address> filterByCity(ArrayList<Address> addresses, String city) {
        ArrayList<Address> result = new ArrayList<>();
        if (addresses == null) {
            return result;
        }
        for (Address address : addresses) {
            if (address == null) {
                continue;
            }
            // For city "Kazan": an address with no city and description "Kazan, Baumana" is kept,
            // while an address with city "Moscow" is dropped even if its description mentions
            // Kazan.
            if (TextUtils.isEmpty(city)
                    || (!TextUtils.isEmpty(address.getCity()) ? address.getCity().equalsIgnoreCase(city)
                    : containsIgnoreCase(address.getDescription(), city))) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * Keeps the results on the query's street in its city, and with its house number at the start
     * of theirs ("5" keeps "5", "5a" and "51"). Parts missing on either side are not compared.
     */
    public static ArrayList<Address> filterByQuery(ArrayList<Address> addresses, AddressQuery query) {
        ArrayList<Address> result = new ArrayList<>();
        if (addresses == null) {
            return result;
        }
        for (Address address : addresses) {
            if (address == null) {
                continue;
            }
            // A null query keeps every non-null address.
            if (query == null) {
                result.add(address);
                continue;
            }
            // A city missing on either side counts as a match; only two non-empty cities are
            // compared.
            boolean cityMatches = TextUtils.isEmpty(query.getCity()) || TextUtils.isEmpty(address.getCity())
                    || address.getCity().equalsIgnoreCase(query.getCity());
            // Without a street, the title is matched instead, which covers results whose street is
            // only in the title.
            String street = !TextUtils.isEmpty(address.getStreet()) ? address.getStreet() : address.getTitle();
            boolean streetMatches = TextUtils.isEmpty(query.getStreet()) || wordsMatch(query.getStreet(), street);
            if (cityMatches && streetMatches && houseMatches(query.getHouse(), address.getHouse())) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * Keeps the results whose title or street holds the words of the parsed street and whose house
     * starts with the parsed house. Without a parsed street the words of the query are used.
     */
    public static ArrayList<Address> filterByAddress(ArrayList<Address> addresses, ParsedAddress parsedAddress,
                                                     String query) {
        ArrayList<Address> result = new ArrayList<>();
        if (addresses == null) {
            return result;
        }
        // parsedAddress must be non-null here, because it is read without a check. An empty parsed
        // street falls back to the raw query text.
        String street = !TextUtils.isEmpty(parsedAddress.getStreet()) ? parsedAddress.getStreet() : query;
        for (Address address : addresses) {
            if (address == null) {
                continue;
            }
            // A match in either the title or the street is enough.
            boolean streetMatches = TextUtils.isEmpty(street) || wordsMatch(street, address.getTitle())
                    || wordsMatch(street, address.getStreet());
            if (streetMatches && houseMatches(parsedAddress.getHouse(), address.getHouse())) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * Whether a stored address may be offered. An empty title passes only with allowEmpty. With
     * checkMaxDistance, an address with coordinates must lie in the taxi service area.
     */
    public static boolean isAddressAllowed(HistoryAddress address, boolean checkMaxDistance, boolean allowEmpty) {
        if (address == null) {
            return false;
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return allowEmpty;
        }
        // A stored 0,0 is treated as no coordinates, so such an address passes without the service
        // area check.
        if (!checkMaxDistance || (address.getLatitude() == 0 && address.getLongitude() == 0)) {
            return true;
        }
        return OrderManager.isInServiceArea(address.getLatitude(), address.getLongitude());
    }

    /**
     * Whether a stored address may be chosen; see isSuitable(Address, boolean, boolean).
     */
    public static boolean isSuitable(HistoryAddress address, boolean required, boolean allowEmpty) {
        return address != null && isSuitable(address.getTitle(),
                address.getLatitude() != 0 || address.getLongitude() != 0, required, allowEmpty);
    }

    /**
     * Whether an address may be chosen for a required point (departure, or an arrival the company
     * requires) or an optional one. An empty title passes only with allowEmpty; an address without
     * coordinates only when the company accepts unrecognized addresses for that kind of point.
     */
    public static boolean isSuitable(Address address, boolean required, boolean allowEmpty) {
        return address != null && isSuitable(address.getTitle(), address.hasCoordinates(), required, allowEmpty);
    }

    /**
     * As isSuitable(Address, boolean, boolean), with an empty address allowed for an optional point
     * and for a required one only when the company allows empty required addresses.
     */
    public static boolean isSuitable(Address address, boolean required) {
        // For an optional point allowEmpty is always true. For a required one it follows
        // OrderSettings.isEmptyRequiredAddressAllowed().
        return isSuitable(address, required, !required || OrderSettings.isEmptyRequiredAddressAllowed());
    }

    private static boolean isSuitable(String title, boolean hasCoordinates, boolean required, boolean allowEmpty) {
        if (TextUtils.isEmpty(title)) {
            return allowEmpty;
        }
        if (hasCoordinates) {
            return true;
        }
        // Example: a titled departure without coordinates passes only if
        // isUnrecognizedRequiredAddressAllowed() is true.
        return required ? OrderSettings.isUnrecognizedRequiredAddressAllowed()
                : OrderSettings.isUnrecognizedOptionalAddressAllowed();
    }

    /**
     * True when every word of the pattern (3 letters or more, so "ul." is skipped) starts a word
     * of the text, ignoring case: "Lenina" matches "ulitsa Lenina".
     */
    private static boolean wordsMatch(String pattern, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Both sides are split on runs of characters that are neither letters nor digits, after
        // lowercasing with Locale.ROOT. "pr-t Mira" therefore gives "pr", "t" and "mira".
        String[] textWords = text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        boolean anyWord = false;
        for (String word : pattern.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            // Short pieces are skipped, including the empty first piece produced by a leading
            // separator.
            if (word.length() < 3) {
                continue;
            }
            anyWord = true;
            boolean found = false;
            for (String textWord : textWords) {
                if (textWord.startsWith(word)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        // When the pattern has no word of three or more characters, for example "5a", the trimmed
        // pattern must appear somewhere in the text instead.
        return anyWord || containsIgnoreCase(text, pattern.trim());
    }

    /**
     * Only the number before any building part is compared: "5 2" keeps "5k2".
     */
    private static boolean houseMatches(String house, String candidate) {
        // An empty or blank house, or a candidate without a house, passes.
        if (TextUtils.isEmpty(house) || house.trim().isEmpty() || TextUtils.isEmpty(candidate)) {
            return true;
        }
        // "5 2" gives "5", so the candidates "5k2", "5a" and "51" all pass.
        String number = house.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
        return candidate.toLowerCase(Locale.ROOT).startsWith(number);
    }

    private static boolean containsIgnoreCase(String text, String part) {
        // Returns false when either string is null.
        return text != null && part != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }
}
