/*
 * Rebuilds all rows from PaymentProvider's state on every refresh instead of updating them, so
 * each row's check icon, colours and click handler match the provider at that moment. Clicks
 * change the provider's PaymentSettings, then refresh the rows and notify the listener.
 * reloadOptions fetches cards in the background and refreshes on the main thread. The provider is
 * the only store of payment state and is read through getInstance each time.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.models.BankCard;
import ru.zenrenix.taxophone.view.view.types.PaymentOptionsViewState;

/**
 * The ways to pay for a new order, one PaymentOptionsItemView row each: cash, the client's
 * account, each bound card, and the use of bonuses. Tapping a row selects it in PaymentProvider.
 */
public class PaymentOptionsListView extends LinearLayout {

    public interface Listener {
        /**
         * The selected payment changed.
         */
        void onPaymentOptionChanged();

        /**
         * reloadOptions finished.
         */
        void onPaymentOptionsLoaded();

        /**
         * The account row was tapped, but the current client type cannot pay from its account.
         */
        void onClientTypeRequested();
    }

    private Listener listener;

    /**
     * Only MAIN_SCREEN exists: the options for a new order.
     */
    private PaymentOptionsViewState viewState = PaymentOptionsViewState.MAIN_SCREEN;

    /**
     * Holds the card load in flight, if any, so that a new load or detaching can drop its
     * callbacks.
     */
    private Disposable loadDisposable;

    public PaymentOptionsListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setViewState(PaymentOptionsViewState viewState) {
        this.viewState = viewState;
    }

    /**
     * Rebuilds the rows from the current payment state.
     */
    public void refresh() {
        // All rows are dropped first, so calling refresh twice never duplicates them.
        removeAllViews();
        PaymentProvider provider = PaymentProvider.getInstance();

        // Rows come in a fixed order: cash, account, cards, bonuses. Each appears only when its
        // provider check passes.
        if (!provider.isCashlessOnly()) {
            addRow(createRow(R.drawable.ic_cash, getContext().getString(R.string.select_payment_options_cash), null,
                    provider.isCashPaymentSelected(), this::onCashClick));
        }
        if (provider.isCashlessEnabled()) {
            addRow(createRow(R.drawable.ic_beznal, getContext().getString(R.string.payment_options_cashless),
                    provider.getCashlessBalance(), provider.isCashlessPaymentSelected(), this::onCashlessClick));
        }
        if (provider.getPaymentSettings().isCardPaymentEnabled()) {
            String selectedCard = provider.getPaymentSettings().getCardToken();
            for (BankCard card : provider.getBankCards()) {
                // A card is checked only when card payment is the chosen method and its id equals
                // the stored token. A card with a null id is never checked.
                boolean selected = provider.isCardPaymentSelected() && card.getCardId() != null
                        && card.getCardId().equals(selectedCard);
                // Visa and MasterCard get their own icons and any other card a generic one. Each
                // iteration's card is captured separately, so every row selects its own card.
                addRow(createRow(card.isVisa() ? R.drawable.ic_visa : card.isMasterCard() ? R.drawable.ic_mastercard : R.drawable.ic_bank_card,
                        card.getTitle(), null, selected, view -> onCardClick(card)));
            }
        }
        if (provider.isBonusesAvailable()) {
            // isBonusPaymentEnabled is true while bonuses can be used but are not yet chosen.
            boolean bonusesUsed = !provider.isBonusPaymentEnabled();
            // The click passes the opposite of the current state, so the row toggles bonuses on
            // and off.
            addRow(createRow(R.drawable.ic_bonus, getContext().getString(R.string.payment_options_bonuses),
                    provider.getBonusBalance(), bonusesUsed, view -> onBonusClick(!bonusesUsed)));
        }

        // The last row has no divider under it.
        if (getChildCount() > 0) {
            ((PaymentOptionsItemView) getChildAt(getChildCount() - 1)).setDividerVisible(false);
        }
    }

    /**
     * Loads the bound cards again, then rebuilds the rows.
     */
    public void reloadOptions() {
        // Dropping the previous load means only the newest result rebuilds the rows.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        loadDisposable = PaymentProvider.getInstance().loadBankCards()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOptionsLoaded, this::onOptionsLoadError);
    }

    private void onOptionsLoaded(List<BankCard> cards) {
        // The rows are built from the provider, not from the cards argument.
        refresh();
        if (listener != null) {
            listener.onPaymentOptionsLoaded();
        }
    }

    private void onOptionsLoadError(Throwable throwable) {
        // On failure, the rows are still rebuilt from whatever the provider holds, but
        // onPaymentOptionsLoaded is not called.
        Logger.getInstance().logException(throwable);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposing here stops a load that finishes after the view left the window from rebuilding
        // it.
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
        super.onDetachedFromWindow();
    }

    private PaymentOptionsItemView createRow(int icon, String title, String amount, boolean selected, OnClickListener clickListener) {
        PaymentOptionsItemView row = new PaymentOptionsItemView(getContext());
        row.setIcon(icon);
        // A null title shows as empty text. A null amount leaves the amount unset, as for cash and
        // cards.
        row.setTitle(title != null ? title : "");
        if (amount != null) {
            row.setAmount(amount);
        }
        // selected drives the title colour, the amount colour and the radio icon together.
        row.setActiveTitle(selected);
        row.setActiveAmount(selected);
        row.setCheckIcon(ContextCompat.getDrawable(getContext(),
                selected ? R.drawable.icon_radio_button_active : R.drawable.icon_radio_button_inactive));
        // Every row gets a divider here; refresh hides the last one afterwards.
        row.setDividerVisible(true);
        row.setClickListener(clickListener);
        return row;
    }

    private void addRow(PaymentOptionsItemView row) {
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void onCashClick(View view) {
        PaymentProvider.getInstance().getPaymentSettings().selectCash();
        onOptionChanged();
    }

    private void onCashlessClick(View view) {
        // If the current client type cannot pay from its account, nothing is selected, and the
        // listener is asked to handle the client type instead.
        if (!PaymentProvider.getInstance().isCashlessAllowed()) {
            if (listener != null) {
                listener.onClientTypeRequested();
            }
            return;
        }
        PaymentProvider.getInstance().getPaymentSettings().selectCashless();
        onOptionChanged();
    }

    private void onCardClick(BankCard card) {
        PaymentProvider.PaymentSettings settings = PaymentProvider.getInstance().getPaymentSettings();
        // The method is set to "card" and the token to this card's id; the next refresh then
        // checks the row whose id matches.
        settings.setPaymentMethod("card");
        settings.setCardToken(card.getCardId());
        onOptionChanged();
    }

    private void onBonusClick(boolean useBonuses) {
        PaymentProvider.getInstance().getPaymentSettings().setUseBonuses(useBonuses);
        onOptionChanged();
    }

    private void onOptionChanged() {
        // Rows are rebuilt before the listener runs, so the listener sees the new selection
        // already on screen.
        refresh();
        if (listener != null) {
            listener.onPaymentOptionChanged();
        }
    }
}
