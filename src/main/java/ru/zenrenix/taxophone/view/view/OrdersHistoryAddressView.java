/*
 * Shows an order's route in one of three display modes: a date header, departure, intermediate
 * stops, arrival and an optional cost. The source is either a finished Order from history or an
 * EditableOrder that is still being edited. Callers set the display type and one of the two
 * orders, then call refresh, which runs the update steps in a fixed order. It does so only when
 * isDisplayed() is true and at least one order is present; where a step reads both sources, it
 * checks the Order first. Addresses from the editable order are wrapped into AddressAfterCreating
 * so that one display path serves both sources. Setting an Order gives the root a selectable
 * background, while setting an EditableOrder removes it.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.orderhistory.OrderHistoryFormatter;
import ru.zenrenix.taxophone.provider.order.data.Order;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class OrdersHistoryAddressView extends BaseView {

    /**
     * Filled only for history orders and hidden otherwise.
     */
    private TextView orderHeader;
    private TextView departureTitle;
    private TextView departureSubtitle;
    /**
     * Each address uses either title plus subtitle, when a known address name exists, or this
     * placeholder alone, and the unused views get null text.
     */
    private TextView departurePlaceholder;
    private TextView arrivalTitle;
    private TextView arrivalSubtitle;
    private TextView arrivalPlaceholder;
    private TextView totalAmount;
    /**
     * Rebuilt with one inflated row per stop on each refresh in DETAIL and STATUS modes.
     */
    private LinearLayout stopsBlock;
    private View separator;
    private ImageView optionsMoreIcon;
    private ImageView departureIcon;
    private ImageView destinationIcon;

    /**
     * Setting one source does not clear the other, so a view that has had both keeps using the
     * Order.
     */
    private Order ordersHistoryItem;
    private EditableOrder updatedOrder;

    /**
     * Null until setDisplayType is called. In that case stops are hidden, no icon branch runs, the
     * separator is hidden, and the non-LIST layout branch applies.
     */
    private DisplayType displayType;

    public OrdersHistoryAddressView(Context context) {
        super(context);

        initViews();
    }

    public OrdersHistoryAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public OrdersHistoryAddressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    /**
     * Passes the amount as the single argument of the currency format pattern from
     * PaymentProvider, using the locale from LocaleProvider.
     */
    private String formatAmount(double amount) {
        return String.format(
                LocaleProvider.getInstance().getLocale(),
                PaymentProvider.getInstance().getCurrencyFormat(),
                amount
        );
    }

    /**
     * Skips null views; the cast assumes the view's parent supplies margin layout params.
     */
    private void setRightMargin(View view, int margin) {
        if (view != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.rightMargin = margin;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a resource id so the root gets
     * the platform press feedback.
     */
    private void setSelectableBackground() {
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        findViewById(R.id.root).setBackgroundResource(typedValue.resourceId);
    }

    private void clearBackground() {
        findViewById(R.id.root).setBackground(null);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching and then added, so all the lookups below search only this
        // block.
        View directionsBlock = inflater.inflate(R.layout.layout_order_history_address_view, this, false);
        addView(directionsBlock);

        orderHeader = directionsBlock.findViewById(R.id.order_item_header);
        departureTitle = directionsBlock.findViewById(R.id.departure_title);
        departureSubtitle = directionsBlock.findViewById(R.id.departure_subtitle);
        departurePlaceholder = directionsBlock.findViewById(R.id.departure_placeholder);
        arrivalTitle = directionsBlock.findViewById(R.id.arrival_title);
        arrivalSubtitle = directionsBlock.findViewById(R.id.arrival_subtitle);
        arrivalPlaceholder = directionsBlock.findViewById(R.id.arrival_placeholder);
        totalAmount = directionsBlock.findViewById(R.id.total_amount);
        stopsBlock = directionsBlock.findViewById(R.id.stops_block);
        separator = directionsBlock.findViewById(R.id.address_view_separator);
        optionsMoreIcon = directionsBlock.findViewById(R.id.options_more_icon);
        departureIcon = directionsBlock.findViewById(R.id.departure_icon);
        destinationIcon = directionsBlock.findViewById(R.id.destination_icon);
    }

    /**
     * Shows the finish time formatted by OrderHistoryFormatter; an editable order has no finish
     * time, so the header is cleared and removed from layout.
     */
    private void updateHeader() {
        OrderHistoryFormatter orderHistoryFormatter = OrderHistoryFormatter.getInstance();
        if (ordersHistoryItem != null) {
            orderHeader.setText(orderHistoryFormatter.formatDate(ordersHistoryItem.getFinishTime()));
            orderHeader.setVisibility(VISIBLE);
        } else {
            orderHeader.setText(null);
            orderHeader.setVisibility(View.GONE);
        }
    }

    /**
     * For a history order with no first address, nothing is rewritten and the previous text stays
     * in place.
     */
    private void updateDeparture() {
        AddressAfterCreating departureAddress = null;

        if (ordersHistoryItem != null) {
            departureAddress = ordersHistoryItem.getFirstAddress();
        } else if (updatedOrder != null) {
            AddressBeforeCreating beforeDeparture = updatedOrder.getFirstAddress();
            if (beforeDeparture != null) {
                departureAddress = new AddressAfterCreating(beforeDeparture);
            }
            // Reached when the editable order has no first address; the empty address still causes
            // the departure fields to be rewritten, so old text is replaced.
            if (departureAddress == null) {
                departureAddress = new AddressAfterCreating();
            }
        }

        if (departureAddress != null) {
            // Departure parts are joined with ", ", while stops and arrival use " ".
            if (!TextUtils.isEmpty(departureAddress.findKnownAddressName())) {
                departurePlaceholder.setText(null);
                departureTitle.setText(departureAddress.getDisplayAddress(AddressAfterCreating.OrderPointType.DEPARTURE, ", "));
                departureSubtitle.setText(departureAddress.findKnownAddressName());
            } else {
                departureTitle.setText(null);
                departureSubtitle.setText(null);
                departurePlaceholder.setText(departureAddress.getDisplayAddress(AddressAfterCreating.OrderPointType.DEPARTURE, ", "));
            }
        }
    }

    private void updateStops() {
        // LIST mode never shows stops, even when the order has them.
        if (displayType == DisplayType.DETAIL || displayType == DisplayType.STATUS) {
            List<AddressAfterCreating> intermediateAddresses;
            if (ordersHistoryItem != null) {
                intermediateAddresses = ordersHistoryItem.getIntermediateAddresses();
                intermediateAddresses = Collections.unmodifiableList(intermediateAddresses);
            } else if (updatedOrder != null) {
                intermediateAddresses = new ArrayList<>();

                List<AddressBeforeCreating> addressesBeforeCreating = updatedOrder.getIntermediateAddresses();
                // Null entries from the editable order are skipped before wrapping.
                if (!addressesBeforeCreating.isEmpty()) {
                    for (AddressBeforeCreating addressBeforeCreating : addressesBeforeCreating) {
                        if (addressBeforeCreating != null) {
                            intermediateAddresses.add(new AddressAfterCreating(addressBeforeCreating));
                        }
                    }
                }

                intermediateAddresses = Collections.unmodifiableList(intermediateAddresses);
            } else {
                intermediateAddresses = null;
            }

            if (intermediateAddresses != null && !intermediateAddresses.isEmpty()) {
                stopsBlock.setVisibility(View.VISIBLE);

                // Clears rows from the previous refresh so that repeated refreshes do not add the
                // stops twice.
                if (stopsBlock.getChildCount() > 0) {
                    stopsBlock.removeAllViews();
                }

                int destinationsCount = intermediateAddresses.size();
                for (int i = 0; i < destinationsCount; i++) {
                    AddressAfterCreating destination = intermediateAddresses.get(i);
                    if (destination != null) {
                        // Rows are inflated with no parent, and the call can return null when no
                        // inflater service is available, in which case that stop is skipped.
                        View addressView = getSingleAddressView();

                        if (addressView != null) {
                            TextView addressPlaceholderView = addressView.findViewById(R.id.address_placeholder);
                            TextView addressTitle = addressView.findViewById(R.id.address_title);
                            TextView addressSubtitle = addressView.findViewById(R.id.address_subtitle);

                            if (!TextUtils.isEmpty(destination.findKnownAddressName())) {
                                addressPlaceholderView
                                        .setText(null);
                                addressTitle
                                        .setText(destination.getDisplayAddress(AddressAfterCreating.OrderPointType.ARRIVAL, " "));
                                addressSubtitle
                                        .setText(destination.findKnownAddressName());
                            } else {
                                addressTitle.setText(null);
                                addressSubtitle.setText(null);
                                addressPlaceholderView
                                        .setText(destination.getDisplayAddress(AddressAfterCreating.OrderPointType.ARRIVAL, " "));
                            }

                            // Adding the row gives it default LinearLayout params, so the cast
                            // below is valid only after this call.
                            stopsBlock.addView(addressView);

                            // Adds the gap below every row but the last; with three stops, rows 0
                            // and 1 get smallest_margin and row 2 gets none.
                            if (i < destinationsCount - 1) {
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) addressView.getLayoutParams();
                                layoutParams.setMargins(
                                        0,
                                        0,
                                        0,
                                        (int) getResources().getDimension(R.dimen.smallest_margin)
                                );

                                addressView.setLayoutParams(layoutParams);
                            }
                        }
                    }
                }
            } else {
                stopsBlock.setVisibility(View.GONE);
            }
        } else {
            stopsBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null only when the context provides no LayoutInflater service.
     */
    @Nullable
    private View getSingleAddressView() {
        // Получаем систему инфлейтора
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Инфлейтим шаблон отдельного назначения
        if (vi != null) {
            return vi.inflate(R.layout.layout_order_history_detail_single_address, null);
        } else {
            return null;
        }
    }

    private void updateArrival() {
        // The history path sets only text and never changes the visibility of the arrival views.
        if (ordersHistoryItem != null) {
            AddressAfterCreating targetAddress = ordersHistoryItem.getLastAddress();

            if (targetAddress != null) {
                if (!TextUtils.isEmpty(targetAddress.findKnownAddressName())) {
                    arrivalPlaceholder.setText(null);
                    arrivalTitle.setText(targetAddress.getDisplayAddress(AddressAfterCreating.OrderPointType.ARRIVAL, " "));
                    arrivalSubtitle.setText(targetAddress.findKnownAddressName());
                } else {
                    arrivalTitle.setText(null);
                    arrivalSubtitle.setText(null);
                    arrivalPlaceholder.setText(targetAddress.getDisplayAddress(AddressAfterCreating.OrderPointType.ARRIVAL, " "));
                }
            }
        } else {
            if (updatedOrder != null) {
                AddressAfterCreating targetAddress = null;
                AddressBeforeCreating beforeArrival = updatedOrder.getLastAddress();

                if (beforeArrival != null) {
                    targetAddress = new AddressAfterCreating(beforeArrival);
                }

                // An editable order's arrival needs non-empty address text; without it, all three
                // arrival views are cleared and removed from layout.
                if (targetAddress != null
                        && targetAddress.getAddress() != null
                        && !targetAddress.getAddress().isEmpty()) {
                    if (!TextUtils.isEmpty(targetAddress.findKnownAddressName())) {
                        arrivalPlaceholder.setText(null);
                        arrivalPlaceholder.setVisibility(View.GONE);
                        arrivalTitle.setText(targetAddress.getDisplayAddress(AddressAfterCreating.OrderPointType.ARRIVAL, " "));
                        arrivalSubtitle.setText(targetAddress.findKnownAddressName());
                        arrivalTitle.setVisibility(View.VISIBLE);
                        arrivalSubtitle.setVisibility(View.VISIBLE);
                    } else {
                        arrivalTitle.setText(null);
                        arrivalSubtitle.setText(null);
                        arrivalPlaceholder.setText(targetAddress.getDisplayAddress(AddressAfterCreating.OrderPointType.ARRIVAL, " "));
                        arrivalPlaceholder.setVisibility(View.VISIBLE);
                    }
                } else {
                    arrivalPlaceholder.setText(null);
                    arrivalTitle.setText(null);
                    arrivalSubtitle.setText(null);
                    arrivalPlaceholder.setVisibility(View.GONE);
                    arrivalTitle.setVisibility(View.GONE);
                    arrivalSubtitle.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * LIST mode shows the cost when OrderProvider allows it; other modes add right margin to the
     * departure title and hide the amount, separator and options icon.
     */
    private void updateLayoutForType() {
        if (displayType == DisplayType.LIST) {
            setRightMargin(departureTitle, 0);
            if (OrderProvider.getInstance().isCostVisible()) {
                // Without a history item, the amount view is left as it was.
                if (ordersHistoryItem == null) return;
                String payment = formatAmount(ordersHistoryItem.getSum());
                totalAmount.setText(payment);
                totalAmount.setVisibility(View.VISIBLE);
            } else {
                totalAmount.setText(null);
                totalAmount.setVisibility(View.INVISIBLE);
            }
        } else {
            int marginSize = (int) getContext().getResources().getDimension(R.dimen.medium_margin);
            setRightMargin(departureTitle, marginSize);
            totalAmount.setText(null);
            totalAmount.setVisibility(View.GONE);
            adjustSeparatorMargin();
            // Runs after updateSeparatorVisibility in refresh, so in DETAIL the separator it
            // showed ends up GONE here.
            separator.setVisibility(View.GONE);
            optionsMoreIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the separator's parent a 25 pixel bottom margin and zero on the other sides.
     */
    private void adjustSeparatorMargin() {
        View addressBlock = ((View) separator.getParent());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addressBlock.getLayoutParams();
        if (params != null) {
            params.setMargins(0, 0, 0, 25);
            addressBlock.setLayoutParams(params);
        }
    }

    /**
     * LIST and DETAIL set fixed icons and move the guideline to small_margin. STATUS shows the
     * destination icon and moves the guideline to smallest_margin only when the editable order's
     * last address is not blank. The cloned set is applied at the end in every case.
     */
    private void updateIcons() {
        ConstraintLayout layout = findViewById(R.id.root);
        ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        if (displayType == DisplayType.LIST || displayType == DisplayType.DETAIL) {
            departureIcon.setImageResource(R.drawable.ic_departure);
            destinationIcon.setImageResource(R.drawable.ic_arrival);
            set.setGuidelineBegin(R.id.guideline, (int) getResources().getDimension(R.dimen.small_margin));
            set.applyTo(layout);
        } else if (displayType == DisplayType.STATUS) {
            departureIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_departure));
            if (updatedOrder != null) {
                AddressBeforeCreating address = updatedOrder.getLastAddress();
                if (address != null && !address.isBlank()) {
                    destinationIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_arrival));
                    // The visibility change is posted to the icon's message queue, so it takes
                    // effect after the current pass rather than at once.
                    destinationIcon.post(this::showDestinationIcon);
                    set.setGuidelineBegin(R.id.guideline, (int) getResources().getDimension(R.dimen.smallest_margin));
                    set.applyTo(layout);
                } else {
                    destinationIcon.setImageDrawable(null);
                    destinationIcon.post(this::hideDestinationIcon);
                }
            }
        }
        set.applyTo(layout);
    }

    private void updateSeparatorVisibility() {
        if (displayType == DisplayType.LIST || displayType == DisplayType.DETAIL) {
            separator.setVisibility(View.VISIBLE);
        } else {
            separator.setVisibility(View.GONE);
        }
    }

    /**
     * Both helpers change visibility only when it differs from the target.
     */
    private void showDestinationIcon() {
        if (destinationIcon.getVisibility() == View.GONE) {
            destinationIcon.setVisibility(View.VISIBLE);
        }
    }

    private void hideDestinationIcon() {
        if (destinationIcon.getVisibility() != View.GONE) {
            destinationIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        // Order matters: updateLayoutForType runs last and overrides the separator visibility and
        // margins set by the earlier steps.
        if (isDisplayed() && (ordersHistoryItem != null || updatedOrder != null)) {
            updateHeader();
            updateDeparture();
            updateStops();
            updateArrival();
            updateIcons();
            updateSeparatorVisibility();
            updateLayoutForType();
        }
    }

    /**
     * Does not redraw; a refresh call is needed for the new mode to show.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setOrdersHistoryItem(final Order ordersHistoryItem) {
        this.ordersHistoryItem = ordersHistoryItem;
        setSelectableBackground();
    }

    public void setUpdatedOrder(final EditableOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
        clearBackground();
    }

    public enum DisplayType {
        LIST,
        DETAIL,
        STATUS
    }
}
