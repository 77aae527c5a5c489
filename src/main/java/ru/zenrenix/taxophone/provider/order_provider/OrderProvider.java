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
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.loyalty.LoyaltyProvider;
import ru.zenrenix.taxophone.provider.order_provider.json.ChatRepository;
import ru.zenrenix.taxophone.provider.order_provider.json.CrewRequest;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderApiClient;
import ru.zenrenix.taxophone.provider.order_provider.json.ContactPhoneReader;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderFilter;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderListLoader;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderRatingApi;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderStatusFetcher;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderStopCatalog;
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
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteStop;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.AutoPayment;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.Order;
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

    private static OrderProvider ourInstance;
    private static AddressBeforeCreating pendingAddress;
    private static List<AddressBeforeCreating> pendingAddresses;
    private static TimeZoneInfo pendingTimeZone;
    private String departureErrors = "";
    private String arrivalErrors = "";
    private int pendingCrewId = -1;
    private PublishSubject<GpsLocation[]> gpsLocationsSubject = PublishSubject.create();
    private PublishSubject<OrderPreliminaryInfo> preliminaryInfoSubject = PublishSubject.create();
    private PublishSubject<EditableOrder> editableOrderSubject = PublishSubject.create();
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private Order2 orderDetails = new Order2();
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
    private EditableOrder editableOrder;
    private OrderFilter orderFilter;
    private OrderPreliminaryInfo preliminaryInfo;
    private long pendingOrderId;

    /**
     * Static pending values are consumed once and then cleared. The time zone is applied only
     * together with a non-empty address list; otherwise it stays pending. pendingAddress is
     * applied after the list, so it replaces the source address the list set.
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
     * Keeps only entries whose "id" matches a known requirement, preserving their order. Null and
     * JSON-null entries are dropped. Every other entry must be an object with a numeric "id", or
     * getAsInt throws. A null or empty input, or a missing catalogue, returns the input unchanged.
     */
    private JsonArray filterKnownRequirements(JsonArray requirementsArray) {
        RequirementsProvider requirementsProvider = RequirementsProvider.getInstance();

        List<Requirement> allRequirements = requirementsProvider.getRequirements(false);

        if (requirementsArray != null && requirementsArray.size() > 0 && allRequirements != null) {
            JsonArray filteredRequirementsArray = new JsonArray();

            for (int i = 0, requirementsArraySize = requirementsArray.size(); i < requirementsArraySize; i++) {
                JsonElement requirement = requirementsArray.get(i);
                if (requirement == null || requirement.isJsonNull()) continue;

                JsonObject requirementObject = requirement.getAsJsonObject();
                int requirementId = requirementObject.get("id").getAsInt();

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
     * Lazily created. destroy() resets the instance, so callers should not hold on to an old one.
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
     * An empty number is ignored. Otherwise prefix plus normalised number is formatted and stored
     * as the draft's phone to dial.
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
        apiClient.applyPromoCode(orderManager.getCurrentOrder());
    }

    private static void sendRating(int rank, String answer) throws Exception {

        OrderRatingApi.sendRating(rank, answer);
    }

    /**
     * The client connection is ensured only for a successful response while a referral is
     * available, active and not yet completed. The response itself is passed through unchanged.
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
     * Only prior orders get a time zone, and the order is changed in place.
     */
    private Order applyTimeZone(Order order) {
        if (order.isPrior()) {
            order.setTimeZone(
                    TimeZoneProvider.getInstance().getTimeZoneForOrderItem(order)
            );
        }
        return order;
    }

    private OrderPreliminaryInfo loadPreliminaryInfo(String token, String cityCode) throws Exception {
        return apiClient.getPreliminaryInfo(token, cityCode);
    }

    private OrderPreliminaryInfo onPreliminaryLoaded(OrderPreliminaryInfo info) throws Exception {

        // Route points are stored only for non-null info.
        if (info != null) {
            setRoutePoints(info.getRoutePoints());
        }

        setRouteUpdateNeeded(false);

        return info;
    }

    private List<GpsLocation> getOrderRoute(long orderId) throws Exception {
        return apiClient.getRoute(orderId);
    }

    /**
     * Stashes the draft addresses in a static so that an instance created after destroy() starts
     * with them.
     */
    public static void refreshPendingAddresses() {
        if (OrderProvider.getInstance().getOrderDetails() != null) {
            pendingAddresses = OrderProvider.getInstance().getOrderDetails().getAddresses();
        }
    }

    /**
     * Analytics and the client check fire only when the status differs from the last one seen.
     * lastOrderState is overwritten even with null, so a later non-null status counts as a change
     * again.
     */
    private void onOrderStatusChanged(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder) throws Exception {

        if (currentOrder != null) {
            String newState = currentOrder.getStatus();

            if (newState != null && !newState.equals(lastOrderState)) {
                AnalyticsProvider.getInstance().trackStatusChanged();

                ClientInfo clientInfo = ClientTypeManager.getInstance().getClientInfo();
                // The order belongs to a different client than the one loaded, so client info is
                // refreshed.
                if (clientInfo != null && currentOrder.getClientId() != clientInfo.getId()) {
                    ClientTypeManager.getInstance().refreshClientInfo();
                }
            }
            lastOrderState = newState;

            Logger.getInstance().logDebug(OrderProvider.class, "Получены данные по статусу заказа: " + newState);
        }
    }

    public static void setPendingAddress(AddressBeforeCreating address) {
        pendingAddress = address;
    }

    public Crew getCrew() {
        Order2 order = orderDetails;
        if (order != null) {
            return order.getCrew();
        }
        return null;
    }

    public boolean hasCrew() {
        return orderDetails != null && orderDetails.getCrew() != null;
    }

    private void mergeTracks(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order, ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order previousOrder) {
        OrderUtils.mergeTrackPoints(order, previousOrder);
    }

    /**
     * Fills the shared filter only when the order has an auto-payment with a non-empty hold
     * status. The order id and vtm key are also stored as strings.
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

    public boolean needsRequirements() {
        return apiClient.needsRequirements();
    }

    private boolean isOrderInStatusNeeded() {
        return apiClient.isOrderInStatusNeeded();
    }

    public boolean canCalculateCost() {
        return apiClient.canCalculateCost();
    }

    public boolean isDestinationEnabled() {
        return OrderSettings.isDestinationEnabled();
    }

    public boolean isStopsEnabled() {
        return OrderSettings.isStopsEnabled();
    }

    /**
     * Returns one minute before the current server time. For example, a server time of 12:00:30
     * gives 11:59:30.
     */
    private Date getMinPreOrderDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeZoneProvider.getInstance().toServerTime(new Date()));
        calendar.add(Calendar.SECOND, -60);
        return calendar.getTime();
    }

    public boolean isAppModeDefault() {
        return OrderSettings.isAppModeDefault();
    }

    public boolean isAppModeAlternate() {
        return OrderSettings.isAppModeAlternate();
    }

    public boolean isPrevDisplayEnabled() {
        return OrderSettings.isPrevDisplayEnabled();
    }

    public boolean isChooseCrewOnMainScreen() {
        return OrderSettings.isChooseCrewOnMainScreen();
    }

    public int getPriorOrderDaysBeforeLimit() {
        return OrderSettings.getPriorOrderDaysBeforeLimit();
    }

    public boolean isPriorOrdersEnabled() {
        return OrderSettings.isPriorOrdersEnabled();
    }

    private long getOrderId() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();
        return currentOrder != null ? currentOrder.getId() : 0;
    }

    public boolean isOrderCommentEnabled() {
        return OrderSettings.isOrderCommentEnabled();
    }

    public boolean isOrderFriendDisabled() {
        return !OrderSettings.isOrderFriendEnabled();
    }

    public boolean hasEntranceField() {
        return OrderSettings.hasEntranceField();
    }

    public boolean isEntranceFieldMode() {
        return OrderSettings.isEntranceFieldMode();
    }

    private void connectCurrentWithDriver() throws Exception {
        apiClient.connectWithDriver(orderManager.getCurrentOrder());
    }

    private Boolean updateOrder(JsonObject data) throws Exception {
        return apiClient.updateOrder(data);
    }

    /**
     * The draft's crew is copied onto the current order only after a successful request.
     */
    private void setOrderCrew(Boolean success) throws Exception {
        if (orderManager.getCurrentOrder() != null && success) {
            orderManager.getCurrentOrder().setCrew(orderDetails.getCrew());
        }
    }

    private Boolean setCrewRequest() throws Exception {
        return crewRequest.request();
    }

    public boolean isEntranceEmpty() {
        return orderDetails.getSourceAddress() == null || TextUtils.isEmpty(orderDetails.getSourceAddress().getEntrance());
    }

    /**
     * Minutes are the remainder after whole hours. For 3725 s, toHours gives 1 and toMinutes gives
     * 62, so the result is 1 h 2 min. 1500 s shows only 25 min. With no current order the result
     * is 0 min.
     */
    public String getTripDuration() {
        long totalSeconds = orderManager.getCurrentOrder() != null ? orderManager.getCurrentOrder().getTripTime() : 0;
        long hours = TimeUnit.SECONDS.toHours(totalSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(totalSeconds) - (TimeUnit.SECONDS.toHours(totalSeconds) * 60);

        if (hours == 0) {
            return TaxophoneApplication.getAppContext().getString(R.string.time_minutes_abbr, minutes);
        } else {
            return TaxophoneApplication.getAppContext().getString(R.string.time_hours_minutes_abbr, hours, minutes);
        }
    }

    public String getFormattedDistance() {
        double distance = orderManager.getCurrentOrder() != null ? orderManager.getCurrentOrder().getDistance() : 0;
        return DecimalFormatFactory.formatValue(DecimalFormatFactory.createFormatter(distance));
    }

    private static void logException(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private static void doNothing() throws Exception {
    }

    /**
     * Nothing happens unless the server reports success with an order id. The new order becomes
     * current and is tracked, and the selected crew is cleared unless the crew provider keeps its
     * selection.
     */
    private OrderCreateResponse onOrderCreated(OrderCreateResponse response) throws Exception {
        if (response.isSuccess() && response.getOrderId() != null) {
            orderManager.selectOrder(response.getOrderId().longValue());
            OrderTrackingStore.trackOrder(response.getOrderId().longValue());
            LoyaltyProvider.getInstance().refreshReferral();
            PaymentProvider.getInstance().resetPaymentSelection();
            AnalyticsProvider.getInstance().trackOrderCreated();
            AnalyticsProvider.getInstance().trackOrderPayment();
            AnalyticsProvider.getInstance().trackOrderTariff();
            AnalyticsProvider.getInstance().trackOrderRoute();

            boolean clearInput = !CrewProvider.getInstance().isCrewSelectionKept();
            if (clearInput) {
                CrewProvider.getInstance().clearSelectedCrew();
            }
        }
        return response;
    }

    public boolean isPreCalculation() {
        return orderManager.getCurrentOrder() != null && !orderManager.getCurrentOrder().isFinalCost();
    }

    public boolean isPostCalculation() {
        return orderManager.getCurrentOrder() != null && orderManager.getCurrentOrder().isFinalCost();
    }

    public boolean hasCurrentOrder() {
        return orderManager.getCurrentOrder() != null;
    }

    public void addUntrackedCurrentOrder() {
        if (orderManager.getCurrentOrder() == null) {
            return;
        }
        OrderTrackingStore.addUntracked(orderManager.getCurrentOrder().getId());
    }

    public void removeCompletionCurrentOrder() {
        if (orderManager.getCurrentOrder() == null) {
            return;
        }
        OrderTrackingStore.removeCompletion(orderManager.getCurrentOrder().getId());
    }

    public boolean isRouteValid() {
        boolean emptyAddressAllowed = isEmptyAddressAllowed();
        boolean manualAddressAllowed = isManualAddressAllowed();
        boolean arrivalWithoutCoordinatesAllowed = isArrivalWithoutCoordinatesAllowed();
        AddressBeforeCreating source = orderDetails.getSourceAddress();
        boolean destinationRequiredForPayment = PaymentProvider.getInstance().isDestinationRequiredForPayment();

        // Departure is valid when: empty addresses are allowed and there is no source or no source
        // text; or manual addresses are allowed and the source has text but no coordinates; or the
        // source has coordinates. The second clause is reached with a null source only when empty
        // addresses are not allowed, so it cannot dereference null.
        boolean departureValid = emptyAddressAllowed && source == null
                || emptyAddressAllowed && TextUtils.isEmpty(source.getAddressText())
                || manualAddressAllowed && source != null && !source.hasCoordinates() && !TextUtils.isEmpty(source.getAddressText())
                || source != null && source.hasCoordinates();

        AddressBeforeCreating destination = orderDetails.getDestinationAddress();
        boolean arrivalValid;
        // A destination with coordinates never makes this condition true when arrival is required.
        // When arrival is not required, the route is rejected only when a destination exists
        // without coordinates and such arrivals are not allowed.
        if (isArrivalRequired()
                ? (!emptyAddressAllowed || destination != null)
                && (!emptyAddressAllowed || !TextUtils.isEmpty(destination.getAddressText()))
                && (!manualAddressAllowed || destination == null || destination.hasCoordinates() || TextUtils.isEmpty(destination.getAddressText()))
                && (destination == null || !destination.hasCoordinates())
                : !arrivalWithoutCoordinatesAllowed && destination != null && !destination.hasCoordinates()) {
            arrivalValid = false;
        } else {
            arrivalValid = true;
        }

        // Both the departure and arrival labels accumulate in departureErrors. The string is
        // rebuilt on every call, so it reflects only the latest check.
        departureErrors = "";

        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        boolean hourlyCrewType = crewType != null && crewType.isHourly();

        // an hourly tariff needs no destination
        if (hourlyCrewType) {
            arrivalValid = true;
        }
        // This runs after the hourly override: when payment requires a destination, it must have
        // both coordinates and text unless the tariff is hourly.
        if ((destination == null || !destination.hasCoordinates() || TextUtils.isEmpty(destination.getAddressText()))
                && destinationRequiredForPayment && !hourlyCrewType) {
            arrivalValid = false;
        }

        if (!departureValid) {
            departureErrors = departureErrors + TaxophoneApplication.getAppContext().getString(R.string.departure_address);
        }
        if (!arrivalValid) {
            departureErrors = departureErrors + TaxophoneApplication.getAppContext().getString(R.string.arrival_address);
        }
        return departureValid && arrivalValid;
    }

    public boolean isRouteCoordinatesValid() {
        // When the check is off, this returns true and leaves arrivalErrors as it was from the
        // last call.
        if (!OrderSettings.isCoordinatesCheckEnabled()) {
            return true;
        }

        AddressBeforeCreating source = orderDetails.getSourceAddress();
        boolean departureValid = source != null && source.hasCoordinates();

        AddressBeforeCreating destination = orderDetails.getDestinationAddress();
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        boolean hourlyCrewType = crewType != null && crewType.isHourly();
        // Arrival fails only if it is required, the destination lacks coordinates, and the tariff
        // is not hourly.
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
        return OrderSettings.isArrivalRequired();
    }

    public boolean isManualAddressAllowed() {
        return OrderSettings.isManualAddressAllowed();
    }

    public boolean isArrivalWithoutCoordinatesAllowed() {
        return OrderSettings.isArrivalWithoutCoordinatesAllowed();
    }

    public boolean isEmptyAddressAllowed() {
        return OrderSettings.isEmptyAddressAllowed();
    }

    public String getDepartureErrors() {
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

    public int getPendingCrewId() {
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

    public int getMaxOrdersCount() {
        return OrderSettings.getMaxOrdersCount();
    }

    public boolean isMultipleOrdersEnabled() {
        return OrderSettings.isMultipleOrdersEnabled();
    }

    public String getLastOrderState() {
        return lastOrderState;
    }

    public boolean isUpdatingOrder() {
        return updatingOrder;
    }

    public String getCrewPhone() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();
        if (currentOrder == null) {
            return "";
        }
        Crew crew = currentOrder.getCrew();
        if (crew == null) {
            return "";
        }
        return crew.getDriverPhone();
    }

    public boolean isLastOrderStateFinished() {
        return getLastOrderState() != null
                && ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getFinishedStatuses().contains(getLastOrderState());
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public GpsLocation[] getPreliminaryRoutePoints() {
        OrderPreliminaryInfo info = this.preliminaryInfo;
        if (info == null) {
            return null;
        }
        return info.getRoutePoints();
    }

    public void clearPreliminaryRoutePoints() {
        OrderPreliminaryInfo info = this.preliminaryInfo;
        if (info != null) {
            info.setRoutePoints(null);
        }
    }

    /**
     * The JSON snapshot is taken when this method is called. Later changes to the order are not
     * sent.
     */
    public Single<Boolean> updateOrderRequirements() {
        JsonObject order = apiClient.getOrderJson(getOrderId());
        return Single.fromCallable(() -> updateOrder(order)).map(success -> applyRequirements(order, success));
    }

    public String getOrderPhone() {
        return orderDetails.getPhoneToDial();
    }

    public boolean isFlightNumberEnabled() {
        return OrderSettings.isFlightNumberEnabled();
    }

    public boolean isNoCarsFoundNotificationEnabled() {
        return OrderSettings.isNoCarsFoundNotificationEnabled();
    }

    public boolean isCurrentOrderNotInTrackedStatus() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        if (currentOrder == null) {
            return false;
        }

        String status = currentOrder.getStatus();

        return !TextUtils.isEmpty(status) && ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getUntrackedStatuses().contains(status);
    }

    public Single<String> readPhoneNumberAsync(Uri contactData) {
        return Single.fromCallable(() -> readPhoneNumber(contactData))
                .doOnSuccess(phone -> storeOrderKey(phone));
    }

    private static String readPhoneNumber(Uri contactData) throws Exception {
        return ContactPhoneReader.readPhoneNumber(contactData);
    }

    /**
     * In single-order mode this is true only when there is no current order. In multi-order mode
     * only urgent orders count: with a maximum of 3 and 2 urgent orders it is true, and with 3 it
     * is false.
     */
    public boolean isOrderNotPresent() {
        boolean singleOrderNotPresent = !isMultipleOrdersEnabled() && getCurrentOrder() == null;
        boolean companionOrdersNotFull = isMultipleOrdersEnabled() && getUrgentOrdersCount() < getMaxOrdersCount();

        return singleOrderNotPresent || companionOrdersNotFull;
    }

    /**
     * A null timestamp gives the minimum pre-order time, but that value is not stored. A set
     * timestamp is clamped and written back, so later calls see the clamped value.
     */
    public String getLastTimestamp() {
        if (lastTimestamp == null) {
            return DateUtils.formatDate(getMinPreOrderDate());
        } else {
            lastTimestamp = OrderUtils.clampTimestamp(lastTimestamp);
            return lastTimestamp;
        }
    }

    /**
     * Token and city code are read when this method is called, not inside the lambda.
     */
    public Single<Boolean> sendChatMessageAsync(ChatMessage chatMessage) {
        final String token = AuthProvider.getInstance().getToken();
        final String cityCode = CityProvider.getInstance().getCityCode();

        return Single.fromCallable(() -> sendChatMessage(token, cityCode, chatMessage));
    }

    private Boolean sendChatMessage(String token, String cityCode, ChatMessage chatMessage) throws Exception {

        // -1 is sent as the order id when there is no current order.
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
     * The tick value is not used; each call sends the stored last-read message id for the current
     * order.
     */
    private Long sendChatReadMarker(long orderId, Long tick) throws Exception {

        String token = AuthProvider.getInstance().getToken();
        String cityCode = CityProvider.getInstance().getCityCode();

        return chatRepository.sendReadMarker(token, cityCode, orderId, getLastReadMessageId());
    }

    public boolean isTripCostShownOnCompletion() {
        return OrderSettings.isTripCostShownOnCompletion();
    }

    /**
     * The pre-order date comes from the picker calendar. The source address is replaced with an
     * empty one and the comment is cleared.
     */
    public void resetPreOrderDate() {
        if (orderDetails != null) {
            Date dateFromPicker = MenuSelectPreOrderView.PickerDates.getCalendar().getTime();

            orderDetails.setSourceDate(dateFromPicker);
            orderDetails.setSourceAddress(new AddressBeforeCreating());
            orderDetails.setComment(null);
        }
    }

    public boolean canEditOrder() {
        return apiClient.canEditOrder();
    }

    public boolean canChangeAddresses() {
        return apiClient.canChangeAddresses();
    }

    public boolean canChangeCrewType() {
        return apiClient.canChangeCrewType();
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
     * The current order takes precedence over the draft.
     */
    public boolean isPriorOrder() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getInstance().getCurrentOrder();
        if (currentOrder != null) {
            return currentOrder.isPrior();
        }
        Order2 order = getInstance().getOrderDetails();
        if (order != null) {
            return order.isPrior();
        }
        return false;
    }

    public OrderFilter getOrderFilter() {
        if (orderFilter == null) {
            orderFilter = new OrderFilter();
        }
        return orderFilter;
    }

    public boolean isClientChatAvailable() {
        return chatRepository.isChatAvailable();
    }

    public boolean isPreOrderChatAllowed() {
        return OrderSettings.isExtendedStatusesEnabled();
    }

    public boolean isChatWithDriverAvailable() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = orderManager.getCurrentOrder();
        return isClientChatAvailable() && order != null && order.isChatEnabled();
    }

    private List<Order> fetchOrdersByUser(String orderIds) throws Exception {
        return orderListLoader.loadOrdersSync(orderIds);
    }

    public boolean getSelectedOrderDetail() {
        return apiClient.getSelectedOrderDetail();
    }

    public boolean isDriverRefused() {

        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        if (currentOrder == null) {
            return false;
        }

        String orderStatus = currentOrder.getStatus();

        if (orderStatus == null) {
            return false;
        }
        return orderStatus.equals("driver_refused");
    }

    public boolean canCancelOrder() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        return order != null &&
                OrderSettings.isExtendedStatusesEnabled() &&
                ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getCancellableStatuses().contains(order.getStatus());
    }

    public boolean isPreFinishStatus() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        return order != null && ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getPreFinishStatuses().contains(order.getStatus());
    }

    public EditableOrder getEditableOrder() {
        return editableOrder;
    }

    private SingleSource<OrderCreateResponse> resolveAddressModels(OrderCreateResponse response) throws Exception {
        return AddressManager.getInstance().resolveAddresses(orderDetails.getAddresses(), response);
    }

    private SingleSource<List<Order>> mapOrders(List<Order> orders) throws Exception {
        return Flowable.fromIterable(orders)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(this::applyTimeZone)
                .toList();
    }

    private void applyTimeZoneToOrder(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();
        Order2 tempOrder = getOrderDetails();

        // The current order's zone takes precedence over the draft's, and each is used only when
        // its pickup matches this order's pickup.
        if (currentOrder != null && currentOrder.getTimeZone() != null && isSameLocation(currentOrder.getSourceAddress(), order.getSourceAddress())) {
            order.setTimeZone(currentOrder.getTimeZone());
        } else if (tempOrder != null && tempOrder.getTimeZone() != null && isSameLocation(tempOrder.getSourceAddress(), order.getSourceAddress())) {
            order.setTimeZone(tempOrder.getTimeZone());
        }
    }

    /**
     * Clears the new order's time zone when its pickup differs, at 6 decimals, from the existing
     * order's pickup. Nothing happens when either pickup lacks coordinates.
     */
    private void applyTimeZoneOnChange(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order existingOrder, ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) {
        if (existingOrder != null) {
            AddressAfterCreating startAddress = existingOrder.getSourceAddress();
            AddressAfterCreating endAddress = order.getSourceAddress();
            if (startAddress != null && startAddress.hasCoordinates() && endAddress != null && endAddress.hasCoordinates()) {
                if (NumberUtils.round(startAddress.getLatitude(), 6) != NumberUtils.round(endAddress.getLatitude(), 6) ||
                        NumberUtils.round(startAddress.getLongitude(), 6) != NumberUtils.round(endAddress.getLongitude(), 6)) {
                    order.setTimeZone(null);
                }
            }
        }
    }

    /**
     * Coordinates are compared after rounding to 6 decimals. For example, 55.7558261 and
     * 55.7558259 both become 55.755826 and count as the same place. When either side lacks
     * coordinates the result is true, and when either side is null it is false.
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
     * A null editable order falls back to a request built from the draft. Otherwise urgent is the
     * inverse of prior and the in-status flag is always false.
     */
    public Single<OrderPreliminaryInfo> requestPreliminaryInfo(EditableOrder editableOrder) {

        if (editableOrder != null) {
            OrderRequest order = new OrderRequest();

            order.setAddresses(editableOrder.getAddresses());
            order.setUrgent(!editableOrder.isPrior());
            order.setSourceTime(editableOrder.getSourceTime());
            order.setComment(editableOrder.getComment());
            order.setCrewTypeId(editableOrder.getCrewTypeId());
            order.setUseBonus(LoyaltyProvider.getInstance().isBonusEnabled());
            order.setOrderInStatusNeeded(false);
            order.setCashless(editableOrder.isCashless());
            order.setAccount(editableOrder.getAccount());
            order.setCrewGroupIds(CrewTypesProvider.getInstance().getCrewGroupIds());

            ClientInfo clientInfo = ClientTypeManager.getInstance().getClientInfo();
            order.setClientId((clientInfo != null) ? Integer.valueOf(clientInfo.getId()) : null);

            return Single.fromCallable(() -> calculatePreliminary(order, editableOrder));
        } else {
            return calculatePreliminaryRequest();
        }
    }

    /**
     * Does nothing without a current order. Requirements are copied into a new list so that edits
     * do not touch the order's own list. urgent is stored as the inverse of prior.
     */
    public void initEditableOrder() {

        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        if (currentOrder != null) {
            EditableOrder editableOrder = new EditableOrder(currentOrder.getId());
            editableOrder.setOrder(currentOrder);

            if (currentOrder.getRequirements() != null && !currentOrder.getRequirements().isEmpty()) {
                editableOrder.setRequirements(new ArrayList<>(currentOrder.getRequirements()));

            }
            editableOrder.setCrewTypeId(Integer.valueOf(currentOrder.getCrewTypeId()));
            editableOrder.setSourceTime(currentOrder.getSourceTime());
            editableOrder.setComment(currentOrder.getComment());
            editableOrder.setPrior(currentOrder.isPrior());
            editableOrder.setPaymentType(currentOrder.getPaymentType());
            editableOrder.setCardToken(currentOrder.getCardToken());
            editableOrder.setAccount(currentOrder.getAccount());
            editableOrder.setUrgent(Boolean.valueOf(!currentOrder.isPrior()));
            editableOrder.setTimeZone(currentOrder.getTimeZone());

            setEditableOrder(editableOrder);
        }
    }

    /**
     * True when a route update is flagged, or when the first two addresses both have coordinates
     * and the order has no route points yet.
     */
    public boolean isSingleAddressOrder() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        boolean isSingleAddressOrder = false;

        if (currentOrder != null) {
            boolean defaultStrategy = currentOrder.isRouteUpdateNeeded();

            List<AddressAfterCreating> addresses = currentOrder.getAddresses();
            GpsLocation[] tracks = currentOrder.getRoutePoints();

            isSingleAddressOrder = defaultStrategy || (addresses != null && addresses.size() > 1 && addresses.get(0).hasCoordinates() && addresses.get(1).hasCoordinates() && (tracks == null || tracks.length == 0));
        }

        return isSingleAddressOrder;
    }

    public void applyRoutePoints() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        if (editableOrder != null && currentOrder != null && editableOrder.getRoutePoints() != null) {
            currentOrder.setRoutePoints(editableOrder.getRoutePoints());
        }
    }

    public PublishSubject<EditableOrder> getEditableOrderSubject() {
        return editableOrderSubject;
    }

    public boolean isQueuedStatus() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        return order != null &&
                OrderSettings.isExtendedStatusesEnabled() &&
                ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getQueuedStatuses().contains(order.getStatus());
    }

    public boolean isCrewOnWayStatus() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();
        return order != null && ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order.getCrewOnWayStatuses().contains(order.getStatus());
    }

    /**
     * The filter is used once and then dropped; the next getOrderFilter() starts with a new empty
     * one.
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

            PaymentProvider paymentManager = PaymentProvider.getInstance();
            paymentManager.getPaymentSettings().savePaymentInfo(details.getClientPayment(), details.getAutoPayment(), details.getClientName());

            ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = new ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order(details);

            // This takes the photo from the current order's crew, but the block below overwrites
            // it with the draft crew's photo when that crew exists.
            String lastCrewPhoto = null;
            // Copied before the current order is replaced below.
            if (orderManager.getCurrentOrder() != null && orderManager.getCurrentOrder().getCrew() != null) lastCrewPhoto = orderManager.getCurrentOrder().getCrew().getPhoto();
            List<ChatMessage> chatMessages = null;
            if (orderManager.getCurrentOrder() != null && orderManager.getCurrentOrder().getChatMessages() != null && !orderManager.getCurrentOrder().getChatMessages().isEmpty()) {
                chatMessages = new ArrayList<>(orderManager.getCurrentOrder().getChatMessages());
            }

            // Crew photos are reused only once the previous order has left the "new" status. The
            // driver photo is kept only for the same driver id, and the car photo only for the
            // same car id.
            if (orderManager.getCurrentOrder() != null && orderManager.getCurrentOrder().getStatus() != null && !orderManager.getCurrentOrder().getStatus().equals("new")) {
                Crew lastCrewDetails = getInstance().getCrew();
                String lastCrewCarPhoto = null;
                if (lastCrewDetails != null) {
                    lastCrewCarPhoto = lastCrewDetails.getCarPhoto();
                    lastCrewPhoto = lastCrewDetails.getPhoto();
                }

                if (order.getCrew() != null && lastCrewDetails != null && lastCrewDetails.getDriverId() == order.getCrew().getDriverId()) {
                    order.getCrew().setPhoto(lastCrewPhoto);
                    order.getCrew().setCrewGroup(details.getCrewGroup());
                }

                if (order.getCrew() != null && lastCrewDetails != null && lastCrewDetails.getCarId() == order.getCrew().getCarId()) {
                    order.getCrew().setCarPhoto(lastCrewCarPhoto);
                }
            }

            // A copy of the previous chat is attached, so messages are not lost when the order is
            // rebuilt.
            if (chatMessages != null && !chatMessages.isEmpty()) {
                order.setChatMessages(chatMessages);
            }

            // Stops live only on the client side and are carried over from the current order.
            List<RouteStop> stops = getInstance().getCurrentStops();

            if (stops != null) {
                order.setStops(stops);
            }

            // The time zone is first copied from the current order or the draft when the pickup
            // matches. The next call then clears it if the pickup moved relative to the current
            // order, so these two calls must run in this order.
            applyTimeZoneToOrder(order);

            applyTimeZoneOnChange(getCurrentOrder(), order);

            // The pickup and drop-off set on the previous order carry over to the refreshed one.
            Location persistedPickup = getCurrentPickupLocation();

            if (persistedPickup != null && persistedPickup.getLongitude() != 0.0 && persistedPickup.getLongitude() != 0.0) {
                order.setPickupLocation(persistedPickup);
            }

            // Route points and the route-update flag carry over, so the route is not lost on every
            // status refresh.
            if (getCurrentOrder() != null) {
                order.setRoutePoints(getCurrentOrder().getRoutePoints());
                order.setRouteUpdateNeeded(getCurrentOrder().isRouteUpdateNeeded());
            }

            Location persistedDropoff = getCurrentDropoffLocation();

            if (persistedDropoff != null && persistedDropoff.getLongitude() != 0.0 && persistedDropoff.getLongitude() != 0.0) {
                order.setDropoffLocation(persistedDropoff);
            }

            // This runs while the previous order is still current. After setCurrentOrder,
            // getCurrentOrder returns the new object.
            mergeTracks(getInstance().getCurrentOrder(), order);

            orderManager.setCurrentOrder(order);

            // Filter and editable copy are derived from the order that has just been installed, so
            // they must follow setCurrentOrder.
            applyOrderFilter(details);

            initEditableOrder();
        }

        return orderManager.getCurrentOrder();
    }

    /**
     * The photo is requested only when the crew has none yet. Dimension resources are in pixels
     * and rounded to whole pixels. The returned handle is kept in disposables so disposeAll() can
     * reach it.
     */
    private void loadCrewImage(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) throws Exception {
        if (order.getCrew() != null && order.getCrew().getPhoto() == null) {

            int imageWidth = Math.round(TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width));
            int imageHeight = Math.round(TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width));

            io.reactivex.disposables.Disposable disposable = CrewProvider
                    .getInstance()
                    .loadCrewPhoto(order.getCrew(), imageWidth, imageHeight)
                    .subscribe(OrderProvider::doNothing, OrderProvider::logException);

            disposables.add(disposable);
        }
    }

    /**
     * The whole draft is replaced by the cached one. Card settings take precedence when card
     * payment is enabled. Otherwise, with cash enabled, a cashless-only setup forces "cashless"
     * whatever was cached.
     */
    public void restoreOrderFromCache() {
        Order2 cached = OrderCache.getInstance().getOrder();

        if (cached != null) {
            orderDetails = cached;

            ClientInfo clientInfo = ClientTypeManager.getInstance().getClientInfo();

            CrewTypesProvider.getInstance().selectCrewType(OrderCache.getInstance().getCrewType());
            RequirementsProvider.getInstance().setSelectedRequirements(OrderCache.getInstance().getRequirements());

            if (clientInfo != null && clientInfo.isCardPaymentEnabled()) {
                PaymentProvider.getInstance().getPaymentSettings().setPaymentMethod(OrderCache.getInstance().getPaymentMethod());
            }

            if (clientInfo != null && clientInfo.isCardPaymentEnabled()) {
                String paymentType = OrderCache.getInstance().getPaymentType();
                PaymentProvider.getInstance().getPaymentSettings().setPaymentType(paymentType);

                String cardToken = OrderCache.getInstance().getCardToken();

                // The card token is restored only for card payment with a non-empty token.
                if ("card".equals(paymentType) && !TextUtils.isEmpty(cardToken)) {
                    PaymentProvider.getInstance().getPaymentSettings().setCardToken(cardToken);
                }
            } else if (clientInfo != null && clientInfo.isCashPaymentEnabled()) {
                String paymentType = OrderCache.getInstance().getPaymentType();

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

    public void cacheOrder() {
        // Nothing is written unless at least one order exists; the previous cache stays as it was.
        if (orderManager.getOrders().size() > 0) {
            CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();

            OrderCache.getInstance().setOrder(orderDetails)
                    .setCrewType(crewType)
                    .setRequirements(RequirementsProvider.getInstance().getSelectedRequirements(crewType))
                    .setPaymentMethod(PaymentProvider.getInstance().getPaymentSettings().getPaymentMethod())
                    .setPaymentType(PaymentProvider.getInstance().getPaymentSettings().getPaymentType())
                    .setCardToken(PaymentProvider.getInstance().getPaymentSettings().getCardToken());
        }
    }

    public void clearOrderCache() {
        OrderCache.getInstance().clear();
    }

    private List<ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order> updateAndGetOrders(List<Order> orders) throws Exception {
        orderManager.setOrders(orders);
        return orderManager.getOrders();
    }

    /**
     * Drops the singleton; the next getInstance() builds a new one, which picks up any pending
     * static values.
     */
    public void destroy() {
        clearOrders();
        ourInstance = null;
    }

    private List<Order> storeOrders(List<Order> orders) throws Exception {
        orderManager.setOrders(orders);
        return orders;
    }

    public void disposeAll() {
        disposables.clear();
    }

    private List<ChatMessage> fetchChatMessages(String token, String cityCode, long orderId) throws Exception {

        return chatRepository.getMessages(token, cityCode, orderId);
    }

    /**
     * Token and city are read on every call, so a change takes effect on the next tick. The tick
     * value is not used.
     */
    private List<ChatMessage> loadChatMessages(long orderId, Long tick) throws Exception {

        String token = AuthProvider.getInstance().getToken();
        String cityCode = CityProvider.getInstance().getCityCode();

        return chatRepository.getMessages(token, cityCode, orderId);
    }

    /**
     * Route points go to the current order, and the route-update flag is cleared even when the
     * info is null.
     */
    public Single<OrderPreliminaryInfo> fetchPreliminaryInfo() {
        final String token = AuthProvider.getInstance().getToken();
        final String cityCode = CityProvider.getInstance().getCityCode();

        return Single.fromCallable(() -> loadPreliminaryInfo(token, cityCode))
                .map(this::onPreliminaryLoaded);
    }

    public void setLastTimestamp(String timestamp) {
        lastTimestamp = timestamp;
    }

    /**
     * The filtered list is saved only when the update succeeded and "requirements" is a JSON
     * array. It is stored as a JSON string under the current order id and city code.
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

    public Single<List<GpsLocation>> loadOrderRoute(long orderId) {
        return Single.fromCallable(() -> getOrderRoute(orderId));
    }

    public List<GpsLocation> getOrderRouteSync(long orderId) throws IOException {
        return apiClient.getRoute(orderId);
    }

    public Single<OrderPreliminaryInfo> calculatePreliminaryRequest() {
        OrderRequest order = new OrderRequest();

        order.setAddresses(orderDetails.getAddresses());
        order.setUrgent(orderDetails.isUrgent());
        order.setSourceTime(orderDetails.getSourceTime());
        order.setComment(orderDetails.getComment());

        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();

        // -1 stands for "no crew type selected".
        order.setCrewTypeId((crewType == null) ? -1 : crewType.getId().intValue());

        order.setCardToken(PaymentProvider.getInstance().getPaymentSettings().getCardToken());
        // Counted as cashless for both card and corporate payment.
        order.setCashless(PaymentProvider.getInstance().getPaymentSettings().isCardPayment() || PaymentProvider.getInstance().getPaymentSettings().isCorporatePayment());
        order.setUseBonus(LoyaltyProvider.getInstance().isBonusEnabled());
        order.setOrderInStatusNeeded(isOrderInStatusNeeded());
        order.setCrewGroupIds(CrewTypesProvider.getInstance().getCrewGroupIds());
        order.setAccount(PaymentProvider.getInstance().getPaymentSettings().getAccount());

        ClientInfo clientInfo = ClientTypeManager.getInstance().getClientInfo();
        order.setClientId((clientInfo != null) ? Integer.valueOf(clientInfo.getId()) : null);

        return Single.fromCallable(() -> calculatePreliminary(order));
    }

    public Flowable<List<Order>> getRemoteOrderDetails() {

        // Without a login, no request is built and an IOException is returned instead.
        if (!AuthProvider.getInstance().isLoggedIn()) {
            return Flowable.error(new IOException());
        }

        // The tracked ids are turned into a plain comma list: a collection printed as "[12, 34]"
        // becomes "12, 34". An empty collection gives "".
        String orderIdsToRemoveFromQuery = OrderTrackingStore.getTrackedOrders().toString().replaceAll("[\\[\\]]", "");
        return orderListLoader.loadOrders(orderIdsToRemoveFromQuery);
    }

    public Flowable<List<ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order>> getRemoteOrders() {

        if (!AuthProvider.getInstance().isLoggedIn()) {
            return Flowable.error(new IOException());
        }

        String orderIdsToRemoveFromQuery = OrderTrackingStore.getTrackedOrders().toString().replaceAll("[\\[\\]]", "");
        return orderListLoader.loadOrders(orderIdsToRemoveFromQuery)
                .map(this::updateAndGetOrders);
    }

    /**
     * Without a login, no request is made and an IOException is returned. Otherwise orders are
     * fetched, passed through applyTimeZone, and stored in the manager.
     */
    public io.reactivex.Completable loadCompletionOrders() {
        Logger.getInstance().logDebugWithTag(OrderProvider.class, "LOADING", "I started");

        if (!AuthProvider.getInstance().isLoggedIn()) {
            return Observable.error(new IOException()).ignoreElements();
        }

        String orderIdsToRemoveFromQuery = OrderTrackingStore.getTrackedOrders().toString().replaceAll("[\\[\\]]", "");

        return Single.fromCallable(() -> fetchOrdersByUser(orderIdsToRemoveFromQuery))
                .flatMap((io.reactivex.functions.Function<List<Order>, SingleSource<List<Order>>>) this::mapOrders)
                .map(this::storeOrders)
                .ignoreElement();
    }

    /**
     * The token is read when this method is called. The steps run in this order: create the order
     * on the server, resolve address models, run the post-create bookkeeping, then the referral
     * check.
     */
    public Single<OrderCreateResponse> createOrder() {
        String token = AuthProvider.getInstance().getToken();

        return Single.fromCallable(() -> sendCreateOrder(token))
                .flatMap((io.reactivex.functions.Function<OrderCreateResponse, SingleSource<OrderCreateResponse>>) this::resolveAddressModels)
                .map(this::onOrderCreated)
                .map(OrderProvider::checkCrewConnection);
    }

    /**
     * Each tick loads the messages for the given order id, independently of which order is
     * current.
     */
    public Flowable<List<ChatMessage>> pollChatMessages(long orderId) {
        return Flowable.interval(ChatRepository.INITIAL_DELAY_MS.longValue(), ChatRepository.POLL_INTERVAL_MS.longValue(), TimeUnit.MILLISECONDS)
                .map(currentValue -> loadChatMessages(orderId, currentValue));
    }

    public Flowable<Long> pollChatMessageId(long orderId) {
        return Flowable.interval(ChatRepository.INITIAL_DELAY_MS.longValue(), ChatRepository.POLL_INTERVAL_MS.longValue(), TimeUnit.MILLISECONDS)
                .map(currentValue -> sendChatReadMarker(orderId, currentValue));

    }

    /**
     * Each fetched order replaces the current order first. The crew photo load and the status
     * bookkeeping then act on the result.
     */
    public Flowable<ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order> pollCurrentOrder() {
        return OrderStatusFetcher.fetchCurrentOrder()
                .map(this::createOrderFromDetails)
                .doOnNext(this::loadCrewImage)
                .doOnNext(this::onOrderStatusChanged);
    }

    public io.reactivex.Completable rateOrder(final int rank, final String answer) {
        return io.reactivex.Completable.fromAction(() -> sendRating(rank, answer));
    }

    public Single<Order> getHistoryOrder(String orderId) {
        return OrderStatusFetcher.getHistoryOrder(orderId);
    }

    public Single<List<ChatMessage>> getChatMessages(long orderId) {
        final String token = AuthProvider.getInstance().getToken();
        final String cityCode = CityProvider.getInstance().getCityCode();

        return Single.fromCallable(() -> fetchChatMessages(token, cityCode, orderId));
    }

    public void setPendingCrewId(int crewId) {
        pendingCrewId = crewId;
    }

    public void setPendingOrderId(long orderId) {
        pendingOrderId = orderId;
    }

    /**
     * The current client switches only when the order's owner is already known to the client
     * provider.
     */
    public void selectOrder(long orderId) {

        orderManager.selectOrder(orderId);

        ClientTypeManager clientInfoProvider = ClientTypeManager.getInstance();

        if (orderManager.getCurrentOrder() != null) {

            int orderOwner = orderManager.getCurrentOrder().getClientId();

            if (clientInfoProvider.hasClient(orderOwner)) {
                ClientInfo clientInfo = clientInfoProvider.getClient(orderOwner);
                if (clientInfo != null) {
                    clientInfoProvider.setCurrentClient(clientInfo);
                }
            }
        }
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

    public PublishSubject<OrderPreliminaryInfo> getPreliminaryInfoSubject() {
        return preliminaryInfoSubject;
    }

    public void setCrewDetails(Crew crew) {
        if (orderDetails != null) {
            orderDetails.setCrew(crew);
        }
    }

    public void updateCurrentOrderCrew(Crew crew) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().updateCrew(crew);
        }
    }

    public boolean isCurrentOrderCrew(Crew crew) {
        if (getCurrentOrder() != null) {
            return getCurrentOrder().isSameCrew(crew);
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
     * A null list is replaced by a new one holding the stop, and the contains check then skips the
     * second add. An existing stop, by equals, is never added twice. The order's own list is
     * changed in place.
     */
    public void addStop(RouteStop stop) {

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

    public void removeStop(RouteStop stop) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = getCurrentOrder();

        if (currentOrder != null && stop != null) {
            List<RouteStop> stops = currentOrder.getStops();

            if (stops != null) {
                stops.remove(stop);
            }
        }
    }

    public boolean hasStop(RouteStop stop) {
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

    /**
     * The first non-null info is handed to both subjects and stored. After that,
     * gpsLocationsSubject gets a value only when the route arrays differ element by element, and
     * preliminaryInfoSubject gets one only when the info is not equal to the stored one. Passing
     * null clears the stored info without notifying either subject.
     */
    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) {

        if (this.preliminaryInfo == null && preliminaryInfo != null) {
            this.preliminaryInfo = preliminaryInfo;
            gpsLocationsSubject.onNext(preliminaryInfo.getRoutePoints());
            preliminaryInfoSubject.onNext(preliminaryInfo);
            return;
        }

        if (preliminaryInfo != null && !Arrays.equals(this.preliminaryInfo.getRoutePoints(), preliminaryInfo.getRoutePoints())) {
            gpsLocationsSubject.onNext(preliminaryInfo.getRoutePoints());
        }

        OrderPreliminaryInfo previousInfo = this.preliminaryInfo;
        if (previousInfo != null && preliminaryInfo != null && !previousInfo.equals(preliminaryInfo)) {
            preliminaryInfoSubject.onNext(preliminaryInfo);
        }

        this.preliminaryInfo = preliminaryInfo;
    }

    public void setChatMessagesListener(ChatView.MessagesListener listener) {
        ChatRepository chatRepository = this.chatRepository;
        if (chatRepository != null) {
            chatRepository.setMessagesListener(listener);
        }
    }

    public void setMapCentered(boolean mapCentered) {
        this.mapCentered = mapCentered;
    }

    public void setRoutePoints(GpsLocation[] routePoints) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setRoutePoints(routePoints);
        }
    }

    /**
     * A null list on either side counts as different, and two empty lists count as the same.
     * Addresses are compared pairwise by position with equals, and a null entry on either side is
     * skipped rather than treated as a difference.
     */
    public boolean isRoutesDifferent(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order historyItem, ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order onlineOrder) {
        if (historyItem != null && onlineOrder != null) {
            List<AddressAfterCreating> addresses1 = historyItem.getAddresses();
            List<AddressAfterCreating> addresses2 = onlineOrder.getAddresses();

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
            return editableOrder.getChanges().contains(changeType);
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

    public Single<Long> sendOrderReadMarker(long messageId) {
        final String token = AuthProvider.getInstance().getToken();
        final String cityCode = CityProvider.getInstance().getCityCode();

        return Single.fromCallable(() -> sendChatReadMarkerForOrder(token, cityCode, messageId));
    }

    public boolean hasEditableOrder() {
        return editableOrder != null;
    }

    /**
     * setEditableOrder notifies editableOrderSubject only on the move from no editable order to
     * one. Replacing an existing one, or clearing it, only changes the field.
     */
    public void setEditableOrder(EditableOrder editableOrder) {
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

    public void setUpdatingOrder(boolean updatingOrder) {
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

    /**
     * -1 is sent as the order id when there is no current order.
     */
    private Long sendChatReadMarkerForOrder(String token, String cityCode, long messageId) throws Exception {
        long orderId = (getCurrentOrder() != null) ? getCurrentOrder().getId() : -1L;

        return chatRepository.sendReadMarker(token, cityCode, orderId, messageId);
    }

    public void removeCurrentOrder() {
        OrderManager orderManager = this.orderManager;
        orderManager.removeOrder(orderManager.getCurrentOrder());
    }

    public void clearEditableOrder() {
        editableOrder = null;
    }

    public void clearOrders() {
        orderManager.clear();
    }

    public List<ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order> getAllOrders() {
        return orderManager.getOrders();
    }

    public int getSuperOrderCount() {
        return orderManager.getOrders().size();
    }

    public int getUrgentOrdersCount() {
        return orderManager.getUrgentOrders().size();
    }

    public boolean hasSingleOrder() {
        return orderManager.getOrders().size() == 1;
    }

    public boolean hasOrders() {
        return orderManager.getOrders().size() != 0;
    }

    public Order2 getOrderDetails() {
        return orderDetails;
    }

    public ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order getCurrentOrder() {
        return orderManager.getCurrentOrder();
    }

    public AddressBeforeCreating getOrderSourceAddress() {
        Order2 order = orderDetails;
        return order != null ? order.getSourceAddress() : null;
    }

    public AddressBeforeCreating getOrderDestinationAddress() {
        Order2 order = orderDetails;
        return order != null ? order.getDestinationAddress() : null;
    }

    public void setOrderAddressAt(int index, AddressBeforeCreating address) {
        Order2 order = orderDetails;
        if (order != null) {
            order.setAddressAt(index, address);
        }
    }

    public void setOrderSourceAddress(AddressBeforeCreating address) {
        Order2 order = orderDetails;
        if (order != null) {
            order.setSourceAddress(address);
        }
    }

    /**
     * address must be non-null. The previous source's entrance is kept, or set to null when there
     * was no previous source.
     */
    public void updateOrderSourceAddress(AddressBeforeCreating address) {
        Order2 order = orderDetails;
        if (order == null) {
            return;
        }
        AddressBeforeCreating previousAddress = order.getSourceAddress();
        address.setEntrance(previousAddress != null ? previousAddress.getEntrance() : null);
        orderDetails.setSourceAddress(address);
    }

    /**
     * Stored trimmed; null stays null.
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

    public void removeCompletion(long orderId) {
        OrderTrackingStore.removeCompletion(orderId);
    }

    public boolean isOrderKeyStored(String key) {
        return OrderTrackingStore.containsOrderKey(key);
    }

    public void addOrderKey(String key) {
        OrderTrackingStore.addOrderKey(key);
    }

    public void removeOrderKey(String key) {
        OrderTrackingStore.removeOrderKey(key);
    }

    public void addHiddenOrder(String orderId) {
        OrderTrackingStore.addHiddenOrder(orderId);
    }

    public boolean isHiddenOrder(String orderId) {
        return OrderTrackingStore.isHiddenOrder(orderId);
    }

    public void removeHiddenOrder(String orderId) {
        OrderTrackingStore.removeHiddenOrder(orderId);
    }

    /**
     * With no current order, the attempt is logged and no server call is made.
     */
    public io.reactivex.Completable deleteCurrentOrder() {
        if (orderManager.getCurrentOrder() == null) {
            Logger.getInstance().logDebug(OrderProvider.class,
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043a\u0430\u0437, \u0442\u0430\u043a \u043a\u0430\u043a \u0435\u0433\u043e \u043d\u0435\u0442");
            return Observable.empty().ignoreElements();
        }
        return io.reactivex.Completable.fromAction(() -> deleteCurrentOrderOnServer());
    }

    private void deleteCurrentOrderOnServer() throws Exception {
        apiClient.deleteOrder(orderManager.getCurrentOrder());
    }

    public io.reactivex.Completable connectCurrentOrderWithDriver() {
        return io.reactivex.Completable.fromAction(() -> connectCurrentWithDriver());
    }

    /**
     * With no current order, no request is made and an IOException is returned.
     */
    public io.reactivex.Completable applyPromoCodeToCurrentOrder() {
        if (orderManager.getCurrentOrder() == null) {
            return Observable.error(new IOException()).ignoreElements();
        }
        return io.reactivex.Completable.fromAction(() -> applyPromoCodeToCurrent());
    }

    public Single<Boolean> requestCrew() {
        return Single.fromCallable(() -> setCrewRequest()).doOnSuccess(success -> setOrderCrew(success));
    }

    public void setRouteUpdateNeeded(boolean routeUpdateNeeded) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setRouteUpdateNeeded(routeUpdateNeeded);
        }
    }

    public void clearEditableOrderHolder() {
        editableOrder = null;
    }

    /**
     * A new random id is made on every call, replacing any earlier one.
     */
    public void generateRequestId() {
        if (orderDetails != null) {
            UUID requestId = UUID.randomUUID();
            orderDetails.setRequestId(requestId);
        }
    }

    public void clearRequestId() {
        Order2 order = orderDetails;
        if (order != null) {
            order.setRequestId(null);
        }
    }

    public List<RouteStop> getDefaultStops() {
        return Collections.unmodifiableList(OrderStopCatalog.getDefaultStops());
    }

    public List<RouteStop> getExtraStops() {
        return Collections.unmodifiableList(OrderStopCatalog.getExtraStops());
    }

    /**
     * Default stops come first, then extra stops. The result cannot be modified.
     */
    public List<RouteStop> getAllStops() {
        List<RouteStop> defaultStops = OrderStopCatalog.getDefaultStops();
        List<RouteStop> extraStops = OrderStopCatalog.getExtraStops();
        List<RouteStop> allStops = new ArrayList<>(defaultStops.size() + extraStops.size());
        allStops.addAll(defaultStops);
        allStops.addAll(extraStops);
        return Collections.unmodifiableList(allStops);
    }

    public List<RouteStop> getCurrentStops() {

        if (getCurrentOrder() != null) {
            return getCurrentOrder().getStops();
        }

        return null;
    }

    public GpsLocation[] getRoutePoints() {
        if (getCurrentOrder() != null) {
            return getCurrentOrder().getRoutePoints();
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

    public void clearStops() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null) {
            order.setStops(null);
        }
    }

    /**
     * Chat markers are kept per order id and city code. Orders without a positive id get 0 here,
     * and the setters and clearers below do nothing for them.
     */
    public long getLastReadMessageId() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityCode();
            return chatRepository.getLastReadMessageId(order.getId(), cityCode);
        }

        return 0;
    }

    public void clearLastReadMessage() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityCode();
            chatRepository.clearLastReadMessageId(order.getId(), cityCode);
        }
    }

    public long getFirstVisibleMessageId() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityCode();
            return chatRepository.getFirstVisibleMessageId(order.getId(), cityCode);
        }

        return 0;
    }

    public void clearFirstVisibleMessage() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityCode();
            chatRepository.clearFirstVisibleMessageId(order.getId(), cityCode);
        }
    }

    public boolean isLastReadSentFlag() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityCode();
            return chatRepository.isLastReadSent(order.getId(), cityCode);
        }

        return false;
    }

    public void clearLastReadSentFlag() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityCode();
            chatRepository.clearLastReadSent(order.getId(), cityCode);
        }
    }

    public void setLastReadSentFlag(boolean sent) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityCode();
            chatRepository.setLastReadSent(order.getId(), cityCode, sent);
        }
    }

    public void setLastReadMessageId(long messageId) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityCode();
            chatRepository.setLastReadMessageId(messageId, order.getId(), cityCode);
        }
    }

    public void setFirstVisibleMessageId(long messageId) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = getCurrentOrder();

        if (order != null && order.getId() > 0) {
            String cityCode = CityProvider.getInstance().getCityCode();
            chatRepository.setFirstVisibleMessageId(messageId, order.getId(), cityCode);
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
            return order.getUpdateTime();
        }

        return -1;
    }

    /**
     * With no current order the key is "0"; only a missing or empty city code stops the lookup.
     */
    public String getAcceleration() {
        String orderId = String.valueOf(getOrderId());
        String cityCode = CityProvider.getInstance().getCityCode();

        if (orderId.isEmpty() || cityCode == null || cityCode.isEmpty()) {
            return null;
        }

        return apiClient.getAcceleration(orderId, cityCode);
    }

    public void removeAcceleration() {
        String orderId = String.valueOf(getOrderId());
        String cityCode = CityProvider.getInstance().getCityCode();

        if (orderId.isEmpty() || cityCode == null || cityCode.isEmpty()) {
            return;
        }

        apiClient.removeAcceleration(orderId, cityCode);
    }

    public void saveAcceleration(String requirements) {
        String orderId = String.valueOf(getOrderId());
        String cityCode = CityProvider.getInstance().getCityCode();

        if (!orderId.isEmpty() && cityCode != null && !cityCode.isEmpty()) {
            apiClient.saveAcceleration(requirements, orderId, cityCode);
        }
    }

    /**
     * Falls back to 100 when there is no repository.
     */
    public int getChatRefreshIntervalSeconds() {
        ChatRepository chatRepository = this.chatRepository;
        return (chatRepository != null) ? chatRepository.getPollInterval() : 100;
    }

    /**
     * Order of precedence: current order, then draft, then the default zone.
     */
    public TimeZoneInfo getCurrentTimeZone() {

        if (getCurrentOrder() != null) {
            return getCurrentOrder().getTimeZone();
        } else if (getOrderDetails() != null) {
            return getOrderDetails().getTimeZone();
        } else {
            return TimeZoneInfo.DEFAULT;
        }
    }
}
