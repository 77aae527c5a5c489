/*
 * Runs a chain of checks before an order is created, showing at most one dialog per pass.
 * checkAddresses or runChecks stores an OrderChecksCallback. Each check that stops the chain shows
 * its dialog and reports false. The dialog's answer sets a flag and calls runChecks again with the
 * stored callback, so the chain moves past the answered check. Hard failures (order limit, past
 * preorder, out-of-zone location, no crews, invalid dial number) end the attempt and detach the
 * crew from the order. Answer flags are cleared when an attempt passes or fails for good, so the
 * next attempt asks again.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.view.dialog.BonusHintDialog;
import ru.zenrenix.taxophone.view.dialog.CashlessOfferDialog;
import ru.zenrenix.taxophone.view.dialog.CrewsNotFoundDialog;
import ru.zenrenix.taxophone.view.dialog.CancelOrderDialog;
import ru.zenrenix.taxophone.view.dialog.EmptyAddressesDialog;
import ru.zenrenix.taxophone.view.dialog.NonStrictAddressDialog;
import ru.zenrenix.taxophone.view.dialog.NotInRadiusDialog;
import ru.zenrenix.taxophone.view.dialog.StrictAddressesDialog;
import ru.zenrenix.taxophone.view.dialog.TariffIncreasedDialog;
import ru.zenrenix.taxophone.view.dialog.TimeZoneDialog;

/**
 * Implements the listener of each check dialog, so the dialogs built in createDialogs report their
 * answers back here.
 */
