/*
 * Polls the server for the user's orders every ten seconds and narrows the parsed list before
 * returning it. fetchOrders sends the auth token, the city key and whether simultaneous orders are
 * off, and reports the outcome to ConnectivityProvider. It then parses data.orders with Gson. The
 * list passes keepOwnOrders, removeCachedOrders, removeUnavailable and removeExpired in that
 * order, and each of them edits the list in place. Some of these steps also clear stored untracked
 * ids, payments or orders in OrderProvider as a side effect.
 */
package ru.zenrenix.taxophone.provider.order_provider.json;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.connectivity_provider.ConnectivityProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.helpers.OrderSettings;
import ru.zenrenix.taxophone.provider.order_provider.helpers.OrderTrackingStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.Order;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.util.DateUtils;

import static java.lang.reflect.Modifier.FINAL;
import static java.lang.reflect.Modifier.STATIC;
import static java.lang.reflect.Modifier.TRANSIENT;

public class OrderListLoader {

	public Flowable<List<Order>> pollOrders(String clientOrderId) {
		// The first fetch runs immediately (delay 0) and then every 10000 ms. An IOException
		// thrown inside map ends the Flowable with an error, so one failed request stops this
		// polling stream.
		return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map(t -> loadOrdersTick(clientOrderId, t));
	}

	private List loadOrdersTick(String clientOrderId, Long t) throws Exception{
		return fetchOrders(clientOrderId);
	}

