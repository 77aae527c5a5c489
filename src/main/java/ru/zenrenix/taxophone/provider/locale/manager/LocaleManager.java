/*
 * Decides which UI language the app uses and applies it to Contexts. The saved choice lives under
 * SelectedLanguageCode, where "system" or an empty value means follow the device language.
 * getSavedLanguage turns that into a concrete code, and getLocalizedContext wraps a Context with
 * it. saveOption stores a new choice, reapplies the locale and returns a Completable that reports
 * the choice to the server. getOptions builds the sorted picker list, and isSameSelection compares
 * a candidate with the stored choice.
 */
package ru.zenrenix.taxophone.provider.locale.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOptionComparator;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;

public class LocaleManager {
	/**
	 * Membership in this list drives isSupported and the device-language fallback in
	 * getSavedLanguage. Its order does not matter for the picker, because getOptions sorts.
	 */
	public static final List<String> supportedLanguages = Collections.unmodifiableList(Arrays.asList(
			"ar", "az", "de", "en", "fr", "hy", "kk", "ky", "lt", "ru", "sr", "tg", "tr", "tt", "uk", "uz", "ka", "et", "lv"));

	private static final String SavedLanguageCode = "SelectedLanguageCode";
	private static final String SystemLanguageCode = "system";

	private Context wrapContext(final Context context, final String languageCode) {
		return createLocalizedContext(context, languageCode);
	}

	private static void logError(Throwable error) throws Exception {
		Logger.getInstance().logException(error);
	}

	/**
	 * Locale.setDefault changes the default locale for the whole process as a side effect. The
	 * configuration is copied so the source Resources keep their own locale. Only the returned
	 * Context carries the new locale; the passed one is not changed.
	 */
	private static Context createLocalizedContext(final Context context, final String languageCode) {
		final Locale locale = new Locale(languageCode);
		Locale.setDefault(locale);

		final Resources resources = context.getResources();
		final Configuration resourcesConfiguration = new Configuration(resources.getConfiguration());
		resourcesConfiguration.setLocale(locale);

		return context.createConfigurationContext(resourcesConfiguration);
	}

	/**
	 * Reads through PreferenceStorage. An empty or "system" value yields a SYSTEM option that
	 * carries the current device language code.
	 */
	private LocaleOption getSelectedOption() {
		final String languageCode = PreferenceStorage.getString(SavedLanguageCode);
		if (TextUtils.isEmpty(languageCode) || SystemLanguageCode.equals(languageCode)) {
			return systemOption();
		} else {
			return createOption(languageCode);
		}
	}

	private LocaleOption createOption(final String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}

		final LocaleOption.LocaleOptionType type = typeOf(name);
		return new LocaleOption(name, type);
	}

	/**
	 * For example, if the defaultLocale resource were "en", then "en" would be DEFAULT and "fr"
	 * would be USUAL.
	 */
	private LocaleOption.LocaleOptionType typeOf(final String name) {
		if (name.equals(getDefaultLanguageCode())) {
			return LocaleOption.LocaleOptionType.DEFAULT;
		}

		return LocaleOption.LocaleOptionType.USUAL;
	}

	private LocaleOption systemOption() {
		final String name = getSystemLanguageCode();
		return new LocaleOption(name, LocaleOption.LocaleOptionType.SYSTEM);
	}

	private String getDefaultLanguageCode() {
		return TaxophoneApplication.getAppContext().getApplicationContext().getString(R.string.defaultLocale);
	}

	private String getSystemLanguageCode() {
		return SystemLanguage.getLanguage();
	}

	private void logSendSuccess() throws Exception {
		Logger.getInstance().logDebug(getClass(), "Send locale options success");
	}

	/**
	 * A SYSTEM option is stored as "system" rather than its language, so later reads follow device
	 * language changes. The preference write and the locale reapply happen at call time, even if
	 * nobody subscribes. Only the server post waits for subscription. The Context returned by
	 * getLocalizedContext is dropped; the call is made for its Locale.setDefault side effect.
	 */
	public Completable saveOption(final LocaleOption option) {
		final String languageCode = option.getLanguage();
		final String code = option.getType().equals(LocaleOption.LocaleOptionType.SYSTEM)
				? SystemLanguageCode : languageCode;

		PreferenceStorage.putString(SavedLanguageCode, code);
		getLocalizedContext(TaxophoneApplication.getAppContext());
		return LocaleOptionsSender.sendOptions(option)
				.doOnError(e -> logError(e)).doOnComplete(this::logSendSuccess);
	}

	/**
	 * Reads the default SharedPreferences, with "" as the fallback. For example, a stored "system"
	 * on a device set to a language outside supportedLanguages resolves to the defaultLocale
	 * resource. An explicitly saved code is returned unchecked.
	 */
	public String getSavedLanguage(final Context context) {
		String languageCode = PreferenceManager.getDefaultSharedPreferences(context).getString(SavedLanguageCode, "");
		if (languageCode != null && (SystemLanguageCode.equals(languageCode) || languageCode.equals(""))) {
			languageCode = getSystemLanguageCode();
			if (!supportedLanguages.contains(languageCode)) {
				languageCode = context.getString(R.string.defaultLocale);
			}
		}

		return languageCode;
	}

	/**
	 * Produces one DEFAULT or USUAL entry per supported code, plus one SYSTEM entry. The SYSTEM
	 * entry may share its language with another entry but differs in type. createOption cannot
	 * return null here because every code is non-empty.
	 */
	public List<LocaleOption> getOptions() {
		final List<LocaleOption> options = new ArrayList<>();
		for (final String code : supportedLanguages) {
			options.add(createOption(code));
		}

		options.add(systemOption());
		Collections.sort(options, new LocaleOptionComparator());
		return options;
	}

	/**
	 * Null or empty codes give false instead of a list lookup.
	 */
	public boolean isSupported(final String code) {
		if (!TextUtils.isEmpty(code)) {
			return supportedLanguages.contains(code);
		}

		return false;
	}

	public Context getLocalizedContext(final Context context) {
		final String languageCode = getSavedLanguage(context);
		return wrapContext(context, languageCode);
	}

	/**
	 * If either side is SYSTEM, the two match only when both are SYSTEM. So picking "system" while
	 * "en" is saved counts as a change even on an English device. Otherwise the language codes are
	 * compared. The option argument must be non-null.
	 */
	public boolean isSameSelection(final LocaleOption option) {
		final LocaleOption currentOption = getSelectedOption();

		if (currentOption != null) {
			if (currentOption.getType().equals(LocaleOption.LocaleOptionType.SYSTEM)
					|| option.getType().equals(LocaleOption.LocaleOptionType.SYSTEM)) {
				return currentOption.getType().equals(LocaleOption.LocaleOptionType.SYSTEM)
						&& option.getType().equals(LocaleOption.LocaleOptionType.SYSTEM);
			} else {
				return currentOption.getLanguage().equals(option.getLanguage());
			}
		}

		return false;
	}
}
