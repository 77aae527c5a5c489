/*
 * Shows special-transport order bundles as a RecyclerView list, one card per bundle. Each card
 * shows the bundle's state, its id, its start date and time in the bundle's own time zone, its
 * work type name, its first address and its duration. The caller supplies the list through
 * setBundles. Each visible row is then filled by BundleViewHolder.bind, which runs one bind step
 * per field and then hands the row root and position to the inherited click binding.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

public class BundleListAdapter extends SelectableAdapter {

    /**
     * Starts empty so the adapter reports zero rows before setBundles is called. setBundles may
     * also store null, which getItemCount treats as zero rows.
     */
    private List<OrderBundle> bundles = new ArrayList<>();

    @Override
    public int getItemCount() {
        return bundles != null ? bundles.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BundleViewHolder) holder, position);
    }

    /**
     * Only replaces the reference and does not notify the RecyclerView, so the caller has to
     * trigger a refresh after swapping the list.
     */
    public void setBundles(List<OrderBundle> bundles) {
        this.bundles = bundles;
    }

    /**
     * Delegates to the holder, which reads the bundle from the adapter's current list by position.
     */
    public void bindViewHolder(BundleViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself.
     */
    public BundleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bundles,
                parent, false);
        return new BundleViewHolder(view);
    }

    /**
     * Caches every text view of the bundle card once per inflated row, so rebinding a recycled row
     * only changes texts.
     */
    class BundleViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup root;
        private TextView state;
        private TextView idHeader;
        private TextView dateTimeHeader;
        private TextView workName;
        private TextView workAddressTitle;
        private TextView workAddressSubtitle;
        private TextView workDuration;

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
         * Переводит время в часовой пояс заказа.
         */
        private Date computeStartTime(OrderBundle bundle, Date time) {
            // Falls back to the current moment, so a missing bundle or time still yields a
            // printable date instead of failing in the formatters.
            Date today = new Date();
            if (bundle == null || time == null) {
                return today;
            }

            TimeZoneProvider tzProvider = TimeZoneProvider.getInstance();
            // The shown instant is re-expressed in the bundle's time zone through
            // TimeZoneProvider, and that Calendar's Date is what the formatters print.
            Calendar result = tzProvider.toCalendar(time, bundle.getTimeZone());
            return result.getTime();
        }

        private void bindState(OrderBundle bundle) {
            String formatString = TaxophoneApplication.getAppContext().getString(R.string.special_transport_list_state);
            // The state label is the single argument of the localized state format string.
            state.setText(String.format(formatString, bundle.getStateLabel()));
        }

        private void bindId(OrderBundle bundle) {
            Resources resources = TaxophoneApplication.getAppContext().getResources();
            String formatString = resources.getString(R.string.special_transport_state_view_header_id);
            // The numeric bundle id is turned into text first, so the format string needs a string
            // placeholder.
            idHeader.setText(String.format(formatString, String.valueOf(bundle.getBundleId())));
        }

        private void bindDateTime(OrderBundle bundle) {
            // DateFormat of local timezone
            Context ctx = TaxophoneApplication.getAppContext();
            // The ISO start string is parsed first, then shifted into the bundle's zone by
            // computeStartTime. Date and time are then formatted separately and fill the two
            // placeholders of the header mask in that order, date first.
            Calendar calendar = DateUtils.parseIsoToCalendar(bundle.getStartTime());

            Locale locale = LocaleProvider.getInstance().getLocale();
            // The locale comes from LocaleProvider rather than the device default, so digits and
            // separators follow the app's chosen language.
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd.MM.yyyy", locale);
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm", locale);

            String mask = ctx.getResources().getString(R.string.special_transport_state_view_header);
            Date time = computeStartTime(bundle, calendar.getTime());
            String dateStr = simpleDateFormat1.format(time);
            String timeStr = simpleDateFormat2.format(time);
            dateTimeHeader.setText(String.format(mask, dateStr, timeStr));
        }

        private void bindWorkName(OrderBundle bundle) {
            // The work name comes from the repository's cached bundle types, found by a linear
            // search on the type id. If the cache is null or no type matches, the text view is not
            // touched.
            List<BundleType> cachedOptions = SpecialTransportRepository.getInstance().getCachedOptions();
            if (cachedOptions == null) {
                return;
            }

            BundleType bundleType = null;
            for (BundleType bt : cachedOptions) {
                if (bt.getId() == bundle.getBundleTypeId()) {
                    bundleType = bt;
                    break;
                }
            }

            if (bundleType != null) {
                workName.setText(bundleType.getName());
            }
        }

        private void bindAddress(OrderBundle bundle) {
            // Only the first address is shown, formatted as a departure point joined with ", ",
            // with its known place name as the subtitle. A null or empty list leaves both views as
            // they were.
            List<AddressAfterCreating> addresses = bundle.getAddresses();
            if (addresses == null || addresses.isEmpty()) {
                return;
            }

            AddressAfterCreating address = addresses.get(0);
            if (address != null) {
                workAddressTitle.setText(address.getDisplayAddress(AddressAfterCreating.OrderPointType.DEPARTURE, ", "));
                workAddressSubtitle.setText(address.findKnownAddressName());
            }
        }

        private void bindDuration(OrderBundle bundle) {
            Resources resources = TaxophoneApplication.getAppContext().getResources();
            String formatString = resources.getString(R.string.special_transport_state_duration);
            // The duration value goes straight into the localized duration format string.
            workDuration.setText(String.format(formatString, bundle.getDuration()));
        }

        void bind(int position) {
            // A null entry skips every field binding, but the click listener is still attached for
            // that position.
            OrderBundle bundle = bundles.get(position);
            if (bundle != null) {
                bindState(bundle);
                bindId(bundle);
                bindDateTime(bundle);
                bindWorkName(bundle);
                bindAddress(bundle);
                bindDuration(bundle);
            }
            bindClickListener(root, position);
        }
    }
}
