/*
 * Lists the vehicle slots of a special transport order, one row per VehicleSlot showing its crew
 * type name and icon, an availability mark, a time window and a remove button. Rows read shared
 * state on each bind. The current order check from SpecialTransportRepository decides whether
 * manual selection controls show, the selected BundleType supplies a duration, and OrderProvider's
 * order supplies the date and time zone. User actions leave through OnTechActionListener: the
 * remove button reports onTechSelected and tapping the time reports onTechConfirmed. setItems
 * copies the given slots into the adapter's own list.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CheckOrderResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.VehicleSlot;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

public class SpecTransportAdapter extends SelectableAdapter {

    /**
     * Built once when the class loads, so the application context must already exist by then. It
     * holds the start label and the finish label on two lines, with %1$s taking the start text and
     * %2$s the finish text. Formatting with "A" and "B" gives the start label plus " A", a line
     * break, then the finish label plus " B".
     */
    private static final String timeFormat;

    static {
        Context context = TaxophoneApplication.getAppContext();
        timeFormat = context.getString(R.string.sp_trans_time_group_start_time) + " %1$s\n" +
                context.getString(R.string.sp_trans_time_group_finish_time) + " %2$s";
    }

    private OnTechActionListener listener;

    private List<VehicleSlot> items = new ArrayList<>();

    /**
     * Hides the row's spinner when the icon loads and also when it fails. Returning false in both
     * cases lets Glide go on to set the bitmap or the error drawable on the target itself.
     */
    private com.bumptech.glide.request.RequestListener<Bitmap> createImageListener(ProgressBar progressBar) {
        return new com.bumptech.glide.request.RequestListener<Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target,
                             com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target,
                             boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };
    }

    // Glide cache key derived from the crew type image path
    static class CrewTypeIconKey implements com.bumptech.glide.load.Key {

        private final int hash;

        CrewTypeIconKey(CrewType crewType) {
            // Without an image path a random UUID is hashed instead, so that key almost surely
            // equals no other key and matches no earlier request.
            String imgPath = (crewType == null || TextUtils.isEmpty(crewType.getImgPath())) ?
                    UUID.randomUUID().toString() :
                    crewType.getImgPath();
            // Only the hash is kept, so equals, hashCode and the disk key all rest on the path's
            // String.hashCode.
            hash = imgPath.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Feeds the hash into Glide's digest so the signature becomes part of the cache key.
            messageDigest.update(ByteBuffer.allocate(Integer.SIZE).putInt(hash).array());
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof CrewTypeIconKey) {
                CrewTypeIconKey crewTypeIconKey = (CrewTypeIconKey) object;
                return hash == crewTypeIconKey.hash;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    public class TechViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;
        private ImageView techIcon;
        private ImageView techStatusIcon;
        private TextView techStatus;
        private ImageButton removeButton;
        private TextView techName;
        private View divider;
        private TextView timeStatus;
        private View timeStatusClickable;
        private ImageView setTimeIcon;

        TechViewHolder(View itemView) {
            super(itemView);

            progressBar = itemView.findViewById(R.id.tech_icon_load_wait_bar);
            techIcon = itemView.findViewById(R.id.tech_icon);
            techStatusIcon = itemView.findViewById(R.id.tech_status_icon);
            techStatus = itemView.findViewById(R.id.tech_status);
            removeButton = itemView.findViewById(R.id.remove_tech);
            techName = itemView.findViewById(R.id.tech_name);
            divider = itemView.findViewById(R.id.divider);
            timeStatus = itemView.findViewById(R.id.time_status);
            timeStatusClickable = itemView.findViewById(R.id.time_status_clickable);
            setTimeIcon = itemView.findViewById(R.id.set_time_icon);
        }

        private void bindSetTimeIcon() {
            setTimeIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_options_more, R.color.accent));
        }

        /**
         * Converts a UTC instant into the current order's time zone through TimeZoneProvider; with
         * no order the date comes back unchanged.
         */
        private Date adjustTime(Date timeUTC) {
            Order2 order = OrderProvider.getInstance().getOrderDetails();

            if (order != null) {
                Calendar calendar = TimeZoneProvider.getInstance().toCalendar(timeUTC, order.getTimeZone());
                return calendar.getTime();
            }

            return timeUTC;
        }

        /**
         * Shows the time text in the primary color, then posts a change back to the secondary
         * color 100 ms later, so a tap gives a short flash.
         */
        private void flashTimeStatus(Context context) {
            final int activeColor = ContextCompat.getColor(context, R.color.primary_text_color);
            final int deactiveColor = ContextCompat.getColor(context, R.color.secondary_text_color);

            timeStatus.setTextColor(activeColor);

            timeStatus.postDelayed(() -> setTimeColor(deactiveColor), 100);
        }

        private void bindTechIcon(Context context, CrewType crewType) {
            // Clears the recycled image first so an old icon does not show while the new one
            // loads.
            techIcon.setImageDrawable(null);

            if (!TextUtils.isEmpty(crewType.getImgPath())) {
                progressBar.setVisibility(View.VISIBLE);

                // Keyed by CrewTypeIconKey, with disk caching turned off for these icons. On
                // failure Glide shows the crew type's default icon, and the listener hides the
                // spinner.
                com.bumptech.glide.Glide.with(context)
                        .asBitmap()
                        .signature(new CrewTypeIconKey(crewType))
                        .load(crewType.getImgPath())
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .error(Crew.getDefaultIcon(crewType))
                        .listener(createImageListener(progressBar))
                        .into(techIcon);
            } else {
                progressBar.setVisibility(View.GONE);
                techIcon.setImageDrawable(Crew.getDefaultIcon(crewType));
            }
        }

        private void bindTechName(CrewType crewType) {
            // Only a non-empty name is written to the text view.
            if (!TextUtils.isEmpty(crewType.getName())) {
                techName.setText(crewType.getName());
            }
        }

        /**
         * Acts only when a listener is set and the check result allows manual selection. The slot
         * is looked up by the position captured at bind time and reported through onTechSelected.
         */
        private void onRemoveClick(CheckOrderResult checkResult, int position, View view) {
            if (listener != null && checkResult != null && checkResult.isManualSelectModeAllowed()) {
                VehicleSlot vehicle = items.get(position);
                listener.onTechSelected(vehicle);
            }
        }

        /**
         * The flash runs whenever manual selection is allowed, even with no listener; the listener
         * is told afterwards.
         */
        private void onTimeStatusClick(CheckOrderResult checkResult, Context context, VehicleSlot vehicle, View view) {
            if (checkResult != null && checkResult.isManualSelectModeAllowed()) {
                flashTimeStatus(context);

                if (listener != null) {
                    listener.onTechConfirmed(vehicle);
                }
            }
        }

        private void bindTechStatus(VehicleSlot vehicle) {
            // A selected slot shows the available icon and text; an unselected one shows the
            // unavailable icon and text.
            if (vehicle.selected) {
                techStatusIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_tech_available, R.color.spec_tech_btn_pressed));
                techStatus.setText(R.string.special_transport_create_order_tech_available);
            } else {
                techStatusIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_tech_unavailable, R.color.enabled_heart_color));
                techStatus.setText(R.string.special_transport_create_order_tech_unavailable);
            }
        }

        private void bindTimeClick(VehicleSlot vehicle, Context context) {
            // The check result is read once, at bind time, and the click uses that captured value
            // rather than a fresh one.
            CheckOrderResult checkResult = SpecialTransportRepository.getInstance().getCurrentOrderInfo();

            timeStatusClickable.setOnClickListener(view -> {
                onTimeStatusClick(checkResult, context, vehicle, view);
            });
        }

        private void bindTimeStatus(VehicleSlot vehicle) {
            CheckOrderResult checkResult = SpecialTransportRepository.getInstance().getCurrentOrderInfo();
            // A missing check result counts as allowed here, so the time row shows. The remove
            // button, by contrast, is hidden when the result is missing.
            boolean manualSelectModeAllowed = checkResult == null || checkResult.isManualSelectModeAllowed();

            if (!manualSelectModeAllowed) {
                timeStatus.setVisibility(View.GONE);
                setTimeIcon.setVisibility(View.GONE);
                timeStatus.setText(null);
            } else {
                setTimeIcon.setVisibility(View.VISIBLE);
                timeStatus.setVisibility(View.VISIBLE);

                // Three cases. If both dates are known they are shown as given; if neither is
                // known a hint is shown; if exactly one is known, the other comes from the order.
                if (vehicle.startDate != null && vehicle.endDate != null) {
                    String startDate = DateUtils.formatDateTimeSlash(adjustTime(vehicle.startDate));
                    String endDate = DateUtils.formatDateTimeSlash(adjustTime(vehicle.endDate));
                    timeStatus.setText(String.format(timeFormat, startDate, endDate));
                } else if (vehicle.startDate == null && vehicle.endDate == null) {
                    timeStatus.setText(R.string.sp_trans_time_group_status_hint);
                } else {
                    // Needs both the order and the selected option. If either is missing, or the
                    // order has no date, the method returns and the text is not set.
                    Order2 order = OrderProvider.getInstance().getOrderDetails();
                    BundleType option = SpecialTransportRepository.getInstance().getSelectedOption();

                    if (order == null || option == null) {
                        return;
                    }

                    Date orderDate = order.getDate();

                    if (orderDate == null) {
                        return;
                    }

                    if (vehicle.startDate != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(orderDate);

                        // The end is the order date plus the option's hours, not the slot start
                        // plus hours. An order at 10:00 with a 3-hour option ends at 13:00
                        // whatever the slot start is.
                        calendar.add(Calendar.HOUR, option.getDurationHours());

                        Date endDate = calendar.getTime();

                        String startDate = DateUtils.formatDateTimeSlash(adjustTime(vehicle.startDate));
                        String endDateFormatted = DateUtils.formatDateTimeSlash(adjustTime(endDate));

                        timeStatus.setText(String.format(timeFormat, startDate, endDateFormatted));
                    } else if (vehicle.endDate != null) {
                        // Only the end is known, so the order date serves as the start.
                        String startDate = DateUtils.formatDateTimeSlash(adjustTime(orderDate));
                        String endDateFormatted = DateUtils.formatDateTimeSlash(adjustTime(vehicle.endDate));

                        timeStatus.setText(String.format(timeFormat, startDate, endDateFormatted));
                    }
                }
            }
        }

        private void bindRemoveButton(int adapterPosition) {
            CheckOrderResult checkResult = SpecialTransportRepository.getInstance().getCurrentOrderInfo();

            // Shown only when a check result exists and allows manual selection.
            removeButton.setVisibility(checkResult != null && checkResult.isManualSelectModeAllowed() ? View.VISIBLE : View.GONE);

            removeButton.setOnClickListener(view -> {
                onRemoveClick(checkResult, adapterPosition, view);
            });
        }

        private void bindDivider(int adapterPosition) {
            // With three items the last index is 2, so rows 0 and 1 show a divider and row 2 hides
            // it. INVISIBLE keeps the divider's space. An empty list leaves the divider as it was.
            if (items != null && items.size() > 0) {
                final int lastIndex = items.size() - 1;
                divider.setVisibility(adapterPosition != lastIndex ? View.VISIBLE : View.INVISIBLE);
            }
        }

        private void setTimeColor(int color) {
            timeStatus.setTextColor(color);
        }

        /**
         * Binds each part of the row in turn. A null slot or a null crew type returns before
         * anything is bound.
         */
        void bind(int position) {
            VehicleSlot vehicle = items.get(position);

            if (vehicle == null) {
                return;
            }

            // Uses the application context rather than the item view's, so the Glide requests
            // follow the application's lifecycle, not a screen's.
            Context context = TaxophoneApplication.getAppContext();

            CrewType crewType = vehicle.crewType;

            if (crewType == null) {
                return;
            }

            bindTechName(crewType);
            bindTechIcon(context, crewType);
            bindTechStatus(vehicle);
            bindTimeStatus(vehicle);
            bindRemoveButton(position);
            bindDivider(position);
            bindSetTimeIcon();
            bindTimeClick(vehicle, context);
        }
    }

    public interface OnTechActionListener {
        void onTechSelected(VehicleSlot vehicle);

        void onTechConfirmed(VehicleSlot vehicle);
    }

    public void setItems(List<VehicleSlot> items) {
        // Copies into the adapter's own list, so later changes to the caller's list do not reach
        // the rows. Null and empty input both just clear it.
        if (items != null && !items.isEmpty()) {
            this.items.clear();
            this.items.addAll(items);
        } else {
            this.items.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The listener receives both the remove and the time actions; a null listener stops both
     * callbacks.
     */
    public void setOnItemSelectedListener(OnTechActionListener listener) {
        this.listener = listener;
    }

    public void bindItem(TechViewHolder holder, int position) {
        holder.bind(position);
    }

    public TechViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_spec_transport, parent, false);
        return new TechViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TechViewHolder) holder, position);
    }
}
