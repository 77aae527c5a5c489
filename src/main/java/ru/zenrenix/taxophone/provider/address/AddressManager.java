/*
 * Gives the app one shared entry point for stored addresses and for the current address-selection
 * state. Reads and writes are forwarded to AddressStorage. Reads are wrapped in Single so the
 * database query runs only on subscription, and recent or favorite lists pass through
 * filterValidAddresses before they reach the caller. The resolve methods save each usable address
 * of a newly created order and then emit the given response unchanged. The listener, view and
 * current-order fields are plain holders that callers set and read, and the shortcut methods
 * forward to ShortcutAddressPrefs.
 */
package ru.zenrenix.taxophone.provider.address;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.address.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.address.storage.AddressStorage;
import ru.zenrenix.taxophone.provider.address.storage.ShortcutAddressPrefs;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.response.OrderCreateResponse;
import ru.zenrenix.taxophone.provider.search.AddressFilter;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleIdResponse;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.types.AddressListener;
import ru.zenrenix.taxophone.view.view.types.AddressSelectionType;

public class AddressManager {

    /**
     * Created lazily by getInstance, and every later call returns this same object, so the holder
     * fields below are shared by all callers.
     */
    private static AddressManager instance = null;

    private AddressSelectionType addressView = null;
    private AddressListener addressListener;
    private MainActivity.ScreenMode activityListener;
    /**
     * Address of the order being built; setCurrentOrder carries its entrance over when it is
     * replaced.
     */
    private AddressBeforeCreating currentOrder;

    public static AddressManager getInstance() {
        if (instance == null) {
            synchronized (AddressManager.class) {
                // Checked again inside the lock so that two threads which both saw null still
                // create only one instance.
                if (instance == null) {
                    instance = new AddressManager();
                }
            }
        }

        return instance;
    }

    public Completable saveAddress(final HistoryAddress historyAddrItem) {
        return AddressStorage.saveAddress(historyAddrItem);
    }

    public Completable saveAddressWithId(final HistoryAddress historyAddrItem, final Integer id) {
        return AddressStorage.saveAddressWithId(historyAddrItem, id);
    }
    public Single<HistoryAddress> loadAddressById(final long id) {
        // No scheduler is set here, so the query runs on the subscribing thread; an id of zero or
        // less makes loadAddressById throw IOException, which reaches the subscriber as an error.
        return Single.fromCallable(() -> AddressStorage.loadAddressById(id));
    }

    public Single<List<HistoryAddress>> loadRecentAddressList() {
        return Single.fromCallable((Callable<List<HistoryAddress>>) AddressStorage::loadRecentAddresses);
    }

    public Single<List<HistoryAddress>> loadFavoriteAddressList() {
        return Single.fromCallable((Callable<List<HistoryAddress>>) AddressStorage::loadFavoriteAddresses);
    }

    public int getFavoritesLimit() {
        return AddressStorage.getFavoritesLimit();
    }

    /**
     * Builds a new list in input order; an item is kept only when its title is non-empty and both
     * AddressFilter checks pass, the first with the max-distance check on and the second with it
     * off.
     */
    private ArrayList<HistoryAddress> filterValidAddresses(final List<HistoryAddress> addresses) {
        ArrayList<HistoryAddress> filteredAddresses = new ArrayList<>();
        for (HistoryAddress item : addresses) {
            if (TextUtils.isEmpty(item.getTitle())) continue; // щоб не показувати порожні адреси у списку

            final boolean needCheckMaxDistance = true;

            if (AddressFilter.isAddressAllowed(item, needCheckMaxDistance, false) && AddressFilter.isAddressAllowed(item, false, false)) {
                filteredAddresses.add(item);
            }
        }

        return filteredAddresses;
    }

    public Completable deleteFavorite(final HistoryAddress history) {
        return AddressStorage.deleteAddress(history);
    }

    public Single<List<HistoryAddress>> getRecentAddresses() {
        // Filtering runs in map after the storage read, so a failed read skips it and its error
        // goes straight to the subscriber.
        return loadRecentAddressList().map(this::filterValidAddresses);
    }

