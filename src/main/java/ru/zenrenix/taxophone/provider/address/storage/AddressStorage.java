/*
 * Keeps address history and favorites as rows reached through DatabaseProvider's
 * historyAddressDao, and the save logic treats a row with a non-empty name as already a favorite.
 * Each public save method validates its input first and returns a failed Completable for bad
 * input. It then does the database work inside map on the io scheduler, so nothing is written
 * until subscription. Rows are matched by unique key, so saving a known address bumps its usage
 * count instead of adding a duplicate. A new recent row first trims history to its limit, and both
 * loads sort the DAO list in place with the HistoryAddress comparators.
 */
package ru.zenrenix.taxophone.provider.address.storage;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.address.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.database_provider.DatabaseProvider;

public class AddressStorage {
    /**
     * Cap for recent history; trimRecentAddresses leaves one slot free below it before a new row
     * is inserted.
     */
    private static final int RECENT_HISTORY_LIMIT = 30;
    /**
     * Cap for favorites, enforced in insertFavoriteAddress and exposed through getFavoritesLimit.
     */
    private static final int SAVED_HISTORY_LIMIT = 20;

    /**
     * якщо адреси не існує то зберегає її, якщо існує то збільшити лічильник
     *
     * @param address адреса
     */
    public static Completable saveAddress(HistoryAddress address) {
        // Validation errors come back as a failed Completable rather than being thrown, so the
        // caller sees them only on subscribe.
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }

        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }

        // item is the same object as address because it comes from Single.just, so the helper
        // receives one instance twice. subscribeOn starts on a new thread, and observeOn moves the
        // map, and with it the database work, onto the io scheduler.
        return Single.just(address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(item -> insertRecentAddress(address, item))
                .ignoreElement();
    }

    public static Completable saveAddressWithId(HistoryAddress address, Integer addrId) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }

        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }

        if (TextUtils.isEmpty(address.getName())) {
            return Observable.error(new IOException("Address name can't be empty")).ignoreElements();
        }

        // An IOException thrown by applyAddressUpdate on a name clash ends this Completable with
        // that error.
        return Single.just(address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(item -> applyAddressUpdate(address, addrId, item))
                .ignoreElement();
    }

    public static List<HistoryAddress> loadRecentAddresses() {
        List<HistoryAddress> list = DatabaseProvider.getInstance().getDatabase().historyAddressDao().getRecentAddresses();
        // Sorts the DAO list in place, and trimRecentAddresses relies on this order to pick which
        // rows to drop.
        Collections.sort(list, new HistoryAddress.RecentAddressComparator());
        return list;
    }

    public static HistoryAddress loadAddressById(final long id) throws IOException {
        // Rejects zero and negative ids before any database call; the thrown IOException becomes
        // the error of the Single that AddressManager builds around this call.
        if (id <= 0) {
            throw new IOException("Saved address must be grate than 0");
        }

        return DatabaseProvider.getInstance().getDatabase().historyAddressDao().getById(id);
    }

    /**
     * @return масив збережених адрес
     */
    public static List<HistoryAddress> loadFavoriteAddresses() {
        List<HistoryAddress> list = DatabaseProvider.getInstance().getDatabase().historyAddressDao().getFavoriteAddresses();
        Collections.sort(list, new HistoryAddress.FavoriteAddressComparator());
        return list;
    }

    /**
     * Зберігає адресу в обраних
     *
     * @param addrItem Адреса з новим ім'ям
     */
    public static Completable saveFavoriteAddress(HistoryAddress addrItem) {
        if (addrItem == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }

        if (TextUtils.isEmpty(addrItem.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }

        if (TextUtils.isEmpty(addrItem.getName())) {
            return Observable.error(new IOException("Address name can't be empty")).ignoreElements();
        }

        return Single.just(addrItem)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(item -> insertFavoriteAddress(addrItem, item))
                .ignoreElement();
    }

    /**
     * Deletes a stored address (favorite or recent) by its id.
     */
    public static Completable deleteAddress(HistoryAddress address) {
        // An address without an id fails before any database call; otherwise the delete runs on
        // the io scheduler once subscribed.
        if (address == null || address.getId() == null) {
            return Observable.error(new IOException("Saved address must have an id")).ignoreElements();
        }

        return Completable.fromAction(() -> DatabaseProvider.getInstance().getDatabase().historyAddressDao().delete(address))
                .subscribeOn(Schedulers.io());
    }

    public static int getFavoritesLimit() {
        return SAVED_HISTORY_LIMIT;
    }

    public static Completable saveRecentAddress(HistoryAddress address) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }

        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }

        // Назва в історії не потрібна
        address.setName(null);

        // The name was cleared on the caller's own object before subscription, but
        // saveOrIncrementRecent copies back the stored name when the key already exists, so saving
        // a favorite as recent keeps it a favorite.
        return Single.just(address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(item -> saveOrIncrementRecent(address, item))
                .ignoreElement();
    }

    /**
     * Fails when a favorite with a different id already has this name, ignoring case; rows with
     * the same id are skipped, so keeping an unchanged name on row 5 passes. It then removes the
     * row at addrId when that differs from the address id, and rewrites all columns from address.
     */
    private static HistoryAddress applyAddressUpdate(HistoryAddress address,
                                                     Integer addrId,
                                                     HistoryAddress item) throws Exception {
        for (HistoryAddress historyItem : loadFavoriteAddresses()) {
            if (historyItem == null) continue;
            if (historyItem.getName() == null) continue;

            if (historyItem.getName().equalsIgnoreCase(address.getName())
                    && !historyItem.getId().equals(address.getId())) {
                throw new IOException("Item with the same name exists");
            }
        }

        // Видаляємо попередній запис якщо редагуємо адресу
        if (addrId != null && !addrId.equals(address.getId())) {
            // The old row is deleted through a bare object that carries only addrId; a null
            // addrId, or one equal to the address id, deletes nothing.
            HistoryAddress addressDel = new HistoryAddress();
            addressDel.setId(addrId);
            DatabaseProvider.getInstance().getDatabase().historyAddressDao().delete(addressDel);
        }

        DatabaseProvider.getInstance().getDatabase().historyAddressDao().updateAddress(address.getTitle(),
                address.getCity(),
                address.getStreet(),
                address.getHouse(),
                address.getLatitude(),
                address.getLongitude(),
                address.getUsageCount(),
                address.getComment(),
                address.getUniqueKey(),
                address.getName(), address.getId());
        return item;
    }

    private static HistoryAddress saveOrIncrementRecent(final HistoryAddress original,
                                                        final HistoryAddress result) throws Exception {
        // When a row shares the unique key, its usage count plus one, its id and its name are
        // copied onto original before the full update; for example, a stored count of 3 becomes 4.
        HistoryAddress foundAddress = findAddressByKey(original);
        if (foundAddress != null) {
            original.setUsageCount(foundAddress.getUsageCount() + 1);
            original.setId(foundAddress.getId());
            original.setName(foundAddress.getName());
        } else {
            // A new address trims history first so the insert stays within RECENT_HISTORY_LIMIT,
            // and this branch returns right after the insert, skipping the update below.
            trimRecentAddresses();
            DatabaseProvider.getInstance().getDatabase().historyAddressDao().insert(original);
            return result;
        }

        DatabaseProvider.getInstance().getDatabase().historyAddressDao().updateAddress(original.getTitle(),
                original.getCity(),
                original.getStreet(),
                original.getHouse(),
                original.getLatitude(),
                original.getLongitude(),
                original.getUsageCount(),
                original.getComment(),
                original.getUniqueKey(),
                original.getName(), original.getId());
        return result;
    }

    private static HistoryAddress insertFavoriteAddress(final HistoryAddress original,
                                                        final HistoryAddress result) throws Exception {
        List<HistoryAddress> favData = loadFavoriteAddresses();
        // This is checked before the name and key checks, so at 20 favorites even promoting an
        // existing history row fails.
        if (favData.size() >= SAVED_HISTORY_LIMIT) {
            throw new IOException("Favorites list limit reached");
        }

        for (HistoryAddress histItem : favData) {
            if (histItem == null) continue;
            if (histItem.getName() == null) continue;

            // Names are compared ignoring case, so "Home" and "home" clash.
            if (histItem.getName().equalsIgnoreCase(original.getName())) {
                throw new IOException("Item with the same name exists");
            }
        }

        HistoryAddress foundAddress = findAddressByKey(original);
        // A history row with the same key but no name is promoted in place. It takes the new name
        // from result, which is the same object as original, and keeps its id and usage count. The
        // stored row is returned instead of result.
        if (foundAddress != null) {
            // Адреса вже є в колекції
            if (!TextUtils.isEmpty(foundAddress.getName())) {
                // Адреса вже збережена в обраних
                throw new IOException("Item with the same name exists");
            }

            foundAddress.setName(result.getName());
            DatabaseProvider.getInstance().getDatabase().historyAddressDao().updateAddress(foundAddress.getTitle(),
                    foundAddress.getCity(),
                    foundAddress.getStreet(),
                    foundAddress.getHouse(),
                    foundAddress.getLatitude(),
                    foundAddress.getLongitude(),
                    foundAddress.getUsageCount(),
                    foundAddress.getComment(),
                    foundAddress.getUniqueKey(),
                    foundAddress.getName(), foundAddress.getId());
            return foundAddress;
        }

        // No row shares the key, so the address goes in as a new row, and no trimming happens on
        // this path.
        DatabaseProvider.getInstance().getDatabase().historyAddressDao().insert(result);
        return result;
    }

    private static HistoryAddress insertRecentAddress(final HistoryAddress original,
                                                      final HistoryAddress result) throws Exception {
        // Both branches end in the single insertAll below, whereas saveOrIncrementRecent updates
        // known rows; only a new key triggers trimming.
        HistoryAddress foundAddress = findAddressByKey(original);
        if (foundAddress != null) {
            original.setUsageCount(foundAddress.getUsageCount() + 1);
            // insertAll replaces the row with the same key, so the stored id, favorite name and
            // sort key are carried over; otherwise ordering to a favorite would turn it back into
            // a plain history row with a new id.
            original.setId(foundAddress.getId());
            original.setName(foundAddress.getName());
            original.setSortKey(foundAddress.getSortKey());
        } else {
            trimRecentAddresses();
        }

        DatabaseProvider.getInstance().getDatabase().historyAddressDao().insertAll(new HistoryAddress[]{result});
        return result;
    }

    /**
     * Пошук адреси в БД
     *
     * @param addrItem Об'єкт для пошуку
     * @return Об'єкт з БД
     */
    private static HistoryAddress findAddressByKey(HistoryAddress addrItem) {
        // addrItem must not be null; a null result means no row has this key, and every caller
        // treats that as a new address.
        return DatabaseProvider.getInstance().getDatabase().historyAddressDao().findByKey(addrItem.getUniqueKey());
    }

    /**
     * Видаляє старі адреси з БД
     */
    private static void trimRecentAddresses() {
        List<HistoryAddress> historyData = loadRecentAddresses();
        // With 30 recent rows, index 29 is deleted, leaving 29 so the following insert brings the
        // count back to 30; with 32 rows, indexes 29 to 31 go. Deleted rows are those at the end
        // of the RecentAddressComparator order, and below 30 rows nothing is removed.
        if (historyData.size() >= RECENT_HISTORY_LIMIT) {
            for (int i = 0; i < historyData.size(); i++) {
                if (i >= RECENT_HISTORY_LIMIT - 1) {
                    HistoryAddress oldAddress = historyData.get(i);
                    DatabaseProvider.getInstance().getDatabase().historyAddressDao().delete(oldAddress);
                }
            }
        }
    }
}
