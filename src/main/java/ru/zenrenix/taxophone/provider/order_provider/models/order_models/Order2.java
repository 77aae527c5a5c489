/*
 * Holds the draft order as one flat route list next to its time, comment, contact and crew
 * choices. Every arrival-point method turns its index into a route index by adding one, and
 * setAddressAt pads with nulls so any non-negative index can be written. The time fields work
 * together: urgent picks between the chosen date and the current time in getSourceTime, and
 * resetSpecialTransport brings them back to the urgent default. OrderCache turns the draft into
 * JSON with Gson, which skips the transient crew fields.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;

/**
 * The new order while it is being composed, before the server creates it. The route holds the
 * departure at index 0 and the arrival points after it, so arrival index i is route index i + 1.
 * Crew and crew group are transient: OrderCache keeps the rest across restarts.
 */
public class Order2 {
    /**
     * setAddresses turns null into an empty list, and entries may be null placeholders for points
     * not filled yet.
     */
    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    /**
     * The picked order time; null until one is picked.
     */
    private Date date;
    /**
     * A draft starts urgent, and isPreorder is just the negation of this flag.
     */
    private boolean urgent = true;
    private boolean timeChanged;
    private TimeZoneInfo timeZone;
    private String comment;
    private String phoneToDial;
    private String flightNumber;
    /**
     * Idempotency key sent with the create request; null until one is generated.
     */
    private UUID guid;
    /**
     * Because these are transient, Gson leaves them out, so a draft restored from JSON comes back
     * with no crew and no crew group.
     */
    private transient Crew crew;
    private transient CrewType crewGroup;

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    /**
     * A copy is kept, so later changes to the given list do not reach the order. Null clears the
     * route.
     */
    public void setAddresses(List<AddressBeforeCreating> addresses) {
        this.addresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
    }

