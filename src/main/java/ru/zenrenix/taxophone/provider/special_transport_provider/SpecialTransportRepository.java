/*
 * Keeps the app's special transport state in one lazily created instance and wraps server calls
 * from SpecialTransportApi and SpecialTransportApi2 in RxJava Single and Flowable sources. Most
 * public load methods first check authorization and client access, then read the auth token and
 * city key at call time. The fetch runs inside fromCallable or an interval, and a private mapper
 * writes the result into shared fields such as cachedOptions, bundleItems, currentBundle,
 * selectedItem and currentOrder. bundleId links the steps: a successful loadOrderDetails sets it,
 * and later bundle lookups and polls use it to find currentBundle and its orders.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider;

import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.provider.address.AddressManager;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.orderhistory.OrdersCounter;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CheckOrderResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleIdResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.VehicleSlot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleData;
import ru.zenrenix.taxophone.provider.special_transport_provider.requests.OrderBundleUtils;
import ru.zenrenix.taxophone.provider.special_transport_provider.requests.SpecialTransportApi;
import ru.zenrenix.taxophone.provider.special_transport_provider.requests.SpecialTransportApi2;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;

public class SpecialTransportRepository {
    /**
     * Written only by getInstance, on the first call.
     */
    private static SpecialTransportRepository instance;
    private boolean active;
    /**
     * Maps each bundle to its orders. It starts empty and is mostly replaced by whatever
     * OrderBundleUtils.syncBundles or applyRequirementsToBundle return, not edited here;
     * removeBundleItems is the exception.
     */
    private ConcurrentHashMap<OrderBundle, List<TransportOrder>> bundleItems;
    private TransportOrder selectedItem;
    /**
     * Zero means no bundle; clearState sets it back to zero. onItemChanged or setBundleId set it,
     * and groupByBundle, getBundleKeys and the order poll read it to pick the bundle.
     */
    private long bundleId;
    private List<BundleType> cachedOptions;
    private List<OrderBundleData> cachedEntries;
    private OrderBundle currentBundle;
    private BundleType selectedOption;
    /**
     * Last result of loadCurrentOrder. addCrewType, removeCrew and clearCrewData change its slot
     * list in place, and fetchOrderItem sends it with the create request.
     */
    private CheckOrderResult currentOrder;
    /**
     * PublishSubject keeps no history, so a subscriber only receives results published after it
     * subscribes.
     */
    private PublishSubject<CheckOrderResult> stateSubject;
    private boolean paused;
    private OrderBundleData selectedEntry;
    private TransportOrder pendingItem;
    private List<TransportOrder> selectedItems;
    /**
     * True when the user's edits left currentOrder with no slots. setCurrentOrder then also
     * empties the slots of the next loaded result.
     */
    private boolean crewsEmpty;

    /**
     * Instance API used for bundles, orders, cancel and create; options and the current order go
     * through the static SpecialTransportApi instead.
     */
    private final SpecialTransportApi2 dataSource;
    /**
     * Read only through getCurrentIndex, which supplies the count passed to loadOrderBundles.
     */
    private final OrdersCounter crewTypeSource;

    /**
     * Starts false and clearState sets it true; this class only stores the flag for callers of
     * isForceReload.
     */
    private boolean forceReload = false;
    private boolean timeEdited;
    private boolean searchStarted;

    /**
     * Creates the subject, the empty map and both data sources once; cached lists and selections
     * stay null until they are loaded or set.
     */
    private SpecialTransportRepository() {
        stateSubject = PublishSubject.create();
        bundleItems = new ConcurrentHashMap<>();
        dataSource = new SpecialTransportApi2();
        crewTypeSource = new OrdersCounter();
    }

    /**
     * Current orders count from OrdersCounter, passed as the first argument of loadOrderBundles in
     * fetchItems.
     */
    private int getCurrentIndex() {
        return crewTypeSource.getOrdersCount();
    }

    /**
     * Called by onItemChanged after a bundle is created, so the next order starts without the old
     * check result or flags; bundleId and selectedItem are kept.
     */
    private void resetSelection() {
        selectedOption = null;
        crewsEmpty = false;
        currentOrder = null;
        paused = false;
    }

    /**
     * Sends selectedItem through dataSource.sendOrder. Because sendCallRequest defers this,
     * selectedItem is read at subscription, not when sendCallRequest was called, and a thrown
     * exception reaches the Completable as onError.
     */
    private void removeSelectedItem() throws Exception {
        dataSource.sendOrder(selectedItem);
    }

    /**
     * Double-checked creation: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock prevents a second construction.
     */
    public static SpecialTransportRepository getInstance() {
        if (instance == null) {
            synchronized (SpecialTransportRepository.class) {
                if (instance == null) {
                    instance = new SpecialTransportRepository();
                }
            }
        }
        return instance;
    }

    public List<TransportOrder> getSelectedItems() {
        return selectedItems;
    }

    public OrderBundleData getSelectedEntry() {
        return selectedEntry;
    }

    public List<OrderBundleData> getCachedEntries() {
        return cachedEntries;
    }

    /**
     * Forgets the bundle and selection and sets forceReload. The requirement values inside
     * cachedOptions are reset, but the list itself is kept, so loadOptions still answers from the
     * cache.
     */
    public void clearState() {
        bundleId = 0;
        selectedItem = null;
        currentBundle = null;
        selectedOption = null;
        forceReload = true;
        OrderBundleUtils.resetRequirementValues(cachedOptions);
    }

    /**
     * Removes the current bundle's entry only while an order is selected. currentBundle must be
     * non-null then, because ConcurrentHashMap rejects a null key with NullPointerException.
     */
    public void removeBundleItems() {
        if (selectedItem != null) {
            bundleItems.remove(currentBundle);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Asks the server to connect the selected transport order's driver with the client.
     */
    public io.reactivex.Completable sendCallRequest() {
        return io.reactivex.Completable.fromAction(this::removeSelectedItem);
    }

    public PublishSubject<CheckOrderResult> getStateSubject() {
        return stateSubject;
    }

    /**
     * Numbers of zero or below fail at once without a request. The token and city key are read
     * now, the fetch runs on subscription, and updateBundleItems merges the orders under this
     * number before passing the list on unchanged.
     */
    public Single<List<TransportOrder>> loadBundleItems(long orderNumber) {
        if (orderNumber <= 0) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }
        String authToken = AuthProvider.getInstance().getAuthToken();
        String building = CityProvider.getInstance().getCityVtmKey();
        return Single.fromCallable(() -> fetchBundleItemsById(orderNumber, authToken, building)).map(items -> updateBundleItems(orderNumber, items));
    }

    /**
     * Example: with two slots and an id that findCrewType resolves, the list grows to three and
     * crewsEmpty becomes false. An unresolved id adds nothing but still recomputes the flag, and
     * without currentOrder nothing happens.
     */
    public void addCrewType(int id) {
        if (currentOrder != null) {
            List<VehicleSlot> values = currentOrder.getSlots();
            CrewType crewItem = getCrewType(id);
            if (crewItem != null) {
                values.add(new VehicleSlot(crewItem));
            }
            crewsEmpty = values.isEmpty();
        }
    }

    public void setOrderBundle(OrderBundle orderBundle) {
        this.currentBundle = orderBundle;
    }

    public void setSelectedEntry(OrderBundleData entry) {
        selectedEntry = entry;
    }

    public void setSelectedItem(TransportOrder item) {
        this.selectedItem = item;
    }

    /**
     * Removing the last slot sets crewsEmpty to true, so setCurrentOrder empties the slots of the
     * next loaded result as well.
     */
    public void removeCrew(VehicleSlot crew) {
        if (currentOrder != null) {
            List<VehicleSlot> crew_values = currentOrder.getSlots();
            if (crew != null) {
                crew_values.remove(crew);
            }
            crewsEmpty = crew_values.isEmpty();
        }
    }

    public void setSelectedOption(BundleType option) {
        selectedOption = option;
    }

    public void setTimeZone(TimeZoneInfo timeZoneInfo) {
        if (currentBundle != null) {
            currentBundle.setTimeZone(timeZoneInfo);
        }
    }

    /**
     * Turning off drops selectedOption. Turning on resets the special transport data of the
     * current Order2 even when already active; setSpecialTransportMode is the guarded entry point.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            selectedOption = null;
        } else {
            OrderProvider.getInstance().getOrderDetails().resetSpecialTransport();
        }
    }

    /**
     * The guards run in a fixed order: not authorized, then no client info, then no special
     * transport access, each failing the Single with an IOException before any request.
     */
    public Single<List<BundleType>> loadOptions() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }
        // A null or empty list counts as not cached, so an empty server answer makes the next call
        // fetch again.
        if (cachedOptions == null || cachedOptions.isEmpty()) {
            String sessionKey = AuthProvider.getInstance().getAuthToken();
            String getCityInfo = CityProvider.getInstance().getCityVtmKey();
            // The token and city key are read while building the Single, so a Single built earlier
            // keeps the values from that moment.
            return Single.fromCallable(() -> fetchOptions(sessionKey, getCityInfo)).map(this::setCachedOptions);
        } else {
            return Single.just(cachedOptions);
        }
    }

    /**
     * Unlike loadBundleItems, this leaves bundleItems and selectedItem alone and stores the list
     * in selectedItems.
     */
    public Single<List<TransportOrder>> loadItems(long orderNumber) {
        if (orderNumber <= 0) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }
        String authToken = AuthProvider.getInstance().getAuthToken();
        String building = CityProvider.getInstance().getCityVtmKey();
        return Single.fromCallable(() -> fetchBundleItems(orderNumber, authToken, building)).map(this::setSelectedItems);
    }

    public void setPendingItem(TransportOrder pendingItem) {
        this.pendingItem = pendingItem;
    }

    public void setForceReload(boolean reload) {
        forceReload = reload;
    }

    /**
     * Not cached: each subscription fetches a fresh check result, and doOnSuccess stores it,
     * possibly publishing it, before the subscriber sees it.
     */
    public Single<CheckOrderResult> loadCurrentOrder() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }
        String sessionKey = AuthProvider.getInstance().getAuthToken();
        String getCityInfo = CityProvider.getInstance().getCityVtmKey();
        return Single.fromCallable(() -> fetchCurrentOrder(sessionKey, getCityInfo)).doOnSuccess(this::setCurrentOrder);
    }

    public void setBundleId(long id) {
        this.bundleId = id;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Three stages: create the bundle on the server from the current Order2 and currentOrder,
     * resolve addresses through AddressManager, then let onItemChanged record bundleId. The Order2
     * is taken now, while currentOrder is read when the callable runs.
     */
    public Single<OrderBundleIdResponse> loadOrderDetails() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }
        String sessionKey = AuthProvider.getInstance().getAuthToken();
        Order2 newOrderItem = OrderProvider.getInstance().getOrderDetails();

        // flatMap is used because fetchDetails returns a SingleSource rather than a plain value.
        return Single.fromCallable(() -> fetchOrderItem(sessionKey, newOrderItem)).flatMap((OrderBundleIdResponse bundleItem) ->
                fetchDetails(newOrderItem, bundleItem)).map(this::onItemChanged);
    }

    /**
     * Asks the server whether the current bundle (bundleId) may be cancelled now.
     */
    public Single<Boolean> checkCanCancelBundle() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }
        String sessionKey = AuthProvider.getInstance().getAuthToken();
        String getCityInfo = CityProvider.getInstance().getCityVtmKey();
        // Passes the server's answer straight through and changes no field.
        return Single.fromCallable(() -> fetchStatus(sessionKey, getCityInfo));
    }

    /**
     * The map emitted is the one groupByBundle has just stored in bundleItems, with currentBundle
     * already matched to bundleId.
     */
    public Single<Map<OrderBundle, List<TransportOrder>>> loadBundleMap() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }
        String sessionKey = AuthProvider.getInstance().getAuthToken();
        String getCityInfo = CityProvider.getInstance().getCityVtmKey();
        return Single.fromCallable(() -> fetchRemoteItems(sessionKey, getCityInfo)).map(this::groupByBundle);
    }

    /**
     * Reloads the bundle list and answers the orders of the current bundle (empty when it is no
     * longer listed).
     */
    public Single<List<TransportOrder>> observeBundles() {
        // getCurrentBundleItems runs after groupByBundle, so it reads the currentBundle found by
        // this reload.
        return loadBundleMap().map(bundles -> getCurrentBundleItems());
    }

    /**
     * Cancels the bundle on the server, then answers its orders that are still running; an empty
     * list means everything is cancelled.
     */
    public Single<List<TransportOrder>> cancelBundle(long id) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }
        String sessionKey = AuthProvider.getInstance().getAuthToken();
        String getCityInfo = CityProvider.getInstance().getCityVtmKey();
        // Example: if three orders come back after the cancel and one is finished, filterRunning
        // emits the other two.
        return Single.fromCallable(() -> cancelAndReload(id, sessionKey, getCityInfo)).map(this::filterRunning);
    }

    // Polls the bundle list every 10 seconds.
    public Flowable<List<OrderBundle>> loadBundleList() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Flowable.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        if (clientInfo == null) {
            return Flowable.error(new IOException("access restricted"));
        }
        if (!clientInfo.hasSpecialTransportAccess()) {
            return Flowable.error(new IOException("access restricted"));
        }
        String sessionKey = AuthProvider.getInstance().getAuthToken();
        String getCityInfo = CityProvider.getInstance().getCityVtmKey();
        // interval ticks at once and then every 10000 ms on RxJava's computation scheduler, so
        // fetches and field writes happen off the caller's thread; a failed fetch ends the
        // Flowable with an error.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map((timer) ->
                fetchBundles(sessionKey, getCityInfo, timer)
        ).map(this::getBundleKeys);
    }

    // Polls the orders of the current bundle every 10 seconds.
    public Flowable<List<TransportOrder>> observeBundleItems() {
        // Unlike loadBundleList, no authorization or access check runs here; the token and city
        // key are read once when this is called.
        String sessionKey = AuthProvider.getInstance().getAuthToken();
        String getCityInfo = CityProvider.getInstance().getCityVtmKey();

        // fetchItemsForBundle reads bundleId on every tick, so changing bundleId switches the
        // polled bundle without resubscribing.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map(timer ->
                fetchItemsForBundle(sessionKey, getCityInfo, timer)
        ).map(this::updateItems);
    }

    /**
     * Guards come first and the token is read before the cache check; a null or empty
     * cachedEntries triggers a fetch.
     */
    public Single<List<OrderBundleData>> loadCachedEntries() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }
        String sessionKey = AuthProvider.getInstance().getAuthToken();
        String getCityInfo = CityProvider.getInstance().getCityVtmKey();
        if (cachedEntries == null || cachedEntries.isEmpty()) {
            return Single.fromCallable(() -> fetchItems(sessionKey, getCityInfo)).map(this::setCachedEntries);
        } else {
            return Single.just(cachedEntries);
        }
    }

    /**
     * Drops the check result when another work type is chosen. crewsEmpty is cleared together with
     * the order, so a later load does not wipe the new order's slots. The selected work type is
     * kept.
     */
    public void resetWorkTypeState() {
        currentOrder = null;
        crewsEmpty = false;
    }

    public CheckOrderResult getCurrentOrderInfo() {
        return currentOrder;
    }

    /**
     * Marks whether the user has edited the work times of the selected work type.
     */
    public void setTimeEdited(boolean timeEdited) {
        this.timeEdited = timeEdited;
    }

    /**
     * Marks that the user started a search for available special transport.
     */
    public void setSearchStarted(boolean searchStarted) {
        this.searchStarted = searchStarted;
    }

    public BundleType getSelectedOption() {
        return selectedOption;
    }

    /**
     * True only when client info exists, has special transport access and CrewTypesProvider knows
     * at least one special transport id.
     */
    public boolean isSpecialTransportAvailable() {
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();

        if (clientInfo == null) {
            return false;
        }

        return clientInfo.hasSpecialTransportAccess() && !CrewTypesProvider.getInstance().getSpecialTransportIds().isEmpty();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Switches the mode through setActive, but only on a change, so confirming the current mode
     * does not reset the order's special transport data.
     */
    public void setSpecialTransportMode(boolean mode) {
        if (mode != active) {
            setActive(mode);
        }
    }

    /**
     * Clears the start and end dates of every non-null slot but keeps the slots, so crewsEmpty is
     * unaffected.
     */
    public void clearCrewData() {
        if (currentOrder != null) {
            for (VehicleSlot crew : currentOrder.getSlots()) {
                if (crew != null) {
                    crew.startDate = null;
                    crew.endDate = null;
                }
            }
        }
    }

    public TimeZoneInfo getBundleInfo() {
        if (currentBundle != null) {
            return currentBundle.getTimeZone();
        }
        return null;
    }

    public OrderBundle getOrderBundle() {
        return currentBundle;
    }

    public ConcurrentHashMap<OrderBundle, List<TransportOrder>> getBundleItems() {
        return bundleItems;
    }

    /**
     * The null check guards against a map replaced by a null result from OrderBundleUtils.
     */
    public int getBundleCount() {
        int count = 0;
        if (bundleItems != null) {
            count = bundleItems.size();
        }
        return count;
    }

    public long getBundleId() {
        return bundleId;
    }

    public TransportOrder getSelectedItem() {
        return selectedItem;
    }

    /**
     * Returns the map's own list when one is stored, otherwise a new empty list. Checking
     * currentBundle first is required, because ConcurrentHashMap.get throws on a null key.
     */
    public List<TransportOrder> getCurrentBundleItems() {
        List<TransportOrder> bundleOrderItems;

        if (bundleItems.isEmpty()) {
            return new ArrayList<>();
        }

        if (currentBundle == null) {
            return new ArrayList<>();
        }

        bundleOrderItems = bundleItems.get(currentBundle);
        if (bundleOrderItems == null) {
            bundleOrderItems = new ArrayList<>();
        }

        return bundleOrderItems;
    }

    public List<BundleType> getCachedOptions() {
        return cachedOptions;
    }

    public boolean isForceReload() {
        return forceReload;
    }

    /**
     * Clears only entry and item state; cachedOptions, bundleItems and currentOrder survive.
     */
    public void clearCaches() {
        cachedEntries = null;
        pendingItem = null;
        selectedEntry = null;
        selectedItems = null;
    }

    public TransportOrder getPendingItem() {
        return pendingItem;
    }

    private static List fetchOptions(String key, String city) throws Exception {
        return SpecialTransportApi.fetchBundleTypes(key, city);
    }

    /**
     * Stores the list and returns it so the map step emits the same list.
     */
    private List setCachedOptions(final List<BundleType> list) throws Exception {
        this.cachedOptions = list;
        return list;
    }

    private List setCachedEntries(final List<OrderBundleData> list) throws Exception {
        this.cachedEntries = list;
        return this.cachedEntries;
    }

    private List setSelectedItems(final List<TransportOrder> list) throws Exception {
        this.selectedItems = list;
        return this.selectedItems;
    }

    private static CheckOrderResult fetchCurrentOrder(String key, String city) throws Exception {
        return SpecialTransportApi.createOrderBundle(key, city);
    }

    private CrewType getCrewType(int id) {
        return OrderBundleUtils.findCrewType(id);
    }

    private void setCurrentOrder(final CheckOrderResult item) throws Exception {
        // Only results that pass isAllowed, i.e. whose start time or duration differ from what was
        // requested, are published to stateSubject (the "parameters changed" notice), but
        // currentOrder is stored either way.
        if (isAllowed(item)) {
            stateSubject.onNext(item);
        }
        currentOrder = item;
        // Keep the slot list empty if the user removed all crews before the reload.
        if (crewsEmpty) {
            currentOrder.getSlots().clear();
        }
    }

    /**
     * Compares the result with the current Order2 from OrderProvider and the selected work type.
     */
    private boolean isAllowed(CheckOrderResult result) {
        return OrderBundleUtils.isCheckResultOutdated(result, OrderProvider.getInstance().getOrderDetails(), selectedOption);
    }

    private OrderBundleIdResponse fetchOrderItem(String sessionKey, Order2 data) throws Exception {
        return dataSource.createOrderBundle(sessionKey, data, currentOrder);
    }

    private static SingleSource<OrderBundleIdResponse> fetchDetails(Order2 data, OrderBundleIdResponse item) throws Exception {
        return AddressManager.getInstance().resolveSpecialTransports(data.getAddresses(), item);
    }

    /**
     * Example: success with id 42 sets bundleId to 42 and clears the selection. A failure or an id
     * of zero leaves all state untouched, and the response passes on either way.
     */
    private OrderBundleIdResponse onItemChanged(OrderBundleIdResponse newOrder) throws Exception {
        if (newOrder.isSuccess() && newOrder.getOrderBundleId() > 0) {
            bundleId = newOrder.getOrderBundleId();
            selectedOption = null;
            resetSelection();
        }

        return newOrder;
    }

    private Boolean fetchStatus(String sessionKey, String city) throws Exception {
        return dataSource.isAvailable(sessionKey, city);
    }

    /**
     * Merges the fetched bundles into bundleItems, then finds currentBundle again by bundleId so
     * it points at an object from the updated map.
     */
    private Map groupByBundle(final List list) throws Exception {
        this.bundleItems = OrderBundleUtils.syncBundles(list, bundleItems);
        this.currentBundle = OrderBundleUtils.findBundleById(bundleId, bundleItems);
        return bundleItems;
    }

    /**
     * Same merge as groupByBundle, but emits a copy of the keys, so a later replacement of the map
     * does not change the list already emitted.
     */
    private List getBundleKeys(final List list) throws Exception {
        bundleItems = OrderBundleUtils.syncBundles(list, bundleItems);
        currentBundle = OrderBundleUtils.findBundleById(bundleId, bundleItems);
        return new ArrayList<>(bundleItems.keySet());
    }

    /**
     * The tick value is ignored; every tick repeats the same request.
     */
    private List fetchBundles(String sessionKey, String city, Long timer) throws Exception {
        return dataSource.loadBundles(sessionKey, city);
    }

    private List fetchItemsForBundle(String sessionKey, String city, Long timer) throws Exception {
        return dataSource.loadOrders(bundleId, sessionKey, city);
    }

    /**
     * Keys the merge by the bundleId field and looks up selectedItem again within currentBundle's
     * orders.
     */
    private List updateItems(final List<TransportOrder> list) throws Exception {
        this.bundleItems = OrderBundleUtils.applyRequirementsToBundle(list, bundleItems, bundleId);
        this.selectedItem = OrderBundleUtils.findOrderItem(bundleItems, currentBundle, selectedItem);
        return list;
    }

    private List fetchBundleItems(long orderNumber, String sessionKey, String city) throws Exception {
        return dataSource.loadOrders(orderNumber, sessionKey, city);
    }

    /**
     * Merges under the given number rather than bundleId, so loading another bundle's orders does
     * not require changing bundleId.
     */
    private List updateBundleItems(long orderNumber, final List<TransportOrder> newItems) throws Exception {
        this.bundleItems = OrderBundleUtils.applyRequirementsToBundle(newItems, bundleItems, orderNumber);
        this.selectedItem = OrderBundleUtils.findOrderItem(bundleItems, currentBundle, selectedItem);
        return newItems;
    }

    private List fetchBundleItemsById(long orderNumber, String sessionKey, String city) throws Exception {
        return dataSource.loadOrders(orderNumber, sessionKey, city);
    }

    private List fetchItems(String sessionKey, String city) throws Exception {
        return dataSource.loadOrderBundles(getCurrentIndex(), sessionKey, city);
    }

    private List fetchRemoteItems(String sessionKey, String city) throws Exception {
        return dataSource.loadBundles(sessionKey, city);
    }

    /**
     * The cancel runs before the reload so the orders reflect it; if the cancel throws, nothing is
     * reloaded and bundleItems stays as it was.
     */
    private List<TransportOrder> cancelAndReload(long id, String sessionKey, String city) throws Exception {
        dataSource.cancelBundle(id, sessionKey, city);
        return updateBundleItems(id, dataSource.loadOrders(id, sessionKey, city));
    }

    /**
     * A null list gives an empty result, and null entries are skipped rather than counted as
     * running.
     */
    private List<TransportOrder> filterRunning(final List<TransportOrder> list) throws Exception {
        List<TransportOrder> running = new ArrayList<>();
        if (list == null) {
            return running;
        }
        for (TransportOrder order : list) {
            if (order != null && !order.isFinished()) {
                running.add(order);
            }
        }
        return running;
    }
}
