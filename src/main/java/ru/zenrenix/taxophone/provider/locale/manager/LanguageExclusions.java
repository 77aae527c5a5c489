/*
 * Returns the raw excluded-languages string that PreferenceStore holds under the exclude_languages
 * key, without parsing or checking it.
 */
package ru.zenrenix.taxophone.provider.locale.manager;

import ru.zenrenix.taxophone.provider.settings.PreferenceStore;

public class LanguageExclusions {
	private static final String ExcludeLanguagesKey = "exclude_languages";

	public static String getExcludedLanguages() {
		return PreferenceStore.getInstance().getString(ExcludeLanguagesKey);
	}
}
