/*
 * Gson writes the crew and order ids under snake_case keys. authToken is not serialized, so the
 * caller must pass it on its own.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.set_crew;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the set_crew request. A crew id of 0 means any crew. The auth token goes in the request
 * header, so it is transient and left out of the body.
 */
public class SetCrewRequest {
    /**
     * Zero is sent as a real value, not omitted, since Gson writes int fields even when they are
     * 0.
     */
    @SerializedName("crew_id")
    public int crewId;

    @SerializedName("order_id")
    public int orderId;

    public transient String authToken;
}
