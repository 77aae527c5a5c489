/*
 * Singleton that drives the client's taxi order flow. It keeps three kinds of state: a draft order
 * (Order2) assembled before creation, the created orders in OrderManager with one selected as
 * current, and a set of UI flags. Public reactive methods wrap blocking API, chat and tracking
 * calls in RxJava Single, Flowable or Completable. Token, city key and request payloads are mostly
 * captured when a stream is built, while the work runs at subscription. observeOrders polls the
 * server and turns each set of details into a fresh current order through createOrderFromDetails,
 * carrying client-side state over from the previous one. Static pending fields let init and
 * setPreliminaryAddress seed the next instance after destroy, and preliminary cost results fan out
 * through PublishSubjects.
 */
package ru.zenrenix.taxophone.provider.order_provider;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.address.AddressManager;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.cancel_reasons.models.OrderCancelReason;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.loyalty.LoyaltyProvider;
import ru.zenrenix.taxophone.provider.order_provider.json.ChatRepository;
import ru.zenrenix.taxophone.provider.order_provider.json.FinishOrderChoices;
import ru.zenrenix.taxophone.provider.order_provider.json.CrewRequest;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderApiClient;
import ru.zenrenix.taxophone.provider.order_provider.json.ContactPhoneReader;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderFilter;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderListLoader;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderRatingApi;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderStatusFetcher;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderUtils;
import ru.zenrenix.taxophone.provider.order_provider.json.PreliminaryCostCalculator;
import ru.zenrenix.taxophone.provider.order_provider.helpers.OrderDtoApplier;
import ru.zenrenix.taxophone.provider.order_provider.helpers.OrderSettings;
import ru.zenrenix.taxophone.provider.order_provider.helpers.OrderTrackingStore;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderCache;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.PreliminaryOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteStop;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.AutoPayment;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderDetails;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.response.OrderCreateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderRequest;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.util.DecimalFormatFactory;
import ru.zenrenix.taxophone.util.HasCoordinates;
import ru.zenrenix.taxophone.util.NumberUtils;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

public class OrderProvider {

    /**
     * Created lazily by getInstance. destroy() sets it back to null, so the next getInstance call
     * builds a new instance with a new draft.
     */
    private static OrderProvider ourInstance;
    /**
     * Static, so it outlives destroy(). The constructor moves it into the draft as the departure
     * and clears it, which means it seeds only the next instance.
     */
    private static AddressBeforeCreating pendingAddress;
    /**
     * Set by init() and read only by the constructor. The constructor uses it only when the list
     * is non-null and non-empty, then clears it.
     */
    private static List<AddressBeforeCreating> pendingAddresses;
    /**
     * Read by the constructor only together with a non-empty pendingAddresses list. Without such a
     * list it stays pending.
     */
    private static TimeZoneInfo pendingTimeZone;
    /**
     * Error text built by isNonStrictAddressesCheckPassed and returned by getNonStrictAddresses.
     * The check resets it on every call, so it holds only the last result.
     */
    private String departureErrors = "";
    /**
     * Error text built by isStrictAddressesCheckPassed and returned by getArrivalErrors. It is
     * reset only when the coordinates check actually runs.
     */
    private String arrivalErrors = "";
    /**
     * -1 until setPendingCrewId stores a crew id; getPreliminaryCrewId returns it unchanged.
     */
    private int pendingCrewId = -1;
    /**
     * Emits route arrays from setPreliminaryInfo. As a PublishSubject it gives a subscriber only
     * the values emitted after it subscribed, never earlier ones.
     */
    private PublishSubject<GpsLocation[]> gpsLocationsSubject = PublishSubject.create();
    /**
     * Emits preliminary cost results from setPreliminaryInfo, on the first result and then only
     * when a result differs from the stored one.
     */
    private PublishSubject<OrderPreliminaryInfo> preliminaryInfoSubject = PublishSubject.create();
    /**
     * Emits from setUpdatedOrder only when an edit starts, that is when the stored editable order
     * goes from null to non-null.
     */
    private PublishSubject<EditableOrder> editableOrderSubject = PublishSubject.create();
    /**
     * Holds the crew photo loads started by loadCrewImage so that disposeAll can stop them.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * The draft order before creation: route addresses, time, comment, crew, phone to dial and
     * request guid. restoreOrderFromCache and setOrderDetails replace it as a whole.
     */
    private Order2 orderDetails = new Order2();
    /**
     * Holds the created orders and which one is selected. getCurrentOrder and most status checks
     * read its selected order.
     */
    private OrderManager orderManager = OrderManager.getInstance();
    private OrderApiClient apiClient = new OrderApiClient();
    private ChatRepository chatRepository = new ChatRepository();
    private OrderListLoader orderListLoader = new OrderListLoader();
    private CrewRequest crewRequest = new CrewRequest();
    private boolean mapCentered;
    private boolean orderFinished;
    private boolean preorderDateChanged;
    private boolean addressInputChanged;
    private boolean updatingOrder;
    private boolean cancelRequested;
    private boolean priorOrderChecked;
    private boolean orderLocked;
    private boolean chatVisible;
    private AddressBeforeCreating selectedSourceAddress;
    private AddressBeforeCreating selectedDestinationAddress;
    private String lastTimestamp;
    private String lastOrderState;
    /**
     * Non-null while a created order is being edited. createEditableOrder builds it from the
     * current order, and clearEditableOrder or resetOrderState drop it.
     */
    private EditableOrder editableOrder;
    /**
     * Created lazily by getOrderFilter, filled by applyOrderFilter, and dropped after
     * applyDtoAndReset applies it to the draft.
     */
    private OrderFilter orderFilter;
    /**
     * Last preliminary cost result kept by setPreliminaryInfo; its route feeds
     * getPreliminaryRoutePoints and isRouteReady.
     */
    private OrderPreliminaryInfo preliminaryInfo;
    private long pendingOrderId;
    private boolean activeOrder;
    /**
     * -1 until a route index is stored through setSelectedArrivalIndex.
     */
    private int selectedArrivalIndex = -1;
    private boolean deliveryMode;
    private boolean crewSelectionMode;
    private boolean ordersListOpened;
    private boolean crewTypeChanged;
    private boolean orderTypeChanged;
    /**
     * True from the moment a getPreliminaryInfoObservable stream is subscribed until it succeeds,
     * fails or is disposed.
     */
    private boolean preliminaryCostLoading;
    private long trackDuration;
    private String promoCode;
    private Location driverLocation;
    private Location sentLocation;

    /**
     * The pending address list is applied before the single pending address, so when both exist
     * the single address replaces the departure taken from the list.
     */
    private OrderProvider() {
        if (pendingAddresses != null && !pendingAddresses.isEmpty()) {
            orderDetails.setAddresses(pendingAddresses);
            pendingAddresses = null;
            if (pendingTimeZone != null) {
                orderDetails.setTimeZone(pendingTimeZone);
                pendingTimeZone = null;
            }
        }
        if (pendingAddress != null) {
            orderDetails.setSourceAddress(pendingAddress);
            pendingAddress = null;
        }
    }

    /**
     * Keeps only the entries whose "id" matches a cached requirement. For example, entries with
     * ids 3 and 7 against cached ids 3 and 5 give an array holding only the entry with id 3.
     */
    private JsonArray filterKnownRequirements(JsonArray requirementsArray) {
        RequirementsProvider requirementsProvider = RequirementsProvider.getInstance();

        List<Requirement> allRequirements = requirementsProvider.getCachedRequirements(false);

        // A null or empty input, or no cached requirement list, returns the input array itself
        // (possibly null) without filtering.
        if (requirementsArray != null && requirementsArray.size() > 0 && allRequirements != null) {
            JsonArray filteredRequirementsArray = new JsonArray();

            for (int i = 0, requirementsArraySize = requirementsArray.size(); i < requirementsArraySize; i++) {
                JsonElement requirement = requirementsArray.get(i);
                // Null and JSON-null entries are dropped from the result, not copied.
                if (requirement == null || requirement.isJsonNull()) continue;

                // Each remaining entry must be an object with a numeric "id"; Gson throws for an
                // entry that is not an object.
                JsonObject requirementObject = requirement.getAsJsonObject();
                int requirementId = requirementObject.get("id").getAsInt();

                // Linear scan of the cached list for each entry; the break stops after the first
                // match, so each input entry is added at most once.
                for (Requirement neededRequirement : allRequirements) {
                    if (neededRequirement != null && neededRequirement.getId() == requirementId) {
                        filteredRequirementsArray.add(requirement);
                        break;
                    }
                }
            }

            return filteredRequirementsArray;
        } else {
            return requirementsArray;
        }
    }

    /**
     * A null editable order makes the calculator work from the request alone, as for a draft that
     * is not yet created.
     */
    private static OrderPreliminaryInfo calculatePreliminary(OrderRequest order) throws Exception {
        return PreliminaryCostCalculator.calculate(order, null);
    }

    private static OrderPreliminaryInfo calculatePreliminary(
            OrderRequest order,
            EditableOrder editableOrder
    ) throws Exception {
        return PreliminaryCostCalculator.calculate(order, editableOrder);
    }

    /**
     * Double-checked locking: the null test is repeated inside the class lock so that two threads
     * racing on the first call build only one instance.
     */
    public static OrderProvider getInstance() {
        if (ourInstance == null) {
            synchronized (OrderProvider.class) {
                if (ourInstance == null) {
                    ourInstance = new OrderProvider();
                }
            }
        }
        return ourInstance;
    }

    /**
     * Builds the full number from the auth prefix and the normalized input, formats it, and stores
     * it as the draft's phone to dial. Empty or null input changes nothing.
     */
    private void storeOrderKey(String phoneNumber) throws Exception {

        if (!TextUtils.isEmpty(phoneNumber)) {

            AuthProvider auth = AuthProvider.getInstance();
            String fullPhoneNumber = auth.getPhonePrefix() + auth.normalizePhone(phoneNumber);

            if (orderDetails != null) {
                orderDetails.setPhoneToDial(auth.formatPhone(fullPhoneNumber));
            }
        }
    }

    private void applyPromoCodeToCurrent() throws Exception {
        apiClient.notifyDriver(orderManager.getSelectedOrder());
    }

    private static void sendRating(int rank, String answer) throws Exception {

        OrderRatingApi.sendRating(rank, answer);
    }

    /**
     * After a successful creation, asks the client manager to ensure a client connection when the
     * referral is available, active and not yet completed. The response is passed on unchanged
     * either way.
     */
    private static OrderCreateResponse checkCrewConnection(OrderCreateResponse response) throws Exception {

        if (response.isSuccess() &&
                LoyaltyProvider.getInstance().isReferralAvailable() &&
                LoyaltyProvider.getInstance().isReferralActive() &&
                !LoyaltyProvider.getInstance().isReferralCompleted()) {
            ClientTypeManager.getInstance().ensureClientConnection();
        }

        return response;

    }

    /**
     * Only prior (pre-)orders get a time zone looked up from their location; other orders are
     * returned untouched.
     */
    private Order applyTimeZone(Order order) {
        if (order.isPrior()) {
            order.setTimeZone(
                    TimeZoneProvider.getInstance().getTimeZoneInfo(order)
            );
        }
        return order;
    }

