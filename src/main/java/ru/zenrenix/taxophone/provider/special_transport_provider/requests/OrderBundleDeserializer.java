/*
 * Converts one bundle JSON object into an OrderBundle by reading its id, type id, optional start
 * time, duration, addresses, comment, state and requirements. The static helpers parseState and
 * parseAddresses are also called by OrderBundleDetailsDeserializer, and requirements come from
 * ServiceTypeDeserializer. Inside deserialize, a missing required key or a value of the wrong kind
 * is caught, logged and turns the whole result into null, while parseAddresses logs its own
 * failures and still returns a list.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.requests;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

public class OrderBundleDeserializer implements JsonDeserializer<OrderBundle> {

    /**
     * Maps the three known strings to states; a null element, an empty string or any other text
     * such as "cancelled" gives null.
     */
    public static OrderBundle.State parseState(JsonElement jsonState) {
        if (jsonState != null) {
            String state = jsonState.getAsString();
            if (state != null && !state.isEmpty()) {
                switch (state) {
                    case "new":
                        return OrderBundle.State.NEW;
                    case "confirmed":
                        return OrderBundle.State.CONFIRMED;
                    case "completed":
                        return OrderBundle.State.COMPLETED;
                }
            }
        }

        return null;
    }

    /**
     * Reads only the first array element, so the list holds zero or one address: three addresses
     * in the JSON still yield a single entry. The address is added only after all three keys
     * parse, so a missing "lat" leaves the list empty.
     */
    public static List<AddressAfterCreating> parseAddresses(JsonElement jsonAddresses) {
        List<AddressAfterCreating> addresses = new ArrayList<>();

        if (jsonAddresses != null) {
            try {
                JsonArray jsonArrayAddresses = jsonAddresses.getAsJsonArray();
                if (jsonArrayAddresses != null) {
                    JsonElement jsonAddress;
                    if (jsonArrayAddresses.size() > 0) {
                        jsonAddress = jsonArrayAddresses.get(0);
                        if (jsonAddress != null) {
                            JsonObject addressJsonObject = jsonAddress.getAsJsonObject();
                            AddressAfterCreating address = new AddressAfterCreating();
                            address.setAddress(addressJsonObject.get("address").getAsString());
                            address.setLatitude(addressJsonObject.get("lat").getAsDouble());
                            address.setLongitude(addressJsonObject.get("lon").getAsDouble());
                            addresses.add(address);
                        }
                    }
                }
            } catch (JsonParseException | NullPointerException | IllegalStateException | UnsupportedOperationException e) {
                Logger.getInstance().logException(e);
            }
        }
        return addresses;
    }

    @Override
    public OrderBundle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        OrderBundle bundle = new OrderBundle();
        // A non-object element throws here, before the try, so that case reaches the caller
        // instead of yielding null.
        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject != null) {
            try {
                bundle.setBundleId((long) jsonObject.get("id").getAsInt());
                bundle.setBundleTypeId(jsonObject.get("order_bundle_type_id").getAsInt());
                // Only the start time is optional; any other absent key makes get return null, the
                // following call throws, and the bundle becomes null.
                if (jsonObject.get("start_time_iso8601") != null) {
                    bundle.setStartTime(jsonObject.get("start_time_iso8601").getAsString());
                }
                bundle.setDuration(jsonObject.get("duration").getAsInt());
                bundle.setAddresses(parseAddresses(jsonObject.get("addresses")));
                bundle.setComment(jsonObject.get("comment").getAsString());
                bundle.setState(parseState(jsonObject.get("state")));
                bundle.setRequirements(ServiceTypeDeserializer.parseRequirements(jsonObject.get("requirements")));
            } catch (JsonParseException | NullPointerException | IllegalStateException | UnsupportedOperationException e) {
                Logger.getInstance().logException(e);
                return null;
            }
        }

        return bundle;
    }
}
