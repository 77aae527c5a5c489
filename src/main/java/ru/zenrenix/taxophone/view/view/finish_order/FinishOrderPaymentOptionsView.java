/*
 * Builds a vertical list of payment rows from PaymentProvider's order payment and its flags, and
 * rebuilds the whole list on every change. Clicking a row changes the OrderPayment and calls
 * refresh; choosing cash, the account or a card also calls resetAmounts. The bound cards are
 * requested once in an Rx chain on the io scheduler, and the list is rebuilt on the main thread
 * when they arrive. release disposes that chain. Pay, add card and the split link only report to
 * the listener and do nothing while none is set.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.models.BankCard;
import ru.zenrenix.taxophone.provider.payment.models.OrderPayment;
import ru.zenrenix.taxophone.view.view.PaymentOptionsItemView;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;

/**
 * Payment after the trip: the amount due, the ways to pay the finished order (cash, the client's
 * account, bound cards, Google Pay, bonuses) and the Pay button. The choice is stored in the
 * order's payment (PaymentProvider.getOrderPayment); paying is up to the listener.
 */
public class FinishOrderPaymentOptionsView extends FrameLayout {

    public interface PaymentOptionsListener {
        void onPayClicked();

        void onAddCard();

        /**
         * The client wants to split the sum between card, cash and bonuses.
         */
        void onShowCompletion();
    }

    private View content;
    private TextView amountView;
    private LinearLayout optionsLayout;
    private Button payButton;

    private PaymentOptionsListener listener;

