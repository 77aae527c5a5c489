/*
 * Keeps one shared instance that answers the app's payment questions and runs its payment calls.
 * Most answers are worked out on each call from the selected client type's ClientInfo and from
 * choices saved in PaymentPrefs, while the current order's amounts live in a lazily made
 * OrderPayment. Server calls are wrapped in RxJava sources that run a Retrofit call, unwrap its
 * "data" object through getData and then update shared state: the bank card list, the current card
 * payment and the per-order Cache. clearPayment resets only the in-memory fields,
 * clearPaymentState also empties the Cache, and setOrderId restores an order's saved choices and
 * cached card payment.
 */
package ru.zenrenix.taxophone.provider.payment;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.AutoPayment;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderPricing;
import ru.zenrenix.taxophone.provider.payment.aggregator.OrderSumsReporter;
import ru.zenrenix.taxophone.provider.payment.aggregator.PaymentAggregator;
import ru.zenrenix.taxophone.provider.payment.models.BankCard;
import ru.zenrenix.taxophone.provider.payment.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment.models.CardRequest;
import ru.zenrenix.taxophone.provider.payment.models.GooglePaySettings;
import ru.zenrenix.taxophone.provider.payment.models.OrderPayment;
import ru.zenrenix.taxophone.provider.payment.models.Payment;
import ru.zenrenix.taxophone.provider.payment.models.PaymentStatusRequest;
import ru.zenrenix.taxophone.provider.payment.storage.local.PaymentPrefs;
import ru.zenrenix.taxophone.provider.payment.storage.local.PaymentSums;

/**
 * Payment of orders: the client's payment options (from the selected client type), the payment
 * choice for new orders, the payment state of the current order, bank cards, card and Google Pay
 * payments. A payment counts as made only when the server says so: card payments by the status the
 * server returns, the order by the bill and auto-payment it reports.
 */
public class PaymentProvider {

    /**
     * These are the payment type values kept in PaymentPrefs. getPaymentMethod turns them into the
     * names used by the order request, and both cashless kinds count as cashless throughout.
     */
    private static final String TYPE_CASH = "cash";
    private static final String TYPE_CASHLESS = "cashless";
    private static final String TYPE_CASHLESS_N_CASH = "cashless_n_cash";
    private static final String TYPE_CARD = "card";
    private static final String TYPE_GPAY = "gPay";

    // Interval of the status checks while a card payment is pending
    private static final long CARD_PAYMENT_POLL_MS = 3000L;

    // Google Pay readiness question: cards of the two networks the app shows
    private static final String GPAY_READY_REQUEST = "{\"apiVersion\":2,\"apiVersionMinor\":0,"
            + "\"allowedPaymentMethods\":[{\"type\":\"CARD\",\"parameters\":{"
            + "\"allowedAuthMethods\":[\"PAN_ONLY\",\"CRYPTOGRAM_3DS\"],"
            + "\"allowedCardNetworks\":[\"MASTERCARD\",\"VISA\"]}}]}";

    /**
     * Created on the first getInstance call and never reset, so every field below lives as long as
     * the process.
     */
    private static PaymentProvider instance;

    /**
     * PaymentSettings and CashlessRepository are inner classes, so they work on this instance's
     * order payment and preferences.
     */
    private final PaymentSettings paymentSettings = new PaymentSettings();
    private final Cache cache = new Cache();
    private final CashlessRepository cashlessRepository = new CashlessRepository();

    /**
     * Read it through getOrderPayment only, which recreates it after clearPayment, so callers
     * never see null.
     */
    private OrderPayment orderPayment;
    /**
     * Replaced as a whole after each card load, bind or unbind. A caller holding an older
     * reference keeps the older cards.
     */
    private List<BankCard> bankCards = new ArrayList<>();
    // The last card payment the server reported for the current order
    private CardPayment cardPayment;
    /**
     * Web form of the current card payment. setWebFormUrl sets it and clearPayment clears it,
     * while rememberCardPayment updates only the Cache's copy.
     */
    private String webFormUrl;
    /**
     * Written by the Google Pay completion listener and read on caller threads, hence volatile. It
     * stays false until the listener runs with a true result.
     */
    private volatile boolean gPayReady;
    /**
     * Set when the readiness question is sent, so it is asked at most once. It stays false while
     * there is no app context, so a later call retries.
     */
    private boolean gPayChecked;

    private PaymentProvider() {
    }

    /**
     * The second null check inside the lock stops a caller that waited on the lock from making a
     * second instance.
     */
    public static PaymentProvider getInstance() {
        if (instance == null) {
            synchronized (PaymentProvider.class) {
                if (instance == null) {
                    instance = new PaymentProvider();
                }
            }
        }
        return instance;
    }

    /**
     * True when the client has an account or a bonus balance, so the balance screen has something
     * to show.
     */
    public static boolean isBalanceEnabled() {
        // Goes through the shared instance, so it reads the same selected client type as the
        // instance methods.
        ClientInfo clientInfo = getInstance().getClientInfo();
        return clientInfo != null && (clientInfo.hasAccountBalance() || clientInfo.hasBonusBalance());
    }

    // region Models

    /**
     * The payment state of the current order; never null.
     */
    public synchronized OrderPayment getOrderPayment() {
        // After clearPayment a fresh OrderPayment with its default values takes the old one's
        // place on the next read.
        if (orderPayment == null) {
            orderPayment = new OrderPayment();
        }
        return orderPayment;
    }

    /**
     * The client's bank cards as last loaded by loadBankCards; never null.
     */
    public List<BankCard> getBankCards() {
        // bankCards starts as an empty list, so this is empty until loadBankCards, addCard or
        // removeCard has completed.
        return bankCards;
    }

    public PaymentSettings getPaymentSettings() {
        return paymentSettings;
    }

    public Cache getCache() {
        return cache;
    }

    /**
     * The cost the server billed for the current order; its sum is 0 while there is no bill.
     */
    public Cost getCost() {
        // A snapshot: the Cost holds the price at call time and does not follow later bills.
        return new Cost(getOrderPayment().getPrice());
    }

