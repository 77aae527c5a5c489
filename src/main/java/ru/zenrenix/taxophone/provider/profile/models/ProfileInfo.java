/*
 * Immutable pair of a company's options JSON and the timestamp it came with. A null options object
 * is replaced by an empty one, so readers never need a null check.
 */
package ru.zenrenix.taxophone.provider.profile.models;

import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.provider.base.models.BaseModel;

/**
 * One loaded set of the company's options (the "profile" the server sends for a taxi company),
 * with the timestamp it was issued under. PreferenceStore publishes a new one on every load.
 */
public class ProfileInfo extends BaseModel {

    private final JsonObject options;

    private final long timestamp;

    public ProfileInfo(JsonObject options, long timestamp) {
        // Example: new ProfileInfo(null, t) gives an empty JsonObject, so reading any option key
        // returns null instead of throwing.
        this.options = options != null ? options : new JsonObject();
        this.timestamp = timestamp;
    }

    /**
     * Never null; empty when the server sent no options.
     */
    public JsonObject getOptions() {
        return options;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
