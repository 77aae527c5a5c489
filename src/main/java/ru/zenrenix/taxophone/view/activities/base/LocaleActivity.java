/*
 * Applies the app's chosen locale to each activity and rebuilds the activity if that locale
 * changed while it was away. attachBaseContext wraps the base context, onCreate records the locale
 * in use, and onResume compares it with the current one.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import ru.zenrenix.taxophone.provider.locale.LocaleProvider;

@SuppressLint("Registered")
class LocaleActivity extends ReferralLinkActivity {

    private String savedLocale;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleProvider.getInstance().wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedLocale = LocaleProvider.getInstance().getCurrentLocale(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When onCreate recorded no locale, no comparison is made. Otherwise any difference,
        // including a null current value, triggers recreate.
        if (savedLocale != null) {
            String newLocale = LocaleProvider.getInstance().getCurrentLocale(this);
            if (!savedLocale.equals(newLocale)) {
                recreate();
            }
        }
    }
}
