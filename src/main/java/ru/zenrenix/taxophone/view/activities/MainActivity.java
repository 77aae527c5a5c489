/*
 * Runs the order-composition screen: a map under a touchable layer and a centre pin, with the
 * bottom menu that builds the order. The menu reports its state changes through its listener, and
 * most of them end in updateMapForMenuState, which shows the pin and turns on map geocoding only
 * while an address is being picked on the map. Geocoded results arrive in onSuggestionsReady, are
 * written into OrderProvider, and the menu is refreshed. Ordering runs the address check, then the
 * other checks, then creates the order, or a special transport bundle, off the main thread, opens
 * the next screen and finishes this one. All background work is kept in one CompositeDisposable
 * that is cleared on destroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.AnimationTask;
import ru.zenrenix.taxophone.animation.PreScreenAnimator;
import ru.zenrenix.taxophone.provider.address.AddressManager;
import ru.zenrenix.taxophone.provider.address.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.response.OrderCreateResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleIdResponse;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.view.DraggableImageButton;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.PreScreenButtonsView;
import ru.zenrenix.taxophone.view.view.main_menu.MainActivityMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import ru.zenrenix.taxophone.view.view.map.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;
import ru.zenrenix.taxophone.view.view.types.AddressListener;
import ru.zenrenix.taxophone.view.view.types.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.types.ScreenType;

/**
 * The main screen: a map with the centre pin, and the bottom menu where the order is composed.
 * Placing the order runs the order checks, creates the order and opens crew selection.
 */