    private OrderPreliminaryInfo loadPreliminaryInfo(String token, String cityCode) throws Exception {
        return apiClient.calculatePreliminaryCost(token, cityCode);
    }

    /**
     * Copies a received route onto the current order as its markers and then clears the order's
     * route-update flag, so isRouteRecalculationNeeded stops asking for a new route.
     */
    private OrderPreliminaryInfo onPreliminaryLoaded(OrderPreliminaryInfo info) throws Exception {

        if (info != null) {
            setRoutePoints(info.getRoute());
        }

        setNeedsRefresh(false);

        return info;
    }

    private List<GpsLocation> getOrderRoute(long orderId) throws Exception {
        return apiClient.getOrderRoute(orderId);
    }

    /**
     * Stashes the draft addresses (see getState) in a static so that an instance created after
     * destroy() starts with them.
     */
    public static void init(List<AddressBeforeCreating> addresses) {
        pendingAddresses = addresses;
    }

    /**
     * The draft addresses, or null without a draft.
     */
    public List<AddressBeforeCreating> getState() {
        return orderDetails != null ? orderDetails.getAddresses() : null;
    }

    /**
     * Called for each polled current order. Analytics and a client refresh fire only when the
     * status text differs from the one seen last.
     */
    private void onOrderStatusChanged(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder) throws Exception {

        if (currentOrder != null) {
            String newState = currentOrder.getState();

            // For example, "new" followed by "new" fires nothing, while "new" followed by a
            // different status fires once.
            if (newState != null && !newState.equals(lastOrderState)) {
                AnalyticsProvider.getInstance().trackStatusChanged();

                ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
                // When the order belongs to a client other than the current one, the client info
                // is refreshed so that the client list can include its owner.
                if (clientInfo != null && currentOrder.getClientId() != clientInfo.getId()) {
                    ClientTypeManager.getInstance().refreshClientInfo();
                }
            }
            // Stored even when null, so after a null status the next non-null status counts as a
            // change.
            lastOrderState = newState;

            Logger.getInstance().logDebug(OrderProvider.class, "Получены данные по статусу заказа: " + newState);
        }
    }

    public static void setPreliminaryAddress(AddressBeforeCreating address) {
        pendingAddress = address;
    }

    public Crew getSelectedCrew() {
        Order2 order = orderDetails;
        if (order != null) {
            return order.getCrew();
        }
        return null;
    }

    public boolean isCrewSelected() {
        return orderDetails != null && orderDetails.getCrew() != null;
    }

    private void mergeTracks(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order previousOrder, ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) {
        OrderUtils.mergeTrackPoints(previousOrder, order);
    }

    /**
     * Runs only for orders whose auto payment has a non-empty hold status. It copies order fields
     * into the shared filter, which applyDtoAndReset later applies to the draft.
     */
    private void applyOrderFilter(Order order) {

        if (order != null) {
            AutoPayment autoPayment = order.getAutoPayment();

            if (autoPayment != null && !TextUtils.isEmpty(autoPayment.getHoldStatus())) {

                OrderFilter filter = getOrderFilter();
                filter.setOptions(order.getAddresses());
                filter.setStops(order.getAttributeValues());
                filter.setPriority(order.getCrewGroup());
                filter.setStatus(order.getComment());
                filter.setKind(order.getPhoneToDial());
                filter.setTitle(order.getFlightNumber());

                // The order id as text serves both for looking up auto payment info and for
                // storage in the filter, together with the order's key.
                String autopaymentOrderId = String.valueOf(order.getOrderId());
                String autopaymentOrderVtmKey = order.getVtmKey();

                filter.setAddress(PaymentProvider.getInstance().getAutoPaymentInfo(autopaymentOrderId, autopaymentOrderVtmKey));
                filter.setComment(autopaymentOrderId);
                filter.setPhone(autopaymentOrderVtmKey);
            }
        }
    }

    public boolean isCalcOrderCostEnabled() {
        return OrderSettings.isCalcOrderCostEnabled();
    }

    public boolean hasRequirements() {
        return apiClient.needsRequirements();
    }

    private boolean isOrderInStatusNeeded() {
        return apiClient.isOrderInStatus();
    }

    public boolean isPreliminaryCostAvailable() {
        return apiClient.canCalculateCost();
    }

    public boolean isDestinationEnabled() {
        return OrderSettings.isDestinationEnabled();
    }

    public boolean isStopsEnabled() {
        return OrderSettings.isStopsEnabled();
    }

