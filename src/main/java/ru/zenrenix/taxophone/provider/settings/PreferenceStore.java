/*
 * Holds the selected company's options as a ProfileInfo, filled by load from the company-options
 * API and dropped by clear. The typed getters read single primitive options from the current
 * ProfileInfo, converting between JSON booleans, numbers and text, and return defaults while
 * nothing is loaded. Every successful load also goes to a BehaviorSubject, so observers get the
 * latest options when they subscribe and each one after. Threads share the volatile profileInfo,
 * and readers copy it into a local so a concurrent clear cannot null it mid-call.
 */
package ru.zenrenix.taxophone.provider.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.base.models.BaseModel;
import ru.zenrenix.taxophone.provider.profile.models.ProfileInfo;

/**
 * The selected taxi company's options (server settings such as "use_prior_orders" or "map_zoom").
 * They are loaded once per company by AppCleaner; until then every getter returns its default.
 * Not to be confused with PreferenceStorage, which keeps the app's own local values.
 */
public class PreferenceStore {

    private static final String STATE_CONFIRMATION_KEY = "use_state_confirmation";

    /**
     * Created lazily under the class lock in getInstance; one instance serves the whole process.
     */
    private static PreferenceStore instance;

    /**
     * Written by load and clear and read from any thread; volatile makes a new value visible to
     * readers at once.
     */
    private volatile ProfileInfo profileInfo;

    /**
     * Keeps the last emitted ProfileInfo for new subscribers; clear does not reset it.
     */
    private final BehaviorSubject<ProfileInfo> profileSubject = BehaviorSubject.create();

    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    /**
     * Loads the options of the company with this tm_key and publishes them. Throws IOException
     * when the server cannot be reached or answers with an error code.
     */
    public void load(String tmKey) throws IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance().getCompanyOptions(tmKey);
        JsonObject body = response != null ? response.body() : null;
        // A missing body or a body without "code" counts as no answer. Any non-zero code fails
        // too; for example code 5 gives "company options: code 5".
        if (body == null || !body.has("code")) {
            throw new IOException("company options: no answer");
        }
        if (body.get("code").getAsInt() != 0) {
            throw new IOException("company options: code " + body.get("code").getAsInt());
        }

        // A missing or non-object "data" or "options" becomes empty. A success without options
        // then loads an empty set, and every getter returns its default.
        JsonObject data = body.has("data") && body.get("data").isJsonObject()
                ? body.getAsJsonObject("data") : new JsonObject();
        JsonObject options = data.has("options") && data.get("options").isJsonObject()
                ? data.getAsJsonObject("options") : new JsonObject();
        // A missing or JSON-null timestamp gives 0.
        long timestamp = data.has("timestamp") && !data.get("timestamp").isJsonNull()
                ? data.get("timestamp").getAsLong() : 0L;

        // The state is marked valid and the field is assigned before onNext, so a subscriber
        // calling getProfileInfo sees the new options.
        ProfileInfo info = new ProfileInfo(options, timestamp);
        info.setNetworkState(BaseModel.NetworkState.NETWORK_VALID);
        profileInfo = info;
        profileSubject.onNext(info);
    }

    /**
     * Forgets the loaded options (after a company change). Subscribers keep the last emitted
     * value until the next load.
     */
    public void clear() {
        // The field is copied first, so the object marked invalid is the one being dropped even if
        // a load runs at the same time.
        ProfileInfo info = profileInfo;
        if (info != null) {
            // Holders of the old ProfileInfo can tell from its state that it no longer applies.
            info.setNetworkState(BaseModel.NetworkState.NETWORK_INVALID);
        }
        profileInfo = null;
    }

    /**
     * Null until the company's options have been loaded.
     */
    public ProfileInfo getProfileInfo() {
        return profileInfo;
    }

    /**
     * Emits the current options on subscription (once loaded) and again after every load.
     */
    public Observable<ProfileInfo> getProfileInfoObservable() {
        return profileSubject.hide();
    }

    private JsonPrimitive getOption(String key) {
        ProfileInfo info = profileInfo;
        if (info == null || key == null) {
            return null;
        }
        // Arrays, objects, JSON null and absent keys all give null, so the getters treat them as
        // absent.
        JsonElement element = info.getOptions().get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive() : null;
    }

    /**
     * 0 when the option is absent or not a number.
     */
    public int getInt(String key) {
        JsonPrimitive value = getOption(key);
        if (value == null) {
            return 0;
        }
        // A JSON true gives 1 and false gives 0.
        if (value.isBoolean()) {
            return value.getAsBoolean() ? 1 : 0;
        }
        try {
            // Parsing as a double accepts decimals: "3.7" gives 3 and "5" gives 5. The
            // double-to-int cast clamps out-of-range values to the int limits, and non-numeric
            // text gives 0.
            return (int) Double.parseDouble(value.getAsString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A JSON boolean, a non-zero number, or the text "true"/"1" count as true; anything else,
     * including an absent option, as false.
     */
    public boolean getBoolean(String key) {
        JsonPrimitive value = getOption(key);
        if (value == null) {
            return false;
        }
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        // For example 0 or 0.0 gives false, and 2 or -1 gives true.
        if (value.isNumber()) {
            return value.getAsDouble() != 0;
        }
        String text = value.getAsString();
        // "TRUE" and "1" give true; "yes" and "01" give false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * The option as text (numbers as written by the server); null when absent.
     */
    public String getString(String key) {
        JsonPrimitive value = getOption(key);
        // Numbers and booleans come back as their text, e.g. "20" or "true".
        return value != null ? value.getAsString() : null;
    }

    /**
     * When on, a change of the order's inner state is passed on without a confirmation dialog.
     */
    public boolean isStateConfirmationEnabled() {
        return getBoolean(STATE_CONFIRMATION_KEY);
    }
}
