/*
 * Builds JSON request bodies for ride-order actions, sends them through the backend API singleton
 * with the stored auth token, and turns the response "code" field into a return value or an
 * exception. Order creation goes through buildCreateOrderJson, which fills a request from the
 * draft plus referral, crew-type, promo-code and payment state, then appends requirement values.
 * Order updates use buildOrderPayload over the editable order. requirementsToJson writes each
 * requirement as bool_value, num_value or str_value, and can send the NULL_VALUE marker in place
 * of untouched values. The class has no fields and reads everything from provider singletons and
 * preference storage, so results depend on what those hold at call time.
 */
package ru.zenrenix.taxophone.provider.order_provider.json;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.cancel_reasons.models.OrderCancelReason;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.helpers.OrderSettings;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderAttribute;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.response.OrderCreateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.creation.OrderCreatingRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderRequest;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.models.BankCard;
import ru.zenrenix.taxophone.provider.payment.models.GooglePaySettings;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;
import ru.zenrenix.taxophone.provider.referral.models.ReferralCard;
import ru.zenrenix.taxophone.provider.referral.models.ReferralState;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleDraft;
import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;
import ru.zenrenix.taxophone.util.NumberUtils;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

/**
 * Each call fetches its inputs from provider singletons. Instances carry no state, so one instance
 * can serve any number of calls.
 */
public class OrderApiClient {

    /**
     * Unchecked exception thrown only by connectWithDriver, when the server answers with a
     * non-zero code. Callers can tell a refusal from the server apart from the IOException thrown
     * for a missing token, a missing body or an unparseable body.
     */
    public static class OrderConnectException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    /**
     * Produces a JSON array of {id, value} objects, one per non-null requirement, followed by
     * placeholder entries for order attributes the list does not cover. It returns null when the
     * list is null or empty. It also returns null as soon as any non-null requirement has a null
     * value or a null value type, which discards everything built so far. When
     * addUndeadWithNullValues is true, values the user did not change are sent as
     * OrderBundleDraft.NULL_VALUE instead of their current value.
     */
    private static JsonArray requirementsToJson(List<Requirement> requirements,
                                                List<OrderAttribute> orderAttributes,
                                                boolean addUndeadWithNullValues) {
        if (requirements == null || requirements.isEmpty()) return null;
        JsonArray jRequirements = new JsonArray();
        for (final Requirement requirement : requirements) {
            if (requirement != null) {
                JsonObject requirementJson = new JsonObject();
                requirementJson.addProperty("id", requirement.getId());

                final Requirement.Value requirementValue = requirement.getValue();
                if (requirementValue != null && requirementValue.getValueType() != null) {
                    switch (requirementValue.getValueType()) {
                        case BOOL:
                            // With the flag set, false is sent as the NULL_VALUE marker and true
                            // as true. Without the flag, the plain boolean is sent either way.
                            if (addUndeadWithNullValues && !requirementValue.getBooleanValue()) {
                                requirementJson.addProperty("bool_value", OrderBundleDraft.NULL_VALUE);
                            } else {
                                requirementJson.addProperty("bool_value", requirementValue.getBooleanValue());
                            }
                            break;
                        case NUM:
                            // The decimal value is tried first, then the integer value, then 0.
                            // For example, decimal 2.5 sends 2.5, while decimal 0.0 with number 3
                            // sends 3. With the flag set, an unchanged value skips all of this and
                            // sends NULL_VALUE.
                            if (addUndeadWithNullValues) {
                                if (!requirementValue.isValueChanged()) {
                                    requirementJson.addProperty("num_value", OrderBundleDraft.NULL_VALUE);
                                } else if (requirementValue.getDecimalValue() != 0.0) {
                                    requirementJson.addProperty("num_value", requirementValue.getDecimalValue());
                                } else if (requirementValue.getNumberValue() != 0) {
                                    requirementJson.addProperty("num_value", requirementValue.getNumberValue());
                                } else {
                                    requirementJson.addProperty("num_value", 0);
                                }
                            } else {
                                if (requirementValue.getDecimalValue() != 0.0) {
                                    requirementJson.addProperty("num_value", requirementValue.getDecimalValue());
                                } else if (requirementValue.getNumberValue() != 0) {
                                    requirementJson.addProperty("num_value", requirementValue.getNumberValue());
                                } else {
                                    requirementJson.addProperty("num_value", 0);
                                }
                            }
                            break;
                        case NUM_LIST:
                            // num_value is written twice. Gson's JsonObject.addProperty replaces
                            // an existing member, so the second write (current value or first list
                            // entry) wins. The first write survives only when both the current
                            // value and the option list are missing.
                            if (addUndeadWithNullValues) {
                                if (!requirementValue.isValueChanged()) {
                                    requirementJson.addProperty("num_value", OrderBundleDraft.NULL_VALUE);
                                } else {
                                    // Whole decimals are sent as int so the JSON shows 2 rather
                                    // than 2.0. countDecimalPlaces is given the value cast to
                                    // float, so 2.0 becomes 2 and 2.5 stays 2.5.
                                    requirementJson.addProperty("num_value", NumberUtils.countDecimalPlaces((float) requirementValue.getDecimalValue()) != 0 ? (Number) requirementValue.getDecimalValue() : (Number) (int) requirementValue.getDecimalValue());

                                    final Number value;
                                    if (requirementValue.getCurrentValue() == null) {
                                        List<Double> list = requirementValue.getTypeNumListValues();
                                        if (list != null && !list.isEmpty()) {
                                            value = list.get(0);
                                        } else {
                                            // This break leaves the switch, not the loop. The
                                            // object still reaches jRequirements.add below,
                                            // carrying the num_value from the first write.
                                            break;
                                        }
                                    } else {
                                        if (!(requirementValue.getCurrentValue() instanceof Number)) {
                                            // A current value of any non-Number type, such as a
                                            // String, is sent as 0.
                                            value = 0;
                                        } else {
                                            value = (Number) requirementValue.getCurrentValue();
                                        }
                                    }
                                    requirementJson.addProperty("num_value", value);
                                }
                            } else {
                                // This is the same two-step num_value write as the flagged branch,
                                // except that the unchanged-value check is skipped. The current
                                // value or first list entry overwrites the decimal written here.
                                requirementJson.addProperty("num_value", NumberUtils.countDecimalPlaces((float) requirementValue.getDecimalValue()) != 0 ? (Number) requirementValue.getDecimalValue() : (Number) (int) requirementValue.getDecimalValue());

                                final Number value;
                                if (requirementValue.getCurrentValue() == null) {
                                    List<Double> list = requirementValue.getTypeNumListValues();
                                    if (list != null && !list.isEmpty()) {
                                        value = list.get(0);
                                    } else {
                                        // As in the flagged branch, leaving the switch still adds
                                        // the object with its first num_value.
                                        break;
                                    }
                                } else {
                                    if (!(requirementValue.getCurrentValue() instanceof Number)) {
                                        value = 0;
                                    } else {
                                        value = (Number) requirementValue.getCurrentValue();
                                    }
                                }
                                requirementJson.addProperty("num_value", value);
                            }
                            break;
                        case ENUM:
                            if (addUndeadWithNullValues && !requirementValue.isValueChanged()) {
                                requirementJson.addProperty("num_value", OrderBundleDraft.NULL_VALUE);
                            } else {
                                // ENUM values go under num_value, taking whatever getValueByName
                                // derives from the selected option.
                                requirementJson.addProperty("num_value", requirementValue.getValueByName());
                            }
                            break;
                        case STR:
                            if (addUndeadWithNullValues && !requirementValue.isValueChanged()) {
                                requirementJson.addProperty("str_value", OrderBundleDraft.NULL_VALUE);
                            } else {
                                requirementJson.addProperty("str_value", requirementValue.getStringValue());
                            }
                            break;
                    }
                    // Reached for every value type. A type that matches no case is still added,
                    // with only its id.
                    jRequirements.add(requirementJson);
                } else {
                    return null;
                }
            }
        }

        // Атрибуты заказа, для которых нет требования в списке, отправляются с пустым значением
        if (orderAttributes != null && !orderAttributes.isEmpty()) {
            boolean containsKey;
            JsonObject requirementJson;
            Requirement requirement;
            // requirements is non-null and non-empty here, because the method returned at the top
            // otherwise.
            int size = requirements.size();
            for (OrderAttribute orderAttribute : orderAttributes) {
                containsKey = false;
                for (int i = 0; i < size; ++i) {
                    requirement = requirements.get(i);
                    if (requirement != null && orderAttribute.matchesRequirement(requirement)) {
                        containsKey = true;
                        break;
                    }
                }
                if (!containsKey) {
                    // The model is re-fetched for every uncovered attribute, so a model that
                    // changes during the loop is seen by later attributes.
                    RequirementGroup model = RequirementsProvider.getInstance().getRequirementModel();
                    if (model == null) continue;
                    requirement = orderAttribute.findMatchingRequirement(model.getRequirements());
                    if (requirement == null) continue;
                    Requirement.Value requirementValue = requirement.getValue();
                    if (requirementValue != null && requirementValue.getValueType() != null) {
                        requirementJson = new JsonObject();
                        requirementJson.addProperty("id", requirement.getId());
                        switch (requirementValue.getValueType()) {
                            case BOOL:
                                requirementJson.addProperty("bool_value", OrderBundleDraft.NULL_VALUE);
                                break;
                            case NUM:
                            case NUM_LIST:
                            case ENUM:
                                requirementJson.addProperty("num_value", OrderBundleDraft.NULL_VALUE);
                                break;
                            case STR:
                                requirementJson.addProperty("str_value", OrderBundleDraft.NULL_VALUE);
                                break;
                        }
                        jRequirements.add(requirementJson);
                    }
                }
            }
        }
        return jRequirements;
    }

