/*
 * Boot screen that waits for a location fix or a 4-second timeout, loads cities and startup data,
 * sends the user to the screen that fits their auth, push, order and bundle state, and then
 * finishes itself. onCreate starts the location check. Whichever comes first of a fix, the timer
 * or a disabled-location result calls finishLoading, which pushes true into gpsReadySubject only
 * once. loadStartup loads cities and then the request builder's prepare step, and
 * routeToNextScreen then either picks city or VTM selection or calls startRouting. startRouting
 * combines the cleanup stream with gpsReadySubject, chains the auth and crew checks and hands the
 * result to routeAfterLoad on the main thread.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.AddressManager;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.auth.exceptions.AuthException;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;
import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.location.LocationCache;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.util.CallUtils;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderLookupActivity;
import ru.zenrenix.taxophone.view.dialog.DataLossDialog;
import ru.zenrenix.taxophone.view.dialog.NetworkErrorDialog;

public class InitialActivity extends OrderLookupActivity implements NetworkErrorDialog.NetworkErrorListener, DataLossDialog.DataLossDialogListener {

    private static final String TAG_LOG_LOAD = "Initial_load";
    private static final String BLACK_LIST_DIALOG_TAG = "BLACK_LIST_DIALOG_TAG";

    /**
     * A BehaviorSubject keeps its last value, so if finishLoading fires before startRouting
     * subscribes, combineLatest still receives true at once.
     */
    private final io.reactivex.subjects.BehaviorSubject<Boolean> gpsReadySubject = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * Set only by finishLoading. It guards the one-time emission and stops the location and timer
     * paths from both logging an exit message.
     */
    private final AtomicBoolean exitFlag = new AtomicBoolean(false);

    /**
     * Pending 4-second fallback. It is null after disposeTimer.
     */
    private Disposable timerSubscription;

    private TextView dotsView;
    /**
     * Interval that cycles the dots text. It is disposed in onDestroy.
     */
    private Disposable dotsSubscription;

    /**
     * checkGpsAndStart runs before showLoadingState, so when location is off finishLoading has
     * already emitted and the loading views are hidden at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showLoadingState(checkGpsAndStart());
        processFavoriteId();
    }

    /**
     * Stops the timer and the dots interval so that neither calls back into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        disposeTimer();
        disposeDots();
        super.onDestroy();
    }

    /**
     * Passes the launch intent to ReferralProvider. requestLocation later skips the location
     * request when the referral is reported as handled.
     */
    @Override
    public void handleIntent() {
        ReferralProvider.getInstance().processIntent(getIntent());
    }

    /**
     * Called on a location fix. It logs only when it beats the timer, then cancels the timer so
     * onTimerExpired does not fire later, and then ends loading.
     */
    private void exitByCoords() {
        if (!exitFlag.get()) {
            Logger.getInstance().logTagged(getClass(), TAG_LOG_LOAD, "exit by coords obtained");
        }

        disposeTimer();
        finishLoading();
    }

    /**
     * The class-level lock makes the check and set of exitFlag one step across the location and
     * timer callbacks. As a result, location caching is enabled and true reaches gpsReadySubject
     * only once.
     */
    private void finishLoading() {
        synchronized (InitialActivity.class) {
            if (!exitFlag.get()) {
                LocationCache.getInstance().setEnabled(true);
                exitFlag.set(true);
                gpsReadySubject.onNext(true);
            }
        }
    }

    /**
     * When the referral is already handled, no location is requested, and loading then ends only
     * through the 4-second timer.
     */
    private void requestLocation() {
        if (!ReferralProvider.getInstance().isReferralHandled()) {
            requestSingleLocation(location -> onLocation(location), false);
        }
    }

    /**
     * Emits only after both sources have emitted, and again on every later emission from either.
     * The value is true only when cleanup reports true and GPS is ready.
     */
    private Observable<Boolean> combineStartupState() {
        return Observable.combineLatest(
            AppCleaner.getInstance().observeCleanup(),
            gpsReadySubject,
            (cleared, gpsReady) -> combineFlags(cleared, gpsReady)
        );
    }

    /**
     * An unauthorized user has nothing to check, so a single true lets routing go on to
     * AuthActivity.
     */
    private Observable<Boolean> loadAuthState() {
        if (AuthProvider.getInstance().isAuthorized()) {
            return AppCleaner.getInstance().observeAuthRequired();
        } else {
            return Observable.just(true);
        }
    }

    /**
     * Same shape as loadAuthState, but uses the crew-check stream.
     */
    private Observable<Boolean> loadCrewState() {
        if (AuthProvider.getInstance().isAuthorized()) {
            return AppCleaner.getInstance().observeCrewCheck();
        } else {
            return Observable.just(true);
        }
    }

    /**
     * The flatMap stages ignore their input. Each emission of the combined flag starts the next
     * stream, so the Boolean that reaches routeAfterLoad is the one emitted by loadCrewState
     * (through loadAuthStep), not the combined flag.
     */
    private void startRouting() {
        final OrderProvider orderProvider = OrderProvider.getInstance();
        final SpecialTransportRepository specialRepo = SpecialTransportRepository.getInstance();

        Disposable subscription = combineStartupState()
            .flatMap(loaded -> loadCrewStep(loaded))
            .flatMap(loaded -> loadAuthStep(loaded))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                (Consumer<Boolean>) loaded -> routeAfterLoad(specialRepo, orderProvider, loaded),
                (Consumer<Throwable>) e -> handleStartupError(e)
            );

        disposables.add(subscription);
    }

    /**
     * Wrapped in Completable.defer in loadStartup, so prepare is called only after the cities have
     * loaded.
     */
    private CompletableSource loadStartupSource() throws Exception {
        return getRequestBuilder().prepare();
    }

    /**
     * Second flatMap stage in startRouting. It returns the crew-check stream.
     */
    private io.reactivex.ObservableSource<Boolean> loadAuthStep(Boolean loaded) throws Exception {
        return loadCrewState();
    }

    private static Boolean combineFlags(Boolean cleared, Boolean gpsReady) throws Exception {
        return cleared && gpsReady;
    }

    /**
     * Cycles by current length: "" → "." → ".." → "..." → "", one step per 750 ms tick, so a full
     * cycle takes 3 seconds. The tick value is unused, and text of any other length is left as it
     * is.
     */
    private void animateDots(long tick) {
        switch (dotsView.getText().toString().length()) {
            case 0:
                dotsView.setText(".");
                break;
            case 1:
                dotsView.setText("..");
                break;
            case 2:
                dotsView.setText("...");
                break;
            case 3:
                dotsView.setText("");
                break;
        }
    }

    /**
     * Starts with no extras, so getFavoriteId returns -1 and no saved address is removed.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, InitialActivity.class);
        context.startActivity(starter);
    }

    /**
     * Three AuthException subtypes each get their own dialog, and any other error is treated as a
     * network problem. The error is logged in every case.
     */
    private void handleStartupError(Throwable e) throws Exception {
        if (e instanceof AuthException.AuthUnknownUserException) {
            showMobileAppNotAllowedDialog();
        } else if (e instanceof AuthException.AuthBlockedException) {
            showClientNotRegisteredDialog();
        } else if (e instanceof AuthException.AuthBlackListException) {
            showBlackListDialog();
        } else {
            showNetworkErrorDialog(InitialActivity.this);
        }

        Logger.getInstance().logException(e);
    }

    /**
     * A false value does nothing and leaves the loading screen up. On true, an unauthorized user
     * or an incomplete profile goes to auth; otherwise push data, then order and bundle counts,
     * decide the screen. After routing, the locale is reapplied if it changed, pending analytics
     * are sent and the activity finishes.
     */
    private void routeAfterLoad(
            SpecialTransportRepository specialRepo,
            OrderProvider orderProvider,
            Boolean loaded
    ) throws Exception {
        if (loaded) {
            AuthProvider authProvider = AuthProvider.getInstance();
            if (!authProvider.isAuthorized() || !authProvider.isProfileComplete()) {
                hideLoadingViews();
                AuthActivity.startNewAuth(InitialActivity.this);
            } else {
                // Read before handlePushIntent, which may clear the push data.
                String pushOrderId = PushManager.getInstance().getOrderId();

                // A push consumed here returns early, which skips the locale, analytics and
                // finish() steps below.
                if (handlePushIntent()) return;

                // Bundles are counted only when special transport is available, so otherwise
                // bundles never affect the choice below.
                int orderCount = OrderProvider.getInstance().getOrdersCount();
                int bundleCount = isSpecialTransportAvailable()
                    ? specialRepo.getBundleCount()
                    : 0;

                // Examples: 0 orders and 1 bundle with no forced reload open the bundle status
                // screen. 1 order and 0 bundles select that order and route by its state, even
                // with a forced reload. 0 and 0, or any other forced reload, open the main screen.
                // Anything else, such as 2 orders, opens the orders list.
                if (bundleCount == 1 && orderCount == 0 && !specialRepo.isForceReload()) {
                    hideLoadingViews();
                    openSpecialTransportBundle();
                } else if (orderCount == 1 && bundleCount == 0) {
                    // The single order becomes current before routeByOrderState checks its state.
                    orderProvider.setOrderId(((Order) orderProvider.getOrders().get(0)).getId());
                    hideLoadingViews();
                    routeByOrderState(PushManager.getInstance().isChatMessage(), pushOrderId);
                } else if ((orderCount < 1 && bundleCount < 1) || specialRepo.isForceReload()) {
                    hideLoadingViews();
                    MainActivity.launch(InitialActivity.this);
                } else {
                    hideLoadingViews();
                    OrdersActivity.start(InitialActivity.this);
                }
                // The company's current policy not yet accepted: its screen goes over the one
                // started above.
                if (!authProvider.isPrivacyAccepted()) PrivacyVersionUpdatedActivity.start(InitialActivity.this);
            }

            // Runs for both the auth branch and the routed branch, after the next screen has been
            // started.
            if (LocaleProvider.getInstance().isLocaleChanged(this)) {
                LocaleProvider.getInstance().applyLocale();
            }

            AnalyticsProvider.getInstance().sendPendingEvents();
            finish();
        }
    }

    // Показывает или скрывает поиск координат с анимацией трёх точек
    private void showLoadingState(boolean show) {
        // dotsView is kept in a field because animateDots and hideLoadingViews use it later.
        TextView msgView = findViewById(R.id.msg);
        dotsView = findViewById(R.id.dots);

        if (show) {
            final int textColor = getSplashTextColor();
            msgView.setTextColor(textColor);
            msgView.setText(R.string.initial_activity_obtaining_coordinates_msg);

            dotsView.setTextColor(textColor);
            dotsView.setText("");

            startDotsAnimation();
            tintProgressBar();
        } else {
            hideLoadingViews();
        }
    }

    /**
     * With an active order, the flag is cleared first. A chat push then opens the order's crew
     * screen, a push id that matches a known order (or no id) opens crew selection, and any other
     * id opens the main screen. A finished order opens the finish screen.
     */
    private void routeByOrderState(boolean chatMessage, String orderId) {
        if (OrderProvider.getInstance().hasActiveOrder()) {
            final OrderProvider orderProvider = OrderProvider.getInstance();
            orderProvider.setActiveOrder(false);
            if (chatMessage) {
                SelectCrewActivity.startForOrder(this);
            } else if (hasOrderWithId(orderId) || orderId == null) {
                SelectCrewActivity.start(this);
            } else {
                MainActivity.launch(this);
            }
        } else if (OrderProvider.getInstance().isOrderFinished()){
            FinishOrderActivity.launch(this);
        } else {
            // Neither active nor finished: nothing starts, and this method does not finish the
            // activity.
            return;
        }
        finish();
    }

    /**
     * First flatMap stage in startRouting. It returns the auth-required stream.
     */
    private io.reactivex.ObservableSource<Boolean> loadCrewStep(Boolean loaded) throws Exception {
        return loadAuthState();
    }

    /**
     * The Location value is not used; only the arrival of a fix matters.
     */
    private void onLocation(Location location) {
        exitByCoords();
    }

    /**
     * A TimeZoneException is dropped with no log or dialog. Other errors are logged and show the
     * network dialog, whose onTryAgain callback here calls loadStartup again.
     */
    private void handleLoadError(Throwable e) throws Exception {
        if (!(e instanceof TimeZoneProvider.TimeZoneException)) {
            Logger.getInstance().logException(e);
            super.showNetworkErrorDialog(this);
        }
    }

    /**
     * A positive FAVORITE_ID extra removes that saved address. A value of -1 from getFavoriteId,
     * or 0, means there is nothing to remove.
     */
    private void processFavoriteId() {
        long favoriteId = getFavoriteId();

        if (favoriteId > 0) {
            AddressManager.getInstance().removeSavedAddress(favoriteId);
        }
    }

    private long getFavoriteId() {
        Intent intent = getIntent();

        if (intent == null) {
            return -1;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            return -1;
        }

        // getLong returns 0 when the key is missing, and processFavoriteId ignores that value too.
        return extras.getLong("FAVORITE_ID");
    }

    // Скрывет все элементы отображающие загрузку
    private void hideLoadingViews() {
        // dotsView must already have been set by showLoadingState, which onCreate calls first.
        findViewById(R.id.msg).setVisibility(View.GONE);
        dotsView.setVisibility(View.GONE);
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    // Цвет текста вычисляем от доминантного цвета слэша в зависимости от его яркости
    private int getSplashTextColor() {
        final int dominantColor = DrawableUtils.getDominantColor(R.drawable.splash);

        // A luminance below 127 darkens the dominant colour by 0.45, and 127 or above lightens it
        // by 0.65. The dominant colour is fetched again on every call, so showLoadingState and
        // tintProgressBar each fetch it once.
        return DrawableUtils.getLuminance(dominantColor) < 127
                ? DrawableUtils.darken(dominantColor, 0.45F)
                : DrawableUtils.lighten(dominantColor, 0.65F);
    }

    // Tint для progress bar задаем на базе доминантного цвета картинки слэша
    private void tintProgressBar() {
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        // Sets the bar's background to the same colour as the loading text.
        progressBar.setBackgroundColor(getSplashTextColor());
    }

    private void startDotsAnimation() {
        // The first tick comes after 750 ms. Ticks are delivered on the main thread because
        // animateDots changes the view.
        dotsSubscription = Observable.interval(750L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (Consumer<Long>) tick -> animateDots(tick),
                        (Consumer<Throwable>) Logger.getInstance()::logException
                );
    }

    // Взвращает true если GPS запущен, false если GPS выключен
    private boolean checkGpsAndStart() {
        // From Android M on, the location permission must also be granted; before M, only the
        // provider switch is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? hasLocationPermission() && isLocationProviderEnabled()
                : isLocationProviderEnabled()
        ) {
            // The location request and the 4-second timer both run, and whichever ends first calls
            // finishLoading.
            requestLocation();
            startTimer();
            return true;
        } else {
            // With location off, loading ends at once so that routing is not held up.
            Logger.getInstance().logTagged(getClass(), TAG_LOG_LOAD, "gps disabled");
            disposeTimer();
            finishLoading();
            return false;
        }
    }

    private void disposeTimer() {
        // Nulling after dispose lets later calls skip this block. A subscription that is already
        // disposed is left as it is.
        if (timerSubscription != null && !timerSubscription.isDisposed()) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    private void disposeDots() {
        if (dotsSubscription != null && !dotsSubscription.isDisposed()) {
            dotsSubscription.dispose();
            dotsSubscription = null;
        }
    }

    private void startTimer() {
        // The 4000 ms fallback for when no location fix arrives. Its callback runs on the main
        // thread.
        timerSubscription = Completable.timer(4000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> onTimerExpired(),
                        Logger.getInstance()::logException
                );
    }

    /**
     * Logs only when the timer beats the location fix. finishLoading ignores the call if loading
     * has already finished.
     */
    private void onTimerExpired() {
        if (!exitFlag.get()) {
            Logger.getInstance().logTagged(getClass(), TAG_LOG_LOAD, "exit by timer");
        }

        finishLoading();
    }

    /**
     * City selection is checked first, then VTM selection, and either one leaves this activity.
     * Only when neither is needed is the current company passed to AppCleaner and routing started.
     */
    public void routeToNextScreen() {
        if (CityProvider.getInstance().needsCitySelection()) {
            SelectCityActivity.startForCityChange(this);
            finish();
        } else if (CityProvider.getInstance().needsVtmSelection()) {
            SelectVtmActivity.start(this);
            finish();
        } else {
            loadCityData();
            startRouting();
        }
    }

    @Override
    public void loadStartup() {
        // Cities load on the io scheduler and prepare runs after they complete; routeToNextScreen
        // then runs on the main thread. The subscription is kept in disposables.
        Disposable subscription = CityProvider.getInstance()
                .loadCities()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(Completable.defer(() -> loadStartupSource()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::routeToNextScreen,
                        e -> handleLoadError(e)
                );

        disposables.add(subscription);
    }

    /**
     * Retry from the network error dialog restarts the whole startup load.
     */
    @Override
    public void onTryAgain() {
        loadStartup();
    }

    @Override
    public void onChooseAnother() {
        super.showChooseAnotherScreen();
    }

    @Override
    public void onCall() {
        // Finishes the activity only when the call number is non-empty; otherwise the activity
        // stays.
        final String callNumber = TaxiCompanyProvider.getInstance().getCallNumber();

        if (!TextUtils.isEmpty(callNumber)) {
            CallUtils.makeCall(this, callNumber);
            finish();
        }
    }

    /**
     * Nothing is done when the error is acknowledged.
     */
    @Override
    public void onErrorAcknowledged() {}

    @Override
    public void onCallAndExit() {
        // Uses getPhoneNumber rather than the getCallNumber that onCall uses, and does not finish
        // the activity.
        final String phone = TaxiCompanyProvider.getInstance().getPhoneNumber();

        if (phone != null) {
            CallUtils.makeCall(this, phone);
        }
    }

    @Override
    public void onExit() {
        finish();
    }

    private void loadCityData() {
        // Gives AppCleaner the current company before the startup streams in startRouting run.
        final TaxiCompany company = CityProvider.getInstance().getCurrentCompany();
        AppCleaner.getInstance().setSelectedCompany(company);
    }

    /**
     * Callback of the city offer dialog. It switches to the push's VTM key, clears order state and
     * relaunches this activity so loading runs again for that key.
     */
    private void openOrderFromPush() {
        CityProvider.getInstance().setVtmKey(PushManager.getInstance().getVtmKey());
        AppCleaner.getInstance().clearOrderState();
        start(this);
        finish();
    }

    private boolean handlePushIntent() {
        // Order-state pushes return false, so the normal count-based routing in routeAfterLoad
        // handles them.
        if (PushManager.getInstance().isOrderStateMessage()) {
            return false;
        } else if (PushManager.getInstance().checkVtmKeyMismatch() && !PushManager.getInstance().isForeground()) {
            // Setting foreground first makes the !isForeground condition fail on any later pass,
            // so the offer is not shown twice.
            PushManager.getInstance().setForeground(true);
            showCityOfferDialog(() -> openOrderFromPush());
            return true;
        } else if (PushManager.getInstance().isOrderMessage()) {
            final String orderIdStr = PushManager.getInstance().getOrderId();

            if (TextUtils.isEmpty(orderIdStr)) {
                return false;
            } else {
                OrderProvider.getInstance().setOrderId(Long.parseLong(orderIdStr));
                // The chat flag is read before the push data and message type are cleared below.
                final boolean isChatMessage = PushManager.getInstance().isChatMessage();
                PushManager.getInstance().setData(null); // очищаем данные
                PushManager.getInstance().setMessageType(null);
                routeByOrderState(isChatMessage, orderIdStr);
                return true;
            }
        }

        return false;
    }

    private void openSpecialTransportBundle() {
        // Uses the first non-null bundle key in the map's iteration order. If the map is empty or
        // holds only null keys, nothing is launched.
        if (!isSpecialTransportAvailable()) return;

        final SpecialTransportRepository repo = SpecialTransportRepository.getInstance();
        final Map<OrderBundle, ?> bundleItems = repo.getBundleItems();

        if (!bundleItems.isEmpty()) {
            for (OrderBundle orderBundle : bundleItems.keySet()) {
                if (orderBundle == null) continue;

                repo.setBundleId(orderBundle.getBundleId());
                repo.setOrderBundle(orderBundle);

                final List<AddressAfterCreating> addresses = orderBundle.getAddresses();
                // The first address, when present, becomes the preliminary order address.
                if (addresses != null && !addresses.isEmpty() && addresses.get(0) != null) {
                    OrderProvider.getInstance().setPreliminaryAddress(new AddressBeforeCreating(addresses.get(0)));
                }

                // The bundle is marked active before its status screen starts, and the loop stops
                // after the first launch.
                repo.setActive(true);
                SpecialTransportBundleStatusActivity.launch(this);
                finish();
                break;
            }
        }
    }

    protected void showBlackListDialog() {
        // The black-list case reuses DataLossDialog, with this activity handling its callbacks.
        final DataLossDialog dialog = new DataLossDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), BLACK_LIST_DIALOG_TAG);
    }
}
