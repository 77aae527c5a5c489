/*
 * Drives the screen for the order in progress from the stream of order updates that OrderProvider
 * emits, subscribed in onResume and dropped in onPause. Each update picks the status view's state,
 * the map's screen type and what fills the bottom and main containers. The chat, the acceleration
 * list, the cancel reasons and the order editors open one at a time in an overlay container that
 * the back button closes first. Editors write into one editable order held by OrderProvider, which
 * sendOrderChanges then sends. Every request runs on the io scheduler, delivers on the main thread
 * and goes into one CompositeDisposable that onDestroy clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cancel_reasons.models.OrderCancelReason;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.ui.callbacks.BaseActivity;
import ru.zenrenix.taxophone.util.CallUtils;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.base.BaseCrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.map.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderCancelReasonsListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderDetailView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipeStackView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectedCrewInfoView;
import ru.zenrenix.taxophone.view.view.types.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.types.ContainerState;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;
import ru.zenrenix.taxophone.view.view.types.OrderInnerState;
import ru.zenrenix.taxophone.view.view.types.ScreenType;

/**
 * Follows the current order: its status, the crew on the map, the chat with the driver and the
 * order details. While the order waits for a crew, the user can pick one from the crew sheet or
 * start an automatic search. A finished order moves on to FinishOrderActivity.
 */
