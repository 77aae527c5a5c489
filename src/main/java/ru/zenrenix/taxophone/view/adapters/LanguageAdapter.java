/*
 * Fills SelectListAdapter rows with LocaleOption entries. A language code is turned into a name
 * through Java's Locale, in that same language. The system option shows a fixed string as its
 * title and the name of the language it resolves to as a subtitle. Other rows hide the subtitle.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;
import ru.zenrenix.taxophone.view.adapters.common.SelectListAdapter;

/**
 * Lists the app languages, each named in its own language. The system option is named in the
 * app's language and shows the language it resolves to.
 */
public class LanguageAdapter extends SelectListAdapter<LocaleOption> {

    public LanguageAdapter(Context context) {
        super(context);
    }

    /**
     * "ru" gives "Русский": the name in the language itself, first letter in title case (Georgian,
     * which has none, keeps its own letters).
     */
    private static String getLanguageName(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        Locale locale = new Locale(code);
        // Passing the same locale to getDisplayLanguage gives the name in the language itself.
        String name = locale.getDisplayLanguage(locale);
        if (TextUtils.isEmpty(name)) {
            // When no name is known, the code itself is shown.
            return code;
        }
        // Only the first char changes; the rest keeps the case that Locale returned.
        return Character.toTitleCase(name.charAt(0)) + name.substring(1);
    }

    @Override
    protected void bind(SelectViewHolder holder, LocaleOption option) {
        if (option.getType() == LocaleOption.LocaleOptionType.SYSTEM) {
            holder.titleView.setText(context.getString(R.string.language_adapter_system_language));
            holder.subtitleView.setText(getLanguageName(option.getLanguage()));
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setText(getLanguageName(option.getLanguage()));
            // The subtitle is hidden here because a reused row may still carry a system row's
            // subtitle.
            holder.subtitleView.setVisibility(View.GONE);
        }
        // The mark is hidden on every row, whatever the option.
        holder.markView.setVisibility(View.GONE);
    }
}
