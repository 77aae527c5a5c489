/*
 * Drives Google Pay order payments against the payment service through PaymentApi. Its request
 * bodies have a data object with type order_payments and an attributes object. createPaymentParams
 * reads the amount, city key, phone, email, pay token, currency, client id and order id from
 * app-wide singletons, and sendPayment validates them, sends them and turns the reply's data
 * element into a Payment. createOrderPaymentInfo and createDefaultPaymentInfo build the
 * PaymentStatusRequest that cancelPayment and rejectPayment take, using the Google Pay data stored
 * on the current order payment. Service failures surface as IOException and bad input as
 * IllegalArgumentException.
 */
package ru.zenrenix.taxophone.provider.payment.aggregator;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.models.OrderPayment;
import ru.zenrenix.taxophone.provider.payment.models.Payment;
import ru.zenrenix.taxophone.provider.payment.models.PaymentEnvelope;
import ru.zenrenix.taxophone.provider.payment.models.PaymentParams;
import ru.zenrenix.taxophone.provider.payment.models.PaymentStatusRequest;

public class PaymentAggregator
{
    /**
     * Builds the body for cancelPayment and accepts only positive ids. A request from
     * createDefaultPaymentInfo carries order id -1, so cancelPayment throws
     * IllegalArgumentException with it before any call is made.
     */
    private static JsonObject buildOrderPaymentJson(long orderId) throws IllegalArgumentException
    {
        if (orderId <= 0)
        {
            throw new IllegalArgumentException("order id incorrect");
        }

        JsonObject jsonObject = new JsonObject();

        JsonObject data = new JsonObject();

        JsonObject attributes = new JsonObject();
        // The order id is sent as a string, not a JSON number.
        attributes.addProperty("order_id", Long.toString(orderId));

        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);

        jsonObject.add("data", data);

