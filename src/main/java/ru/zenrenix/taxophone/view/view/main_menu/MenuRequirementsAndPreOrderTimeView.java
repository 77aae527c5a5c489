/*
 * A page of three LinkToOtherViewView rows (options, pre-order time, payment) and a reset button.
 * The link clicks only notify RequirementsPreOrderListener, while the reset button changes the
 * draft Order2 from OrderProvider directly and then notifies. updateView reads the same draft; the
 * time subtitle and the reset button are always shown or hidden together, so the button is offered
 * only when there is a time to reset.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Pager page of the fast order: links to the order options, the pre-order time and the payment.
 * The time row shows the chosen pre-order time; its reset button makes the order urgent again.
 */
public class MenuRequirementsAndPreOrderTimeView extends BaseView {

    public interface RequirementsPreOrderListener {
        void onPaymentOptionsRequested();

        void onRequirementsRequested();

        void onPreOrderRequested();

        /**
         * The order was made urgent again; onPreOrderTimeSelected follows.
         */
        void onPreOrderTimeReset();

        /**
         * The order time changed.
         */
        void onPreOrderTimeSelected();
    }

    /**
     * Kept as a field because updateView changes its subtitle; the other two links only need their
     * click listeners.
     */
    private LinkToOtherViewView preOrderLink;
    /**
     * Visible only while the draft is a pre-order with a date; see updateView.
     */
    private View resetButton;

    private RequirementsPreOrderListener listener;

    public MenuRequirementsAndPreOrderTimeView(Context context) {
        super(context);
        initViews();
    }

    public MenuRequirementsAndPreOrderTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuRequirementsAndPreOrderTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_requirements_and_pre_order_time_view, this, true);

        LinkToOtherViewView requirementsLink = findViewById(R.id.requirements_and_time_requirements);
        requirementsLink.setTextResource(R.string.requirements_views_list_title);
        // Each link is given its text and arrow color as resource ids, and its click target comes
        // from getClickable.
        requirementsLink.setArrowColor(R.color.accent);
        requirementsLink.getClickable().setOnClickListener(this::onRequirementsClick);

        preOrderLink = findViewById(R.id.requirements_and_time_pre_order);
        preOrderLink.setTextResource(R.string.requirements_views_pre_order_title);
        preOrderLink.setArrowColor(R.color.accent);
        preOrderLink.getClickable().setOnClickListener(this::onPreOrderClick);

        LinkToOtherViewView paymentLink = findViewById(R.id.requirements_and_time_payment);
        paymentLink.setTextResource(R.string.order_detail_payments_title);
        paymentLink.setArrowColor(R.color.accent);
        paymentLink.getClickable().setOnClickListener(this::onPaymentClick);

        resetButton = findViewById(R.id.requirements_and_time_reset);
        resetButton.setOnClickListener(this::onResetClick);
    }

    public void setListener(RequirementsPreOrderListener listener) {
        this.listener = listener;
    }

    @Override
    public void refresh() {
        updateView();
    }

    /**
     * Shows the pre-order time of the draft order, if it is a pre-order.
     */
    @Override
    protected void updateView() {
        Order2 order = OrderProvider.getInstance().getOrderDetails();
        // A date is shown only for a pre-order; an order that is not a pre-order shows no time
        // even if it has a date.
        Date date = order != null && order.isPreorder() ? order.getDate() : null;
        if (date != null) {
            // The date formatted by DateUtils is inserted into the format string to make the
            // subtitle.
            preOrderLink.setSubtitle(getContext().getString(R.string.requirements_views_pre_order_time_format, DateUtils.formatDateTime(date)));
            resetButton.setVisibility(View.VISIBLE);
        } else {
            // A null subtitle removes the time that was shown earlier.
            preOrderLink.setSubtitle(null);
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            resetButton.setVisibility(View.GONE);
        }
    }

    private void onRequirementsClick(View view) {
        if (listener != null) {
            listener.onRequirementsRequested();
        }
    }

    private void onPreOrderClick(View view) {
        if (listener != null) {
            listener.onPreOrderRequested();
        }
    }

    private void onPaymentClick(View view) {
        if (listener != null) {
            listener.onPaymentOptionsRequested();
        }
    }

    private void onResetClick(View view) {
        Order2 order = OrderProvider.getInstance().getOrderDetails();
        // Without a draft order nothing changes and the listener is not called.
        if (order == null) {
            return;
        }
        // Both flags are set on the draft object itself before the redraw, so updateView and the
        // listener both see the changed order.
        order.setUrgent(true);
        order.setTimeChanged(true);
        updateView();
        if (listener != null) {
            // The reset is reported first and the time change second, the order the interface
            // promises.
            listener.onPreOrderTimeReset();
            listener.onPreOrderTimeSelected();
        }
    }
}