@SuppressLint("Registered")
public class OrderChecksActivity extends BaseOrderActivity implements
        NonStrictAddressDialog.NonStrictAddressListener,
        NotInRadiusDialog.NotInRadiusListener,
        CancelOrderDialog.CancelOrderListener,
        StrictAddressesDialog.StrictAddressesDialogListener,
        TariffIncreasedDialog.TariffIncreasedDialogListener,
        TimeZoneDialog.TimeZoneDialogListener,
        BonusHintDialog.BonusHintDialogListener,
        CashlessOfferDialog.CashlessOfferDialogListener,
        CrewsNotFoundDialog.CrewsNotFoundDialogListener {

    /**
     * Built once in onCreate and reused on every pass; the isShown and isAdded tests in runChecks
     * keep one instance from being added twice.
     */
    private BonusHintDialog bonusHintDialog;
    private NonStrictAddressDialog nonStrictAddressesDialog;
    private StrictAddressesDialog strictAddressesDialog;
    private NotInRadiusDialog notInRadiusDialog;
    private TariffIncreasedDialog tariffIncreasedDialog;
    private CashlessOfferDialog cashlessOfferDialog;
    private CancelOrderDialog phoneDialErrorDialog;
    private TimeZoneDialog timezoneDialog;
    private CrewsNotFoundDialog crewsNotFoundDialog;

    /**
     * Answer flags: each one, once set by a dialog callback, lets runChecks pass the matching
     * check on the rerun until resetFlags clears it.
     */
    private boolean nonStrictAddressesConfirmed;
    private boolean bonusHintHandled;
    private boolean cashlessOfferHandled;
    private boolean tariffIncreaseConfirmed;
    private boolean timezoneWarningConfirmed;
    /**
     * True only between onResume and onPause; while false, runChecks returns without calling any
     * callback.
     */
    private boolean resumed;
    private OrderChecksActivity.OrderChecksCallback checksCallback;

    /**
     * Only checks that a departure address exists and does not run the rest of the chain. With an
     * address it starts a fresh attempt by clearing the answer flags and reports true. Without one
     * it shows the empty-address dialog, keeps the flags and reports false.
     */
    protected void checkAddresses(OrderChecksActivity.OrderChecksCallback callback) {
        checksCallback = callback;
        boolean checkAddressesOk = false;

        AddressBeforeCreating ord = OrderProvider.getInstance().getDepartureAddress();
        if (ord == null || ord.isEmpty()) {
            EmptyAddressesDialog emptyAddressesDialog = new EmptyAddressesDialog();
            emptyAddressesDialog.show(getSupportFragmentManager(), "EMPTY_ADDRESSES_DIALOG_TAG");
        } else {
            resetFlags();
            checkAddressesOk = true;
        }

        callback.onChecksCompleted(checkAddressesOk);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialogs must exist before any check runs, because runChecks passes over the check of any
        // null dialog.
        createDialogs();
    }

    @Override
    public void onAddressesAccepted() {
        // пользователь подтвердил ввод адреса отличного от предложенного
        nonStrictAddressesConfirmed = true;
        // The set flag lets the non-strict check pass on this rerun even though the provider still
        // reports it as failed.
        runChecks(checksCallback);
    }

    @Override
    public void onTariffIncreaseConfirmed() {
        tariffIncreaseConfirmed = true;
        runChecks(checksCallback);
    }

    @Override
    public void onBonusYes() {
        bonusHintHandled = true;
        // The bonus choice is written to the payment settings before the rerun, so the checks that
        // follow see it.
        PaymentProvider.getInstance().getPaymentSettings().setUseBonuses(true);
        runChecks(checksCallback);
    }

    @Override
    public void onBonusNo() {
        bonusHintHandled = true;
        PaymentProvider.getInstance().getPaymentSettings().setUseBonuses(false);
        runChecks(checksCallback);
    }

    @Override
    public void onCashlessOfferAccepted() {
        cashlessOfferHandled = true;
        // Selecting cashless also makes the cashless-offer condition false on the rerun, whatever
        // the flag says.
        PaymentProvider.getInstance().getPaymentSettings().selectCashless();
        runChecks(checksCallback);
    }

    @Override
    public void onCancelOrder() {
        // Only detaches the crew; nothing reruns, so the attempt ends with the false already
        // reported.
        clearPreliminaryOrder();
    }

    @Override
    public void onKeepOrder() {
        // do nothing
    }

    @Override
    public void onCrewsNotFoundDialogClosed() {
        // do nothing
    }

    /**
     * The chain reruns only if cashless was not selected. When cashless is already selected, the
     * answers are cleared and no further callback is made for this attempt.
     */
    @Override
    public void onCashlessOfferDeclined() {
        if (!PaymentProvider.getInstance().isCashlessPaymentSelected()) {
            cashlessOfferHandled = true;
            PaymentProvider.getInstance().getPaymentSettings().selectCash();
            runChecks(checksCallback);
        } else {
            resetFlags();
        }
    }

    /**
     * Every answer of the non-strict address, service radius, cancel order, bonus hint and time
     * zone dialogs starts with this call; the answer itself follows in its own method.
     */
    @Override
    public void onConfirmed() {
        // do nothing
    }

    /**
     * The strict-address check keeps no answer flag, and closing its dialog does not rerun the
     * chain. It passes only once OrderProvider reports it as passed.
     */
    @Override
    public void onStrictAddressesDialogClosed() {

    }

    @Override
    public void onDetailsRequested() {
        // Lets a preorder whose time zone differs from the device's get past the time zone check
        // on the rerun.
        timezoneWarningConfirmed = true;
        runChecks(checksCallback);
    }

    /**
     * Evaluates the checks in a fixed order and stops at the first one that fails or needs an
     * answer. The callback can therefore fire several times in one attempt: false at each stop,
     * then true once the last answer lets every check pass. Nothing is called back while the
     * activity is paused.
     */
    protected void runChecks(OrderChecksActivity.OrderChecksCallback callback) {
        if (!resumed) {
            return;
        }

        checksCallback = callback;
        final Order2 preliminaryOrder = OrderProvider.getInstance().getOrderDetails();

        // For example, with 3 active orders and a limit of 3, order creation is switched off, a
        // toast is shown and the attempt ends. Here the callback runs before the crew is detached.
        if (OrderProvider.getInstance().getActiveOrdersCount() >= OrderProvider.getInstance().getMaxActiveOrdersCount()) {
            OrderProvider.getInstance().setOrderCreating(false);
            Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();

            resetFlags();

            callback.onChecksCompleted(false);

            clearPreliminaryOrder();
            return;
        }

        // A preorder whose time has already passed ends the attempt the same way, but the crew is
        // detached before the callback.
        if (TimeZoneProvider.getInstance().isPreOrderInPast()) {
            OrderProvider.getInstance().setOrderCreating(false);
            Toast.makeText(this, R.string.activity_main_order_in_past_warning, Toast.LENGTH_SHORT).show();

            resetFlags();
            clearPreliminaryOrder();

            callback.onChecksCompleted(false);
            return;
        }

        //проверка адреса на строгость
        if (!OrderProvider.getInstance().isStrictAddressesCheckPassed() && strictAddressesDialog != null && !strictAddressesDialog.isShown()) {
            if (!strictAddressesDialog.isAdded()) {
                strictAddressesDialog.show(getSupportFragmentManager(), "STRICT_ADDRESSES_CHECK_DIALOG_TAG");
            }

            callback.onChecksCompleted(false);
            return;
        }

        //проверка адреса на нестрогость
        if (!OrderProvider.getInstance().isNonStrictAddressesCheckPassed() && !nonStrictAddressesConfirmed)
            if (nonStrictAddressesDialog != null && !nonStrictAddressesDialog.isShown()) {
                // Reached only when the non-strict check failed, the user has not accepted it, and
                // the dialog exists and is not showing. Otherwise the chain goes on to the zone
                // check.
                if (!nonStrictAddressesDialog.isAdded()) {
                    nonStrictAddressesDialog.show(getSupportFragmentManager(), "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
                }

                callback.onChecksCompleted(false);
                return;
            }

        // Проверка Заказа на расположение точек отправления в пределах геозоны
        if (!MapSettings.getInstance().isOrderLocationValid() && notInRadiusDialog != null && !notInRadiusDialog.isShown()) {
            // Order creation is switched off only when the dialog is newly added, but the crew is
            // detached and false reported on every pass through here.
            if (!notInRadiusDialog.isAdded()) {
                OrderProvider.getInstance().setOrderCreating(false);
                notInRadiusDialog.show(getSupportFragmentManager(), "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG");
            }

            clearPreliminaryOrder();
            callback.onChecksCompleted(false);
            return;
        }

        // Without preliminary cost info the tariff check is skipped.
        OrderPreliminaryInfo preliminaryCostInfo = OrderProvider.getInstance().getPreliminaryInfo();
        if (preliminaryCostInfo != null) {
            OrderPreliminaryInfo.Cost costInfo = preliminaryCostInfo.getSelectedCost();

            // Проверка повышенного тарифа
            if (tariffIncreasedDialog != null && !tariffIncreasedDialog.isShown() && !tariffIncreaseConfirmed) {
                // Only the INCREASED kind of the selected cost asks. After confirmation, the flag
                // skips the dialog until the flags are reset or resetTariffIncreaseConfirmation
                // clears it.
                OrderPreliminaryInfo.TariffKind tkind = costInfo.getTariffKind();
                if (tkind == OrderPreliminaryInfo.TariffKind.INCREASED) {
                    if (!tariffIncreasedDialog.isAdded()) {
                        tariffIncreasedDialog.show(getSupportFragmentManager(), "TARIFF_INCREASED_TAG");
                    }

                    callback.onChecksCompleted(false);
                    return;
                }
            }
        }

        // The offer applies only when cashless is allowed, cash is selected and cashless is not.
        if (PaymentProvider.getInstance().isCashlessAllowed() && !PaymentProvider.getInstance().isCashlessPaymentSelected() && PaymentProvider.getInstance().isCashPaymentSelected()) {
            if (cashlessOfferDialog != null && !cashlessOfferDialog.isShown() && !cashlessOfferHandled) {
                if (!cashlessOfferDialog.isAdded()) {
                    cashlessOfferDialog.show(getSupportFragmentManager(), "CASHLESS_OFFER_DIALOG_TAG");
                }

                callback.onChecksCompleted(false);
                return;
            }
        }

        if (PaymentProvider.getInstance().isBonusPaymentEnabled()) {
            if (bonusHintDialog != null && !bonusHintHandled && !bonusHintDialog.isShown()) {
                if (!bonusHintDialog.isAdded()) {
                    bonusHintDialog.show(getSupportFragmentManager(), "BONUS_HINT_DIALOG_TAG");
                }

                callback.onChecksCompleted(false);
                return;
            }
        }

        // Checked only for immediate orders when the provider requires it. A null crew list skips
        // the check; an empty list is a hard failure.
        if (preliminaryOrder != null && !preliminaryOrder.isPreorder() &&
                OrderProvider.getInstance().isCrewsAvailabilityCheckRequired() && CrewProvider.getInstance().getCrews() != null &&
                CrewProvider.getInstance().getCrews().isEmpty()) {
            if (crewsNotFoundDialog != null && !crewsNotFoundDialog.isShown()) {
                if (!crewsNotFoundDialog.isAdded()) {
                    OrderProvider.getInstance().setOrderCreating(false);
                    crewsNotFoundDialog.show(getSupportFragmentManager(), "CREWS_NOT_FOUND_DIALOG_TAG");

                    clearPreliminaryOrder();
                }

                callback.onChecksCompleted(false);
                return;
            }
        }

        String phoneToDial = OrderProvider.getInstance().getPhoneToDial();
        // An empty dial number skips this check; a number that AuthProvider rejects ends the
        // attempt.
        if (!TextUtils.isEmpty(phoneToDial) && !AuthProvider.getInstance().isValidPhone(phoneToDial)) {
            if (phoneDialErrorDialog != null && !phoneDialErrorDialog.isShown()) {
                if (!phoneDialErrorDialog.isAdded()) {
                    OrderProvider.getInstance().setOrderCreating(false);
                    phoneDialErrorDialog.show(getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");

                    clearPreliminaryOrder();
                }

                callback.onChecksCompleted(false);
                return;
            }
        }

        // For preorders, a difference between the device's current time zone and the order's time
        // zone asks once per attempt.
        if (preliminaryOrder != null && !timezoneWarningConfirmed && preliminaryOrder.isPreorder() && !TimeZoneProvider.getInstance().createCurrentTimeZone().equals(preliminaryOrder.getTimeZone())) {
            if (timezoneDialog != null && !timezoneDialog.isShown()) {
                if (!timezoneDialog.isAdded()) {
                    timezoneDialog.show(getSupportFragmentManager(), "TIMEZONE_WARNING_DIALOG_TAG");
                }

                callback.onChecksCompleted(false);
                return;
            }
        }

        // Flags are cleared before reporting success, so the next attempt asks every question
        // again.
        resetFlags();
        callback.onChecksCompleted(true);
    }

    /**
     * Dismisses only the dialogs that are attached and resumed, so it can be called at any time;
     * the flags and the stored callback are left as they are.
     */
    protected void dismissCheckDialogs() {
        if (bonusHintDialog != null && bonusHintDialog.isAdded() && bonusHintDialog.isResumed())
            bonusHintDialog.dismiss();

        if (nonStrictAddressesDialog != null && nonStrictAddressesDialog.isAdded() && nonStrictAddressesDialog.isResumed())
            nonStrictAddressesDialog.dismiss();

        if (strictAddressesDialog != null && strictAddressesDialog.isAdded() && strictAddressesDialog.isResumed())
            strictAddressesDialog.dismiss();

        if (notInRadiusDialog != null && notInRadiusDialog.isAdded() && notInRadiusDialog.isResumed())
            notInRadiusDialog.dismiss();

        if (crewsNotFoundDialog != null && crewsNotFoundDialog.isAdded() && crewsNotFoundDialog.isResumed())
            crewsNotFoundDialog.dismiss();

        if (tariffIncreasedDialog != null && tariffIncreasedDialog.isAdded() && tariffIncreasedDialog.isResumed())
            tariffIncreasedDialog.dismiss();

        if (cashlessOfferDialog != null && cashlessOfferDialog.isAdded() && cashlessOfferDialog.isResumed())
            cashlessOfferDialog.dismiss();

        if (phoneDialErrorDialog != null && phoneDialErrorDialog.isAdded() && phoneDialErrorDialog.isResumed())
            phoneDialErrorDialog.dismiss();

        if (timezoneDialog != null && timezoneDialog.isAdded() && timezoneDialog.isResumed())
            timezoneDialog.dismiss();
    }

    /**
     * Makes the increased-tariff dialog show on the next run without clearing the other answers.
     */
    protected void resetTariffIncreaseConfirmation() {
        tariffIncreaseConfirmed = false;
    }

    private void resetFlags() {
        nonStrictAddressesConfirmed = false;
        bonusHintHandled = false;
        cashlessOfferHandled = false;
        tariffIncreaseConfirmed = false;
        timezoneWarningConfirmed = false;
    }

    /**
     * Keeps the order details but removes their crew, if there are details.
     */
    private void clearPreliminaryOrder() {
        Order2 order = OrderProvider.getInstance().getOrderDetails();
        if (order != null) order.setCrew((Crew) null);
    }

    /**
     * Every dialog reports to this activity. All are non-cancelable except the non-strict address
     * dialog, which is set cancelable, and the dial-number dialog, which keeps its default.
     */
    private void createDialogs() {
        bonusHintDialog = new BonusHintDialog();
        bonusHintDialog.setListener(this);
        bonusHintDialog.setCancelable(false);

        nonStrictAddressesDialog = new NonStrictAddressDialog();
        nonStrictAddressesDialog.setListener(this);
        nonStrictAddressesDialog.setCancelable(true);

        strictAddressesDialog = new StrictAddressesDialog();
        strictAddressesDialog.setListener(this);
        strictAddressesDialog.setCancelable(false);

        notInRadiusDialog = new NotInRadiusDialog();
        notInRadiusDialog.setListener(this);
        notInRadiusDialog.setCancelable(false);

        crewsNotFoundDialog = new CrewsNotFoundDialog();
        crewsNotFoundDialog.setListener(this);
        crewsNotFoundDialog.setCancelable(false);

        // диалог с повышенным тарифом
        tariffIncreasedDialog = new TariffIncreasedDialog();
        tariffIncreasedDialog.setCancelable(false);
        tariffIncreasedDialog.setListener(this);

        cashlessOfferDialog = new CashlessOfferDialog();
        cashlessOfferDialog.setListener(this);
        cashlessOfferDialog.setCancelable(false);

        phoneDialErrorDialog = new CancelOrderDialog();
        phoneDialErrorDialog.setListener(this);

        timezoneDialog = new TimeZoneDialog();
        timezoneDialog.setListener(this);
        timezoneDialog.setCancelable(false);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so a rerun that arrives while pausing is ignored.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * false means a dialog was shown or the attempt ended; true means order creation may go ahead.
     */
    public interface OrderChecksCallback {
        void onChecksCompleted(boolean canContinue);
    }
}
