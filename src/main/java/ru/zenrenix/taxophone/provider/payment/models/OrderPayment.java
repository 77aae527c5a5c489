/*
 * Holds the payment state of the current order: amounts split by cash, cashless, card and Google
 * Pay, the server's status and result strings, and local progress flags. The chosen payment type,
 * saved card and bonus choice live in PaymentPrefs rather than in fields, so the type checks read
 * preferences on every call and the select methods write them. applyOrder copies an OrderPricing
 * and AutoPayment into the fields, moves amounts to match the chosen type, and may load stored
 * Google Pay data for the current order. Some readers (getPaymentType, isCashless,
 * isCashlessNCash, isUseBonus) first correct the saved choices when PaymentProvider reports
 * cashless or bonuses unavailable, so reading can rewrite preferences.
 */
package ru.zenrenix.taxophone.provider.payment.models;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.util.List;

import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.AutoPayment;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderPricing;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.storage.local.PaymentPrefs;
import ru.zenrenix.taxophone.provider.payment.storage.local.PaymentSums;

public class OrderPayment {

    /**
     * Status values are matched against AutoPayment.getStatus() and result values against its hold
     * status; applyOrder copies both.
     */
    public final static String STATUS_SUCCESS = "success";
    public final static String STATUS_FAILED = "failed";
    public final static String STATUS_WAITING_CONFIRM = "waiting_confirm";
    public final static String STATUS_PENDING = "pending";
    public final static String RESULT_SUCCESS = "success";
    public final static String RESULT_FAILED = "failed";
    public final static String RESULT_WAITING_CONFIRM = "waiting_confirm";
    /**
     * Copied from OrderPricing in applyOrder; while it is false, applyOrder marks the payment
     * confirmed.
     */
    private boolean fixedPrice;
    private double price;
    private double paid;
    private double bonus;
    private String status;
    private String result;
    private String message;

    /**
     * Per-channel amounts of the bill; resetAmounts rebuilds them from price minus paid for the
     * saved payment type.
     */
    private double cash;
    private double cashless;
    private double card;
    /**
     * Only setGPay writes it; applyOrder zeroes it unless the saved type is "card", and
     * getCommissionAmount returns it.
     */
    private double gPay;

    private String cardNetworkName;
    private CardInfo cardInfo;
    /**
     * Local copy of the saved card id, reread in the constructor and in applyOrder;
     * findSelectedMethod and isCurrentCard compare against it.
     */
    private String cardNumber;
    private boolean useBonus;
    private Payment gPayData;
    private String payToken;
    /**
     * These four flags are only ever set to true in this class; nothing here turns them back to
     * false.
     */
    private boolean paymentDone;
    private boolean finished;
    private boolean confirmed;
    private boolean pending;

    public OrderPayment() {
        // A new instance starts from the last saved card and bonus choice, before any order is
        // applied.
        cardNumber = PaymentPrefs.getSavedCardNumber();
        useBonus = PaymentPrefs.getSavedUseBonus();
    }

    /**
     * Если выбрана безналичная оплата, но она недоступна, переключаемся на наличные
     */
    private void checkCashlessAvailability() {
        boolean isCashlessSelected = PaymentPrefs.getPaymentType().equals("cashless");
        boolean isCashlessAllowed = PaymentProvider.getInstance().isCashlessAllowed();
        if (isCashlessSelected && !isCashlessAllowed) {
            // selectCash rewrites the saved type, so every later read sees "cash" as well.
            selectCash();
        }
    }

    /**
     * Если бонусы отключены, но в настройках выбрано их использование
     */
    private void checkBonusState() {
        boolean isBonusAvailable = PaymentProvider.getInstance().isBonusesAvailable();
        if (useBonus && !isBonusAvailable) {
            // useBonus is true on this path, so the toggle always turns bonuses off and saves
            // false.
            toggleBonus();
        }
    }

    /**
     * Успешны ли статус и результат оплаты и заданы ли суммы наличными и по карте
     */
    public boolean isFullyPaid() {
        // A payment made wholly by card (cash 0, card 500) returns false here, since both sums
        // must be positive.
        return isStatusSuccess()
                && isResultSuccess()
                && getCash() > 0
                && getCard() > 0;
    }

