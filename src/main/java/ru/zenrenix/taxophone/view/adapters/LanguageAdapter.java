package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

/**
 * Lists the app languages, each named in its own language. The system option is named in the
 * app's language and shows the language it resolves to.
 */
public class LanguageAdapter extends SelectableAdapter<LanguageAdapter.LanguageViewHolder> {

    private final Context context;
    private List<LocaleOption> items = new ArrayList<>();

    public LanguageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the list (null counts as empty) and redraws the rows.
     */
    public void setItems(List<LocaleOption> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_select, parent, false);
        return new LanguageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    /**
     * "ru" gives "Русский": the name in the language itself, first letter capitalised.
     */
    private static String getLanguageName(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        Locale locale = new Locale(code);
        String name = locale.getDisplayLanguage(locale);
        if (TextUtils.isEmpty(name)) {
            return code;
        }
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder {
        private final View root;
        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageView markView;

        LanguageViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.item_select_view);
            titleView = view.findViewById(R.id.item_select_title);
            subtitleView = view.findViewById(R.id.item_select_subtitle);
            markView = view.findViewById(R.id.item_select_mark);
        }

        void bind(LocaleOption option, int position) {
            if (option.getType() == LocaleOption.LocaleOptionType.SYSTEM) {
                titleView.setText(context.getString(R.string.language_adapter_system_language));
                subtitleView.setText(getLanguageName(option.getLanguage()));
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setText(getLanguageName(option.getLanguage()));
                subtitleView.setVisibility(View.GONE);
            }
            markView.setVisibility(View.GONE);

            bindClickListener(root, position);
        }
    }
}
