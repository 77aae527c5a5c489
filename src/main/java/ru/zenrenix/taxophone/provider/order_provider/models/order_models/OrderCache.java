/*
 * Stores the draft and the order choices under fixed PreferenceStorage keys, and every getter
 * reads and parses storage again on each call. Setters return the cache so calls can be chained.
 * clear removes every key together with the in-memory requirements. Because the draft goes through
 * Gson, its transient crew fields are not restored.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * Snapshot of the order being composed and the choices made for it, so they can be restored after
 * a restart. The draft, crew type id and payment choices are written to PreferenceStorage; the
 * requirements are kept in memory only.
 */
public class OrderCache {
    private static final String KEY_ORDER = "order_cache_order";
    private static final String KEY_CREW_TYPE_ID = "order_cache_crew_type_id";
    private static final String KEY_PAYMENT_METHOD = "order_cache_payment_method";
    private static final String KEY_PAYMENT_TYPE = "order_cache_payment_type";
    private static final String KEY_CARD_TOKEN = "order_cache_card_token";

    private static OrderCache instance;

    /**
     * Held only in memory, so it is lost when the process ends.
     */
    private List<Requirement> requirements;

    private OrderCache() {
    }

    public static OrderCache getInstance() {
        if (instance == null) {
            synchronized (OrderCache.class) {
                if (instance == null) {
                    instance = new OrderCache();
                }
            }
        }
        return instance;
    }

    /**
     * Null when nothing is cached or the stored text cannot be read.
     */
    public Order2 getOrder() {
        String json = PreferenceStorage.getString(KEY_ORDER);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Each call parses a new Order2, so changes to the returned object reach storage only
            // through setOrder.
            return new Gson().fromJson(json, Order2.class);
        } catch (JsonParseException e) {
            // Unreadable JSON is logged and treated as no cached order instead of being passed on
            // to the caller.
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public OrderCache setOrder(Order2 order) {
        if (order != null) {
            PreferenceStorage.putString(KEY_ORDER, new Gson().toJson(order));
        } else {
            // Null removes the key, so getOrder gives null afterwards.
            PreferenceStorage.remove(KEY_ORDER);
        }
        return this;
    }

    /**
     * Looked up again by id, so a crew type no longer offered gives null.
     */
    public CrewType getCrewType() {
        String id = PreferenceStorage.getString(KEY_CREW_TYPE_ID);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        try {
            // The id is stored as text and parsed back, so a non-numeric value gives null.
            return CrewTypesProvider.getInstance().getCrewTypeById(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public OrderCache setCrewType(CrewType crewType) {
        // A type with a null id is treated like null and removes the stored id.
        if (crewType != null && crewType.getId() != null) {
            PreferenceStorage.putString(KEY_CREW_TYPE_ID, String.valueOf(crewType.getId()));
        } else {
            PreferenceStorage.remove(KEY_CREW_TYPE_ID);
        }
        return this;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public OrderCache setRequirements(List<Requirement> requirements) {
        // The list is copied, so later changes to the caller's list do not reach the cache; null
        // stays null.
        this.requirements = requirements != null ? new ArrayList<>(requirements) : null;
        return this;
    }

    public String getPaymentMethod() {
        return PreferenceStorage.getString(KEY_PAYMENT_METHOD);
    }

    public OrderCache setPaymentMethod(String paymentMethod) {
        PreferenceStorage.putString(KEY_PAYMENT_METHOD, paymentMethod);
        return this;
    }

    /**
     * Never null: "" when nothing is cached.
     */
    public String getPaymentType() {
        String paymentType = PreferenceStorage.getString(KEY_PAYMENT_TYPE);
        return paymentType != null ? paymentType : "";
    }

    public OrderCache setPaymentType(String paymentType) {
        PreferenceStorage.putString(KEY_PAYMENT_TYPE, paymentType);
        return this;
    }

    public String getCardToken() {
        return PreferenceStorage.getString(KEY_CARD_TOKEN);
    }

    public OrderCache setCardToken(String cardToken) {
        PreferenceStorage.putString(KEY_CARD_TOKEN, cardToken);
        return this;
    }

    public void clear() {
        PreferenceStorage.remove(KEY_ORDER);
        PreferenceStorage.remove(KEY_CREW_TYPE_ID);
        PreferenceStorage.remove(KEY_PAYMENT_METHOD);
        PreferenceStorage.remove(KEY_PAYMENT_TYPE);
        PreferenceStorage.remove(KEY_CARD_TOKEN);
        // Requirements live only in this field, so clearing the stored keys alone would leave them
        // in place.
        requirements = null;
    }
}