    /**
     * Успешен ли статус оплаты
     */
    public boolean isStatusSuccess() {
        return STATUS_SUCCESS.equals(this.status);
    }

    /**
     * Успешен ли результат оплаты
     */
    public boolean isResultSuccess() {
        return RESULT_SUCCESS.equals(this.result);
    }

    public boolean isStatusEmpty() {
        // True when status is null or "", for example before applyOrder or after an applyOrder
        // call with no AutoPayment.
        return TextUtils.isEmpty(status);
    }

    /**
     * Ожидает ли статус оплаты подтверждения
     */
    public boolean isStatusWaitingConfirm() {
        return STATUS_WAITING_CONFIRM.equals(status);
    }

    public boolean isStatusFailed() {
        return STATUS_FAILED.equals(status);
    }

    /**
     * The server is still processing the payment.
     */
    public boolean isStatusPending() {
        return STATUS_PENDING.equals(status);
    }

    private void loadGPayData() {
        Order currentOrder = OrderProvider.getInstance().getCurrentOrder();
        if (currentOrder == null) {
            return;
        }

        // Google Pay data is saved per order, under the current order's id as a string.
        String key = String.valueOf(currentOrder.getId());
        try {
            String json = PaymentPrefs.getGPayDataPref(key);
            if (TextUtils.isEmpty(json)) {
                return;
            }

            JsonParser parser = new JsonParser();
            // getAsJsonObject throws IllegalStateException when the stored text is valid JSON but
            // not an object; it is caught below with parse errors, logged, and gPayData keeps its
            // previous value.
            JsonObject jsonObject = parser.parse(json).getAsJsonObject();
            // Final, transient and static fields of Payment are skipped while mapping.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();

            Payment payment = gson.fromJson(jsonObject, new TypeToken<Payment>() {
            }.getType());

            if (payment != null) {
                this.gPayData = payment;
            }

        } catch (JsonParseException | IllegalStateException e) {
            Logger.getInstance().logException(e);
        }
    }

