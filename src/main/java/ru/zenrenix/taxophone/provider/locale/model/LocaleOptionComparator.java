/*
 * Sorts locale options with SYSTEM first, then DEFAULT, then other languages alphabetically, and
 * "ar" last. typeRank maps these to 0 to 3. Two rank-2 options compare by code, and any other pair
 * compares by rank. For example, [fr, ar, SYSTEM, de] sorts to SYSTEM, de, fr, ar. The raw
 * Comparator casts its arguments, so non-LocaleOption elements throw ClassCastException.
 */
package ru.zenrenix.taxophone.provider.locale.model;

import java.util.Comparator;

public class LocaleOptionComparator implements Comparator {
	private int typeRank(final LocaleOption option) {
		final LocaleOption.LocaleOptionType type = option.getType();
		switch (type) {
			case SYSTEM:
				return 0;
			case DEFAULT:
				return 1;
			default:
				final String code = option.getLanguage();

				if (code.equals("ar")) {
					return 3;
				}
				return 2;
		}
	}

	public int compareOptions(final LocaleOption left, final LocaleOption right) {
		final Integer leftRank = typeRank(left);
		final Integer rightRank = typeRank(right);
		final boolean nameComparable = leftRank == 2 && rightRank == 2;

		if (nameComparable) {
			return left.getLanguage().compareTo(right.getLanguage());
		}
		return leftRank.compareTo(rightRank);
	}

	@Override
	public int compare(final Object lhs, final Object rhs) {
		return compareOptions((LocaleOption) lhs, (LocaleOption) rhs);
	}
}