        return jsonObject;
    }

    /**
     * buildPaymentBody runs before the call, so a missing taxi id, pay token or payment system
     * throws IllegalArgumentException without touching the network. After the call, a null body, a
     * missing data element (getAsJsonObject on null throws NullPointerException) or malformed JSON
     * is logged and ends in the IOException below.
     */
    public static Payment sendPayment(PaymentParams params) throws IOException, IllegalArgumentException
    {
        if (params == null)
        {
            throw new IllegalArgumentException("request params error");
        }

        Response<JsonObject> responseRaw = PaymentApi.getInstance().createPayment(params.getClientId(), buildPaymentBody(params));
        if (responseRaw != null && responseRaw.isSuccessful())
        {
            JsonObject responseBody = responseRaw.body();
            if (responseBody != null)
            {
                try
                {
                    JsonElement element = responseBody.get("data");
                    // Final, transient and static fields are skipped. The anonymous TypeToken
                    // subclass carries the PaymentEnvelope type to fromJson.
                    PaymentEnvelope paymentEnvelope = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL,
                                                                                                   Modifier.TRANSIENT,
                                                                                                   Modifier.STATIC)
                                                                       .create()
                                                                       .fromJson(element.getAsJsonObject(),
                                                                                 new TypeToken<PaymentEnvelope>()
                                                                                 {
                                                                                 }.getType());
                    return new Payment(paymentEnvelope);
                }
                catch (JsonParseException | IllegalStateException | NullPointerException e)
                {
                    Logger.getInstance().logException(e);
                }
            }
        }
        throw new IOException("payment_aggregator response error");
    }

    /**
     * All values are read from the singletons at call time. The payment system is fixed to gpay,
     * the currency is upper-cased, the amount comes from getOrderCost and the order id falls back
     * to 0 when there is no current order.
     */
    public static PaymentParams createPaymentParams()
    {
        return new PaymentParams(PaymentAggregator.getOrderCost(),
                                 CityProvider.getInstance().getCityVtmKey(),
                                 AuthProvider.getInstance().getUserPhone(),
                                 ClientTypeManager.getInstance().getSavedEmail(),
                                 PaymentProvider.getInstance().getOrderPayment().getPayToken(),
                                 "gpay",
                                 PaymentProvider.getInstance().getCurrency().toUpperCase(),
                                 AppCleaner.getInstance().getClientId(),
                                 PaymentAggregator.getOrderId());
    }

    /**
     * Success needs HTTP 204 exactly, and any other 2xx status throws IOException. Retrofit gives
     * a null body for a 204 reply, so a successful cancel normally returns true.
     */
    public static boolean cancelPayment(PaymentStatusRequest paymentStatusRequest)
            throws IOException, IllegalArgumentException
    {
        if (paymentStatusRequest == null)
        {
            throw new IllegalArgumentException("request params error");
        }

        Response<JsonObject> responseRaw = PaymentApi.getInstance().cancelPayment(paymentStatusRequest.getClientId(),
                                                                                  paymentStatusRequest.getPaymentId(),
                                                                                  buildOrderPaymentJson(paymentStatusRequest.getOrderId()));

        if (responseRaw != null && responseRaw.isSuccessful() && responseRaw.raw().code() == 204)
        {
            return responseRaw.body() == null;
        }
        throw new IOException("payment_aggregator response error");
    }

    /**
     * Taxi id, pay token and payment system must be non-empty. Phone, email and currency are
     * copied as given, without checks.
     */
    private static JsonObject buildPaymentBody(PaymentParams params) throws IllegalArgumentException
    {
        if (TextUtils.isEmpty(params.getTaxiId()))
        {
            throw new IllegalArgumentException("empty vtm key");
        }
        if (TextUtils.isEmpty(params.getPayToken()))
        {
            throw new IllegalArgumentException("empty pay token");
        }
        if (TextUtils.isEmpty(params.getPaymentSystem()))
        {
            throw new IllegalArgumentException("empty payment system");
        }

        JsonObject jsonObject = new JsonObject();

        JsonObject data = new JsonObject();

        JsonObject attributes = new JsonObject();
        attributes.addProperty("owner_type", "client");
        attributes.addProperty("taxi_id", params.getTaxiId());
        attributes.addProperty("phone", params.getPhone());
        attributes.addProperty("email", params.getEmail());
        attributes.addProperty("payment_systems", params.getPaymentSystem());
        attributes.addProperty("pay_token", params.getPayToken());
        // The amount is sent as the decimal string of the double, so 350 becomes "350.0".
        attributes.addProperty("amount", String.valueOf(params.getAmount()));
        attributes.addProperty("currency", params.getCurrency());
        // order_id is left out only when the params return null for it.
        if (params.getOrderId() != null)
        {
            attributes.addProperty("order_id", String.valueOf(params.getOrderId()));
        }

        OrderPayment orderPayment = PaymentProvider.getInstance().getOrderPayment();

        // Card info is taken from the shared order payment, not from params. It is attached only
        // when cardInfo and both of its fields are non-null.
        if (orderPayment.getCardInfo() != null &&
            orderPayment.getCardInfo().cardDetails != null &&
            orderPayment.getCardInfo().cardNetwork != null)
        {
            JsonObject info = new JsonObject();
            info.addProperty("cardNetwork", orderPayment.getCardInfo().cardNetwork);
            info.addProperty("cardDetails", orderPayment.getCardInfo().cardDetails);
            attributes.add("info", info);
        }

        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);

        jsonObject.add("data", data);

        return jsonObject;
    }

    /**
     * Returns null when there is no current order or no Google Pay data on the order payment, so
     * callers must check before they cancel or reject.
     */
    public static PaymentStatusRequest createOrderPaymentInfo()
    {
        Order order = OrderProvider.getInstance().getCurrentOrder();
        if (order == null)
        {
            return null;
        }

        Payment payment = PaymentProvider.getInstance().getOrderPayment().getGPayData();
        if (payment == null)
        {
            return null;
        }
        return new PaymentStatusRequest(order.getId(), payment.getPaymentId(), AppCleaner.getInstance().getClientId());
    }

    /**
     * Unlike cancelPayment, this sends no body and never reads the order id, so it also accepts
     * the -1 id from createDefaultPaymentInfo. It has the same exact-204 rule.
     */
    public static boolean rejectPayment(PaymentStatusRequest paymentStatusRequest)
            throws IOException, IllegalArgumentException
    {
        if (paymentStatusRequest == null)
        {
            throw new IllegalArgumentException("request params error");
        }

        Response<JsonObject> responseRaw = PaymentApi.getInstance().rejectPayment(
                paymentStatusRequest.getClientId(),
                paymentStatusRequest.getPaymentId());

        if (responseRaw != null && responseRaw.isSuccessful() && responseRaw.raw().code() == 204)
        {
            return responseRaw.body() == null;
        }
        throw new IOException("payment_aggregator response error");
    }

    /**
     * Builds a request for a payment with no current order, using -1 as the order id. Only
     * rejectPayment can use it, and it returns null when no Google Pay data is stored.
     */
    public static PaymentStatusRequest createDefaultPaymentInfo()
    {
        Payment payment = PaymentProvider.getInstance().getOrderPayment().getGPayData();
        if (payment == null)
        {
            return null;
        }

        return new PaymentStatusRequest(-1, payment.getPaymentId(), AppCleaner.getInstance().getClientId());
    }

    private static long getOrderId()
    {
        Order order = OrderProvider.getInstance().getCurrentOrder();
        if (order == null)
        {
            return 0;
        }
        return order.getId();
    }

    /**
     * Uses the preliminary cost for the selected crew type when there is preliminary info and that
     * cost is non-zero; otherwise it uses the crew type's minimum cost. With no selected crew type
     * the cost is 0. For example, a preliminary cost of 0 and a minimum of 150 gives 150.
     */
    private static double getOrderCost()
    {
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (crewType == null)
        {
            return 0;
        }

        OrderPreliminaryInfo orderPreliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();
        if (orderPreliminaryInfo != null)
        {
            OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCostForCrewType(crewType);
            if (cost.getCost() != 0)
            {
                return cost.getCost();
            }
        }
        return crewType.getMinCost();
    }
}
