/*
 * Shows the finished order's total and one row per payment part. Each update reads the sums again
 * from PaymentProvider's order payment, empties the row container and adds the rows in a fixed
 * order: bonuses, card, card fee, cash, then the account payment. The constructors only inflate
 * the layout, so nothing is filled in until update or setCurrentDisplayType runs.
 * setCurrentDisplayType stores the mode and rebuilds at once. In the completion mode, rows whose
 * sum is not above zero are left out; in any other mode every row is shown.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.models.OrderPayment;

/**
 * The finished order's cost and how it was paid: bonuses, card (with the card fee), cash and the
 * client's account. The sums come from the order's payment (PaymentProvider.getOrderPayment).
 */
public class OrderStatisticsView extends FrameLayout {

    /**
     * The display type of the order completion screen: parts that came to 0 are left out.
     */
    public static final String DISPLAY_TYPE_COMPLETION = "completion";

    /**
     * The sums an order is paid with. paymentType is the name of the client's account payment; it
     * may be null or empty.
     */
    public static class InvoiceParams {
        /**
         * Filled in update from getBonusAmount; shown unformatted, unlike the other sums.
         */
        public final double bonusValue;
        /**
         * Filled in update from getCash and shown as the cash row.
         */
        public final double cacheValue;
        public final double cashlessValue;
        public final double cardValue;
        /**
         * Filled in update from getCommissionAmount and shown as the card fee row.
         */
        public final double commValue;
        public final String paymentType;

        public InvoiceParams(double bonusValue, double cacheValue, double cashlessValue, double cardValue, double commValue, String paymentTypeName) {
            this.bonusValue = bonusValue;
            this.cacheValue = cacheValue;
            this.cashlessValue = cashlessValue;
            this.cardValue = cardValue;
            this.commValue = commValue;
            this.paymentType = paymentTypeName;
        }
    }

    private TextView totalView;
    private LinearLayout rowsLayout;

    /**
     * Null until set; null or any other value than DISPLAY_TYPE_COMPLETION shows every row, zeros
     * included.
     */
    private String currentDisplayType;

    public OrderStatisticsView(Context context) {
        super(context);
        initViews();
    }

    public OrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OrderStatisticsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // attachToRoot is true, so the inflated layout becomes this frame's child, and the two
        // lookups below need those ids in it.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_statistics_view, this, true);
        totalView = findViewById(R.id.order_statistics_total);
        rowsLayout = findViewById(R.id.order_statistics_rows);
    }

    public void setCurrentDisplayType(String currentDisplayType) {
        this.currentDisplayType = currentDisplayType;
        update();
    }

    /**
     * Rebuilds the total and the payment rows from the order's payment.
     */
    public void update() {
        PaymentProvider provider = PaymentProvider.getInstance();
        // The payment is dereferenced without a check, so getOrderPayment must return a payment
        // whenever update runs.
        OrderPayment payment = provider.getOrderPayment();
        InvoiceParams params = new InvoiceParams(payment.getBonusAmount(), payment.getCash(),
                payment.getCashless(), payment.getCard(), payment.getCommissionAmount(), null);

        // The total is the payment's own price, not the sum of the rows below it.
        totalView.setText(provider.getFormattedAmount(payment.getPrice()));

        // Clearing first keeps repeated updates from stacking duplicate rows.
        rowsLayout.removeAllViews();
        boolean skipZero = DISPLAY_TYPE_COMPLETION.equals(currentDisplayType);
        // Bonuses are counted, not money, so they are shown as a plain number.
        addRow(getContext().getString(R.string.order_statistics_bonuses), params.bonusValue, String.valueOf(params.bonusValue), skipZero);
        addRow(getContext().getString(R.string.order_statistics_card), params.cardValue, provider.getFormattedAmount(params.cardValue), skipZero);
        addRow(getContext().getString(R.string.order_statistics_card_commission), params.commValue, provider.getFormattedAmount(params.commValue), skipZero);
        addRow(getContext().getString(R.string.order_statistics_cash), params.cacheValue, provider.getFormattedAmount(params.cacheValue), skipZero);
        addRow(getCashlessTitle(params.paymentType), params.cashlessValue, provider.getFormattedAmount(params.cashlessValue), skipZero);
    }

    /**
     * The account payment's own name, or the general title without its trailing colon.
     */
    private String getCashlessTitle(String paymentType) {
        if (!TextUtils.isEmpty(paymentType)) {
            return paymentType;
        }
        // replace drops every colon, not only a trailing one, and trim then removes the space left
        // at the end, e.g. "Account: " becomes "Account".
        return getContext().getString(R.string.order_statistics_cashless).replace(":", "").trim();
    }

    private void addRow(String title, double value, String text, boolean skipZero) {
        // !(value > 0) is true for 0, for negatives and for NaN, so in the completion mode a card
        // sum of 0 adds no row; in other modes the same sum shows as a formatted zero.
        if (skipZero && !(value > 0)) {
            return;
        }

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // getDimension already returns pixels; the cast drops the fraction.
        row.setPadding(0, (int) getResources().getDimension(R.dimen.smallest_margin), 0, 0);

        TextView titleView = createText(title);
        // Width 0 with weight 1 gives the title all the width left over, which pushes the value to
        // the row's right edge at its natural width.
        row.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(createText(text), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        rowsLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private TextView createText(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        // The size is given in px because getDimension has already converted the resource to
        // pixels; an sp unit would scale it a second time.
        textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.secondary_text_size));
        return textView;
    }
}
