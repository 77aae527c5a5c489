/*
 * Shows a history of special-transport order bundles: a list of bundles read from the
 * SpecialTransportRepository cache, and a detail mode showing the crews and bundle info of one
 * selected bundle over a map. onCreate wires the views and starts loadBundles, which fills the
 * repository cache before the list is shown. Selecting a list item runs openBundle, then
 * runChecks, then onOrdersLoaded, which switches the mode to DETAIL. Back or cancel returns to the
 * list. State is shared through the repository singleton (cached entries, selected entry, pending
 * item), and every Rx subscription goes into one CompositeDisposable that is cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import io.reactivex.functions.Function;
import io.reactivex.SingleSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleData;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.animation.ViewAnimationUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.adapters.BundlesAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3;
import ru.zenrenix.taxophone.view.dialog.EmptyOrdersDialog;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportAttrsListView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;

/**
 * Implements the map touch, attribute list, bottom view, info view and crew callbacks so that this
 * one screen routes all of its child views' events.
 */
public class BundlesHistoryActivity extends RestartAppActivity implements MapViewTouchableLayer.TouchableLayerListener, MenuSpecTransportAttrsListView.Callbacks, SpecialTransportBottomView.CancelListener, SpecialTransportBundleInfoView.ExpandListener, SpecialTransportCrewInfoView.CrewInfoListener {

    /**
     * Holds every subscription this screen starts, so that onDestroy can drop any that are still
     * pending in one call.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private View backgroundView;

    private ImageView backButton;

    private MapViewTouchableLayer touchableLayer;

    private RecyclerView recycler;

    private SpecialTransportBundleInfoView infoView;

    private SpecialTransportCrewInfoView crewsView;

    private MenuSpecTransportAttrsListView attrsListView;

    private SpecialTransportBottomView bottomView;

    private TextView emptyView;

    private TopBarView topBar;

    private MapViewBase mapView;

    private BundlesAdapter bundlesAdapter;

    /**
     * The crews of the bundle currently opened in detail mode; it is set by onOrdersLoaded and
     * searched by findOrder, and it may be null or empty before a bundle has been opened.
     */
    private List<TransportOrder> orders;

    /**
     * Both heights stay 0 until their one-shot layout listeners measure the views;
     * updateBottomPadding waits until both are known.
     */
    private int bottomViewHeight;

    private int crewsViewHeight;

    /**
     * LIST while the bundle list is visible and DETAIL while a bundle's crews are visible;
     * handleBack uses it to decide between returning to the list and leaving the screen.
     */
    private ViewMode mode;

