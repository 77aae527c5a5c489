/*
 * Shows the order list in RecyclerView rows built from list_item_order. setOrders stores the list
 * and the caller refreshes. onBindViewHolder hands each order and its position to the holder,
 * which hides empty fields and fills the driver block. Driver photos come from a CarInfoLoader
 * that shares this adapter's CompositeDisposable, so dispose cancels every load still pending for
 * the list.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.address.BaseAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderInfo;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

/**
 * The active orders, the unsent draft included: time, state, route and, once a car is assigned,
 * the driver and the car. Driver photos load in the background until dispose is called. Clicks
 * report the row position.
 */
public class OrdersAdapter extends SelectableAdapter<OrdersAdapter.OrderViewHolder> {

    /**
     * Owned by the adapter and handed to the loader, so clearing it here cancels the loader's
     * work.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CrewListAdapter.CarInfoLoader loader;
    private List<OrderInfo> orders = new ArrayList<>();

    public OrdersAdapter(Context context) {
        // The loader keeps the context for the photo loads it starts.
        loader = new CrewListAdapter.CarInfoLoader(disposables, context);
    }

    /**
     * Keeps the list (null counts as empty) without notifying; the caller refreshes the adapter.
     */
    public void setOrders(List<OrderInfo> orders) {
        // Keeps the caller's list itself, not a copy, so later changes to it show after the next
        // refresh.
        this.orders = orders != null ? orders : new ArrayList<>();
    }

    /**
     * Stops the photo loads still running. The adapter can be used again afterwards.
     */
    public void dispose() {
        disposables.clear();
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        // The position goes down to the holder so that clicks can report it.
        holder.bind(orders.get(position), position);
    }

    private static String getAddressText(BaseAddress address) {
        // A missing route point yields null, and setTextOrHide then hides that line.
        return address != null ? address.getAddress() : null;
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {
        private final View root;
        private final TextView dateTimeView;
        private final TextView arrivalTimeView;
        private final TextView stateView;
        private final TextView departureView;
        private final TextView arrivalView;
        private final View driverContainer;
        private final ImageView driverPhotoView;
        private final ProgressBar driverPhotoProgress;
        private final TextView driverNameView;
        private final TextView carView;

        OrderViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.order_item_view);
            dateTimeView = view.findViewById(R.id.order_item_date_time);
            arrivalTimeView = view.findViewById(R.id.order_item_arrival_time);
            stateView = view.findViewById(R.id.order_item_state);
            departureView = view.findViewById(R.id.order_item_departure);
            arrivalView = view.findViewById(R.id.order_item_arrival);
            driverContainer = view.findViewById(R.id.order_item_driver_container);
            driverPhotoView = view.findViewById(R.id.order_item_driver_photo);
            driverPhotoProgress = view.findViewById(R.id.order_item_driver_photo_progress);
            driverNameView = view.findViewById(R.id.order_item_driver_name);
            carView = view.findViewById(R.id.order_item_car);
        }

        /**
         * The draft has no state or arrival time yet, so those fields are hidden for it. A route
         * without a destination hides the destination line.
         */
        void bind(OrderInfo order, int position) {
            // Anything not yet CREATED counts as the draft, which is why state and arrival time
            // are passed as null below.
            boolean created = order.getCreationState() == OrderInfo.CreationState.CREATED;

            dateTimeView.setText(order.getFormattedDateTime());
            setTextOrHide(stateView, created ? order.getStateDescription() : null);
            setTextOrHide(arrivalTimeView, created ? order.getArrivalTimeText() : null);

            // The first route point is the pickup and the last is the destination. A one-point
            // route shows the same address on both lines.
            setTextOrHide(departureView, getAddressText(order.getFirstRoutePointInfo()));
            setTextOrHide(arrivalView, getAddressText(order.getLastRoutePointInfo()));

            bindDriver(order);
            bindClickListener(root, position);
        }

        private void bindDriver(OrderInfo order) {
            // The driver is read only when hasDriver says one is assigned. Otherwise the whole
            // driver block is hidden.
            Crew driver = order.hasDriver() ? order.getDriver() : null;
            if (driver == null) {
                driverContainer.setVisibility(View.GONE);
                return;
            }

            driverContainer.setVisibility(View.VISIBLE);
            driverNameView.setText(driver.getDriverName());
            carView.setText(driver.getCarDescription());

            // Rows are recycled, so the old image is cleared first. Otherwise the previous order's
            // driver would show while the new photo loads.
            driverPhotoView.setImageDrawable(null);
            if (CrewProvider.getInstance().isDriverPhotoEnabled()) {
                driverPhotoProgress.setVisibility(View.VISIBLE);
                // With no photo URL the loader is given the driver and looks the photo up itself.
                // With a URL, that URL is loaded directly.
                if (TextUtils.isEmpty(driver.getPhotoUrl())) {
                    loader.loadDriverPhoto(driverPhotoView, driver, driverPhotoProgress);
                } else {
                    loader.loadDriverPhotoUrl(driverPhotoView, driver.getPhotoUrl(), driverPhotoProgress, driver);
                }
            } else {
                driverPhotoProgress.setVisibility(View.GONE);
                // When driver photos are turned off, every driver gets the same default picture
                // and no spinner.
                driverPhotoView.setImageDrawable(Crew.getDefaultPhoto());
            }
        }

        private void setTextOrHide(TextView view, String text) {
            view.setText(text);
            // Null and empty text both hide the view, so a row keeps no blank gaps.
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
