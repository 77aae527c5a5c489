/*
 * Reads the order's price and its current card and bonus sums from PaymentProvider once, when the
 * view is built, and fills the two inputs with them. One TextWatcher recomputes cash after every
 * edit of either input; cash is the total less both parts, rounded to two decimals. Confirm passes
 * the sums to the listener only while cash is not negative. Back always passes them, with cash
 * clamped at zero. Bonuses count only while the bonus row is shown, which the provider's
 * isBonusesAvailable decides.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.models.OrderPayment;

/**
 * Splits the order's total between card, bonuses and cash. The client types the card and bonus
 * parts; cash is the rest. Confirm and Back both hand the four sums to the listener.
 */
public class FinishOrderPaymentDistributionView extends FrameLayout {

    public interface DistributionListener {
        void onDistributionConfirmed(double total, double card, double cash, double bonus);

        void onDistributionDeclined(double total, double card, double cash, double bonus);
    }

    private View content;
    private TextView totalView;
    private EditText cardInput;
    private View bonusRow;
    private EditText bonusInput;
    private TextView cashView;
    private Button confirmButton;

    private DistributionListener listener;

    /**
     * The order price, set only in initViews and not read again afterwards.
     */
    private double total;

    public FinishOrderPaymentDistributionView(Context context) {
        super(context);
        initViews();
    }

    public FinishOrderPaymentDistributionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FinishOrderPaymentDistributionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The fields start from the sums the order's payment already holds.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_payment_distribution_view, this, true);
        content = findViewById(R.id.finish_order_distribution_content);
        totalView = findViewById(R.id.finish_order_distribution_total);
        cardInput = findViewById(R.id.finish_order_distribution_card);
        bonusInput = findViewById(R.id.finish_order_distribution_bonus);
        cashView = findViewById(R.id.finish_order_distribution_cash);
        confirmButton = findViewById(R.id.finish_order_distribution_confirm);

        PaymentProvider provider = PaymentProvider.getInstance();
        OrderPayment payment = provider.getOrderPayment();
        total = payment.getPrice();
        totalView.setText(getContext().getString(R.string.finish_order_distribution_total, provider.getFormattedAmount(total)));

        cardInput.setText(formatInput(payment.getCard()));
        bonusInput.setText(formatInput(payment.getBonusAmount()));
        // Found before updateCash first runs, because getBonus reads this row's visibility.
        bonusRow = findViewById(R.id.finish_order_distribution_bonus_row);
        bonusRow.setVisibility(provider.isBonusesAvailable() ? View.VISIBLE : View.GONE);

        TextWatcher sumWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCash();
            }
        };
        // Added only after the inputs are filled, so the setText calls above do not fire
        // updateCash; from here on every edit of either field recomputes cash.
        cardInput.addTextChangedListener(sumWatcher);
        bonusInput.addTextChangedListener(sumWatcher);

        confirmButton.setOnClickListener(this::onConfirmClick);
        findViewById(R.id.finish_order_distribution_decline).setOnClickListener(this::onDeclineClick);

        // Computes the cash line for the starting sums, because the setText calls ran before the
        // watcher was added.
        updateCash();
    }

    public void setListener(DistributionListener listener) {
        this.listener = listener;
    }

    /**
     * Slides the content up from the bottom while it fades in.
     */
    public void animateIn() {
        content.setAlpha(0f);
        // The offset uses the current height; before the first layout that height is 0, and only
        // the fade shows.
        content.setTranslationY(content.getHeight() / 4f);
        content.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(300)
                .start();
    }

    /**
     * Cash is what card and bonuses leave of the total. A split above the total cannot be
     * confirmed.
     */
    private void updateCash() {
        double cash = getCash();
        cashView.setText(PaymentProvider.getInstance().getFormattedAmount(Math.max(0, cash)));
        // With a total of 500, card 300 and bonus 250, cash is -50: the cash line shows 0 and
        // confirm is disabled.
        confirmButton.setEnabled(cash >= 0);
    }

    private double getCard() {
        return parseSum(cardInput);
    }

    private double getBonus() {
        return bonusRow.getVisibility() == View.VISIBLE ? parseSum(bonusInput) : 0;
    }

    private double getCash() {
        // Rounding to hundredths keeps floating-point leftovers from the subtraction out of the
        // result; a value such as -0.004 becomes 0 and so still allows confirm.
        return Math.round((total - getCard() - getBonus()) * 100) / 100.0;
    }

    private void onConfirmClick(View view) {
        // Applies the updateCash rule again at the moment of the click.
        if (listener != null && getCash() >= 0) {
            listener.onDistributionConfirmed(total, getCard(), getCash(), getBonus());
        }
    }

    private void onDeclineClick(View view) {
        if (listener != null) {
            // Back reports the split as typed, but never with a negative cash.
            listener.onDistributionDeclined(total, getCard(), Math.max(0, getCash()), getBonus());
        }
    }

    /**
     * An empty or unreadable field counts as 0; a comma is read as the decimal point.
     */
    private static double parseSum(EditText input) {
        String text = input.getText().toString().trim().replace(',', '.');
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            // Negative numbers also count as 0, so a part can never raise the cash above the
            // total.
            return Math.max(0, Double.parseDouble(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String formatInput(double sum) {
        // Zero or negative sums leave the field empty instead of showing 0.00; Locale.US keeps a
        // point as the separator, which parseSum reads back.
        return sum > 0 ? String.format(Locale.US, "%.2f", sum) : "";
    }
}
