/*
 * Finds the device position by posting a body from YandexLocationRequest to YandexApi.locate and
 * reading position.latitude, longitude and altitude from the JSON reply. requestLocation returns
 * null for a missing, unsuccessful or bodiless response. observeLocation runs the work when the
 * Single is subscribed. It replaces a null result with an empty Location, while exceptions from
 * building the request end the Single with an error.
 */
package ru.zenrenix.taxophone.provider.location.helper;

import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.yandex.YandexApi;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.yandex.geocode.YandexReverseGeocoder;

public class YandexLocationClient {

	public static Location requestLocation(JsonObject body) {
		final Response<JsonObject> jsonResponse = YandexApi.getInstance().locate(body);
		if (jsonResponse == null || jsonResponse.body() == null || !jsonResponse.isSuccessful()) {
			Logger.getInstance().logTagged(YandexReverseGeocoder.class, "yandex api", "response is null");
			return null;
		}

		return parseLocation(jsonResponse.body());
	}

	public static Single<Location> observeLocation(AppCompatActivity context) {
		return Single.fromCallable(() -> fetchLocation(context));
	}

	private static Location fetchLocation(AppCompatActivity context) throws Exception {
		final JsonObject body = YandexLocationRequest.buildRequest(context);
		final Location location = requestLocation(body);
		// An RxJava 2 fromCallable cannot emit null, so an empty Location with no provider and
		// zero coordinates stands for "not found".
		return location != null ? location : new Location("");
	}

	/**
	 * Latitude and longitude are both required or the result is null; altitude is set only when
	 * present.
	 */
	private static Location parseLocation(JsonObject jsonObject) {
		if (jsonObject != null) {
			final JsonObject pos = jsonObject.getAsJsonObject("position");
			if (pos != null) {
				final JsonElement latitude = pos.get("latitude");
				final JsonElement longitude = pos.get("longitude");
				final JsonElement altitude = pos.get("altitude");

				if (latitude != null && longitude != null) {
					Location location = new Location("");
					location.setLatitude(latitude.getAsDouble());
					location.setLongitude(longitude.getAsDouble());

					if (altitude != null) {
						location.setAltitude(altitude.getAsDouble());
					}

					return location;
				}
			}
		}

		return null;
	}
}