    /**
     * Lists the requirements the editable order carries attributes for, each emitted with the
     * NULL_VALUE marker under the key of its value type. The current values are never read. Any
     * missing model, empty requirement list, missing editable order or empty attribute list gives
     * null, and so does an empty result.
     */
    private static JsonArray buildCurrentRequirementsJson() {
        RequirementGroup requirementGroup = RequirementsProvider.getInstance().getRequirementModel();
        if (requirementGroup == null) return null;
        List<Requirement> requirements = requirementGroup.getRequirements();
        if (requirements == null || requirements.isEmpty()) return null;
        EditableOrder editableOrder = OrderProvider.getInstance().getEditableOrder();
        if (editableOrder == null) return null;
        List<OrderAttribute> orderAttributes = editableOrder.getRequirements();
        if (orderAttributes == null || orderAttributes.isEmpty()) return null;

        // For each attribute, only the first matching requirement in the model is copied. Copying
        // leaves the provider's Requirement objects untouched.
        List<Requirement> copyRequirements = new ArrayList<>();
        for (OrderAttribute orderAttribute : orderAttributes) {
            for (Requirement requirement : requirements) {
                if (orderAttribute.matchesRequirement(requirement)) {
                    copyRequirements.add(new Requirement(requirement));
                    break;
                }
            }
        }

        if (copyRequirements.isEmpty()) return null;
        JsonArray jRequirements = new JsonArray();
        for (final Requirement requirement : copyRequirements) {
            final Requirement.Value requirementValue = requirement.getValue();
            if (requirementValue != null && requirementValue.getValueType() != null) {
                JsonObject requirementJson = new JsonObject();
                requirementJson.addProperty("id", requirement.getId());

                switch (requirementValue.getValueType()) {
                    case BOOL:
                        requirementJson.addProperty("bool_value", OrderBundleDraft.NULL_VALUE);
                        break;
                    case NUM:
                    case NUM_LIST:
                    case ENUM:
                        requirementJson.addProperty("num_value", OrderBundleDraft.NULL_VALUE);
                        break;
                    case STR:
                        requirementJson.addProperty("str_value", OrderBundleDraft.NULL_VALUE);
                        break;
                    // An unexpected value type is skipped entirely. continue moves on to the next
                    // requirement without adding an object.
                    default:
                        continue;
                }
                jRequirements.add(requirementJson);
            }
        }

        return jRequirements.size() > 0 ? jRequirements : null;
    }

