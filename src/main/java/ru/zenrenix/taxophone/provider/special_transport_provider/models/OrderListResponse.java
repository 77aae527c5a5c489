/*
 * Reply holding the special-transport orders under data. Without data it returns a new empty list;
 * with data but no orders key it returns null.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrderListResponse extends BaseResponse {

    @SerializedName("data")
    private OrderListData data;

    public List<TransportOrder> getOrders() {
        return data != null ? data.getOrders() : new ArrayList<>();
    }

    private static class OrderListData {

        @SerializedName("orders")
        private List<TransportOrder> orders;

        List<TransportOrder> getOrders() {
            return orders;
        }
    }
}