    public Single<List<HistoryAddress>> getFavoriteAddresses() {
        return loadFavoriteAddressList().map(this::filterValidAddresses);
    }

    public Single<OrderCreateResponse> resolveOrderModels(List<AddressBeforeCreating> addresses, OrderCreateResponse order) {
        // addresses must not be null, since size() is called on it directly.
        if (addresses.size() == 0) {
            // Orders have no addresses so return as is
            return Single.fromCallable(() -> order);
        }

        // Each kept address becomes a HistoryAddress saved through saveAddress, which counts it as
        // recent. flatMapCompletable subscribes to all saves at once, and toSingleDefault emits
        // order only after every save completes, which also happens when the filter drops every
        // item. If any save fails, the Single fails instead of emitting order.
        return Observable.just(addresses)
                .flatMapIterable(list -> list)
                .filter((Predicate<AddressBeforeCreating>) item -> {
                    if (item == null) return false;
                    // Items with a note are dropped here, while resolveSpecialTransports keeps
                    // them.
                    if (item.hasNote()) return false;

                    return !TextUtils.isEmpty(item.getAddress());
                })
                .flatMapCompletable(item -> {
                    final HistoryAddress address = new HistoryAddress(item);
                    return saveAddress(address);})
                .toSingleDefault(order);
    }

    public Single<OrderBundleIdResponse> resolveSpecialTransports(List<AddressBeforeCreating> addresses, OrderBundleIdResponse order) {
        if (addresses.size() == 0) {
            // Orders have no addresses so return as is
            return Single.fromCallable(() -> order);
        }

        return Observable.just(addresses)
                .flatMapIterable(list -> list)
                .filter((Predicate<AddressBeforeCreating>) item -> {
                    // Only null items and items with an empty address are skipped; there is no
                    // note check in this variant.
                    if (item == null) return false;
                    return !TextUtils.isEmpty(item.getAddress());
                })
                .flatMapCompletable(item -> {
                    final HistoryAddress address = new HistoryAddress(item);
                    return saveAddress(address);})
                .toSingleDefault(order);
    }

    public void setCurrentOrder(final AddressBeforeCreating order) {
        if (order == null) {
            currentOrder = null;
            return;
        }

        // Keep the entrance of the previous order
        if (currentOrder != null && !TextUtils.isEmpty(currentOrder.getEntrance())) {
            // The passed object is changed in place, so the caller's reference also sees the
            // carried entrance; an empty previous entrance leaves the new order as given.
            order.setEntrance(currentOrder.getEntrance());
        }

        currentOrder = order;
    }

    public void setActivityListener(MainActivity.ScreenMode listener) {
        activityListener = listener;
    }

    public void setAddressView(AddressSelectionType view) {
        addressView = view;
    }

    public void setAddressListener(AddressListener listener) {
        addressListener = listener;
    }

    public Completable saveFavoriteAddress(final HistoryAddress history) {
        return AddressStorage.saveFavoriteAddress(history);
    }

    public Completable saveRecentAddress(final HistoryAddress history) {
        return AddressStorage.saveRecentAddress(history);
    }

    public AddressSelectionType getAddressView() {
        return addressView;
    }

    public AddressListener getAddressListener() {
        return addressListener;
    }

    public MainActivity.ScreenMode getActivityListener() {
        return activityListener;
    }

    public AddressBeforeCreating getCurrentOrder() {
        return currentOrder;
    }

    public void removeSavedAddress(long selectedShortcutId) {
        // Stores the given id as the selected shortcut address id in ShortcutAddressPrefs and does
        // not touch the database.
        ShortcutAddressPrefs.setSelectedShortcutAddrId(selectedShortcutId);
    }

    public void clearCache() {
        ShortcutAddressPrefs.clearSelectedShortcutAddrId();
    }

    public long getCacheTimeout() {
        // Returns the selected shortcut address id from ShortcutAddressPrefs, as set by
        // removeSavedAddress and cleared by clearCache.
        return ShortcutAddressPrefs.getSelectedShortcutAddrId();
    }
}