    /**
     * Adds the array from requirementsToJson under key in rootElement and returns the same object.
     * rootElement must be a JsonObject, or the cast throws ClassCastException. When the array is
     * null, the object comes back unchanged and key is absent.
     */
    public static JsonObject addRequirements(JsonElement rootElement,
                                             List<Requirement> requirements,
                                             String key,
                                             List<OrderAttribute> orderAttributes,
                                             boolean addUndeadWithNullValues) {
        if (rootElement == null) return null;
        JsonObject requirementsJson = (JsonObject) rootElement;
        JsonArray requirementsArray = requirementsToJson(requirements, orderAttributes, addUndeadWithNullValues);
        if (requirementsArray != null) requirementsJson.add(key, requirementsArray);
        return requirementsJson;
    }

    /**
     * Merges an editable order's current, added and removed attributes, then turns each remaining
     * attribute into a copied Requirement whose current value is taken from the attribute. It
     * returns null for a null draft, or when no attributes remain. It returns an empty list when
     * attributes remain but none match a known requirement.
     */
    public static List<Requirement> mergeOrderRequirements(EditableOrder orderDraft) {
        if (orderDraft == null) return null;

        final CrewType selectedCrewType = orderDraft.getCrewType();

        List<OrderAttribute> orderAttributes = orderDraft.getRequirements();
        List<OrderAttribute> addingOrderAttributes = orderDraft.getAddedRequirements();
        List<OrderAttribute> removingOrderAttributes = orderDraft.getRemovedRequirements();

        // Existing attributes take the bool, num and str values of any added attribute with the
        // same attribute id. This edits the draft's attribute objects in place. If several added
        // attributes share an id, the last one wins.
        if (orderAttributes != null && !orderAttributes.isEmpty() && addingOrderAttributes != null && !addingOrderAttributes.isEmpty()) {
            for (OrderAttribute orderAttribute : orderAttributes) {
                for (OrderAttribute addingOrderAttribute : addingOrderAttributes) {
                    if (orderAttribute.getAttributeId() == addingOrderAttribute.getAttributeId()) {
                        orderAttribute.setBoolValue(addingOrderAttribute.getBoolValue());
                        orderAttribute.setNumValue(addingOrderAttribute.getNumValue());
                        orderAttribute.setStrValue(addingOrderAttribute.getStrValue());
                    }
                }
            }
        }

        // Requirement pool: the crew's requirements with the stored ones appended, else the stored
        // ones alone, else null. With a null pool every attribute is dropped, and the method
        // returns an empty list when attributes remain.
        List<Requirement> crewRequirements = RequirementsProvider.getInstance().getRequirementsForCrew(selectedCrewType);
        List<Requirement> cachedRequirements = RequirementsProvider.getInstance().getStoredRequirements(selectedCrewType);
        List<Requirement> allRequirements;

        if (crewRequirements != null) {
            if (cachedRequirements != null && !cachedRequirements.isEmpty()) {
                crewRequirements.addAll(cachedRequirements);
            }
            allRequirements = crewRequirements;
        } else if (cachedRequirements != null && !cachedRequirements.isEmpty()) {
            allRequirements = cachedRequirements;
        } else {
            allRequirements = null;
        }

        List<Requirement> requirements = new ArrayList<>();

        // A local list is created so the add and remove steps below have a target when the draft
        // has no base attributes. This list is not written back to the draft.
        if (orderAttributes == null && ((addingOrderAttributes != null && !addingOrderAttributes.isEmpty())
                || (removingOrderAttributes != null && !removingOrderAttributes.isEmpty()))) {
            orderAttributes = new ArrayList<>();
        }

        if (addingOrderAttributes != null && !addingOrderAttributes.isEmpty()) {
            for (OrderAttribute addingOrderAttribute : addingOrderAttributes) {
                // contains relies on OrderAttribute.equals, so an added attribute equal to one
                // already present is not added again.
                if (addingOrderAttribute == null || orderAttributes.contains(addingOrderAttribute)) continue;
                orderAttributes.add(addingOrderAttribute);
            }
        }

        if (removingOrderAttributes != null && !removingOrderAttributes.isEmpty()) {
            for (OrderAttribute removingOrderAttribute : removingOrderAttributes) {
                if (removingOrderAttribute == null) continue;
                orderAttributes.remove(removingOrderAttribute);
            }
        }

        if (orderAttributes != null && !orderAttributes.isEmpty()) {
            for (OrderAttribute orderAttribute : orderAttributes) {
                if (orderAttribute != null) {
                    if (allRequirements != null && !allRequirements.isEmpty()) {
                        // There is no break: every matching entry in the pool yields its own copy.
                        // A requirement present in both the crew list and the stored list
                        // therefore produces two entries.
                        for (Requirement requirement : allRequirements) {
                            if (requirement != null && orderAttribute.matchesRequirement(requirement)) {
                                Requirement copyRequirement = new Requirement(requirement);
                                final Requirement.Value requirementValue = copyRequirement.getValue();
                                if (requirementValue != null) {
                                    switch (requirementValue.getValueType()) {
                                        case BOOL:
                                            requirementValue.setCurrentValue(orderAttribute.getBoolValue());
                                            break;
                                        case NUM:
                                        case NUM_LIST:
                                            requirementValue.setCurrentValue(orderAttribute.getNumValue());
                                            break;
                                        case STR:
                                            requirementValue.setCurrentValue(orderAttribute.getStrValue());
                                            break;
                                        case ENUM:
                                            List<Requirement.EnumOption> options = requirementValue.getTypeEnumValues();
                                            // The attribute's num value is an index into the enum
                                            // options, and a null num value means index 0. For
                                            // example, num value 2 with options [a, b, c] sets the
                                            // current value to "c". An index at or past the option
                                            // count leaves the current value unset.
                                            int index = orderAttribute.getNumValue() != null ? orderAttribute.getNumValue().intValue() : 0;
                                            if (index < options.size()) {
                                                requirementValue.setCurrentValue(options.get(index).name);
                                            }
                                            break;
                                    }
                                }
                                requirements.add(copyRequirement);
                            }
                        }
                    }
                }
            }

            return requirements;
        }

        return null;
    }

