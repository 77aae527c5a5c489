/*
 * A RecyclerView adapter that lists special transport requests from OrderBundleData. Each bind
 * fills a card from one request. The id and the start date and time become the headers, the bundle
 * type's name becomes the work, and the first address gives a title and a subtitle. The duration
 * is shown too, and all of these go through string resources. Dates are formatted with the locale
 * from LocaleProvider. The state field is hidden in every row, and clicks go through
 * SelectableAdapter by position.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleData;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

/**
 * One row per special transport request of the history: id, start date and time, type of work,
 * address and duration. Clicks report the row position.
 */
public class BundlesAdapter extends SelectableAdapter<BundlesAdapter.BundleViewHolder> {

    /**
     * Starts empty so that getItemCount is zero before setItems is called.
     */
    private List<OrderBundleData> items = new ArrayList<>();

    /**
     * Keeps the list (null counts as empty) without notifying; the caller refreshes the adapter.
     */
    public void setItems(List<OrderBundleData> items) {
        this.items = items != null ? items : new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public BundleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bundles, parent, false);
        return new BundleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BundleViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    class BundleViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup root;
        private final TextView state;
        private final TextView idHeader;
        private final TextView dateTimeHeader;
        private final TextView workName;
        private final TextView workAddressTitle;
        private final TextView workAddressSubtitle;
        private final TextView workDuration;

        BundleViewHolder(View v) {
            super(v);
            root = v.findViewById(R.id.root_view);
            state = v.findViewById(R.id.state);
            idHeader = v.findViewById(R.id.id_header);
            dateTimeHeader = v.findViewById(R.id.date_time_header);
            workName = v.findViewById(R.id.work_name);
            workAddressTitle = v.findViewById(R.id.work_address_title);
            workAddressSubtitle = v.findViewById(R.id.work_address_sub_title);
            workDuration = v.findViewById(R.id.work_duration);
        }

        /**
         * History entries carry no state, so the state field stays hidden. The start time is shown
         * as the server sent it, in the request's own time zone.
         */
        void bind(OrderBundleData bundle, int position) {
            // Strings come from the application context, so the adapter needs no context of its
            // own.
            Resources resources = TaxophoneApplication.getAppContext().getResources();
            // Hidden on every bind, before the null check, so no row ever shows it.
            state.setVisibility(View.GONE);

            if (bundle != null) {
                // The numeric id is turned into text and put into the header string resource.
                idHeader.setText(resources.getString(R.string.special_transport_state_view_header_id, String.valueOf(bundle.getId())));

                Locale locale = LocaleProvider.getInstance().getLocale();
                // The ISO start time is parsed once, and the same Date feeds both patterns: a
                // two-digit day and month with a four-digit year, and 24-hour hours and minutes.
                Date start = DateUtils.parseIsoToCalendar(bundle.getStartTime()).getTime();
                dateTimeHeader.setText(resources.getString(R.string.special_transport_state_view_header,
                        new SimpleDateFormat("dd.MM.yyyy", locale).format(start),
                        new SimpleDateFormat("HH:mm", locale).format(start)));

                // A request without a bundle type shows an empty work name, so a reused row does
                // not keep the previous request's name.
                workName.setText(bundle.getBundleType() != null ? bundle.getBundleType().getName() : "");

                AddressAfterCreating address = bundle.getFirstAddress();
                if (address != null) {
                    // The title is the departure form of the address joined with ", "; the
                    // subtitle is whatever findKnownAddressName returns.
                    workAddressTitle.setText(address.getDisplayAddress(AddressAfterCreating.OrderPointType.DEPARTURE, ", "));
                    workAddressSubtitle.setText(address.findKnownAddressName());
                } else {
                    // Both address lines are cleared when there is no address, so a reused row
                    // does not keep the previous request's address.
                    workAddressTitle.setText("");
                    workAddressSubtitle.setText("");
                }

                // The duration value goes as it is into the duration string resource.
                workDuration.setText(resources.getString(R.string.special_transport_state_duration, bundle.getDuration()));
            }

            // Bound even for a null entry, with the card's root as the click target.
            bindClickListener(root, position);
        }
    }
}
