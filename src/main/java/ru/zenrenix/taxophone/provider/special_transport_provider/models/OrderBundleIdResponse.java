/*
 * Reply to a bundle request, carrying the bundle id inside a nested data object. getOrderBundleId
 * requires that data object to be present.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

public class OrderBundleIdResponse extends BaseResponse {

    @SerializedName("data")
    private OrderBundleIdData data;

    public int getOrderBundleId() {
        return data.orderBundleId;
    }

    private static class OrderBundleIdData {

        @SerializedName("order_bundle_id")
        private int orderBundleId;

    }
}
