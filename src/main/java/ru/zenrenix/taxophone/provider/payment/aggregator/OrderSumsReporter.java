/*
 * Reports how the current order's money was split to the ZenreNix server. sendOrderSums takes the
 * auth token from AuthProvider and builds the body from the four sums and the final flag. The body
 * also uses the current order from OrderProvider and the order payment from PaymentProvider. The
 * caller sees either a normal return for success or an IOException for any failure: a failed call,
 * a missing body, a non-zero code or a JSON parse error.
 */
package ru.zenrenix.taxophone.provider.payment.aggregator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.models.OrderPayment;

public class OrderSumsReporter
{
    /**
     * Returns only when the HTTP call succeeds and the JSON body has code 0; every other path
     * reaches a throw.
     */
    public static void sendOrderSums(double bonusSum, double cashSum, double cashlessSum, double cardSum, boolean isFinal)
            throws IOException
    {
        String token = AuthProvider.getInstance().getAuthToken();
        Response<JsonObject> responseRaw = ZenreNixApi.getInstance().updateOrderSums(token, buildOrderSumsBody(bonusSum, cashSum, cashlessSum, cardSum, isFinal));

        if (responseRaw != null && responseRaw.isSuccessful())
        {
            try
            {
                JsonObject responseBody = responseRaw.body();
                if (responseBody == null)
                {
                    // This IOException and the one below are not caught by the catch clause, so
                    // they leave the method directly.
                    throw new IOException();
                }

                // A reply with any code other than 0 counts as a refusal and fails the same way a
                // transport error does.
                int code = responseBody.get("code").getAsInt();
                if (code != 0)
                {
                    throw new IOException();
                }
                return;
            }
            catch (JsonParseException | IllegalStateException e)
            {
                // Parse errors are logged here, then control falls through to the IOException
                // after the block, so the caller still sees a failure.
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * The current order may be null, which sends order_id 0. The order payment is dereferenced
     * without a check, so PaymentProvider must hold one before a report is sent.
     */
    private static JsonObject buildOrderSumsBody(double bonusSum, double cashSum, double cashlessSum, double cardSum,
                                                 boolean isFinal)
    {
        JsonObject jsonObject = new JsonObject();

        Order order = OrderProvider.getInstance().getCurrentOrder();
        OrderPayment orderPayment = PaymentProvider.getInstance().getOrderPayment();

        jsonObject.addProperty("order_id", order != null ? order.getId() : 0);

        jsonObject.addProperty("cashless", !orderPayment.isPaymentDone());
        jsonObject.addProperty("client_use_bonus", !orderPayment.isPending());
        jsonObject.addProperty("client_use_bank_card", !orderPayment.isConfirmed());
        // for card payments the card sum is sent only in the final report
        double cash_sum;
        double bank_card_sum;
        // For example, a card or Google Pay order with cashSum 300 and cardSum 350 sends cash_sum
        // 350 and bank_card_sum 0 in an interim report. The final report sends cash_sum 0 and
        // bank_card_sum 350.
        if (orderPayment.isCard() || orderPayment.isGPay())
        {
            if (isFinal)
            {
                cash_sum = 0;
                bank_card_sum = cardSum;
            }
            else
            {
                cash_sum = Math.max(cashSum, cardSum);
                bank_card_sum = 0;
            }
        }
        else
        {
            // For orders paid any other way, cardSum is ignored and the card sum is always 0.
            cash_sum = cashSum;
            bank_card_sum = 0;
        }
        jsonObject.addProperty("cash_sum", cash_sum);
        jsonObject.addProperty("bank_card_sum", bank_card_sum);
        jsonObject.addProperty("cashless_sum", cashlessSum);
        jsonObject.addProperty("bonus_sum", bonusSum);
        jsonObject.addProperty("is_final", isFinal);
        return jsonObject;
    }
}