    /**
     * При обработке экцепшенов пользоваться {@link OrderApiClient.OrderConnectException}
     */
    public void connectWithDriver(Order order) throws IOException, OrderConnectException {
        // Success is only a response with code 0. A non-zero code throws OrderConnectException. A
        // missing token, a missing body, or a code that cannot be read as an int (a
        // JsonParseException or IllegalStateException, which are logged) all end in the
        // IOException at the bottom.
        String authToken = AuthProvider.getInstance().getAuthToken();
        if (authToken != null && !authToken.isEmpty()) {
            JsonObject orderIdParam = buildOrderIdJson(order.getId());
            Response<JsonObject> result = ZenreNixApi.getInstance().connectWithDriver(authToken, orderIdParam);

            if (result != null && result.body() != null) {
                JsonObject body = result.body();
                try {
                    int errorCode = body.get("code").getAsInt();
                    if (errorCode != 0) {
                        // This exception is not one of the caught types, so it propagates out of
                        // the try block unchanged.
                        throw new OrderConnectException();
                    }
                    return;
                } catch (JsonParseException | IllegalStateException ex) {
                    Logger.getInstance().logException(ex);
                }
            } else {
                Logger.getInstance().logError(OrderStatusFetcher.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
            }
        } else {
            Logger.getInstance().logError(OrderStatusFetcher.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
        }
        throw new IOException();
    }

    /**
     * При обработке экцепшнов пользоваться {@link IOException}
     */
    public void cancelOrder(Order order) throws IOException {
        // The same control flow as connectWithDriver, but a non-zero code throws IOException
        // directly. Callers therefore cannot tell a server refusal from a transport or parse
        // failure.
        String authToken = AuthProvider.getInstance().getAuthToken();
        if (authToken != null && !authToken.isEmpty()) {
            JsonObject orderIdParam = buildCancelJson(order);
            Response<JsonObject> result = ZenreNixApi.getInstance().cancelOrder(authToken, orderIdParam);

            if (result != null && result.body() != null) {
                JsonObject body = result.body();
                try {
                    int errorCode = body.get("code").getAsInt();
                    if (errorCode != 0) throw new IOException();
                    return;
                } catch (JsonParseException | IllegalStateException ex) {
                    Logger.getInstance().logException(ex);
                }
            } else {
                Logger.getInstance().logError(OrderStatusFetcher.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            }
        } else {
            Logger.getInstance().logError(OrderStatusFetcher.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
        }
        throw new IOException();
    }

    /**
     * При обработке экцепшнов пользоваться {@link IOException}
     */
    public void notifyDriver(Order order) throws IOException {
        // The flow mirrors cancelOrder: code 0 returns normally, and every other outcome throws
        // IOException. The body sent is only the order id.
        String authToken = AuthProvider.getInstance().getAuthToken();
        if (authToken != null && !authToken.isEmpty()) {
            JsonObject orderIdParam = buildOrderIdJson(order.getId());
            Response<JsonObject> result = ZenreNixApi.getInstance().notifyDriver(authToken, orderIdParam);

            if (result != null && result.body() != null) {
                JsonObject body = result.body();
                try {
                    int errorCode = body.get("code").getAsInt();
                    if (errorCode != 0) throw new IOException();
                    return;
                } catch (JsonParseException | IllegalStateException ex) {
                    Logger.getInstance().logException(ex);
                }
            } else {
                Logger.getInstance().logError(OrderStatusFetcher.class, "Не удается выполнить запрос оповещения водителя, response или response.body null");
            }
        } else {
            Logger.getInstance().logError(OrderStatusFetcher.class, "Не удается выполнить запрос оповещения водителя, отсутсвуют необходимые параметры");
        }
        throw new IOException();
    }

    /**
     * @param authToken Аутентификационный токен
     * @return {@link OrderCreateResponse}
     * @throws JsonParseException    Ошибка парсинга json
     * @throws IllegalStateException без «authToken», «orderGuid», «draftOrder». Сами поля можно посмотреть в начале этого метода
     */
    public OrderCreateResponse createOrder(String authToken, Order2 draftOrder) throws JsonParseException, IllegalStateException {
        // The preconditions are checked before any network work. The draft's guid goes to the API
        // call as a string alongside the built body.
        if (authToken == null || authToken.isEmpty()) throw new IllegalStateException("authToken cannot be null");
        if (draftOrder == null) throw new IllegalStateException("uncreated order cannot be null");
        if (draftOrder.getGuid() == null) throw new IllegalStateException("order creation guid cannot be null");

        JsonObject createOrderJson = buildCreateOrderJson(draftOrder);

        Response<JsonObject> result = ZenreNixApi.getInstance().createOrder(authToken, draftOrder.getGuid().toString(), createOrderJson);
        if (result != null && result.body() != null) {
            JsonObject body = result.body();
            try {
                // Besides static and transient fields, which Gson skips by default, this builder
                // also skips final fields. Any final field of OrderCreateResponse keeps its
                // initialised value instead of being read from the body.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                return gson.fromJson(body, OrderCreateResponse.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        Logger.getInstance().logError(OrderApiClient.class, "Не удалось выполнить метод создания заказа, response или response.body null");
        // A missing body, or a JsonSyntaxException while parsing, yields a response with id -1
        // instead of an exception. Callers have to check the id to detect failure.
        OrderCreateResponse failResponse = new OrderCreateResponse();
        failResponse.setId(-1);
        return failResponse;
    }

    /**
     * При обработке экцепшнов пользоваться {@link IOException}
     */
    public List<GpsLocation> getOrderRoute(long orderId) throws IOException, IllegalArgumentException {
        String authToken = AuthProvider.getInstance().getAuthToken();
        // The auth token is read before the checks, but the order id is validated first. For
        // example, id 0 throws "order id cannot be empty" even when no token is stored.
        if (orderId <= 0) throw new IllegalArgumentException("order id cannot be empty");
        if (TextUtils.isEmpty(authToken))
            throw new IllegalArgumentException("unauthorized access");
        String language = CityProvider.getInstance().getLanguage();
        Response<JsonObject> result = ZenreNixApi.getInstance().getOrderRoute(orderId, authToken, language);

        if (result != null && result.body() != null) {
            JsonObject body = result.body();
            try {
                int errorCode = body.get("code").getAsInt();
                // Code 0 parses data.route into GpsLocation points. Code 116 returns an empty list
                // rather than failing. Any other code throws IOException, which is not caught by
                // the catch below.
                if (errorCode == 0) {
                    JsonArray route = body.get("data").getAsJsonObject().get("route").getAsJsonArray();
                    final Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    TypeToken<ArrayList<GpsLocation>> tokenType = new TypeToken<ArrayList<GpsLocation>>() {
                    };
                    return gson.fromJson(route, tokenType.getType());
                } else if (errorCode == 116) {
                    return new ArrayList<>();
                } else {
                    throw new IOException("unsuccessful request");
                }
            } catch (JsonParseException | IllegalStateException ex) {
                // A malformed body is logged here, and the method then falls through to the
                // IOException after the if block.
                Logger.getInstance().logException(ex);
            }
        }
        throw new IOException("request body = null");
    }

    /**
     * The company's reasons for cancelling an order that is under way; empty when it has none.
     */
    public List<OrderCancelReason> getCancelReasons() throws IOException {
        // Unlike the other calls, this request is keyed by the city's VtmKey from CityProvider and
        // sends no auth token. A non-zero code, or a missing response or body, throws IOException.
        Response<JsonObject> result = ZenreNixApi.getInstance().getCancelReasons(CityProvider.getInstance().getCityVtmKey());
        if (result == null || result.body() == null || result.body().get("code").getAsInt() != 0) {
            throw new IOException("unsuccessful request");
        }
        JsonArray reasons = result.body().getAsJsonObject("data").getAsJsonArray("cancel_reasons");
        // Uses a plain Gson, so final fields are filled here, unlike the parsers built with
        // excludeFieldsWithModifiers.
        return new Gson().fromJson(reasons, new TypeToken<ArrayList<OrderCancelReason>>() {
        }.getType());
    }

    /**
     * Returns true only when the response code is 0. A non-zero code, a missing body or an
     * unreadable code returns false, and the last two also log an error. A null payload or missing
     * token throws IllegalStateException before any request.
     */
    public Boolean updateOrder(JsonObject orderJson) throws IllegalStateException {
        if (orderJson == null) throw new IllegalStateException("order update param cannot be null");
        String authToken = AuthProvider.getInstance().getAuthToken();
        if (authToken == null || authToken.isEmpty()) throw new IllegalStateException("auth token cannot be null");

        Response<JsonObject> result = ZenreNixApi.getInstance().updateOrder(authToken, orderJson);
        if (result != null && result.body() != null) {
            JsonObject body = result.body();
            try {
                return body.get("code").getAsInt() == 0;
            } catch (JsonParseException | IllegalStateException ex) {
                Logger.getInstance().logException(ex);
            }
        }
        Logger.getInstance().logError(OrderApiClient.class, "Не удалось выполнить метод обновления заказа, response или response.body null");
        return false;
    }

    /**
     * @param order id заказа
     * @return {@link JsonObject} с параметром order_id
     */
    private JsonObject buildOrderIdJson(long order) {
        // Wraps the id as {"order_id": id}. The order value is written as a long, so any value,
        // including 0 or negative ones, is accepted here.
        JsonObject orderIdJson = null;
        try {
            orderIdJson = new JsonObject();
            orderIdJson.addProperty("order_id", order);

        } catch (JsonSyntaxException ex) {
            Logger.getInstance().logException(ex);
            return null;
        }
        return orderIdJson;
    }

    /**
     * @param order Заказ для build'a json'a для отмены заказа
     * @return {@link JsonObject} с order_id и либо order_cancel_reason_id, либо client_comment
     */
    private JsonObject buildCancelJson(Order order) {
        // The object returned by order.getTariff() decides the extra field. A positive id adds
        // order_cancel_reason_id. Otherwise a non-empty comment adds client_comment. Otherwise, or
        // when the object is null, only order_id is sent.
        JsonObject cancelJson = null;
        try {
            cancelJson = new JsonObject();
            OrderCancelReason orderCancelReason = order.getTariff();
            cancelJson.addProperty("order_id", order.getId());
            if (orderCancelReason != null) {
                if (orderCancelReason.getId() > 0) {
                    cancelJson.addProperty("order_cancel_reason_id", orderCancelReason.getId());
                } else if (!TextUtils.isEmpty(orderCancelReason.getComment())) {
                    cancelJson.addProperty("client_comment", orderCancelReason.getComment());
                }
            }
        } catch (JsonSyntaxException ex) {
            Logger.getInstance().logException(ex);
            return null;
        }
        return cancelJson;
    }

    /**
     * The fill steps all mutate and return the same request object, and they read provider state
     * as it stands at this moment. The request is serialized with a default Gson and re-parsed
     * into a tree, so the selected crew's requirements can be added as "attribute_values". There
     * are no attribute placeholders here, and addUndeadWithNullValues is false. A parse failure
     * returns null.
     */
    private JsonObject buildCreateOrderJson(Order2 draftOrder) {
        // Runs before the request is built: when the draft has no addresses, an empty departure
        // point with source "map" is stored on OrderProvider.
        ensureRouteNotEmpty(draftOrder);
        OrderCreatingRequest orderCreatingRequest = new OrderCreatingRequest(draftOrder);
        orderCreatingRequest = fillReferralInfo(orderCreatingRequest);
        orderCreatingRequest = fillCrewType(draftOrder, orderCreatingRequest);
        orderCreatingRequest = fillPromoCode(orderCreatingRequest);
        orderCreatingRequest = fillPaymentMethod(orderCreatingRequest);

        String json = new Gson().toJson(orderCreatingRequest);
        try {
            final JsonElement rootElement = new JsonParser().parse(json);
            if (rootElement != null) {
                return addRequirements(rootElement, getCrewRequirements(), "attribute_values", null, false);
            }
        } catch (JsonParseException e) {
            Logger.getInstance().logException(e);
        }
        return null;
    }

    private OrderCreatingRequest fillPromoCode(OrderCreatingRequest orderCreatingRequest) {
        final String promoCode = OrderProvider.getInstance().getPromoCode();
        // A promo code is attached only when it is non-empty and AuthProvider accepts it.
        // Otherwise the request's promo field is left as constructed.
        if (!TextUtils.isEmpty(promoCode) && AuthProvider.getInstance().isPromoCodeValid(promoCode)) {
            orderCreatingRequest.setPromoCode(promoCode);
        }
        return orderCreatingRequest;
    }

    /**
     * Sets the client fields, then a cashless flag, then at most one payment method. The cashless
     * flag is true when a saved card can be used (card payment enabled, token non-empty, token
     * found among saved cards) or gpay is enabled and available.
     */
    private OrderCreatingRequest fillPaymentMethod(OrderCreatingRequest orderCreatingRequest) {
        PaymentProvider paymentProvider = PaymentProvider.getInstance();

        orderCreatingRequest.setClientId(paymentProvider.getPaymentSettings().getClientId());
        orderCreatingRequest.setClientPhone(paymentProvider.getPaymentSettings().hasClientPhone());
        orderCreatingRequest.setClientUseBonus(paymentProvider.getOrderPayment().isUseBonus());
        String cardToken = paymentProvider.getPaymentSettings().getCardToken();

        boolean useCard = paymentProvider.getPaymentSettings().isCardPaymentEnabled() && !TextUtils.isEmpty(cardToken) && isCardSaved(cardToken);
        boolean useGpay = paymentProvider.getPaymentSettings().isGpayEnabled() && paymentProvider.isGpayAvailable();

        orderCreatingRequest.setCashless(useCard || useGpay);

        OrderCreatingRequest.PaymentMethod paymentMethod;
        // The method follows the user's selection rather than the cashless flag. A card selected
        // with an empty token falls through to the gpay check. A gpay selection without a gpay
        // token, or a cash selection, returns with no payment method set.
        if (paymentProvider.isCardPaymentSelected() && !TextUtils.isEmpty(cardToken)) {
            String currency = paymentProvider.getCurrency();
            paymentMethod = new OrderCreatingRequest.PaymentMethod(cardToken, currency, "card");
        } else if (paymentProvider.isGpayPaymentSelected()) {
            GooglePaySettings gpayPaymentSettings = paymentProvider.getPaymentSettings().getGooglePaySettings();
            if (gpayPaymentSettings == null || TextUtils.isEmpty(gpayPaymentSettings.getToken())) {
                return orderCreatingRequest;
            }
            String currency = paymentProvider.getCurrency();
            paymentMethod = new OrderCreatingRequest.PaymentMethod(gpayPaymentSettings.getToken(), currency, "gpay");
        } else {
            return orderCreatingRequest;
        }
        orderCreatingRequest.setPaymentMethod(paymentMethod);

        return orderCreatingRequest;
    }

    /**
     * The crew type id comes from CrewTypesProvider's current selection, not from the draft. The
     * crew group is 0 when the draft accepts any group, the group's id when one is set, and left
     * unset otherwise.
     */
    private OrderCreatingRequest fillCrewType(Order2 draftOrder, OrderCreatingRequest orderCreatingRequest) {
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (crewType != null) {
            orderCreatingRequest.setCrewTypeId(crewType.getId());
        }

        int crewGroupId;

        if (draftOrder.isAnyCrewGroup()) {
            crewGroupId = 0;
        } else if (draftOrder.getCrewGroup() != null) {
            crewGroupId = draftOrder.getCrewGroup().getId();
        } else {
            return orderCreatingRequest;
        }

        orderCreatingRequest.setCrewGroupId(crewGroupId);
        return orderCreatingRequest;
    }

    /**
     * True only when a saved bank card has exactly this id. The list from PaymentProvider is
     * wrapped read-only before iteration, and null cards are skipped.
     */
    private boolean isCardSaved(String cardId) {
        if (TextUtils.isEmpty(cardId)) {
            return false;
        }

        List<BankCard> cards = Collections.unmodifiableList(PaymentProvider.getInstance().getBankCards());

        if (cards.isEmpty()) {
            return false;
        }

        for (BankCard card : cards) {
            if (card != null && card.getCardId().equals(cardId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The referral code and token are always copied, including null values. When both a referral
     * card and a referral state exist, the state's card number and brand are written last and
     * replace the card's.
     */
    private OrderCreatingRequest fillReferralInfo(OrderCreatingRequest orderCreatingRequest) {
        orderCreatingRequest.setReferralCode(ReferralProvider.getInstance().getReferralCode());

        String referralToken = ReferralProvider.getInstance().getReferralToken();
        orderCreatingRequest.setReferralToken(referralToken);

        if (ReferralProvider.getInstance().hasCard()) {
            final ReferralCard card = ReferralProvider.getInstance().getCard();
            orderCreatingRequest.setCardNumber(card.getCardNumber());
            orderCreatingRequest.setCardBrand(card.getCardBrand());
        }

        if (ReferralProvider.getInstance().hasState()) {
            final ReferralState state = ReferralProvider.getInstance().getReferralState();
            orderCreatingRequest.setCardNumber(state.getCardNumber());
            orderCreatingRequest.setCardBrand(state.getCardBrand());
        }

        return orderCreatingRequest;
    }

    /**
     * Only fills a missing departure point; a non-empty route is left untouched. The default point
     * is written to OrderProvider rather than to draftOrder directly.
     */
    private void ensureRouteNotEmpty(Order2 draftOrder) {
        if (draftOrder == null) return;

        List<AddressBeforeCreating> route = draftOrder.getAddresses();
        if (route == null || route.size() == 0) {
            Address defaultAddress = new Address("");
            AddressBeforeCreating defaultPoint = new AddressBeforeCreating(defaultAddress, "map");
            OrderProvider.getInstance().setDepartureAddress(defaultPoint);
        }
    }

    /**
     * A selected crew type other than DefaultCrewType decides through its own flag. With no
     * selection, or the default type, the global OrderSettings flag decides.
     */
    public boolean canCalculateCost() {
        final CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (crewType != null && !(crewType instanceof DefaultCrewType)) {
            return crewType.isPreliminaryCostEnabled();
        } else {
            return OrderSettings.isCalcOrderCostEnabled();
        }
    }

    /**
     * All four payment flags and the requirements check are evaluated. The result is true if any
     * payment flag is set, or if the selected crew type has at least one requirement.
     */
    public boolean needsRequirements() {
        boolean hasCardMethod = PaymentProvider.getInstance().hasCardPaymentMethod();
        boolean cardMethodChecked = PaymentProvider.getInstance().isCardPaymentSelected();
        boolean gpayMethodChecked = PaymentProvider.getInstance().isGpayPaymentSelected();
        boolean cashMethodChecked = PaymentProvider.getInstance().isCashPaymentSelected();

        boolean needsRequirements = false;

        final CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (crewType != null) {
            List<Requirement> requirements = RequirementsProvider.getInstance().getRequirementsForCrew(crewType);
            needsRequirements = requirements != null && !requirements.isEmpty();
        }

        return hasCardMethod || cardMethodChecked || gpayMethodChecked || cashMethodChecked || needsRequirements;
    }

    public JsonObject buildOrderPayload(long orderId) {
        if (orderId <= 0) return null;
        EditableOrder draft = OrderProvider.getInstance().getEditableOrder();
        if (draft == null) {
            draft = new EditableOrder(orderId);
        }
        boolean isOrderInStatus = isOrderInStatus();
        boolean isNotPreliminaryCalc = isNotPreliminaryCalc();

        // The draft is copied through the EditableOrder(draft, boolean) constructor when either
        // flag holds. The serialized object is then that copy, not the provider's draft.
        if (isOrderInStatus || isNotPreliminaryCalc) {
            draft = new EditableOrder(draft, isNotPreliminaryCalc);
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();

        // Null fields are written explicitly only in the plain editing case, where neither flag is
        // set. In the two other cases null fields are left out of the JSON.
        if (!isOrderInStatus && !isNotPreliminaryCalc) {
            gsonBuilder.serializeNulls();
        }

        Gson gson = gsonBuilder.create();

        String json = gson.toJson(draft);


        try {
            final JsonElement rootElement = new JsonParser().parse(json);
            if (rootElement != null) {
                if (isOrderInStatus) {
                    if (rootElement.isJsonObject()) {
                        return (JsonObject) rootElement;
                    } else {
                        return null;
                    }
                }

                List<Requirement> allRequirements;
                // Reaching this point means the order is not in an arriving status. When cost
                // calculation is disabled, isNotPreliminaryCalc was true above, and the stored
                // (cached) requirements are used instead of the crew's full set.
                if (OrderProvider.getInstance().isCalcOrderCostEnabled()) {
                    allRequirements = RequirementsProvider.getInstance().getAllRequirements(draft.getCrewType(), false);
                } else {
                    allRequirements = RequirementsProvider.getInstance().getCachedRequirements(false);
                }
                if (allRequirements != null && !allRequirements.isEmpty()) {
                    // The draft's own attributes serve as orderAttributes. Any attribute not
                    // covered by allRequirements is still sent, as a NULL_VALUE placeholder.
                    return addRequirements(rootElement, allRequirements, "requirements", draft.getRequirements(), true);
                } else {
                    // When no requirement list is available, a placeholder-only array built from
                    // the editable order's attributes is used instead.
                    return addCurrentRequirements(rootElement, "requirements");
                }
            }
        } catch (JsonParseException e) {
            Logger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * The same contract as addRequirements: rootElement must be a JsonObject, it is mutated and
     * returned, and the key is added only when the array is non-null.
     */
    public static JsonObject addCurrentRequirements(JsonElement rootElement, String key) {
        if (rootElement == null) return null;
        JsonObject requirementsJson = (JsonObject) rootElement;
        JsonArray requirementsArray = buildCurrentRequirementsJson();
        if (requirementsArray != null) requirementsJson.add(key, requirementsArray);
        return requirementsJson;
    }

    /**
     * True only when a current order exists and its state string is one of
     * Order.getCrewArrivingStatuses(). Without a current order, the result is false.
     */
    public boolean isOrderInStatus() {
        Order currentOrder = OrderProvider.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            List<String> statuses = Order.getCrewArrivingStatuses();
            return statuses.contains(currentOrder.getState());
        }

        return false;
    }

    private boolean isNotPreliminaryCalc() {
        return !OrderProvider.getInstance().isCalcOrderCostEnabled();
    }

    /**
     * The request is built before the token and VtmKey checks. Validation then requires non-empty
     * addresses, a non-empty source time and needRoute set. For example, a current order with no
     * route points leaves needRoute false and throws IllegalStateException.
     */
    public OrderPreliminaryInfo calculatePreliminaryCost(String authToken, String VtmKey) throws IllegalStateException, IOException {
        OrderRequest request = buildPreliminaryInfoRequest();
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }
        if (VtmKey == null || VtmKey.isEmpty()) {
            throw new IllegalStateException("VtmKey cannot be null");
        }
        if (request == null || request.getAddresses() == null || request.getAddresses().isEmpty() || request.getSourceTime() == null || request.getSourceTime().isEmpty() || !request.isNeedRoute()) {
            throw new IllegalStateException("request param error");
        }

        final Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();


        String json = gson.toJson(request);
        // The tree is re-parsed from the serialized request and cast to JsonObject, so final,
        // transient and static fields of OrderRequest are not sent.
        JsonObject body = (JsonObject) new JsonParser().parse(json);

        Response<JsonObject> result = ZenreNixApi.getInstance().calculatePreliminaryCost(authToken, body);
        if (result != null && result.body() != null) {
            JsonObject responseBody = result.body();
            try {
                int errorCode = responseBody.get("code").getAsInt();

                // Only code 0 returns parsed data. Any other code, like a parse failure, falls
                // through to the IOException.
                if (errorCode == 0) {
                    return gson.fromJson(responseBody.get("data").getAsJsonObject(), OrderPreliminaryInfo.class);
                }
            } catch (JsonParseException | IllegalStateException ex) {
                Logger.getInstance().logException(ex);
            }
        }

        throw new IOException("request unsuccessful");
    }


    /**
     * The current order takes precedence over the draft. For the current order, route points are
     * converted to before-creating addresses with null points skipped, and nothing at all is set
     * when it has no points. For the draft, needRoute is set even when it has no addresses. With
     * neither order, an empty request is returned and fails validation in
     * calculatePreliminaryCost.
     */
    private OrderRequest buildPreliminaryInfoRequest() {
        OrderRequest request = new OrderRequest();
        Order currentOrder = OrderProvider.getInstance().getCurrentOrder();
        Order2 draftOrder = OrderProvider.getInstance().getOrderDetails();

        if (currentOrder != null) {
            List<AddressAfterCreating> points = currentOrder.getRoutePoints();
            if (points != null && !points.isEmpty()) {
                List<AddressBeforeCreating> addresses = new ArrayList<>();
                for (AddressAfterCreating point : points) {
                    if (point != null) {
                        final AddressBeforeCreating address = new AddressBeforeCreating(point);
                        addresses.add(address);
                    }
                }

                if (!addresses.isEmpty()) {
                    request.addAddresses(addresses);
                }
                request.setNeedRoute(true);
                request.setSourceTimeIsNow(!currentOrder.isPreorder());
                request.setSourceTime(currentOrder.getScheduledAt());
            }
        } else if (draftOrder != null) {
            List<AddressBeforeCreating> addresses = draftOrder.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                request.addAddresses(addresses);
            }
            request.setNeedRoute(true);
            request.setSourceTime(draftOrder.getSourceTime());
            request.setSourceTimeIsNow(!draftOrder.isPreorder());
        }

        return request;
    }

    /**
     * Acceleration values are stored in preferences under a key built from the order and address
     * strings. Empty or null parts return null without reading storage.
     */
    public String getAcceleration(String order, String address) {
        if (order == null || order.isEmpty() || address == null || address.isEmpty()) return null;
        String key = buildAccelerationKey(order, address);
        return PreferenceStorage.getString(key);
    }

    public void saveAcceleration(String acceleration, String order, String address) {
        // Unlike the getter and the remover, saving does not check its order and address parts
        // before building the key.
        PreferenceStorage.putString(buildAccelerationKey(order, address), acceleration);
    }

    public void removeAcceleration(String order, String address) {
        if (order == null || order.isEmpty() || address == null || address.isEmpty()) return;
        PreferenceStorage.remove(buildAccelerationKey(order, address));
    }

    /**
     * Plain concatenation with no separator: order "15" and address "3" give
     * "current_acceleration153".
     */
    private String buildAccelerationKey(String order, String address) {
        return "current_acceleration" + order + address;
    }

    /**
     * True only when gpay is enabled, the client has no phone in the payment settings, no payment
     * is pending, and there is a current order.
     */
    public boolean isCancelAllowed() {
        PaymentProvider paymentProvider = PaymentProvider.getInstance();
        return paymentProvider.getPaymentSettings().isGpayEnabled()
                && !paymentProvider.getPaymentSettings().hasClientPhone()
                && !paymentProvider.isPaymentPending()
                && OrderProvider.getInstance().hasCurrentOrder();
    }

    /**
     * Checks only intermediate stops, indexes 1 to size-2, so the route needs more than two
     * points. For example, four addresses check indexes 1 and 2. It is true on the first non-null
     * stop without coordinates.
     */
    public boolean hasUnconfirmedStop() {
        List<AddressBeforeCreating> addresses = Collections.unmodifiableList(OrderProvider.getInstance().getOrderDetails().getAddresses());
        int length = addresses.size();
        if (length > 2) {
            for (int i = 1; i < length - 1; ++i) {
                final AddressBeforeCreating address = addresses.get(i);
                if (address != null) {
                    if (!address.hasCoordinates()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same intermediate-stop range as hasUnconfirmedStop, but tests isUnrecognized instead of
     * missing coordinates.
     */
    public boolean hasFlaggedStop() {
        List<AddressBeforeCreating> addresses = Collections.unmodifiableList(OrderProvider.getInstance().getOrderDetails().getAddresses());
        int length = addresses.size();
        if (length > 2) {
            for (int i = 1; i < length - 1; ++i) {
                final AddressBeforeCreating address = addresses.get(i);
                if (address != null) {
                    if (address.isUnrecognized()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Unlike hasUnconfirmedStop, every point, including the first and the last, is checked for
     * coordinates. Null entries are skipped.
     */
    public boolean hasUnconfirmedPoint() {
        List<AddressBeforeCreating> addresses = Collections.unmodifiableList(OrderProvider.getInstance().getOrderDetails().getAddresses());
        int length = addresses.size();
        for (int i = 0; i < length; ++i) {
            final AddressBeforeCreating address = addresses.get(i);
            if (address != null) {
                if (!address.hasCoordinates()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Requirements of the currently selected crew type, fetched with the false flag. This is the
     * list sent as attribute_values when an order is created.
     */
    public static List<Requirement> getCrewRequirements() {
        final CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        return RequirementsProvider.getInstance().getRequirementsByType(crewType, false);
    }

    /**
     * The route counts as complete only when both the source and destination addresses exist and
     * both have coordinates. Intermediate stops are not considered.
     */
    public boolean isRouteComplete() {
        Order2 draft = OrderProvider.getInstance().getOrderDetails();
        if (draft == null) return false;

        AddressBeforeCreating sourceAddress = OrderProvider.getInstance().getOrderDetails().getSourceAddress();
        AddressBeforeCreating destinationAddress = OrderProvider.getInstance().getOrderDetails().getDestinationAddress();

        return sourceAddress != null && destinationAddress != null && sourceAddress.hasCoordinates() && destinationAddress.hasCoordinates();
    }
}
