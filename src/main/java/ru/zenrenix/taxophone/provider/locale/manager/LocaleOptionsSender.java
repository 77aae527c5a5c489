/*
 * Reports the chosen language to the backend as an options object holding a language field.
 * sendOptions reads the authorization and builds the body at call time, but the network call waits
 * until the Completable is subscribed. postOptions logs any Throwable from the API call and
 * swallows it, so the Completable completes normally even when the request fails.
 */
package ru.zenrenix.taxophone.provider.locale.manager;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.reactivex.Completable;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;
import ru.zenrenix.taxophone.provider.logging.Logger;

public class LocaleOptionsSender {
	private static final String LANGUAGE_KEY = "language";
	private static final String OPTIONS_KEY = "options";

	public static Completable sendOptions(final LocaleOption option) {
		final String authorization = AppCleaner.getInstance().getAuthorization();
		final JsonObject body = createBody(option);
		return Completable.fromAction(() -> postOptionsChecked(authorization, body));
	}

	private static void postOptions(final String authorization, final JsonObject body) {
		try {
			ZenreNixApi.getInstance().sendOptions(authorization, body);
		} catch (Throwable e) {
			Logger.getInstance().logException(e);
		}
	}

	/**
	 * For a SYSTEM option this sends whatever language code the option carries, which
	 * LocaleManager sets to the device language.
	 */
	private static JsonObject createBody(final LocaleOption option) {
		final JsonObject jsonLanguage = new JsonObject();
		jsonLanguage.add(LANGUAGE_KEY, new JsonPrimitive(option.getLanguage()));

		final JsonObject body = new JsonObject();
		body.add(OPTIONS_KEY, jsonLanguage);
		return body;
	}

	/**
	 * This wrapper matches the throwing signature of Completable.fromAction. postOptions itself
	 * never propagates an exception.
	 */
	private static void postOptionsChecked(final String authorization,
	                                       final JsonObject body) throws Exception {
		postOptions(authorization, body);
	}
}
