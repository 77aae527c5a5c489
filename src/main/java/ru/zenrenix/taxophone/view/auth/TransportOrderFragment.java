/*
 * Shows one order taken from SpecialTransportRepository's selected items, found by the id stored
 * in the fragment arguments. Instances come from newInstance so the id is kept in the arguments
 * bundle when the fragment is re-created. onViewCreated always sets the state text and stops there
 * if the order is missing. Otherwise each detail row gets its text, or is hidden when the value is
 * absent, through setTextOrHide.
 */
package ru.zenrenix.taxophone.view.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportOrder;
import ru.zenrenix.taxophone.util.DateUtils;

/**
 * One order of the selected special transport request: its state, start time, duration and the
 * vehicle with its driver.
 */
public class TransportOrderFragment extends Fragment {

    /**
     * Arguments key for the order id; written by newInstance and read back by findOrder.
     */
    private static final String ARG_ORDER_ID = "order_id";

    public static TransportOrderFragment newInstance(long orderId) {
        TransportOrderFragment fragment = new TransportOrderFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ORDER_ID, orderId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The order is looked up among the repository's selected items; null when it is not there.
     */
    private TransportOrder findOrder() {
        // Without arguments the id falls back to 0, and the order is matched against that.
        long orderId = getArguments() != null ? getArguments().getLong(ARG_ORDER_ID) : 0;
        List<TransportOrder> items = SpecialTransportRepository.getInstance().getSelectedItems();
        if (items != null) {
            for (TransportOrder item : items) {
                // Null entries are skipped; the first entry with a matching id wins.
                if (item != null && item.getOrderId() == orderId) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transport_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TransportOrder order = findOrder();
        TextView stateView = view.findViewById(R.id.transport_order_state);
        // A missing order reads as a new one, the same as a null state.
        stateView.setText(TransportOrder.getStatusText(order != null ? order.getState() : null));
        if (order == null) {
            return;
        }

        // The ISO source time is parsed and reformatted for display; a null or empty time gives
        // null, which hides the row.
        String startTime = TextUtils.isEmpty(order.getSourceTime()) ? null
                : DateUtils.formatDateTime(DateUtils.parseIsoToCalendar(order.getSourceTime()).getTime());
        setTextOrHide(view.findViewById(R.id.transport_order_time), startTime);
        // Orders without a duration pass null, so the duration row is hidden.
        setTextOrHide(view.findViewById(R.id.transport_order_duration), order.hasDuration() ? formatDuration(order.getDurationMinutes()) : null);

        Crew crew = order.getCrewInfo();
        // With no crew both the car and the driver rows are hidden.
        setTextOrHide(view.findViewById(R.id.transport_order_car), crew != null ? crew.getCarDescription() : null);
        setTextOrHide(view.findViewById(R.id.transport_order_driver), crew != null ? crew.getDriverName() : null);
    }

    /**
     * 90 gives "1 h 30 min", 120 "2 h", 45 "45 min".
     */
    private String formatDuration(int minutes) {
        // Example 90: hours is 1 and rest is 30, neither is zero, so the long form takes both
        // values.
        int hours = minutes / 60;
        int rest = minutes % 60;
        if (hours == 0) {
            return getString(R.string.special_transport_state_duration_short, rest);
        } else if (rest == 0) {
            return getString(R.string.special_transport_state_duration, hours);
        }
        return getString(R.string.special_transport_state_duration_long, hours, rest);
    }

    /**
     * Null or empty text hides the view; anything else shows it with that text.
     */
    private static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
