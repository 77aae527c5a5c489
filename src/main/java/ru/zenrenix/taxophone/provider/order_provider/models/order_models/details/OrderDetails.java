/*
 * Read-only copy of a server order, filled once by the constructor and then only read through
 * getters. Crew data comes in two forms: driver is rebuilt from crew_info through a Gson round
 * trip, and crew holds the crew track as given. Price data is condensed into the nested
 * Calculation, which starts all zero, so callers can read it without a null check.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.details;

import com.google.gson.Gson;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_provider.models.OrderCrew;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;

/**
 * A server order in the shape the client-side Order is built from. It is filled from the order as
 * read from the server (details.Order); values the server does not send stay 0, false or null,
 * except the calculation, which is never null. Some fields carry other data than their names say,
 * as EditableOrder compares them: passengers holds the crew group id, tariffName the comment,
 * driverNote the phone to dial and routeDescription the ISO source time.
 */
public class OrderDetails {

    /**
     * Price and estimates of the trip.
     */
    public static class Calculation {
        /**
         * The only writes to these private fields are to price and fixedPrice, by the OrderDetails
         * constructor. The estimates and roundTrip stay 0 and false.
         */
        private long estimateTime;
        private double estimateDistance;
        private double price;
        private boolean fixedPrice;
        private boolean roundTrip;

        public long getEstimateTime() {
            return estimateTime;
        }

        public double getEstimateDistance() {
            return estimateDistance;
        }

        public double getPrice() {
            return price;
        }

        public boolean isFixedPrice() {
            return fixedPrice;
        }

        public boolean isRoundTrip() {
            return roundTrip;
        }
    }

    private long id;
    private String sourceTime;
    private String createdAt;
    private boolean preorder;
    private String comment;
    private String tariffName;
    private String state;
    private String crewName;
    private List<AddressAfterCreating> routePoints;
    private int passengers;
    private Crew driver;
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
     * Despite its name, this holds the order's time zone.
     */
    private TimeZoneInfo options;
    private String driverNote;
    private String routeDescription;
    private Calculation calculation = new Calculation();
    private int clientId;
    private boolean chatEnabled;
    private String abortReason;

    /**
     * Takes over what the server order carries: id, times, state, route, crew and track, review,
     * attributes, client name and time zone. The bill gives the price and the fixed-price flag.
     */
    public OrderDetails(Order order) {
        id = order.getOrderId();
        sourceTime = order.getSourceTime();
        createdAt = order.getCreateTime();
        // isPrior becomes preorder, and isUrgent returns its negation.
        preorder = order.isPrior();
        comment = order.getComment();
        tariffName = order.getComment();
        state = order.getState();
        routePoints = order.getAddresses();
        // crew_info and a crew share their JSON keys, so the crew is read back from crew_info.
        driver = order.getCrewInfo() != null
                ? new Gson().fromJson(new Gson().toJsonTree(order.getCrewInfo()), Crew.class)
                : null;
        prebookMinutes = order.getPriorToCurrentBeforeMinutes();
        paymentInfo = order.getFeedback();
        services = order.getAttributeValues();
        crew = order.getCrewTrack();
        clientName = order.getClientName();
        passengers = order.getCrewGroup();
        driverNote = order.getPhoneToDial();
        routeDescription = order.getSourceTimeIso8601();
        clientId = order.getClientId();
        chatEnabled = order.isClientCanChatWithDriver();
        abortReason = order.getAbortReason();
        // Missing feedback gives 0, so a rating of 0 does not tell an unrated order apart from one
        // with no feedback.
        rating = order.getFeedback() != null ? order.getFeedback().getRating() : 0;
        options = order.getTimeZone();
        // Without a bill the calculation keeps price 0 and fixedPrice false.
        if (order.getBill() != null) {
            calculation.price = order.getBill().getPrice();
            calculation.fixedPrice = order.getBill().isFixedPrice();
        }
    }

    public long getId() {
        return id;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isPreorder() {
        return preorder;
    }

    public boolean isUrgent() {
        return !preorder;
    }

    public String getComment() {
        return comment;
    }

    public String getTariffName() {
        return tariffName;
    }

    public String getState() {
        return state;
    }

    public String getCrewName() {
        return crewName;
    }

    public List<AddressAfterCreating> getRoutePoints() {
        return routePoints;
    }

    public int getPassengers() {
        return passengers;
    }

    public Crew getDriver() {
        return driver;
    }

    public int getPrebookMinutes() {
        return prebookMinutes;
    }

    public String getNote() {
        return note;
    }

    public Feedback getPaymentInfo() {
        return paymentInfo;
    }

    public List<OrderAttribute> getServices() {
        return services;
    }

    public String getCityName() {
        return cityName;
    }

    public String getZoneName() {
        return zoneName;
    }

    public int getCarClass() {
        return carClass;
    }

    public OrderCrew getCrew() {
        return crew;
    }

    public String getClientName() {
        return clientName;
    }

    public int getRating() {
        return rating;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public TimeZoneInfo getOptions() {
        return options;
    }

    public String getDriverNote() {
        return driverNote;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public Calculation getCalculation() {
        return calculation;
    }

    public int getClientId() {
        return clientId;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public String getAbortReason() {
        return abortReason;
    }
}
