/*
 * Entry screen for opened push notifications. It copies the push payload into PushManager, waits
 * for app cleanup, asks for permissions and then routes by push type to the order, bundle, auth,
 * referral, news, orders-list or main screen. handleIntent stores the payload and, when a VTM key
 * is pending, hands the push to InitialActivity. In loadStartup, each cleanup emission requests
 * permissions and each permission result calls routeByPushType. Order and bundle pushes update
 * OrderProvider, SpecialTransportRepository and related providers before the next screen starts.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Intent;
import android.text.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportOrder;
import ru.zenrenix.taxophone.util.CallUtils;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderLookupActivity;
import ru.zenrenix.taxophone.view.dialog.NetworkErrorDialog;

public class PushActivity extends OrderLookupActivity implements NetworkErrorDialog.NetworkErrorListener {

    @Override
    public void onTryAgain() {
        loadStartup();
    }

    @Override
    public void onCall() {
        // Unlike InitialActivity.onCall, this uses getPhoneNumber and does not finish the
        // activity.
        final String callNumber = TaxiCompanyProvider.getInstance().getPhoneNumber();

        if (!TextUtils.isEmpty(callNumber)) {
            CallUtils.makeCall(this, callNumber);
        }
    }

    @Override
    public void onChooseAnother() {
        super.showChooseAnotherScreen();
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void handleIntent() {
        // The extra is cast to a map of strings, and its "type" value becomes the PushManager
        // message type.
        final HashMap<String, String> data =
            (HashMap<String, String>)getIntent().getSerializableExtra("ru.zenrenix.taxophone.push_extra");
        final String type = data.get("type");
        PushManager.getInstance().setData(null);
        PushManager.getInstance().setData(data);
        PushManager.getInstance().setMessageType(null);
        PushManager.getInstance().setMessageType(type);

        // With a pending VTM key, the push is handed to InitialActivity, which reads the stored
        // push data from PushManager during its own routing.
        if (CityProvider.getInstance().isVtmKeyPending()) {
            InitialActivity.start(PushActivity.this);
            finish();
        }
    }

    @Override
    public void loadStartup() {
        // observeCleanup is subscribed on io, and each emission triggers requestPermissions while
        // its value is ignored. Each permission result, whatever its grant state, calls
        // routeByPushType on the main thread.
        Disposable subscription = AppCleaner.getInstance().observeCleanup()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap(__ -> loadPushAuthStep(__))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                (Consumer<com.tbruyelle.rxpermissions2.Permission>) permissionResult -> onPermissionResult(permissionResult),
                (Consumer<Throwable>) e -> handlePushError(e)
            );

        disposables.add(subscription);
    }

    public void routeByPushType() {
        // Checks run in order and the first match wins: an order-state push goes to the bundle
        // flow, and an order push goes to the finish/crew flow. Auth, referral and news come next,
        // and routeDefault handles the rest.
        if (PushManager.getInstance().isOrderStateMessage()) {
            handlePushOrder();
        } else if (PushManager.getInstance().isOrderMessage()) {
            handleOrderFinish();
        } else if (PushManager.getInstance().isAuthRequired()) {
            AuthActivity.startNewAuth(PushActivity.this);
        } else if (PushManager.getInstance().handleReferralCode()) {
            ReferralCodeSharingActivity.start(PushActivity.this);
        } else if (PushManager.getInstance().handleClientNews()) {
            NewsActivity.openDetail(this);
        } else {
            routeDefault();
        }
    }

    public void routeDefault() {
        // A current order opens the order flow only if the push id matches a known order;
        // otherwise the main screen opens. Several current orders open the list, and none opens
        // the main screen.
        if (OrderProvider.getInstance().hasCurrentOrder()) {
            if (hasOrderWithId(PushManager.getInstance().getOrderId())) {
                handleOrderFinish();
            } else {
                MainActivity.launch(this);
            }
        } else if (OrderProvider.getInstance().hasCurrentOrders()){
            OrdersActivity.start(this);
        } else {
            MainActivity.launch(this);
        }
    }

    /**
     * Repeats handleIntent and loadStartup when another intent arrives for this instance.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent();
        loadStartup();
    }

    private io.reactivex.ObservableSource loadPushAuthStep(Boolean cleared) throws Exception {
        // Returns the permission request stream, whose elements the Permission consumer in
        // loadStartup receives.
        return getRequestBuilder().requestPermissions();
    }

    private void openBundleFromPush(long bundleId, List<TransportOrder> transportOrders) throws Exception {
        routeToBundleScreen(transportOrders, bundleId);
    }

    private void onPermissionResult(com.tbruyelle.rxpermissions2.Permission permissionResult) throws Exception {
        routeByPushType();
    }

    private static void logPushError(Throwable e) throws Exception {
        Logger.getInstance().logException(e);
    }

    private void routeToBundleScreen(List<TransportOrder> orders, long bundleId) {
        // With exactly one bundle, the one whose id matches the push is made current, with its
        // first transport order selected, and its status screen opens. For example, one bundle
        // with a different id launches nothing.
        final Map<OrderBundle, ?> bundleMap = SpecialTransportRepository.getInstance().getBundleItems();

        if (bundleMap != null && bundleMap.size() == 1) {
            final SpecialTransportRepository repo = SpecialTransportRepository.getInstance();

            Set<OrderBundle> bundleSet = repo.getBundleItems().keySet();

            if (!bundleSet.isEmpty()) {
                for (OrderBundle orderBundle : bundleSet) {
                    if (orderBundle == null) continue;
                    if (orderBundle.getBundleId() != bundleId) continue;

                    repo.setBundleId(bundleId);
                    repo.setOrderBundle(orderBundle);
                    repo.setSelectedItem(orders.get(0));

                    SpecialTransportBundleStatusActivity.launch(this);
                    break;
                }
            }
        } else if (bundleMap != null && bundleMap.size() > 1) {
            // More than one bundle opens the orders list; a null or empty map falls to the main
            // screen.
            OrdersActivity.start(this);
        } else {
            MainActivity.launch(this);
        }
    }

    private void handlePushError(Throwable e) throws Exception {
        // Logs the error and shows the network dialog; onTryAgain then re-runs loadStartup.
        Logger.getInstance().logException(e);
        super.showNetworkErrorDialog(this);
    }

    private void handlePushOrder() {
        // An empty bundle id does nothing, and a non-numeric one is only logged.
        final String orderBundleId = PushManager.getInstance().getOrderBundleId();

        if (TextUtils.isEmpty(orderBundleId) == false) {
            try {
                final long bundleId = Long.parseLong(orderBundleId);
                final SpecialTransportRepository repo = SpecialTransportRepository.getInstance();

                // The bundle map is loaded first and its value discarded, then the items for this
                // bundle id are loaded and passed to routeToBundleScreen on the main thread.
                // Stream errors are only logged, with no dialog.
                Disposable subscr = repo.loadBundleMap()
                    .ignoreElement()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .andThen(repo.loadBundleItems(bundleId))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        transportOrders -> openBundleFromPush(bundleId, transportOrders),
                        e -> logPushError(e)
                    );

                disposables.add(subscr);
            } catch (NumberFormatException e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    private void handleOrderFinish() {
        // Active order: the flag is cleared, then crew selection opens. Finished order: the finish
        // screen opens and the method stops. Neither: crew selection opens directly.
        if (OrderProvider.getInstance().hasActiveOrder()) {
            OrderProvider.getInstance().setActiveOrder(false);
        } else if (OrderProvider.getInstance().isOrderFinished()){
            FinishOrderActivity.launch(PushActivity.this);
            return;
        }

        openCrewSelection();
    }

    private void openCrewSelection() {
        String orderId = PushManager.getInstance().getOrderId();

        if (!TextUtils.isEmpty(orderId)) {
            // A parse failure leaves this at 0, so an empty, non-numeric, zero or negative id
            // opens nothing.
            long newOrderId = 0;

            try {
                newOrderId = Long.parseLong(orderId);
            } catch (NumberFormatException e) {
                Logger.getInstance().logException(e);
            }

            if (newOrderId > 0) {
                // Switching to a different order resets payment, crew types and special-transport
                // state and marks the order for refresh. The same id keeps its state and only
                // reopens crew selection.
                if (OrderProvider.getInstance().getCurrentOrderId() != newOrderId) {
                    OrderProvider.getInstance().setOrderId(newOrderId);
                    OrderProvider.getInstance().setCrewSelectionMode(true);
                    PaymentProvider.getInstance().clearPaymentState();
                    CrewTypesProvider.getInstance().setCrewTypesChanged(true);
                    SpecialTransportRepository.getInstance().setActive(false);
                    CrewTypesProvider.getInstance().clearCache();
                    OrderProvider.getInstance().setNeedsRefresh(true);
                }

                // Chat pushes use the order-specific crew screen.
                if (PushManager.getInstance().isChatMessage()) {
                    SelectCrewActivity.startForOrder(this);
                } else {
                    SelectCrewActivity.start(this);
                }
            }
        }
    }
}
