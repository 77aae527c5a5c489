/*
 * Shows the live status of a special-transport order bundle on a map, with a bottom panel, a
 * crew/order panel and a bundle info panel. onCreate binds views, sets up the map and buttons, and
 * starts loadBundles; each bundle-items emission goes to onBundlesLoaded, which attaches or resets
 * the panels and then calls refreshBundleState to pick the selected order, button text and
 * finished/cancelled dialogs. Nearly all state is read from and written to the
 * SpecialTransportRepository singleton, including the selected order. Cancelling or closing a
 * bundle ends in resetSpecialTransport and then subscribeToExit, which opens the main screen. Push
 * data arriving through onNewIntent can switch bundles and select an order once the reloaded
 * stream emits.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.MaybeSource;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.location.LocationCache;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;
import ru.zenrenix.taxophone.provider.road_events.RoadEventProvider;
import ru.zenrenix.taxophone.provider.road_events.models.RoadEvent;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportOrder;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.util.CallUtils;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.animation.AnimationTask;
import ru.zenrenix.taxophone.animation.ViewAnimationUtils;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3;
import ru.zenrenix.taxophone.view.dialog.RoadEventCreationDialog;
import ru.zenrenix.taxophone.view.dialog.RoadEventViewDialog;
import ru.zenrenix.taxophone.view.dialog.SpecialTransportCanceledDialog;
import ru.zenrenix.taxophone.view.dialog.SpecialTransportCloseInfoDialog;
import ru.zenrenix.taxophone.view.dialog.SpecialTransportCloseWarningDialog;
import ru.zenrenix.taxophone.view.dialog.SpecialTransportFinishedDialog;
import ru.zenrenix.taxophone.view.dialog.TransportNotAvailableDialog;
import ru.zenrenix.taxophone.view.view.map.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;
import ru.zenrenix.taxophone.view.view.models.RoadEventInfo;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportAttrsListView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;
import ru.zenrenix.taxophone.ui.callbacks.BaseActivity;

public class SpecialTransportBundleStatusActivity
        extends BaseActivity
        implements RoadEventCreationDialog.Listener,
        TransportNotAvailableDialog.Listener,
        SpecialTransportFinishedDialog.SpecialTransportFinishedListener,
        SpecialTransportCloseWarningDialog.SpecialTransportCloseWarningListener,
        MapViewBase.MapListener,
        MapViewTouchableLayer.TouchableLayerListener,
        MenuSpecTransportAttrsListView.Callbacks,
        SpecialTransportBottomView.CancelListener,
        SpecialTransportBundleInfoView.ExpandListener,
        SpecialTransportCrewInfoView.CrewInfoListener {

    /**
     * Holds the call, timer and bundle subscriptions so onDestroy can clear them together; the
     * road-event subscription is kept apart in mCrewsDisposable.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Subscription of the bundle-map load that leads to the main screen; exitToMain and
     * disposeExitSubscription dispose it.
     */
    private Disposable mMapDisposable;
    private ViewGroup mMainContainer;
    private ViewGroup mBottomContainer;
    private ViewGroup mStateContainer;
    private ImageView mBackToStateButton;
    private TextView mOrdersCountView;
    private View mOrdersButton;
    private ConstraintLayout mCallButtonLayout;
    private MapViewBase mMapView;
    private MapViewTouchableLayer mTouchableLayer;
    private View mTransparentBackground;
    /**
     * Despite its name, holds the road-event subscription; null means not subscribed, and
     * subscribeToRoadEvents only subscribes while it is null.
     */
    private Disposable mCrewsDisposable;
    private Disposable mBundlesDisposable;
    private SpecialTransportBundleInfoView mBundleInfoView;
    private SpecialTransportBottomView mBottomView;
    private SpecialTransportCrewInfoView mCrewInfoView;
    private MenuSpecTransportAttrsListView mAttrsListView;
    /**
     * Five-second timer started on a map touch-up; it is disposed on the next touch-down so the
     * map stays marked as user-interacted.
     */
    private Disposable mUserIdleDisposable;

    /**
     * Order id taken from push data and consumed by selectFirstOrder; zero means no order is
     * pending.
     */
    private long mPendingOrderId;

    /**
     * STATE while the bottom container shows the bottom view, ATTRS while the attribute list is
     * shown or animating; map touches are ignored outside STATE.
     */
    private ScreenState mScreenState = ScreenState.STATE;

    /**
     * These flags make each of the two dialogs appear at most once per activity instance;
     * onDestroy resets them.
     */
    private boolean mCanceledDialogShown;
    private boolean mFinishedDialogShown;

    /**
     * Set when push data switches to another bundle so the next bundle emission reselects an order
     * via selectFirstOrder instead of only attaching views.
     */
    private boolean mForceReload;

    /**
     * The top margin puts the button's centre halfway down the part of the screen above an 80 %
     * tall expanded area. Example: a 2000 px screen gives 1600 px expanded, (2000 - 1600) / 2 =
     * 200, and a 100 px button gives a margin of 200 - 50 = 150.
     */
    private void setupBackButton() {
        int totalHeight = ScreenUtils.getScreenHeight();
        int expandedHeight = (int) (totalHeight * 0.8);
        int backButtonHeight = ViewAnimationUtils.getViewHeight(mBackToStateButton);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mBackToStateButton.getLayoutParams();
        if (params != null) {
            params.topMargin = (totalHeight - expandedHeight) / 2 - backButtonHeight / 2;
            mBackToStateButton.setLayoutParams(params);
            mBackToStateButton.requestLayout();
        }

        mBackToStateButton.setOnClickListener(this::onBackClick);
    }

    /**
     * The values 0 and 8 are View.VISIBLE and View.GONE; the call button is hidden only when
     * neither the company nor the selected order's crew has a phone number.
     */
    private void setupCallButton() {
        int layoutVisibility = 0;
        Drawable mCall = DrawableUtils.getTintedDrawable(R.drawable.icon_phone, R.color.map_buttons_color);
        ImageView callButtonImage = findViewById(R.id.call_button_image);
        callButtonImage.setImageDrawable(mCall);

        if (!hasCompanyPhone() && !hasCrewPhone()) {
            layoutVisibility = 8;
        }
        mCallButtonLayout.setVisibility(layoutVisibility);
    }

    private void setupCallClick() {
        findViewById(R.id.call_button_clickable).setOnClickListener(this::onCallClick);
    }

    /**
     * Asks the server to arrange a call instead of dialling. Success shows a toast; failure goes
     * to onCallError, which falls back to a direct phone call.
     */
    private void requestCall() {
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        Disposable callDisposable = repository
                .sendCallRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCallSentToast, this::onCallError);
        mDisposables.add(callDisposable);
    }

    /**
     * Re-enables the call button ten seconds after onCallClick disabled it, so repeated requests
     * are spaced out.
     */
    private void startCallTimeout() {
        Disposable timeoutDisposable = Completable
                .timer(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::enableCallButton);
        mDisposables.add(timeoutDisposable);
    }

    private void enableCallButton() {
        mCallButtonLayout.setEnabled(true);
    }

    /**
     * The bundles stream is flat-mapped into the repository's bundle-items stream, and each
     * bundles emission adds another inner subscription. retry sits before doOnNext, so upstream
     * errors resubscribe without limit, while errors after it end the chain in logException. Every
     * items list reaches onBundlesLoaded on the main thread; only while the repository has no
     * bundle info does the chain go on to load the special-transport time zone and hand it to
     * onTimeZoneChanged.
     */
    private void loadBundles() {
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();

        mBundlesDisposable = repository
                .observeBundles()
                .toFlowable()
                .subscribeOn(Schedulers.io())
                .flatMap((List<TransportOrder> orders) -> loadBundleOrders(repository, orders))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry()
                .doOnNext(this::onBundlesLoaded)
                .filter(orders -> hasNoBundleInfo(repository, orders))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMapSingle(SpecialTransportBundleStatusActivity::loadTimeZoneSingle)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onTimeZoneChanged,
                        Logger.getInstance()::logException);
        mDisposables.add(mBundlesDisposable);
    }

    /**
     * On expiry markUserIdle clears the map's user-interacted flag; onMapTouchEvent restarts the
     * timer on each touch-up.
     */
    private void startIdleTimer() {
        mUserIdleDisposable = Completable
                .timer(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::markUserIdle);
        mDisposables.add(mUserIdleDisposable);
    }

    /**
     * Subscribes only when the user is authorized and road events are enabled, and only once until
     * disposeCrewSubscription clears the field; results refresh the map via onRoadEventsLoaded.
     */
    private void subscribeToRoadEvents() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return;
        }
        RoadEventProvider provider = RoadEventProvider.getInstance();

        if (!provider.isRoadEventsEnabled()) {
            return;
        }
        if (mCrewsDisposable == null) {
            mCrewsDisposable = provider
                    .loadRoadEvents()
                    .toFlowable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(provider.getScheduler())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onRoadEventsLoaded,
                            Logger.getInstance()::logException);
        }
    }

    /**
     * Loads the bundle map; success calls exitToMain, which opens the main screen and finishes
     * this one, while an error only disposes the subscription, so the user stays here until
     * onRetryRequested calls this again.
     */
    private void subscribeToExit() {
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        mMapDisposable = repository
                .loadBundleMap()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::exitToMain, this::disposeExitSubscription);
    }

    /**
     * Nulling the field lets a later subscribeToRoadEvents subscribe again; onPause and
     * onCrewInfoReset rely on this.
     */
    private void disposeCrewSubscription() {
        if (mCrewsDisposable != null) {
            mCrewsDisposable.dispose();
            mCrewsDisposable = null;
        }
    }

    /**
     * Brings the panels in line with the repository. When no order is selected, the first item of
     * the current bundle is selected and stored back in the repository.
     */
    private void refreshBundleState() {
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        TransportOrder currentOrder = repository.getSelectedItem();

        if (currentOrder == null) {
            OrderBundle bundle = repository.getOrderBundle();
            List<TransportOrder> items = repository.getBundleItems().get(bundle);
            if (items != null && !items.isEmpty()) {
                currentOrder = items.get(0);
                repository.setSelectedItem(currentOrder);
            }
        }

        mBundleInfoView.setCurrentBundle(repository.getOrderBundle());
        mBundleInfoView.setSpecialTransportOrder(currentOrder);
        mBundleInfoView.initialize();

        if (mMapView != null) {
            mMapView.refresh();
        }

        // update the orders shown on the crew info view
        mCrewInfoView.setOrders(repository.getCurrentBundleItems());

        // No order could be chosen: the crew panel goes multi-line and read-only, and the bottom
        // button offers to cancel the bundle.
        if (currentOrder == null) {
            Logger.getInstance().logDebug(getClass(), "currentOrder == null");
            mCrewInfoView.setSingleLine(false);
            mCrewInfoView.setAllowEdit(false);

            OrderBundle orderBundle = repository.getOrderBundle();
            OrderBundle.State bundleState = orderBundle.getState();
            if (bundleState == OrderBundle.State.NEW) {
                // Only a NEW bundle gets the status text for a null state; for other bundle states
                // the previous text stays.
                mCrewInfoView.setStatusText(TransportOrder.getStatusText(null));
            }

            showDialogIfNeeded();

            mBottomView.setButtonText(R.string.special_transport_cancel_bundle);
            return;
        }

        showDialogIfNeeded();
        String orderState = currentOrder.getState();

        // An order with an empty state leaves the crew panel and bottom button as they were.
        if (TextUtils.isEmpty(orderState)) {
            return;
        }

        Logger.getInstance().logDebug(getClass(), orderState);
        mCrewInfoView.setSingleLine(true);
        mCrewInfoView.setAllowEdit(true);
        mCrewInfoView.setStatusText(TransportOrder.getStatusText(orderState));
        mCrewInfoView.refresh();

        // The button closes the bundle only when every order is completed; otherwise it offers to
        // cancel it.
        if (allOrdersCompleted()) {
            mBottomView.setButtonText(R.string.special_transport_close_bundle);
        } else {
            mBottomView.setButtonText(R.string.special_transport_cancel_bundle);
        }
    }

    /**
     * Cancellation is checked first, so a bundle that is both all aborted and all finished gets
     * only the cancelled dialog. Neither dialog shows for a new bundle, and the finished dialog is
     * also skipped once the bottom view reports a cancellation.
     */
    private void showDialogIfNeeded() {
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();

        if (allOrdersAborted() && !repository.getOrderBundle().isNew() && !mCanceledDialogShown) {
            showCanceledDialog();
        } else if (allOrdersFinished() && !repository.getOrderBundle().isNew() && !mBottomView.isCancelled() && !mFinishedDialogShown) {
            showFinishedDialog();
        }
    }

    private void showCanceledDialog() {
        // The flag is set before showing so that refreshes arriving while the dialog is open do
        // not stack another copy.
        mCanceledDialogShown = true;
        SpecialTransportCanceledDialog canceledDialog = new SpecialTransportCanceledDialog();
        canceledDialog.setListener(this);
        canceledDialog.show(getSupportFragmentManager(), "BUNDLE_CANCELED_DIALOG_TAG");
    }

    private void showFinishedDialog() {
        mFinishedDialogShown = true;
        SpecialTransportFinishedDialog finishedDialog = new SpecialTransportFinishedDialog();
        finishedDialog.setListener(this);
        finishedDialog.show(getSupportFragmentManager(), "BUNDLE_FINISHED_DIALOG_TAG");
    }

    /**
     * Creates each panel on first use and adds it only to a container that is still empty, so
     * repeated calls from onBundlesLoaded do not add duplicates.
     */
    private void attachViews() {
        if (mBottomView == null) {
            createBottomView();
        }

        if (mBottomContainer != null && mBottomContainer.getChildAt(0) == null) {
            addViewToContainer(R.id.select_crew_activity_bottom_container, mBottomView);
        }

        if (mCrewInfoView == null) {
            createCrewInfoView();
        }

        if (mMainContainer != null && mMainContainer.getChildAt(0) == null) {
            addViewToContainer(R.id.select_crew_activity_main_container, mCrewInfoView);
        }

        if (mBundleInfoView == null) {
            createBundleInfoView();
        }

        if (mStateContainer != null && mStateContainer.getChildAt(0) == null) {
            addViewToContainer(R.id.select_crew_activity_state_container, mBundleInfoView);
        }
    }

    /**
     * Runs after a forced reload. With a pending push order id, only the matching order is
     * selected and highlighted and the id is then cleared; if no item matches, nothing is selected
     * and the id stays pending. Without a pending id, the first item is selected.
     */
    private void selectFirstOrder() {
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();

        mBottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
        mBottomView.initialize();

        mCrewInfoView.setOrders(repository.getCurrentBundleItems());
        mCrewInfoView.reset();

        Map<OrderBundle, List<TransportOrder>> bundleItems = repository.getBundleItems();
        List<TransportOrder> items = bundleItems.get(repository.getOrderBundle());
        if (items != null && !items.isEmpty()) {
            if (mPendingOrderId != 0) {
                for (TransportOrder currentOrder : items) {
                    if (currentOrder != null && currentOrder.getOrderId() == mPendingOrderId) {
                        repository.setSelectedItem(currentOrder);
                        mCrewInfoView.setSingleLine(true);
                        mCrewInfoView.setStatusText(TransportOrder.getStatusText(currentOrder.getState()));
                        mCrewInfoView.highlightOrder(mPendingOrderId);
                        mPendingOrderId = 0;
                        break;
                    }
                }
            } else {
                repository.setSelectedItem(items.get(0));
                mCrewInfoView.setSingleLine(true);
                mCrewInfoView.setStatusText(TransportOrder.getStatusText(items.get(0).getState()));
            }
        }

        mBundleInfoView.setCurrentBundle(repository.getOrderBundle());
        mBundleInfoView.initialize();
    }

    /**
     * The factory may return no map, in which case nothing is added to the container. Long presses
     * on the touch layer are enabled only when road events are enabled, matching the check in
     * onMapLongPress.
     */
    private void setupMap() {
        MapViewFactory factory = new MapViewFactory();
        mMapView = factory.create(this, this);
        if (mMapView != null) {
            addViewToContainer(R.id.map_container, mMapView);
        }

        mTouchableLayer.setListener(this);
        mTouchableLayer.setMapUserInteractionEnabled(true);

        boolean roadEventsEnabled = RoadEventProvider.getInstance().isRoadEventsEnabled();
        mTouchableLayer.setLongPressable(roadEventsEnabled);

        mMapView.setShouldUseCoordinatesCorrection(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupBackgroundClick() {
        mTransparentBackground.setOnClickListener(this::onBackgroundClick);
    }

    /**
     * These listeners run when the switching animation ends, so the bottom container content is
     * replaced only after the move has finished.
     */
    private AnimationTask.AnimationEndListener createAttrsShownListener() {
        return this::showAttrsView;
    }

    private AnimationTask.AnimationEndListener createStateShownListener() {
        return this::showStateView;
    }

    private void showStateView() {
        replaceViewInContainer(mBottomContainer.getId(), mBottomView);
        // STATE is restored only here, after the animation back ends, so map touches stay ignored
        // during the animation.
        mScreenState = ScreenState.STATE;
    }

    private void showAttrsView() {
        replaceViewInContainer(mBottomContainer.getId(), mAttrsListView);
    }

    /**
     * Called by the idle timer five seconds after the last touch-up.
     */
    private void markUserIdle() throws Exception {
        mMapView.setUserInteracted(false);
    }

    private void showCallSentToast() throws Exception {
        Toast.makeText(
                this,
                R.string.select_crew_activity_call_request_send,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from scheduleMapShow one second after onResume; hideMap in onPause reverses it.
     */
    private void showMapVisible() throws Exception {
        if (mMapView != null) {
            mMapView.setMapVisible(true);
        }
    }

    private void createBundleInfoView() {
        mBundleInfoView = new SpecialTransportBundleInfoView(this);
        mBundleInfoView.setListener(this);
    }

    /**
     * The crew panel is given the current bundle's orders before reset, so its first layout
     * already shows them.
     */
    private void createCrewInfoView() {
        mCrewInfoView = new SpecialTransportCrewInfoView(this);
        mCrewInfoView.setListener(this);

        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        mCrewInfoView.setOrders(repository.getCurrentBundleItems());
        mCrewInfoView.reset();
    }

    private void createBottomView() {
        mBottomView = new SpecialTransportBottomView(this);
        mBottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
        mBottomView.setListener(this);
        mBottomView.initialize();
    }

    private boolean hasCompanyPhone() {
        return !TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getPhoneNumber());
    }

    /**
     * Needs a crew on the selected order and a selected order state in the crew-on-way set; the
     * selected item is read only after getCurrentCrew found a crew, which requires a selected
     * item.
     */
    private boolean canCallCrew() {
        return getCurrentCrew() != null && Order.getCrewOnWayStatuses().contains(SpecialTransportRepository.getInstance().getSelectedItem().getState());
    }

    private boolean hasCrewPhone() {
        return !TextUtils.isEmpty(getCrewPhone());
    }

    /**
     * Returns null when no order is selected or the order has no crew.
     */
    private String getCrewPhone() {
        Crew tmpCrew = getCurrentCrew();
        return tmpCrew == null ? null : tmpCrew.getDriverPhone();
    }

    private Crew getCurrentCrew() {
        TransportOrder currentOrder = SpecialTransportRepository.getInstance().getSelectedItem();
        return currentOrder == null ? null : currentOrder.getCrewInfo();
    }

    /**
     * The bundle stream is disposed first, so emissions of the cleared repository cannot reach
     * onBundlesLoaded. Repository, crew types, order state and cached location are all cleared.
     * The repository is then marked active again, and subscribeToExit leaves for the main screen once the bundle map
     * loads.
     */
    private void resetSpecialTransport() {
        // mBundlesDisposable is disposed but not nulled here.
        if (mBundlesDisposable != null) {
            mBundlesDisposable.dispose();
        }
        SpecialTransportRepository.getInstance().removeBundleItems();
        SpecialTransportRepository.getInstance().clearState();
        CrewTypesProvider.getInstance().clearCrewTypes();
        // The repository is reactivated right after clearing, before subscribeToExit reloads the
        // bundle map.
        SpecialTransportRepository.getInstance().setActive(true);
        OrderProvider.getInstance().resetOrderState();
        LocationCache.getInstance().resetUpdateTime();
        LocationCache.getInstance().setLocation(null);

        subscribeToExit();
    }

    /**
     * An empty list counts as all finished, and null entries are skipped. Example: [finished
     * order, null] gives true, [finished, active] gives false.
     */
    private boolean allOrdersFinished() {
        List<TransportOrder> bundleOrders = SpecialTransportRepository.getInstance().getCurrentBundleItems();
        if (bundleOrders.isEmpty()) {
            return true;
        }

        for (TransportOrder order : bundleOrders) {
            if (order != null && !order.isFinished()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same rule as allOrdersFinished but with isCompleted: an empty list is true and null entries
     * are skipped.
     */
    private boolean allOrdersCompleted() {
        List<TransportOrder> bundleOrders = SpecialTransportRepository.getInstance().getCurrentBundleItems();
        if (bundleOrders.isEmpty()) {
            return true;
        }

        for (TransportOrder order : bundleOrders) {
            if (order != null && !order.isCompleted()) {
                return false;
            }
        }

        return true;
    }

    /**
     * An empty list is true, so a bundle whose orders have all gone counts as aborted in
     * showDialogIfNeeded.
     */
    private boolean allOrdersAborted() {
        List<TransportOrder> bundleOrders = SpecialTransportRepository.getInstance().getCurrentBundleItems();
        if (bundleOrders.isEmpty()) {
            return true;
        }

        for (TransportOrder order : bundleOrders) {
            if (order != null && !order.isAborted()) {
                return false;
            }
        }

        return true;
    }

    private void bindViews() {
        mMainContainer = findViewById(R.id.select_crew_activity_main_container);
        mBottomContainer = findViewById(R.id.select_crew_activity_bottom_container);
        mStateContainer = findViewById(R.id.select_crew_activity_state_container);
        mOrdersCountView = findViewById(R.id.orders_count);
        mOrdersButton = findViewById(R.id.orders_button);
        mCallButtonLayout = findViewById(R.id.call_button);
        mTouchableLayer = findViewById(R.id.map_touchable_layer);
        mTransparentBackground = findViewById(R.id.transparent_black_background);
        mBackToStateButton = findViewById(R.id.back_to_state);
    }

    /**
     * Static so onBackPressed can hand it to the base class as exitAction without holding this
     * activity.
     */
    private static void clearOrderState() {
        SpecialTransportRepository.getInstance().clearState();
        OrderProvider.getInstance().resetOrderState();
    }

    /**
     * The Boolean only gates through filter and is not read; the cancel request uses the
     * repository's current bundle id, and a Single is turned into a Maybe so it fits the flatMap
     * after the filter.
     */
    private static MaybeSource<List<TransportOrder>> requestBundleCancel(
            SpecialTransportRepository repository,
            Boolean passThrough) throws Exception {
        return repository
                .cancelBundle(repository.getBundleId())
                .toMaybe()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Starts the screen with a plain explicit intent; no data is passed, as everything comes from
     * the repository singletons.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, SpecialTransportBundleStatusActivity.class);

        context.startActivity(intent);
    }

    /**
     * Used as the filter in onConfirm2: false ends the Maybe empty, so neither the result nor the
     * error callback runs.
     */
    private static boolean passThrough(Boolean allowed) throws Exception {
        return allowed;
    }

    /**
     * The orders argument is ignored; only whether the repository already has bundle info decides
     * whether the time zone is loaded.
     */
    private static boolean hasNoBundleInfo(
            SpecialTransportRepository repository,
            List<TransportOrder> orders) throws Exception {
        return repository.getBundleInfo() == null;
    }

    private static SingleSource<TimeZoneInfo> loadTimeZoneSingle(List<TransportOrder> orders) throws Exception {
        return TimeZoneProvider.getInstance().loadSpecialTransportTimeZone();
    }

    /**
     * Ignores the bundles list and returns the repository's items stream, so the bundles stream
     * only triggers subscriptions.
     */
    private static Publisher<List<TransportOrder>> loadBundleOrders(SpecialTransportRepository repository,
                                              List<TransportOrder> orders) throws Exception {
        return repository.observeBundleItems();
    }

    // region Listeners

    @Override
    public void onOk() {
        // Confirming either the cancelled or the finished dialog ends up here and resets the
        // special-transport state.
        resetSpecialTransport();
    }

    @Override
    public void onRetryRequested() {
        // Retries the exit to the main screen after a failed bundle-map load.
        subscribeToExit();
    }

    @Override
    public void onMapMoveStarted() {

    }

    @Override
    public void onMapIdle() {

    }

    /**
     * A bundle whose orders are all completed, and which is missing or not new, is closed at once
     * without confirmation. In any other case the user must confirm in the warning dialog, which
     * leads to onConfirm2.
     */
    @Override
    public void onCancel() {
        OrderBundle orderBundle = SpecialTransportRepository.getInstance().getOrderBundle();
        if (allOrdersCompleted() && (orderBundle == null || !orderBundle.isNew())) {
            resetSpecialTransport();
        } else {
            SpecialTransportCloseWarningDialog cancelBundleDialog = new SpecialTransportCloseWarningDialog();
            cancelBundleDialog.setListener(this);

            FragmentManager supportFragmentManager = getSupportFragmentManager();
            cancelBundleDialog.show(supportFragmentManager, "CANCEL_BUNDLE_CONFIRMATION_DIALOG_TAG");
        }
    }

    /**
     * First asks whether the bundle may be cancelled; false completes silently, true sends the
     * cancel request. Errors from either step show the close-info dialog.
     */
    @Override
    public void onConfirm2() {
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        Disposable cancelDisposable = repository
                .checkCanCancelBundle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(SpecialTransportBundleStatusActivity::passThrough)
                .flatMap(allowed -> requestBundleCancel(repository, allowed))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCancelBundleResult, this::showCancelError);
        mDisposables.add(cancelDisposable);
    }

    /**
     * Dials directly when the call request fails, trying the crew phone before the company phone;
     * the button is re-enabled only when a number was dialled, otherwise the ten-second timeout
     * does it.
     */
    private void onCallError(Throwable throwable) throws Exception {
        if (!TextUtils.isEmpty(getCrewPhone())) {
            CallUtils.makeCall(this, getCrewPhone());
            enableCallButton();
        } else if (!TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getPhoneNumber())) {
            CallUtils.makeCall(this, TaxiCompanyProvider.getInstance().getPhoneNumber());
            enableCallButton();
        }

        Logger.getInstance().logException(throwable);
    }

    /**
     * An empty list is taken as success: the selected order is marked aborted locally, the panels
     * refresh and then the state is reset. A non-empty list is shown as a failure through a
     * synthetic IOException.
     */
    private void onCancelBundleResult(List<TransportOrder> orders) {
        if (orders.isEmpty()) {
            TransportOrder transportOrder = SpecialTransportRepository.getInstance().getSelectedItem();
            if (transportOrder != null) {
                transportOrder.setState("aborted");
            }

            refreshBundleState();
            resetSpecialTransport();
        } else {
            showCancelError(new IOException());
        }
    }

    @Override
    public void onAttrsClicked() {
        // The state changes before the animation starts, so map touches are ignored at once; the
        // bottom container swap happens in the end listener.
        mScreenState = ScreenState.ATTRS;
        ViewAnimationUtils.animateToAttrs(
                mBackToStateButton, mTransparentBackground, mBottomContainer, mMainContainer, mStateContainer, createAttrsShownListener());
    }

    @Override
    public void onCollapseRequested() {
        ViewAnimationUtils.animateCollapse(
                mBundleInfoView,
                mBundleInfoView.getInnerViews(),
                mBundleInfoView::markCollapsed,
                mBundleInfoView.getAttrViewHeight(),
                mBundleInfoView.getViewInitialHeight());
    }

    @Override
    public void onDragReleased(boolean toBottom) {
        // toBottom says which way the drag was released; markExpanded is passed as the end
        // callback.
        ViewAnimationUtils.animateDrag(
                mBundleInfoView, mBundleInfoView.getInnerViews(), mBundleInfoView::markExpanded, toBottom);
    }

    /**
     * Drops and recreates the road-event subscription so events are loaded again for the reset
     * crew panel.
     */
    @Override
    public void onCrewInfoReset() {
        disposeCrewSubscription();
        subscribeToRoadEvents();
    }

    /**
     * Every order with a matching id is selected in turn, so with duplicate ids the last one stays
     * selected; an unknown id changes nothing.
     */
    @Override
    public void onOrderSelected(long orderId) {
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        List<TransportOrder> transportOrders = repository.getCurrentBundleItems();

        for (TransportOrder currentOrder : transportOrders) {
            if (currentOrder != null && currentOrder.getOrderId() == orderId) {
                repository.setSelectedItem(currentOrder);
                mCrewInfoView.setSingleLine(true);
                mCrewInfoView.setStatusText(TransportOrder.getStatusText(currentOrder.getState()));

                if (mMapView != null) {
                    mMapView.refresh();
                }

                if (mBundleInfoView != null) {
                    mBundleInfoView.setSpecialTransportOrder(currentOrder);
                    mBundleInfoView.initialize();
                }
            }
        }
    }

    @Override
    public void onRoadEventCreationCancelled(GpsLocation location) {

    }

    /**
     * When special transport is unavailable, only the dialog is shown: no layout is set, views
     * stay unbound and no bundle loading starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isSpecialTransportAvailable()) {
            showTransportNotAvailable();
            return;
        }

        setMode(MenuActivity.ScreenMode.SELECT_CREW_ACTIVITY);
        initLayout(R.layout.activity_special_transport_status);
        // Views must be bound before the setup calls below, which all use the bound fields.
        bindViews();

        setupCallButton();
        setupMap();
        setupOrdersButton();
        setupBackButton();
        setupCallClick();

        // Bundle emissions arrive on the main thread and use the views set up above.
        loadBundles();

        createAttrsListView();

        setupBackgroundClick();
    }

    /**
     * Clearing the composite stops the bundle stream and timers. The road-event subscription is
     * not in it and was already disposed in onPause.
     */
    @Override
    protected void onDestroy() {
        mDisposables.clear();
        if (mMapView != null) {
            mMapView.destroy();
        }
        mMapView = null;
        mBottomView = null;
        mBundleInfoView = null;
        mCrewInfoView = null;

        // Resetting the flags only matters for this instance; a new activity starts with them
        // false anyway.
        mCanceledDialogShown = false;
        mFinishedDialogShown = false;
        Glide.get((Context) this).clearMemory();

        super.onDestroy();
    }

    /**
     * Push data is read only here, so it applies when the activity is already running and receives
     * a new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!isSpecialTransportAvailable()) {
            showTransportNotAvailable();
            return;
        }

        handleIntentData();
    }

    /**
     * The map is hidden and road events stop while paused; onResume restores both.
     */
    @Override
    protected void onPause() {
        hideMap();
        disposeCrewSubscription();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The order count is recomputed on each resume, since other screens may have changed it.
        super.onResume();

        updateOrdersCount();

        subscribeToRoadEvents();
        scheduleMapShow();
    }

    /**
     * Touches are forwarded to the map only in STATE. A touch-down cancels a pending idle timer
     * and marks the map as user-interacted; a touch-up starts a fresh five-second idle timer.
     */
    @Override
    public void onMapTouchEvent(MotionEvent event) {
        if (mScreenState != ScreenState.STATE) {
            return;
        }

        ViewGroup mapContainer = findViewById(R.id.map_container);
        mapContainer.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mUserIdleDisposable != null && !mUserIdleDisposable.isDisposed()) {
                mUserIdleDisposable.dispose();
            }

            mMapView.setUserInteracted(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startIdleTimer();
        }
    }

    /**
     * Animates back from the attribute list; showStateView then swaps the bottom view in and sets
     * STATE.
     */
    @Override
    public void onConfirm() {
        ViewAnimationUtils.animateToState(
                mBackToStateButton, mTransparentBackground, mBottomContainer, mMainContainer, mStateContainer, createStateShownListener());
    }

    @Override
    public void onBackPressed() {
        // The base class gets clearOrderState as its exit action, so leaving by back clears the
        // repository and order state.
        exitAction = SpecialTransportBundleStatusActivity::clearOrderState;
        super.onBackPressed();
    }

    /**
     * Turns a tap into a touch-down and touch-up on the map container, reusing the same event
     * object with its action rewritten.
     */
    @Override
    public void onMapTapped(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchTouch(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchTouch(event);
    }

    @Override
    public void onMapLongPress(MotionEvent event) {
        // Converts the press point from screen pixels to map coordinates and opens the road-event
        // creation dialog there.
        if (RoadEventProvider.getInstance().isRoadEventsEnabled()) {
            GpsLocation location = mMapView.screenToGeo(event.getX(), event.getY());

            RoadEventCreationDialog eventCreationDialog = new RoadEventCreationDialog();
            eventCreationDialog.setListener(this);
            eventCreationDialog.setLocation(location);
            eventCreationDialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onSelectionRequested(DisplayingType type) {

    }

    /**
     * Opens the event dialog only for a non-null result whose code equals -105, and only while
     * road events are enabled.
     */
    @Override
    public void onRoadEventViewResult(RoadEventInfo info) {
        if (info != null
                && info.getCode().intValue() == -105
                && RoadEventProvider.getInstance().isRoadEventsEnabled()) {
            showRoadEventDialog(info);
        }
    }

    // endregion

    private void disposeExitSubscription(Throwable t) throws Exception {
        // Error path of subscribeToExit; nothing else is done, so the user stays on this screen.
        mMapDisposable.dispose();
    }

    /**
     * When the crew is on the way, the call is requested through the server; otherwise the crew
     * phone is dialled, or failing that the company phone. If neither exists, nothing happens.
     */
    private void onCallClick(View view) {
        if (canCallCrew()) {
            requestCall();
        } else {
            // can fallback to the normal phone call.
            String phone;
            if (hasCrewPhone()) {
                phone = getCrewPhone();
                CallUtils.makeCall(this, phone);
            } else if (hasCompanyPhone()) {
                phone = TaxiCompanyProvider.getInstance().getPhoneNumber();
                CallUtils.makeCall(this, phone);
            }
        }

        // canCallCrew is checked again, so only server call requests disable the button; the
        // timeout re-enables it after ten seconds.
        if (canCallCrew()) {
            mCallButtonLayout.setEnabled(false);
            startCallTimeout();
        }
    }

    /**
     * This screen is finished after opening the orders list, so it is not left underneath it.
     */
    private void onOrdersClick(View view) {
        OrdersActivity.start(this);
        this.finish();
    }

    private void onBackClick(View view) {
        onConfirm();
    }

    /**
     * The dimmed background acts as a back action only while it is visible, that is while the
     * attribute list is open.
     */
    private void onBackgroundClick(View view) {
        if (mTransparentBackground.getVisibility() == View.VISIBLE) {
            onConfirm();
        }
    }

    /**
     * The event list is not used here; the provider is flagged as loaded and the map redraws from
     * it.
     */
    private void onRoadEventsLoaded(List<RoadEvent> roadEvents) throws Exception {
        RoadEventProvider.getInstance().setRoadEventsLoaded(true);
        if (mMapView != null) {
            mMapView.refresh();
        }
    }

    /**
     * A non-null time zone makes the bundle panel rebuild so its times use the loaded zone.
     */
    private void onTimeZoneChanged(TimeZoneInfo timeZoneInfo) throws Exception {
        if (timeZoneInfo != null && mBundleInfoView != null) {
            mBundleInfoView.initialize();
        }
    }

    /**
     * The loaded map is not used; success only means the app may return to the main screen.
     */
    private void exitToMain(Map bundleMap) throws Exception {
        mMapDisposable.dispose();
        MainActivity.launch(this);
        finish();
    }

    /**
     * Null lists are ignored. In STATE a forced reload reselects an order, otherwise the panels
     * are attached if missing; refreshBundleState runs in either screen state.
     */
    private void onBundlesLoaded(List<TransportOrder> orders) {
        if (orders != null) {
            if (mScreenState == ScreenState.STATE) {
                if (mForceReload) {
                    mForceReload = false;
                    selectFirstOrder();
                } else {
                    attachViews();
                }
            }
            refreshBundleState();
        }
    }

    /**
     * Used for both request errors and a non-empty cancel result.
     */
    private void showCancelError(Throwable throwable) {
        SpecialTransportCloseInfoDialog specialTransportCloseInfoDialog = new SpecialTransportCloseInfoDialog();
        specialTransportCloseInfoDialog.show(getSupportFragmentManager(), "CANCEL_BUNDLE_ERROR_DIALOG_TAG");
        Logger.getInstance().logException(throwable);
    }

    /**
     * Needs both a bundle id and an order id in the push data; once both are present the push data
     * is cleared even if parsing fails. mPendingOrderId is set only when both ids parse.
     */
    private void handleIntentData() {
        PushManager push = PushManager.getInstance();
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();

        String orderIdString = push.getOrderId();
        String bundleIdString = push.getOrderBundleId();

        if (TextUtils.isEmpty(bundleIdString) || TextUtils.isEmpty(orderIdString)) {
            return;
        }

        push.setData((Map<String, String>) null);
        push.setMessageType(null);

        long orderId = -1;
        long bundleId = -1;

        try {
            orderId = Long.parseLong(orderIdString);
            bundleId = Long.parseLong(bundleIdString);
            mPendingOrderId = orderId;
        } catch (NumberFormatException nfe) {
            Logger.getInstance().logException(nfe);
        }

        // Minus one is the marker left by a failed parse.
        if (orderId == -1 || bundleId == -1) {
            return;
        }

        // For another bundle, only a bundle already known to the repository is switched to: the
        // stream is disposed and restarted with mForceReload set, so its next emission runs
        // selectFirstOrder with the pending order id.
        if (repository.getBundleId() != bundleId) {
            Map<OrderBundle, List<TransportOrder>> bundleItems = repository.getBundleItems();
            if (bundleItems == null || bundleItems.isEmpty()) {
                return;
            }

            Set<OrderBundle> orderBundles = bundleItems.keySet();
            for (OrderBundle orderBundle : orderBundles) {
                if (orderBundle != null && orderBundle.getBundleId() == bundleId) {
                    if (mBundlesDisposable != null) {
                        mBundlesDisposable.dispose();
                        mBundlesDisposable = null;
                    }

                    mForceReload = true;
                    repository.setBundleId(orderBundle.getBundleId());
                    repository.setOrderBundle(orderBundle);
                    loadBundles();
                    break;
                }
            }
        } else {
            // For the current bundle, the pushed order is only highlighted, and only when it is
            // not the selected one; mPendingOrderId stays set.
            TransportOrder currentOrder = repository.getSelectedItem();
            if (currentOrder != null && currentOrder.getOrderId() != orderId) {
                mCrewInfoView.highlightOrder(orderId);
            }
        }
    }

    private void setupOrdersButton() {

        Drawable ordersIcon = DrawableUtils.getTintedDrawable(R.drawable.ic_orders, R.color.map_buttons_color);

        ImageView ordersImage = findViewById(R.id.orders_img);
        ordersImage.setImageDrawable(ordersIcon);
        findViewById(R.id.orders_clickable).setOnClickListener(this::onOrdersClick);
    }

    /**
     * The button shows the sum of regular orders and bundles, hiding itself at zero. Example: 2
     * orders and 1 bundle show "3".
     */
    private void updateOrdersCount() {
        if (mOrdersButton == null || mOrdersCountView == null) {
            return;
        }
        if (getTotalCount() > 0) {
            mOrdersButton.setVisibility(View.VISIBLE);
            mOrdersCountView.setText(String.valueOf(getTotalCount()));
        } else {
            mOrdersButton.setVisibility(View.GONE);
            mOrdersCountView.setText(null);
        }
    }

    private int getTotalCount() {
        return OrderProvider.getInstance().getOrdersCount() + SpecialTransportRepository.getInstance().getBundleCount();
    }

    private void createAttrsListView() {
        mAttrsListView = new MenuSpecTransportAttrsListView(this);
        mAttrsListView.setDisplayMode(RequirementsAdapter3.RequirementsMode.STATUS);
        mAttrsListView.setListener(this);
    }

    private void dispatchTouch(MotionEvent event) {
        findViewById(R.id.map_container).dispatchTouchEvent(event);
    }

    /**
     * Shows the map one second after resume; onPause hides it again through hideMap.
     */
    private void scheduleMapShow() {
        Disposable disposable = Completable
                .timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::showMapVisible,
                        Logger.getInstance()::logException);
        mDisposables.add(disposable);
    }

    private void hideMap() {
        if (mMapView != null) {
            mMapView.setMapVisible(false);
        }
    }

    private void showTransportNotAvailable() {
        TransportNotAvailableDialog dialog = new TransportNotAvailableDialog();
        dialog.setListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        dialog.showSafely(fragmentManager, "TRANSPORT_NOT_AVAILABLE_DIALOG_TAG", this);
    }

    /**
     * An id of -1 or an empty event list shows nothing. A dialog opens for each event whose id
     * matches, so duplicate ids open several.
     */
    private void showRoadEventDialog(RoadEventInfo info) {
        if (info == null || info.getId() == -1) {
            return;
        }

        List<RoadEvent> roadEvents = RoadEventProvider.getInstance().getRoadEvents();
        if (roadEvents.isEmpty()) {
            return;
        }

        for (RoadEvent evt : roadEvents) {
            if (evt != null && evt.getId() == info.getId()) {
                RoadEventViewDialog eventViewDialog = new RoadEventViewDialog();
                eventViewDialog.setEvent(evt);
                eventViewDialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
            }
        }
    }

    private enum ScreenState {
        STATE, ATTRS
    }
}
