/*
 * Caches the server's company info objects per tm_key in a concurrent map and reads text fields
 * out of them. load fetches one company's info, rejects a missing body or a non-zero code with
 * IOException, and stores the data object, or an empty one when data is not an object. The getters
 * look up CityProvider's current company or a given one. They return null or a default when the
 * company, its key, its info or the field is missing. Nothing loads lazily, so info must be loaded
 * first.
 */
package ru.zenrenix.taxophone.provider.company;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;

/**
 * Contacts and documents of the taxi companies: phone numbers, privacy policy and tariffs, as the
 * server's company info gives them. Info is loaded per company (AppCleaner loads the current
 * one); the getters without a company argument answer for CityProvider's current company.
 */
public class TaxiCompanyProvider {

    private static TaxiCompanyProvider instance;

    /** Company info "data" objects by tm_key. */
    private final Map<String, JsonObject> infoByKey = new ConcurrentHashMap<>();

    /**
     * Created lazily under the class lock, so every caller shares one map.
     */
    public static synchronized TaxiCompanyProvider getInstance() {
        if (instance == null) {
            instance = new TaxiCompanyProvider();
        }
        return instance;
    }

    /**
     * Loads the info of the company with this tm_key. Throws IOException when the server cannot
     * be reached or answers with an error code.
     */
    public void load(String tmKey) throws IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance().getCompanyInfo(tmKey);
        JsonObject body = response != null ? response.body() : null;
        if (body == null || !body.has("code")) {
            throw new IOException("company info: no answer");
        }
        // A failed load leaves whatever info was stored earlier for this key.
        if (body.get("code").getAsInt() != 0) {
            throw new IOException("company info: code " + body.get("code").getAsInt());
        }
        JsonElement data = body.get("data");
        // Stores an empty object when data is not an object; its getters then return null, just as
        // for a company whose info was never loaded.
        infoByKey.put(tmKey, data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject());
    }

    /**
     * Forgets every loaded company info.
     */
    public void clear() {
        infoByKey.clear();
    }

    /**
     * The company's phone number; null when unknown.
     */
    public String getPhoneNumber() {
        return textOf(currentInfo(), "phone");
    }

    /**
     * The number to call to order a taxi by phone; null when the company has none.
     */
    public String getCallNumber() {
        return textOf(currentInfo(), "call_number");
    }

    /**
     * The privacy policy as HTML; "" when unknown.
     */
    public String getPrivacyPolicy() {
        String policy = textOf(currentInfo(), "privacy_policy");
        return policy != null ? policy : "";
    }

    /**
     * Version of the current privacy policy; 0 when unknown.
     */
    public int getPrivacyVersion() {
        JsonObject info = currentInfo();
        JsonElement version = info != null ? info.get("privacy_version") : null;
        // A missing or non-primitive field gives 0.
        return version != null && version.isJsonPrimitive() ? version.getAsInt() : 0;
    }

    /**
     * Address of the company's tariffs page; null when the company has none or its info is not
     * loaded.
     */
    public String getTariffsUrl(TaxiCompany company) {
        return textOf(infoOf(company), "tariffs_url");
    }

    /**
     * The company's tariffs as text; null when unknown.
     */
    public String getTariffs(TaxiCompany company) {
        return textOf(infoOf(company), "tariffs");
    }

    private JsonObject currentInfo() {
        // Looked up on every call, so after a company switch the answers follow CityProvider's new
        // company.
        return infoOf(CityProvider.getInstance().getCurrentCompany());
    }

    private JsonObject infoOf(TaxiCompany company) {
        // Without a company or a tm_key there is nothing to look up.
        if (company == null || company.getTmKey() == null) {
            return null;
        }
        return infoByKey.get(company.getTmKey());
    }

    private static String textOf(JsonObject info, String key) {
        JsonElement value = info != null ? info.get(key) : null;
        // Objects, arrays and JSON null give null; numbers and booleans come back as text, so 123
        // becomes "123".
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
