/*
 * Fetches one order's details, either every ten seconds for the current order or once for a
 * history entry. Both paths go through requestOrder. It times the call for OrderProvider, reports
 * connectivity, checks the "code" and parses "data" into an Order with Gson. Only polling sends
 * the stored last timestamp and updates it from the crew track. History fetches pass null and
 * leave the stored value alone.
 */
package ru.zenrenix.taxophone.provider.order_provider.json;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.connectivity_provider.ConnectivityProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.OrderCrew;
import ru.zenrenix.taxophone.provider.crew_provider.models.TrackPoint;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.Order;
import ru.zenrenix.taxophone.util.DateUtils;

import static java.lang.reflect.Modifier.FINAL;
import static java.lang.reflect.Modifier.STATIC;
import static java.lang.reflect.Modifier.TRANSIENT;

public class OrderStatusFetcher {
    /**
     * The current order id is read once, when the Flowable is built. A later change of the current
     * order does not reach this stream, and with no current order the id "0" is polled. The first
     * request fires immediately, and any exception ends the stream with an error.
     */
    public static Flowable<Order> pollCurrentOrder() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order currentOrder = OrderProvider.getInstance().getCurrentOrder();
        String id = String.valueOf(currentOrder != null ? currentOrder.getId() : 0L);
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map(t -> pollOrder(id, t));
    }

    public static Single<Order> fetchHistoryOrder(String orderId) {
        return Single.fromCallable(() -> fetchOrderOnce(orderId));
    }

    private static Order pollOrder(String orderId, Long t) throws Exception {
        return requestOrder(orderId, false, true);
    }

    private static Order requestOrder(String orderId, boolean isOrderFromHistory,
                                      boolean rememberLastDate) throws IOException {
        // Throws before any request when an id is given but there is no auth token. An empty id
        // skips this check.
        if (!TextUtils.isEmpty(orderId) && AuthProvider.getInstance().getAuthToken() == null) {
            Logger.getInstance().logDebug(OrderStatusFetcher.class,
                    "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        String lastDate = rememberLastDate ? OrderProvider.getInstance().getLastTimestamp() : null;

        String userKey = AuthProvider.getInstance().getAuthToken();

        // The duration covers only the network call, not the parsing, and it is recorded even when
        // the response is null or failed. For example, a call that starts at .000 and ends at .350
        // records 350 ms.
        long requestStartTime = System.currentTimeMillis();

        Response<JsonObject> response = ZenreNixApi.getInstance()
                .getOrder(userKey, orderId, isOrderFromHistory, lastDate);

        long requestEndTime = System.currentTimeMillis();

        OrderProvider.getInstance().recordRequestDuration(requestEndTime - requestStartTime);

        // Nothing here is caught. A body without a "code" or with a non-object "data" raises a
        // runtime exception rather than an IOException.
        if (response != null && response.isSuccessful() && response.body() != null) {
            ConnectivityProvider.getInstance().onRequestSucceeded();

            JsonObject body = response.body();

            int code = body.get("code").getAsInt();

            if (code != 0) {
                Logger.getInstance().logDebug(OrderStatusFetcher.class,
                        String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, " +
                                "код ошибки %d", code));
                // The server's error code becomes the exception message, so code 5 gives the
                // message "5".
                throw new IOException(String.valueOf(code));
            }

            JsonObject dataObject = body.get("data").getAsJsonObject();

            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                    FINAL, TRANSIENT, STATIC
            ).create();

            Order order = gson.fromJson(dataObject, Order.class);

            return rememberLastDate ? rememberLastDate(order) : order;
        } else {
            // After onRequestFailed, this path reaches the log line and the IOException below. A
            // successful response never gets there, because it either returns or throws first.
            ConnectivityProvider.getInstance().onRequestFailed();
        }

        Logger.getInstance().logDebug(OrderStatusFetcher.class,
                "Не удается выполнить удаление заказа из истории, response или response.body = null");
        throw new IOException();
    }

    /**
     * Stores the time of the last track point as the next last date. This runs only for polling,
     * not for history fetches. With no track, no points or a null last point, the stored date stays as it was.
     */
    private static Order rememberLastDate(Order order) {
        OrderCrew crewTrack = order.getCrewTrack();

        if (crewTrack == null) {
            return order;
        }

        List<TrackPoint> trackPoints = crewTrack.getTrackPoints();

        if (trackPoints != null && !trackPoints.isEmpty()) {
            TrackPoint trackPoint = trackPoints.get(trackPoints.size() - 1);

            if (trackPoint == null) {
                return order;
            }

            Date time = trackPoint.getTime();

            // The time is stored in server date format, which is what getLastTimestamp hands back
            // on the next poll.
            OrderProvider.getInstance().setLastTimestamp(DateUtils.formatServerDate(time));
        }

        return order;
    }

    /**
     * Runs as a history request, with no timestamp sent and no timestamp updated.
     */
    private static Order fetchOrderOnce(String orderId) throws Exception {
        return requestOrder(orderId, true, false);
    }
}