	public List<Order> fetchOrders(String clientOrderId) throws IOException {
		String auth = AuthProvider.getInstance().getAuthToken();
		String cityVtmKey = CityProvider.getInstance().getCityVtmKey();
		Response<JsonObject> response = ZenreNixApi.getInstance().getOrders(auth,
				!OrderSettings.isSimultaneousOrdersEnabled(),
				clientOrderId,
				cityVtmKey);

		// Any other outcome falls through to onRequestFailed and an IOException. That covers a
		// failed or empty response, a nonzero "code" and one of the caught parse exceptions.
		if (response != null
				&& response.isSuccessful()
				&& response.body() != null) {

			ConnectivityProvider.getInstance().onRequestSucceeded();

			JsonObject body = response.body();

			try {
				if (body.get("code").getAsInt() == 0) {
					JsonArray jsonOrders = body.get("data").getAsJsonObject().get("orders").getAsJsonArray();

					// The ArrayList type token makes Gson build a mutable ArrayList. The filters
					// below need that, because they remove items through list iterators. Final,
					// transient and static fields are skipped when parsing.
					Type listType = new TypeToken<ArrayList<Order>>() {}.getType();
					Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
							FINAL, TRANSIENT, STATIC
					).create();
					List<Order> orders = gson.fromJson(jsonOrders, listType);

					// keepOwnOrders runs before removeCachedOrders. Because of this order, the
					// stale-id check compares stored ids only against orders of the current city.
					orders = keepOwnOrders(orders);
					orders = removeCachedOrders(orders);
					orders = removeUnavailable(orders);

					orders = removeExpired(orders);

					// Without simultaneous orders, two or more remaining orders are cut down to
					// the one with the smallest id. For example, ids 42 and 17 leave only 17. An
					// empty list or a single-order list is returned unchanged.
					if (OrderSettings.isSimultaneousOrdersEnabled()) {
						return orders;
					}
					else {
						// без одновременных заказов оставляем только заказ с наименьшим id
						if (orders.size() > 1) {
							Order actualOrder = null;
							for (Order order : orders) {
								if (actualOrder == null || order.getOrderId() < actualOrder.getOrderId()) {
									actualOrder = order;
								}
							}

							orders = new ArrayList<>();
							orders.add(actualOrder);
							return orders;
						}
						else {
							return orders;
						}
					}
				}
			} catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException e) {
				Logger.getInstance().logException(e);
			}
		}

		ConnectivityProvider.getInstance().onRequestFailed();
		throw new IOException();
	}

	/**
	 * Copies the stored untracked ids into a local set and lets removeStaleOrders prune the store.
	 * It then removes every order whose id is in that set. Since the set is a copy, ids pruned
	 * from the store still filter this response. For example, a finished order 17 is deleted from
	 * the store and its payment is cleared, yet it is still removed here.
	 */
	private List<Order> removeCachedOrders(List<Order> orders) throws IndexOutOfBoundsException {
		// Убираем из списка заказы, id которых сохранены локально
		Set<String> declinedOrderIds = new HashSet<>(OrderTrackingStore.getUntrackedOrderIds());
		removeStaleOrders(orders, declinedOrderIds);

		for (ListIterator<Order> iter = orders.listIterator(); iter.hasNext(); ) {
			Order order = iter.next();
			if (declinedOrderIds.contains(String.valueOf(order.getOrderId()))) {
				iter.remove();
			}
		}

		return orders;
	}

	/**
	 * With no known city key, the list is kept whole. Orders without a key are stamped with the
	 * current key, which changes the Order objects themselves, and then any order with a different
	 * key is removed. For example, with current key "a", keys "" and "a" stay and "b" is dropped.
	 */
	private List<Order> keepOwnOrders(List<Order> orders) {
		String currentCityVtmKey = CityProvider.getInstance().getCityVtmKey();
		if (TextUtils.isEmpty(currentCityVtmKey)) {
			return orders;
		}

		// Заказ без "vtm_key" считается заказом текущего города,
		// заказы других городов удаляются из списка.
		for (ListIterator<Order> iter = orders.listIterator(); iter.hasNext(); ) {
			Order order = iter.next();

			if (TextUtils.isEmpty(order.getVtmKey())) {
				order.setVtmKey(currentCityVtmKey);
			}

			if (!currentCityVtmKey.equals(order.getVtmKey())) {
				iter.remove();
			}
		}

		return orders;
	}

	// Сохраненные id завершенных заказов и заказов, которых больше нет в ответе сервера, удаляются
	private void removeStaleOrders(List<Order> orders, Set<String> declinedOrderIds) {
		for (Order order : orders) {
			String id = String.valueOf(order.getOrderId());

			if (declinedOrderIds.contains(id) &&
					"finished".equals(order.getState())) {
				OrderTrackingStore.removeUntrackedOrderId(Long.valueOf(id));
				PaymentProvider.getInstance().clearPaymentForOrder(id);
			}
		}

		// Ids are compared as strings built with String.valueOf, which is the same form used in
		// the stored-id set.
		List<String> actualIds = new ArrayList<>();
		for (Order order : orders) {
			actualIds.add(String.valueOf(order.getOrderId()));
		}

		for (String id : declinedOrderIds) {
			if (!actualIds.contains(id)) {
				OrderTrackingStore.removeUntrackedOrderId(Long.valueOf(id));
				PaymentProvider.getInstance().clearPaymentForOrder(id);
			}
		}

	}

	/**
	 * Removes orders whose isTaxophoneOrder is false, but only when simultaneous orders are off.
	 * With them on, the list passes through unchanged. The setting is read again for every order.
	 */
	private List<Order> removeUnavailable(List<Order> orders) {
		for (ListIterator<Order> iter = orders.listIterator(); iter.hasNext(); ) {
			Order order = iter.next();

			if (!OrderSettings.isSimultaneousOrdersEnabled() && !order.isTaxophoneOrder()) {
				iter.remove();
			}
		}

		return orders;
	}

	/**
	 * Gets the server's current time by converting the device time through TimeZoneProvider.
	 * Orders that finished more than 30 minutes (1,800,000 ms) earlier are removed from the list
	 * and from OrderProvider. For example, an order that finished at 12:00 is removed at server
	 * time 12:31, since 1,860,000 > 1,800,000. At exactly 12:30 it stays, because the test is
	 * strict. Orders without a finish time always stay.
	 */
	private List<Order> removeExpired(List<Order> orders) {
		Calendar calendar = Calendar.getInstance();
		TimeZoneProvider tzProvider = TimeZoneProvider.getInstance();
		calendar.setTime(tzProvider.toServerTime(new Date()));
		long serverNow = calendar.getTimeInMillis();

		int MILLIS_IN_MINUTE = 60 * 1000;
		int HALF_HOUR = 30 * MILLIS_IN_MINUTE;

		for (ListIterator<Order> iter = orders.listIterator(); iter.hasNext(); ) {
			Order order = iter.next();

			if (!TextUtils.isEmpty(order.getFinishTimeIso8601())) {
				Calendar endTimeCalendar = DateUtils.parseIsoToCalendar(order.getFinishTimeIso8601());
				long diff = serverNow - endTimeCalendar.getTimeInMillis();

				if (diff > HALF_HOUR) {
					OrderProvider.getInstance().removeOrder(order.getOrderId());
					iter.remove();
				}
			}
		}

		return orders;
	}

}