    /**
     * The card loading started in initViews; null after release.
     */
    private Disposable cardsDisposable;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        initViews();
    }

    public FinishOrderPaymentOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FinishOrderPaymentOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The rows are built at once from the cards known so far and again when the bound cards are
     * loaded.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_payment_options_view, this, true);
        content = findViewById(R.id.finish_order_payment_options_content);
        amountView = findViewById(R.id.finish_order_payment_amount);
        optionsLayout = findViewById(R.id.finish_order_payment_options_list);
        payButton = findViewById(R.id.finish_order_payment_pay_button);
        payButton.setOnClickListener(this::onPayClick);

        LinkToOtherViewView splitLink = findViewById(R.id.finish_order_payment_split_link);
        splitLink.setTextResource(R.string.finish_order_payment_split);
        splitLink.setArrowColor(R.color.accent);
        splitLink.getClickable().setOnClickListener(this::onSplitClick);

        // Runs only after every view above has been found, because refresh fills amountView and
        // optionsLayout.
        refresh();
        loadCards();
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    /**
     * Disabled while a payment is being made, so it cannot be started twice.
     */
    public void setPayButtonState(boolean enabled) {
        payButton.setEnabled(enabled);
    }

    /**
     * Rebuilds the amount and the rows from the order's payment.
     */
    public void refresh() {
        PaymentProvider provider = PaymentProvider.getInstance();
        OrderPayment payment = provider.getOrderPayment();

        // Clamped at zero, so an overpaid order shows 0; a price of 450 with 500 paid shows 0.
        double due = Math.max(0, payment.getPrice() - payment.getPaid());
        amountView.setText(getContext().getString(R.string.finish_order_payment_amount, provider.getFormattedAmount(due)));

        // Every row is rebuilt, so the selection marks and balances always come from the current
        // payment, and the row views are created anew on each click.
        optionsLayout.removeAllViews();

        // Cash is always offered; the account and bonus rows also show their balance as the row
        // amount.
        addRow(R.drawable.ic_cash, getContext().getString(R.string.select_payment_options_cash), null,
                payment.isCash(), view -> onPaymentTypeClick(payment::selectCash));

        if (provider.isCashlessAllowed()) {
            addRow(R.drawable.ic_beznal, getContext().getString(R.string.payment_options_cashless), provider.getCashlessBalance(),
                    payment.isCashless(), view -> onPaymentTypeClick(payment::selectCashless));
        }

        List<BankCard> cards = provider.getBankCards();
        if (cards != null) {
            for (BankCard card : cards) {
                if (card == null) {
                    continue;
                }
                // A card is marked only when the payment type is card and this card's id matches
                // the payment's card number.
                boolean selected = payment.isCard() && card.getCardId().equals(payment.getCardNumber());
                // Visa is checked first, then Mastercard; any other card gets the generic card
                // icon.
                int icon = card.isVisa() ? R.drawable.ic_visa : card.isMasterCard() ? R.drawable.ic_mastercard : R.drawable.ic_bank_card;
                // Each loop step captures its own card, so each row selects the card it shows.
                addRow(icon, card.getTitle(), null, selected, view -> onPaymentTypeClick(() -> payment.setCardNumber(card.getCardId())));
            }
        }

        if (provider.isGpayAvailable()) {
            // Google Pay and bonuses go through onOptionClick, which skips resetAmounts, so sums
            // already split stay as they are.
            addRow(R.drawable.ic_google_pay_mark_800_gray, getContext().getString(R.string.finish_order_payment_google_pay), null,
                    payment.isGPay(), view -> onOptionClick(() -> payment.setPaymentType("gPay")));
        }

        if (provider.isBonusesAvailable()) {
            addRow(R.drawable.ic_bonus, getContext().getString(R.string.payment_options_bonuses), provider.getBonusBalance(),
                    payment.isUseBonus(), view -> onOptionClick(payment::toggleBonus));
        }

        // The add-card row has no check icon and no divider, and it is always the last row.
        PaymentOptionsItemView addCardRow = createRow(R.drawable.icon_add, getContext().getString(R.string.finish_order_payment_add_card), null, false);
        addCardRow.setCheckIcon(null);
        addCardRow.setDividerVisible(false);
        addCardRow.setClickListener(this::onAddCardClick);
        optionsLayout.addView(addCardRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Slides the content up from the bottom while it fades in.
     */
    public void animateIn() {
        content.setAlpha(0f);
        content.setTranslationY(content.getHeight() / 4f);
        content.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(300)
                .start();
    }

    /**
     * Stops the card loading and forgets the listener; called when the screen is destroyed.
     */
    public void release() {
        if (cardsDisposable != null) {
            cardsDisposable.dispose();
            cardsDisposable = null;
        }
        listener = null;
    }

    private void loadCards() {
        // The loaded list itself is ignored; refresh reads getBankCards from the provider again.
        cardsDisposable = PaymentProvider.getInstance().loadBankCards()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cards -> refresh(), this::onCardsError);
    }

    /**
     * A failed load is only logged; the rows built before stay as they were.
     */
    private void onCardsError(Throwable throwable) {
        Logger.getInstance().logException(throwable);
    }

    private void addRow(int icon, String title, String amount, boolean selected, View.OnClickListener clickListener) {
        PaymentOptionsItemView row = createRow(icon, title, amount, selected);
        row.setClickListener(clickListener);
        optionsLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private PaymentOptionsItemView createRow(int icon, String title, String amount, boolean selected) {
        PaymentOptionsItemView row = new PaymentOptionsItemView(getContext());
        row.setIcon(icon);
        // A null title shows as empty text; a null amount leaves the row's amount as it is.
        row.setTitle(title != null ? title : "");
        if (amount != null) {
            row.setAmount(amount);
        }
        row.setActiveTitle(selected);
        row.setActiveAmount(selected);
        row.setCheckIcon(ContextCompat.getDrawable(getContext(),
                selected ? R.drawable.icon_radio_button_active : R.drawable.icon_radio_button_inactive));
        row.setDividerVisible(true);
        return row;
    }

    private void onOptionClick(Runnable select) {
        select.run();
        refresh();
    }

    /**
     * Cash, the account or a card: the amount due moves to the way chosen (OrderPayment.resetAmounts).
     */
    private void onPaymentTypeClick(Runnable select) {
        // select runs first so that resetAmounts works on the newly chosen type, and refresh then
        // redraws the marks and the amount.
        select.run();
        PaymentProvider.getInstance().getOrderPayment().resetAmounts();
        refresh();
    }

    private void onPayClick(View view) {
        if (listener != null) {
            listener.onPayClicked();
        }
    }

    private void onAddCardClick(View view) {
        if (listener != null) {
            listener.onAddCard();
        }
    }

    private void onSplitClick(View view) {
        if (listener != null) {
            listener.onShowCompletion();
        }
    }
}