    public AddressBeforeCreating getSourceAddress() {
        // Also null when slot 0 holds a null placeholder, not only for an empty route.
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public void setSourceAddress(AddressBeforeCreating address) {
        setAddressAt(0, address);
    }

    /**
     * The last route point after the departure, or null with no arrival point.
     */
    public AddressBeforeCreating getDestinationAddress() {
        // Example: route [A] gives null, and route [A, B, C] gives C.
        return addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    /**
     * Replaces the last arrival point, or adds the first one after the departure.
     */
    public void setDestinationAddress(AddressBeforeCreating address) {
        // Example: an empty route gives index max(-1, 1) = 1, so slot 0 is padded with null and
        // the point goes to 1. Route [A] gives index 1, which is appended. Route [A, B, C] gives
        // index 2, which replaces C.
        setAddressAt(Math.max(addresses.size() - 1, 1), address);
    }

    /**
     * Route index: 0 is the departure. Gaps up to the index are filled with null points.
     */
    public void setAddressAt(int index, AddressBeforeCreating address) {
        // A negative index is ignored and nothing changes.
        if (index < 0) {
            return;
        }
        // Example: a route of size 1 and index 3 is padded to [A, null, null, null], and then
        // index 3 is set, giving [A, null, null, X].
        while (addresses.size() <= index) {
            addresses.add(null);
        }
        addresses.set(index, address);
    }

    /**
     * Number of arrival points, the departure not counted.
     */
    public int getAddressCount() {
        // max keeps the count at 0 for an empty route instead of -1.
        return Math.max(addresses.size() - 1, 0);
    }

    public AddressBeforeCreating getArrivalAddress(int index) {
        // Arrival 0 is route index 1. A negative or past-the-end index gives null instead of
        // throwing.
        int routeIndex = index + 1;
        if (index < 0 || routeIndex >= addresses.size()) {
            return null;
        }
        return addresses.get(routeIndex);
    }

    public void setArrivalAddress(AddressBeforeCreating address, int index) {
        // A negative index is ignored. Any gap before the target slot is filled with null by
        // setAddressAt.
        if (index >= 0) {
            if (addresses.isEmpty()) {
                addresses.add(null);
            }
            setAddressAt(index + 1, address);
        }
    }

    /**
     * Appends an arrival point, which may be null for a slot still to be filled. An empty route
     * first gets an empty departure.
     */
    public void addArrivalAddress(AddressBeforeCreating address) {
        if (addresses.isEmpty()) {
            addresses.add(null);
        }
        addresses.add(address);
    }

    public void removeArrivalAddress(int index) {
        int routeIndex = index + 1;
        // Removing shifts later arrival points down by one. An out-of-range index does nothing,
        // and the departure at route index 0 cannot be removed this way.
        if (index >= 0 && routeIndex < addresses.size()) {
            addresses.remove(routeIndex);
        }
    }

    /**
     * The arrival point after the first one, or null.
     */
    public AddressBeforeCreating getNextAddress() {
        return getArrivalAddress(1);
    }

    /**
     * True when there is no arrival point yet, or the last one is still empty, so the next step
     * is to fill it rather than to add another.
     */
    public boolean isLastArrivalAddress() {
        AddressBeforeCreating last = getDestinationAddress();
        // A point that is present but still unfilled is detected through
        // AddressBeforeCreating.isEmpty.
        return last == null || last.isEmpty();
    }

    /**
     * The points between the departure and the last arrival point, in route order.
     */
    public List<AddressBeforeCreating> getStopAddresses() {
        // Example: [A, B, C, D] gives [B, C]. Two or fewer points give an empty list. The result
        // is a new list, so editing it leaves the route unchanged.
        if (addresses.size() <= 2) {
            return new ArrayList<>();
        }
        return new ArrayList<>(addresses.subList(1, addresses.size() - 1));
    }

    /**
     * Delivery orders go straight from the departure to the destination, so the stops between
     * them are dropped.
     */
    public void resetForDelivery() {
        // Routes of two or fewer points are kept as they are. Example: [A, B, C] becomes [A, C].
        if (addresses.size() > 2) {
            AddressBeforeCreating source = addresses.get(0);
            AddressBeforeCreating destination = addresses.get(addresses.size() - 1);
            // The route is replaced by a new list, so a list obtained earlier from getAddresses no
            // longer follows the route.
            addresses = new ArrayList<>();
            addresses.add(source);
            addresses.add(destination);
        }
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isDateEmpty() {
        return date == null;
    }

    /**
     * Forgets the time, time zone and comment a previous special-transport bundle left, so the next
     * one is chosen afresh and a taxi goes out for now.
     */
    public void resetSpecialTransport() {
        date = null;
        timeZone = null;
        timeChanged = false;
        urgent = true;
        comment = null;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public boolean isPreorder() {
        return !urgent;
    }

    /**
     * The order time in the server format: the picked time for a pre-order, the current server
     * time otherwise.
     */
    public String getSourceTime() {
        // A pre-order with no picked date falls back to now. Only the current time is passed
        // through TimeZoneProvider.toServerTime; a picked date is formatted without that
        // conversion.
        Date sourceDate = !urgent && date != null
                ? date
                : TimeZoneProvider.getInstance().toServerTime(new Date());
        return DateUtils.formatServerDate(sourceDate);
    }

    public boolean isTimeChanged() {
        return timeChanged;
    }

    public void setTimeChanged(boolean timeChanged) {
        this.timeChanged = timeChanged;
    }

    public TimeZoneInfo getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZoneInfo timeZone) {
        this.timeZone = timeZone;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public UUID getGuid() {
        return guid;
    }

    public void setGuid(UUID guid) {
        this.guid = guid;
    }

    public Crew getCrew() {
        return crew;
    }

    public void setCrew(Crew crew) {
        this.crew = crew;
    }

    /**
     * With no crew picked the order goes to any crew.
     */
    public boolean isAnyCrew() {
        return crew == null;
    }

    public CrewType getCrewGroup() {
        return crewGroup;
    }

    public void setCrewGroup(CrewType crewGroup) {
        this.crewGroup = crewGroup;
    }

    /**
     * The default crew type (id 0) stands for any crew group.
     */
    public boolean isAnyCrewGroup() {
        // Uses instanceof, so a null crew group does not count as any group; only a
        // DefaultCrewType instance does.
        return crewGroup instanceof DefaultCrewType;
    }
}
