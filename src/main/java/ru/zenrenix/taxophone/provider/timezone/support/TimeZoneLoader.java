/*
 * Resolves time zones from first-address coordinates through the geocoder service and reads the
 * server clock from the API. Each resolver walks from an order, order item, bundle or bundle data
 * to its first address. A missing source or address falls back to the configured zone from
 * TimeZoneProvider, an address without coordinates gives TimeZoneInfo.ZERO, and otherwise the
 * geocoder answer is parsed. The Single wrappers do that work inside fromCallable, so it runs at
 * subscription on the subscriber's scheduler. They pass results through orCurrentTimeZone, so a
 * failed parse never reaches subscribers as null.
 */
package ru.zenrenix.taxophone.provider.timezone.support;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.api.tmgeoservice.GeoServiceApi;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleData;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;

public class TimeZoneLoader {

    private static JsonObject fetchGeocoderResponse(double llat, double llon) {
        Response<JsonObject> response = GeoServiceApi.getInstance().reverseGeocode(llat, llon);
        // Logs and returns null when there is no response or no body; parseTimeZone turns that
        // null into the configured zone.
        if ((response == null) || (response.body() == null)) {
            Logger.getInstance().logTagged(TimeZoneLoader.class, "geocoder_api", "response или response.body = null");
            return null;
        }
        return response.body();
    }

    public static Single<TimeZoneInfo> loadTimeZoneForRequest(OrderBundleData specialTransportGroupData) {
        return Single.fromCallable(() -> loadRequestTimeZone(specialTransportGroupData));
    }


