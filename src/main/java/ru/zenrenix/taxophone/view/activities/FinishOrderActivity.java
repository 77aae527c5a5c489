/*
 * Runs the screen shown after a ride ends: it watches the order stream, fills one container with a
 * payment-options, payment-distribution or completion view, and settles the payment as
 * cash/corporate/bonus, a card charge with code or web-form confirmation, or Google Pay. Each
 * order emission passes through onOrderUpdated and onOrderStatusChanged on the main thread, then
 * isRatingNeeded lets some through to a payment request on the io scheduler whose result reaches
 * handlePaymentResult. Payment state lives in the PaymentProvider singleton and is read again at
 * each step, while the boolean fields here keep setup, dialogs and toasts from repeating.
 * Subscriptions go into one CompositeDisposable that onPaymentSuccess, onCompleted and onDestroy
 * clear. paymentToken must be set, from a web-form URL or a payment waiting for confirmation,
 * before checkPaymentStatus or confirmPayment run.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment.models.OrderPayment;
import ru.zenrenix.taxophone.provider.payment.models.Payment;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;
import ru.zenrenix.taxophone.view.dialog.CardAuthDialog;
import ru.zenrenix.taxophone.view.dialog.FinishOrderCancelledDialog;
import ru.zenrenix.taxophone.view.dialog.RateAppDialog;
import ru.zenrenix.taxophone.view.dialog.SimpleConfirmDialog;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentDistributionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import ru.zenrenix.taxophone.ui.callbacks.BaseActivity;

/**
 * The dialogs and the three content views created here get this activity as their listener, so
 * their buttons call back into the payment flow below.
 */
