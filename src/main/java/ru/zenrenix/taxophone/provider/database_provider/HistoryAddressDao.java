/*
 * Room interface over the history_address table; Room generates the code behind each method. Rows
 * are split into recent history and favorites by the name column alone: a null or empty name means
 * history, and any other name means favorite, so every row is in exactly one of the two lists.
 * Single rows are looked up by id or unique_key, and the writes insert, replace, delete or rewrite
 * rows.
 */
package ru.zenrenix.taxophone.provider.database_provider;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import ru.zenrenix.taxophone.provider.address.model.HistoryAddress;

/**
 * Stored addresses. Every call is synchronous and must run off the main thread. The lists come
 * back unsorted and mutable.
 */
@Dao
public interface HistoryAddressDao {

    /**
     * Recent history: the rows without a favorite name.
     */
    @Query("SELECT * FROM history_address WHERE name IS NULL OR name = ''")
    List<HistoryAddress> getRecentAddresses();

    /**
     * The exact complement of getRecentAddresses: a row named "Home" appears here and never in the
     * recent list.
     */
    @Query("SELECT * FROM history_address WHERE name IS NOT NULL AND name != ''")
    List<HistoryAddress> getFavoriteAddresses();

    /**
     * Null when there is no such row.
     */
    @Query("SELECT * FROM history_address WHERE id = :id LIMIT 1")
    HistoryAddress getById(long id);

    /**
     * Null when no row has this key.
     */
    @Query("SELECT * FROM history_address WHERE unique_key = :uniqueKey LIMIT 1")
    HistoryAddress findByKey(String uniqueKey);

    /**
     * Unlike insertAll, this uses Room's default ABORT strategy, so a conflicting row makes the
     * call throw instead of replacing the stored one.
     */
    @Insert
    void insert(HistoryAddress address);

    /**
     * A row with the same unique key (or id) is replaced, so saving a known address again
     * stores it once with the new usage count.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(HistoryAddress... addresses);

    /**
     * Deletes by id; the other fields do not matter.
     */
    @Delete
    void delete(HistoryAddress address);

    /**
     * Rewrites the row with this id. Another row with the same unique key is replaced, so an
     * edited favorite never clashes with the history.
     */
    @Query("UPDATE OR REPLACE history_address SET title = :title, city = :city, street = :street, house = :house, "
            + "lat = :latitude, lon = :longitude, usage_count = :usageCount, comment = :comment, "
            + "unique_key = :uniqueKey, name = :name WHERE id = :id")
    void updateAddress(String title, String city, String street, String house, double latitude, double longitude,
                       int usageCount, String comment, String uniqueKey, String name, Integer id);
}