    /**
     * Server time now minus 60 seconds. For example, a server time of 12:00:30 gives 11:59:30,
     * which getLastTimestamp uses when no timestamp is stored.
     */
    private Date getMinPreOrderDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeZoneProvider.getInstance().toServerTime(new Date()));
        calendar.add(Calendar.SECOND, -60);
        return calendar.getTime();
    }

    public boolean isFullMode() {
        return OrderSettings.isAppModeDefault();
    }

    public boolean isFastModeOrder() {
        return OrderSettings.isAppModeAlternate();
    }

    public boolean isExtraOptionsAvailable() {
        return OrderSettings.isPrevDisplayEnabled();
    }

    public boolean isSpecificCrewMode() {
        return OrderSettings.isChooseCrewOnMainScreen();
    }

    public int getPreOrderMaxDays() {
        return OrderSettings.getPriorOrderDaysBeforeLimit();
    }

    public boolean isPreOrderTimeAvailable() {
        return OrderSettings.isPriorOrdersEnabled();
    }

    private long getOrderId() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();
        return currentOrder != null ? currentOrder.getId() : 0;
    }

    public boolean isCommentEnabled() {
        return OrderSettings.isOrderCommentEnabled();
    }

    public boolean isOrderFriendDisabled() {
        return OrderSettings.isOrderFriendDisabled();
    }

    public boolean isEntranceVisible() {
        return OrderSettings.hasEntranceField();
    }

    public boolean isEntranceRequired() {
        return OrderSettings.isEntranceFieldMode();
    }

    private void connectCurrentWithDriver() throws Exception {
        apiClient.connectWithDriver(orderManager.getSelectedOrder());
    }

    private Boolean updateOrder(JsonObject data) throws Exception {
        return apiClient.updateOrder(data);
    }

    private void setOrderCrew(Boolean success) throws Exception {
        if (orderManager.getSelectedOrder() != null && success) {
            orderManager.getSelectedOrder().setDriver(orderDetails.getCrew());
        }
    }

    private Boolean setCrewRequest() throws Exception {
        return crewRequest.setCrew();
    }

    public boolean isEntranceEmpty() {
        return orderDetails.getSourceAddress() == null || TextUtils.isEmpty(orderDetails.getSourceAddress().getEntrance());
    }

    /**
     * Splits the current order's estimate in seconds. 3900 s gives 1 hour and 65 − 60 = 5 minutes,
     * formatted with hours; 2700 s gives 0 hours, so only 45 minutes is shown. Without a current
     * order it shows 0 minutes.
     */
    public String getTripDuration() {
        long totalSeconds = orderManager.getSelectedOrder() != null ? orderManager.getSelectedOrder().getEstimateTime() : 0;
        long hours = TimeUnit.SECONDS.toHours(totalSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(totalSeconds) - (TimeUnit.SECONDS.toHours(totalSeconds) * 60);

        if (hours == 0) {
            return TaxophoneApplication.getAppContext().getString(R.string.time_minutes_abbr, minutes);
        } else {
            return TaxophoneApplication.getAppContext().getString(R.string.time_hours_minutes_abbr, hours, minutes);
        }
    }

    public String getFormattedDistance() {
        // Estimated distance of the current order, or 0 without one, passed through the shared
        // decimal formatter.
        double distance = orderManager.getSelectedOrder() != null ? orderManager.getSelectedOrder().getEstimateDistance() : 0;
        return DecimalFormatFactory.formatValue(DecimalFormatFactory.createFormatter(distance));
    }

    private static void logException(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private static void doNothing() throws Exception {
    }

    /**
     * On success with an id, the new order becomes current and is queued for the completion
     * screen. Referral, payment selection and analytics are then updated. A failed response passes
     * through untouched.
     */
    private OrderCreateResponse onOrderCreated(OrderCreateResponse response) throws Exception {
        if (response.isSuccess() && response.getOrderId() != null) {
            orderManager.selectOrder(response.getOrderId().longValue());
            OrderTrackingStore.addCompletionOrderId(response.getOrderId().longValue());
            LoyaltyProvider.getInstance().refreshReferral();
            PaymentProvider.getInstance().resetPaymentSelection();
            AnalyticsProvider.getInstance().trackOrderCreated();
            AnalyticsProvider.getInstance().trackOrderPayment();
            AnalyticsProvider.getInstance().trackOrderTariff();
            AnalyticsProvider.getInstance().trackOrderRoute();

            // The picked crew is cleared after creation unless the crew provider is set to keep
            // the selection.
            boolean clearInput = !CrewProvider.getInstance().isCrewSelectionKept();
            if (clearInput) {
                CrewProvider.getInstance().clearSelectedCrew();
            }
        }
        return response;
    }

    /**
     * With a current order, exactly one of isPreCalculation and isFixedPrice is true; without one,
     * both are false.
     */
    public boolean isPreCalculation() {
        return orderManager.getSelectedOrder() != null && !orderManager.getSelectedOrder().isFixedPrice();
    }

    public boolean isFixedPrice() {
        return orderManager.getSelectedOrder() != null && orderManager.getSelectedOrder().isFixedPrice();
    }

    public boolean hasCurrentOrder() {
        return orderManager.getSelectedOrder() != null;
    }

    /**
     * The order is no longer tracked in the order lists. A non-numeric id throws
     * NumberFormatException.
     */
    public void markViewed(String orderId) {
        OrderTrackingStore.addUntrackedOrderId(Long.parseLong(orderId));
    }

    /**
     * Takes the current order off the list of orders waiting for the completion screen; does
     * nothing without a current order.
     */
    public void removeCompletionCurrentOrder() {
        if (orderManager.getSelectedOrder() == null) {
            return;
        }
        OrderTrackingStore.removeCompletionOrderId(orderManager.getSelectedOrder().getId());
    }

    /**
     * Validates the draft's departure and destination against the address settings, without the
     * strict coordinates rule. It also rewrites departureErrors with the names of the failing
     * addresses.
     */
    public boolean isNonStrictAddressesCheckPassed() {
        boolean emptyAddressAllowed = isArrivalClearingAllowed();
        boolean manualAddressAllowed = isManualAddressAllowed();
        boolean arrivalWithoutCoordinatesAllowed = isUnrecognizedArrivalAllowed();
        AddressBeforeCreating source = orderDetails.getSourceAddress();
        boolean destinationRequiredForPayment = PaymentProvider.getInstance().isDestinationRequiredForPayment();

        // Departure passes in any of these cases: it is missing or has empty text while empty
        // addresses are allowed; it has text but no coordinates while manual addresses are
        // allowed; or it has coordinates.
        boolean departureValid = emptyAddressAllowed && source == null
                || emptyAddressAllowed && TextUtils.isEmpty(source.getAddress())
                || manualAddressAllowed && source != null && !source.hasCoordinates() && !TextUtils.isEmpty(source.getAddress())
                || source != null && source.hasCoordinates();

        AddressBeforeCreating destination = orderDetails.getDestinationAddress();
        boolean arrivalValid;
        // When a destination is required and neither empty nor manual addresses are allowed,
        // arrival fails if the destination is missing or lacks coordinates. When a destination is
        // not required, it fails only for a destination without coordinates while unrecognized
        // arrivals are disallowed.
        if (isArrivalRequired()
                ? (!emptyAddressAllowed || destination != null)
                && (!emptyAddressAllowed || !TextUtils.isEmpty(destination.getAddress()))
                && (!manualAddressAllowed || destination == null || destination.hasCoordinates() || TextUtils.isEmpty(destination.getAddress()))
                && (destination == null || !destination.hasCoordinates())
                : !arrivalWithoutCoordinatesAllowed && destination != null && !destination.hasCoordinates()) {
            arrivalValid = false;
        } else {
            arrivalValid = true;
        }

        // Reset before appending, so errors from an earlier call never carry over.
        departureErrors = "";

        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        boolean hourlyCrewType = crewType != null && crewType.isHourly();

        // an hourly tariff needs no destination
        if (hourlyCrewType) {
            arrivalValid = true;
        }
        // A payment method that needs a destination overrides the settings: a missing, unlocated
        // or empty destination fails, except for an hourly tariff.
        if ((destination == null || !destination.hasCoordinates() || TextUtils.isEmpty(destination.getAddress()))
                && destinationRequiredForPayment && !hourlyCrewType) {
            arrivalValid = false;
        }

        // Both failures append in order, departure text first; for example, both invalid gives the
        // departure string followed by the arrival string.
        if (!departureValid) {
            departureErrors = departureErrors + TaxophoneApplication.getAppContext().getString(R.string.departure_address);
        }
        if (!arrivalValid) {
            departureErrors = departureErrors + TaxophoneApplication.getAppContext().getString(R.string.arrival_address);
        }
        return departureValid && arrivalValid;
    }

    public boolean isStrictAddressesCheckPassed() {
        // With the coordinates check off, this returns true at once and leaves arrivalErrors as
        // the previous call left it.
        if (!OrderSettings.isCoordinatesCheckEnabled()) {
            return true;
        }

        AddressBeforeCreating source = orderDetails.getSourceAddress();
        boolean departureValid = source != null && source.hasCoordinates();

        AddressBeforeCreating destination = orderDetails.getDestinationAddress();
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        boolean hourlyCrewType = crewType != null && crewType.isHourly();
        // Arrival fails only when a destination is required, the tariff is not hourly, and the
        // destination is missing or has no coordinates.
        boolean arrivalValid = !(isArrivalRequired() && (destination == null || !destination.hasCoordinates()) && !hourlyCrewType);

        arrivalErrors = "";
        if (!departureValid) {
            arrivalErrors = arrivalErrors + TaxophoneApplication.getAppContext().getString(R.string.departure_address);
        }
        if (!arrivalValid) {
            arrivalErrors = arrivalErrors + TaxophoneApplication.getAppContext().getString(R.string.arrival_address);
        }
        return departureValid && arrivalValid;
    }

    public boolean isArrivalRequired() {
        return OrderSettings.isDestinationRequired();
    }

    public boolean isManualAddressAllowed() {
        return OrderSettings.isUnrecognizedRequiredAddressAllowed();
    }

    public boolean isUnrecognizedArrivalAllowed() {
        return OrderSettings.isUnrecognizedOptionalAddressAllowed();
    }

    public boolean isArrivalClearingAllowed() {
        return OrderSettings.isEmptyRequiredAddressAllowed();
    }

    public String getNonStrictAddresses() {
        return departureErrors;
    }

    public String getArrivalErrors() {
        return arrivalErrors;
    }

    public AddressBeforeCreating getSelectedSourceAddress() {
        return selectedSourceAddress;
    }

    public AddressBeforeCreating getSelectedDestinationAddress() {
        return selectedDestinationAddress;
    }

    public boolean isCrewTrackingEnabled() {
        return OrderSettings.isCrewTrackingEnabled();
    }

    public int getPreliminaryCrewId() {
        return pendingCrewId;
    }

    public boolean isMapCentered() {
        return mapCentered;
    }

    public boolean isOrderFinished() {
        return orderFinished;
    }

    public boolean isRepeatOrderEnabled() {
        return OrderSettings.isRepeatOrderEnabled();
    }

    public int getMaxActiveOrdersCount() {
        return OrderSettings.getSimultaneousOrders();
    }

    public boolean isMultipleOrdersAllowed() {
        return OrderSettings.isSimultaneousOrdersEnabled();
    }

    public String getLastOrderState() {
        return lastOrderState;
    }

    public boolean isCreatingOrder() {
        return updatingOrder;
    }

    /**
     * Returns an empty string, not null, when there is no current order or no assigned driver.
     */
    public String getCrewPhone() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();
        if (currentOrder == null) {
            return "";
        }
        Crew crew = currentOrder.getDriver();
        if (crew == null) {
            return "";
        }
        return crew.getDriverPhone();
    }

    /**
     * Reads the status last seen by polling (lastOrderState), not the current order's own field,
     * so it can lag until the next poll.
     */
    public boolean isOrderCompleted() {
        return getLastOrderState() != null
                && ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getFinishedStatuses().contains(getLastOrderState());
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    /**
     * Route of the last preliminary cost result, or null when no result is stored;
     * clearPreliminaryRoutePoints empties it in place.
     */
    public GpsLocation[] getPreliminaryRoutePoints() {
        OrderPreliminaryInfo info = this.preliminaryInfo;
        if (info == null) {
            return null;
        }
        return info.getRoute();
    }

    public void clearPreliminaryRoutePoints() {
        OrderPreliminaryInfo info = this.preliminaryInfo;
        if (info != null) {
            info.setRoute(null);
        }
    }

    /**
     * The payload is built when this is called, for the current order id (0 without one). After a
     * successful update, the payload's requirements, filtered to known ones, are saved as the
     * order's acceleration JSON.
     */
    public Single<Boolean> updateOrderRequirements() {
        JsonObject order = apiClient.buildOrderPayload(getOrderId());
        return Single.fromCallable(() -> updateOrder(order)).map(success -> applyRequirements(order, success));
    }

    public String getPhoneToDial() {
        return orderDetails.getPhoneToDial();
    }

    public boolean isFlightNumberEnabled() {
        return OrderSettings.isFlightNumberEnabled();
    }

    public boolean isCrewsAvailabilityCheckRequired() {
        return OrderSettings.isNoCarsFoundNotificationEnabled();
    }

    /**
     * False without a current order or with an empty status; otherwise true when the status is in
     * the untracked set.
     */
    public boolean isCurrentOrderNotInTrackedStatus() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        if (currentOrder == null) {
            return false;
        }

        String status = currentOrder.getState();

        return !TextUtils.isEmpty(status) && ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getUntrackedStatuses().contains(status);
    }

    /**
     * The contact read runs at subscription, and on success the number is also stored as the
     * draft's phone to dial, so subscribers change the draft as a side effect.
     */
    public Single<String> readPhoneNumberAsync(Uri contactData) {
        return Single.fromCallable(() -> readPhoneNumber(contactData))
                .doOnSuccess(phone -> storeOrderKey(phone));
    }

    private static String readPhoneNumber(Uri contactData) throws Exception {
        return ContactPhoneReader.readPhoneNumber(contactData);
    }

    /**
     * In single-order mode this is true only while no order is current. In multi-order mode it is
     * true while active orders are below the limit; with a limit of 3, two active orders give true
     * and three give false.
     */
    public boolean isOrderNotPresent() {
        boolean singleOrderNotPresent = !isMultipleOrdersAllowed() && getCurrentOrder() == null;
        boolean companionOrdersNotFull = isMultipleOrdersAllowed() && getActiveOrdersCount() < getMaxActiveOrdersCount();

        return singleOrderNotPresent || companionOrdersNotFull;
    }

    /**
     * Without a stored value it returns the earliest allowed pre-order time. A stored value is
     * clamped by OrderUtils and written back, so later calls see the clamped text.
     */
    public String getLastTimestamp() {
        if (lastTimestamp == null) {
            return DateUtils.formatServerDate(getMinPreOrderDate());
        } else {
            lastTimestamp = OrderUtils.clampTimestamp(lastTimestamp);
            return lastTimestamp;
        }
    }

    /**
     * Token and city key are read when the Single is built. The current order id is read later,
     * when the request runs.
     */
    public Single<Boolean> sendChatMessage(ChatMessage chatMessage) {
        final String token = AuthProvider.getInstance().getAuthToken();
        final String cityCode = CityProvider.getInstance().getCityVtmKey();

        return Single.fromCallable(() -> sendChatMessage(token, cityCode, chatMessage));
    }

    private Boolean sendChatMessage(String token, String cityCode, ChatMessage chatMessage) throws Exception {

        // -1 stands for no current order at send time.
        long orderId = (getCurrentOrder() != null) ? getCurrentOrder().getId() : -1L;

        return chatRepository.sendMessage(token, cityCode, chatMessage, orderId);

    }

    public int getRatingLimit() {
        return OrderSettings.getRatingLimit();
    }

    public boolean isPendingStatusEnabled() {
        return OrderSettings.isPendingStatusEnabled();
    }

    /**
     * Sends the read marker using the last read id stored for the order when the tick arrives, so
     * each poll sends whatever id is saved at that moment.
     */
    private Long sendChatReadMarker(long orderId, Long tick) throws Exception {

        String token = AuthProvider.getInstance().getAuthToken();
        String cityCode = CityProvider.getInstance().getCityVtmKey();

        return chatRepository.sendReadMarker(token, cityCode, orderId, getLastReadMessageId());
    }

    public boolean isCostVisible() {
        return OrderSettings.isTripCostShownOnCompletion();
    }

    /**
     * The pre-order date becomes the earliest date the picker offers. The source address is
     * replaced with an empty one and the comment is cleared.
     */
    public void resetPreOrderDate() {
        if (orderDetails != null) {
            Date dateFromPicker = MenuSelectPreOrderView.PickerDates.getMinDate().getTime();

            orderDetails.setDate(dateFromPicker);
            orderDetails.setSourceAddress(new AddressBeforeCreating());
            orderDetails.setComment(null);
        }
    }

    /**
     * The current order can be edited while order updates are on and no crew has been assigned
     * yet, that is in the "new" and "in_queue" states.
     */
    public boolean isOrderEditable() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        return OrderSettings.isUpdateOrderEnabled() && order != null
                && ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getQueuedStatuses().contains(order.getState());
    }

    public boolean canChangeCrewType() {
        return isOrderEditable();
    }

    public boolean isPriorOrderChecked() {
        return priorOrderChecked;
    }

    public boolean isOrderLocked() {
        return orderLocked;
    }

    public long getPendingOrderId() {
        return pendingOrderId;
    }

    /**
     * Goes through getInstance rather than this object. The current created order decides first;
     * the draft decides only when no order is current.
     */
    public boolean isPreOrder() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getInstance().getCurrentOrder();
        if (currentOrder != null) {
            return currentOrder.isPreorder();
        }
        Order2 order = getInstance().getOrderDetails();
        if (order != null) {
            return order.isPreorder();
        }
        return false;
    }

    public OrderFilter getOrderFilter() {
        if (orderFilter == null) {
            orderFilter = new OrderFilter();
        }
        return orderFilter;
    }

    public boolean isChatAvailable() {
        return chatRepository.isClientDriverChatEnabled();
    }

    public boolean isPreOrderChatAllowed() {
        return OrderSettings.isExtendedStatusesEnabled();
    }

    /**
     * Needs the chat feature on the repository and a current order whose own chat flag is set.
     */
    public boolean isChatAllowed() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = orderManager.getSelectedOrder();
        return isChatAvailable() && order != null && order.isChatEnabled();
    }

    private List<Order> fetchOrdersByUser(String orderIds) throws Exception {
        return orderListLoader.fetchOrders(orderIds);
    }

    public boolean isOrderCancelAvailable() {
        return apiClient.isCancelAllowed();
    }

    /**
     * True only for the exact status "driver_refused"; no current order or a null status gives
     * false.
     */
    public boolean isRejected() {

        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        if (currentOrder == null) {
            return false;
        }

        String orderStatus = currentOrder.getState();

        if (orderStatus == null) {
            return false;
        }
        return orderStatus.equals("driver_refused");
    }

    /**
     * Needs extended statuses enabled and the current status in the cancellable set;
     * isOrderCancelAvailable is a separate API-side check.
     */
    public boolean canCancelOrder() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        return order != null &&
                OrderSettings.isExtendedStatusesEnabled() &&
                ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getCancellableStatuses().contains(order.getState());
    }

    public boolean isPreFinishStatus() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        return order != null && ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getPreFinishStatuses().contains(order.getState());
    }

    public EditableOrder getEditableOrder() {
        return editableOrder;
    }

    /**
     * Lets the address manager resolve the draft's addresses against the creation response before
     * onOrderCreated sees it.
     */
    private SingleSource<OrderCreateResponse> resolveAddressModels(OrderCreateResponse response) throws Exception {
        return AddressManager.getInstance().resolveOrderModels(orderDetails.getAddresses(), response);
    }

    /**
     * Sets the time zone of each fetched order on the io scheduler and gathers the results back
     * into one list in source order.
     */
    private SingleSource<List<Order>> mapOrders(List<Order> orders) throws Exception {
        return Flowable.fromIterable(orders)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(this::applyTimeZone)
                .toList();
    }

    /**
     * The time zone is reused from the current order when its first route point matches the new
     * order's. Failing that, it comes from the draft when the draft's departure matches. Otherwise
     * the new order keeps its own.
     */
    private void applyTimeZoneToOrder(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();
        Order2 tempOrder = getOrderDetails();

        if (currentOrder != null && currentOrder.getTimeZone() != null && isSameLocation(currentOrder.getFirstRoutePoint(), order.getFirstRoutePoint())) {
            order.setTimeZone(currentOrder.getTimeZone());
        } else if (tempOrder != null && tempOrder.getTimeZone() != null && isSameLocation(tempOrder.getSourceAddress(), order.getFirstRoutePoint())) {
            order.setTimeZone(tempOrder.getTimeZone());
        }
    }

    /**
     * Clears the new order's time zone when both first route points have coordinates and differ
     * after rounding to 6 decimals, so a moved pickup loses its time zone. Missing coordinates
     * leave the zone as it is.
     */
    private void applyTimeZoneOnChange(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order existingOrder, ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) {
        if (existingOrder != null) {
            AddressAfterCreating startAddress = existingOrder.getFirstRoutePoint();
            AddressAfterCreating endAddress = order.getFirstRoutePoint();
            if (startAddress != null && startAddress.hasCoordinates() && endAddress != null && endAddress.hasCoordinates()) {
                if (NumberUtils.round(startAddress.getLatitude(), 6) != NumberUtils.round(endAddress.getLatitude(), 6) ||
                        NumberUtils.round(startAddress.getLongitude(), 6) != NumberUtils.round(endAddress.getLongitude(), 6)) {
                    order.setTimeZone(null);
                }
            }
        }
    }

    /**
     * Compares coordinates rounded to 6 decimals: 55.7558261 and 55.7558264 both become 55.755826
     * and count as the same. When either side lacks coordinates the result is true; a null side
     * gives false.
     */
    private boolean isSameLocation(HasCoordinates location1, HasCoordinates location2) {
        if (location1 != null && location2 != null) {
            if (location1.hasCoordinates() && location2.hasCoordinates()) {
                return NumberUtils.round(location1.getLatitude(), 6) == NumberUtils.round(location2.getLatitude(), 6) &&
                        NumberUtils.round(location1.getLongitude(), 6) == NumberUtils.round(location2.getLongitude(), 6);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds the request from the edited order, with payment, bonus, crew groups and client taken
     * from the providers at call time. A null edit falls back to the draft request from
     * getPreliminaryInfoObservable.
     */
    public Single<OrderPreliminaryInfo> requestPreliminaryInfo(EditableOrder editableOrder) {

        if (editableOrder != null) {
            OrderRequest order = new OrderRequest();

            order.addAddresses(editableOrder.getAddressInputs());
            order.setSourceTimeIsNow(!editableOrder.isPreorder());
            order.setSourceTime(editableOrder.getSourceTimeString());
            order.setComment(editableOrder.getComment());
            order.setCrewGroup(editableOrder.getCrewGroupId());
            order.setClientUseBonus(LoyaltyProvider.getInstance().isBonusEnabled());
            // The status-dependent cost flag is switched off for edited orders, unlike the draft
            // path, which asks the API client.
            order.setOrderInStatusNeeded(false);
            // The edited order keeps the payment chosen for it, which the payment settings hold.
            order.setCashless(PaymentProvider.getInstance().getPaymentSettings().isCardPayment() || PaymentProvider.getInstance().getPaymentSettings().isCorporatePayment());
            order.setAccount(PaymentProvider.getInstance().getPaymentSettings().getAccount());
            order.setCrewGroupsIds(CrewTypesProvider.getInstance().getRegularTypeIds());

            ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
            order.setClientId((clientInfo != null) ? Integer.valueOf(clientInfo.getId()) : null);

            return Single.fromCallable(() -> calculatePreliminary(order, editableOrder));
        } else {
            return getPreliminaryInfoObservable();
        }
    }

    /**
     * Builds an edit copy of the current order's id, addresses, services, time, comment and time
     * zone; does nothing without a current order.
     */
    public void createEditableOrder() {

        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        if (currentOrder != null) {
            EditableOrder editableOrder = new EditableOrder(currentOrder.getId());
            editableOrder.loadAddresses(currentOrder);

            // Services go into a new list, so changes to the edit's requirements do not touch the
            // current order's list.
            if (currentOrder.getServices() != null && !currentOrder.getServices().isEmpty()) {
                editableOrder.setRequirements(new ArrayList<>(currentOrder.getServices()));

            }
            editableOrder.setCrewGroup(Integer.valueOf(currentOrder.getPassengers()));
            editableOrder.setSourceTime(currentOrder.getScheduledAt());
            editableOrder.setComment(currentOrder.getComment());
            editableOrder.setPreorder(currentOrder.isPreorder());
            editableOrder.setSourceTimeIsNow(Boolean.valueOf(!currentOrder.isPreorder()));
            editableOrder.setTimeZone(currentOrder.getTimeZone());

            // setUpdatedOrder notifies subscribers only when no edit was stored before, so
            // repeated calls during polling replace the edit without a new emission.
            setUpdatedOrder(editableOrder);
        }
    }

    /**
     * True when the current order is flagged for a route update, or when its first two route
     * points are located and no route markers exist yet.
     */
    public boolean isRouteRecalculationNeeded() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        boolean isSingleAddressOrder = false;

        if (currentOrder != null) {
            boolean defaultStrategy = currentOrder.isRouteUpdateNeeded();

            List<AddressAfterCreating> addresses = currentOrder.getRoutePoints();
            GpsLocation[] tracks = currentOrder.getMarkers();

            isSingleAddressOrder = defaultStrategy || (addresses != null && addresses.size() > 1 && addresses.get(0).hasCoordinates() && addresses.get(1).hasCoordinates() && (tracks == null || tracks.length == 0));
        }

        return isSingleAddressOrder;
    }

    public PublishSubject<EditableOrder> getEditableOrderSubject() {
        return editableOrderSubject;
    }

    public boolean isQueuedStatus() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        return order != null &&
                OrderSettings.isExtendedStatusesEnabled() &&
                ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getQueuedStatuses().contains(order.getState());
    }

    public boolean isOrderAccepted() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        return order != null && ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getCrewOnWayStatuses().contains(order.getState());
    }

    /**
     * Writes the filter's collected fields into the draft through OrderDtoApplier, then drops the
     * filter so that the next getOrderFilter starts empty.
     */
    public void applyDtoAndReset() {
        OrderDtoApplier.applyDto(orderDetails, orderFilter);

        clearOrderFilter();
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }

    private OrderCreateResponse sendCreateOrder(String token) throws Exception {
        return apiClient.createOrder(token, orderDetails);
    }

    /**
     * Builds a fresh Order from server details and carries over client-side state from the
     * previous current order: photos, chat, stops, time zone, pickup and drop-off, and route
     * points. Every read of the previous order must come before setCurrentOrder below, because
     * that call replaces it. With null details nothing changes and the existing current order is
     * returned.
     */
    private ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order createOrderFromDetails(Order details) throws Exception {

        if (details != null) {

            // Payment bill, auto payment and client name from the details are saved before the new
            // order is built.
            PaymentProvider paymentManager = PaymentProvider.getInstance();
            paymentManager.getPaymentSettings().savePaymentInfo(details.getBill(), details.getAutoPayment(), details.getClientName());

            ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = new ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order(new OrderDetails(details));

            // The previous driver photo is read before the new order replaces the current one,
            // since it is gone afterwards.
            String lastCrewPhoto = null;
            if (orderManager.getSelectedOrder() != null && orderManager.getSelectedOrder().getDriver() != null) lastCrewPhoto = orderManager.getSelectedOrder().getDriver().getPhoto();
            List<ChatMessage> chatMessages = null;
            // Chat history is copied into a new list so that it survives the replacement of the
            // current order.
            if (orderManager.getSelectedOrder() != null && orderManager.getSelectedOrder().getChatMessages() != null && !orderManager.getSelectedOrder().getChatMessages().isEmpty()) {
                chatMessages = new ArrayList<>(orderManager.getSelectedOrder().getChatMessages());
            }

            // Only once the previous order has left the "new" status are photos taken from the
            // draft's picked crew. They are copied onto the new driver when the driver id, or
            // separately the car id, is the same.
            if (orderManager.getSelectedOrder() != null && orderManager.getSelectedOrder().getState() != null && !orderManager.getSelectedOrder().getState().equals("new")) {
                Crew lastCrewDetails = getInstance().getSelectedCrew();
                String lastCrewCarPhoto = null;
                if (lastCrewDetails != null) {
                    lastCrewCarPhoto = lastCrewDetails.getCarPhoto();
                    lastCrewPhoto = lastCrewDetails.getPhoto();
                }

                if (order.getDriver() != null && lastCrewDetails != null && lastCrewDetails.getDriverId() == order.getDriver().getDriverId()) {
                    order.getDriver().setPhoto(lastCrewPhoto);
                    order.getDriver().setCrewGroup(details.getCrewGroup());
                }

                if (order.getDriver() != null && lastCrewDetails != null && lastCrewDetails.getCarId() == order.getDriver().getCarId()) {
                    order.getDriver().setCarPhoto(lastCrewCarPhoto);
                }
            }

            if (chatMessages != null && !chatMessages.isEmpty()) {
                order.setChatMessages(chatMessages);
            }

            // Feedback choices picked on the previous current order carry over to the new one.
            List<RouteStop> stops = getInstance().getSelectedChoices();

            if (stops != null) {
                order.setStops(stops);
            }

            // First borrows a time zone from a matching current order or draft, then clears it
            // when the pickup moved. This order of calls lets a moved pickup override the borrowed
            // zone.
            applyTimeZoneToOrder(order);

            applyTimeZoneOnChange(getCurrentOrder(), order);

            // Pickup and drop-off locations set on the client side carry over, so polling does not
            // reset them.
            Location persistedPickup = getCurrentPickupLocation();

            if (persistedPickup != null && persistedPickup.getLongitude() != 0.0 && persistedPickup.getLongitude() != 0.0) {
                order.setPickupLocation(persistedPickup);
            }

            // Route markers and the route-update flag carry over, so an already drawn route is
            // kept and no new route is requested.
            if (getCurrentOrder() != null) {
                order.setMarkers(getCurrentOrder().getMarkers());
                order.setRouteUpdateNeeded(getCurrentOrder().isRouteUpdateNeeded());
            }

            Location persistedDropoff = getCurrentDropoffLocation();

            if (persistedDropoff != null && persistedDropoff.getLongitude() != 0.0 && persistedDropoff.getLongitude() != 0.0) {
                order.setDropoffLocation(persistedDropoff);
            }

            // Merges the previous order's track points into the new order while the previous one
            // is still current.
            mergeTracks(getInstance().getCurrentOrder(), order);

            // Stores the new order and selects it by id; from here getCurrentOrder returns the new
            // order.
            orderManager.putOrder(order);
            orderManager.selectOrder(order.getId());

            // Runs on the new current order, so createEditableOrder and updateOrderState below see
            // the refreshed status.
            applyOrderFilter(details);

            createEditableOrder();

            updateOrderState();
        }

        return orderManager.getSelectedOrder();
    }

    /**
     * Starts a photo load only when the driver exists and has no photo yet. Success is ignored and
     * errors are only logged, and the subscription is kept for disposeAll.
     */
    private void loadCrewImage(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) throws Exception {
        if (order.getDriver() != null && order.getDriver().getPhoto() == null) {

            int imageWidth = Math.round(TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width));
            int imageHeight = Math.round(TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width));

            io.reactivex.disposables.Disposable disposable = CrewProvider
                    .getInstance()
                    .loadCrewPhoto(order.getDriver(), imageWidth, imageHeight)
                    .subscribe(OrderProvider::doNothing, OrderProvider::logException);

            disposables.add(disposable);
        }
    }

    /**
     * Replaces the draft with the cached one and restores crew type, requirements and payment
     * settings. Nothing happens when no draft is cached.
     */
    public void restoreOrderFromCache() {
        Order2 cached = OrderCache.getInstance().getOrder();

        if (cached != null) {
            orderDetails = cached;

            ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();

            CrewTypesProvider.getInstance().setSelectedCrewType(OrderCache.getInstance().getCrewType());
            RequirementsProvider.getInstance().cacheRequirements(OrderCache.getInstance().getCrewType(), OrderCache.getInstance().getRequirements());

            // Card-enabled clients get their payment method back, and their payment type follows
            // in the next block.
            if (clientInfo != null && clientInfo.isCardPaymentEnabled()) {
                PaymentProvider.getInstance().getPaymentSettings().setPaymentMethod(OrderCache.getInstance().getPaymentMethod());
            }

            if (clientInfo != null && clientInfo.isCardPaymentEnabled()) {
                String paymentType = OrderCache.getInstance().getPaymentType();
                PaymentProvider.getInstance().getPaymentSettings().setPaymentType(paymentType);

                String cardToken = OrderCache.getInstance().getCardToken();

                // The card token is restored only for type "card" with a non-empty token.
                if ("card".equals(paymentType) && !TextUtils.isEmpty(cardToken)) {
                    PaymentProvider.getInstance().getPaymentSettings().setCardToken(cardToken);
                }
            } else if (clientInfo != null && clientInfo.isCashPaymentEnabled()) {
                String paymentType = OrderCache.getInstance().getPaymentType();

                // For clients with cash enabled, a cashless-only setup forces "cashless".
                // Otherwise "cash" and "gPay" are restored as they are, "card" brings its token
                // back, and any other type leaves the settings unchanged.
                if (PaymentProvider.getInstance().isCashlessOnly()) {
                    PaymentProvider.getInstance().getPaymentSettings().setPaymentType("cashless");
                } else if (paymentType.equals("cash") || paymentType.equals("gPay")) {
                    PaymentProvider.getInstance().getPaymentSettings().setPaymentType(paymentType);
                } else if (paymentType.equals("card")) {
                    String cardToken = OrderCache.getInstance().getCardToken();
                    PaymentProvider.getInstance().getPaymentSettings().setCardToken(cardToken);
                    PaymentProvider.getInstance().getPaymentSettings().setPaymentType(paymentType);
                }
            }
        }
    }

    public Order2 getCachedOrder() {
        return OrderCache.getInstance().getOrder();
    }

    /**
     * Saves the draft, crew type, its requirements and payment settings to the cache, but only
     * while the order manager holds at least one order.
     */
    public void saveUncreatedOrder() {
        if (orderManager.getAllOrders().size() > 0) {
            CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();

            OrderCache.getInstance().setOrder(orderDetails)
                    .setCrewType(crewType)
                    .setRequirements(RequirementsProvider.getInstance().getStoredRequirements(crewType))
                    .setPaymentMethod(PaymentProvider.getInstance().getPaymentSettings().getPaymentMethod())
                    .setPaymentType(PaymentProvider.getInstance().getPaymentSettings().getPaymentType())
                    .setCardToken(PaymentProvider.getInstance().getPaymentSettings().getCardToken());
        }
    }

    public void discardPreliminaryOrder() {
        OrderCache.getInstance().clear();
    }

    /**
     * Replaces the manager's orders with the polled list and returns the manager's list, not the
     * input.
     */
    private List<ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order> updateAndGetOrders(List<Order> orders) throws Exception {
        orderManager.updateOrders(toOrderDetails(orders));
        return orderManager.getAllOrders();
    }

    /**
     * Orders are cleared before the singleton reference is dropped; static pending addresses
     * survive for the next instance.
     */
    public void destroy() {
        clearOrders();
        ourInstance = null;
    }

    /**
     * Same update as updateAndGetOrders, but passes the server list on unchanged.
     */
    private List<Order> storeOrders(List<Order> orders) throws Exception {
        orderManager.updateOrders(toOrderDetails(orders));
        return orders;
    }

    /**
     * Disposes the tracked photo loads and empties the container; later loads can still be added.
     */
    public void disposeAll() {
        disposables.clear();
    }

    private List<ChatMessage> fetchChatMessages(String token, String cityCode, long orderId) throws Exception {

        return chatRepository.fetchMessages(token, cityCode, orderId);
    }

    private List<ChatMessage> loadChatMessages(long orderId, Long tick) throws Exception {

        String token = AuthProvider.getInstance().getAuthToken();
        String cityCode = CityProvider.getInstance().getCityVtmKey();

        return chatRepository.fetchMessages(token, cityCode, orderId);
    }

    /**
     * The token and city key are read at call time. On success, onPreliminaryLoaded puts the route
     * on the current order before emitting.
     */
    public Single<OrderPreliminaryInfo> loadPreliminaryInfo() {
        final String token = AuthProvider.getInstance().getAuthToken();
        final String cityCode = CityProvider.getInstance().getCityVtmKey();

        return Single.fromCallable(() -> loadPreliminaryInfo(token, cityCode))
                .map(this::onPreliminaryLoaded);
    }

    public void setLastTimestamp(String timestamp) {
        lastTimestamp = timestamp;
    }

    /**
     * Returns the update result unchanged. Only a successful update whose payload has a
     * "requirements" array saves the filtered array as acceleration JSON.
     */
    private Boolean applyRequirements(JsonObject order, Boolean success) throws Exception {

        if (success && order != null) {
            JsonElement requirementsArrayElement = order.get("requirements");

            if (requirementsArrayElement != null && requirementsArrayElement.isJsonArray()) {
                JsonArray requirementsArray = requirementsArrayElement.getAsJsonArray();

                if (requirementsArray != null) {
                    saveAcceleration(filterKnownRequirements(requirementsArray).toString());
                }
            }
        }

        return success;
    }

    public Single<List<GpsLocation>> loadOrderViews(long orderId) {
        return Single.fromCallable(() -> getOrderRoute(orderId));
    }

    public List<GpsLocation> getOrderViews(long orderId) throws IOException {
        return apiClient.getOrderRoute(orderId);
    }

    /**
     * Builds the request eagerly from the draft and current provider settings, so later draft
     * changes need a new call.
     */
    public Single<OrderPreliminaryInfo> getPreliminaryInfoObservable() {
        OrderRequest order = new OrderRequest();

        order.addAddresses(orderDetails.getAddresses());
        order.setSourceTimeIsNow(orderDetails.isUrgent());
        order.setSourceTime(orderDetails.getSourceTime());
        order.setComment(orderDetails.getComment());

        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();

        // -1 as the crew group when no crew type is selected.
        order.setCrewGroup((crewType == null) ? -1 : crewType.getId().intValue());

        // A card token is treated as bank card use, and card or corporate payment marks the order
        // cashless.
        order.setClientUseBankCard(!TextUtils.isEmpty(PaymentProvider.getInstance().getPaymentSettings().getCardToken()));
        order.setCashless(PaymentProvider.getInstance().getPaymentSettings().isCardPayment() || PaymentProvider.getInstance().getPaymentSettings().isCorporatePayment());
        order.setClientUseBonus(LoyaltyProvider.getInstance().isBonusEnabled());
        order.setOrderInStatusNeeded(isOrderInStatusNeeded());
        order.setCrewGroupsIds(CrewTypesProvider.getInstance().getRegularTypeIds());
        order.setAccount(PaymentProvider.getInstance().getPaymentSettings().getAccount());

        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        order.setClientId((clientInfo != null) ? Integer.valueOf(clientInfo.getId()) : null);

        // The loading flag covers the whole calculation: set on subscribe and cleared in
        // doFinally, which runs on success, error and disposal.
        return Single.fromCallable(() -> calculatePreliminary(order))
                .doOnSubscribe(disposable -> preliminaryCostLoading = true)
                .doFinally(() -> preliminaryCostLoading = false);
    }

    /**
     * Fails at once with IOException when not authorized; otherwise polls orders while leaving out
     * the untracked ids.
     */
    public Flowable<List<Order>> getRemoteOrderDetails() {

        if (!AuthProvider.getInstance().isAuthorized()) {
            return Flowable.error(new IOException());
        }

        // The id collection's text form has its square brackets stripped, so a collection printed
        // as [12, 34] becomes the query value 12, 34.
        String orderIdsToRemoveFromQuery = OrderTrackingStore.getUntrackedOrderIds().toString().replaceAll("[\\[\\]]", "");
        return orderListLoader.pollOrders(orderIdsToRemoveFromQuery);
    }

    /**
     * Same poll as getRemoteOrderDetails, but each result replaces the manager's orders and the
     * stream emits the manager's full list.
     */
    public Flowable<List<ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order>> getOrdersStream() {

        if (!AuthProvider.getInstance().isAuthorized()) {
            return Flowable.error(new IOException());
        }

        String orderIdsToRemoveFromQuery = OrderTrackingStore.getUntrackedOrderIds().toString().replaceAll("[\\[\\]]", "");
        return orderListLoader.pollOrders(orderIdsToRemoveFromQuery)
                .map(this::updateAndGetOrders);
    }

    /**
     * Loads the user's orders once, gives pre-orders their time zone, and stores the result in the
     * manager. The Completable ends without a value, or with IOException when not authorized.
     */
    public io.reactivex.Completable loadCompletionOrders() {
        Logger.getInstance().logTagged(OrderProvider.class, "LOADING", "I started");

        if (!AuthProvider.getInstance().isAuthorized()) {
            return Observable.error(new IOException()).ignoreElements();
        }

        String orderIdsToRemoveFromQuery = OrderTrackingStore.getUntrackedOrderIds().toString().replaceAll("[\\[\\]]", "");

        return Single.fromCallable(() -> fetchOrdersByUser(orderIdsToRemoveFromQuery))
                .flatMap((io.reactivex.functions.Function<List<Order>, SingleSource<List<Order>>>) this::mapOrders)
                .map(this::storeOrders)
                .ignoreElement();
    }

    /**
     * The chain runs in this order: send the draft, resolve address models, select the new order
     * and update providers, then check the referral connection. The token is captured at call
     * time.
     */
    public Single<OrderCreateResponse> createOrder() {
        String token = AuthProvider.getInstance().getAuthToken();

        return Single.fromCallable(() -> sendCreateOrder(token))
                .flatMap((io.reactivex.functions.Function<OrderCreateResponse, SingleSource<OrderCreateResponse>>) this::resolveAddressModels)
                .map(this::onOrderCreated)
                .map(OrderProvider::checkCrewConnection);
    }

    /**
     * Polls the whole chat list for the order on a timer: the first tick comes after ZERO_ID
     * milliseconds, then one every POLL_INTERVAL_MS. An exception in a fetch ends the stream.
     */
    public Flowable<List<ChatMessage>> loadChatMessages(long orderId) {
        return Flowable.interval(ChatRepository.ZERO_ID.longValue(), ChatRepository.POLL_INTERVAL_MS.longValue(), TimeUnit.MILLISECONDS)
                .map(currentValue -> loadChatMessages(orderId, currentValue));
    }

    /**
     * Resends the stored last read id on the same timer as the chat poll and emits the
     * repository's reply each time.
     */
    public Flowable<Long> observeLastMessageId(long orderId) {
        return Flowable.interval(ChatRepository.ZERO_ID.longValue(), ChatRepository.POLL_INTERVAL_MS.longValue(), TimeUnit.MILLISECONDS)
                .map(currentValue -> sendChatReadMarker(orderId, currentValue));

    }

    /**
     * Each poll result becomes the new current order, then the photo is requested, then the status
     * change is checked. The status check must follow the rebuild so that it compares against the
     * status seen on the previous poll.
     */
    public Flowable<ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order> observeOrders() {
        return OrderStatusFetcher.pollCurrentOrder()
                .map(this::createOrderFromDetails)
                .doOnNext(this::loadCrewImage)
                .doOnNext(this::onOrderStatusChanged);
    }

    public io.reactivex.Completable sendFeedback(final int rank, final String answer) {
        return io.reactivex.Completable.fromAction(() -> sendRating(rank, answer));
    }

    public Single<Order> getHistoryOrder(String orderId) {
        return OrderStatusFetcher.fetchHistoryOrder(orderId);
    }

    public Single<List<ChatMessage>> loadChatHistory(long orderId) {
        final String token = AuthProvider.getInstance().getAuthToken();
        final String cityCode = CityProvider.getInstance().getCityVtmKey();

        return Single.fromCallable(() -> fetchChatMessages(token, cityCode, orderId));
    }

    public void setPendingCrewId(int crewId) {
        pendingCrewId = crewId;
    }

    public void setPendingOrderId(long orderId) {
        pendingOrderId = orderId;
    }

    /**
     * Selects the order, switches the current client to the order's owner when that client is
     * known, and recomputes the active and finished flags.
     */
    public void setOrderId(long orderId) {

        orderManager.selectOrder(orderId);

        ClientTypeManager clientInfoProvider = ClientTypeManager.getInstance();

        if (orderManager.getSelectedOrder() != null) {

            int orderOwner = orderManager.getSelectedOrder().getClientId();

            if (clientInfoProvider.hasClient(orderOwner)) {
                ClientInfo clientInfo = clientInfoProvider.getClientInfo(orderOwner);
                if (clientInfo != null) {
                    clientInfoProvider.setCurrentClientInfo(clientInfo);
                }
            }
        }

        updateOrderState();
    }

    public void setPickupLocation(Location pickupLocation) {

        if (getCurrentOrder() != null) {
            getCurrentOrder().setPickupLocation(pickupLocation);
        }
    }

    public void setDropoffLocation(Location dropoffLocation) {

        if (getCurrentOrder() != null) {
            getCurrentOrder().setDropoffLocation(dropoffLocation);
        }
    }

    public PublishSubject<OrderPreliminaryInfo> getPreliminaryInfoUpdates() {
        return preliminaryInfoSubject;
    }

    public void setSelectedCrew(Crew crew) {
        if (orderDetails != null) {
            orderDetails.setCrew(crew);
        }
    }

    public void updateCurrentOrderCrew(Crew crew) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setDriver(crew);
        }
    }

    public boolean isCurrentOrderCrew(Crew crew) {
        if (getCurrentOrder() != null) {
            Crew driver = getCurrentOrder().getDriver();
            return driver != null && crew != null && driver.getId() == crew.getId();
        }
        return false;
    }

    public void setOrderFilter(OrderFilter filter) {
        orderFilter = filter;
    }

    public void clearOrderFilter() {
        orderFilter = null;
    }

    /**
     * Without a stop list, a new list holding the stop is set on the order. The contains check
     * then prevents adding the same stop again, so a stop appears at most once.
     */
    public void addChoice(RouteStop stop) {

        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        if (currentOrder != null && stop != null) {
            List<RouteStop> stops = currentOrder.getStops();

            if (stops == null) {
                stops = new ArrayList<>();
                stops.add(stop);
                currentOrder.setStops(stops);
            }

            if (!stops.contains(stop)) {
                stops.add(stop);
            }
        }
    }

    public void removeChoice(RouteStop stop) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        if (currentOrder != null && stop != null) {
            List<RouteStop> stops = currentOrder.getStops();

            if (stops != null) {
                stops.remove(stop);
            }
        }
    }

    public boolean isChoiceSelected(RouteStop stop) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        if (currentOrder != null && stop != null) {
            List<RouteStop> stops = currentOrder.getStops();

            if (stops != null) {
                return stops.contains(stop);
            }
        }
        return false;
    }

    public void setOrderDetails(Order2 orderDetails) {
        this.orderDetails = orderDetails;
    }

    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) {
        // New info answers any pending crew type or order type change.
        crewTypeChanged = false;
        orderTypeChanged = false;


        // The first non-null result always goes out on both subjects, even before any comparison
        // is possible.
        if (this.preliminaryInfo == null && preliminaryInfo != null) {
            this.preliminaryInfo = preliminaryInfo;
            gpsLocationsSubject.onNext(preliminaryInfo.getRoute());
            preliminaryInfoSubject.onNext(preliminaryInfo);
            return;
        }

        // Later, the route goes out only when the route arrays differ element by element, and the
        // result goes out only when it is not equal to the stored one.
        if (preliminaryInfo != null && !Arrays.equals(this.preliminaryInfo.getRoute(), preliminaryInfo.getRoute())) {
            gpsLocationsSubject.onNext(preliminaryInfo.getRoute());
        }

        OrderPreliminaryInfo previousInfo = this.preliminaryInfo;
        if (previousInfo != null && preliminaryInfo != null && !previousInfo.equals(preliminaryInfo)) {
            preliminaryInfoSubject.onNext(preliminaryInfo);
        }

        // A null result clears the stored info without emitting anything.
        this.preliminaryInfo = preliminaryInfo;
    }

    public void setChatWorkMode(ChatView.ChatDisplayMode workMode) {
        ChatRepository chatRepository = this.chatRepository;
        if (chatRepository != null) {
            chatRepository.setViewMode(workMode);
        }
    }

    public void setMapCentered(boolean mapCentered) {
        this.mapCentered = mapCentered;
    }

    public void setRoutePoints(GpsLocation[] routePoints) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setMarkers(routePoints);
        }
    }

    /**
     * False when either order is null. Otherwise route point lists of different sizes count as
     * different, and equal-sized lists are compared point by point.
     */
    public boolean isRoutesDifferent(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order historyItem, ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order onlineOrder) {
        if (historyItem != null && onlineOrder != null) {
            List<AddressAfterCreating> addresses1 = historyItem.getRoutePoints();
            List<AddressAfterCreating> addresses2 = onlineOrder.getRoutePoints();

            if (addresses1 == null || addresses1.isEmpty() && addresses2 != null && !addresses2.isEmpty()) {
                return true;
            }

            if (addresses2 == null || addresses2.isEmpty() && addresses1 != null && !addresses1.isEmpty()) {
                return true;
            }

            int addressCount = addresses1.size();

            if (addressCount != addresses2.size()) {
                return true;
            }

            for (int i = 0; i < addressCount; i++) {
                AddressAfterCreating history = addresses1.get(i);
                AddressAfterCreating online = addresses2.get(i);

                // A pair where either point is null is skipped, not counted as a difference.
                if (history != null && online != null && !history.equals(online)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    public PublishSubject<GpsLocation[]> getGpsLocationsSubject() {
        return gpsLocationsSubject;
    }

    public boolean isOrderSelected(OrderInfo order) {
        return orderManager.isSelected(order);
    }

    public boolean isChangeRecorded(EditableOrder.ChangeType changeType) {
        if (editableOrder != null) {
            return editableOrder.getChangeChecker().hasChanges(changeType);
        }

        return false;
    }

    public long getCurrentOrderId() {
        if (getCurrentOrder() != null) {
            return getCurrentOrder().getId();
        } else {
            return 0;
        }
    }

    /**
     * Token and city key are read at call time. The order id is read when the request runs, and -1
     * is sent without a current order.
     */
    public Single<Long> markMessagesRead(long messageId) {
        final String token = AuthProvider.getInstance().getAuthToken();
        final String cityCode = CityProvider.getInstance().getCityVtmKey();

        return Single.fromCallable(() -> sendChatReadMarkerForOrder(token, cityCode, messageId));
    }

    public boolean isOrderEditing() {
        return editableOrder != null;
    }

    /**
     * Only the change from no edit to an edit emits; replacing or clearing an existing edit is
     * silent.
     */
    public void setUpdatedOrder(EditableOrder editableOrder) {
        if (this.editableOrder == null && editableOrder != null) {
            this.editableOrder = editableOrder;
            editableOrderSubject.onNext(editableOrder);
        } else {
            this.editableOrder = editableOrder;
        }
    }

    public void setOrderFinished(boolean orderFinished) {
        this.orderFinished = orderFinished;
    }

    public void setAddressInputChanged(boolean addressInputChanged) {
        this.addressInputChanged = addressInputChanged;
    }

    public void setOrderCreating(boolean updatingOrder) {
        this.updatingOrder = updatingOrder;
    }

    public void setPriorOrderChecked(boolean priorOrderChecked) {
        this.priorOrderChecked = priorOrderChecked;
    }

    public void setOrderLocked(boolean orderLocked) {
        this.orderLocked = orderLocked;
    }

    public void setPreorderDateChanged(boolean preorderDateChanged) {
        this.preorderDateChanged = preorderDateChanged;
    }

    public void setCancelRequested(boolean cancelRequested) {
        this.cancelRequested = cancelRequested;
    }

    public void setChatVisible(boolean chatVisible) {
        this.chatVisible = chatVisible;
    }

    public boolean isChatVisible() {
        return chatVisible;
    }

    public void setSelectedSourceAddress(AddressBeforeCreating address) {
        this.selectedSourceAddress = address;
    }

    public void setSelectedDestinationAddress(AddressBeforeCreating address) {
        this.selectedDestinationAddress = address;
    }

    private Long sendChatReadMarkerForOrder(String token, String cityCode, long messageId) throws Exception {
        long orderId = (getCurrentOrder() != null) ? getCurrentOrder().getId() : -1L;

        return chatRepository.sendReadMarker(token, cityCode, orderId, messageId);
    }

    /**
     * Removes whatever order is selected at the time of the call from the manager.
     */
    public void removeCurrentOrder() {
        OrderManager orderManager = this.orderManager;
        orderManager.removeOrder(orderManager.getSelectedOrder());
    }

    public void clearEditableOrder() {
        editableOrder = null;
    }

    public void clearOrders() {
        orderManager.clear();
    }

    public List<ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order> getOrders() {
        return orderManager.getAllOrders();
    }

    public int getOrdersCount() {
        return orderManager.getAllOrders().size();
    }

    public int getActiveOrdersCount() {
        return orderManager.getUrgentOrders().size();
    }

    public boolean hasSingleOrder() {
        return orderManager.getAllOrders().size() == 1;
    }

    public boolean hasCurrentOrders() {
        return orderManager.getAllOrders().size() != 0;
    }

    public Order2 getOrderDetails() {
        return orderDetails;
    }

    public ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order getCurrentOrder() {
        return orderManager.getSelectedOrder();
    }

    public AddressBeforeCreating getDepartureAddress() {
        Order2 order = orderDetails;
        return order != null ? order.getSourceAddress() : null;
    }

    public AddressBeforeCreating getToAddress() {
        Order2 order = orderDetails;
        return order != null ? order.getDestinationAddress() : null;
    }

    /**
     * Writes the address into the draft's route at the given index; without a draft nothing
     * happens.
     */
    public void putAddressBeforeCreating(int index, AddressBeforeCreating address) {
        Order2 order = orderDetails;
        if (order != null) {
            order.setAddressAt(index, address);
        }
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        Order2 order = orderDetails;
        if (order != null) {
            order.setSourceAddress(address);
        }
    }

    /**
     * The new departure keeps the entrance of the previous one, and the passed address object
     * itself is modified before it is stored.
     */
    public void initDepartureAddress(AddressBeforeCreating address) {
        Order2 order = orderDetails;
        if (order == null) {
            return;
        }
        AddressBeforeCreating previousAddress = order.getSourceAddress();
        address.setEntrance(previousAddress != null ? previousAddress.getEntrance() : null);
        orderDetails.setSourceAddress(address);
    }

    /**
     * Trims the text before storing it, so "  gate 2 " is stored as "gate 2"; null stays null.
     */
    public void setComment(String comment) {
        orderDetails.setComment(comment != null ? comment.trim() : null);
    }

    public String getComment() {
        return orderDetails.getComment();
    }

    public void setPhoneToDial(String phone) {
        orderDetails.setPhoneToDial(phone);
    }

    /**
     * The completion screen has been shown for the order. A non-numeric id throws
     * NumberFormatException.
     */
    public void markOrderSeen(String orderId) {
        OrderTrackingStore.removeCompletionOrderId(Long.parseLong(orderId));
    }

    public boolean isCrewUnavailable(String key) {
        return OrderTrackingStore.isCreatedFromDialog(key);
    }

    public void addOrderKey(String key) {
        OrderTrackingStore.markCreatedFromDialog(key);
    }

    public void removeOrderKey(String key) {
        OrderTrackingStore.clearCreatedFromDialog(key);
    }

    public void markClientComing(String orderId) {
        OrderTrackingStore.setIAmComing(orderId);
    }

    public boolean isClientComingMarked(String orderId) {
        return OrderTrackingStore.isIAmComing(orderId);
    }

    public void removeHiddenOrder(String orderId) {
        OrderTrackingStore.clearIAmComing(orderId);
    }

    /**
     * Without a selected order this returns a Completable that completes at once and only logs.
     * The selected order is read again when the cancel request runs.
     */
    public io.reactivex.Completable deleteCurrentOrder() {
        if (orderManager.getSelectedOrder() == null) {
            Logger.getInstance().logDebug(OrderProvider.class,
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043a\u0430\u0437, \u0442\u0430\u043a \u043a\u0430\u043a \u0435\u0433\u043e \u043d\u0435\u0442");
            return Observable.empty().ignoreElements();
        }
        return io.reactivex.Completable.fromAction(() -> deleteCurrentOrderOnServer());
    }

    private void deleteCurrentOrderOnServer() throws Exception {
        apiClient.cancelOrder(orderManager.getSelectedOrder());
    }

    public io.reactivex.Completable connectCurrentOrderWithDriver() {
        return io.reactivex.Completable.fromAction(() -> connectCurrentWithDriver());
    }

    /**
     * Fails with IOException when no order is selected at call time; otherwise notifies the driver
     * for the selected order on subscription.
     */
    public io.reactivex.Completable applyPromoCodeToCurrentOrder() {
        if (orderManager.getSelectedOrder() == null) {
            return Observable.error(new IOException()).ignoreElements();
        }
        return io.reactivex.Completable.fromAction(() -> applyPromoCodeToCurrent());
    }

    /**
     * After the crew request, the draft's crew becomes the current order's driver, but only when
     * the request reported success.
     */
    public Single<Boolean> requestCrew() {
        return Single.fromCallable(() -> setCrewRequest()).doOnSuccess(success -> setOrderCrew(success));
    }

    public void setNeedsRefresh(boolean routeUpdateNeeded) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setRouteUpdateNeeded(routeUpdateNeeded);
        }
    }

    /**
     * Gives the draft a new random guid for each creation attempt; clearRequestId removes it.
     */
    public void prepareOrder() {
        if (orderDetails != null) {
            UUID requestId = UUID.randomUUID();
            orderDetails.setGuid(requestId);
        }
    }

    public void clearRequestId() {
        Order2 order = orderDetails;
        if (order != null) {
            order.setGuid(null);
        }
    }

    public List<RouteStop> getPositiveChoices() {
        return Collections.unmodifiableList(FinishOrderChoices.goodFeedbackChoices());
    }

    public List<RouteStop> getNegativeChoices() {
        return Collections.unmodifiableList(FinishOrderChoices.badFeedbackChoices());
    }

    /**
     * Positive choices first, then negative ones, in one read-only list sized for both.
     */
    public List<RouteStop> getMixedChoices() {
        List<RouteStop> defaultStops = FinishOrderChoices.goodFeedbackChoices();
        List<RouteStop> extraStops = FinishOrderChoices.badFeedbackChoices();
        List<RouteStop> allStops = new ArrayList<>(defaultStops.size() + extraStops.size());
        allStops.addAll(defaultStops);
        allStops.addAll(extraStops);
        return Collections.unmodifiableList(allStops);
    }

    public List<RouteStop> getSelectedChoices() {

        if (getCurrentOrder() != null) {
            return getCurrentOrder().getStops();
        }

        return null;
    }

    public GpsLocation[] getRoutePoints() {
        if (getCurrentOrder() != null) {
            return getCurrentOrder().getMarkers();
        }
        return null;
    }

    public Location getCurrentPickupLocation() {

        if (getCurrentOrder() != null) {
            return getCurrentOrder().getPickupLocation();
        }

        return null;
    }

    public Location getCurrentDropoffLocation() {

        if (getCurrentOrder() != null) {
            return getCurrentOrder().getDropoffLocation();
        }

        return null;
    }

    public void clearSelectedChoices() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null) {
            order.setStops(null);
        }
    }

    /**
     * The chat markers below are stored per order id and city key, and work only for a current
     * order with a positive id. Otherwise the getters return 0 or false and the setters do
     * nothing.
     */
    public long getLastReadMessageId() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityVtmKey();
            return chatRepository.getLastReadMessage(order.getId(), cityCode);
        }

        return 0;
    }

    public void clearLastReadMessage() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityVtmKey();
            chatRepository.clearLastReadMessage(order.getId(), cityCode);
        }
    }

    public long getLastSeenMessageId() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityVtmKey();
            return chatRepository.getFirstVisibleMessageId(order.getId(), cityCode);
        }

        return 0;
    }

    public void clearFirstVisibleMessage() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityVtmKey();
            chatRepository.clearFirstVisibleMessage(order.getId(), cityCode);
        }
    }

    public boolean isLastReadSentFlag() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityVtmKey();
            return chatRepository.isLastReadSentFlag(order.getId(), cityCode);
        }

        return false;
    }

    public void clearLastReadSentFlag() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityVtmKey();
            chatRepository.clearLastReadSentFlag(order.getId(), cityCode);
        }
    }

    public void setChatReadFlag(boolean sent) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityVtmKey();
            chatRepository.saveLastReadSentFlag(order.getId(), cityCode, sent);
        }
    }

    public void setLastReadMessageId(long messageId) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityVtmKey();
            chatRepository.saveLastReadMessage(messageId, order.getId(), cityCode);
        }
    }

    public void setLastSeenMessageId(long messageId) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityVtmKey();
            chatRepository.saveFirstVisibleMessage(messageId, order.getId(), cityCode);
        }
    }

    public int getCurrentRating() {
        if (getCurrentOrder() != null) {
            return getCurrentOrder().getRating();
        }

        return 0;
    }

    public void resetChatRepository() {
        chatRepository = new ChatRepository();
    }

    public long getCurrentUpdatedAt() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null) {
            return order.getUpdatedAt();
        }

        return -1;
    }

    public String getOrderAccelerationsJson() {
        String orderId = String.valueOf(getOrderId());
        String cityCode = CityProvider.getInstance().getCityVtmKey();

        // An order id as text and a non-empty city key are needed; without a current order the id
        // text is "0".
        if (orderId.isEmpty() || cityCode == null || cityCode.isEmpty()) {
            return null;
        }

        return apiClient.getAcceleration(orderId, cityCode);
    }

    public void removeAcceleration() {
        String orderId = String.valueOf(getOrderId());
        String cityCode = CityProvider.getInstance().getCityVtmKey();

        if (orderId.isEmpty() || cityCode == null || cityCode.isEmpty()) {
            return;
        }

        apiClient.removeAcceleration(orderId, cityCode);
    }

    /**
     * Stores the requirements JSON under the current order id and city key; with no city key
     * nothing is saved.
     */
    public void saveAcceleration(String requirements) {
        String orderId = String.valueOf(getOrderId());
        String cityCode = CityProvider.getInstance().getCityVtmKey();

        if (!orderId.isEmpty() && cityCode != null && !cityCode.isEmpty()) {
            apiClient.saveAcceleration(requirements, orderId, cityCode);
        }
    }

    public int getChatRefreshIntervalSeconds() {
        ChatRepository chatRepository = this.chatRepository;
        // Falls back to 100 when no chat repository is set.
        return (chatRepository != null) ? chatRepository.getRefreshIntervalSeconds() : 100;
    }

    public Single<List<OrderCancelReason>> loadCancelReasons() {
        return Single.fromCallable(apiClient::getCancelReasons);
    }

    /**
     * Prefers the current order's zone, even when it is null, then the draft's, then the default.
     */
    public TimeZoneInfo getTimeZoneInfo() {

        if (getCurrentOrder() != null) {
            return getCurrentOrder().getTimeZone();
        } else if (getOrderDetails() != null) {
            return getOrderDetails().getTimeZone();
        } else {
            return TimeZoneInfo.DEFAULT;
        }
    }

    /**
     * Wraps each non-null server order in OrderDetails; null entries are dropped.
     */
    private static List<OrderDetails> toOrderDetails(List<Order> orders) {
        List<OrderDetails> details = new ArrayList<>();
        for (Order order : orders) {
            if (order != null) {
                details.add(new OrderDetails(order));
            }
        }
        return details;
    }

    /**
     * Time zone for a refreshed copy of the selected order: kept while its pickup stays where it
     * was, dropped when the pickup moved.
     */
    public TimeZoneInfo mergeOrder(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order selectedOrder, ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) {
        if (selectedOrder != null && selectedOrder.getId() == order.getId()) {
            applyTimeZoneOnChange(selectedOrder, order);
        }
        return order.getTimeZone();
    }

    public void removeOrder(long orderId) {
        for (ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order : orderManager.getAllOrders()) {
            if (order != null && order.getId() == orderId) {
                orderManager.removeOrder(order);
            }
        }
    }

    /**
     * Recomputes the active and finished flags from the current order's status.
     */
    public void updateOrderState() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        // Active means the current status is in the pre-finish set; finished needs a non-null
        // status in the finished set. Without a current order both are false.
        activeOrder = isPreFinishStatus();
        orderFinished = order != null && order.getState() != null
                && ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getFinishedStatuses().contains(order.getState());
    }

    /**
     * Forgets what was known about the previous current order: status flags, last status and the
     * track and edit state.
     */
    public void resetOrderState() {
        activeOrder = false;
        orderFinished = false;
        cancelRequested = false;
        lastOrderState = null;
        lastTimestamp = null;
        editableOrder = null;
    }

    public boolean hasActiveOrder() {
        return activeOrder;
    }

    public void setActiveOrder(boolean activeOrder) {
        this.activeOrder = activeOrder;
    }

    /**
     * True when the current status is in the pending set; no current order gives false.
     */
    public boolean hasPendingOrder() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        return order != null && ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getPendingStatuses().contains(order.getState());
    }

    public boolean isOrderInProgress() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        return order != null && ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getInProgressStatuses().contains(order.getState());
    }

    public void setCrewSelectionMode(boolean crewSelectionMode) {
        this.crewSelectionMode = crewSelectionMode;
    }

    public void setOrdersListOpened(boolean ordersListOpened) {
        this.ordersListOpened = ordersListOpened;
    }

    public void setCrewTypeChanged(boolean crewTypeChanged) {
        this.crewTypeChanged = crewTypeChanged;
    }

    public void setOrderTypeChanged(boolean orderTypeChanged) {
        this.orderTypeChanged = orderTypeChanged;
    }

    /**
     * A crew type change is waiting for new preliminary info.
     */
    public boolean hasWaitingFirstOrder() {
        return crewTypeChanged;
    }

    /**
     * An order type change is waiting for new preliminary info.
     */
    public boolean hasWaitingSecondOrder() {
        return orderTypeChanged;
    }

    public void setDeliveryMode(boolean deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    /**
     * Delivery orders have no intermediate stops.
     */
    public boolean canAddStops() {
        return isStopsEnabled() && !deliveryMode;
    }

    public Crew getAssignedCrew() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        return order != null ? order.getDriver() : null;
    }

    public boolean isCrewExcluded(Crew crew) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        return order != null && order.isExcludedDriver(crew);
    }

    /**
     * An automatic search goes to any crew, so no crew stays picked.
     */
    public void prepareAutoSearch() {
        setSelectedCrew(null);
    }

    /**
     * Unselecting drops the picked crew; selecting leaves it to setCrew on the draft.
     */
    public void setCrewSelected(boolean crewSelected) {
        if (!crewSelected) {
            setSelectedCrew(null);
        }
    }

    public void resetCrew() {
        setSelectedCrew(null);
    }

    /**
     * The draft wrapped for the orders list, once it has a departure; null before that.
     */
    public PreliminaryOrder getPreliminaryOrder() {
        Order2 order = orderDetails;
        if (order == null || order.getSourceAddress() == null || order.getSourceAddress().isEmpty()) {
            return null;
        }
        return new PreliminaryOrder(order);
    }

    public int getSelectedArrivalIndex() {
        return selectedArrivalIndex;
    }

    public void setSelectedArrivalIndex(int selectedArrivalIndex) {
        this.selectedArrivalIndex = selectedArrivalIndex;
    }

    /**
     * Route index: 0 is the departure. An index out of range changes nothing.
     */
    public void removeAddressAt(int index) {
        Order2 order = orderDetails;
        if (order != null && index >= 0 && index < order.getAddresses().size()) {
            order.getAddresses().remove(index);
        }
    }

    public boolean hasMultipleAddresses() {
        return orderDetails != null && orderDetails.getAddressCount() > 1;
    }

    /**
     * Departure and destination are both set and located.
     */
    public boolean areAddressesSelected() {
        return apiClient.isRouteComplete();
    }

    /**
     * Every route point entered so far is located.
     */
    public boolean arePointsReady() {
        // Needs a draft and no route point left unconfirmed by the API client.
        return orderDetails != null && !apiClient.hasUnconfirmedPoint();
    }

    /**
     * A route has been calculated for the entered points.
     */
    public boolean isRouteReady() {
        GpsLocation[] routePoints = getPreliminaryRoutePoints();
        return routePoints != null && routePoints.length > 0;
    }

    /**
     * No stop between departure and destination was left unrecognized.
     */
    public boolean isViaPointReady() {
        return orderDetails != null && !apiClient.hasFlaggedStop();
    }

    public boolean hasStops() {
        return orderDetails != null && !orderDetails.getStopAddresses().isEmpty();
    }

    public boolean hasEmptyStops() {
        return orderDetails != null && apiClient.hasUnconfirmedStop();
    }

    public boolean hasOrderChanges() {
        return editableOrder != null && editableOrder.getChangeChecker().hasChanges(EditableOrder.ChangeType.ALL);
    }

    public boolean isTrackEditEnabled() {
        return OrderSettings.isUpdateOrderEnabled();
    }

    /**
     * Requirements can be added or removed on a new order, or on a created one that can still be
     * edited.
     */
    public boolean isAddActionAllowed() {
        // True while no edit is in progress, or while the current order is still editable.
        return editableOrder == null || isOrderEditable();
    }

    public boolean isRemoveActionAllowed() {
        return editableOrder == null || isOrderEditable();
    }

    public boolean isPreliminaryCostLoading() {
        return preliminaryCostLoading;
    }

    public boolean isCrewGroupsMode() {
        return OrderSettings.isCrewGroupsModeEnabled();
    }

    public boolean isCrewTypesMode() {
        return !OrderSettings.isCrewGroupsModeEnabled();
    }

    public int getPreOrderMinMinutes() {
        return OrderSettings.getMinTimeLimitForPriorOrder();
    }

    /**
     * The warning that a pre-order is not guaranteed.
     */
    public boolean isPreOrderWarningEnabled() {
        return OrderSettings.isPriorOrderNotGuaranteed();
    }

    public boolean isOtherPhoneEnabled() {
        return !OrderSettings.isOrderFriendDisabled();
    }

    public boolean isEntranceCommentEnabled() {
        return OrderSettings.isEntranceCommentMode();
    }

    public boolean areShortcutsEnabled() {
        return OrderSettings.isShortcutsEnabled();
    }

    /**
     * The taxi company cannot be changed while orders exist.
     */
    public boolean canChangeCompany() {
        return !hasCurrentOrders();
    }

    public boolean shouldIncludeSpecialTransport() {
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        return clientInfo != null && clientInfo.hasSpecialTransportAccess();
    }

    public CrewTypesResult getCrewTypesCache() {
        return CrewTypesProvider.getInstance().getData();
    }

    public boolean hasOrdersWithRequirements() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        return order != null && order.getServices() != null && !order.getServices().isEmpty();
    }

    public boolean hasPendingOrderRequirements() {
        return editableOrder != null && editableOrder.getRequirements() != null && !editableOrder.getRequirements().isEmpty();
    }

    public boolean hasComment() {
        return orderDetails != null && !TextUtils.isEmpty(orderDetails.getComment());
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setDriverLocation(Location driverLocation) {
        this.driverLocation = driverLocation;
    }

    public void setSentLocation(Location sentLocation) {
        this.sentLocation = sentLocation;
    }

    /**
     * Chat history is paged by the repository's page size.
     */
    public int getHistoryPageSize() {
        return ChatRepository.PAGE_SIZE;
    }

    /**
     * Duration of the last order status request, in milliseconds; it is spread over the track
     * points of the next poll.
     */
    public void recordRequestDuration(long duration) {
        trackDuration = duration;
    }

    public long getTrackDuration() {
        return trackDuration;
    }
}
