/*
 * Fills the shared selection row for a taxi company: title, logo loaded from a URL with Glide, and
 * the radio mark.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;
import ru.zenrenix.taxophone.view.adapters.common.SelectListAdapter;

/**
 * Lists the taxi companies with their logos; the selected company carries the selected mark.
 * Clicks report the row position.
 */
public class TaxiCompanyAdapter extends SelectListAdapter<TaxiCompany> {

    public TaxiCompanyAdapter(Context context) {
        super(context);
    }

    /**
     * The title falls back to the company name when the company has no title.
     */
    @Override
    protected void bind(SelectViewHolder holder, TaxiCompany company) {
        String title = company.getTitle();
        holder.titleView.setText(TextUtils.isEmpty(title) ? company.getCompanyName() : title);

        // The logo is optional in the shared row, so it is made visible on every bind rather than
        // relying on the layout default.
        holder.logoView.setVisibility(View.VISIBLE);
        // The launcher icon shows while the logo loads.
        Glide.with(context)
                .load(company.getIconUrl())
                .placeholder(R.drawable.ic_launcher)
                .into(holder.logoView);

        // The mark follows the company's own isSelected flag. A new choice only shows after the
        // flags change and setItems redraws the list.
        setSelectedMark(holder, company.isSelected());
    }
}
