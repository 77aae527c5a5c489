/*
 * Holds an order's automatic payment state as Gson reads it from the "status" and "hold_status"
 * JSON keys, exposed only through getters.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.details;

import com.google.gson.annotations.SerializedName;

public class AutoPayment {
    @SerializedName("status")
    private String status;

    @SerializedName("hold_status")
    private String holdStatus;

    public String getStatus() {
        return status;
    }

    public String getHoldStatus() {
        return holdStatus;
    }
}