public class FinishOrderActivity extends BaseActivity implements RateAppDialog.RateAppListener,
        CardAuthDialog.CardAuthListener,
        FinishOrderCompletionView.CompletionListener,
        FinishOrderPaymentDistributionView.DistributionListener,
        FinishOrderPaymentOptionsView.PaymentOptionsListener {

    /**
     * Set by the first order emission so checkPendingPayment, showInitialView and, unless opened
     * from payment, checkPaymentState run once per instance; onFirstLaunch also reads it to avoid
     * building the initial view twice.
     */
    private boolean initialized;
    /**
     * Set when a card or Google Pay charge starts and reset on every onResume; while true,
     * isRatingNeeded passes each card-order emission on to fetchPaymentForOrder.
     */
    private boolean needsRefresh;
    /**
     * Keeps the cancellation dialog to one showing although an aborted order may be emitted many
     * times.
     */
    private boolean cancelDialogShown;
    private boolean rateDialogShown;
    /**
     * Limits the payment error toast to one per attempt; startPayment and processCardPayment reset
     * it when a new charge begins.
     */
    private boolean errorShown;

    /**
     * Set when referral sharing opens; onResume then may show the rate dialog, and
     * onClientTypesLoaded stops opening sharing again.
     */
    private boolean referralPending;
    /**
     * True from the start of a charge until onPaymentSuccess or handlePaymentError; while true,
     * onOrderStatusChanged neither dismisses the progress dialog nor shows the error toast.
     */
    private boolean paymentInProgress;
    /**
     * Set after the first fully-paid emission has shown the type-changed dialog; it stops that
     * branch from repeating and is required before showPaymentFailureDialog shows anything.
     */
    private boolean paymentFailed;
    /**
     * Cleared when the type-changed dialog is confirmed and set again by the failure dialog's
     * button; the failure dialog appears only while this is false.
     */
    private boolean canRetry = true;
    /**
     * Makes the distribution view's entry animation run once even though refreshViews runs on
     * every emission.
     */
    private boolean distributionShown;

    private ProgressDialog progressDialog;
    /**
     * Kept apart from the composite so handlePaymentResult can end the running charge after a
     * final result while other subscriptions go on.
     */
    private Disposable paymentDisposable;
    /**
     * Holds the Google Pay charge chain from processCardPayment, ended the same way as
     * paymentDisposable.
     */
    private Disposable distributionDisposable;
    private Disposable ordersDisposable;
    /**
     * Either the web-form URL found by startPayment or the payment id from handlePaymentAction;
     * fetchPaymentStatus and confirmCardAuth both read it.
     */
    private String paymentToken;
    private FinishOrderPaymentOptionsView optionsView;
    private FinishOrderCompletionView completionView;
    private FinishOrderPaymentDistributionView distributionView;

    private final CompositeDisposable disposables = new CompositeDisposable();

    public static void launch(final Context context) {
        // The flag is static, so it is shared by every instance and the last launch call decides
        // how the next onCreate behaves.
        openedFromPayment = false;
        context.startActivity(new Intent(context, FinishOrderActivity.class));
    }

    private static boolean openedFromPayment;

    public static void launchFromPayment(final Context context) {
        openedFromPayment = true;
        context.startActivity(new Intent(context, FinishOrderActivity.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The progress dialog must exist before onFirstLaunch or any order emission, since both
        // show or dismiss it.
        setContentView(R.layout.activity_finish_order);

        createProgressDialog();
        subscribeToOrders();

        // When launched through launchFromPayment, the initial view and payment check run at once
        // instead of waiting for the first order; onOrderUpdated still runs the rest of its setup
        // on the first emission but skips the payment check.
        if (openedFromPayment) {
            onFirstLaunch();
        }

        // Checked on each creation, so unread news opens on top of this screen every time it is
        // created.
        if (PushManager.getInstance().hasUnreadNews()) {
            NewsActivity.openDetail(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the subscriptions first stops main-thread callbacks from touching views or
        // dialogs after the activity is gone.
        disposeAll();

        if (optionsView != null) {
            optionsView.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Paired with startConnectivityListening in onResume so listening only happens while the
        // screen is in front.
        stopConnectivityListening();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After returning, a card order's emissions pass isRatingNeeded only when the payment
        // waits for confirmation and the provider reports it completed.
        needsRefresh = false;
        redirectToInitial();
        startConnectivityListening();

        // Returning from the referral sharing screen opened by openReferralSharing shows the rate
        // dialog if the provider still reports a pending referral.
        if (referralPending && !rateDialogShown && ReferralProvider.getInstance().isReferralPending()) {
            showRateAppDialog();
        }
    }

    @Override
    public void onBackPressed() {
        pendingRedirect = null;
        super.onBackPressed();
    }

    @Override
    protected void onReloadOrders() {
        // Rebuilds the order subscription only when it has ended, for example after
        // onPaymentSuccess cleared all subscriptions.
        subscribeToOrders();
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        // The user cannot close it; only the payment callbacks dismiss it.
        progressDialog.setCancelable(false);
    }

    private void subscribeToOrders() {
        // Called from onCreate and again from onReloadOrders; a new subscription is built only
        // when ordersDisposable is null or fails the isDisposed() check, otherwise the existing one is
        // kept.
        if (ordersDisposable != null && !ordersDisposable.isDisposed()) {
            return;
        }

        //Get data from OrderProvider
        ordersDisposable = OrderProvider
                .getInstance()
                .observeOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::onOrderUpdated)
                .map(this::onOrderStatusChanged)
                .filter(this::isRatingNeeded)
                .observeOn(Schedulers.io())
                .flatMapSingle(FinishOrderActivity::fetchPaymentForOrder)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::handlePaymentError)
                .retry()
                .subscribe(this::handlePaymentResult, this::handlePaymentError);

        disposables.add(ordersDisposable);
    }

    private ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order onOrderStatusChanged(final ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) {
        // A success not yet fully paid finishes via onPaymentSuccess, which also clears this very
        // subscription; a failure dismisses progress and shows the toast only when no charge of
        // this screen is running.
        final OrderPayment payment = PaymentProvider.getInstance().getOrderPayment();

        if (payment.isStatusSuccess() && !payment.isFullyPaid()) {
            onPaymentSuccess();

        } else if (payment.isStatusFailed() && !payment.isFullyPaid()) {
            if (!paymentInProgress) {
                progressDialog.dismiss();
            }

            if (!errorShown && !paymentInProgress) {
                errorShown = true;
                showPaymentError();
            }
        }

        return order;
    }

    /**
     * && binds tighter than ||: a payment waiting for confirmation that the provider reports
     * completed passes, and so does any card payment while needsRefresh is true, whatever its
     * status.
     */
    private boolean isRatingNeeded(final ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) {
        final PaymentProvider paymentProvider = PaymentProvider.getInstance();
        final OrderPayment paymentToCheck = paymentProvider.getOrderPayment();
        final boolean paymentSuccess = paymentProvider.isPaymentCompleted();
        final boolean finished = paymentToCheck.isStatusWaitingConfirm();
        final boolean card = paymentToCheck.isCard();

        return finished && paymentSuccess || card && needsRefresh;
    }

    /**
     * Static so the chain can use it as a method reference; it only hands the order to the
     * provider's payment request.
     */
    private static SingleSource<CardPayment> fetchPaymentForOrder(final ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) throws Exception {
        return PaymentProvider.getInstance().requestPaymentForOrder(order);
    }

    private ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order onOrderUpdated(final ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) {
        // First-emission setup in this order: the pending card payment lookup, then the initial
        // view, then the payment state check that may start paying.
        if (!initialized) {
            initialized = true;
            checkPendingPayment();
            showInitialView();

            if (!openedFromPayment) {
                checkPaymentState();
            }
        }

        // Runs on every emission so visible views animate or reload their statistics with fresh
        // data.
        refreshViews();

        final PaymentProvider paymentProvider = PaymentProvider.getInstance();
        final OrderPayment payment = paymentProvider.getOrderPayment();

        if (order.isFinished()) {
            final double card = payment.getCard();
            final boolean isCard = payment.isCard();
            final double price = payment.getPrice();
            final double paid = payment.getPaid();

            // Example: a finished card order with price 500, paid 500 and card share 0, while card
            // auth is required, is paid at once and shown as complete; the exact == on doubles
            // means 499.999 would not match.
            if (isCard && card <= 0.0 && paid == price && paymentProvider.isCardAuthRequired()) {
                payOrder();
                progressDialog.dismiss();
                showCompletionView();
                return order;
            }
        }

        // Fires once: showPaymentTypeChangedDialog returns early when paymentFailed is true, so it
        // must be called before the flag is set.
        if (payment.isFullyPaid() && !paymentFailed) {
            showPaymentTypeChangedDialog();
            paymentFailed = true;
            showOptionsView();
            applyPaymentToOrder();
            return order;
        }

        // A nonzero cashless share shows completion even for an order that is neither finished nor
        // closed.
        if (order.isFinished() || order.isClosed() || payment.getCashless() != 0.0) {
            showCompletionView();
        }

        // Each emission of a closed order loads client types again; errors are only logged.
        if (order.isClosed()) {
            disposables.add(ClientTypeManager.getInstance().loadClientTypes()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onClientTypesLoaded, FinishOrderActivity::logError));
        }


        // Not cancelable, so only the dialog's button, wired to onCompleted, leaves the screen;
        // the order's own message replaces the default only when non-empty.
        if (order.isAborted() && !cancelDialogShown) {
            cancelDialogShown = true;
            final FinishOrderCancelledDialog dialog = new FinishOrderCancelledDialog();
            final String message = order.getCancelMessage();

            if (!TextUtils.isEmpty(message)) {
                dialog.setMessage(message);
            }

            dialog.setListener(this::onCompleted);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "cancel_order_notification_dialog");
        }

        return order;
    }

    private static void logError(final Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    /**
     * The loaded list is not read; only its arrival matters.
     */
    private void onClientTypesLoaded(final List types) throws Exception {
        // Every poll of a closed order loads the types again; the offer opens only once.
        if (!referralPending && ReferralProvider.getInstance().isReferralEnabled()) {
            openReferralSharing();
        }
    }

    private void openReferralSharing() {
        // Set before starting the sharing screen so onResume after the user returns can offer the
        // rate dialog.
        referralPending = true;
        AnalyticsProvider.getInstance().logReferralOpened();
        ReferralCodeSharingActivity.start(this);
    }

    /**
     * Looks up an earlier charge only for card payments with a card number and a positive card
     * share; a card share of 0 returns without a request.
     */
    private void checkPendingPayment() {
        final PaymentProvider payment = PaymentProvider.getInstance();

        if (!payment.getOrderPayment().isCard()) {
            return;
        }

        final String number = payment.getOrderPayment().getCardNumber();

        if (TextUtils.isEmpty(number)) {
            return;
        }

        final double amount = payment.getOrderPayment().getCard();

        if (amount <= 0.0) {
            return;
        }

        disposables.add(payment.fetchPendingPayment(number, amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyPaymentResult, FinishOrderActivity::logPaymentError));
    }

    /**
     * Only a non-empty commission is applied; a null result or missing commission leaves the
     * payment untouched.
     */
    private void applyPaymentResult(final CardPayment payment) throws Exception {
        if (payment != null && !TextUtils.isEmpty(payment.getCommission())) {
            applyPrice(payment);
        }
    }

    private static void logPaymentError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private void checkPaymentState() {
        final PaymentProvider payment = PaymentProvider.getInstance();
        final OrderPayment finishOrderPayment = payment.getOrderPayment();

        // A nonzero cashless share is paid directly without showing the progress dialog or
        // reaching any later check.
        if (finishOrderPayment.getCashless() != 0.0) {
            payOrder();
            return;
        }

        // Progress may show here and stay up even when a later check returns early; it is
        // dismissed by the payment callbacks or an order emission.
        if (payment.isCashlessEnabled() && !finishOrderPayment.isUseBonus()) {
            progressDialog.show();
        }

        if (payment.isPaymentInProgress()) {
            return;
        }

        // && binds tighter than ||: a Google Pay payment stops here when a card is saved, when
        // there is no active order, or when bonuses are used.
        if (finishOrderPayment.isGPay() && (payment.hasSavedCard()) || (finishOrderPayment.isGPay() &&
                !OrderProvider.getInstance().hasActiveOrder()) || finishOrderPayment.isGPay() &&
                finishOrderPayment.isUseBonus()) {
            return;
        }

        if (payment.isSelectionRequired() && !payment.isCardAuthRequired()) {
            progressDialog.show();
            return;
        }

        // Only a succeeded payment or one needing card auth is paid here; a retryable one just
        // keeps the progress dialog up.
        if (payment.isPaymentSucceeded() || payment.isCardAuthRequired()) {
            progressDialog.show();
            payOrder();

        } else if (payment.isPaymentRetryable()) {
            progressDialog.show();
        }
    }

    /**
     * The true flag in distribute marks this as the card path; distributeCashless passes false.
     */
    private void distributeCard(final double total,
                                final double card,
                                final double cash,
                                final double bonuses) {
        final Payment gPay = PaymentProvider.getInstance().getOrderPayment().getGPayData();

        // Completable.defer builds the availability check only after the distribution completes,
        // so a failed distribution never runs it; success goes to onPaymentSuccess.
        disposables.add(PaymentProvider
                .getInstance()
                .distribute(total, card, cash, bonuses, true)
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(() -> checkCashCompletable(gPay, bonuses)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentSuccess, this::handlePaymentError));
    }

    /**
     * Turns the Boolean check into completion; only its error decides the outcome, the value is
     * ignored.
     */
    private CompletableSource checkCashCompletable(final Payment gPay, final double bonus) throws Exception {
        return checkCard(gPay, bonus).ignoreElement();
    }

    private void startPayment() {
        final PaymentProvider payment = PaymentProvider.getInstance();
        final OrderPayment finishOrderPayment = payment.getOrderPayment();
        final String number = finishOrderPayment.getCardNumber();

        // Without a card number nothing is charged and no flag changes.
        if (TextUtils.isEmpty(number)) {
            showPaymentError();
            return;
        }

        progressDialog.show();

        final ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order current = OrderProvider.getInstance().getCurrentOrder();
        // With no current order the id 0 is passed; a non-empty web-form URL replaces the card
        // charge with a status check on that URL.
        final String paymentUrl = payment.getWebFormUrlForOrder(current != null ? current.getId() : 0L);

        if (!TextUtils.isEmpty(paymentUrl)) {
            paymentToken = paymentUrl;
            checkPaymentStatus();
            return;
        }

        double amount;

        // Example: card share 300 and cash 100 give 300 when not fully paid and 100 when fully
        // paid; card share 0 with cash 200 gives 200.
        if (finishOrderPayment.getCard() > 0) {
            amount = finishOrderPayment.getCard();
        } else {
            amount = finishOrderPayment.getCash();
        }

        if (finishOrderPayment.isFullyPaid()) {
            amount = finishOrderPayment.getCash();
        }

        // A zero amount with bonuses and something already paid falls back to the cash share when
        // a charge is running or a card is saved.
        if (amount == 0.0 && finishOrderPayment.isUseBonus() && finishOrderPayment.getPaid() > 0.0) {
            if (payment.isPaymentInProgress() || payment.hasSavedCard()) {
                amount = finishOrderPayment.getCash();
            }
        }

        paymentDisposable = payment
                .payWithCard(number, amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::handlePaymentError);

        disposables.add(paymentDisposable);

        // Flags are set after the charge is subscribed; clearing errorShown lets a failure of this
        // attempt show its toast.
        needsRefresh = true;
        errorShown = false;
        paymentInProgress = true;
    }

    /**
     * Runs after Google Pay returns; the total is fixed before the chain starts, using the card
     * share when positive, else cash.
     */
    private void processCardPayment() {
        final PaymentProvider payment = PaymentProvider.getInstance();
        final Payment gPay = payment.getOrderPayment().getGPayData();
        final double total = payment.getOrderPayment().getCard() > 0 ? payment.getOrderPayment().getCard() : payment.getOrderPayment().getCash();

        progressDialog.show();

        // For every Payment that the cashless repository's observe() emits, payWithCard is called
        // with its card id and the total; results pass through onPaymentCompleted or
        // onPaymentError.
        distributionDisposable = checkCashless(gPay)
                .toFlowable()
                .subscribeOn(Schedulers.io())
                .flatMap(hasCashless -> loadCashlessState(payment, hasCashless))
                .flatMap(card -> chargeCard(payment, total, card))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentCompleted, this::onPaymentError);

        disposables.add(distributionDisposable);

        errorShown = false;
        paymentInProgress = true;
        needsRefresh = true;
    }

    // Clears the Google Pay data and points the payment back at the current order.
    private void resetPaymentTarget() {
        final PaymentProvider paymentProvider = PaymentProvider.getInstance();
        final ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = OrderProvider.getInstance().getCurrentOrder();

        // With no current order the Google Pay data and order id stay as they were.
        if (order != null) {
            paymentProvider.getOrderPayment().setGPayData(null);
            paymentProvider.setOrderId(String.valueOf(order.getId()));
        }
    }

    private void onPaymentCompleted(final CardPayment paymentResult) throws Exception {
        // The target is reset before the result is handled, since handlePaymentResult may start
        // payOrder, which reads the Google Pay data.
        resetPaymentTarget();
        handlePaymentResult(paymentResult);
    }

    private void onPaymentError(final Throwable throwable) throws Exception {
        resetPaymentTarget();
        handlePaymentError(throwable);
    }

    private static org.reactivestreams.Publisher<CardPayment> chargeCard(final PaymentProvider payment,
                                                            final double amount,
                                                            final Payment gPay) throws Exception {
        return payment.payWithCard(gPay.getCardId(), amount);
    }

    /**
     * Switches from the availability check to the repository stream; the Boolean argument is not
     * read.
     */
    private static org.reactivestreams.Publisher<Payment> loadCashlessState(final PaymentProvider payment, final Boolean accountLinked) throws Exception {
        return payment.getCashlessRepository().observe();
    }

    private Single<Boolean> checkCashless(final Payment gPay) {
        // Without Google Pay data there is nothing to verify, so it completes at once with true.
        return gPay != null ? PaymentProvider.getInstance().verifyCashlessAvailable() : Single.just(true);
    }

    private Single<Boolean> checkCard(final Payment gPay, final double bonus) {
        // Verification runs only with Google Pay data and a bonus of exactly 0; a bonus of 50
        // gives Single.just(true).
        return gPay != null && bonus == 0 ? PaymentProvider.getInstance().verifyCashlessAvailable() : Single.just(true);
    }

    /**
     * Same shape as distributeCard with the flag false; success runs the caller's callback, which
     * is startPayment, requestGooglePayment or hideProgressAndShowOptions.
     */
    private void distributeCashless(final double total,
                                    final double card,
                                    final double cash,
                                    final double bonus,
                                    final SuccessCallback successCallback) {
        final Payment gPay = PaymentProvider.getInstance().getOrderPayment().getGPayData();

        disposables.add(PaymentProvider
                .getInstance()
                .distribute(total, card, cash, bonus, false)
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(() -> checkDistributionCompletable(gPay, bonus)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(successCallback::onSuccess, this::onDistributionError));
    }

    private CompletableSource checkDistributionCompletable(final Payment gPay, final double bonus) throws Exception {
        return checkCard(gPay, bonus).ignoreElement();
    }

    /**
     * Only dismisses, logs and shows a toast; no flag changes, so the user can confirm the
     * distribution again.
     */
    private void onDistributionError(final Throwable throwable) throws Exception {
        progressDialog.dismiss();
        Logger.getInstance().logException(throwable);
        Toast.makeText(this, R.string.activity_finish_order_distribution_error, Toast.LENGTH_LONG).show();
    }

    private void showOptionsView() {
        // One instance is kept and reused so its state survives switching views; onDestroy
        // releases it.
        if (optionsView == null) {
            optionsView = new FinishOrderPaymentOptionsView(this);
            optionsView.setListener(this);
        }

        replaceViewInContainer(R.id.finish_order_content_container, optionsView);
    }

    private void showCompletionView() {
        // An existing completion view that passes the ViewCompat.isLaidOut check is not replaced; only the
        // rate dialog may still appear.
        if (completionView != null && ViewCompat.isLaidOut(completionView)) {
            if (!rateDialogShown && ReferralProvider.getInstance().isReferralPending()) {
                showRateAppDialog();
            }

            return;
        }

        // A new completion view is built each time the existing one is missing or not laid out.
        completionView = new FinishOrderCompletionView(this);
        completionView.setListener(this);

        replaceViewInContainer(R.id.finish_order_content_container, completionView);

        progressDialog.dismiss();

        // With referral enabled the sharing screen opens each time a completion view is built;
        // otherwise the rate dialog is offered.
        if (ReferralProvider.getInstance().isReferralEnabled()) {
            openReferralSharing();

        } else if (!rateDialogShown && ReferralProvider.getInstance().isReferralPending()) {
            showRateAppDialog();
        }

        updateOrderState();
    }

    private void updateOrderState() {
        final ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = OrderProvider.getInstance().getCurrentOrder();

        // Only a positive id is marked seen; no current order or id 0 does nothing.
        if (order != null && order.getId() > 0) {
            OrderProvider.getInstance().markOrderSeen(String.valueOf(order.getId()));
        }
    }

    @Override
    protected void onUnused() {
    }

    private void showDistributionView() {
        // Created once and reused like the options view.
        if (distributionView == null) {
            distributionView = new FinishOrderPaymentDistributionView(this);
            distributionView.setListener(this);
        }

        replaceViewInContainer(R.id.finish_order_content_container, distributionView);
    }

    private void onFirstLaunch() {
        // The initial view is built only if no emission has done it; the payment check runs
        // unconditionally, and onOrderUpdated skips its own check because openedFromPayment is
        // set.
        if (!initialized) {
            showInitialView();
        }

        checkPaymentState();
    }

    private void disposeAll() {
        // clear disposes every subscription but leaves the composite usable, so later
        // subscriptions are still accepted.
        disposables.clear();
    }

    private void disposePayment() {
        if (paymentDisposable != null && !paymentDisposable.isDisposed()) {
            paymentDisposable.dispose();
        }
    }

    private void disposeDistribution() {
        if (distributionDisposable != null && !distributionDisposable.isDisposed()) {
            distributionDisposable.dispose();
        }
    }

    @Override
    public void onPaymentCancelled() {
        progressDialog.dismiss();
    }

    @Override
    public void onDistributionConfirmed(final double total,
                                        final double card,
                                        final double cash,
                                        final double bonus) {
        // Checked in order: cash, corporate and bonus payments, or any payment whose provider
        // amount equals the total, use the card path; a card payment matching the total therefore
        // never reaches the next branch.
        if (PaymentProvider.getInstance().getOrderPayment().isCash() ||
                PaymentProvider.getInstance().getOrderPayment().isCorporate() ||
                PaymentProvider.getInstance().getOrderPayment().isBonuses() ||
                PaymentProvider.getInstance().getAmount().doubleValue() == total) {
            progressDialog.show();
            distributeCard(total, card, cash, bonus);

        } else if (PaymentProvider.getInstance().getOrderPayment().isCard()) {
            progressDialog.show();
            double adjustedCard = card;
            double adjustedBonus = bonus;

            // Example: total 500, card 400, cash 0, bonus 100 becomes distributeCashless(500, 100,
            // 0, 0), after which startPayment charges the card.
            if (bonus > 0) {
                adjustedCard = bonus;
                adjustedBonus = 0;
            }

            distributeCashless(total, adjustedCard, cash, adjustedBonus, this::startPayment);

        } else if (PaymentProvider.getInstance().getOrderPayment().isGPay()) {
            // No progress is shown for Google Pay; its sheet opens once the distribution
            // completes.
            double adjustedCard = card;
            double adjustedBonus = bonus;

            if (bonus > 0) {
                adjustedCard = bonus;
                adjustedBonus = 0;
            }

            distributeCashless(total, adjustedCard, cash, adjustedBonus, this::requestGooglePayment);
        }
    }

    @Override
    public void onDistributionDeclined(final double total,
                                       final double card,
                                       final double cash,
                                       final double bonus) {
        progressDialog.show();

        // The split is saved as given, then the progress dialog closes and the options view
        // returns.
        distributeCashless(total, card, cash, bonus, this::hideProgressAndShowOptions);
    }

    @Override
    public void onCardCodeEntered(final String code) {
        // The code is confirmed against paymentToken, set when handlePaymentAction opened the code
        // dialog.
        confirmPayment(code);
    }

    @Override
    public void onShowCompletion() {
        // The completion view's callback leads to the distribution view.
        showDistributionView();
    }

    @Override
    public void onPayClicked() {
        final OrderPayment payment = PaymentProvider.getInstance().getOrderPayment();

        if (payment.isCash() || payment.isCorporate() || payment.isBonuses() || payment.isPrepaid()) {
            progressDialog.show();
            payOrder();

        } else if (payment.isCard()) {
            // Reset so a payment waiting for confirmation in this attempt opens the auth step
            // again.
            authShown = false;
            startPayment();

        } else if (payment.isGPay()) {
            if (optionsView != null) {
                // The pay button stays disabled until the Google Pay result arrives; cancel, a
                // missing card network or handlePaymentError enable it again.
                optionsView.setPayButtonState(false);
            }

            requestGooglePayment();
        }
    }

    @Override
    public void onCompleted() {
        AnalyticsProvider.getInstance().logOrderCompleted();
        // Subscriptions end before app state is cleared, so no callback runs against cleared
        // state.
        disposeAll();
        AppCleaner.getInstance().clearAll();
        MainActivity.launch(this);
        finish();
    }

    @Override
    public void onAddCard() {
        AddCardActivity.launch(this);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request code 525 and 421 act only on RESULT_OK; 525 re-checks the status for the
        // current paymentToken.
        if (requestCode == 525 && resultCode == RESULT_OK) {
            checkPaymentStatus();

        } else if (requestCode == 421 && resultCode == RESULT_OK) {
            if (optionsView != null) {
                optionsView.refresh();
            }

        } else if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                final PaymentData paymentData = PaymentData.getFromIntent(data);
                final String network = extractCardNetwork(paymentData);
                // The Google Pay data is stored even when the card network is missing, and may be
                // null when there is no token.
                PaymentProvider.getInstance().getOrderPayment().setGPayData(parseGPayData(paymentData));

                // The charge starts only with both payment data and a card network; otherwise the
                // pay button is enabled again.
                if (paymentData != null && !TextUtils.isEmpty(network)) {
                    PaymentProvider.getInstance().getOrderPayment().setCardNetworkName(network);
                    processCardPayment();
                    return;
                }

                if (optionsView != null) {
                    optionsView.setPayButtonState(true);
                }

            } else if (resultCode == RESULT_CANCELED) {
                if (optionsView != null) {
                    optionsView.setPayButtonState(true);
                }
            }
        }
    }

    /**
     * Opens the Google Pay sheet for the card share, or the cash share when the card share is 0.
     * The result comes back to onActivityResult with request code 42.
     */
    private void requestGooglePayment() {
        final OrderPayment payment = PaymentProvider.getInstance().getOrderPayment();
        // Example: card share 0 and cash 250 charge 250.
        final double amount = payment.getCard() > 0 ? payment.getCard() : payment.getCash();

        final JsonObject cardParameters = new JsonObject();
        final JsonArray authMethods = new JsonArray();
        authMethods.add("PAN_ONLY");
        authMethods.add("CRYPTOGRAM_3DS");
        cardParameters.add("allowedAuthMethods", authMethods);
        final JsonArray cardNetworks = new JsonArray();
        cardNetworks.add("VISA");
        cardNetworks.add("MASTERCARD");
        cardParameters.add("allowedCardNetworks", cardNetworks);

        final JsonObject tokenization = new JsonObject();
        tokenization.addProperty("type", "PAYMENT_GATEWAY");

        final JsonObject cardMethod = new JsonObject();
        cardMethod.addProperty("type", "CARD");
        cardMethod.add("parameters", cardParameters);
        cardMethod.add("tokenizationSpecification", tokenization);
        final JsonArray paymentMethods = new JsonArray();
        paymentMethods.add(cardMethod);

        final JsonObject transactionInfo = new JsonObject();
        transactionInfo.addProperty("totalPriceStatus", "FINAL");
        // Locale.US keeps a dot as decimal separator on every device locale, so 1234.5 becomes
        // "1234.50".
        transactionInfo.addProperty("totalPrice", String.format(java.util.Locale.US, "%.2f", amount));
        transactionInfo.addProperty("currencyCode", PaymentProvider.getInstance().getCurrency().toUpperCase());

        final JsonObject request = new JsonObject();
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        request.add("allowedPaymentMethods", paymentMethods);
        request.add("transactionInfo", transactionInfo);

        // The production environment is used, so real cards are charged.
        final PaymentsClient paymentsClient = Wallet.getPaymentsClient(this, new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .build());

        // resolveTask delivers the outcome to onActivityResult with this request code, whether the
        // sheet resolves directly or needs user input.
        AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(request.toString())), this, 42);
    }

    /**
     * The card network Google Pay reports (paymentMethodData.info.cardNetwork), or null.
     */
    private static String extractCardNetwork(final PaymentData paymentData) {
        final JsonObject info = readPaymentMethodPart(paymentData, "info");

        // The has check comes before getAsString so a missing key gives null.
        return info != null && info.has("cardNetwork") ? info.get("cardNetwork").getAsString() : null;
    }

    /**
     * The Google Pay token becomes the card id of the payment that is charged; null without a
     * token.
     */
    private static Payment parseGPayData(final PaymentData paymentData) {
        final JsonObject tokenization = readPaymentMethodPart(paymentData, "tokenizationData");

        if (tokenization == null || !tokenization.has("token")) {
            return null;
        }

        final JsonObject data = new JsonObject();
        // The token is wrapped as a card_id property and mapped onto Payment by Gson.
        data.addProperty("card_id", tokenization.get("token").getAsString());
        return new Gson().fromJson(data, Payment.class);
    }

    /**
     * One object inside paymentMethodData of the Google Pay result, or null when it is missing or
     * the JSON can't be read.
     */
    private static JsonObject readPaymentMethodPart(final PaymentData paymentData, final String name) {
        if (paymentData == null) {
            return null;
        }

        // RuntimeException covers malformed JSON and entries that are not objects, which
        // getAsJsonObject rejects; both yield null after logging.
        try {
            final JsonObject json = JsonParser.parseString(paymentData.toJson()).getAsJsonObject();
            final JsonObject methodData = json.getAsJsonObject("paymentMethodData");

            return methodData != null ? methodData.getAsJsonObject(name) : null;
        } catch (RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    private void checkPaymentStatus() {
        // Reads paymentToken at call time; the outcome goes through the same handlers as a direct
        // charge.
        final Disposable disposable = PaymentProvider
                .getInstance()
                .fetchPaymentStatus(paymentToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::handlePaymentError);

        disposables.add(disposable);
    }

    private void showPaymentError() {
        Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
    }

    private void handlePaymentResult(
            final CardPayment paymentResult) {
        // No result counts as failure: options are shown and both charge chains end.
        if (paymentResult == null) {
            showPaymentOptions();
            disposePayment();
            disposeDistribution();
            return;
        }

        final OrderPayment payment = PaymentProvider.getInstance().getOrderPayment();

        // A payment waiting for confirmation opens the code dialog or web form only once per
        // attempt.
        if (paymentResult.isWaitingConfirm() && !authShown) {
            authShown = true;
            handlePaymentAction(paymentResult);

        } else if (paymentResult.isSuccess() && !payment.isFullyPaid()) {
            // The Google Pay data is cleared before payOrder reads it, so no availability check
            // runs after a completed charge.
            payment.setGPayData(null);
            payOrder();
            disposePayment();
            disposeDistribution();
        } else if (paymentResult.isFailed()) {
            showPaymentOptions();
            disposePayment();
            disposeDistribution();
        }

        // The commission is applied whatever branch ran; a value that isn't a number is ignored.
        final String price = paymentResult.getCommission();

        if (!TextUtils.isEmpty(price)) {
            try {
                final double gPay = Double.parseDouble(price);
                payment.setGPay(gPay);
            } catch (final NumberFormatException error) {
                // Do nothing
            }
        }
    }

    private void handlePaymentError(final Throwable throwable) {
        // Dismisses progress and re-enables the pay button so the user can try again.
        progressDialog.dismiss();
        Logger.getInstance().logException(throwable);

        // The toast appears once until a new charge resets errorShown.
        if (!errorShown) {
            errorShown = true;
            showPaymentError();
        }

        // The payment is still assigned to the current order, or to id 0 when there is none.
        applyPaymentToOrder();

        paymentInProgress = false;

        if (optionsView != null) {
            optionsView.setPayButtonState(true);
        }
    }

    private void applyPrice(final CardPayment payment) {
        try {
            final double gPay = Double.parseDouble(payment.getCommission());
            PaymentProvider.getInstance().getOrderPayment().setGPay(gPay);
        } catch (NumberFormatException | NullPointerException ignored) {
        }
    }

    private void payOrder() {
        // Both values are read now, before subscribing; the card share is handed to checkCard as
        // its bonus, so verification runs only with Google Pay data and a card share of 0.
        final Payment gPay = PaymentProvider.getInstance().getOrderPayment().getGPayData();
        final double bonus = PaymentProvider.getInstance().getOrderPayment().getCard();

        final Disposable disposable = PaymentProvider
                .getInstance()
                .pay(true)
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(() -> checkCardCompletable(gPay, bonus)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentSuccess, this::handlePaymentError);

        disposables.add(disposable);
    }

    private CompletableSource checkCardCompletable(final Payment gPay, final double amount) throws Exception {
        return checkCard(gPay, amount).ignoreElement();
    }

    private void onPaymentSuccess() {
        // The completion view is built before disposeAll, which then ends every subscription,
        // including the order stream that onReloadOrders can rebuild.
        progressDialog.dismiss();
        showCompletionView();
        Toast.makeText(this, R.string.activity_finish_order_payment_success, Toast.LENGTH_LONG).show();
        applyPaymentToOrder();
        disposeAll();
        AnalyticsProvider.getInstance().logPaymentSuccess();
        AnalyticsProvider.getInstance().logPaymentFinished();
        paymentInProgress = false;
    }

    private void applyPaymentToOrder() {
        final ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = OrderProvider.getInstance().getCurrentOrder();
        // With no current order the payment is assigned to id 0.
        PaymentProvider.getInstance().assignToOrder(order != null ? order.getId() : 0L);
    }

    private void confirmPayment(final String code) {
        // Needs paymentToken from handlePaymentAction; the result returns to handlePaymentResult.
        final Disposable disposable = PaymentProvider
                .getInstance()
                .confirmCardAuth(paymentToken, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::handlePaymentError);

        disposables.add(disposable);
    }

    private void showInitialView() {
        final PaymentProvider payment = PaymentProvider.getInstance();

        // Priority is completion, then distribution, then payment options.
        if (payment.isCompletionPending()) {
            showCompletionView();

        } else if (payment.isDistributionPending()) {
            showDistributionView();

        } else {
            showOptionsView();
        }
    }

    private void refreshViews() {
        // Only laid-out views react: distribution animates in once, options on every call,
        // completion reloads its statistics.
        if (distributionView != null && ViewCompat.isLaidOut(distributionView) && !distributionShown) {
            distributionShown = true;
            distributionView.animateIn();
        }

        if (optionsView != null && ViewCompat.isLaidOut(optionsView)) {
            optionsView.animateIn();
        }

        if (completionView != null && ViewCompat.isLaidOut(completionView)) {
            completionView.reloadStatistics();
        }
    }

    @Override
    public void onRateClicked() {
        // Rating and declining both dismiss the referral; Later only logs, so the provider may
        // still report a pending referral.
        openPlayStore();
        ReferralProvider.getInstance().dismissReferral();
        AnalyticsProvider.getInstance().logEvent("rate_now");
    }

    @Override
    public void onLaterClicked() {
        AnalyticsProvider.getInstance().logEvent("not_now");
    }

    @Override
    public void onDeclineClicked() {
        ReferralProvider.getInstance().dismissReferral();
        AnalyticsProvider.getInstance().logEvent("do_not_ask");
    }

    public void openPlayStore() {
        final PackageManager manager = getPackageManager();
        final String packageName = getPackageName();
        final Uri appStore = Uri.parse("market://details?id=" + packageName);
        final Uri webStore = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        final Intent intent = new Intent(Intent.ACTION_VIEW, appStore);
        final Intent webIntent = new Intent(Intent.ACTION_VIEW, webStore);

        // resolveActivity avoids starting an intent with no handler: the store app first, then the
        // web page, else a toast.
        if (intent.resolveActivity(manager) != null) {
            startActivity(intent);

        } else if (webIntent.resolveActivity(manager) != null) {
            startActivity(webIntent);

        } else {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets distributeCashless take no-argument method references such as this::startPayment.
     */
    private interface SuccessCallback {
        void onSuccess();
    }

    private void showPaymentTypeChangedDialog() {
        // Progress is dismissed even when the dialog is then skipped.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (paymentFailed) {
            return;
        }

        final SimpleConfirmDialog dialog = new SimpleConfirmDialog();
        dialog.setTitleResId(R.string.select_crew_status_view_payment_type_changed_title);
        dialog.setMessageResId(R.string.finish_order_activity_hold_confirm_wait);
        dialog.setButtonResId(R.string.app_ok);
        dialog.setCancelable(false);
        // Confirming the dialog clears canRetry, which allows showPaymentFailureDialog to show.
        dialog.setListener(this::blockRetry);
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private void blockRetry() {
        canRetry = false;
    }

    private void showPaymentFailureDialog() {
        // Progress stays up while a charge is still running.
        if (progressDialog.isShowing() && !paymentInProgress) {
            progressDialog.dismiss();
        }

        if (!paymentFailed) {
            return;
        }

        if (canRetry) {
            return;
        }

        final SimpleConfirmDialog dialog = new SimpleConfirmDialog();
        dialog.setTitleResId(R.string.finish_order_activity_payment_failure_title);
        dialog.setMessageResId(R.string.finish_order_activity_payment_failure);
        dialog.setButtonResId(R.string.available_crews_status_cancel_order_dialog_negative_button);
        dialog.setCancelable(false);
        // The button sets canRetry, so later calls return early.
        dialog.setListener(this::allowRetry);
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private void allowRetry() {
        canRetry = true;
    }

    private void showRateAppDialog() {
        // Shown at most once per instance; the user must pick a button since it is not cancelable.
        if (!rateDialogShown) {
            rateDialogShown = true;
            final RateAppDialog dialog = new RateAppDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "RATE_APP_DIALOG_TAG");
        }
    }

    private void showPaymentOptions() {
        showOptionsView();
        // The options view returns first, then the failure dialog if its flags allow it.
        showPaymentFailureDialog();
    }

    private void handlePaymentAction(final CardPayment cardPayment) {
        // The token is taken before branching so the entered code or status check goes with this
        // payment; an action other than the two below only stores the token.
        paymentToken = cardPayment.getPaymentId();
        final String action = cardPayment.getRedirectUrl();

        if ("amount".equals(action)) {
            final CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");

        } else if ("web_form".equals(action)) {
            // The provider stores the form URL before the auth screen starts.
            PaymentProvider.getInstance().setWebFormUrl(cardPayment.getWebFormUrl());
            PaymentAuthActivity.start(this);
        }
    }

    private void hideProgressAndShowOptions() {
        progressDialog.dismiss();
        showOptionsView();
    }

    /**
     * Set when handlePaymentAction runs for a payment waiting for confirmation; onPayClicked
     * resets it for card payments.
     */
    private boolean authShown;
}