    /**
     * Neither parameter contributes to the result except the repository: the bundle types emitted
     * by loadOptions are ignored, and the result is the repository's cached entries, subscribed on
     * the IO scheduler.
     */
    private static SingleSource<List<OrderBundleData>> loadOrdersSingle(SpecialTransportRepository repository, List bundles) throws Exception {
        return repository.loadCachedEntries().subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, BundlesHistoryActivity.class));
    }

    private void setupBackButton() {
        int screenHeight = ScreenUtils.getScreenHeight();
        // The arch is taken as 80% of the screen height; for example, a 2000 px screen gives 1600.
        int archFixedHeight = (int) (screenHeight * 0.8);
        int archThickness = ViewAnimationUtils.getViewHeight(backButton);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) backButton.getLayoutParams();
        if (layoutParams != null) {
            // Places the button's centre on the top edge of the centred arch: with a 2000 px
            // screen and an 80 px button, (2000 - 1600) / 2 - 40 = 160 px.
            layoutParams.topMargin = (screenHeight - archFixedHeight) / 2 - archThickness / 2;
            backButton.setLayoutParams(layoutParams);
            backButton.requestLayout();
        }
        backButton.setOnClickListener(this::onBackButtonClicked);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupBackgroundClick() {
        // The dimmed background only reacts while the overlay is visible; see onBackgroundClicked.
        backgroundView.setOnClickListener(this::onBackgroundClicked);
    }

    private void clearMap() {
        if (mapView != null) {
            mapView.clear();
        }
    }

    /**
     * Each listener removes itself before measuring, so it runs only on the first layout pass;
     * measure(0, 0) measures with UNSPECIFIED specs to get the views' natural heights.
     */
    private void setupLayoutListeners() {
        bottomView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                bottomView.measure(0, 0);
                bottomViewHeight = bottomView.getMeasuredHeight();
                updateBottomPadding();
            }
        });
        crewsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                crewsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                crewsView.measure(0, 0);
                crewsViewHeight = crewsView.getMeasuredHeight();
                updateBottomPadding();
            }
        });
    }

    /**
     * Pads the map by the stacked height of the bottom view, the crews view and the system bottom
     * inset, so that map content is not hidden behind them; for example, 120 + 300 + 48 gives 468
     * px.
     */
    private void updateBottomPadding() {
        // Skips the update until both listeners have reported, so a half-measured padding is never
        // applied.
        if (bottomViewHeight != 0 && crewsViewHeight != 0) {
            int bottomPadding = bottomViewHeight + crewsViewHeight + ViewAnimationUtils.getBottomInset();
            mapView.setBottomPadding(bottomPadding);
        }
    }

    /**
     * A view can have only one parent, so attrsListView is removed here so that showAttrsList can
     * add it into the container again later; its container is hidden together with it.
     */
    private void detachAttrsList() {
        ViewParent parent = attrsListView.getParent();

        if (parent != null) {
            ViewGroup attrsParent = ((ViewGroup) parent);
            attrsParent.removeView(attrsListView);
            attrsParent.setVisibility(View.GONE);
        }
    }

    private void showMap() throws Exception {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    /**
     * Runs inside the Rx map step of runChecks, before the switch to the main thread, so the
     * blocking getOrderViews call stays off the UI thread.
     */
    private List<TransportOrder> attachOrderDetails(List<TransportOrder> transportOrders) throws IOException {
        if (transportOrders != null && !transportOrders.isEmpty()) {
            TransportOrder transportOrder = transportOrders.get(0);
            if (transportOrder != null) {
                transportOrder.setViews(OrderProvider.getInstance().getOrderViews(transportOrder.getOrderId()));
                // Only the first order gets its views and becomes the pending item;
                // showBundleDetail later reads this pending item for the info view.
                SpecialTransportRepository.getInstance().setPendingItem(transportOrder);
            }
        }
        return transportOrders;
    }

    private void showAttrsList(ViewGroup container) {
        replaceViewInContainer(R.id.attrs_list_view_cont, attrsListView);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Every load failure on this screen ends here: the exception is logged and a short toast is
     * shown.
     */
    private void logError(Throwable throwable) {
        Logger.getInstance().logException(throwable);
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the main thread with the crews of the chosen bundle; an empty or null result opens
     * the empty-orders dialog instead of switching to detail mode.
     */
    private void onOrdersLoaded(SpecialTransportRepository repository, OrderBundleData bundleData, List orders) throws Exception {
        this.orders = orders;
        // Records the bundle as the repository's selected entry before the detail views are
        // filled.
        repository.setSelectedEntry(bundleData);
        clearMap();

        if (orders != null && !orders.isEmpty()) {
            showCrews(orders);
            showBundleDetail(bundleData.getId());
            mode = ViewMode.DETAIL;
        } else {
            showEmptyDialog();
        }
    }

    /**
     * Loads the crews of one bundle: items are fetched on IO, the first one is enriched by
     * attachOrderDetails, and the result is delivered to onOrdersLoaded on the main thread.
     */
    private void runChecks(OrderBundleData bundleData) {
        final SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        io.reactivex.disposables.Disposable d = repository.loadItems(bundleData.getId()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).map((transportOrders) -> {
            return this.attachOrderDetails(transportOrders);
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((orders) -> this.onOrdersLoaded(repository, bundleData, orders), (error) -> this.logError(error));
        this.disposables.add(d);
    }

    /**
     * Called after the time-zone lookup in openBundle succeeds; the time-zone info is not used,
     * and the bundle goes straight on to runChecks.
     */
    private void onBundleError(OrderBundleData bundle, TimeZoneInfo info) throws Exception {
        runChecks(bundle);
    }

    /**
     * The order with this id becomes the repository's pending item, and updateOrders stores the
     * loaded views on it.
     */
    private void loadOrderDetail(long orderId) {
        io.reactivex.disposables.Disposable d = OrderProvider.getInstance().loadOrderViews(orderId).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((views) -> {
            TransportOrder selected = findOrder(orderId);
            if (selected != null) {
                SpecialTransportRepository.getInstance().setPendingItem(selected);
            }
            this.updateOrders(views);
        }, (error) -> {
            this.logError(error);
        });
        this.disposables.add(d);
    }

    /**
     * A click on the dimmed background closes the attributes overlay, just as the back arrow does.
     */
    private void onBackgroundClicked(View view) {
        if (backgroundView.getVisibility() == View.VISIBLE) {
            onConfirm();
        }
    }

    /**
     * Hides the progress indicator so that a failed bundle load does not leave the spinner
     * running.
     */
    private void onLoadFailed(Throwable error) throws Exception {
        setProgressVisible(false);
        logError(error);
    }

    /**
     * Swaps the bundle list and top bar for the crews view under a fade; the caller must pass a
     * non-empty list, because the status text comes from the first order.
     */
    private void showCrews(List<TransportOrder> orders) {
        beginTransition();
        recycler.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
        crewsView.setOrders(orders);
        crewsView.showOrders();
        crewsView.setVisibility(View.VISIBLE);
        String status = orders.get(0).getState();
        crewsView.setStatusText(TransportOrder.getStatusText(status));
    }

    private void setProgressVisible(boolean visible) {
        findViewById(R.id.download_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Linear search of the current bundle's crews by order id; returns null when no bundle is open
     * or when no crew has that id.
     */
    private TransportOrder findOrder(long orderId) {
        if (orders != null && !orders.isEmpty()) {
            for (TransportOrder transportOrder : orders) {
                if (transportOrder != null && transportOrder.getOrderId() == orderId) {
                    return transportOrder;
                }
            }
        }
        return null;
    }

    /**
     * The position from the adapter indexes the repository's cached entries; out-of-range
     * positions and an empty cache are ignored.
     */
    private void openBundle(int bundleIndex) {
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        List<OrderBundleData> bundles = repository.getCachedEntries();
        if (bundles != null && !bundles.isEmpty() && bundleIndex >= 0 && bundleIndex < bundles.size()) {
            OrderBundleData bundle = bundles.get(bundleIndex);
            // Fetches the bundle's time-zone info first; only on success does the flow continue
            // through onBundleError to runChecks, and a failure is only logged.
            io.reactivex.disposables.Disposable d = TimeZoneProvider.getInstance().getTimeZoneInfoFromGroupData(bundle).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((info) -> {
                this.onBundleError(bundle, info);
            }, Logger.getInstance()::logException);
            this.disposables.add(d);
        }
    }

    private void onBackButtonClicked(View view) {
        onConfirm();
    }

    /**
     * Stores the freshly loaded views on whatever order is pending at that moment, then clears the
     * map.
     */
    private void updateOrders(List views) throws Exception {
        TransportOrder pending = SpecialTransportRepository.getInstance().getPendingItem();
        if (pending != null) {
            pending.setViews(views);
        }
        clearMap();
    }

    private void setEmptyVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the bundle by id in the cached entries and fills the info view with it and the pending
     * order; it stops at the first match and does nothing if no entry matches.
     */
    private void showBundleDetail(long bundleId) {
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        List<OrderBundleData> bundles = repository.getCachedEntries();
        if (bundles != null && !bundles.isEmpty()) {
            for (OrderBundleData bundle : bundles) {
                if (bundle != null && bundle.getId() == bundleId) {
                    infoView.setCurrentBundle(new OrderBundle(bundle));
                    infoView.setSpecialTransportOrder(repository.getPendingItem());
                    infoView.initialize();
                    infoView.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
    }

    private void onHeaderBackClicked(View view) {
        handleBack();
    }

    /**
     * The visible list comes from showBundlesList, which reads the repository cache; the emitted
     * list only decides whether the empty label is shown.
     */
    private void onBundlesLoaded(List bundles) throws Exception {
        setProgressVisible(false);
        showBundlesList();
        setEmptyVisible(bundles == null || bundles.isEmpty());
    }

    /**
     * Despite its name, it runs one 1000 ms timer and then shows the map once; onResume calls it
     * each time the screen returns.
     */
    private void startPolling() {
        io.reactivex.disposables.Disposable d = io.reactivex.Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
            this.showMap();
        }, Logger.getInstance()::logException);
        this.disposables.add(d);
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * Item clicks pass the adapter position to openBundle, which treats it as an index into the
     * repository's cached entries.
     */
    private void setupRecycler() {
        recycler.setVisibility(View.VISIBLE);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        bundlesAdapter = new BundlesAdapter();
        bundlesAdapter.setOnItemSelectedListener(position -> {
            this.openBundle(position);
        });
        recycler.setAdapter(bundlesAdapter);
    }

    private void setupTopBar() {
         if (topBar != null) {
            topBar.setTitle(getString(R.string.bundles_history_menu_title));
            topBar.setClickListener(this::onHeaderBackClicked);
            topBar.setButtonsVisible(true, false);
            topBar.setShouldShowTitle(true);
            topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
            topBar.applyStyle();
        }
    }

    /**
     * Builds the map view through the factory, adds it to the map container, and lets the
     * touchable layer forward user gestures through onMapTouchEvent.
     */
    private void setupMap() {
        MapViewFactory factory = new MapViewFactory();

        mapView = factory.create(this, null);

        if (mapView != null) {
             addViewToContainer(R.id.map_container, mapView);
        }

        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);

        mapView.setShouldUseCoordinatesCorrection(true);
    }

    /**
     * Looks up the layout's views and sets their starting state: the overlay background and back
     * arrow start hidden, and the attributes list is created in code rather than inflated.
     */
    private void bindViews() {
        topBar = findViewById(R.id.top_bar_view);
        recycler = findViewById(R.id.recycler);
        touchableLayer = findViewById(R.id.map_touchable_layer);
        bottomView = findViewById(R.id.bottom_view);
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.HISTORY);

        backgroundView = findViewById(R.id.transparent_black_background);
        backgroundView.setVisibility(View.GONE);

        backButton = findViewById(R.id.back_to_state);
        backButton.setVisibility(View.GONE);

        crewsView = findViewById(R.id.crews_view);
        crewsView.setListener(this);

        infoView = findViewById(R.id.info_view);
        infoView.setListener(this);

        emptyView = findViewById(R.id.history_empty);
        emptyView.setText(R.string.bundles_history_empty);

        attrsListView = new MenuSpecTransportAttrsListView(this);
        attrsListView.setDisplayMode(RequirementsAdapter3.RequirementsMode.HISTORY);
        attrsListView.setListener(this);
    }

    private void setupBottomView() {
        bottomView.setListener(this);
        bottomView.setButtonText(R.string.bundles_history_menu_title);
    }

    /**
     * Chains the option load into reading the cached entries, both on IO, then updates the UI on
     * the main thread; the progress indicator is hidden on both success and failure.
     */
    private void loadBundles() {
        setProgressVisible(true);
        final SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        io.reactivex.disposables.Disposable d = repository.loadOptions().subscribeOn(io.reactivex.schedulers.Schedulers.io()).flatMap((Function<List<BundleType>, SingleSource<List<OrderBundleData>>>) (ignored) -> {
            return loadOrdersSingle(repository, ignored);
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((bundles) -> {
            this.onBundlesLoaded(bundles);
        }, (error) -> {
            this.onLoadFailed(error);
        });
        this.disposables.add(d);
    }

    private void showBundlesList() {
        crewsView.setVisibility(View.GONE);
        infoView.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        bundlesAdapter.setItems(repository.getCachedEntries());
        bundlesAdapter.notifyDataSetChanged();
        recycler.setVisibility(View.VISIBLE);
        mode = ViewMode.LIST;
    }

    /**
     * In DETAIL mode, back resets the map, fades back to the list (which sets mode to LIST) and
     * animates the info view down; in LIST mode it leaves the screen.
     */
    private void handleBack() {
        if (mode == ViewMode.DETAIL) {
            if (mapView != null) {
                mapView.reset();
            }
            beginTransition();
            showBundlesList();
            onDragReleased(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fades any visibility changes made under the root view within the next layout pass over 250
     * ms.
     */
    private void beginTransition() {
        TransitionManager.beginDelayedTransition((ViewGroup)findViewById(R.id.root), new Fade().setDuration(250L));
    }

    private void showEmptyDialog() {
        // The tag identifies the dialog in the fragment manager.
        new EmptyOrdersDialog().showSafely(getSupportFragmentManager(), "EMPTY_ORDERS_BUNDLE_DIALOG_TAG", BundlesHistoryActivity.this);
    }

    /**
     * Cancel from the bottom view returns to the list like handleBack, but without the fade and
     * regardless of the current mode.
     */
    @Override
    public void onCancel() {
        if (mapView != null) {
            mapView.reset();
        }
        showBundlesList();
        onDragReleased(false);
    }

    @Override
    public void onTouchStart(MotionEvent e) {

    }

    @Override
    public void onSelectionRequested(DisplayingType type) {

    }

    @Override
    public void onTouchMove(MotionEvent e) {

    }

    /**
     * Touches from the overlay layer are forwarded to the map container only while the attributes
     * list is not on screen, so the map does not move under the overlay.
     */
    @Override
    public void onMapTouchEvent(MotionEvent e) {
        if (attrsListView == null || !attrsListView.isShown()) {
            ViewGroup mapContainer = findViewById(R.id.map_container);
            mapContainer.dispatchTouchEvent(e);
        }
    }

    /**
     * Animates the info view's inner views for a drag; false moves it down, as used when leaving
     * detail mode.
     */
    @Override
    public void onDragReleased(boolean isUp) {
        ViewAnimationUtils.animateDrag(infoView, infoView.getInnerViews(), infoView::markExpanded, isUp);
    }

    @Override
    public void onCollapseRequested() {
        ViewAnimationUtils.animateCollapse(infoView, infoView.getInnerViews(), infoView::markCollapsed, infoView.getAttrViewHeight(), infoView.getViewInitialHeight());
    }

    /**
     * Shows the dimmed overlay and back arrow, and only after that animation callback attaches the
     * attributes list into its container.
     */
    @Override
    public void onAttrsClicked() {
        final ViewGroup attrContainer = findViewById(R.id.attrs_list_view_cont);
        ViewAnimationUtils.showOverlay(backgroundView, backButton, attrContainer, () -> {
            this.showAttrsList(attrContainer);
        });
    }

    /**
     * Hides the overlay, and once the animation finishes detaches the attributes list so that it
     * can be shown again later.
     */
    @Override
    public void onConfirm() {
        ViewAnimationUtils.hideOverlay(backgroundView, backButton, findViewById(R.id.attrs_list_view_cont), this::detachAttrsList);
    }

    /**
     * Switching crews resets the map, then updates the status text and info view at once, while
     * the order's views load in the background through loadOrderDetail; an unknown id is ignored
     * after the reset.
     */
    @Override
    public void onCrewSelected(long id) {
        if (mapView != null) {
            mapView.reset();
        }

        List<TransportOrder> orders = this.orders;
        if (orders == null || orders.isEmpty()) {
            return;
        }
        TransportOrder order = findOrder(id);
        if (order == null) {
            return;
        }

        loadOrderDetail(id);
        crewsView.setStatusText(TransportOrder.getStatusText(order.getState()));
        if (infoView != null) {
            infoView.setSpecialTransportOrder(order);
            infoView.initialize();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * The setup order matters: views must be bound before the listeners, map, recycler and bottom
     * view touch them, and the recycler's adapter must exist before loadBundles finishes and fills
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles_history);

        mode = ViewMode.LIST;

        bindViews();
        setupLayoutListeners();
        setupMap();
        setupTopBar();
        setupRecycler();
        loadBundles();
        setupBottomView();
        setupBackButton();
        setupBackgroundClick();
    }

    /**
     * Clearing disposes pending loads so that their callbacks do not touch the destroyed views;
     * Glide's memory cache and the repository caches are also dropped here.
     */
    @Override
    protected void onDestroy() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        com.bumptech.glide.Glide.get((Context) this).clearMemory();
        SpecialTransportRepository.getInstance().clearCaches();
        super.onDestroy();
    }

    /**
     * The map is hidden as soon as the screen pauses and is shown again by the delayed timer
     * started in onResume.
     */
    @Override
    protected void onPause() {
        hideMap();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPolling();
    }

    /**
     * The two screen states that handleBack switches between.
     */
    private enum ViewMode {
        LIST, DETAIL
    }
}