    public CashlessRepository getCashlessRepository() {
        return cashlessRepository;
    }

    // endregion

    // region Money and formats

    /**
     * The currency code of the app's prices, e.g. "RUB".
     */
    public String getCurrency() {
        return getString(R.string.payment_currency);
    }

    /**
     * Format of a cost with one double argument, e.g. "%.0f ₽".
     */
    public String getCostFormat() {
        return getString(R.string.payment_cost_format);
    }

    /**
     * Format of an exact amount with one double argument, e.g. "%.2f ₽".
     */
    public String getCurrencyFormat() {
        return getString(R.string.payment_amount_format);
    }

    /**
     * Uses the app locale, so the decimal separator follows it. With the format "%.0f ₽", a cost
     * of 99.4 reads "99 ₽".
     */
    public String formatCost(double cost) {
        return String.format(LocaleProvider.getInstance().getLocale(), getCostFormat(), cost);
    }

    public String getFormattedAmount(double amount) {
        return String.format(LocaleProvider.getInstance().getLocale(), getCurrencyFormat(), amount);
    }

    /**
     * The part of the current order already paid (by bonuses or an earlier payment).
     */
    public Number getAmount() {
        // The paid part comes from the order payment, so it is reset along with it by
        // clearPayment.
        return getOrderPayment().getPaid();
    }