public class SelectCrewActivity extends BaseActivity implements OrderStatusView.OrderStatusListener,
        OrderDetailView.OrderDetailListener,
        ChatView.ChatViewListener,
        SelectCrewButtonsView.SelectCrewListener,
        SelectCrewSwipeStackView.Listener,
        OrderCancelReasonsListView.Listener,
        OrderAccelerationListView.AccelerationListener,
        MapViewBase.MapListener,
        MapViewTouchableLayer.TouchableLayerListener,
        MenuTrackListView.Listener,
        BaseCrewGroupDetailInfoPagerView.DetailInfoListener,
        MenuSelectRequirementsListView.Listener,
        MenuSelectPreOrderView.OrderChangeListener,
        MenuCommentView.CommentListener,
        SuggestedAddressesView.AddressSelectionListener {

    /**
     * Set by startForOrder: the chat opens as soon as the screen is created.
     */
    private static final String EXTRA_OPEN_CHAT = "open_chat";

    /**
     * Holds every request this screen starts, including the order stream, so that onDestroy can
     * stop them all with one clear().
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Kept apart from the composite so that onPause can stop only the order stream and
     * subscribeToOrder can tell whether it still runs.
     */
    private Disposable orderDisposable;

    /**
     * Null when MapViewFactory returns no map, so every use is guarded.
     */
    private MapViewBase mapView;
    private MapViewTouchableLayer touchableLayer;
    /**
     * Holds at most one overlay view at a time; while it has a child, back closes it instead of
     * leaving the screen.
     */
    private ViewGroup overlayContainer;

    private OrderStatusView statusView;
    private OrderDetailView detailView;
    private SelectCrewButtonsView buttonsView;
    private SelectCrewSwipeStackView crewStackView;
    private SelectedCrewInfoView selectedCrewView;
    private OrderCancelReasonsListView cancelReasonsView;
    private OrderAccelerationListView accelerationView;
    private ChatView chatView;
    private MenuCommentView commentView;

    /**
     * State of the last order update; a change of state animates the status view.
     */
    private String lastState;
    /**
     * What the map shows for the order's state; the map returns to it when the chat closes.
     */
    private ScreenType orderScreenType = ScreenType.RIPPLE_ANIMATION;
    /**
     * Makes sure the cancelled-order dialog opens once, although every later update of the aborted
     * order would ask for it again.
     */
    private boolean cancelledDialogShown;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectCrewActivity.class));
    }

    /**
     * Used for chat pushes. The order id is already set in OrderProvider.
     */
    public static void startForOrder(Context context) {
        // The intent carries only the flag; the order itself is whatever OrderProvider already
        // holds.
        Intent intent = new Intent(context, SelectCrewActivity.class);
        intent.putExtra(EXTRA_OPEN_CHAT, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initLayout, as the other BaseActivity calls here follow it.
        setMode(MenuActivity.ScreenMode.SELECT_CREW_ACTIVITY);
        initLayout(R.layout.activity_select_crew);

        touchableLayer = findViewById(R.id.map_touchable_layer);
        overlayContainer = findViewById(R.id.select_crew_activity_overlay_container);

        // The map goes first: createViews does not touch it, but showOrderScreen needs it once
        // updates arrive.
        setupMap();
        createViews();

        // The status view sits in its container from the start; the bottom and main containers
        // fill only once the first order update arrives.
        addViewToContainer(R.id.select_crew_activity_state_container, statusView);

        // Runs before onResume subscribes, so the chat opens on the order OrderProvider already
        // has.
        if (getIntent().getBooleanExtra(EXTRA_OPEN_CHAT, false)) {
            openChat();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every time the screen comes back, redirectToInitial runs before connectivity listening
        // and the order subscription start.
        redirectToInitial();
        startConnectivityListening();

        if (mapView != null) {
            mapView.resumeUpdates();
        }

        // Resubscribes after onPause disposed the stream; if it is still running, the call does
        // nothing.
        subscribeToOrder();
    }

    @Override
    protected void onPause() {
        // The order is not polled while the screen is hidden.
        if (orderDisposable != null) {
            // Disposing leaves the disposable in the composite; subscribeToOrder sees isDisposed
            // and starts a new one on the next resume.
            orderDisposable.dispose();
        }

        if (mapView != null) {
            mapView.pauseMap();
        }

        stopConnectivityListening();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // clear() disposes the order stream and every pending request, so no callback reaches
        // views of a destroyed screen.
        disposables.clear();
        // chatView is created in onCreate, so it is never null here.
        chatView.clearSubscriptions();

        if (mapView != null) {
            mapView.destroy();
            mapView = null;
        }

        super.onDestroy();
    }

    /**
     * An open chat, acceleration list or editor closes first.
     */
    @Override
    public void onBackPressed() {
        // Any overlay, whether the chat, cancel reasons, acceleration or an editor, closes before
        // the screen is left.
        if (overlayContainer.getChildCount() > 0) {
            closeOverlay();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onReloadOrders() {
        // Back online: the chat is enabled again and the order stream restarts if a connection
        // error disposed it; a running stream is kept.
        chatView.setInternetAvailable(true);
        subscribeToOrder();
    }

    @Override
    protected void onDisconnected() {
        // Only the chat reacts to losing the connection; the order stream keeps its subscription.
        chatView.setInternetAvailable(false);
    }

    private void setupMap() {
        // The factory can return null, in which case the screen runs without a map and only the
        // touchable layer is set up.
        mapView = new MapViewFactory().create(this, this);
        if (mapView != null) {
            addViewToContainer(R.id.map_container, mapView);
            // Ripple is the starting look; showOrderScreen changes it once the order's state is
            // known.
            mapView.setScreenType(ScreenType.RIPPLE_ANIMATION);
        }

        // The layer above the map forwards touches through onMapTouchEvent, so the map still moves
        // while the layer catches them.
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);
    }

    private void createViews() {
        statusView = new OrderStatusView(this);
        statusView.setListener(this);

        detailView = new OrderDetailView(this, null);
        detailView.setListener(this);

        buttonsView = new SelectCrewButtonsView(this);
        buttonsView.setListener(this);

        crewStackView = new SelectCrewSwipeStackView(this);
        crewStackView.setListener(this);

        selectedCrewView = new SelectedCrewInfoView(this);

        cancelReasonsView = new OrderCancelReasonsListView(this);
        cancelReasonsView.setListener(this);

        accelerationView = new OrderAccelerationListView(this);
        accelerationView.setAccelerationCompletedListener(this);

        chatView = new ChatView(this);
        // STATE mode is the chat as shown for a running order.
        chatView.setWorkMode(ChatView.ChatDisplayMode.STATE);
        chatView.setListener(this);

        commentView = new MenuCommentView(this);
        commentView.setListener(this);
    }

    /**
     * A subscription that is still running is kept.
     */
    private void subscribeToOrder() {
        // Stops onResume, onReloadOrders and requestCrew from stacking a second stream on a live
        // one.
        if (orderDisposable != null && !orderDisposable.isDisposed()) {
            return;
        }

        // retry() resubscribes after every error without limit, so a failing observeOrders
        // restarts instead of ending the stream.
        orderDisposable = OrderProvider.getInstance().observeOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry()
                .subscribe(this::onOrderUpdated, Logger.getInstance()::logException);
        // Added to the composite too, so onDestroy disposes it even if onPause never ran.
        disposables.add(orderDisposable);
    }

    /**
     * Shows the order's state. An order that reached payment leaves for FinishOrderActivity.
     */
    private void onOrderUpdated(Order order) {
        final String state = order.getState();
        // lastState starts as null, so the first non-null state animates; a repeat of the same
        // state, e.g. "crew_assigned" twice, does not.
        final boolean animate = !TextUtils.equals(state, lastState);
        lastState = state;

        // The chat is updated before the finish and abort checks, so it sees every order,
        // including the last one.
        chatView.setCreatedOrder(order);
        chatView.setCrewInfo(order.getDriver());

        // Payment ends this screen: FinishOrderActivity takes over and nothing below runs.
        if (order.isPostCalculation()) {
            FinishOrderActivity.launch(this);
            finish();
            return;
        }

        if (order.isAborted()) {
            // The dialog's dismissal (onWarningDismissed) leaves the screen.
            if (!cancelledDialogShown) {
                // Set before the dialog opens, so further aborted updates return at once without
                // opening it again.
                cancelledDialogShown = true;
                statusView.showOrderCancelledDialog();
            }
            return;
        }

        // Reached only for an order that is neither in payment nor aborted.
        showOrderState(state, animate);
        showBottomViews(order);
    }

    private void showOrderState(String state, boolean animate) {
        // A null state leaves the status view and the map as they were.
        if (state == null) {
            return;
        }

        // The states that move the map go through showOrderScreen, so closing an overlay returns
        // to them; e.g. "client_inside" stores ORDERED_CREW_AND_ARRIVAL_ADDRESS.
        switch (state) {
            case "new":
                statusView.showAcceptedState(animate);
                showOrderScreen(ScreenType.RIPPLE_ANIMATION);
                break;
            case "in_queue":
                statusView.showInQueue();
                showOrderScreen(ScreenType.RIPPLE_ANIMATION);
                break;
            // Neither this nor "driver_refused" touches the map, so it keeps the screen type of
            // the state before.
            case "waiting_confirm":
                statusView.showCheckingAvailability(animate);
                break;
            case "driver_refused":
                statusView.showCrewUnavailable(animate);
                break;
            case "crew_assigned":
                statusView.showOnTheWay(animate);
                showOrderScreen(ScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                break;
            case "crew_at_place":
                statusView.showCrewArrived(animate);
                showOrderScreen(ScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                break;
            case "client_inside":
                statusView.showElapsedTime(animate);
                showOrderScreen(ScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                break;
            // Unknown states change nothing on the status view or the map.
            default:
                break;
        }
    }

    /**
     * While the order waits for a crew and the crew list is enabled, the crew sheet and its
     * buttons are shown; otherwise the order details.
     */
    private void showBottomViews(Order order) {
        // All four must hold: e.g. a "new" order with no driver and the crew list enabled still
        // shows the details once buttonsView.markOrderSent has run.
        final boolean selectingCrew = "new".equals(order.getState())
                && order.getDriver() == null
                && CrewProvider.getInstance().isCrewListEnabled()
                && !buttonsView.isOrderSent();

        if (selectingCrew) {
            // Checking the parent keeps crews from loading again on every update while the sheet
            // is already shown.
            if (buttonsView.getParent() == null) {
                replaceViewInContainer(R.id.select_crew_activity_bottom_container, buttonsView);
                replaceViewInContainer(R.id.select_crew_activity_main_container, crewStackView);
                loadCrews();
            }
        } else if (detailView.getParent() == null) {
            // The details go in once; clearing the main container removes the crew stack or a
            // selected crew left from picking.
            replaceViewInContainer(R.id.select_crew_activity_bottom_container, detailView);
            ((ViewGroup) findViewById(R.id.select_crew_activity_main_container)).removeAllViews();
        }

        // Refreshed on every update while shown, not only when first added.
        if (detailView.getParent() != null) {
            // after the layout pass: the route rows draw only once laid out
            detailView.post(detailView::refresh);
        }

        // Once a driver is assigned, its info takes the main container on each update, with the
        // crew data of the latest order.
        final Crew driver = order.getDriver();
        if (driver != null) {
            selectedCrewView.setCrew(driver);
            // the assigned crew shows above the details while the order runs
            if (selectedCrewView.getParent() == null) {
                replaceViewInContainer(R.id.select_crew_activity_main_container, selectedCrewView);
            }
        }
    }

    private void loadCrews() {
        disposables.add(CrewProvider.getInstance().loadCrews()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewsLoaded, Logger.getInstance()::logException));
    }

    private void onCrewsLoaded(List<Crew> crews) {
        // The loaded list only tells whether any crews exist; the stack shows getNearestCrews from
        // the provider.
        crewStackView.setItems(CrewProvider.getInstance().getNearestCrews());
        // Starts collapsed; an empty result tells the buttons there are no crews to choose.
        buttonsView.updateCrewState(!crews.isEmpty(), ContainerState.FULLY_COLLAPSED);
    }

    private void setScreenType(ScreenType screenType) {
        if (mapView != null) {
            mapView.setScreenType(screenType);
        }
    }

    private void showOrderScreen(ScreenType screenType) {
        // Remembered so that closeOverlay can restore it after the chat switched the map through
        // onScreenRequested.
        orderScreenType = screenType;
        setScreenType(screenType);
    }

    private void showOverlay(View view) {
        // Showing a new overlay puts it in the container that closeOverlay empties again.
        replaceViewInContainer(overlayContainer.getId(), view);
        overlayContainer.setVisibility(View.VISIBLE);
    }

    private void closeOverlay() {
        overlayContainer.removeAllViews();
        overlayContainer.setVisibility(View.GONE);
        // Restores the map the order's state chose, undoing any change the chat requested.
        setScreenType(orderScreenType);
    }

    private void openChat() {
        // the order the status shows, also before this screen's own first update of it
        chatView.setCreatedOrder(OrderProvider.getInstance().getCurrentOrder());
        // The display state and onConfirmed are set before the chat is added to the overlay.
        chatView.setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
        chatView.onConfirmed();
        showOverlay(chatView);
        // The chat can send the client's location to the driver.
        requestLocationWithTimeout(chatView::onLocationUpdated, false);
    }

    /**
     * Back to the main screen, with the cancelled order's state dropped.
     */
    private void leaveToMain() {
        // Dropped before MainActivity opens, so the cancelled order is not shown there again.
        OrderProvider.getInstance().resetOrderState();
        MainActivity.launch(this);
        finish();
    }

    private void cancelOrder(OrderInnerState innerState) {
        disposables.add(OrderProvider.getInstance().deleteCurrentOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onOrderCancelled(innerState), Logger.getInstance()::logException));
    }

    private void onOrderCancelled(OrderInnerState innerState) {
        // Only an auto search cancel gets its own message; every other state shows the plain
        // cancel, just before the screen closes.
        if (innerState == OrderInnerState.AUTO_SEARCH_CANCELED) {
            statusView.showAutoSearchCanceled();
        } else {
            statusView.showOrderCanceled();
        }
        leaveToMain();
    }

    /**
     * Sends the edited order, then shows the details with the change.
     */
    private void sendOrderChanges() {
        // The editor closes at once, before the server answers; a failure is only logged and the
        // details stay as they were.
        closeOverlay();
        // Sends the editable order that the editors changed through getEditedOrder.
        disposables.add(OrderProvider.getInstance().updateOrderRequirements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updated -> detailView.refresh(), Logger.getInstance()::logException));
    }

    private EditableOrder getEditedOrder() {
        final OrderProvider orderProvider = OrderProvider.getInstance();
        // Created on first use, so every editor opened on this screen works on the same editable
        // order until it is sent.
        if (orderProvider.getEditableOrder() == null) {
            orderProvider.createEditableOrder();
        }
        return orderProvider.getEditableOrder();
    }

    private void requestCrew() {
        // Marked before the request, so an order update arriving meanwhile already shows the
        // details rather than the crew sheet.
        buttonsView.markOrderSent();
        disposables.add(OrderProvider.getInstance().requestCrew()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(assigned -> subscribeToOrder(), Logger.getInstance()::logException));
    }

    private String getCrewPhone() {
        final Crew crew = OrderProvider.getInstance().getAssignedCrew();
        // No assigned crew gives null, which callDirectly treats like an empty phone.
        return crew != null ? crew.getDriverPhone() : null;
    }

    // region OrderStatusView.OrderStatusListener

    @Override
    public void onOnTheWayShown() {
        // Also stored in orderScreenType, so the chat closing keeps this map view.
        showOrderScreen(ScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
    }

    @Override
    public void onAccelerationClicked() {
        // The list is made visible and reloaded each time it opens, then shown as the overlay.
        accelerationView.setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
        accelerationView.reload();
        accelerationView.refreshState();
        showOverlay(accelerationView);
    }

    /**
     * With state confirmation enabled the cancel comes straight here, without the dialog.
     */
    @Override
    public void onInnerStateChanged(OrderInnerState state) {
        requestCancel(state);
    }

    @Override
    public void onInnerStateConfirmed(OrderInnerState innerState) {
        requestCancel(innerState);
    }

    /**
     * An order that is already under way is cancelled with a reason the client picks; without
     * reasons it is cancelled at once.
     */
    private void requestCancel(OrderInnerState innerState) {
        // Only ORDER_CANCELED asks for a reason; e.g. AUTO_SEARCH_CANCELED deletes the order at
        // once.
        if (innerState != OrderInnerState.ORDER_CANCELED) {
            cancelOrder(innerState);
            return;
        }

        // A failure to load reasons is logged and the order is still cancelled, so the client is
        // never stuck without a way out.
        disposables.add(OrderProvider.getInstance().loadCancelReasons()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCancelReasons, throwable -> {
                    Logger.getInstance().logException(throwable);
                    cancelOrder(innerState);
                }));
    }

    private void showCancelReasons(List<OrderCancelReason> reasons) {
        // An empty list cancels straight away, as there is nothing to choose.
        if (reasons.isEmpty()) {
            cancelOrder(OrderInnerState.ORDER_CANCELED);
            return;
        }

        cancelReasonsView.setReasons(reasons);
        cancelReasonsView.setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
        showOverlay(cancelReasonsView);
    }

    /**
     * The reason goes with the cancel request of the current order.
     */
    @Override
    public void onReasonSelected(OrderCancelReason reason) {
        final Order order = OrderProvider.getInstance().getCurrentOrder();
        if (order != null) {
            order.setTariff(reason);
        }

        // The list is hidden and the overlay closed before the delete request starts.
        cancelReasonsView.setDisplayState(OrderAccelerationListView.DisplayState.HIDDEN);
        closeOverlay();
        cancelOrder(OrderInnerState.ORDER_CANCELED);
    }

    /**
     * An accepted order asks the server to connect the call; without it, or when that fails, the
     * driver or else the company is dialled directly.
     */
    @Override
    public void onDriverCallClicked() {
        if (OrderProvider.getInstance().isOrderAccepted()) {
            // Disabled while the server connects the call, so repeated taps send one request;
            // success and error both enable it again.
            statusView.disableCrewCall();
            disposables.add(OrderProvider.getInstance().connectCurrentOrderWithDriver()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(statusView::enableCrewCall, this::onCallError));
        } else {
            callDirectly();
        }
    }

    private void onCallError(Throwable throwable) {
        statusView.enableCrewCall();
        Logger.getInstance().logException(throwable);
        callDirectly();
    }

    private void callDirectly() {
        // Both numbers are read first; the crew's number wins and the company's is the fallback.
        final String crewPhone = getCrewPhone();
        final String companyPhone = TaxiCompanyProvider.getInstance().getPhoneNumber();

        // With neither number, e.g. no assigned crew and an empty company phone, no call is made.
        if (!TextUtils.isEmpty(crewPhone)) {
            CallUtils.makeCall(this, crewPhone);
        } else if (!TextUtils.isEmpty(companyPhone)) {
            CallUtils.makeCall(this, companyPhone);
        }
    }

    @Override
    public void onChatClicked() {
        openChat();
    }

    /**
     * The driver is told that the client is coming out; the button goes once that is sent.
     */
    @Override
    public void onClientComingClicked() {
        // Marked at once; clearClientComing runs only when the request succeeds, and a failure is
        // only logged.
        statusView.markClientComing();
        disposables.add(OrderProvider.getInstance().applyPromoCodeToCurrentOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(statusView::clearClientComing, Logger.getInstance()::logException));
    }

    /**
     * The cancelled-order warning was closed.
     */
    @Override
    public void onWarningDismissed(boolean testCall) {
        leaveToMain();
    }

    // endregion

    // region SelectCrewButtonsView.SelectCrewListener, SelectCrewSwipeStackView.Listener

    @Override
    public void performAction(OrderStatusView.SuccessCallback onPerformed, OrderStatusView.ErrorCallback onFailed) {
        // Deletes the order and reports back through the callbacks the sheet passed in, so the
        // sheet keeps its own success and error handling.
        disposables.add(OrderProvider.getInstance().deleteCurrentOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onPerformed::doOnSuccess, onFailed::doOnError));
    }

    @Override
    public void onConfirmRequested() {
        // Confirming the picked crew and the automatic search both go through requestCrew.
        requestCrew();
    }

    /**
     * Called after the order was cancelled from the crew sheet.
     */
    @Override
    public void onRefreshRequested() {
        // Leaves with the order state reset, as after any other cancel.
        leaveToMain();
    }

    @Override
    public void onAutoSearchRequested() {
        requestCrew();
    }

    @Override
    public void onCrewSelected(Crew crew) {
        // Stored in OrderProvider, which requestCrew then sends with the order.
        OrderProvider.getInstance().setSelectedCrew(crew);
        selectedCrewView.setCrew(crew);
        replaceViewInContainer(R.id.select_crew_activity_main_container, selectedCrewView);
        // The confirm button appears only after a crew is picked.
        buttonsView.setConfirmVisible(true);
    }

    // endregion

    // region OrderAccelerationListView.AccelerationListener

    @Override
    public void onAccelerateRequested() {
        // The progress mark clears right after the send starts, not when it finishes.
        sendOrderChanges();
        accelerationView.clearAccelerationInProgress();
    }

    /**
     * A changed acceleration is priced before it is sent.
     */
    @Override
    public void onAccelerationStarted() {
        // A failed estimate goes to the acceleration view as an error; nothing is sent.
        disposables.add(OrderProvider.getInstance().loadPreliminaryInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> accelerationView.updatePreliminaryCost(), accelerationView::showError));
    }

    // endregion

    // region ChatView.ChatViewListener

    @Override
    public void onScreenRequested(ScreenType screenType) {
        // Only the map changes; orderScreenType is kept so closing the chat returns to the order's
        // view.
        setScreenType(screenType);
    }

    @Override
    public void onCloseRequested() {
        // The chat closes like any other overlay, restoring the order's map view.
        closeOverlay();
    }

    @Override
    public void onHistoryPageNeeded() {
        // the chat loads the next page itself
    }

    @Override
    public void onViewAttached() {
        // The provider is told while the chat is on screen and again when it leaves.
        OrderProvider.getInstance().setChatVisible(true);
    }

    @Override
    public void onViewDetached() {
        OrderProvider.getInstance().setChatVisible(false);
    }

    @Override
    public void onMessagesLoaded() {
        // nothing to do on this screen
    }

    // endregion

    // region OrderDetailView.OrderDetailListener and the editors it opens

    @Override
    public void onTrackClick() {
        // A new track list is built each time, working on the shared editable order.
        MenuTrackListView trackView = new MenuTrackListView(this);
        trackView.setDisplayType(MenuTrackListView.WorkMode.CREATED_ORDER);
        trackView.setUpdatedOrder(getEditedOrder());
        trackView.setListener(this);
        trackView.reloadAddresses();
        showOverlay(trackView);
    }

    /**
     * The pager opens on the order's tariff; its button applies the tariff of the page shown.
     */
    @Override
    public void onTariffClick() {
        CrewGroupDetailInfoPagerView tariffView = new CrewGroupDetailInfoPagerView(this);
        tariffView.setWorkMode(CrewGroupDetailInfoPagerView.WorkMode.ORDER_EDIT);
        tariffView.setUpdatedOrder(getEditedOrder());
        // The pager opens on the crew type of the edited order, not of the page last viewed.
        tariffView.setSelectedCrewType(getEditedOrder().getCrewType());
        tariffView.setListener(this);
        tariffView.refresh();

        FooterButtonView applyButton = new FooterButtonView(this);
        applyButton.setText(R.string.fragment_referral_code_checked_button);
        // The page shown is written into the edited order before it is sent.
        applyButton.setClickListener(view -> {
            tariffView.applyCurrentCrewType();
            sendOrderChanges();
        });

        // Pager above, button below, in one vertical layout that fills the overlay as a single
        // view.
        LinearLayout tariffEditor = new LinearLayout(this);
        tariffEditor.setOrientation(LinearLayout.VERTICAL);
        tariffEditor.addView(tariffView);
        tariffEditor.addView(applyButton);
        showOverlay(tariffEditor);
    }

    @Override
    public void onRequirementsClick() {
        // Like the other editors, it is built anew each time on the shared editable order.
        MenuSelectRequirementsListView requirementsView = new MenuSelectRequirementsListView(this);
        requirementsView.setWorkMode(MenuSelectRequirementsListView.WorkMode.CREATED_ORDER);
        requirementsView.setUpdatedOrder(getEditedOrder());
        requirementsView.setListener(this);
        requirementsView.reloadData();
        showOverlay(requirementsView);
    }

    @Override
    public void onPreOrderClick() {
        MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(this);
        preOrderView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        preOrderView.setUpdatedOrder(getEditedOrder());
        preOrderView.setListener(this);
        showOverlay(preOrderView);
    }

    @Override
    public void onCommentClick() {
        // The comment view is the one made in createViews, so it is reused across openings.
        commentView.setUpdatedOrder(getEditedOrder());
        showOverlay(commentView);
    }

    /**
     * The phone to dial of a created order has no editor on this screen.
     */
    @Override
    public void onPhoneClick() {
        // nothing to open
    }

    @Override
    public void onAddressesUpdated() {
        sendOrderChanges();
    }

    @Override
    public void onBackRequested() {
        closeOverlay();
    }

    @Override
    public void onSelectionChanged() {
        // the track list keeps its own selection
    }

    /**
     * A new stop goes after the last one.
     */
    @Override
    public void onAddAddressRequested() {
        // With three addresses the selected index becomes 3, the count itself, which the address
        // search then fills.
        getEditedOrder().setSelectedAddressIndex(getEditedOrder().getAddressCount());
        onAddressSelected();
    }

    /**
     * The stop the track list marked in the edited order is searched for anew.
     */
    @Override
    public void onAddressSelected() {
        // Opens on recent addresses for the stop the edited order has selected.
        SuggestedAddressesView addressesView = new SuggestedAddressesView(this);
        addressesView.setWorkMode(SuggestedAddressesView.WorkMode.ORDER_EDIT);
        addressesView.setUpdatedOrder(getEditedOrder());
        // Searches as an arrival address, whichever stop is selected.
        addressesView.setSelectionType(AddressSelectionType.ARRIVAL);
        addressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        addressesView.setEditable(true);
        addressesView.setListener(this);
        showOverlay(addressesView);
        // Refreshed only after being added to the overlay.
        addressesView.refresh();
    }

    @Override
    public void onAddressInputChanged(AddressSelectionType selectionType, String query) {
        // the address list searches by itself
    }

    @Override
    public void onAddressInputFocusChanged(AddressSelectionType selectionType, boolean isFocused) {
        // nothing to do on this screen
    }

    /**
     * The picked address is in the edited order by now.
     */
    @Override
    public void onSuggestedClicked() {
        // The change is sent and the overlay closed in one step.
        sendOrderChanges();
    }

    @Override
    public void onDetailSelected(DisplayingType displayingType) {
        sendOrderChanges();
    }

    @Override
    public void onDetailCleared() {
        closeOverlay();
    }

    @Override
    public void onRequirementUpdated() {
        sendOrderChanges();
    }

    @Override
    public void onAddRequested() {
        // the requirements list edits its own rows
    }

    @Override
    public void onRemoveRequested() {
        // the requirements list edits its own rows
    }

    @Override
    public void onOrderChanged() {
        sendOrderChanges();
    }

    @Override
    public void onCommentCancelled() {
        closeOverlay();
    }

    @Override
    public void onCommentCleared() {
        commentView.clearComment();
    }

    @Override
    public void onFullOrderCommentConfirmed() {
        // The typed comment goes into the edited order first, so it is part of what is sent.
        getEditedOrder().setComment(commentView.getOrderComment());
        sendOrderChanges();
    }

    // endregion

    // region MapViewTouchableLayer.TouchableLayerListener

    /**
     * Every touch goes on to the map. A press marks the map as moved by the user.
     */
    @Override
    public void onMapTouchEvent(MotionEvent event) {
        // The map container gets the same event, so the map still pans and zooms under the layer.
        ViewGroup mapContainer = findViewById(R.id.map_container);
        mapContainer.dispatchTouchEvent(event);

        // Only a press counts as user interaction; moves and lifts are just passed on, and nothing
        // is marked without a map.
        if (mapView != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            mapView.setUserInteracted(true);
        }
    }

    // endregion
}
