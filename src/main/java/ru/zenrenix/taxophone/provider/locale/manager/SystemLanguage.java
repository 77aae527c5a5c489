/*
 * Returns the language of the device-wide system configuration, which a per-app Context created by
 * createConfigurationContext does not change.
 */
package ru.zenrenix.taxophone.provider.locale.manager;

import android.content.res.Resources;

public class SystemLanguage {
	public static String getLanguage() {
		return Resources.getSystem().getConfiguration().locale.getLanguage();
	}
}
