/*
 * Shows the client's order history as a list and acts on a single order through an options dialog.
 * Orders load once in onCreate off the main thread, are sorted with the formatter's date
 * comparator, and are kept in the orders list that the adapter reads. Options that reuse an order
 * write into OrderProvider, or through OrderHistoryRestorer, and then open the main screen and
 * finish this one. Delete, chat and track stay on this screen: chat and track open over the list,
 * and back closes them first.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order.data.Order;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.orderhistory.OrderHistoryApi;
import ru.zenrenix.taxophone.provider.orderhistory.OrderHistoryFormatter;
import ru.zenrenix.taxophone.provider.orderhistory.OrderHistoryRestorer;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.auth.history.OrderHistoryOptionsListener;
import ru.zenrenix.taxophone.view.dialog.OrderHistoryOptionsDialog;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;
import ru.zenrenix.taxophone.view.view.models.RouteModel;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.types.ScreenType;

/**
 * The client's past orders, newest first. Tapping one offers to repeat it, reuse one of its
 * addresses, delete it, or look at its chat or its track.
 */
public class OrdersHistoryActivity extends RestartAppActivity implements OrderHistoryOptionsListener,
        ChatView.ChatViewListener {

    /**
     * Cleared in onDestroy, so a load, delete or track request that finishes afterwards does not
     * reach the views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The only list the adapter reads; every change to it is followed by notifyDataSetChanged.
     */
    private final List<Order> orders = new ArrayList<>();
    private final HistoryAdapter adapter = new HistoryAdapter();

    private View progressView;
    private View emptyView;
    private ViewGroup mapContainer;
    private ViewGroup chatContainer;
    /**
     * Created the first time a track is shown and reused for later tracks.
     */
    private MapViewBase mapView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, OrdersHistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_history);

        progressView = findViewById(R.id.orders_history_progress);
        emptyView = findViewById(R.id.orders_history_empty);
        mapContainer = findViewById(R.id.map_container);
        chatContainer = findViewById(R.id.orders_history_chat_container);

        setupTopBar();

        RecyclerView recycler = findViewById(R.id.orders_history_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // Loaded once per created screen; nothing reloads the list on resume.
        loadOrders();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();

        if (mapView != null) {
            mapView.destroy();
            mapView = null;
        }

        super.onDestroy();
    }

    /**
     * An open track or chat closes first.
     */
    @Override
    public void onBackPressed() {
        // The chat is checked before the map, so with both open back closes the chat, then the
        // track, and only then the screen.
        if (chatContainer.getVisibility() == View.VISIBLE) {
            hideChat();
        } else if (mapContainer.getVisibility() == View.VISIBLE) {
            mapContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setButtonsVisible(true, false);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        topBar.setClickListener(this::onBackClicked);
        topBar.setTitle(getString(R.string.activity_orders_history_title_list_view));
        topBar.updateLayout();
        topBar.updateTitle();
    }

    /**
     * All orders, hidden or not, of every completion state.
     */
    private void loadOrders() {
        // The token is read on the main thread and captured by the callable that runs on the io
        // scheduler.
        final String token = AuthProvider.getInstance().getAuthToken();

        progressView.setVisibility(View.VISIBLE);
        disposables.add(Single.fromCallable(() -> OrderHistoryApi.fetchOrderHistory(token, false, null, 0))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showOrders, this::onLoadError));
    }

    private void showOrders(List<Order> loaded) {
        progressView.setVisibility(View.GONE);

        // Clearing before addAll replaces the contents instead of appending, so a repeated load
        // adds no duplicates.
        orders.clear();
        orders.addAll(loaded);
        Collections.sort(orders, OrderHistoryFormatter.getInstance().getDateComparator());
        adapter.notifyDataSetChanged();

        emptyView.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onLoadError(Throwable throwable) {
        progressView.setVisibility(View.GONE);
        // The list keeps what it already had; the empty view shows only when nothing was loaded
        // earlier.
        emptyView.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
        Logger.getInstance().logException(throwable);
        Toast.makeText(this, R.string.orders_history_load_error, Toast.LENGTH_LONG).show();
    }

    private void showOptions(Order order) {
        OrderHistoryOptionsDialog dialog = new OrderHistoryOptionsDialog();
        dialog.setHistoryEntry(order);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "ORDER_HISTORY_OPTIONS_DIALOG_TAG");
    }

    /**
     * The changed draft is shown on the main screen.
     */
    private void openMainScreen() {
        MainActivity.launch(this);
        finish();
    }

    private void hideChat() {
        // Removing the chat view means the next onViewChat builds a fresh one.
        chatContainer.removeAllViews();
        chatContainer.setVisibility(View.GONE);
    }

    private void showTrack(List<GpsLocation> points) {
        if (mapView == null) {
            // No map listener is passed, because this map only draws the route. If the factory
            // returns null, the track is not shown and the container stays hidden.
            mapView = new MapViewFactory().create(this, null);
            if (mapView == null) {
                return;
            }
            addViewToContainer(R.id.map_container, mapView);
            mapView.setScreenType(ScreenType.ORDERS_HISTORY);
        }

        mapContainer.setVisibility(View.VISIBLE);
        // Each opening of a track draws its route in the accent colour, with the width taken from
        // the dimension resource.
        mapView.drawRoute(new RouteModel(points.toArray(new GpsLocation[0]),
                ContextCompat.getColor(this, R.color.accent),
                getResources().getDimension(R.dimen.orders_history_route_width)));
    }

    // region OrderHistoryOptionsListener

    @Override
    public void onDeleteOrder(Order historyEntry) {
        final String token = AuthProvider.getInstance().getAuthToken();

        // The deletion is sent first, and the row leaves the list only after it completes. On an
        // error the exception is only logged and the row stays.
        disposables.add(Completable.fromAction(() -> OrderHistoryApi.deleteOrderFromHistory(token, historyEntry))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onOrderDeleted(historyEntry), Logger.getInstance()::logException));
    }

    private void onOrderDeleted(Order historyEntry) {
        // remove(Object) drops the first entry equal to the given order; an order that is not
        // found leaves the list unchanged.
        orders.remove(historyEntry);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The order's last address becomes the arrival address of the new order.
     */
    @Override
    public void onInsertArrival(Order historyEntry) {
        if (historyEntry.getLastAddress() != null) {
            // Without a last address, the main screen opens with the draft unchanged;
            // onInsertDeparture follows the same rule for the first address.
            OrderProvider.getInstance().putAddressBeforeCreating(1, new AddressBeforeCreating(historyEntry.getLastAddress()));
        }
        openMainScreen();
    }

    /**
     * The order's first address becomes the departure address of the new order.
     */
    @Override
    public void onInsertDeparture(Order historyEntry) {
        if (historyEntry.getFirstAddress() != null) {
            OrderProvider.getInstance().setDepartureAddress(new AddressBeforeCreating(historyEntry.getFirstAddress()));
        }
        openMainScreen();
    }

    /**
     * The new order takes the route backwards, with the order's crew type, requirements and
     * payment.
     */
    @Override
    public void onRepeatReverse(Order historyEntry) {
        // The draft is restored before the main screen opens, so that screen shows the restored
        // order.
        new OrderHistoryRestorer().restoreOrder(historyEntry, false);
        openMainScreen();
    }

    @Override
    public void onViewChat(Order historyEntry) {
        ChatView chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.ChatDisplayMode.HISTORY);
        chatView.setHistoryItem(historyEntry);
        chatView.setListener(this);

        // Earlier views are removed first, so only one chat is ever in the container.
        chatContainer.removeAllViews();
        chatContainer.addView(chatView);
        chatContainer.setVisibility(View.VISIBLE);
        // onConfirmed is called only after the view is in the visible container.
        chatView.onConfirmed();
    }

    @Override
    public void onViewTrack(Order historyEntry) {
        // The track points are loaded by the order's id. A failure is only logged, and the map
        // stays closed.
        disposables.add(OrderProvider.getInstance().loadOrderViews(historyEntry.getOrderId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showTrack, Logger.getInstance()::logException));
    }

    // endregion

    // region ChatView.ChatViewListener

    @Override
    public void onScreenRequested(ScreenType screenType) {
        // the history chat has no map of its own
    }

    @Override
    public void onCloseRequested() {
        hideChat();
    }

    @Override
    public void onHistoryPageNeeded() {
        // the chat loads the next page itself
    }

    @Override
    public void onViewAttached() {
        // nothing to do on this screen
    }

    @Override
    public void onViewDetached() {
        // nothing to do on this screen
    }

    @Override
    public void onMessagesLoaded() {
        // nothing to do on this screen
    }

    // endregion

    /**
     * One OrdersHistoryAddressView per order. A row draws itself only once attached and laid
     * out, and the list attaches a new row before laying it out, so it is refreshed after that.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            OrdersHistoryAddressView view = new OrdersHistoryAddressView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // The order is captured per bind, so a tap opens the dialog for the order the row
            // currently shows; rebinding a recycled row replaces the listener.
            final Order order = orders.get(position);
            holder.view.setOrdersHistoryItem(order);
            holder.view.setOnClickListener(v -> showOptions(order));
            // Refreshing here draws rows that are already laid out; the refresh posted on attach
            // covers newly attached ones.
            holder.view.refresh();
        }

        @Override
        public void onViewAttachedToWindow(@NonNull Holder holder) {
            // post runs the refresh after the layout pass that follows attachment.
            holder.view.post(holder.view::refresh);
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        class Holder extends RecyclerView.ViewHolder {

            private final OrdersHistoryAddressView view;

            Holder(OrdersHistoryAddressView view) {
                super(view);
                this.view = view;
            }
        }
    }
}
