/*
 * Reply holding the list of order bundles under data. A missing data object yields a new empty
 * list, while data without an order_bundles key yields null, so callers must handle both.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrderBundleListResponse extends BaseResponse {

    @SerializedName("data")
    private OrderBundleListData data;

    public List<OrderBundle> getOrderBundles() {
        return data != null ? data.getOrderBundles() : new ArrayList<>();
    }

    private static class OrderBundleListData {

        @SerializedName("order_bundles")
        private List<OrderBundle> orderBundles;

        List<OrderBundle> getOrderBundles() {
            return orderBundles;
        }
    }

}