public class MainActivity extends RestartAppActivity implements MainActivityMenuView.MainActivityMenuListener,
        MapViewBase.MapListener,
        MapViewTouchableLayer.TouchableLayerListener {

    /**
     * What the screen returns to. MENU_VIEW reopens the menu in the state AddressManager holds,
     * for example after the balance screen was opened from the payment options.
     */
    public enum ScreenMode {
        MAP_VIEW, MENU_VIEW
    }

    /**
     * Holds every background subscription of the screen so that onDestroy can cancel them
     * together; without this, a result arriving later would touch the views of a finished
     * activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private MainActivityMenuView menuView;
    /**
     * Null when the factory makes no map. Every use is guarded, and onDestroy sets it back to null
     * after destroying it.
     */
    private MapViewBase mapView;
    private MapViewTouchableLayer touchableLayer;
    private PinView pinView;
    private DraggableImageButton menuButton;
    private PreScreenButtonsView preScreenButtonsView;

    /**
     * The city of the current location is offered at most once per screen.
     */
    private boolean cityOfferChecked;

    /**
     * Starts the main screen from any context, or brings an existing one back.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // An existing main screen is brought back instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android requires FLAG_ACTIVITY_NEW_TASK when the starting context is not an Activity,
        // for example an application or service context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MainActivity.ScreenMode hides the drawer's ScreenMode, so that one is named in full.
        setMode(MenuActivity.ScreenMode.MAIN_ACTIVITY);
        initLayout(R.layout.activity_main);
        // Must come after initLayout, because the views come from the inflated layout, and before
        // setupMap and setupMenu, which use them.
        bindViews();

        setupMap();
        setupMenu();
        PreScreenAnimator.hideButtons(menuButton, preScreenButtonsView);

        // The shortcut address loads asynchronously; the menu is refreshed again when it arrives.
        applyShortcutAddress();

        // The vehicle list comes back only with a request still open; a bundle made or a fresh
        // start has none, and the menu starts from the special transport group.
        if (SpecialTransportRepository.getInstance().isActive() && isSpecialTransportAvailable()
                && SpecialTransportRepository.getInstance().getCurrentOrderInfo() != null) {
            menuView.showSpecTransportAvailable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        redirectToInitial();
        startConnectivityListening();

        if (mapView != null) {
            mapView.resumeUpdates();
        }

        // Addresses and crew type from a referral link go into the order once.
        if (checkReferralLink()) {
            transferReferralOrders();
        }

        // Runs before the menu refresh and the map update below, so both see the restored
        // displaying type.
        restoreScreenMode();

        if (SpecialTransportRepository.getInstance().isActive()) {
            menuView.reloadSpecTransportList();
        }

        menuView.refresh();
        updateMapForMenuState();

        if (!cityOfferChecked) {
            // The flag is set before the request, so another resume while the location is still
            // pending starts no second request. The flag lives with the activity instance, so a
            // recreated screen checks again.
            cityOfferChecked = true;
            requestLocationWithTimeout(this::onLocationResult, true);
        }
    }

    @Override
    protected void onPause() {
        // The menu and any open check dialogs are closed before the activity pauses; super.onPause
        // runs last.
        menuView.onPause();
        dismissCheckDialogs();

        if (mapView != null) {
            mapView.pauseMap();
        }

        stopConnectivityListening();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // clear() disposes the pending work but leaves the container usable, unlike dispose().
        disposables.clear();

        if (mapView != null) {
            mapView.destroy();
            mapView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The menu closes its open parts first; only a menu with nothing left to close lets the
        // screen go.
        if (menuView != null && menuView.handleBackPress()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onConnected() {
        menuView.refresh();
    }

    private void bindViews() {
        menuView = findViewById(R.id.main_activity_menu_view);
        touchableLayer = findViewById(R.id.map_touchable_layer);
        pinView = findViewById(R.id.pin_view);
        menuButton = findViewById(R.id.main_activity_menu_button);
        preScreenButtonsView = findViewById(R.id.pre_screen_buttons_view);
    }

    private void setupMap() {
        // The activity is passed both as the context and as the map listener.
        // OrdersHistoryActivity, by contrast, passes no listener.
        mapView = new MapViewFactory().create(this, this);
        if (mapView != null) {
            addViewToContainer(R.id.map_container, mapView);
            mapView.setScreenType(ScreenType.MAIN_SCREEN_CREWS);
        }

        // Touches reported by the layer reach onMapTouchEvent, which hands them on to the map
        // container.
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);
    }

    private void setupMenu() {
        menuView.setListener(this);
        menuView.setNeedToMeasureView(true);
        // The menu starts at the departure address and fills itself only once it is laid out.
        menuView.setDisplayingType(AddressListener.SELECTING_DEPARTURE_ADDRESS);
        // The crew groups take taps from the start; the groups view itself holds them back only
        // while a pending order change is applied (setWaiting false, then true).
        menuView.setWaiting(true);
        // post puts the first refresh after the current layout pass, when the menu already has its
        // size.
        menuView.post(menuView::refresh);
    }

    /**
     * A launcher shortcut leaves the id of a favourite address; that address becomes the arrival
     * address of the new order.
     */
    private void applyShortcutAddress() {
        final AddressManager addressManager = AddressManager.getInstance();
        // The value of getCacheTimeout is used as the address id. Zero or a negative value means
        // there is no shortcut, and nothing is loaded.
        final long shortcutAddressId = addressManager.getCacheTimeout();

        if (shortcutAddressId <= 0) {
            return;
        }

        addressManager.clearCache();
        disposables.add(addressManager.loadAddressById(shortcutAddressId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onShortcutAddressLoaded, Logger.getInstance()::logException));
    }

    private void onShortcutAddressLoaded(HistoryAddress address) {
        OrderProvider.getInstance().putAddressBeforeCreating(1, new AddressBeforeCreating(address));
        menuView.refresh();
    }

    /**
     * MENU_VIEW is used once: the menu reopens in the stored state and the mode goes back to
     * MAP_VIEW.
     */
    private void restoreScreenMode() {
        final AddressManager addressManager = AddressManager.getInstance();

        // Any value other than MENU_VIEW, including null, leaves the menu's displaying type
        // untouched.
        if (addressManager.getActivityListener() == ScreenMode.MENU_VIEW) {
            addressManager.setActivityListener(ScreenMode.MAP_VIEW);

            // With no stored displaying type, the mode is still reset to MAP_VIEW and the menu
            // keeps its current type.
            if (addressManager.getAddressListener() != null) {
                menuView.setDisplayingType(addressManager.getAddressListener());
            }
        }
    }

    private void onLocationResult(Location location) {
        // Only a location in another known city is offered as the new city.
        final GeoObject city = CityProvider.getInstance().findCityByLocation(location);
        // For example, a location outside every known city gives null and no offer, and one inside
        // the current city fails the equals test, so again no offer is made.
        if (city != null && !city.equals(CityProvider.getInstance().getCurrentCity())) {
            offerCityFromLocation(location);
        }

        if (mapView != null) {
            mapView.refresh();
            // With no pickup yet, the map goes to the user while the pickup is being picked on
            // it, so the address under the pin becomes the pickup.
            final AddressBeforeCreating departure = OrderProvider.getInstance().getDepartureAddress();
            // A departure that exists but is empty counts as no departure.
            if ((departure == null || departure.isEmpty())
                    && menuView.getDisplayingType() == AddressListener.SELECTING_DEPARTURE_ADDRESS) {
                mapView.moveToPoint(new GpsLocation(location.getLatitude(), location.getLongitude()), false);
            }
        }
    }

    /**
     * The pin is shown, and the map geocodes its position, only while the menu waits for an
     * address picked on the map.
     */
    private void updateMapForMenuState() {
        final AddressListener state = menuView.getDisplayingType();
        // Any other state, such as editing all addresses at once, hides the pin and stops
        // geocoding of the map position.
        final boolean pickingOnMap = state == AddressListener.SELECTING_DEPARTURE_ADDRESS
                || state == AddressListener.SELECTING_ARRIVAL_ADDRESS;

        pinView.setVisibility(pickingOnMap ? View.VISIBLE : View.GONE);

        if (mapView != null) {
            // The map position is geocoded only while the pin marks an address being picked.
            mapView.setCanGeocodeFromMapPosition(pickingOnMap);
            mapView.refresh();
        }
    }

    private void refreshMap() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void createOrder() {
        final OrderProvider orderProvider = OrderProvider.getInstance();

        // The menu's "Order" makes the creation id only for an order by tariff; an order for a
        // chosen crew gets its id here.
        if (CrewProvider.getInstance().isCrewSelected() && CrewProvider.getInstance().isCrewAvailable()) {
            orderProvider.prepareOrder();
        }

        // The creating flag and the tab spinner are set before subscribing, and both
        // onOrderCreated and onOrderCreateError clear them, so neither stays set once the request
        // ends.
        orderProvider.setOrderCreating(true);
        menuView.setTabsLoading(true);

        disposables.add(orderProvider.createOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderCreated, this::onOrderCreateError));
    }

    /**
     * Only the tab spinner is set here. The shared error handler also clears the order-creating
     * flag, which this path never sets.
     */
    private void createBundle() {
        menuView.setTabsLoading(true);

        disposables.add(SpecialTransportRepository.getInstance().loadOrderDetails()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBundleCreated, this::onOrderCreateError));
    }

    private void onBundleCreated(OrderBundleIdResponse response) {
        menuView.setTabsLoading(false);

        // An unsuccessful reply keeps the user on this screen with the composed order intact.
        if (!response.isSuccess()) {
            Toast.makeText(this, R.string.main_activity_order_create_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Finishing after the launch removes this screen from the back stack, so back from the
        // status screen does not return here.
        SpecialTransportBundleStatusActivity.launch(this);
        finish();
    }

    private void onOrderCreated(OrderCreateResponse response) {
        // Cleared before the success check, so an unsuccessful reply also ends the creating state.
        OrderProvider.getInstance().setOrderCreating(false);
        menuView.setTabsLoading(false);

        if (!response.isSuccess()) {
            Toast.makeText(this, R.string.main_activity_order_create_error, Toast.LENGTH_LONG).show();
            return;
        }

        SelectCrewActivity.start(this);
        finish();
    }

    /**
     * Shared by the order request and the bundle request.
     */
    private void onOrderCreateError(Throwable throwable) {
        OrderProvider.getInstance().setOrderCreating(false);
        menuView.setTabsLoading(false);
        Logger.getInstance().logException(throwable);
        Toast.makeText(this, R.string.main_activity_order_create_error, Toast.LENGTH_LONG).show();
    }

    // region MainActivityMenuView.MainActivityMenuListener

    /**
     * The address check runs first; the remaining checks follow only when the order has
     * addresses. runChecks calls back again after each answered dialog.
     */
    @Override
    public void onOrderRequested() {
        // The keyboard is closed before any dialog or screen change that follows.
        hideKeyboard(menuView);

        // In special transport mode the order is a bundle of vehicles, made by the repository;
        // its own checks (work type, time, free vehicles) ran in the menu, the taxi order checks
        // below do not apply to it.
        if (SpecialTransportRepository.getInstance().isActive()) {
            createBundle();
            return;
        }

        // A false answer from the address check ends the request here; a true one starts
        // runChecks, whose final answer goes to onChecksCompleted.
        checkAddresses(addressesOk -> {
            if (addressesOk) {
                runChecks(this::onChecksCompleted);
            }
        });
    }

    private void onChecksCompleted(boolean canContinue) {
        // A false answer leaves the order uncreated and the menu as it was.
        if (canContinue) {
            createOrder();
        }
    }

    @Override
    public void onArrivalAddressRequested() {
        updateMapForMenuState();
    }

    @Override
    public void onArrivalRecent() {
        updateMapForMenuState();
    }

    @Override
    public void onDisplayingTypeReset() {
        updateMapForMenuState();
    }

    @Override
    public void onMenuRestored() {
        updateMapForMenuState();
    }

    @Override
    public void onMainContainerCollapsed() {
        updateMapForMenuState();
    }

    @Override
    public void onCrewTypesReset() {
        refreshMap();
    }

    @Override
    public void onOrderCancelled() {
        refreshMap();
    }

    @Override
    public void onCrewSelected() {
        refreshMap();
    }

    /**
     * Changed order data can change the price, so the increased-tariff question is asked again.
     */
    @Override
    public void onOrderDataChanged() {
        resetTariffIncreaseConfirmation();
        refreshMap();
    }

    @Override
    public void onPreOrderTimeSelected() {
        // A new pre-order time resets the confirmation in the same way, without a map refresh.
        resetTariffIncreaseConfirmation();
    }

    /**
     * The host adds no motion of its own, so the menu continues at once.
     */
    @Override
    public void onAnimationStart(View startContainer, View parentContainer, View parentBottomContainer, View[] animatingViews, int bottomViewHeight, int increaseHeight, AnimationTask.AnimationEndListener animationEndListener) {
        // A null listener means nothing is waiting for the end.
        if (animationEndListener != null) {
            animationEndListener.end();
        }
    }

    @Override
    public void onAnimationStart(View startContainer, View parentContainer, View parentBottomContainer, View[] animatingViews, int increaseHeight, AnimationTask.AnimationEndListener animationEndListener) {
        // Same as the other overload, for the variant without a bottom view height.
        if (animationEndListener != null) {
            animationEndListener.end();
        }
    }

    @Override
    public void onSelectionTypeChanged(AddressSelectionType type) {
        updateMapForMenuState();
    }

    @Override
    public void onAddressSelected(AddressSelectionType type, String address) {
        refreshMap();
    }

    @Override
    public void onDisplayingTypeChanged(AddressListener displayingType) {
        updateMapForMenuState();
    }

    @Override
    public void onTabsAndButtonShown(MenuTabsAndButtonView view) {
        // nothing to do on this screen
    }

    @Override
    public void onTabsAndButtonHidden(MenuTabsAndButtonView view) {
        // nothing to do on this screen
    }

    /**
     * The map keeps its content clear of the menu.
     */
    @Override
    public void onMenuHeightChanged(int height) {
        if (mapView != null) {
            // For example, a menu 400 px high gives the map 400 px of bottom padding, so the map's
            // content stays in the part above the menu.
            mapView.setBottomPadding(height);
        }
    }

    @Override
    public void onCrewGroupsReset() {
        // The order's options are rebuilt for the new crew group (its requirements, a partner's
        // page).
        menuView.onOrderDataReloaded();
        // Another crew group can switch the menu's mode (special transport) and its footer.
        menuView.refresh();
        refreshMap();
    }

    @Override
    public void onCrewTypeCleared() {
        refreshMap();
    }

    @Override
    public void onAddressesEditRequested() {
        updateMapForMenuState();
    }

    @Override
    public void onDepartureSuggested() {
        updateMapForMenuState();
    }

    @Override
    public void onArrivalSuggested() {
        updateMapForMenuState();
    }

    @Override
    public void onAllAddressesEditing() {
        updateMapForMenuState();
    }

    // endregion

    // region MapViewBase.MapListener, MapViewTouchableLayer.TouchableLayerListener

    @Override
    public void onMapMoveStarted() {
        // Only a visible pin that is still lowered is lifted. A hidden pin never animates, and
        // repeated move events do not restart the lift.
        if (pinView.getVisibility() == View.VISIBLE && !pinView.isLifted()) {
            pinView.setLifted(true);
        }
    }

    @Override
    public void onMapIdle() {
        if (pinView.isLifted()) {
            // stopAnimation is passed as the callback for the end of lowering, so the animation
            // stops once the pin is down.
            pinView.lowerPin(pinView::stopAnimation);
        }
    }

    /**
     * The address found under the pin goes to the address the menu is picking on the map.
     */
    @Override
    public void onSuggestionsReady() {
        final AddressManager addressManager = AddressManager.getInstance();
        final AddressBeforeCreating address = addressManager.getCurrentOrder();
        // Nothing is written when the manager holds no current address.
        if (address == null) {
            return;
        }

        final OrderProvider orderProvider = OrderProvider.getInstance();
        if (addressManager.getAddressView() == AddressSelectionType.ARRIVAL) {
            // A negative selected index is clamped to 0. For example, -1 writes the first arrival
            // slot, and 2 writes slot 2.
            orderProvider.getOrderDetails().setArrivalAddress(address, Math.max(orderProvider.getSelectedArrivalIndex(), 0));
        } else {
            // Any view other than ARRIVAL, including null, writes the departure address.
            orderProvider.setDepartureAddress(address);
        }
        menuView.refresh();
    }

    /**
     * Every touch goes on to the map. A press marks the map as moved by the user.
     */
    @Override
    public void onMapTouchEvent(MotionEvent event) {
        ViewGroup mapContainer = findViewById(R.id.map_container);
        // The whole event stream, down, move and up, is dispatched to the map container, so the
        // map still gets the gestures the layer receives.
        mapContainer.dispatchTouchEvent(event);

        // Only ACTION_DOWN marks the interaction, so each gesture sets it once and not on every
        // move.
        if (mapView != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            mapView.setUserInteracted(true);
        }
    }

    // endregion
}
