/*
 * Holds one taxi order on the client side, built from server OrderDetails and then enriched with
 * locally kept data such as pickup and dropoff locations, map markers, route stops, excluded
 * drivers and chat messages. The order's lifecycle is a status string, checked against the static
 * status lists and the is… methods. Time strings use the yyyyMMddHHmmss pattern and go through
 * TimeZoneProvider before they are displayed or compared with the clock. Orders sort regular ones
 * first and pre-orders after, each group by time, and they expose their data to the UI through
 * OrderInfo.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_provider.models.OrderCrew;
import ru.zenrenix.taxophone.provider.cancel_reasons.models.OrderCancelReason;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.BaseAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderAttribute;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderDetails;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

/**
 * Объект заказа
 */
public class Order implements Comparable, OrderInfo {

    /**
     * Ids of drivers the client has excluded; the list starts empty, none of the shown setters
     * make it null, and excludeDriver keeps each id at most once.
     */
    private List<Integer> excludedDriverIds = new ArrayList<>();//идентификаторы исключённых водителей

    /**
     * Every status getter builds a fresh unmodifiable list on each call, and the double-brace
     * block is an anonymous ArrayList subclass, so callers can't change it and add() throws
     * UnsupportedOperationException. The lists overlap: crew_at_place and driver_refused appear
     * both here and in the in-progress list.
     */
    public static List<String> getActiveStatuses(){
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
            add("crew_assigned");
            add("crew_at_place");
            add("waiting_confirm");
            add("driver_refused");
        }});
    }

    /**
     * Statuses from the crew's arrival through the end of the trip, including the closing finished
     * and aborted ones.
     */
    public static List<String> getInProgressStatuses(){
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_at_place");
            add("client_inside");
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
            add("aborted");
            add("driver_refused");
        }});
    }

    /**
     * Statuses in which a crew is assigned and is either driving to the pickup or carrying the
     * client.
     */
    public static List<String> getCrewOnWayStatuses(){
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_assigned");
            add("crew_at_place");
            add("client_inside");
        }});
    }

    /**
     * The crew-on-way list without client_inside, so only the states before the passenger boards.
     */
    public static List<String> getCrewArrivingStatuses(){
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_assigned");
            add("crew_at_place");
        }});
    }

    /**
     * Every status before finished or aborted, except waiting_confirm and driver_refused.
     */
    public static List<String> getPreFinishStatuses(){
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
            add("client_inside");
            add("calc_completed");
            add("pay_type_defined");
        }});
    }

    public static List<String> getPendingStatuses(){
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
        }});
    }

    /**
     * isClosed checks membership in this list.
     */
    public static List<String> getFinishedStatuses(){
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("finished");
            add("aborted");
        }});
    }

    /**
     * Statuses without a crew on the way: before one is assigned, and after the trip.
     */
    public static List<String> getUntrackedStatuses(){
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
            add("waiting_confirm");
            add("driver_refused");
            add("finished");
            add("aborted");
        }});
    }

    /**
     * The queued statuses plus waiting_confirm and the two arrival states; once the status is
     * client_inside, the order no longer qualifies.
     */
    public static List<String> getCancellableStatuses(){
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
            add("waiting_confirm");
            add("crew_assigned");
            add("crew_at_place");
        }});
    }

    /**
     * The two statuses before any crew is involved.
     */
    public static List<String> getQueuedStatuses(){
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
        }});
    }

    private long id;
    private String sourceTime;
    private String createdAt;
    private String scheduledAt;
    private boolean preorder;
    private boolean urgent;
    private String comment;
    private long estimateTime;
    private double estimateDistance;
    private String tariffName;
    private String state;
    private String crewName;
    private Crew driver;
    private int passengers;
    private int prebookMinutes;
    private String note;
    private Feedback paymentInfo;
    private List<OrderAttribute> services;
    private String cityName;
    private String zoneName;
    private int carClass;
    private OrderCrew crew;
    private String clientName;
    private int rating;
    private long updatedAt;
    private boolean cancellable;

    /**
     * options holds the order's time zone: getTimeZone and setTimeZone read and write it, and
     * needsTimeZone tests it for null.
     */
    private TimeZoneInfo options;
    /**
     * This field is typed OrderCancelReason and is only passed through getTariff and setTariff.
     */
    private OrderCancelReason tariff;
    private Location pickupLocation;
    private Location dropoffLocation;
    private List<RouteStop> stops;
    /**
     * Starts as an empty list, but the details constructor and setRoutePoints may replace it with
     * null, which the first and last point getters allow for.
     */
    private List<AddressAfterCreating> routePoints = new ArrayList<>();
    private GpsLocation[] markers;
    private boolean sentToDriver;
    private double price;
    private String driverNote;
    private String routeDescription;
    private boolean fixedPrice;
    private boolean roundTrip;
    private int clientId;
    private boolean chatEnabled;
    private boolean routeUpdateNeeded;
    /**
     * The details constructor doesn't fill the chat messages; they stay null until setChatMessages
     * is called.
     */
    private List<ChatMessage> chatMessages;
    /**
     * Filled from the details' abort reason.
     */
    private String cancelMessage;

    public OrderCancelReason getTariff() {
        return tariff;
    }

    // Для предварительного заказа: наступило ли время за prebookMinutes минут до подачи
    public boolean isPrebookTimeReached() {
        if (!preorder) {
            return false;
        }

        try {
            // scheduledAt is parsed in server format, shifted to local time, then moved back by
            // prebookMinutes; for example, a pickup at 14:00 with prebookMinutes 30 gives 13:30,
            // and the method returns true only once the current time is strictly after 13:30.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date dateTime = TimeZoneProvider.getInstance().toLocalTime(sdf.parse(getScheduledAt()));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateTime);
            calendar.add(Calendar.MINUTE, -prebookMinutes);
            return Calendar.getInstance().after(calendar);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<OrderAttribute> getServices() {
        return services;
    }

    public String getCityName() {
        return cityName;
    }

    public int getCarClass() {
        return carClass;
    }

    public OrderCrew getCrew() {
        return crew;
    }

    public TimeZoneInfo getTimeZone() {
        return options;
    }

    public int getRating() {
        return rating;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public Location getPickupLocation() {
        return pickupLocation;
    }

    public Location getDropoffLocation() {
        return dropoffLocation;
    }

    public List<RouteStop> getStops() {
        return stops;
    }

    public List<Integer> getExcludedDriverIds() {
        return excludedDriverIds;
    }

    public GpsLocation[] getMarkers() {
        return markers;
    }

    public boolean isSentToDriver() {
        return sentToDriver;
    }

    public double getPrice() {
        return price;
    }

    public String getDriverNote() {
        return driverNote;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public boolean isFixedPrice() {
        return fixedPrice;
    }

    public boolean isRoundTrip() {
        return roundTrip;
    }

    public int compareByTime(Order other) {
        // Сначала обычные заказы, потом предварительные; внутри группы — по времени.

        if (!this.preorder && other.preorder) {
            return -1; // у нас preorder == false
        }

        if (this.preorder && !other.preorder) {
            return 1; // у нас preorder == true
        }

        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and
        // can't be shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        try {
            // Both strings must parse with the same pattern; for example, createdAt values of
            // 10:00 and 10:05 on the same day give a negative result, so the earlier order sorts
            // first.
            if (!this.preorder && !other.preorder) {
                // Оба обычных — сравниваем по времени создания
                return sdf.parse(this.createdAt).compareTo(sdf.parse(other.getCreatedAt()));
            }
            // Оба предварительных — сравниваем по времени подачи
            else if (this.preorder && other.preorder) {
                return sdf.parse(this.scheduledAt).compareTo(sdf.parse(other.getScheduledAt()));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getComment() {
        return comment;
    }

    public int getClientId() {
        return clientId;
    }

    /**
     * Whether the server lets the client chat with the driver of this order.
     */
    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isRouteUpdateNeeded() {
        return routeUpdateNeeded;
    }

    public void setRouteUpdateNeeded(boolean routeUpdateNeeded) {
        this.routeUpdateNeeded = routeUpdateNeeded;
    }

    public List<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    public void setChatMessages(List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The details constructor doesn't fill this location, so OrderManager.updateOrders copies it
     * over from the previous copy of the selected order.
     */
    public void setPickupLocation(Location location) {
        this.pickupLocation = location;
    }

    public void setRoutePoints(List<AddressAfterCreating> entryList) {
        this.routePoints = entryList;
    }

    public void setTariff(OrderCancelReason tariff) {
        this.tariff = tariff;
    }

    public void setDriver(Crew driver) {
        this.driver = driver;
    }

    public void setTimeZone(TimeZoneInfo timeZoneInfo) {
        this.options = timeZoneInfo;
    }

    public void setSentToDriver(boolean sentToDriver) {
        this.sentToDriver = sentToDriver;
    }

    public void setMarkers(GpsLocation[] markers) {
        this.markers = markers;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setStops(List<RouteStop> stops) {
        this.stops = stops;
    }

    public void setDropoffLocation(Location dropoffLocation) {
        this.dropoffLocation = dropoffLocation;
    }

    /**
     * Ignores a null crew and ids already present, so repeated calls for the same driver leave a
     * single entry.
     */
    public void excludeDriver(Crew crew) {
        if (crew != null && !excludedDriverIds.contains(crew.getId()))
            excludedDriverIds.add(crew.getId());
    }

    public List<AddressAfterCreating> getRoutePoints() {
        return routePoints;
    }

    /**
     * Copies the ids into this order's own list instead of keeping the caller's list, so later
     * changes to the argument don't reach this order; a null or empty argument leaves the list
     * empty.
     */
    public void setExcludedDriverIds(List<Integer> excludedDriverIds) {
        if(this.excludedDriverIds == null)
            this.excludedDriverIds = new ArrayList<>();
        else this.excludedDriverIds.clear();
        if(excludedDriverIds == null || excludedDriverIds.isEmpty()) return;
        this.excludedDriverIds.addAll(excludedDriverIds);
    }

    /**
     * The lookup is by crew id, and a null crew is never excluded.
     */
    public boolean isExcludedDriver(Crew crew) {
        if (crew != null) {
            return excludedDriverIds.contains(crew.getId());
        }

        return false;
    }

    /**
     * This is a raw Comparable, so the argument must be an Order or the cast throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object order) {
        return compareByTime((Order)order);
    }

    public Order() {
    }

    /**
     * Copies the server details field by field; getCalculation() must be non-null because five
     * values are read from it. The driver is wrapped in a new Crew when present, and local-only
     * fields such as locations, markers, stops, chat and excluded drivers keep their defaults,
     * which OrderManager restores for the selected order.
     */
    public Order(OrderDetails details) {
        this();
        id = details.getId();
        sourceTime = details.getSourceTime();
        createdAt = details.getCreatedAt();
        scheduledAt = details.getSourceTime();
        preorder = details.isPreorder();
        urgent = details.isUrgent();
        comment = details.getComment();
        estimateTime = details.getCalculation().getEstimateTime();
        estimateDistance = details.getCalculation().getEstimateDistance();
        tariffName = details.getTariffName();
        state = details.getState();
        crewName = details.getCrewName();
        routePoints = details.getRoutePoints();
        passengers = details.getPassengers();
        driver = details.getDriver() == null ? null : new Crew(details.getDriver());
        prebookMinutes = details.getPrebookMinutes();
        note = details.getNote();
        paymentInfo = details.getPaymentInfo();
        services = details.getServices();
        cityName = details.getCityName();
        zoneName = details.getZoneName();
        carClass = details.getCarClass();
        crew = details.getCrew();
        clientName = details.getClientName();
        rating = details.getRating();
        updatedAt = details.getUpdatedAt();
        cancellable = details.isCancellable();
        options = details.getOptions();
        price = details.getCalculation().getPrice();
        fixedPrice = details.getCalculation().isFixedPrice();
        roundTrip = details.getCalculation().isRoundTrip();
        driverNote = details.getDriverNote();
        routeDescription = details.getRouteDescription();
        clientId = details.getClientId();
        chatEnabled = details.isChatEnabled();
        cancelMessage = details.getAbortReason();
    }

    public AddressAfterCreating getFirstRoutePoint() {
        if (routePoints != null && routePoints.size() > 0) {
            return routePoints.get(0);
        }

        return null;
    }

    /**
     * A route needs at least two points to have a last one: with a single point this returns null,
     * while getFirstRoutePoint returns that point.
     */
    public AddressAfterCreating getLastRoutePoint() {
        if (routePoints != null && routePoints.size() > 1) {   // Start from 2 points.
            return routePoints.get(routePoints.size() - 1);
        }

        return null;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getScheduledAt() {
        return scheduledAt;
    }

    @Override
    public String getFormattedDateTime() {
        // Parses scheduledAt, shifts it to local time and joins the device's date and time formats
        // with a comma and a line break, so the text spans two lines; returns null if scheduledAt
        // doesn't parse.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        Date dateTime;
        try {
            dateTime = TimeZoneProvider.getInstance().toLocalTime(formatter.parse(scheduledAt));
        } catch (ParseException e) {
            e.printStackTrace();

            return null;
        }
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(TaxophoneApplication.getAppContext());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TaxophoneApplication.getAppContext());
        String formattedDateTime = dateFormat.format(dateTime);
        formattedDateTime += ", \n";
        formattedDateTime += timeFormat.format(dateTime);

        return formattedDateTime;
    }

    @Override
    public String getArrivalTimeText() {
        // sourceTime is compared with the current time converted to server time, so both sides use
        // one clock. More than a minute ahead gives whole minutes rounded down: 5 min 30 s ahead
        // is 330000 ms, and 330000 / 1000 / 60 = 5. A minute or less, or a time already past,
        // gives the "now" text.
        if(!TextUtils.isEmpty(sourceTime)) {
            Date dateTime = DateUtils.parseServerDate(sourceTime);
            long diff = dateTime.getTime() - TimeZoneProvider.getInstance().toServerTime(new Date()).getTime();
            if(diff > 60 * 1000) {
                diff = diff / 1000 / 60;
                return TaxophoneApplication.getAppContext().getString(R.string.time_minutes_abbr, diff);
            } else {
                return TaxophoneApplication.getAppContext().getString(R.string.available_crews_time_to_arrive_now);
            }
        } else
            return null;
    }

    @Override
    public boolean isPreorder() {
        return preorder;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public long getEstimateTime() {
        return estimateTime;
    }

    public double getEstimateDistance() {
        return estimateDistance;
    }

    public String getTariffName() {
        return tariffName;
    }

    @Override
    public String getState() {
        return state;
    }

    //Возвращает описание для состояния заказа
    @Override
    public String getStateDescription() {
        // state must be non-null, since a switch on a null String throws NullPointerException. Any
        // status not listed falls to the new-order description, the same as "new", and
        // calc_completed shares the pay_type_defined text.
        switch (state) {
            case "waiting_confirm":
                return TaxophoneApplication.getAppContext().getString(R.string.available_crews_status_checking_availability);
            case "driver_refused":
                return TaxophoneApplication.getAppContext().getString(R.string.order_state_driver_refused_desc);
            case "in_queue":
                return TaxophoneApplication.getAppContext().getString(R.string.order_in_queue);
            case "crew_assigned":
                return TaxophoneApplication.getAppContext().getString(R.string.available_crews_time_to_arrive_now);
            case "crew_at_place":
                return TaxophoneApplication.getAppContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
            case "client_inside":
                return TaxophoneApplication.getAppContext().getString(R.string.available_crews_status_on_the_way);
            case "aborted":
                return TaxophoneApplication.getAppContext().getString(R.string.finish_order_cancelled_warning_msg);
            case "finished":
                return TaxophoneApplication.getAppContext().getString(R.string.order_state_finished_desc);
            case "pay_type_defined":
            case "calc_completed":
                return TaxophoneApplication.getAppContext().getString(R.string.order_state_pay_type_defined_desc);
            case "new":
            default:
                return TaxophoneApplication.getAppContext().getString(R.string.order_state_new_desc);
        }
    }

    public boolean isCalcCompleted() {
        return "calc_completed".equals(state);
    }

    public boolean isPayTypeDefined() {
        return "pay_type_defined".equals(state);
    }

    public boolean isFinished() {
        return "finished".equals(state);
    }

    public boolean isAborted() {
        return "aborted".equals(state);
    }

    /**
     * Finished or aborted.
     */
    public boolean isClosed() {
        return getFinishedStatuses().contains(state);
    }

    /**
     * The server's reason for an aborted order; null when none was given.
     */
    public String getCancelMessage() {
        return cancelMessage;
    }

    /**
     * A pre-order still waiting for its time zone.
     */
    public boolean needsTimeZone() {
        return preorder && options == null;
    }

    /**
     * True once the fare is calculated, meaning calc_completed, pay_type_defined or finished, but
     * not aborted.
     */
    public boolean isPostCalculation() {
        return "calc_completed".equals(state) || "pay_type_defined".equals(state) || "finished".equals(state);
    }

    public String getCrewName() {
        return crewName;
    }

    @Override
    public Crew getDriver() {
        return driver;
    }

    @Override
    public boolean hasDriver() {
        return driver != null;
    }

    /**
     * An Order always reports CREATED.
     */
    @Override
    public OrderInfo.CreationState getCreationState() {
        return OrderInfo.CreationState.CREATED;
    }
    @Override
    public int getPassengers(){
        return passengers;
    }

    /**
     * Both route-point methods return the same AddressAfterCreating objects as BaseAddress, so
     * they follow the null rules of getFirstRoutePoint and getLastRoutePoint.
     */
    @Override
    public BaseAddress getLastRoutePointInfo() {
        return getLastRoutePoint();
    }

    @Override
    public BaseAddress getFirstRoutePointInfo() {
        return getFirstRoutePoint();
    }
}
