/*
 * Holds a language code together with how it was chosen. No setter exists, so both values stay as
 * constructed. Equality and hashing use both fields, so "en" USUAL and "en" SYSTEM are different
 * options.
 */
package ru.zenrenix.taxophone.provider.locale.model;

public class LocaleOption {
	private String language = "";
	private LocaleOptionType type;

	public LocaleOption(final String language, final LocaleOptionType type) {
		this.language = language;
		this.type = type;
	}

	public String getLanguage() {
		return this.language;
	}

	public LocaleOptionType getType() {
		return this.type;
	}

	/**
	 * Both language and type must be non-null, because equals calls language.equals and hashCode
	 * calls type.hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LocaleOption that = (LocaleOption) o;

		if (!this.language.equals(that.language)) return false;
		return this.type == that.type;
	}

	@Override
	public int hashCode() {
		int result = 31 * 17 + this.language.hashCode();
		result = 31 * result + this.type.hashCode();
		return result;
	}

	/**
	 * SYSTEM follows the device language, DEFAULT matches the app's defaultLocale resource, and
	 * USUAL covers any other code.
	 */
	public enum LocaleOptionType {
		SYSTEM,
		DEFAULT,
		USUAL
	}
}