    public void setPaymentDone() {
        paymentDone = true;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed() {
        confirmed = true;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending() {
        pending = true;
    }

    public String getMessage() {
        return message;
    }

    public boolean isResultWaitingConfirm() {
        return RESULT_WAITING_CONFIRM.equals(result);
    }

    public boolean isResultFailed() {
        return RESULT_FAILED.equals(result);
    }

    public boolean hasResult() {
        return this.result != null;
    }

    public boolean isFixedPrice() {
        return fixedPrice;
    }

    /**
     * Looks up the provider's card whose id equals the saved card number; returns null when there
     * are no cards, no saved number or no match, and skips null entries.
     */
    public BankCard findSelectedMethod() {
        List<BankCard> bankCards = PaymentProvider.getInstance().getBankCards();
        String cardId = getCardNumber();
        if (bankCards == null || bankCards.isEmpty() || TextUtils.isEmpty(cardId)) {
            return null;
        }
        for (BankCard bankCard : bankCards) {
            if (bankCard != null && bankCard.getCardId().equals(cardId)) {
                return bankCard;
            }
        }
        return null;
    }

    public Payment getGPayData() {
        return this.gPayData;
    }

    public String getCardNetworkName() {
        return this.cardNetworkName;
    }

    public CardInfo getCardInfo() {
        return this.cardInfo;
    }

    public void clearPrefs() {
        PaymentPrefs.clearAllPrefs();
    }

    public void setCash(double cash) {
        this.cash = cash;
    }

    public void applyOrder(OrderPricing orderPricing, AutoPayment autoPayment, String paymentMsg) {
        // Fields are filled in a fixed order: amounts, then flags, then server status, then
        // preferences, and the type-dependent adjustments below read those values.
        this.price = orderPricing.getPrice();

        this.cash = orderPricing.getCash();
        this.cashless = orderPricing.getCashless();
        this.card = orderPricing.getCard();

        // При фиксированной цене и оплате картой или GPay сумма наличными переносится в сумму по карте
        if ((isCard() && orderPricing.isFixedPrice())
                || (isGPay() && orderPricing.isFixedPrice())) {
            // Example: fixed price, type "card", cash 500 and card 0 become cash 0 and card 500;
            // when the card sum is already non-zero the amounts stay as given.
            if (orderPricing.getCash() != 0 && orderPricing.getCard() == 0) {
                this.cash = 0;
                this.card = orderPricing.getCash();
            }
        }
        this.paid = orderPricing.getPaid();
        this.bonus = orderPricing.getBonus();
        if (orderPricing.isPaymentDone()) {
            setPaymentDone();
        }

        // A fixed price leaves confirmed as it was; otherwise the payment counts as confirmed at
        // once.
        if (!orderPricing.isFixedPrice()) {
            setConfirmed();
        }

        if (orderPricing.isPending()) {
            pending = true;
        }

        // Without an AutoPayment, status and result keep the values from earlier calls.
        if (autoPayment != null) {
            this.status = autoPayment.getStatus();
            this.result = autoPayment.getHoldStatus();
        }
        this.message = paymentMsg;
        this.fixedPrice = orderPricing.isFixedPrice();
        // Reread because the saved choices may have changed since construction.
        cardNumber = PaymentPrefs.getSavedCardNumber();
        useBonus = PaymentPrefs.getSavedUseBonus();

        double paySum = PaymentSums.getPaymentSum();
        // При смешанной оплате подставляем сохранённую сумму безнала, если она ещё не задана
        if (getPaymentType().equals("cashless_n_cash") && paySum < getPrice()) {
            if (cashless == 0 && paySum > 0) {
                this.cashless = paySum;
                setCashless(this.cashless);
                setPaymentDone();
            }
        }

        // The Google Pay amount survives only for the "card" type; every other type, including
        // "gPay", zeroes it.
        if (!getPaymentType().equals("card")) {
            setGPay(0);
        }

        // Stored data is loaded only for the "gPay" type and only when none is held yet.
        if (getPaymentType().equals("gPay") && gPayData == null) {
            loadGPayData();
        }
    }

    public void setGPayData(Payment gPayData) {
        this.gPayData = gPayData;
    }

    /**
     * The payment token Google Pay returned for this payment, or null.
     */
    public String getPayToken() {
        return payToken;
    }

    public void setPayToken(String payToken) {
        this.payToken = payToken;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    public void setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
        // The choice is saved as well, so a new instance or applyOrder picks it up.
        PaymentPrefs.setUseBonus(useBonus);
    }

    public boolean isCurrentCard(String cardNumber) {
        // The argument must not be null, since equals is called on it.
        return PaymentPrefs.getPaymentType().equals("card") && cardNumber.equals(this.cardNumber);
    }

    public void resetPrefs() {
        // Copies the values kept under the key "0" into the active preferences, then clears the
        // "0" entries.
        String savedTh = PaymentPrefs.getCashlessPref("0");
        PaymentPrefs.setPaymentType(savedTh);

        String card = PaymentPrefs.getCardPref("0");
        PaymentPrefs.setCardNumberPref(card);

        boolean savedBonus = PaymentPrefs.getUseBonusPref("0");
        PaymentPrefs.setUseBonus(savedBonus);

        String gPayData = PaymentPrefs.getGPayDataPref("0");
        PaymentPrefs.setPaidPref(gPayData);

        PaymentPrefs.clearOrderPrefs("0");
    }

    public void setCardNumber(String cardNumber) {
        // Choosing a card also switches the saved payment type to "card".
        PaymentPrefs.setPaymentType("card");
        this.cardNumber = cardNumber;
        PaymentPrefs.setCardNumberPref(cardNumber);
    }

    public void setCashless(double cashless) {
        this.cashless = cashless;
    }

    public boolean isCash() {
        return PaymentPrefs.getPaymentType().equals("cash");
    }

    public void setPaymentType(String paymentCash) {
        PaymentPrefs.setPaymentType(paymentCash);
    }

    public void setCard(double card) {
        this.card = card;
    }

    public void selectCash() {
        PaymentPrefs.setPaymentType("cash");
    }

    public void setCardNetworkName(String systemName) {
        this.cardNetworkName = systemName;
    }

    public void setGPay(double gPay) {
        this.gPay = gPay;
    }

    public void setPaid(double paid) {
        this.paid = paid;
        // Recording a paid sum also marks the payment pending.
        this.pending = true;
    }

    public boolean isCashless() {
        // May rewrite the saved type to "cash" before it is read.
        checkCashlessAvailability();
        return PaymentPrefs.getPaymentType().equals("cashless");
    }

    public void selectCashless() {
        PaymentPrefs.setPaymentType("cashless");
    }

    public boolean isCashlessNCash() {
        checkCashlessAvailability();
        return PaymentPrefs.getPaymentType().equals("cashless_n_cash");
    }

    public void selectCashlessNCash() {
        PaymentPrefs.setPaymentType("cashless_n_cash");
    }

    public boolean isCard() {
        return PaymentPrefs.getPaymentType().equals("card");
    }

    /**
     * Paid from the client type's account, fully or together with cash.
     */
    public boolean isCorporate() {
        return isCashless() || isCashlessNCash();
    }

    /**
     * The order is already paid in full (price above 0 and paid equal to it).
     */
    public boolean isPrepaid() {
        // Exact double comparison through isPriceMatched: price 300 with paid 300 gives true, paid
        // 299.99 gives false.
        return price > 0 && isPriceMatched();
    }

    /**
     * Bonuses are used and have paid the order in full.
     */
    public boolean isBonuses() {
        // isUseBonus may turn bonuses off first when the provider disables them, so this call can
        // change preferences and then return false.
        return isUseBonus() && isPrepaid();
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public boolean isUseBonus() {
        checkBonusState();
        return useBonus;
    }


    public boolean isPriceMatched() {
        // With price 0 and paid 0 this is true, which is why isPrepaid also requires price > 0.
        return this.paid == this.price;
    }

    public void enableBonuses() {
        setUseBonus(true);
    }

    /**
     * Переключает использование бонусов и сохраняет выбор
     */
    public void toggleBonus() {
        useBonus = !useBonus;
        // The new state is saved at once, so it persists beyond this instance.
        PaymentPrefs.setUseBonus(useBonus);
    }

    public void clearPaymentData() {
        PaymentPrefs.clearPaymentData();
    }

    public void selectGPayIfAvailable() {
        PaymentProvider paymentProvider = PaymentProvider.getInstance();
        // Both checks must pass; otherwise the saved type is left unchanged.
        if (paymentProvider.isGPaySupported() && paymentProvider.isGPayReady()) {
            PaymentPrefs.setPaymentType("gPay");
        }
    }

    public boolean isGPay() {
        return PaymentPrefs.getPaymentType().equals("gPay");
    }

    public String getPaymentType() {
        // Both corrections run before the read, so the returned type reflects current provider
        // availability.
        checkCashlessAvailability();
        checkBonusState();
        return PaymentPrefs.getPaymentType();
    }

    public double getPrice() {
        return price;
    }

    public double getCash() {
        return cash;
    }

    public double getCashless() {
        return cashless;
    }

    public double getCard() {
        return card;
    }

    public double getGPay() {
        return gPay;
    }

    public double getPaid() {
        return paid;
    }

    /**
     * The part paid by bonuses: the bill's bonus part while bonuses are used.
     */
    public double getBonusAmount() {
        // Reads the field directly without checkBonusState, so it reflects the choice as last
        // corrected or set.
        return useBonus ? bonus : 0;
    }

    /**
     * The card payment's commission (kept in the Google Pay amount).
     */
    public double getCommissionAmount() {
        return gPay;
    }

    public void resetAmounts() {
        // Only these three are zeroed; the Google Pay amount is left as it was.
        this.cash = 0;
        this.cashless = 0;
        this.card = 0;

        // The remainder goes to the channel of the saved type: price 1000 and paid 200 with "cash"
        // give cash 800; "gPay" and "cashless_n_cash" leave all three at 0.
        switch (PaymentPrefs.getPaymentType()) {
            case "cash":
                this.cash = this.price - this.paid;
                break;
            case "cashless":
                this.cashless = this.price - this.paid;
                setPaymentDone();
                break;
            case "card":
                setConfirmed();
                this.card = this.price - this.paid;
                break;
        }
    }

    public void markAllDone() {
        // Raises every completion flag together.
        this.finished = true;
        this.paymentDone = true;
        this.confirmed = true;
    }

    public boolean isPaymentDone() {
        return paymentDone;
    }

    /**
     * Card network and details as Gson maps them from the JSON keys cardNetwork and cardDetails.
     */
    public static class CardInfo {

        @SerializedName("cardNetwork")
        public String cardNetwork;
        @SerializedName("cardDetails")
        public String cardDetails;
    }
}
