/*
 * Shows taxi orders and special-transport bundles as two tabs over one RecyclerView, and sends a
 * tap on a list row, the footer button or back to the next screen. onCreate reads the caller's
 * class name, picks the starting tab, builds the tabs, top bar and footer, then starts the load
 * for that tab; each later tab selection restyles the tabs, disposes the other tab's load and
 * starts its own. Orders come from OrderProvider and bundles from SpecialTransportRepository; each
 * list is mapped on the io scheduler to fill missing time zones, then handed to showOrders or
 * showBundles on the main thread. The activity owns three subscriptions and disposes them in
 * onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_preparation.OrderPreparationProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.PreliminaryOrder;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleComparator;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportOrder;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.adapters.BundleListAdapter;
import ru.zenrenix.taxophone.view.adapters.OrdersAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class OrdersActivity extends RestartAppActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Holds the custom tab views in the order they were added: the bundles tab first when special
     * transport is available, then the orders tab. updateBundlesCounter reads index 0, and
     * onTabSelected reads indexes 0 and 1.
     */
    private final List<View> tabViews = new ArrayList<>();
    /**
     * Backs the positions passed to onOrderClick; showOrders refills it with the sorted orders and
     * appends any preliminary order last.
     */
    private final List<OrderInfo> orderItems = new ArrayList<>();
    /**
     * Mirrors the list given to bundlesAdapter, so onBundleClick can turn an adapter position into
     * a bundle.
     */
    private final List<OrderBundle> bundles = new ArrayList<>();

    private ProgressBar progressBar;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    private FooterButtonView footerButton;
    /**
     * Despite the names, ordersSubscription carries the bundle load and ordersLoadSubscription
     * carries the order load. Each load method returns early while its subscription is live, so
     * these also act as "already loading" flags.
     */
    private io.reactivex.disposables.Disposable ordersSubscription;
    private io.reactivex.disposables.Disposable ordersLoadSubscription;
    /**
     * Holds the item load started by a bundle tap.
     */
    private io.reactivex.disposables.Disposable bundlesSubscription;

    private DividerItemDecoration dividerDecoration;
    private OrdersAdapter ordersAdapter;
    private BundleListAdapter bundlesAdapter;
    /**
     * Chooses which load runs, the footer text and visibility, and the list updateEmptyState
     * shows. clearPreliminaryOrder sets it before any reader runs, and the select*Tab methods
     * change it.
     */
    private TabType tabType;
    /**
     * Simple class name of the context that called start, read in resetFlags; onBackPressed
     * switches on it to choose the screen to return to.
     */
    private String className;

    /**
     * Used inside the flatMap in loadBundlesOrders, so the bundle list is requested only after
     * loadOptions has emitted.
     */
    private static org.reactivestreams.Publisher<List<OrderBundle>> getBundleOrdersFlow(SpecialTransportRepository specialTransportRepository, List lastSelectedBundles) throws Exception {
        return specialTransportRepository.loadBundleList();
    }

    private enum TabType {
        BUNDLES_ORDERS,
        ORDERS
    }

    /**
     * The caller's simple class name goes into the "class_name" extra, so starting from
     * MainActivity stores "MainActivity" for onBackPressed to read.
     */
    public static void start(Context context) {
        OrderProvider.getInstance().setOrdersListOpened(false);
        Intent intent = new Intent(context, OrdersActivity.class);
        intent.putExtra("class_name", context.getClass().getSimpleName());
        context.startActivity(intent);
    }

    /**
     * Runs on the io scheduler inside createOrdersFlow and sets a zone only when the order asks
     * for one. It returns the same instance, so the mapped list keeps the input order.
     */
    private Order runChecks(Order item) {
        if (item.needsTimeZone()) {
            item.setTimeZone(TimeZoneProvider.getInstance().getTimeZoneInfo(item));
        }

        return item;
    }

    /**
     * Looks up a zone only when the bundle has none, so a zone that is already set is kept.
     */
    private OrderBundle prepareBundle(OrderBundle order) {
        if (order.getTimeZone() == null) {
            order.setTimeZone(TimeZoneProvider.getInstance().getTimeZoneInfoFromGroup(order));
        }

        return order;
    }

    /**
     * As called from onTabSelected, periodText is the bundles title and periodItem is the orders
     * title. The orders title is highlighted and the bundles title is reset.
     */
    private void selectOrdersTab(TextView periodText, TextView periodItem) {
        periodItem.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.accent));
        periodItem.setTypeface(null, Typeface.BOLD);

        periodText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.primary_text_color));
        periodText.setTypeface(null, Typeface.NORMAL);

        footerButton.setText(R.string.orders_list_new_order);

        // Disposing and nulling the bundle load lets loadBundlesOrders subscribe again when the
        // bundles tab is chosen later.
        if (ordersSubscription != null && !ordersSubscription.isDisposed()) {
            ordersSubscription.dispose();
            ordersSubscription = null;
        }

        tabType = TabType.ORDERS;
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Same arguments as selectOrdersTab, with the highlight reversed.
     */
    private void selectBundlesTab(TextView periodText, TextView periodItem) {
        periodText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.accent));
        periodText.setTypeface(null, Typeface.BOLD);

        periodItem.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.primary_text_color));
        periodItem.setTypeface(null, Typeface.NORMAL);

        footerButton.setText(R.string.orders_list_new_bundle);

        // Disposing and nulling the order load lets loadOrders subscribe again when the orders tab
        // is chosen later.
        if (ordersLoadSubscription != null && !ordersLoadSubscription.isDisposed()) {
            ordersLoadSubscription.dispose();
            ordersLoadSubscription = null;
        }

        tabType = TabType.BUNDLES_ORDERS;
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Sends each order through runChecks and collects the results into one list per source
     * emission; an empty input yields an empty list.
     */
    private org.reactivestreams.Publisher<List<Order>> createOrdersFlow(List<Order> orderItems) throws Exception {
        return Flowable.fromIterable(orderItems)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(this::runChecks)
                .toList()
                .toFlowable();
    }

    /**
     * Same shape as createOrdersFlow, applying prepareBundle to each bundle.
     */
    private org.reactivestreams.Publisher<List<OrderBundle>> createBundlesFlow(List<OrderBundle> orderItems) throws Exception {
        return Flowable.fromIterable(orderItems)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(this::prepareBundle)
                .toList()
                .toFlowable();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addOrdersTab(int ordersCount, boolean isSelected) {
        View orderTab = LayoutInflater.from(this).inflate(R.layout.layout_cutsom_tab_with_counter, null);

        TextView periodText = orderTab.findViewById(R.id.tab_title);
        periodText.setText(R.string.orders_list_orders_title);

        TextView ordersCounterTextView = orderTab.findViewById(R.id.order_counter);
        ordersCounterTextView.setText(String.valueOf(ordersCount));

        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(orderTab);
        tabLayout.addTab(tab);
        tabViews.add(orderTab);

        if (isSelected) {
            periodText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.accent));
            periodText.setTypeface(null, Typeface.BOLD);

            // consume all touches on the tab layout
            tabLayout.setOnTouchListener((v, event) -> true);
            // This runs before setupTabs attaches the tab listener, so selecting here does not
            // call onTabSelected; the first load comes from createDialogs in onCreate.
            tab.select();
        }
    }

    /**
     * The bundles tab is always selected when added, but highlighted only when it holds at least
     * one bundle. If addOrdersTab selects the orders tab afterwards, that selection wins.
     */
    private void addBundlesTab(int bundlesCount) {
        View bundlesTab = LayoutInflater.from(this).inflate(R.layout.layout_cutsom_tab_with_counter, null);

        TextView periodText = bundlesTab.findViewById(R.id.tab_title);
        periodText.setText(R.string.orders_list_bundles_title);

        if (bundlesCount > 0) {
            periodText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.accent));
            periodText.setTypeface(null, Typeface.BOLD);
        }

        TextView ordersCounterTextView = bundlesTab.findViewById(R.id.order_counter);
        ordersCounterTextView.setText(String.valueOf(bundlesCount));

        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(bundlesTab);
        tabLayout.addTab(tab);
        // No listener is attached yet, so this selection triggers no load.
        tab.select();

        tabViews.add(bundlesTab);
    }

    private void onTopBarBackClick(View view) {
        this.onBackPressed();
    }

    private void onBundleClick(int position) {
        // Ignores positions outside the current bundle list, for example a tap that arrives after
        // the list has been replaced.
        if (bundles.isEmpty()
                || position < 0
                || position >= bundles.size()) {
            return;
        }

        SpecialTransportRepository specialTransportRepository = SpecialTransportRepository.getInstance();

        OrderBundle bundle = bundles.get(position);
        // The bundle id and the bundle are stored even if the method returns below because the
        // bundle has no usable first address.
        specialTransportRepository.setBundleId(bundle.getBundleId());
        specialTransportRepository.setOrderBundle(bundle);

        List<AddressAfterCreating> addressList = bundle.getAddresses();
        if (addressList == null
                || addressList.isEmpty()) {
            return;
        }

        AddressAfterCreating address = addressList.get(0);
        if (address == null) {
            return;
        }

        // The bundle's first address becomes the preliminary address for later order screens.
        OrderProvider.getInstance().setPreliminaryAddress(new AddressBeforeCreating(address));

        // The item list reaches openBundleStatus on the main thread. A failure shows the toast in
        // showCancelError and does not leave this screen.
        bundlesSubscription = specialTransportRepository.loadBundleItems(bundle.getBundleId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((orderBundle) -> openBundleStatus(specialTransportRepository, orderBundle), this::showCancelError);
    }

    /**
     * Marks the repository active without a forced reload, selects the first item when the list is
     * not empty, then opens the bundle status screen and closes this one.
     */
    private void openBundleStatus(SpecialTransportRepository specialTransportRepository, List<TransportOrder> orderBundle) throws Exception {
        specialTransportRepository.setActive(true);
        specialTransportRepository.setForceReload(false);

        if (orderBundle != null && !orderBundle.isEmpty()) {
            specialTransportRepository.setSelectedItem(orderBundle.get(0));
        }

        SpecialTransportBundleStatusActivity.launch(this);
        finish();
    }

    private void onOrderClick(int position) {
        // Only the upper bound is checked. A position past the end, for example after a reload
        // shrank the list, is ignored.
        if (position >= orderItems.size()) {
            return;
        }

        OrderInfo order = orderItems.get(position);

        // CREATED reloads provider state for that order id: an active order goes to crew
        // selection, a finished order goes to FinishOrderActivity, and any other state stays here.
        // UNCREATED drops the preliminary order: state "new" goes to MainActivity, any other state
        // goes to crew selection. All other creation states do nothing.
        switch (order.getCreationState()) {
            case CREATED: {
                OrderProvider.getInstance().setOrderId(order.getId());
                OrderProvider.getInstance().resetOrderState();
                OrderProvider.getInstance().updateOrderState();
                PaymentProvider.getInstance().clearPayment();
                CrewTypesProvider.getInstance().setCrewTypesChanged(true);
                RequirementsProvider.getInstance().clearAllCaches();

                if (OrderProvider.getInstance().hasActiveOrder()) {
                    // continue to crew selection below
                    break;
                }

                if (OrderProvider.getInstance().isOrderFinished()) {

                    SpecialTransportRepository.getInstance().setActive(false);
                    CrewTypesProvider.getInstance().clearCache();

                    FinishOrderActivity.launch(this);
                    finish();
                }
                // Reached for a created order that is neither active nor finished; the user stays
                // on this list.
                return;
            }
            case UNCREATED: {
                OrderProvider.getInstance().discardPreliminaryOrder();
                OrderProvider.getInstance().clearEditableOrder();
                CrewTypesProvider.getInstance().setCrewTypesChanged(true);
                RequirementsProvider.getInstance().clearAllCaches();
                OrderProvider.getInstance().updateOrderState();

                // Reads the state refreshed by updateOrderState just above.
                if ("new".equals(OrderProvider.getInstance().getCurrentOrder().getState())) {

                    SpecialTransportRepository.getInstance().setActive(false);
                    CrewTypesProvider.getInstance().clearCache();

                    MainActivity.launch(this);
                    finish();

                    return;
                }
                break;
            }
            default: {
                return;
            }
        }

        // Only the break statements in the switch reach this shared crew-selection exit.
        SpecialTransportRepository.getInstance().setActive(false);
        CrewTypesProvider.getInstance().clearCache();

        OrderProvider.getInstance().setCrewSelectionMode(true);
        SelectCrewActivity.start(this);
        finish();
    }

    /**
     * In the orders tab with crew types, the new order leaves special-transport mode and clears
     * the crew cache only when the selected crew type is special transport. Otherwise, for the
     * bundles tab or when there are no crew types, crew types are cleared and special-transport
     * mode is switched on.
     */
    private void onNewOrderClick(View view) {
        OrderPreparationProvider.getInstance().reset();
        // Makes the repository reload its data on the next screen.
        SpecialTransportRepository.getInstance().setForceReload(true);

        if (tabType == TabType.ORDERS && hasCrewTypes()) {
            SpecialTransportRepository.getInstance().setActive(false);

            CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
            if (crewType != null && crewType.isSpecialTransport()) {
                CrewTypesProvider.getInstance().clearCache();
            }

        }else {
            CrewTypesProvider.getInstance().clearCrewTypes();
            SpecialTransportRepository.getInstance().setActive(true);
        }

        RequirementsProvider.getInstance().clearAllCaches();
        MainActivity.launch(this);
        CrewTypesProvider.getInstance().setCrewTypesChanged(true);
        finish();
    }

    /**
     * Missing intent or extras leave className null, and onBackPressed then goes straight to
     * MainActivity.
     */
    private void resetFlags() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                className = bundle.getString("class_name");
            }
        }
    }

    /**
     * Chooses the initial tab. Bundles only in bundles mode with at least one bundle or no crew
     * types, orders otherwise. tabType is never null after this.
     */
    private void clearPreliminaryOrder() {
        // should be selected bundles-tab
        if ((SpecialTransportRepository.getInstance().getBundleCount() > 0 || !hasCrewTypes()) && isSpecialTransportAvailable()) {
            // Example: with special transport available, no bundles and no crew types, this yields
            // BUNDLES_ORDERS. Without special transport, the trailing check fails and ORDERS is
            // always chosen.
            tabType = TabType.BUNDLES_ORDERS;
        } else {
            tabType = TabType.ORDERS;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_orders);

        // Order matters. Views must be bound before anything styles them, tabType must be set
        // before updateFooterButton and createDialogs read it, and createDivider must come before
        // createDialogs because showOrdersList attaches dividerDecoration.
        resetFlags();
        bindViews();
        clearPreliminaryOrder();
        setupTabs();
        setupTopBar();
        updateFooterButton();
        createDivider();
        createDialogs();
    }

    /**
     * Starts the load for the current tabType; onCreate calls it, and so does each tab selection.
     */
    private void createDialogs() {
        if (tabType == TabType.ORDERS) {
            loadOrders();
        } else if (tabType == TabType.BUNDLES_ORDERS) {
            loadBundlesOrders();
        }
    }

    private void bindViews() {
        progressBar = findViewById(R.id.progress);
        emptyView = findViewById(R.id.orders_list_empty);
        recyclerView = findViewById(R.id.orders_recycler);
        tabLayout = findViewById(R.id.header_tab);
        footerButton = findViewById(R.id.new_order_button);
    }

    /**
     * Example: special transport with 2 bundles and crew types gives [bundles, orders] with
     * bundles selected. With 0 bundles the orders tab is selected and touches are locked. The
     * listener is attached last, so these selections do not fire onTabSelected.
     */
    private void setupTabs() {
        int bundlesCount = SpecialTransportRepository.getInstance().getBundleCount();
        int ordersCount = OrderProvider.getInstance().getOrdersCount();

        if (isSpecialTransportAvailable()) {
            addBundlesTab(bundlesCount);
        }

        if (hasCrewTypes()) {
            addOrdersTab(ordersCount, bundlesCount == 0);
        }

        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * Assumes the bundles tab sits at index 0, which holds whenever bundles are shown because that
     * tab is added first.
     */
    private void updateBundlesCounter() {
        View tabForCounting = tabViews.get(0);
        TextView ordersCounterTextView = tabForCounting.findViewById(R.id.order_counter);
        ordersCounterTextView.setText(String.valueOf(SpecialTransportRepository.getInstance().getBundleCount()));
    }

    /**
     * Example: outside bundles mode, tabViews is [orders], giving index 0. In bundles mode with
     * both tabs, isSpecialTransportAvailable() is true and the size is 2, giving index 1.
     */
    private void updateOrdersCounter() {
        int ordersIndex = tabType == TabType.ORDERS && (!isSpecialTransportAvailable() || tabViews.size() <= 1)
                ? 0
                : 1;

        View tabForCounting = tabViews.get(ordersIndex);
        TextView ordersCounterTextView = tabForCounting.findViewById(R.id.order_counter);
        ordersCounterTextView.setText(String.valueOf(OrderProvider.getInstance().getOrdersCount()));
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBackClick);
        topBarView.setButtonsVisible(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        String title = getString(isSpecialTransportAvailable() ? R.string.bundles_title : R.string.orders_activity_title);
        topBarView.setTitle(title);
        topBarView.refresh();
    }

    /**
     * The orders tab without crew types falls back to the bundle list when special transport is
     * available. If neither case matches, the adapter and the empty text stay as they were.
     */
    private void updateEmptyState() {
        if (tabType == TabType.ORDERS) {
            if (hasCrewTypes()) {
                emptyView.setText(R.string.orders_activity_empty_list);
                showOrdersList();
            } else if (isSpecialTransportAvailable()) {
                emptyView.setText(R.string.orders_activity_empty_bundles_list);
                showBundlesList();
            }
        } else if (tabType == TabType.BUNDLES_ORDERS) {
            if (isSpecialTransportAvailable()) {
                emptyView.setText(R.string.orders_activity_empty_bundles_list);
                showBundlesList();
            }
        }
    }

    /**
     * The adapter is created once and reused across tab switches. The divider is removed before it
     * is added, so repeated calls do not stack decorations.
     */
    private void showOrdersList() {
        if (ordersAdapter == null) {
            ordersAdapter = new OrdersAdapter(this);
            ordersAdapter.setOnItemSelectedListener(this::onOrderClick);
        }
        recyclerView.setAdapter(ordersAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.addItemDecoration(dividerDecoration);
    }

    /**
     * The bundle list reuses the same RecyclerView but is drawn without the divider.
     */
    private void showBundlesList() {
        if (bundlesAdapter == null) {
            bundlesAdapter = new BundleListAdapter();
            bundlesAdapter.setOnItemSelectedListener(this::onBundleClick);
        }
        recyclerView.setAdapter(bundlesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.removeItemDecoration(dividerDecoration);
    }

    private void createDivider() {
        dividerDecoration = new DividerItemDecoration(this, LinearLayout.VERTICAL);
        dividerDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_divider_accent));
    }

    /**
     * Reloads only in the orders tab. loadOrders still refreshes the empty state, but it makes no
     * new subscription while the previous one is live.
     */
    @Override
    protected void onConnected() {
        if (tabType == TabType.ORDERS) {
            loadOrders();
        }
    }

    /**
     * The empty state comes first so the orders adapter is attached before data arrives. retry()
     * sits before flatMap, so errors from the orders stream resubscribe without limit; only
     * failures in createOrdersFlow or later reach showLoadOrdersError.
     */
    private void loadOrders() {
        updateEmptyState();

        if (ordersLoadSubscription != null && !ordersLoadSubscription.isDisposed()) {
            return;
        }

        ordersLoadSubscription = OrderProvider.getInstance().getOrdersStream()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .retry()
                .flatMap(this::createOrdersFlow)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showOrders, this::showLoadOrdersError);
    }

    private void loadBundlesOrders() {
        if (!isSpecialTransportAvailable()) {
            return;
        }

        updateEmptyState();

        if (ordersSubscription != null && !ordersSubscription.isDisposed()) {
            return;
        }

        SpecialTransportRepository specialTransportRepository = SpecialTransportRepository.getInstance();
        // retry() comes after both the options load and the list load, so errors from either one
        // resubscribe the whole chain. Only failures from createBundlesFlow onward reach logError.
        ordersSubscription = specialTransportRepository.loadOptions()
                .toFlowable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(orderBundles -> getBundleOrdersFlow(specialTransportRepository, orderBundles))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .retry()
                .flatMap(this::createBundlesFlow)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showBundles, this::logError);
    }

    private void showOrders(List<Order> orders) throws Exception {
        // The counter and the progress bar are updated on every emission, including an empty one.
        updateOrdersCounter();

        progressBar.setVisibility(View.GONE);

        if (orders.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Sorts by the natural ordering of Order. The preliminary order is appended after
            // sorting, so it always ends up last.
            Collections.sort(orders);

            orderItems.clear();
            orderItems.addAll(orders);

            PreliminaryOrder order = OrderProvider.getInstance().getPreliminaryOrder();
            if (order != null) {
                orderItems.add(order);
            }

            ordersAdapter.setOrders(orderItems);
            ordersAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void showBundles(List<OrderBundle> orders) throws Exception {
        // Reads the bundle count from the repository, not from the size of this list.
        updateBundlesCounter();

        progressBar.setVisibility(View.GONE);

        if (orders == null || orders.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Sorted in place before being copied, so bundles and the adapter share the same order
            // and click positions line up.
            Collections.sort(orders, new OrderBundleComparator());

            bundles.clear();
            bundles.addAll(orders);

            bundlesAdapter.setBundles(orders);
            bundlesAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Used as the failure handler for the item load started by a bundle tap.
     */
    private void showCancelError(Throwable e) throws Exception {
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        Logger.getInstance().logException(e);
    }

    /**
     * Handles a failed bundle load by showing the empty bundles text instead of a list.
     */
    private void logError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
        recyclerView.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_bundles_list);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void showLoadOrdersError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
        recyclerView.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_list);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void updateFooterButton() {
        // Example with multiple orders allowed and a max of 3: 2 active orders show the button and
        // 3 hide it. When only one order is allowed, the button shows only with 0 active orders.
        // In the bundles case the button is always shown.
        footerButton.setText((tabType == TabType.ORDERS && hasCrewTypes()) ? R.string.orders_list_new_order : R.string.orders_list_new_bundle);
        footerButton.setClickListener(this::onNewOrderClick);
        if (tabType == TabType.ORDERS && hasCrewTypes()) {
            int activeCount = OrderProvider.getInstance().getActiveOrdersCount();
            int maxCount = OrderProvider.getInstance().getMaxActiveOrdersCount();

            if (OrderProvider.getInstance().isMultipleOrdersAllowed()) {
                footerButton.setVisibility(activeCount < maxCount ? View.VISIBLE : View.GONE);
            } else {
                footerButton.setVisibility(activeCount == 0 ? View.VISIBLE : View.GONE);
            }
        } else {
            footerButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever special transport is unavailable. Otherwise it needs a non-null, non-empty
     * crew type list.
     */
    private boolean hasCrewTypes() {
        List<CrewType> crewTypes = CrewTypesProvider.getInstance().getAllCrewTypes();
        return !isSpecialTransportAvailable() || (crewTypes != null && !crewTypes.isEmpty());
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        if (position <= tabViews.size()) {
            TextView bundlesTextView = tabViews.get(0).findViewById(R.id.tab_title);
            TextView ordersTextView = tabViews.get(1).findViewById(R.id.tab_title);

            if (position == 0) {
                selectBundlesTab(bundlesTextView, ordersTextView);
            } else if (position == 1) {
                selectOrdersTab(bundlesTextView, ordersTextView);
            }

            createDialogs();
            updateFooterButton();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // not used
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // not used
    }

    @Override
    public void onBackPressed() {
        // Picks the return screen from className. SelectCrewActivity goes back to crew selection
        // unless the current order is missing, has no state or is "finished", in which case it
        // goes to MainActivity. SpecialTransportBundleStatusActivity goes back there only while a
        // bundle is stored. Any other name goes to MainActivity.
        if (!TextUtils.isEmpty(className)) {
            switch (className) {
                case "SelectCrewActivity": {
                    Order currentOrder = OrderProvider.getInstance().getCurrentOrder();
                    if (currentOrder != null && currentOrder.getState() != null && !currentOrder.getState().equals("finished")) {

                        SpecialTransportRepository.getInstance().setActive(false);
                        OrderProvider.getInstance().setCrewSelectionMode(true);
                        SelectCrewActivity.start(this);

                    } else {

                        MainActivity.launch(this);

                    }
                    finish();
                    return;
                }
                case "SpecialTransportBundleStatusActivity": {
                    if (SpecialTransportRepository.getInstance().getOrderBundle() != null) {
                        SpecialTransportRepository.getInstance().setActive(true);
                        SpecialTransportBundleStatusActivity.launch(this);
                        // break skips the shared main-screen case and lands on finish() below.
                        break;
                    }
                    // no bundle: falls through to the main screen
                }
                case "InitialActivity":
                case "MainActivity":
                default: {
                    MainActivity.launch(this);
                    break;
                }
            }

            finish();
        } else {
            // An empty className opens MainActivity here without the explicit finish() used above.
            MainActivity.launch(this);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Listening is paired with stopConnectivityListening in onPause, so it runs only between
        // resume and pause.
        super.onResume();
        startConnectivityListening();
    }

    @Override
    protected void onPause() {
        stopConnectivityListening();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Disposes the adapter and each live subscription before the base teardown.
        if (ordersAdapter != null) {
            ordersAdapter.dispose();
        }

        if (ordersSubscription != null && !ordersSubscription.isDisposed()) {
            ordersSubscription.dispose();
        }

        if (ordersLoadSubscription != null && !ordersLoadSubscription.isDisposed()) {
            ordersLoadSubscription.dispose();
        }

        if (bundlesSubscription != null && !bundlesSubscription.isDisposed()) {
            bundlesSubscription.dispose();
        }

        super.onDestroy();
    }
}
