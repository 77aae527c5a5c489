package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

/**
 * Lists the taxi companies with their logos; the selected company carries the selected mark.
 * Clicks report the row position.
 */
public class TaxiCompanyAdapter extends SelectableAdapter<TaxiCompanyAdapter.CompanyViewHolder> {

    private final Context context;
    private List<TaxiCompany> items = new ArrayList<>();

    public TaxiCompanyAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the list (null counts as empty) and redraws the rows.
     */
    public void setItems(List<TaxiCompany> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public CompanyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_select, parent, false);
        return new CompanyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CompanyViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    class CompanyViewHolder extends RecyclerView.ViewHolder {
        private final View root;
        private final ImageView logoView;
        private final TextView titleView;
        private final ImageView markView;

        CompanyViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.item_select_view);
            logoView = view.findViewById(R.id.item_select_logo);
            titleView = view.findViewById(R.id.item_select_title);
            markView = view.findViewById(R.id.item_select_mark);
        }

        /**
         * The title falls back to the company name when the company has no title.
         */
        void bind(TaxiCompany company, int position) {
            String title = company.getTitle();
            titleView.setText(TextUtils.isEmpty(title) ? company.getCompanyName() : title);

            logoView.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(company.getIconUrl())
                    .placeholder(R.drawable.ic_launcher)
                    .into(logoView);

            markView.setImageDrawable(ContextCompat.getDrawable(context,
                    company.isSelected() ? R.drawable.icon_radio_button_active : R.drawable.icon_radio_button_inactive));

            bindClickListener(root, position);
        }
    }
}
