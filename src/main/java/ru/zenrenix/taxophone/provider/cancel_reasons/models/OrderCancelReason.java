/*
 * Carries one cancel reason as an id and comment pair, which Gson reads from and writes to JSON
 * under the same key names; the class has no setters.
 */
package ru.zenrenix.taxophone.provider.cancel_reasons.models;

import com.google.gson.annotations.SerializedName;

/**
 * A reason for cancelling an order: one of the company's reasons (id above 0, as the server lists
 * them in "cancel_reasons") or the client's own text (id 0).
 */
public class OrderCancelReason {

    @SerializedName("id")
    private int id;

    @SerializedName("comment")
    private String comment;

    /**
     * Leaves id at 0 and comment null; Gson fills them from the JSON keys when it builds an
     * instance this way.
     */
    public OrderCancelReason() {
    }

    public OrderCancelReason(int id, String comment) {
        this.id = id;
        this.comment = comment;
    }

    public int getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }
}
