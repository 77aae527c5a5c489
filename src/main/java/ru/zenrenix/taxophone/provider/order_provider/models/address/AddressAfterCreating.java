/*
 * Holds a pickup or drop-off point as one stored text plus latitude and longitude, and converts
 * that text to and from a display form. The constructor from AddressBeforeCreating packs street,
 * house, district and entrance into one string through formatAddress, writing the entrance with "
 * *" where it had ", ". getNormalizedAddress, getStarSuffix and getStreetPart undo that marking.
 * getDisplayAddress builds the shown text by removing the district, found by findKnownAddressName
 * against the city list, and re-attaching the tail after the first star. Zero in both coordinates
 * means no position, and equals prefers coordinates and falls back to the text.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.address;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;

public class AddressAfterCreating extends BaseAddress implements Serializable {
    @SerializedName("address")
    @Expose
    private String address;

    @SerializedName("lat")
    @Expose
    private double latitude;

    @SerializedName("lon")
    @Expose
    private double longitude;

    /**
     * Starts with empty text rather than null so the string calls in getNormalizedAddress,
     * getStreetPart and equals can run; the coordinates stay 0, which hasCoordinates reads as no
     * position.
     */
    public AddressAfterCreating() {
        this.address = "";
    }

    public AddressAfterCreating(AddressAfterCreating addressAfterCreating) {
        this.address = addressAfterCreating.address;
        this.latitude = addressAfterCreating.latitude;
        this.longitude = addressAfterCreating.longitude;
    }

    /**
     * A null source gives empty text and zero coordinates, which isUnknown reports as unknown.
     */
    public AddressAfterCreating(AddressBeforeCreating address) {
        this.address = formatAddress(address);
        if (address != null) this.longitude = address.getLongitude();
        if (address != null) this.latitude = address.getLatitude();
    }

    private String formatAddress(AddressBeforeCreating address) {
        if (address == null || TextUtils.isEmpty(address.getAddress())) {
            return "";
        }

        // Splits at the first whitespace that is followed by a digit: for "Lenina, 5 kv 3" group 1
        // is "Lenina, " and group 2 is "5 kv 3", because the lookbehind forces group 1 to end in
        // whitespace and the lazy quantifier takes the earliest such split.
        Pattern p = Pattern.compile("^(.+?)(?<=\\s)(\\d+.*)$");
        Matcher m = p.matcher(address.getAddress());
        StringBuilder adr = new StringBuilder();
        String flat = "";

        // Without a house number, the whole trimmed text is kept and only the district is added
        // after it.
        if (!m.find() || m.group(1) == null || m.group(2) == null) {
            if (!TextUtils.isEmpty(address.getAddress())) {
                if (address.getAddress() != null) {
                    adr.append(address.getAddress().trim());
                }
                adr.append(formatDistrict(address));
            } else {
                return "";
            }
        } else {
            // Commas are removed from the street, so with district Center the example becomes
            // "Lenina /Center/, 5 kv 3"; hasSlashParts and getDisplayAddress later look for the
            // slashes around the district.
            String street = m.group(1).replaceAll(",", "").trim();
            flat = m.group(2).trim();
            adr.append(street);
            adr.append(formatDistrict(address));

            if (!TextUtils.isEmpty(flat)) {
                adr.append(", ");
                adr.append(flat);
            }
        }

        adr.append(formatEntrance(address));
        return adr.toString();
    }

    /**
     * Returns true if either of two tests passes, and false on null. First, when the trimmed
     * lengths match, both sides are compared ignoring case with whitespace, dots, commas, slashes
     * and hyphens removed, so "Lenina 5" equals "lenina,5". Second, the stored text, without
     * commas, brackets and slashes, is split on whitespace and each token is compared ignoring
     * case with the untrimmed newAddress, so "Lenina /Center/, 5" matches "Center".
     */
    public static boolean isSameAddress(String storedAddress, String newAddress) {
        if (storedAddress != null && newAddress != null &&
                storedAddress.trim().length() == newAddress.trim().length()) {
            String storedAddressTmp = storedAddress.replaceAll("[\\s.,/-]", "");
            String newAddressTmp = newAddress.replaceAll("[\\s.,/-]", "");

            if (!storedAddressTmp.equals("") &&
                    !newAddressTmp.equals("") &&
                    storedAddressTmp.equalsIgnoreCase(newAddressTmp)) return true;
        }

        if (!TextUtils.isEmpty(storedAddress) &&
                !TextUtils.isEmpty(newAddress) &&
                storedAddress != null) {
            StringTokenizer strTokens = new StringTokenizer(storedAddress.replaceAll("[,()/]", ""));
            while (strTokens.hasMoreElements()) {
                if (strTokens.nextToken().trim().equalsIgnoreCase(newAddress)) return true;
            }

        }
        return false;
    }

    /**
     * normalizeSeparators reverses this, and getStarSuffix relies on the star to find the entrance
     * again.
     */
    private String toStarSeparated(String value) {
        return value.replace(", ", " *");
    }

    private String formatDistrict(AddressBeforeCreating address) {
        if (!TextUtils.isEmpty(address.getDistrict())) {
            return " /" + address.getDistrict() + "/";
        }
        return "";
    }

    private String normalizeSeparators(String value) {
        String result = value;
        result = result.replace(" *", ", ");
        result = result.replaceAll("\\s{2,}", " ");
        result = result.trim();
        return result;
    }


    /**
     * Formats the entrance through the entrance_abbreviation resource with getEntrance filled in,
     * then star-marks it; an empty entrance adds nothing.
     */
    private String formatEntrance(AddressBeforeCreating address) {
        if (!TextUtils.isEmpty(address.getEntrance())) {
            return toStarSeparated(TaxophoneApplication.getAppContext().getString(R.string.entrance_abbreviation, address.getEntrance()));
        }
        return "";
    }

    /**
     * Final tidy-up for getDisplayAddress. It drops each character outside \p{Alnum}, whitespace
     * and . , / -, collapses whitespace runs, and removes spaces before commas and dots and around
     * hyphens, so "Lenina  5 , kv" becomes "Lenina 5, kv".
     */
    private String cleanText(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        String result = text;
        result = result.replaceAll("[^\\p{Alnum}\\s.,/-]", "");
        result = result.replaceAll("\\s{2,}", " ");
        result = result.replaceAll("\\s+,", ",");
        result = result.replaceAll("\\s+\\.", ".");
        result = result.replaceAll("\\s+-\\s+", "-");
        return result;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * A non-zero value in either coordinate counts here, while equals and isLocated need both to
     * be non-zero.
     */
    @Override
    public boolean hasCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    /**
     * Always null, because the district exists only inside the text, so
     * AddressBeforeCreating(BaseAddress) copies a null district from this class.
     */
    @Override
    public String getDistrict() {
        return null;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getNormalizedAddress() {
        return normalizeSeparators(this.address);
    }

    /**
     * Returns what follows the first " *", or what follows the first bare star when there is no "
     * *"; the AddressBeforeCreating constructor reads the entrance from it.
     */
    String getStarSuffix() {
        if (address.contains(" *")) {
            return address.substring(address.indexOf(" *") + 2);
        } else if (address.contains(" *".trim())) {
            return address.substring(address.indexOf(" *".trim()) + " *".trim().length());
        }

        return "";
    }

    /**
     * Returns the first name from CityProvider's list, fetched with the true flag, that
     * isSameAddress matches against the normalized text, or empty; getDisplayAddress treats that
     * name as the district to remove.
     */
    public String findKnownAddressName() {
        String normalizedAddress = getNormalizedAddress();
        if (TextUtils.isEmpty(normalizedAddress)) {
            return "";
        }

        List<GeoObject> geoObjects = CityProvider.getInstance().getCities(true);
        for (GeoObject obj : geoObjects) {
            String name = obj.getName();
            if (isSameAddress(normalizedAddress, name)) {
                return name;
            }
        }

        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AddressAfterCreating that = (AddressAfterCreating) o;

        // Coordinates decide only when both points have non-zero latitude and longitude; otherwise
        // the raw stored text decides, star markers included.
        if (latitude != 0 && longitude != 0 && that.latitude != 0 && that.longitude != 0) {
            return Double.compare(that.latitude, latitude) == 0 && Double.compare(that.longitude, longitude) == 0;
        }

        return address.equals(that.address);
    }

    /**
     * After trimming, removes a trailing " * (words)" part whose brackets hold only letters and
     * spaces, so "Lenina 5 * (Center)" becomes "Lenina 5".
     */
    public void stripDescription() {
        address = address.trim();
        Pattern pattern = Pattern.compile("^.*" + "\\s\\*\\s\\([\\p{L}\\s]+\\)" + "$",
                Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(address);
        if (matcher.matches()) {
            address = address.replaceAll("\\s\\*\\s\\([\\p{L}\\s]+\\)", "");
        }
    }

    public String getDisplayAddress(OrderPointType type, String separator) {
        // Drops a final "* (...)" part; the street part below is still read from the stored text
        // before its first star, not from this copy.
        String result = address.replaceAll("(\\s?\\*\\s\\([^)]+\\))$", "");

        int idx = -1;
        String flat = null;

        // For a departure point, everything from the first star on is kept as the tail
        if (!TextUtils.isEmpty(result) &&
                type == OrderPointType.DEPARTURE &&
                result.contains("*") &&
                (idx = result.indexOf("*")) != -1) {
            flat = result.substring(idx).trim();
        }

        String streetPart = getStreetPart();
        // When the street part is empty, the localized empty-address text is returned and any tail
        // is ignored.
        if (TextUtils.isEmpty(streetPart)) {
            return TaxophoneApplication.getAppContext().getString(R.string.orders_activity_empty_address);
        }

        String remainder = findKnownAddressName();
        // With a known city name, the first matching rule removes the district: a bracketed part,
        // then a slash-wrapped part, then text around the name; if none applies, the street part
        // becomes empty. For "Lenina /Center/, 5" the slash rule leaves "Lenina  5", which
        // cleanText turns into "Lenina 5".
        if (!TextUtils.isEmpty(remainder)) {
            String stripped = "";

            if (hasBracketedPart(streetPart)) {
                String regex = "\\([^()]+\\)";
                stripped = streetPart.replaceAll(regex, "");
                stripped = stripped.trim();
            } else if (hasSlashParts(streetPart)) {
                String regex = "/[^/]+/,?";

                // Remove the part wrapped in slashes
                stripped = streetPart.replaceAll(regex, "");
                stripped = stripped.trim();
            } else if (streetPart.contains(remainder)) {
                // Keep only the text before the known name
                idx = streetPart.indexOf(remainder);
                if (idx != 0) {
                    stripped = streetPart.substring(0, idx);
                    stripped = stripped.trim();
                } else {
                    // Keep the text between the first and the last comma
                    if (streetPart.lastIndexOf(",") != streetPart.indexOf(",")) {
                        stripped = streetPart.substring(streetPart.indexOf(",")
                                + 1,
                                streetPart.lastIndexOf(","));

                        stripped = stripped.trim();
                    }
                }
            }

            streetPart = stripped;

            if (!TextUtils.isEmpty(flat)) {
                // If the street already ends with the visible character of the separator, only the
                // separator's whitespace is added, so separator ", " after "Lenina 5," adds just a
                // space.
                if (!streetPart.endsWith(separator.trim())) {
                    streetPart += separator;
                } else {
                    separator = separator.replace(separator.trim(), "");
                    streetPart += separator;
                }

                streetPart += flat;
            }

            // Only this branch goes through stripTrailingComma and cleanText; the path below
            // returns the text as built.
            return cleanText(stripTrailingComma(streetPart));
        }


        if (!TextUtils.isEmpty(flat)) {
            if (!streetPart.endsWith(separator.trim())) {
                streetPart += separator;
            } else {
                // Unlike the known-city branch, this one also removes the star from the tail.
                flat = flat.replace("*", "");
                separator = separator.replace(separator.trim(), "");
                streetPart += separator;
            }


            streetPart += flat;
        }

        return streetPart;
    }

    private static boolean hasBracketedPart(String street) {
        // Needs text, then a bracketed group without nested brackets, then at least one more
        // character; a bracket at the very start or end does not count.
        String regex = "[^(]+\\([^()]+?\\).+";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(street);
        return matcher.matches();
    }

    private static boolean hasSlashParts(String street) {
        // Matches text followed by a slash-wrapped part, such as the " /district/" written by
        // formatAddress.
        String regex = "^[^/]+/[^/]+?/.*";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(street);
        return matcher.matches();
    }

    private String stripTrailingComma(String street) {
        // Text that is empty or a single character becomes empty; a final comma is handled by
        // cutting the last character and trimming.
        if (TextUtils.isEmpty(street) || street.length() == 1) {
            return "";
        }

        if (street.trim().endsWith(",")) {
            return street.substring(0, street.length() - 1).trim();
        }

        return street;
    }

    /**
     * Cuts the stored text at its first star and normalizes it, so a star that follows a space
     * becomes a trailing comma: "Lenina 5 *x" gives "Lenina 5,". A bare star is removed by the
     * final regex, and text without a star is normalized whole.
     */
    private String getStreetPart() {
        String result;
        int idx = address.indexOf("*");

        if (idx == -1) {
            result = getNormalizedAddress();
        } else {
            result = normalizeSeparators(address.substring(0, idx + 1)).replaceAll("\\*$", "").trim();
        }

        return result;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public boolean isLocated() {
        // A point with one zero coordinate and no text is neither located nor unknown, because
        // this check needs both coordinates non-zero and isUnknown needs both zero.
        return ((latitude != 0 && longitude != 0) || (getAddress() != null && !getAddress().isEmpty()));
    }

    @Override
    public String getAddress() {
        return this.getNormalizedAddress();
    }

    /**
     * A point taken from the device location: located, with the "by coordinates" placeholder as
     * its text.
     */
    public boolean isFromCurrentLocation() {
        String placeholder = TaxophoneApplication.getAppContext().getString(R.string.address_view_only_coordinates);
        return hasCoordinates() && address != null && address.equalsIgnoreCase(placeholder);
    }

    public boolean isUnknown() {
        return latitude == 0 && longitude == 0 && (getAddress() == null || getAddress().isEmpty());
    }

    @Override
    public String toString() {
        return "AddressAfterCreating" +
                "{tmAddress='" + address + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                '}';
    }

    /**
     * DEPARTURE is the only type for which getDisplayAddress appends the starred tail.
     */
    public enum OrderPointType {
        DEPARTURE, ARRIVAL
    }
}
