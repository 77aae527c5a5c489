/*
 * Adapts a draft Order2 to the OrderInfo view used for orders. Every getter reads the wrapped
 * draft on each call. Members with no draft counterpart return fixed values: id 0, no state, no
 * arrival time, no passengers, and UNCREATED as the creation state.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.text.TextUtils;

import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.BaseAddress;

/**
 * The order still being composed, shown in the orders list next to the created ones. It reads and
 * writes the draft it wraps, so it keeps no state of its own.
 */
public class PreliminaryOrder implements OrderInfo {
    /**
     * Must not be null, because every method uses it without a check.
     */
    private final Order2 order;

    public PreliminaryOrder(Order2 order) {
        this.order = order;
    }

    /**
     * Replaces the point being added, which is the last arrival point. Without one nothing
     * changes.
     */
    public void setNewAddress(AddressBeforeCreating address) {
        // Example: route [A, B] has one arrival point, so slot 1 (B) is replaced. Route [A] has a
        // count of 0, so nothing happens.
        if (order.getAddressCount() > 0) {
            order.setAddressAt(order.getAddresses().size() - 1, address);
        }
    }

    /**
     * Number of route points, the departure included.
     */
    public int getSize() {
        return order.getAddresses().size();
    }

    public void setCrew(Crew crew) {
        order.setCrew(crew);
    }

    @Override
    public long getId() {
        return 0;
    }

    /**
     * Date and time of a pre-order on two lines, or null for an urgent order.
     */
    @Override
    public String getFormattedDateTime() {
        Date date = order.getDate();
        if (!order.isPreorder() || date == null) {
            return null;
        }
        // Both formats follow the device locale and its 12 or 24 hour setting, taken through the
        // application context.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(TaxophoneApplication.getAppContext());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TaxophoneApplication.getAppContext());
        return dateFormat.format(date) + ", \n" + timeFormat.format(date);
    }

    @Override
    public String getArrivalTimeText() {
        return null;
    }

    @Override
    public boolean isPreorder() {
        return order.isPreorder();
    }

    @Override
    public String getState() {
        return null;
    }

    @Override
    public String getStateDescription() {
        return TaxophoneApplication.getAppContext().getString(R.string.order_state_new_desc);
    }

    @Override
    public Crew getDriver() {
        return order.getCrew();
    }

    @Override
    public boolean hasDriver() {
        return order.getCrew() != null;
    }

    @Override
    public BaseAddress getLastRoutePointInfo() {
        AddressBeforeCreating destination = order.getDestinationAddress();
        // A destination with empty address text also gives null. getFirstRoutePointInfo does not
        // do this and returns the departure as stored, null included.
        return destination != null && !TextUtils.isEmpty(destination.getAddress()) ? destination : null;
    }

    @Override
    public BaseAddress getFirstRoutePointInfo() {
        return order.getSourceAddress();
    }

    @Override
    public CreationState getCreationState() {
        return CreationState.UNCREATED;
    }

    @Override
    public int getPassengers() {
        return 0;
    }
}
