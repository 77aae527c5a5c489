/*
 * Builds an OrderBundleData from a bundle details JSON object, replacing the numeric type id with
 * the matching BundleType from the options cached by SpecialTransportRepository. Address and
 * requirement parsing reuse the helpers of OrderBundleDeserializer and ServiceTypeDeserializer.
 * Here both start and finish times are required, and a missing key or wrongly typed value inside
 * the try is logged and makes deserialize return null.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.requests;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleData;

public class OrderBundleDetailsDeserializer implements JsonDeserializer<OrderBundleData> {

    /**
     * Linear scan that returns the first cached type with this id; an empty or absent cache, or no
     * match, gives null, which is stored as the bundle type without failing.
     */
    private BundleType findBundleType(int bundleTypeId) {
        List<BundleType> bundleTypes = SpecialTransportRepository.getInstance().getCachedOptions();

        if (bundleTypes != null && !bundleTypes.isEmpty()) {
            for (BundleType type : bundleTypes) {
                if (type != null && type.getId() == bundleTypeId)
                    return type;
            }
        }

        return null;
    }

    @Override
    public OrderBundleData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        OrderBundleData orderBundleData = new OrderBundleData();
        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject != null) {
            try {
                // The id is read as a long here, whereas OrderBundleDeserializer reads it as an
                // int before widening.
                orderBundleData.setId(jsonObject.get("id").getAsLong());
                orderBundleData.setBundleType(findBundleType(jsonObject.get("order_bundle_type_id").getAsInt()));

                orderBundleData.setStartTime(jsonObject.get("start_time_iso8601").getAsString());
                orderBundleData.setFinishTime(jsonObject.get("finish_time_iso8601").getAsString());
                orderBundleData.setDuration(jsonObject.get("duration").getAsInt());
                orderBundleData.setComment(jsonObject.get("comment").getAsString());

                // Only the first address of the array is kept.
                orderBundleData.setAddresses(OrderBundleDeserializer.parseAddresses(jsonObject.get("addresses")));
                orderBundleData.setRequirements(ServiceTypeDeserializer.parseRequirements(jsonObject.get("requirements")));
            } catch (JsonParseException | NullPointerException | IllegalStateException | UnsupportedOperationException e) {
                Logger.getInstance().logException(e);
                return null;
            }
        }

        return orderBundleData;
    }
}