    /**
     * The account balance of the selected client type; 0 without one.
     */
    public double getBalance() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.getBalance() : 0;
    }

    /**
     * The bonuses the client can spend on the current order, formatted: the bonus balance, cut to
     * the client type's share of the order price when it has one.
     */
    public String getBonusAmount() {
        return formatCost(getSpendableBonuses());
    }

    public String getBonusBalance() {
        return formatCost(getBonusBalanceValue());
    }

    /**
     * The bonus balance left after the bonuses used on the current order.
     */
    public String getBonusLeft() {
        // Clamped at 0. A balance of 150 with 200 used on the order shows formatCost(0), not a
        // negative sum.
        return formatCost(Math.max(getBonusBalanceValue() - getOrderPayment().getBonusAmount(), 0));
    }

    public boolean isBonusLeftVisible() {
        return getOrderPayment().getBonusAmount() > 0;
    }

    /**
     * The share of an order price that may be paid by bonuses, e.g. "30%".
     */
    public String getBonusMax() {
        ClientInfo clientInfo = getClientInfo();
        // Returns an empty string rather than "0%" when there is no limit, matching
        // isBonusMaxVisible.
        if (clientInfo == null || clientInfo.getBonusMaxPercent() <= 0) {
            return "";
        }
        // %% prints a literal percent sign: 30.0 gives "30%", and 12.5 gives "13%" because Java's
        // formatter rounds half up.
        return String.format(LocaleProvider.getInstance().getLocale(), "%.0f%%", clientInfo.getBonusMaxPercent());
    }

    public boolean isBonusMaxVisible() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.getBonusMaxPercent() > 0;
    }

    public String getCashlessBalance() {
        ClientInfo clientInfo = getClientInfo();
        return formatCost(clientInfo != null ? clientInfo.getCashlessBalance() : 0);
    }

    /**
     * What the client may still spend before the balance reaches its minimum; shown as "left" for
     * client types that must keep a positive balance, as "available" for the other client types.
     */
    public String getCashlessLeft() {
        return formatCost(getCashlessSpendable());
    }

    /**
     * With a client and a non-zero minimum limit, exactly one of this and
     * isCashlessAvailableVisible is true, chosen by isBalanceRequired. Both are false when the
     * limit is 0.
     */
    public boolean isCashlessLeftVisible() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.isBalanceRequired() && clientInfo.getCashlessMinLimit() != 0;
    }

    public boolean isCashlessAvailableVisible() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && !clientInfo.isBalanceRequired() && clientInfo.getCashlessMinLimit() != 0;
    }

    public String getCashlessMinLimit() {
        ClientInfo clientInfo = getClientInfo();
        return formatCost(clientInfo != null ? clientInfo.getCashlessMinLimit() : 0);
    }

    public boolean isCashlessMinLimitVisible() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.getCashlessMinLimit() != 0;
    }

    // endregion

    // region Payment options

    /**
     * The client has a bonus balance (the balance screen shows its bonus section).
     */
    public boolean isBonusEnabled() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.hasBonusBalance();
    }

    /**
     * The client type allows paying with bonuses.
     */
    public boolean isBonusesAllowed() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.isBonusTypeAllowed();
    }

    /**
     * Bonuses are allowed and there are bonuses to spend.
     */
    public boolean isBonusesAvailable() {
        return isBonusesAllowed() && getBonusBalanceValue() > 0;
    }

    /**
     * Bonuses can be spent and the client has not yet chosen to use them, so the app may offer it.
     */
    public boolean isBonusPaymentEnabled() {
        // Once the client's choice to use bonuses is saved, the offer is hidden even while bonuses
        // remain.
        return isBonusesAvailable() && !PaymentPrefs.getSavedUseBonus();
    }

    /**
     * The client has an account (the balance screen shows its cashless section).
     */
    public boolean isCashlessEnabled() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.hasAccountBalance();
    }

    /**
     * The client type allows cashless payment, and has a positive balance when it needs one.
     */
    public boolean isCashlessAllowed() {
        ClientInfo clientInfo = getClientInfo();
        // Without client info, or when the client type forbids cashless, nothing else is checked.
        if (clientInfo == null || !clientInfo.isCashlessTypeAllowed()) {
            return false;
        }
        // A client type that needs a balance is refused at exactly 0 as well. Balance 0 with
        // isBalanceRequired gives false, and the same balance without that requirement gives true.
        return !clientInfo.isBalanceRequired() || clientInfo.getBalance() > 0;
    }

    /**
     * Cashless is allowed and neither cash nor card is.
     */
    public boolean isCashlessOnly() {
        ClientInfo clientInfo = getClientInfo();
        // Cash and card come straight from ClientInfo, while cashless goes through
        // isCashlessAllowed, so a required but empty balance also rules cashless out here.
        return clientInfo != null && isCashlessAllowed()
                && !clientInfo.isCashPaymentEnabled() && !clientInfo.isCardPaymentEnabled();
    }

    public boolean isCashlessPaymentSelected() {
        // A mixed cash-and-cashless payment counts as cashless here, while isCashPaymentSelected
        // is true only for pure cash.
        String type = PaymentPrefs.getPaymentType();
        return TYPE_CASHLESS.equals(type) || TYPE_CASHLESS_N_CASH.equals(type);
    }

    public boolean isCashPaymentSelected() {
        return TYPE_CASH.equals(PaymentPrefs.getPaymentType());
    }

    public boolean isCardPaymentSelected() {
        return TYPE_CARD.equals(PaymentPrefs.getPaymentType());
    }

    public boolean isGpayPaymentSelected() {
        return TYPE_GPAY.equals(PaymentPrefs.getPaymentType());
    }

    /**
     * Card payment is allowed and the client has a bound card.
     */
    public boolean hasCardPaymentMethod() {
        ClientInfo clientInfo = getClientInfo();
        // Depends on bankCards, so it stays false until a card load has completed at least once.
        return clientInfo != null && clientInfo.isCardPaymentEnabled() && !bankCards.isEmpty();
    }

    /**
     * Google Pay is a card payment: the client type must allow cards.
     */
    public boolean isGPaySupported() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.isCardPaymentEnabled();
    }

    /**
     * True once Google Pay has answered that it can pay on this device. The question is asked on
     * the first call, so the first answer is false.
     */
    public boolean isGPayReady() {
        // After the first call checkGooglePay returns at once. The answer arrives later through
        // its listener, which sets gPayReady.
        checkGooglePay();
        return gPayReady;
    }

    public boolean isGpayAvailable() {
        return isGPaySupported() && isGPayReady();
    }

    /**
     * More than one way to pay is open to the client (cash, cashless, card, Google Pay), so the
     * payment options can be shown.
     */
    public boolean isPaymentSelectionAvailable() {
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo == null) {
            return false;
        }
        // Google Pay is counted apart from card. For example, cash on, cashless off, card on and
        // Google Pay not ready gives 2, so the options are shown, while card alone gives 1 and
        // they are not.
        int count = (clientInfo.isCashPaymentEnabled() ? 1 : 0)
                + (isCashlessAllowed() ? 1 : 0)
                + (clientInfo.isCardPaymentEnabled() ? 1 : 0)
                + (isGpayAvailable() ? 1 : 0);
        return count > 1;
    }

    /**
     * The server has billed the current order, so its payment details can be shown.
     */
    public boolean isPaymentDetailsEnabled() {
        // The price stays 0 until savePaymentInfo has applied a bill from the server.
        return getOrderPayment().getPrice() > 0;
    }

    /**
     * A card or Google Pay payment needs the order's destination, since the amount to pay depends
     * on it.
     */
    public boolean isDestinationRequiredForPayment() {
        return isCardPaymentSelected() || isGpayPaymentSelected();
    }

    // endregion

    // region Payment state of the current order

    /**
     * A card payment is running or the server's payment of the order awaits processing or
     * confirmation.
     */
    public boolean isPaymentPending() {
        OrderPayment payment = getOrderPayment();
        // Either the card payment started from this app or the order status in the bill is enough
        // on its own to make this true.
        return isPaymentInProgress() || payment.isStatusPending() || payment.isStatusWaitingConfirm();
    }

    /**
     * The server reports the order's payment result as successful.
     */
    public boolean isPaymentCompleted() {
        return getOrderPayment().isResultSuccess();
    }

    /**
     * A card payment of the current order has been started and the server has not given a final
     * status for it yet.
     */
    public synchronized boolean isPaymentInProgress() {
        // Synchronized on the provider like rememberCardPayment, so it sees the card payment that
        // method stored last.
        return cardPayment != null && (cardPayment.isPending() || cardPayment.isWaitingConfirm());
    }

    /**
     * The server reports the order's payment as successful.
     */
    public boolean isPaymentSucceeded() {
        return getOrderPayment().isStatusSuccess();
    }

    /**
     * The server reports the order's payment as failed, so it may be tried again.
     */
    public boolean isPaymentRetryable() {
        return getOrderPayment().isStatusFailed();
    }

    /**
     * The server is still processing the order's payment.
     */
    public boolean isSelectionRequired() {
        return getOrderPayment().isStatusPending();
    }

    /**
     * The order's card payment waits for the client's confirmation.
     */
    public boolean isCardAuthRequired() {
        return getOrderPayment().isStatusWaitingConfirm();
    }

    /**
     * The selected card is one of the client's bound cards.
     */
    public boolean hasSavedCard() {
        return getOrderPayment().findSelectedMethod() != null;
    }

    /**
     * Nothing is left to pay: the server reports the payment as successful, or the order is
     * already paid in full.
     */
    public boolean isCompletionPending() {
        OrderPayment payment = getOrderPayment();
        // isPrepaid covers orders paid in full without a successful status from the server.
        return payment.isStatusSuccess() || payment.isPrepaid();
    }

    /**
     * The sum has to be split: a mixed payment, or bonuses are used.
     */
    public boolean isDistributionPending() {
        OrderPayment payment = getOrderPayment();
        // Bonuses count only while they are still available, so with a zero bonus balance the
        // useBonus choice alone needs no split.
        return payment.isCashlessNCash() || (payment.isUseBonus() && isBonusesAvailable());
    }

    // endregion

    // region Actions

    /**
     * A new order was created: its payment choice is saved under its id, and the payment state
     * starts afresh for it.
     */
    public void resetPaymentSelection() {
        // The save must come first, because assignToOrder reads the Google Pay data from the order
        // payment that the clear then drops. Without a current order nothing is saved, but the
        // state is still cleared.
        Order order = OrderProvider.getInstance().getCurrentOrder();
        if (order != null) {
            assignToOrder(order.getId());
        }
        clearPaymentState();
    }

    /**
     * Forgets the payment state held for the current order (amounts, card payment, web form); the
     * saved choices stay.
     */
    public synchronized void clearPayment() {
        // Only the in-memory fields are reset. PaymentPrefs and the Cache are untouched, so
        // setOrderId can later bring the card payment back.
        orderPayment = null;
        cardPayment = null;
        webFormUrl = null;
    }

    /**
     * Same as clearPayment, and also forgets the card payments remembered per order.
     */
    public void clearPaymentState() {
        clearPayment();
        // Emptying the Cache also drops every remembered web form, so getWebFormUrlForOrder and
        // toPaymentId find nothing afterwards.
        cache.clear();
    }

    /**
     * Forgets what is saved for an order that is gone or finished.
     */
    public void clearPaymentForOrder(String orderId) {
        // Removes the saved prefs and the cached card payment for that id only. The current
        // in-memory state is left as it is.
        PaymentPrefs.clearOrderPrefs(orderId);
        cache.remove(orderId);
    }

    /**
     * Points the payment at the order: its saved choices become the active ones and its last card
     * payment the current one. The amounts the server reported stay.
     */
    public synchronized void setOrderId(String orderId) {
        // Without saved prefs for the order, the active choices stay. The card payment is still
        // replaced, by null when the Cache has none for that order.
        if (PaymentPrefs.hasOrderPrefs(orderId)) {
            PaymentPrefs.setPaymentType(PaymentPrefs.getCashlessPref(orderId));
            PaymentPrefs.setCardNumberPref(PaymentPrefs.getCardPref(orderId));
            PaymentPrefs.setUseBonus(PaymentPrefs.getUseBonusPref(orderId));
            // The order's saved Google Pay data, the JSON written by assignToOrder, is handed to
            // setPaidPref.
            PaymentPrefs.setPaidPref(PaymentPrefs.getGPayDataPref(orderId));
        }
        cardPayment = cache.getPayment(orderId);
    }

    /**
     * Saves the active payment choices, with the Google Pay data, as the order's own.
     */
    public void assignToOrder(long orderId) {
        // The Google Pay data is stored as JSON, or null when there is none. A plain Gson is used
        // here, which, unlike createGson, also writes final fields.
        Payment gPayData = getOrderPayment().getGPayData();
        PaymentPrefs.saveOrderPrefs(String.valueOf(orderId), gPayData != null ? new Gson().toJson(gPayData) : null);
    }

    public synchronized void setWebFormUrl(String webFormUrl) {
        // The URL is also cached under the current card payment's order id, so
        // getWebFormUrlForOrder and toPaymentId can find it later. With no card payment only the
        // field is set, and a null URL drops the cached one.
        this.webFormUrl = webFormUrl;
        if (cardPayment != null) {
            cache.put(cardPayment.getOrderId(), cardPayment, webFormUrl);
        }
    }

    /**
     * The web form URL the card payment is confirmed in.
     */
    public synchronized String getWebFormUrl() {
        return webFormUrl;
    }

    /**
     * The web form URL of the order's card payment, or null.
     */
    public String getWebFormUrlForOrder(long orderId) {
        // Reads the Cache rather than the field, so it also answers for orders other than the
        // current one.
        return cache.getWebFormUrl(String.valueOf(orderId));
    }

    /**
     * Describes the order's automatic payment for the order filter: the payment type and the card
     * (or account) it is paid from, e.g. "card:1234" or "cashless".
     */
    public String getAutoPaymentInfo(String orderId, String vtmKey) {
        // The order's own saved choices win, otherwise the active ones are used. Type "card" with
        // card "1234" gives "card:1234", a card type with no saved card gives "card", and "cash"
        // gives "cash".
        String type = PaymentPrefs.hasOrderPrefs(orderId) ? PaymentPrefs.getCashlessPref(orderId) : PaymentPrefs.getPaymentType();
        String card = PaymentPrefs.hasOrderPrefs(orderId) ? PaymentPrefs.getCardPref(orderId) : PaymentPrefs.getSavedCardNumber();
        if (TYPE_CARD.equals(type) && !TextUtils.isEmpty(card)) {
            return type + ":" + card;
        }
        return type;
    }

    // endregion

    // region Server calls

    /**
     * Reloads the client's bank cards.
     */
    public Single<List<BankCard>> loadBankCards() {
        // fromCallable runs the request when subscribed, on the subscriber's thread. Besides
        // emitting the cards, it replaces bankCards.
        return Single.fromCallable(this::fetchBankCards);
    }

    /**
     * Binds a card. The answer says whether it must be confirmed in a web form (isWebForm,
     * getFormUrl). The card list is reloaded afterwards.
     */
    public Single<CardRequest> addCard(CardRequest cardRequest) {
        // A failure of either the bind or the reload that follows fails the Single, so a bind the
        // server accepted still errors if the reload fails.
        return Single.fromCallable(() -> bindCard(cardRequest));
    }

    /**
     * Unbinds a card, then reloads the card list. A removed selected card is unselected.
     */
    public Completable removeCard(String cardId) {
        // Like addCard, an error in the reload after a successful unbind also reaches the
        // subscriber.
        return Completable.fromAction(() -> deleteCard(cardId));
    }

    /**
     * Reads the current order's bill and automatic payment from the server into the order payment,
     * then answers the order's card payment: the one started from this app, as the server now
     * reports it, or else one carrying the automatic payment's status.
     */
    public Single<CardPayment> requestPaymentForOrder(Order order) {
        // A null order fails with IllegalArgumentException and a missing token with IOException,
        // both delivered as errors.
        return Single.fromCallable(() -> fetchOrderPayment(order));
    }

    /**
     * The card payment of the current order made with this card for this amount, as the server now
     * reports it. Without one the answer has no status.
     */
    public Single<CardPayment> fetchPendingPayment(String cardNumber, double amount) {
        return Single.fromCallable(() -> findPendingPayment(cardNumber, amount));
    }

    /**
     * The card payment's status from the server. The token is the payment id, or the web form URL
     * the payment is confirmed in.
     */
    public Single<CardPayment> fetchPaymentStatus(String paymentToken) {
        return Single.fromCallable(() -> fetchCardPayment(paymentToken));
    }

    /**
     * Confirms a card payment with the code the client received; answers its new status.
     */
    public Single<CardPayment> confirmCardAuth(String paymentToken, String code) {
        return Single.fromCallable(() -> confirmCardPayment(paymentToken, code));
    }

    /**
     * Pays the current order by a bound card: emits the server's answer, then, while the payment is
     * pending, its status every few seconds until it is final.
     */
    public Flowable<CardPayment> payWithCard(String cardId, double amount) {
        // concatMap keeps the order: the answer to the start comes first, then the polled statuses
        // of that same payment.
        return Flowable.fromCallable(() -> startCardPayment(cardId, amount))
                .concatMap(this::followCardPayment);
    }

    /**
     * Reports the order's payment split to the server. Completes only when the server accepts it.
     */
    public Completable distribute(double total, double card, double cash, double bonuses, boolean isFinal) {
        return Completable.fromAction(() -> sendDistribution(total, card, cash, bonuses, isFinal));
    }

    /**
     * Reports the order's payment, as it stands, to the server. Completes only when the server
     * accepts it.
     */
    public Completable pay(boolean isFinal) {
        // The amounts sent are the ones the order payment holds, as left by the last distribute or
        // bill.
        return Completable.fromAction(() -> sendPayment(isFinal));
    }

    /**
     * Releases a Google Pay payment made earlier, before the order is paid another way or
     * again: it is cancelled for the current order, or rejected when there is no order. True when
     * there is nothing to release or the payment aggregator confirms.
     */
    public Single<Boolean> verifyCashlessAvailable() {
        // The payment aggregator's calls run on the subscriber's thread when subscribed.
        return Single.fromCallable(this::releaseGPayPayment);
    }

    // endregion

    // region Internals

    private ClientInfo getClientInfo() {
        // Read fresh on every call, so all answers follow a change of client type at once.
        return ClientTypeManager.getInstance().getCurrentClientInfo();
    }

    private static String getString(int resId) {
        return TaxophoneApplication.getAppContext().getString(resId);
    }

    private double getBonusBalanceValue() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.getBonusBalance() : 0;
    }

    /**
     * The price caps bonuses only when there is both a bill and a limit. Balance 500, price 1000
     * and limit 30% give min(500, 300) = 300. Without a bill the whole balance counts, and a
     * negative balance gives 0.
     */
    private double getSpendableBonuses() {
        double bonuses = getBonusBalanceValue();
        ClientInfo clientInfo = getClientInfo();
        double price = getOrderPayment().getPrice();
        if (clientInfo != null && clientInfo.getBonusMaxPercent() > 0 && price > 0) {
            bonuses = Math.min(bonuses, price * clientInfo.getBonusMaxPercent() / 100);
        }
        return Math.max(bonuses, 0);
    }

    private double getCashlessSpendable() {
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo == null) {
            return 0;
        }
        // A balance of 1000 with a minimum limit of -500 gives 1500, and a balance of 200 with a
        // limit of 300 gives 0.
        return Math.max(clientInfo.getCashlessBalance() - clientInfo.getCashlessMinLimit(), 0);
    }

    private synchronized void checkGooglePay() {
        if (gPayChecked) {
            return;
        }
        Context context = TaxophoneApplication.getAppContext();
        // Returning before gPayChecked is set lets a call made before the application has a
        // context ask again later.
        if (context == null) {
            return;
        }
        gPayChecked = true;
        PaymentsClient client = Wallet.getPaymentsClient(context,
                new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build());
        // The Tasks listener runs on the main thread. A failed task or a false result leaves
        // gPayReady false.
        client.isReadyToPay(IsReadyToPayRequest.fromJson(GPAY_READY_REQUEST))
                .addOnCompleteListener(task -> gPayReady = task.isSuccessful() && Boolean.TRUE.equals(task.getResult()));
    }

    private static Gson createGson() {
        // Gson already skips transient and static fields, and final fields are skipped too, so the
        // models' final fields are neither written nor read.
        return new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
    }

    private static String getToken() throws IOException {
        String token = AuthProvider.getInstance().getAuthToken();
        // An empty token fails before any request, as an IOException that the Rx wrappers deliver
        // as an error.
        if (TextUtils.isEmpty(token)) {
            throw new IOException("authorized users only");
        }
        return token;
    }

    /**
     * The "data" object of a successful answer; any failure or a non-zero code throws.
     */
    private static JsonObject getData(Response<JsonObject> response) throws IOException {
        // A missing response, an HTTP error and an empty body all become the same IOException.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("request failed");
        }
        JsonObject body = response.body();
        try {
            // A missing, null or non-primitive code ends in one of the exceptions caught below and
            // becomes "incorrect response". Any code other than 0 is a failure.
            int code = body.get("code").getAsInt();
            if (code != 0) {
                throw new IOException("unsuccessful request, code " + code);
            }
            JsonElement data = body.get("data");
            // A missing or non-object data gives an empty object, so callers find absent fields
            // rather than an error.
            return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        } catch (IllegalStateException | UnsupportedOperationException | NullPointerException e) {
            Logger.getInstance().logException(e);
            throw new IOException("incorrect response");
        }
    }

    private List<BankCard> fetchBankCards() throws IOException {
        JsonObject data = getData(ZenreNixApi.getInstance().getBankCards(getToken()));
        List<BankCard> cards = new ArrayList<>();
        JsonElement jsonCards = data.get("cards");
        // A missing or non-array "cards" leaves the list empty, and that empty list still replaces
        // the previous one.
        if (jsonCards != null && jsonCards.isJsonArray()) {
            try {
                List<BankCard> parsed = createGson().fromJson(jsonCards, new TypeToken<ArrayList<BankCard>>() {
                }.getType());
                // Null entries from the array are dropped rather than kept.
                for (BankCard card : parsed) {
                    if (card != null) {
                        cards.add(card);
                    }
                }
            } catch (JsonParseException e) {
                Logger.getInstance().logException(e);
                throw new IOException("incorrect response");
            }
        }
        // Assigned only after a complete parse, so a parse failure keeps the previous list.
        bankCards = Collections.unmodifiableList(cards);
        return bankCards;
    }

    private CardRequest bindCard(CardRequest cardRequest) throws IOException {
        Gson gson = createGson();
        // The request is serialized with createGson, so its final and transient fields are not
        // sent.
        JsonObject data = getData(ZenreNixApi.getInstance().bindCard(getToken(), gson.toJsonTree(cardRequest).getAsJsonObject()));
        // The answer's fields are written into the caller's own CardRequest, which is also what
        // the Single emits.
        if (data.has("paymentType") && !data.get("paymentType").isJsonNull()) {
            cardRequest.setPaymentType(data.get("paymentType").getAsString());
        }
        if (data.has("formUrl") && !data.get("formUrl").isJsonNull()) {
            cardRequest.setFormUrl(data.get("formUrl").getAsString());
        }
        fetchBankCards();
        return cardRequest;
    }

    private void deleteCard(String cardId) throws IOException {
        getData(ZenreNixApi.getInstance().deleteCard(getToken(), cardId));
        // This runs only when the removed card is the saved one. The saved card is cleared and a
        // card payment type falls back to cash, so new orders do not name a card that is gone,
        // while Google Pay stays selected.
        if (cardId != null && cardId.equals(PaymentPrefs.getSavedCardNumber())) {
            PaymentPrefs.setCardNumberPref(null);
            if (TYPE_CARD.equals(PaymentPrefs.getPaymentType())) {
                PaymentPrefs.setPaymentType(TYPE_CASH);
            }
        }
        fetchBankCards();
    }

    private CardPayment fetchOrderPayment(Order order) throws IOException {
        if (order == null) {
            throw new IllegalArgumentException("order is required");
        }
        String userKey = AuthProvider.getInstance().getAuthToken();
        if (TextUtils.isEmpty(userKey)) {
            throw new IOException("authorized users only");
        }
        // The false and null arguments are passed to getOrder as shown. The answer is parsed into
        // the details Order, a different class from the Order argument.
        JsonObject data = getData(ZenreNixApi.getInstance().getOrder(userKey, String.valueOf(order.getId()), false, null));
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.Order details;
        try {
            details = createGson().fromJson(data, ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.Order.class);
        } catch (JsonParseException e) {
            Logger.getInstance().logException(e);
            throw new IOException("incorrect response");
        }
        if (details == null) {
            throw new IOException("incorrect response");
        }
        // The bill is taken into the order payment before the card payment is looked up, so the
        // amounts update even if that lookup fails.
        paymentSettings.savePaymentInfo(details.getBill(), details.getAutoPayment(), details.getClientName());

        CardPayment known = cache.getPayment(String.valueOf(order.getId()));
        // A payment started from this app that has a payment id is asked about again. Through
        // parseCardPayment this also refreshes the Cache and the current card payment.
        if (known != null && !TextUtils.isEmpty(known.getPaymentId())) {
            return fetchCardPayment(known.getPaymentId());
        }
        // Otherwise a new, uncached payment carries only the order id and the auto-payment status,
        // if there is one.
        CardPayment payment = new CardPayment();
        payment.setOrderId(String.valueOf(order.getId()));
        if (details.getAutoPayment() != null) {
            payment.setStatus(details.getAutoPayment().getStatus());
        }
        return payment;
    }

    private CardPayment findPendingPayment(String cardNumber, double amount) throws IOException {
        Order order = OrderProvider.getInstance().getCurrentOrder();
        CardPayment known = order != null ? cache.getPayment(String.valueOf(order.getId())) : null;
        // Matches only a cached payment of the current order made with the same card, and the
        // amount is not compared.
        if (known != null && !TextUtils.isEmpty(known.getPaymentId())
                && cardNumber != null && cardNumber.equals(known.getCardId())) {
            return fetchCardPayment(known.getPaymentId());
        }
        // The answer built here has no payment id and no status, and it is not cached.
        CardPayment payment = new CardPayment();
        payment.setCardId(cardNumber);
        payment.setAmount(String.valueOf(amount));
        if (order != null) {
            payment.setOrderId(String.valueOf(order.getId()));
        }
        return payment;
    }

    private String toPaymentId(String paymentToken) {
        // A web form URL known to the Cache maps to its payment's id, and any other token is
        // passed on unchanged as the id.
        String paymentId = cache.findPaymentIdByWebFormUrl(paymentToken);
        return paymentId != null ? paymentId : paymentToken;
    }

    private CardPayment parseCardPayment(JsonObject data) throws IOException {
        CardPayment payment;
        try {
            payment = createGson().fromJson(data, CardPayment.class);
        } catch (JsonParseException e) {
            Logger.getInstance().logException(e);
            throw new IOException("incorrect response");
        }
        if (payment == null) {
            throw new IOException("incorrect response");
        }
        // Every parsed answer is remembered, so status checks, confirmations and new payments all
        // update the current card payment and the Cache.
        rememberCardPayment(payment);
        return payment;
    }

    /**
     * Keeps the payment as the current order's last one. Its web form is kept while the payment is
     * not final, so a final payment lets the order be paid again.
     */
    private synchronized void rememberCardPayment(CardPayment payment) {
        cardPayment = payment;
        String webForm = null;
        // A final payment drops the order's web form. A pending one keeps its own URL or else the
        // one already cached, so a pending answer without formUrl keeps the URL set earlier by
        // setWebFormUrl.
        if (!payment.isSuccess() && !payment.isFailed()) {
            webForm = !TextUtils.isEmpty(payment.getWebFormUrl()) ? payment.getWebFormUrl() : cache.getWebFormUrl(payment.getOrderId());
        }
        // put ignores a null order id, so such a payment becomes the current one without being
        // cached.
        cache.put(payment.getOrderId(), payment, webForm);
    }

    private CardPayment fetchCardPayment(String paymentToken) throws IOException {
        if (TextUtils.isEmpty(paymentToken)) {
            throw new IllegalArgumentException("payment id is required");
        }
        return parseCardPayment(getData(ZenreNixApi.getInstance().getCardPayment(getToken(), toPaymentId(paymentToken))));
    }

    private CardPayment confirmCardPayment(String paymentToken, String code) throws IOException {
        if (TextUtils.isEmpty(paymentToken)) {
            throw new IllegalArgumentException("payment id is required");
        }
        return parseCardPayment(getData(ZenreNixApi.getInstance().confirmCardPayment(getToken(), toPaymentId(paymentToken), code)));
    }

    private CardPayment startCardPayment(String cardId, double amount) throws IOException {
        if (TextUtils.isEmpty(cardId)) {
            throw new IllegalArgumentException("card is required");
        }
        // A zero or negative amount fails before any request is made.
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be above 0");
        }
        Order order = OrderProvider.getInstance().getCurrentOrder();
        if (order == null) {
            throw new IllegalStateException("no current order");
        }
        JsonObject body = new JsonObject();
        // The order id is sent as a number and the amount as the double given.
        body.addProperty("order_id", order.getId());
        body.addProperty("card_id", cardId);
        body.addProperty("amount", amount);
        CardPayment payment = parseCardPayment(getData(ZenreNixApi.getInstance().payWithCard(getToken(), body)));
        // With no order id in the answer, the first remember skipped the Cache. The current
        // order's id is filled in and the payment remembered again, so it is cached.
        if (TextUtils.isEmpty(payment.getOrderId())) {
            payment.setOrderId(String.valueOf(order.getId()));
            rememberCardPayment(payment);
        }
        return payment;
    }

    private Flowable<CardPayment> followCardPayment(CardPayment payment) {
        // A final payment, or one without a payment id, is emitted once and the stream then
        // completes.
        if (!payment.isPending() || TextUtils.isEmpty(payment.getPaymentId())) {
            return Flowable.just(payment);
        }
        String paymentId = payment.getPaymentId();
        // interval runs on RxJava's computation scheduler, so the checks run there, first 3000 ms
        // after the start answer and then every 3000 ms. takeUntil emits the first non-pending
        // status, such as waiting for confirmation, and then stops, and a failed check ends the
        // stream with its error.
        return Flowable.just(payment).concatWith(
                Flowable.interval(CARD_PAYMENT_POLL_MS, CARD_PAYMENT_POLL_MS, TimeUnit.MILLISECONDS)
                        .map(tick -> fetchCardPayment(paymentId))
                        .takeUntil(current -> !current.isPending()));
    }

    private void sendDistribution(double total, double card, double cash, double bonuses, boolean isFinal) throws IOException {
        // Total 1000, card 300, cash 200 and bonuses 100 leave 400 for the account. If the parts
        // exceed the total, the account part is 0.
        OrderPayment payment = getOrderPayment();
        // What the card, cash and bonuses leave of the total is paid from the account.
        double cashless = Math.max(total - card - cash - bonuses, 0);
        // The sums are reported before the order payment is updated, so a failed report leaves the
        // local amounts as they were.
        OrderSumsReporter.sendOrderSums(bonuses, cash, cashless, card, isFinal);
        payment.setCard(card);
        payment.setCash(cash);
        payment.setCashless(cashless);
        // Only a mixed payment keeps its cashless sum in PaymentSums.
        if (payment.isCashlessNCash()) {
            PaymentSums.setPaymentSum(cashless);
        }
    }

    private void sendPayment(boolean isFinal) throws IOException {
        OrderPayment payment = getOrderPayment();
        // The cashless part is sent only for cashless or mixed payments. Other payments send 0
        // even if the order payment holds a sum.
        double cashless = payment.isCashless() || payment.isCashlessNCash() ? payment.getCashless() : 0;
        OrderSumsReporter.sendOrderSums(payment.getBonusAmount(), payment.getCash(), cashless, payment.getCard(), isFinal);
        // The stored sum is cleared only on the final report.
        if (isFinal) {
            PaymentSums.clearPaymentSum();
        }
    }

    private boolean releaseGPayPayment() throws IOException {
        Payment gPay = getOrderPayment().getGPayData();
        // Without a Google Pay payment id there is nothing to release, and true lets the caller go
        // on.
        if (gPay == null || TextUtils.isEmpty(gPay.getPaymentId())) {
            return true;
        }
        // When the aggregator builds order payment info, the payment is cancelled with it. When it
        // gives null, the payment is rejected with the default info instead.
        PaymentStatusRequest request = PaymentAggregator.createOrderPaymentInfo();
        if (request != null) {
            return PaymentAggregator.cancelPayment(request);
        }
        return PaymentAggregator.rejectPayment(PaymentAggregator.createDefaultPaymentInfo());
    }

    // endregion

    /**
     * The payment choice for new orders. It reads and writes the same saved choices as the order
     * payment.
     */
    public class PaymentSettings {

        /**
         * Set by savePaymentInfo even when no bill comes with it.
         */
        private String clientName;

        public String getPaymentType() {
            return PaymentPrefs.getPaymentType();
        }

        public void setPaymentType(String paymentType) {
            PaymentPrefs.setPaymentType(paymentType);
        }

        /**
         * The id of the selected bank card.
         */
        public String getCardToken() {
            return PaymentPrefs.getSavedCardNumber();
        }

        public void setCardToken(String cardToken) {
            PaymentPrefs.setCardNumberPref(cardToken);
        }

        /**
         * The payment method as the order request names it: "card", "gpay", "cashless" or "cash".
         */
        public String getPaymentMethod() {
            // Both cashless kinds map to "cashless", and any unlisted type, including Google Pay's
            // neighbours, maps to "cash".
            switch (PaymentPrefs.getPaymentType()) {
                case TYPE_CARD:
                    return "card";
                case TYPE_GPAY:
                    return "gpay";
                case TYPE_CASHLESS:
                case TYPE_CASHLESS_N_CASH:
                    return "cashless";
                default:
                    return "cash";
            }
        }

        /**
         * Selects the payment type of a method named as getPaymentMethod names it. Null or an
         * unknown name changes nothing; "cashless" keeps a mixed payment mixed.
         */
        public void setPaymentMethod(String paymentMethod) {
            if (paymentMethod == null) {
                return;
            }
            switch (paymentMethod) {
                case "card":
                    PaymentPrefs.setPaymentType(TYPE_CARD);
                    break;
                case "gpay":
                    PaymentPrefs.setPaymentType(TYPE_GPAY);
                    break;
                case "cashless":
                    // A mixed type already counts as cashless, so it is kept rather than
                    // overwritten with pure cashless.
                    if (!isCashlessPaymentSelected()) {
                        PaymentPrefs.setPaymentType(TYPE_CASHLESS);
                    }
                    break;
                case "cash":
                    PaymentPrefs.setPaymentType(TYPE_CASH);
                    break;
            }
        }

        /**
         * The client type whose account pays a cashless order, or null for other payments.
         */
        public Integer getAccount() {
            ClientInfo clientInfo = getClientInfo();
            // Null unless cashless or mixed is selected, even when the client type has an id.
            return clientInfo != null && isCorporatePayment() ? clientInfo.getId() : null;
        }

        /**
         * The selected client type, or null.
         */
        public Integer getClientId() {
            ClientInfo clientInfo = getClientInfo();
            return clientInfo != null ? clientInfo.getId() : null;
        }

        public boolean hasClientPhone() {
            ClientInfo clientInfo = getClientInfo();
            return clientInfo != null && clientInfo.hasPhone();
        }

        public boolean isCardPayment() {
            return isCardPaymentSelected() || isGpayPaymentSelected();
        }

        /**
         * Paid from the client type's account.
         */
        public boolean isCorporatePayment() {
            return isCashlessPaymentSelected();
        }

        public boolean isCardPaymentEnabled() {
            ClientInfo clientInfo = getClientInfo();
            return clientInfo != null && clientInfo.isCardPaymentEnabled();
        }

        public boolean isGpayEnabled() {
            return isGPaySupported();
        }

        /**
         * The Google Pay token of the order payment, or null without Google Pay selected.
         */
        public GooglePaySettings getGooglePaySettings() {
            if (!isGpayPaymentSelected()) {
                return null;
            }
            // The token is read from the order payment at call time, so it follows a later
            // clearPayment.
            return new GooglePaySettings(getOrderPayment().getPayToken());
        }

        /**
         * The selected bound card, or null.
         */
        public BankCard getBankCard() {
            return getOrderPayment().findSelectedMethod();
        }

        public void selectCash() {
            PaymentPrefs.setPaymentType(TYPE_CASH);
        }

        public void selectCashless() {
            PaymentPrefs.setPaymentType(TYPE_CASHLESS);
        }

        public void setUseBonuses(boolean useBonuses) {
            getOrderPayment().setUseBonus(useBonuses);
        }

        /**
         * Takes the bill and automatic payment the server reports for the current order into the
         * order payment. Nothing is taken without a bill.
         */
        public void savePaymentInfo(OrderPricing bill, AutoPayment autoPayment, String clientName) {
            this.clientName = clientName;
            if (bill != null) {
                // A null bill leaves the order payment as it was. The null third argument is
                // passed to applyOrder as shown.
                getOrderPayment().applyOrder(bill, autoPayment, null);
            }
        }

        /**
         * The client name of the order whose payment was saved last.
         */
        public String getClientName() {
            return clientName;
        }
    }

    /**
     * The card payments started for orders, with the web form each is confirmed in, by order id.
     */
    public static class Cache {

        /**
         * Both maps are keyed by order id, and all access goes through the synchronized methods.
         */
        private final Map<String, CardPayment> payments = new HashMap<>();
        /**
         * Holds only non-null values, because put removes the entry instead, and
         * findPaymentIdByWebFormUrl relies on that.
         */
        private final Map<String, String> webFormUrls = new HashMap<>();

        public synchronized void clear() {
            payments.clear();
            webFormUrls.clear();
        }

        synchronized void remove(String orderId) {
            payments.remove(orderId);
            webFormUrls.remove(orderId);
        }

        /**
         * A null web form URL drops the order's one.
         */
        synchronized void put(String orderId, CardPayment payment, String webFormUrl) {
            // A null order id is ignored, so a payment with no order id is never cached.
            if (orderId == null) {
                return;
            }
            payments.put(orderId, payment);
            if (webFormUrl != null) {
                webFormUrls.put(orderId, webFormUrl);
            } else {
                webFormUrls.remove(orderId);
            }
        }

        synchronized CardPayment getPayment(String orderId) {
            return payments.get(orderId);
        }

        synchronized String getWebFormUrl(String orderId) {
            return webFormUrls.get(orderId);
        }

        synchronized String findPaymentIdByWebFormUrl(String webFormUrl) {
            // A linear scan that answers the payment id of the first order whose web form equals
            // the URL, or null when that order has no cached payment.
            for (Map.Entry<String, String> entry : webFormUrls.entrySet()) {
                if (entry.getValue().equals(webFormUrl)) {
                    CardPayment payment = payments.get(entry.getKey());
                    return payment != null ? payment.getPaymentId() : null;
                }
            }
            return null;
        }
    }

    /**
     * A billed cost.
     */
    public static class Cost {

        private final double sum;

        Cost(double sum) {
            this.sum = sum;
        }

        public double getSum() {
            return sum;
        }
    }

    /**
     * Google Pay payments through the payment aggregator.
     */
    public class CashlessRepository {

        /**
         * Creates a payment aggregator payment from the Google Pay token of the order payment and
         * emits it (its card id is what the order is then charged to).
         */
        public Flowable<Payment> observe() {
            // The payment params are built and sent when subscribed. The answer is stored as the
            // order payment's Google Pay data, which assignToOrder and releaseGPayPayment read
            // later.
            return Flowable.fromCallable(() -> PaymentAggregator.sendPayment(PaymentAggregator.createPaymentParams()))
                    .doOnNext(payment -> getOrderPayment().setGPayData(payment));
        }
    }
}
