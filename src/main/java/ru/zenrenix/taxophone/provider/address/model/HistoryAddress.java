/*
 * Room entity for the history_address table, serving both recent and favourite addresses. Rows
 * come either from Room, through the no-argument constructor and setters, or from an order point,
 * through the copying constructor. That constructor is the only place uniqueKey is computed, and
 * the unique index on that column keeps one row per place. The two comparators give the list
 * orders: recent by last use and then use count, favourites by sort key and then id.
 */
package ru.zenrenix.taxophone.provider.address.model;

import android.text.TextUtils;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Comparator;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;

/**
 * A stored address of the recent history or the favorites (one table). A row with a non-empty
 * name is a favorite. The unique key is built from the address text, district and coordinates,
 * so one place is stored once; the entrance is kept in the comment column.
 */
@Entity(tableName = "history_address", indices = {@Index(value = "unique_key", unique = true)})
public class HistoryAddress {

    // Null until Room inserts the row and assigns the generated id; it is an Integer so that null
    // can mean unsaved.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private Integer id;

    @ColumnInfo(name = "title")
    private String title;

    /**
     * Favorite name; null in the recent history.
     */
    @ColumnInfo(name = "name")
    private String name;

    @ColumnInfo(name = "city")
    private String city;

    @ColumnInfo(name = "street")
    private String street;

    @ColumnInfo(name = "house")
    private String house;

    @ColumnInfo(name = "district")
    private String district;

    /**
     * The entrance given with the address.
     */
    @ColumnInfo(name = "comment")
    private String comment;

    /**
     * How the address was chosen: "search" or "map".
     */
    @ColumnInfo(name = "source")
    private String source;

    @ColumnInfo(name = "note")
    private String note;

    @ColumnInfo(name = "lat")
    private double latitude;

    @ColumnInfo(name = "lon")
    private double longitude;

    // Starts at 1 for a copied order point; nothing in this class increments it.
    @ColumnInfo(name = "usage_count")
    private int usageCount;

    /**
     * When the address was last used, in ms.
     */
    @ColumnInfo(name = "last_used")
    private long lastUsed;

    /**
     * Place in the favorites list; null keeps the order of saving.
     */
    @ColumnInfo(name = "sort_key")
    private Integer sortKey;

    @ColumnInfo(name = "unique_key")
    private String uniqueKey;

    // Used by Room, which fills the fields through the setters; uniqueKey then comes from the
    // stored column.
    public HistoryAddress() {
    }

    /**
     * Copies an order point as a new, once-used recent address (no id and no name yet).
     */
    @Ignore
    public HistoryAddress(AddressBeforeCreating address) {
        // City, street, house, name and sortKey are not set from the order point, so they stay
        // null, and getSubtitle returns the null city when there is no district.
        this.title = address.getAddress();
        this.district = address.getDistrict();
        this.comment = address.getEntrance();
        this.source = address.getSource();
        this.note = address.getNote();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.usageCount = 1;
        // Wall-clock time, so the recent order follows the device clock.
        this.lastUsed = System.currentTimeMillis();
        // Computed after the fields above are set, since it reads title, district and the
        // coordinates. The setters never recompute it, so changing those fields later leaves the
        // key as built here.
        this.uniqueKey = buildUniqueKey(title, district, latitude, longitude);
    }

    /**
     * Case and surrounding spaces of the text do not matter; coordinates count to about a metre.
     * For example "Lenina, 5" at 55.75, 37.62 gives "lenina, 5||55.75000|37.62000".
     */
    private static String buildUniqueKey(String title, String district, double latitude, double longitude) {
        String text = title != null ? title.trim().toLowerCase(Locale.ROOT) : "";
        String area = district != null ? district.trim().toLowerCase(Locale.ROOT) : "";
        // Locale.US fixes the decimal point, so the key does not change with the device language.
        // %.5f rounds, so nearby points share a key: 55.750004 and 55.749996 both give 55.75000.
        return String.format(Locale.US, "%s|%s|%.5f|%.5f", text, area, latitude, longitude);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Second line in the lists: the district, or the city when there is no district.
     */
    public String getSubtitle() {
        // An empty district counts as none, so "" falls through to the city.
        return !TextUtils.isEmpty(district) ? district : city;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The entrance is stored in the comment column.
     */
    public String getEntrance() {
        // Returns the same value as getComment; there is no separate entrance column.
        return comment;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public Integer getSortKey() {
        return sortKey;
    }

    public void setSortKey(Integer sortKey) {
        this.sortKey = sortKey;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    /**
     * Most recently used first; equal times put the more often used one first.
     */
    public static class RecentAddressComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress first, HistoryAddress second) {
            // The arguments are swapped for descending order, so lastUsed 2000 comes before 1000.
            int result = Long.compare(second.getLastUsed(), first.getLastUsed());
            if (result == 0) {
                // Ties on time fall back to usage count, also descending; equal on both gives 0.
                result = Integer.compare(second.getUsageCount(), first.getUsageCount());
            }
            return result;
        }
    }

    /**
     * By sort key; addresses without one follow, in the order they were saved (by id).
     */
    public static class FavoriteAddressComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress first, HistoryAddress second) {
            // For example, sort keys 1, null, 3 order as 1, 3, null; two null keys are then
            // ordered by id, so 7 comes before 9.
            int result = compareNullsLast(first.getSortKey(), second.getSortKey());
            if (result == 0) {
                result = compareNullsLast(first.getId(), second.getId());
            }
            return result;
        }

        private static int compareNullsLast(Integer first, Integer second) {
            if (first == null) {
                // Null is greater than any value, so it sorts last; two nulls are equal.
                return second == null ? 0 : 1;
            }
            return second == null ? -1 : first.compareTo(second);
        }
    }
}
