/*
 * Holds an address as the user edits it before an order exists: text, coordinates, district,
 * entrance, source, list position, note and a server id. Its constructors fill it from any
 * BaseAddress, from a history entry, or from a saved address. From a created AddressAfterCreating,
 * it unpacks the display text, the known city name and the starred entrance. Gson maps address,
 * lat and lon to those keys, and by default skips the transient district, entrance and source.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.address;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class AddressBeforeCreating extends BaseAddress {
    @SerializedName("address")
    private String address;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    /**
     * Because these fields are transient, a default Gson round trip leaves them null, and
     * getSource then falls back to "search".
     */
    private transient String district;
    private transient String entrance;
    private transient String source;
    private Integer position;
    private boolean hasNote;
    private String note;
    private long serverId;

    public AddressBeforeCreating() {
    }

    /**
     * Copies only text, coordinates and district; from an AddressAfterCreating the district is
     * null and the text is its normalized form.
     */
    public AddressBeforeCreating(BaseAddress address) {
        this.address = address.getAddress();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.district = address.getDistrict();
    }

    public AddressBeforeCreating(AddressAfterCreating address) {
        // Using ARRIVAL with a single space means the display text carries no starred tail, since
        // getDisplayAddress adds one only for DEPARTURE. District and entrance are rebuilt
        // separately from the known city name and from the text after the star.
        this.address = !TextUtils.isEmpty(address.getNormalizedAddress()) ? address.getDisplayAddress(AddressAfterCreating.OrderPointType.ARRIVAL, " ") : "";
        this.district = address.findKnownAddressName();
        this.entrance = stripEntranceAbbreviation(address.getStarSuffix());
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.source = "search";
    }

    /**
     * position takes the history entry id, and hasNote is true exactly when the note text is
     * non-empty.
     */
    public AddressBeforeCreating(ru.zenrenix.taxophone.provider.address.model.HistoryAddress historyAddr) {
        this.address = historyAddr.getTitle();
        this.district = historyAddr.getDistrict();
        this.entrance = historyAddr.getEntrance();
        this.latitude = historyAddr.getLatitude();
        this.longitude = historyAddr.getLongitude();
        this.source = historyAddr.getSource();
        this.position = historyAddr.getId();
        this.hasNote = !TextUtils.isEmpty(historyAddr.getNote());
        this.note = historyAddr.getNote();
    }

    public AddressBeforeCreating(ru.zenrenix.taxophone.provider.address.model.Address address, String source) {
        this.address = address.getTitle();
        this.district = address.getDistrict();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.source = source;
        this.position = address.getPosition();
        this.hasNote = address.hasNote();
        this.note = address.getNote();
    }

    /**
     * Takes the entrance_abbreviation format unfilled, removes every ", " and "%s" from it, and
     * deletes matches of the result from the raw suffix. The result is used as a regular
     * expression, so regex characters in the resource string act as such.
     */
    private String stripEntranceAbbreviation(String rawEntrance) {
        if (TextUtils.isEmpty(rawEntrance)) {
            return "";
        } else {
            return rawEntrance.replaceAll(TaxophoneApplication.getAppContext().getString(R.string.entrance_abbreviation).replaceAll(", ", "").replaceAll("%s", ""), "");
        }
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    @Override
    public boolean hasCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    @Override
    public String getDistrict() {
        return district;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getSource() {
        // A null source reads as "search", so isFromFavorites is false for it.
        if (source != null) {
            return source;
        } else {
            return "search";
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(this.address);
    }

    /**
     * Text was entered but could not be located.
     */
    public boolean isUnrecognized() {
        return !isEmpty() && !hasCoordinates();
    }

    public boolean isFromFavorites() {
        return "favorite".equals(getSource());
    }

    /**
     * Compares text, district and exact coordinate values, and ignores entrance, source, note,
     * position and server id. Because the check uses instanceof, a MapAddress can equal a plain
     * instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        if (o instanceof AddressBeforeCreating) {
            AddressBeforeCreating that = (AddressBeforeCreating) o;

            boolean result =
                    ((that.getAddress() == null && this.address == null) || (that.getAddress() != null && that.getAddress().equals(this.address)))
                            && ((that.getDistrict() == null && this.district == null) || (that.getDistrict() != null && that.getDistrict().equals(this.district)))
                            && (that.getLatitude() == this.latitude)
                            && (that.getLongitude() == this.longitude);

            return result;
        }

        return false;
    }

    public boolean isBlank() {
        // Stricter than isEmpty: text, district and entrance must all be empty and both
        // coordinates zero.
        return TextUtils.isEmpty(address) && TextUtils.isEmpty(district) && TextUtils.isEmpty(entrance) && !hasCoordinates();
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public Integer getPosition() {
        return position;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    public boolean hasNote() {
        return hasNote;
    }

    public String getNote() {
        return note;
    }

    public boolean isCoordinatesOnly() {
        // Accepts the fixed literal, or the localized coordinates-only text ignoring case, and
        // also requires no district and a non-zero coordinate.
        String addressText = TaxophoneApplication.getAppContext().getResources().getString(R.string.address_view_only_coordinates);
        return address != null
                && (address.equals("По координатам") || address.equalsIgnoreCase(addressText))
                && TextUtils.isEmpty(district)
                && hasCoordinates();
    }

    @Override
    public String toString() {
        return "AddressBeforeCreating = " + district + ", " + address + ", " + entrance;
    }

    public long getServerId() {
        return this.serverId;
    }
}
