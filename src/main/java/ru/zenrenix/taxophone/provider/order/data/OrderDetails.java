/*
 * Mutable holder for the details an Order receives through setDetails, filled field by field
 * through setters. Order passes options, price details, fare and comment straight through to its
 * callers. It also uses the zone, tariff and crew type ids here as keys for provider lookups.
 */
package ru.zenrenix.taxophone.provider.order.data;

import java.io.Serializable;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderAttribute;

public class OrderDetails implements Serializable {

    private List<OrderAttribute> options;
    private Feedback priceDetails;
    private Fare fare;
    /**
     * zoneId and tariffId together form the key for the crew lookup in Order.getZoneInfo.
     */
    private int zoneId;
    private int tariffId;
    private String comment;
    private String note;
    /**
     * A value of 0 makes Order.getCrewType return a DefaultCrewType without consulting the crew
     * types provider. Any other id must match a provider entry, or the same default is returned.
     */
    private int crewTypeId;

    private int waitMinutes;
    /**
     * Client type the order was made under; 0 when none.
     */
    private int clientTypeId;

    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setOptions(List<OrderAttribute> options) {
        this.options = options;
    }

    public void setPriceDetails(Feedback priceDetails) {
        this.priceDetails = priceDetails;
    }

    public void setFare(Fare fare) {
        this.fare = fare;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public int getTariffId() {
        return tariffId;
    }

    public void setTariffId(int tariffId) {
        this.tariffId = tariffId;
    }

    public Feedback getPriceDetails() {
        return priceDetails;
    }

    public void setWaitMinutes(int waitMinutes) {
        this.waitMinutes = waitMinutes;
    }

    public List<OrderAttribute> getOptions() {
        return options;
    }

    public Fare getFare() {
        return fare;
    }

    public String getComment() {
        return comment;
    }

    public String getNote() {
        return note;
    }

    public int getWaitMinutes() {
        return waitMinutes;
    }

    public int getClientTypeId() {
        return clientTypeId;
    }
}