    public static Date fetchServerTime() throws TimeZoneProvider.TimeZoneException {
        Response<JsonObject> response = ZenreNixApi.getInstance().getServerTime();
        // Only a successful response whose code field is 0 yields a date; a failed response, a
        // non-zero code or a caught parse error ends in TimeZoneException.
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject body = response.body();
                if (body == null) {
                    throw new TimeZoneProvider.TimeZoneException();
                } else {
                    if (body.get("code").getAsInt() == 0) {
                        String rawDate = body.get("data").getAsJsonObject().get("server_time").getAsString();
                        // Parsed in the device's default zone, in the same yyyyMMddHHmmss form
                        // that formatOrderDate writes.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                        Date date = formatter.parse(rawDate);
                        return date != null ? date : new Date();
                    }
                }
            } catch (JsonParseException | IllegalStateException | ParseException e) {
                Logger.getInstance().logException(e);
            }
        }
        throw new TimeZoneProvider.TimeZoneException();
    }

    private static TimeZoneInfo parseTimeZone(JsonObject timeZone) {
        try {
            // A null answer, as from a failed geocoder call, falls back to the configured zone
            // rather than ZERO.
            if (timeZone == null) {
                return TimeZoneProvider.getInstance().createCurrentTimeZone();
            }

            // Missing fields default to an empty name and a zero offset.
            String name = timeZone.get("timezone") != null ? timeZone.get("timezone").getAsString() : "";
            int offsetMinutes = timeZone.get("utc_offset") != null ? timeZone.get("utc_offset").getAsInt() : 0;

            return new TimeZoneInfo(name, offsetMinutes);
        } catch (Exception e) {
            // Any failure, such as a field of the wrong type, gives null; the Single paths replace
            // it through orCurrentTimeZone, while the direct timeZoneFrom methods pass it on.
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public static TimeZoneInfo timeZoneFromOrder(Order order) {
        if (order == null) {
            return TimeZoneProvider.getInstance().createCurrentTimeZone();
        }

        AddressAfterCreating address = order.getFirstRoutePoint();
        if (address == null) {
            return TimeZoneProvider.getInstance().createCurrentTimeZone();
        }

        if (!address.hasCoordinates()) {
            // An address without coordinates gives ZERO, not the configured zone.
            return TimeZoneInfo.ZERO;
        }

        // The geocoder call runs on the calling thread.
        JsonObject response = fetchGeocoderResponse(address.getLatitude(), address.getLongitude());
        return parseTimeZone(response);
    }

    public static TimeZoneInfo timeZoneFromOrderItem(ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.Order orderItem) {
        if (orderItem == null) {
            return TimeZoneProvider.getInstance().createCurrentTimeZone();
        }

        AddressAfterCreating address = orderItem.getFirstAddress();
        if (address == null) {
            return TimeZoneProvider.getInstance().createCurrentTimeZone();
        }

        if (!address.hasCoordinates()) {
            return TimeZoneInfo.ZERO;
        }

        JsonObject response = fetchGeocoderResponse(address.getLatitude(), address.getLongitude());
        return parseTimeZone(response);
    }

    public static TimeZoneInfo timeZoneFromBundle(OrderBundle group) {
        if (group == null) {
            return TimeZoneProvider.getInstance().createCurrentTimeZone();
        }

        // Only the first address is used; a missing or empty list is treated like a missing
        // bundle.
        List<AddressAfterCreating> addresses = group.getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            return TimeZoneProvider.getInstance().createCurrentTimeZone();
        }

        AddressAfterCreating address = addresses.get(0);
        if (address == null) {
            return TimeZoneProvider.getInstance().createCurrentTimeZone();
        }

        if (!address.hasCoordinates()) {
            return TimeZoneInfo.ZERO;
        }

        JsonObject response = fetchGeocoderResponse(address.getLatitude(), address.getLongitude());
        return parseTimeZone(response);
    }


    public static Single<TimeZoneInfo> loadCurrentTimeZone() {
        // The order details are read only when the Single is subscribed, unlike loadOrderTimeZone.
        return Single.fromCallable(TimeZoneLoader::currentTimeZone);
    }


    public static Single<TimeZoneInfo> loadOrderTimeZone() {
        // The current order is captured when the Single is built, so a later change of current
        // order is not seen by this lookup.
        Order order = OrderProvider.getInstance().getCurrentOrder();
        return Single.fromCallable(() -> resolveOrderTimeZone(order));
    }

    public static Single<TimeZoneInfo> loadSpecialTransportTimeZone() {
        // The bundle is likewise captured when the Single is built.
        OrderBundle group = SpecialTransportRepository.getInstance().getOrderBundle();
        return Single.fromCallable(() -> resolveBundleTimeZone(group));
    }

    private static TimeZoneInfo loadRequestTimeZone(OrderBundleData specialTransportGroupData) throws Exception {
        // The fallback is needed because parseTimeZone can return null.
        return orCurrentTimeZone(resolveRequestTimeZone(specialTransportGroupData));
    }

    private static TimeZoneInfo resolveRequestTimeZone(OrderBundleData specialTransportGroupData) {
        if (specialTransportGroupData == null) {
            return TimeZoneProvider.getInstance().createCurrentTimeZone();
        }

        AddressAfterCreating address = specialTransportGroupData.getFirstAddress();
        if (address == null) {
            return TimeZoneProvider.getInstance().createCurrentTimeZone();
        }

        if (address.hasCoordinates()) {
            JsonObject response = fetchGeocoderResponse(address.getLatitude(), address.getLongitude());
            return parseTimeZone(response);
        }

        return TimeZoneInfo.ZERO;
    }

    private static TimeZoneInfo resolveBundleTimeZone(OrderBundle group) throws Exception {
        return orCurrentTimeZone(timeZoneFromBundle(group));
    }

    private static TimeZoneInfo resolveOrderTimeZone(Order order) throws Exception {
        return orCurrentTimeZone(timeZoneFromOrder(order));
    }

    private static TimeZoneInfo orCurrentTimeZone(TimeZoneInfo info) {
        // createCurrentTimeZone builds a new object, so the result is never null.
        return info != null ? info : TimeZoneProvider.getInstance().createCurrentTimeZone();
    }

    public static int getServerTimeZoneOffset() {
        // Whole hours, multiplied by 60 in TimeZoneProvider.
        return TimeZoneSettings.getServerTimeZone();
    }

    private static TimeZoneInfo currentTimeZone() {
        // Only a source address with coordinates comes back from findOrderTimeZoneInfo, so a
        // returned address goes on to the geocoder.
        AddressBeforeCreating address = findOrderTimeZoneInfo();
        if (address == null) {
            return TimeZoneProvider.getInstance().createCurrentTimeZone();
        }

        if (address.hasCoordinates()) {
            JsonObject response = fetchGeocoderResponse(address.getLatitude(), address.getLongitude());
            return orCurrentTimeZone(parseTimeZone(response));
        }

        return TimeZoneInfo.ZERO;
    }

    /**
     * Returns null when there are no order details, no source address or no coordinates; in each
     * case currentTimeZone falls back to the configured zone.
     */
    private static AddressBeforeCreating findOrderTimeZoneInfo() {
        Order2 order = OrderProvider.getInstance().getOrderDetails();
        if (order == null) {
            return null;
        }

        AddressBeforeCreating address = order.getSourceAddress();
        if (address != null && address.hasCoordinates()) {
            return address;
        }

        return null;
    }
}
