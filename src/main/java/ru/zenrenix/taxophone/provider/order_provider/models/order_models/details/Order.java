/*
 * Models one order as the server describes it, filled by Gson from the JSON keys in the
 * annotations. It nests crew details, billing, auto-payment state, feedback, ordered addresses,
 * attribute values and a crew track. A separate time zone is attached on the client after parsing.
 * Setters exist for a subset of fields, so an order can also be assembled or patched in code.
 * Every other field is written only by Gson. Times arrive as strings, some of them in ISO 8601
 * form, and are not parsed here.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.details;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_provider.models.OrderCrew;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;

public class Order {
    @SerializedName("order_id")
    private long orderId;

    @SerializedName("vtm_key")
    private String vtmKey;

    /**
     * Order of the list matters: the first entry is the one getFirstAddress returns.
     */
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    /**
     * Each entry carries only the id and one typed value. OrderAttribute equality ignores the
     * value, so lookups by equals match on id alone.
     */
    @SerializedName("attribute_values")
    private List<OrderAttribute> attributeValues;//атрибуты заказа

    @SerializedName("crew_group")
    private int crewGroup;

    @SerializedName("comment")
    private String comment;

    @SerializedName("state")
    private String state;

    @SerializedName("abort_reason")
    private String abortReason;

    @SerializedName("crew_info")
    private CrewInfo crewInfo;

    @SerializedName("bill")
    private OrderPricing bill;

    @SerializedName("auto_payment")
    private AutoPayment autoPayment;

    @SerializedName("prior_to_current_before_minutes")
    private int priorToCurrentBeforeMinutes;

    @SerializedName("flight_number")
    private String flightNumber;

    @SerializedName("phone_to_dial")
    private String phoneToDial;

    @SerializedName("feedback")
    private Feedback feedback;

    @SerializedName("client_id")
    private int clientId;

    @SerializedName("client_name")
    private String clientName;

    @SerializedName("client_type")
    private String clientType;

    /**
     * Read through isPrior(). The boolean field name starts with "is", but the JSON key comes from
     * the annotation, not from the field name.
     */
    @SerializedName("is_prior")
    private boolean isPrior;

    @SerializedName("is_taxophone_order")
    private boolean isTaxophoneOrder;

    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("source_time_iso8601")
    private String sourceTimeIso8601;

    @SerializedName("create_time")
    private String createTime;

    /**
     * Set on the client, not read from the server.
     */
    private transient TimeZoneInfo timeZone;

    @SerializedName("crew_track")
    private OrderCrew crewTrack;

    @SerializedName("finish_time_iso8601")
    private String finishTimeIso8601;

    @SerializedName("client_can_chat_with_driver")
    private boolean clientCanChatWithDriver;

    @SerializedName("chat_client_unread_messages_count")
    private int chatClientUnreadMessagesCount;

    /**
     * Kept as a long, unlike the int unread count, so that large message ids do not overflow.
     */
    @SerializedName("chat_driver_max_read_message_id")
    private long chatDriverMaxReadMessageId;

    public boolean isClientCanChatWithDriver() {
        return clientCanChatWithDriver;
    }

    public TimeZoneInfo getTimeZone() {
        return timeZone;
    }

    /**
     * Returns null both when the list is missing from the JSON and when it is empty. Callers must
     * check for null rather than catch an index error.
     */
    public AddressAfterCreating getFirstAddress() {
        if (addresses != null && addresses.size() > 0) return addresses.get(0);
        return null;
    }

    public String getSourceTimeIso8601() {
        return sourceTimeIso8601;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setBill(OrderPricing bill) {
        this.bill = bill;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    /**
     * This is the only way timeZone gets a value. Code that reads getTimeZone right after parsing
     * sees null until this has been called.
     */
    public void setTimeZone(TimeZoneInfo timeZone) {
        this.timeZone = timeZone;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public void setAttributeValues(List<OrderAttribute> attributeValues) {
        this.attributeValues = attributeValues;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public boolean isPrior() {
        return isPrior;
    }

    public boolean isTaxophoneOrder() {
        return isTaxophoneOrder;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    /**
     * Returns the live list, or null when it was absent. Changes through this reference alter the
     * order itself.
     */
    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public List<OrderAttribute> getAttributeValues() {
        return attributeValues;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public String getComment() {
        return comment;
    }

    public String getState() {
        return state;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public OrderPricing getBill() {
        return bill;
    }

    public AutoPayment getAutoPayment() {
        return autoPayment;
    }

    public int getPriorToCurrentBeforeMinutes() {
        return priorToCurrentBeforeMinutes;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public String getClientType() {
        return clientType;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public OrderCrew getCrewTrack() {
        return crewTrack;
    }

    public String getFinishTimeIso8601() {
        return finishTimeIso8601;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public int getChatClientUnreadMessagesCount() {
        return chatClientUnreadMessagesCount;
    }

    public long getChatDriverMaxReadMessageId() {
        return chatDriverMaxReadMessageId;
    }
}
