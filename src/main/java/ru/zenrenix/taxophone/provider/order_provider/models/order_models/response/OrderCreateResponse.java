/*
 * Gson model of the create reply, with the order id nested under data. setId lets local code build
 * a response, for example the failed request marked with -1, which isSuccess then rejects.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the create-order request: {"code": 0, "data": {"order_id": N}}. A failed request is
 * marked locally with id -1.
 */
public class OrderCreateResponse {

    private static class Data {
        /**
         * Boxed, so a missing order_id stays null instead of 0.
         */
        @SerializedName("order_id")
        private Long orderId;
    }

    @SerializedName("code")
    private int code;

    @SerializedName("data")
    private Data data;

    public OrderCreateResponse() {
    }

    public void setId(long id) {
        if (data == null) {
            // data is created when needed, so setId also works on a response that had no data
            // object.
            data = new Data();
        }
        data.orderId = id;
    }

    /**
     * Null when the reply carried no order id.
     */
    public Long getOrderId() {
        return data != null ? data.orderId : null;
    }

    /**
     * Code 0 with a positive order id.
     */
    public boolean isSuccess() {
        // Example: code 0 with order id -1 from setId(-1) is not a success, and a reply without
        // data is not one either.
        return code == 0 && getOrderId() != null && getOrderId() > 0;
    }
}
