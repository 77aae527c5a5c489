/*
 * Shows a bundle's transport orders as a row of text chips under a status line, and rebuilds every
 * chip from the orders list whenever the orders, the edit flag or the highlight changes. The
 * highlight is a single order id compared with each order's id. A chip tap sets it and then
 * notifies the listener, highlightOrder sets it without notifying, and reset clears it and
 * notifies. Only showOrders, or refresh when there are orders, makes the scrolling row visible;
 * setOrders alone fills it without showing it.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportOrder;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The vehicles (orders) of a special-transport bundle in a horizontal row, with the status text
 * above. Tapping a vehicle, when editing is allowed, highlights it and tells the listener.
 */
public class SpecialTransportCrewInfoView extends BaseView {

    /**
     * Each host overrides what it needs. onOrderSelected passes the order id on to onCrewSelected
     * unless it is overridden.
     */
    public interface CrewInfoListener {
        /**
         * The client chose the vehicle of this order.
         */
        default void onOrderSelected(long orderId) {
            // Because of this forwarding, a host that overrides only onCrewSelected still receives
            // the order id from a chip tap.
            onCrewSelected(orderId);
        }

        default void onCrewSelected(long id) {
        }

        /**
         * The highlight was dropped (reset).
         */
        default void onCrewInfoReset() {
        }
    }

    /**
     * Highlight value meaning that no chip is highlighted; it matches only an order whose id is
     * -1.
     */
    private static final long NO_ORDER = -1;

    private TextView statusView;
    private View ordersScroll;
    private LinearLayout ordersLayout;

    private final List<TransportOrder> orders = new ArrayList<>();
    /**
     * Kept across setOrders, so a highlight survives a new list if it contains an order with the
     * same id.
     */
    private long highlightedOrderId = NO_ORDER;
    /**
     * Starts as true, so chips can be tapped until setAllowEdit(false) is called.
     */
    private boolean allowEdit = true;

    private CrewInfoListener listener;

    public SpecialTransportCrewInfoView(Context context) {
        super(context);
        initViews();
    }

    public SpecialTransportCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SpecialTransportCrewInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_crew_info_view, this, true);
        statusView = findViewById(R.id.crew_info_status);
        ordersScroll = findViewById(R.id.crew_info_orders_scroll);
        ordersLayout = findViewById(R.id.crew_info_orders);
    }

    public void setListener(CrewInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the orders; the row is rebuilt.
     */
    public void setOrders(List<TransportOrder> orders) {
        this.orders.clear();
        if (orders != null) {
            this.orders.addAll(orders);
        }
        // Rebuilt even while the row is hidden; visibility is left to showOrders and refresh.
        updateOrders();
    }

    /**
     * Shows the row of vehicles.
     */
    public void showOrders() {
        ordersScroll.setVisibility(View.VISIBLE);
        updateOrders();
    }

    public void setStatusText(String statusText) {
        statusView.setText(statusText);
        // Null or empty text hides the status line entirely instead of leaving a blank gap.
        statusView.setVisibility(TextUtils.isEmpty(statusText) ? View.GONE : View.VISIBLE);
    }

    /**
     * A single-line status is cut to one line.
     */
    public void setSingleLine(boolean singleLine) {
        statusView.setSingleLine(singleLine);
    }

    /**
     * Whether the client can choose a vehicle.
     */
    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
        // Rebuilt right away so the chips gain or lose their click handlers and backgrounds.
        updateOrders();
    }

    @Override
    public void refresh() {
        // With no orders the row keeps its current visibility, hidden or shown.
        if (!orders.isEmpty()) {
            ordersScroll.setVisibility(View.VISIBLE);
        }
        updateOrders();
    }

    /**
     * Drops the highlight and tells the listener.
     */
    public void reset() {
        // Cleared before redrawing so that no chip keeps the accent colour, and only then is the
        // listener told.
        highlightedOrderId = NO_ORDER;
        updateOrders();
        if (listener != null) {
            listener.onCrewInfoReset();
        }
    }

    /**
     * Highlights the vehicle of the order without telling the listener.
     */
    public void highlightOrder(long orderId) {
        highlightedOrderId = orderId;
        updateOrders();
    }

    private void updateOrders() {
        // All chips are discarded and recreated; a null order gets no chip.
        ordersLayout.removeAllViews();
        for (TransportOrder order : orders) {
            if (order != null) {
                ordersLayout.addView(createOrderView(order));
            }
        }
    }

    private TextView createOrderView(TransportOrder order) {
        TextView view = new TextView(getContext());
        int padding = (int) getResources().getDimension(R.dimen.small_margin);
        view.setPadding(padding, padding, padding, padding);
        view.setText(getOrderTitle(order));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.secondary_text_size));

        // For example, with highlightedOrderId 12 only the chip of order 12 gets the accent
        // colour, and with NO_ORDER none does.
        boolean highlighted = order.getOrderId() == highlightedOrderId;
        view.setTextColor(ContextCompat.getColor(getContext(), highlighted ? R.color.accent : R.color.secondary_text_color));

        // Without edit rights a chip gets neither a background nor a click listener, so it looks
        // plain and taps do nothing.
        if (allowEdit) {
            view.setBackgroundResource(R.drawable.rounded_corners_background);
            view.setOnClickListener(clicked -> onOrderClick(order));
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same small margin serves as padding and as the start and end margins, so
        // neighbouring chips are two margins apart.
        params.setMarginStart(padding);
        params.setMarginEnd(padding);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * The car of the order's crew, or its driver, or else the order's status.
     */
    private String getOrderTitle(TransportOrder order) {
        // For example, a crew whose car description and driver name are both empty falls through
        // to the status text of the order's state, as does an order with no crew.
        Crew crew = order.getCrewInfo();
        if (crew != null) {
            if (!TextUtils.isEmpty(crew.getCarDescription())) {
                return crew.getCarDescription();
            }
            if (!TextUtils.isEmpty(crew.getDriverName())) {
                return crew.getDriverName();
            }
        }
        return TransportOrder.getStatusText(order.getState());
    }

    private void onOrderClick(TransportOrder order) {
        // Highlights first so the chips are redrawn before the listener runs. highlightOrder does
        // not notify, so the listener is told exactly once.
        highlightOrder(order.getOrderId());
        if (listener != null) {
            listener.onOrderSelected(order.getOrderId());
        }
    }
}
