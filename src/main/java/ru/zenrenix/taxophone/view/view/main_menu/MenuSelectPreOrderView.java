/*
 * A custom Android view that lets the user switch an order between an immediate ride and a
 * pre-order, and pick the pre-order date and a flight number. The constructors inflate the layout
 * and run setupViews. onWindowReady then loads a time zone if the order lacks one. hideLoading
 * then configures the picker and switch, and a posted updatePreOrderVisibility sizes the picker
 * and pushes a clamped date back into the order. In the uncreated mode, dates go to the shared
 * Order2 from OrderProvider; in the created mode, they go to the EditableOrder as an ISO 8601
 * source time. The listener is told after each write.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.animation.ViewAnimationUtils;

public class MenuSelectPreOrderView extends DestroyableView implements SingleDateAndTimePicker.OnDateChangedListener {
    /**
     * Class object passed as the log tag by every OrderDateLogger method.
     */
    public static final Class TAG = SingleDateAndTimePicker.class;

    /**
     * Holds the time zone load subscriptions; onDetachedFromWindow clears them so their callbacks
     * do not reach views of a detached widget.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private OrderChangeListener listener;
    private EditableOrder updatedOrder;

    /**
     * Chooses where picked dates are written and which time zone is loaded; because setupViews
     * runs in the constructor, that first pass always sees this default.
     */
    private MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;

    private ProgressBar progressBar;
    private SingleDateAndTimePicker dateTimePicker;
    private ViewGroup requirementsRoot;
    private SwitchCompat preOrderSwitch;
    private TextView warningView;
    private EditText flightNumberInput;
    /**
     * Natural height of the picker, captured once and used as the target height when
     * showPreOrderPicker expands it; it stays 0 until updatePreOrderVisibility measures a nonzero
     * value.
     */
    private int measuredHeight;

    private LinearLayout flightNumberLayout;
    /**
     * Height taken from the layout params before the flight number block is collapsed, restored by
     * showFlightNumberLayout.
     */
    private int flightNumberLayoutHeight;

    public MenuSelectPreOrderView(Context context) {
        super(context);
        initViews();
    }

    public MenuSelectPreOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuSelectPreOrderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The loaded info is not used here; success only ends the loading state, which also runs the
     * picker setup.
     */
    private void onTimeZoneLoaded(TimeZoneInfo timeZoneInfo) throws Exception {
        hideLoading();
    }

    /**
     * Failure still runs hideLoading, so the picker is set up and usable with whatever time zone
     * data exists.
     */
    private void handleError(Throwable throwable) {
        hideLoading();
        Logger.getInstance().logException(throwable);
    }

    /**
     * measure(0, 0) asks for the unspecified size in both directions, giving the picker's natural
     * height even while collapsed. For an urgent new order, the picker is collapsed to zero height
     * without animation and ends VISIBLE at that height, so a later switch toggle can animate it
     * open; otherwise it is expanded.
     */
    private void updatePreOrderVisibility(OrderProvider orderProvider) {
        dateTimePicker.measure(0, 0);

        if (measuredHeight == 0) {
            measuredHeight = dateTimePicker.getMeasuredHeight();
        }

        if (orderProvider.getOrderDetails().isUrgent() && workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            dateTimePicker.setVisibility(View.GONE);

            hidePicker(false);

            dateTimePicker.setVisibility(View.VISIBLE);
        } else {
            showPreOrderPicker();
        }

        postPickerDate();
    }

    /**
     * Created-order path: the date is always editable, so the switch is forced on and hidden along
     * with its divider. hideLoading has already attached the switch listener, so if the order was
     * urgent, this setChecked runs onPreOrderSwitched and setPreOrdersAllowed.
     */
    private void onSpecialTimeZoneLoaded(TimeZoneInfo timeZoneInfo) throws Exception {
        hideLoading();

        preOrderSwitch.setChecked(true);
        preOrderSwitch.setVisibility(View.GONE);

        findViewById(R.id.divider).setVisibility(View.GONE);
    }

    /**
     * The warning is only toggled when the provider enables it, mirroring showPreOrderPicker.
     */
    private void hidePicker(boolean animate) {
        if (OrderProvider.getInstance().isPreOrderWarningEnabled()) {
            warningView.setVisibility(View.GONE);
        }

        ViewAnimationUtils.animateHeight(requirementsRoot, dateTimePicker, 0, animate);
    }

    /**
     * Inflating with attachToRoot true returns this view, so lookups on view and on this find the
     * same children. Analytics records an opening once per constructed view.
     */
    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.layout_requirements_pre_order, this, true);
        progressBar = view.findViewById(R.id.time_zone_load_progress);
        requirementsRoot = view.findViewById(R.id.requirements_pre_order_root);
        dateTimePicker = view.findViewById(R.id.requirements_datetime);
        preOrderSwitch = view.findViewById(R.id.requirements_switch);
        preOrderSwitch.setText(R.string.requirements_views_pre_order_title);
        flightNumberInput = findViewById(R.id.flight_number);
        warningView = view.findViewById(R.id.requirements_warning);
        flightNumberLayout = findViewById(R.id.flight_number_layout);

        setupViews();
        AnalyticsProvider.getInstance().trackPreOrderOpened();
    }

    /**
     * Strips picker padding and sets the primary text size; dimensions arrive as float pixels from
     * getDimension and are truncated to int.
     */
    private void applyPickerPadding() {
        dateTimePicker.setPadding(0, 0, 0, 0);
        int primaryTextSize = (int) getResources().getDimension(R.dimen.primary_text_size);
        dateTimePicker.setTextSize(primaryTextSize);

        int smallestMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
        int mediumMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        preOrderSwitch.setPadding(mediumMargin, smallestMargin, mediumMargin, smallestMargin);
    }

    /**
     * Fills the warning string resource with the fixed argument "100".
     */
    private void updateWarningText() {
        if (warningView != null) {
            warningView.setText(getContext().getString(R.string.requirements_views_pre_order_warning_text, "100"));
        }
    }

    /**
     * The 5-minute step matches roundToFiveMinutes, so rounded dates land on selectable values.
     * Bounds are computed from the current time at setup. The listener is removed before adding so
     * repeated hideLoading calls do not register it twice. Sizing is posted so it runs after
     * pending layout.
     */
    private void setupPicker() {
        final OrderProvider orderProvider = OrderProvider.getInstance();

        dateTimePicker.setSelectorColor(ContextCompat.getColor(getContext(), R.color.accent));
        dateTimePicker.setStepMinutes(5);
        dateTimePicker.setDisplayDays(true);
        dateTimePicker.setMinDate(PickerDates.getMinDate().getTime());
        dateTimePicker.setMaxDate(PickerDates.getMaxDate().getTime());
        dateTimePicker.removeOnDateChangedListener(this);
        dateTimePicker.addOnDateChangedListener(this);
        dateTimePicker.post(() -> updatePreOrderVisibility(orderProvider));
    }

    /**
     * Posted so the date is selected after the visibility and height changes queued before it.
     */
    private void postPickerDate() {
        dateTimePicker.post(this::updatePickerDate);
    }

    /**
     * Null when there are no order details; setText(null) then leaves the field empty.
     */
    private String getFlightNumberText() {
        Order2 order2 = OrderProvider.getInstance().getOrderDetails();

        if (order2 != null) {
            return order2.getFlightNumber();
        }

        return null;
    }

    /**
     * Each edit stores a trimmed, upper-cased copy in Order2 without rewriting the field, e.g.
     * typed " su 100 " is stored as "SU 100" while the field still shows the original.
     */
    private TextWatcher getFlightNumberTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setFlightNumberText(s.toString().trim().toUpperCase());
                if (listener != null) {
                    listener.onOrderChanged();
                }
            }
        };
    }

    private Calendar getPreOrderDate() {
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            return getPreOrderDateForUncreatedOrder();
        } else {
            return getPreOrderDateForCreatedOrder();
        }
    }

    /**
     * Uses the updated order's source date only when getSourceTimeIsNow is false; when it is true
     * or null, or there is no updated order, the new-order rule applies. The rounded calendar only
     * serves as a holder whose time is overwritten.
     */
    private Calendar getPreOrderDateForCreatedOrder() {
        final TimeZoneProvider provider = TimeZoneProvider.getInstance();
        Calendar currentDate = provider.getAdjustedCalendar(isCreatedOrder());
        currentDate = provider.roundToFiveMinutes(currentDate);

        if (updatedOrder != null && updatedOrder.getSourceTimeIsNow() != null) {
            if (updatedOrder.getSourceTimeIsNow()) {
                return getPreOrderDateForUncreatedOrder();
            }

            if (!updatedOrder.getSourceTimeIsNow()) {
                currentDate.setTime(updatedOrder.getSourceDate());

                return currentDate;
            }
        }

        return getPreOrderDateForUncreatedOrder();
    }

    /**
     * Starts from now in the adjusted calendar, rounded to five minutes, and replaces it with the
     * order's stored date when the order is a pre-order with a date. The result may lie outside
     * the picker range; setCurrentPickerDate clamps it.
     */
    private Calendar getPreOrderDateForUncreatedOrder() {
        final TimeZoneProvider provider = TimeZoneProvider.getInstance();
        Calendar currentDate = provider.getAdjustedCalendar(isCreatedOrder());
        currentDate = provider.roundToFiveMinutes(currentDate);

        final Order2 order = OrderProvider.getInstance().getOrderDetails();

        if (order != null && !order.isUrgent()) {
            final Date orderDate = order.getDate();

            if (orderDate != null) {
                currentDate.setTime(orderDate);
            }
        }

        OrderDateLogger.logGetOrderDate(currentDate);

        return currentDate;
    }

    /**
     * The order is dereferenced without a null check. The state is restored before the listener is
     * set, so on the first call, binding does not run onPreOrderSwitched. The lambda keeps this
     * Order2 instance for later toggles.
     */
    private void bindPreOrderSwitch() {
        final Order2 order = OrderProvider.getInstance().getOrderDetails();

        preOrderSwitch.setChecked(!order.isUrgent());
        preOrderSwitch.setVisibility(workMode == MenuCommentView.WorkMode.UNCREATED_ORDER ? View.VISIBLE : View.GONE);
        preOrderSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onPreOrderSwitched(order, compoundButton, isChecked));
    }

    /**
     * If measuredHeight is still 0, this animates to zero height and the picker stays hidden.
     */
    private void showPreOrderPicker() {
        if (OrderProvider.getInstance().isPreOrderWarningEnabled()) {
            warningView.setVisibility(View.VISIBLE);
        }

        ViewAnimationUtils.animateHeight(requirementsRoot, dateTimePicker, measuredHeight, true);
    }

    /**
     * Both branches update the order first, then a single notification follows.
     */
    private void onPreOrderSwitched(Order2 order, CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            setPreOrdersAllowed(order);
        } else {
            setPreOrdersNotAllowed(order);
        }

        if (listener != null) {
            listener.onOrderChanged();
        }
    }

    /**
     * Text is filled before the watcher is attached, so the initial value is not written back and
     * does not notify the listener.
     */
    private void bindFlightNumber() {
        flightNumberInput.setText(getFlightNumberText());
        flightNumberInput.addTextChangedListener(getFlightNumberTextWatcher());
    }

    /**
     * Reads whatever height the layout params currently hold, so it must run while they still
     * carry the layout's value; after a collapse, it would store 0 and the block could never
     * reopen.
     */
    private void saveFlightNumberHeight() {
        ViewGroup.LayoutParams layoutParams = flightNumberLayout.getLayoutParams();
        flightNumberLayoutHeight = layoutParams.height;
        if (!isFlightNumberVisible()) {
            layoutParams.height = 0;
            flightNumberLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * New order: shown when the feature is enabled and the order is a pre-order. Created order:
     * shown when the feature is enabled and the updated order's getSourceTimeIsNow is true. Every
     * other case, including a null flag, returns false.
     */
    private boolean isFlightNumberVisible() {
        boolean isVisible = false;
        final OrderProvider orderProvider = OrderProvider.getInstance();

        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            final Order2 order = orderProvider.getOrderDetails();
            isVisible = orderProvider.isFlightNumberEnabled() && order != null && !order.isUrgent();
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            if (updatedOrder != null
                    && orderProvider.isFlightNumberEnabled()
                    && updatedOrder.getSourceTimeIsNow() != null) {
                isVisible = updatedOrder.getSourceTimeIsNow();
            }
        }

        return isVisible;
    }

    private void setFlightNumberTitle() {
        TextView flightNumberTitle = findViewById(R.id.flight_number_title);
        flightNumberTitle.setText(R.string.menu_select_flight_number_title);
    }

    /**
     * Rechecks visibility so callers cannot open the block when the rules forbid it.
     */
    private void showFlightNumberLayout() {
        if (isFlightNumberVisible()) {
            ViewAnimationUtils.animateHeight(requirementsRoot, flightNumberLayout, flightNumberLayoutHeight, true);
        }
    }

    /**
     * Collapsing also erases the stored flight number and notifies the listener, even if the block
     * was already closed.
     */
    private void hideFlightNumberLayout() {
        ViewAnimationUtils.animateHeight(requirementsRoot, flightNumberLayout, 0, true);
        setFlightNumberText(null);
        if (listener != null) {
            listener.onOrderChanged();
        }
    }

    /**
     * Writes only when the updated order, the date and its time zone all exist and formatting
     * gives a non-empty string; the listener is notified only after such a write.
     */
    private void setCreatedOrderDateTime(Date date) {
        if (updatedOrder != null) {
            TimeZoneInfo timeZoneInfo = updatedOrder.getTimeZone();

            if (date != null && timeZoneInfo != null) {
                String sourceTimeISO8601 = DateUtils.formatIso8601(date, timeZoneInfo);

                if (!sourceTimeISO8601.isEmpty()) {
                    updatedOrder.setSourceTimeIso8601(sourceTimeISO8601);
                    if (listener != null) {
                        listener.onOrderChanged();
                    }
                }
            }
        }
    }

    /**
     * Bounds are recomputed from the current time on each call. Example: with a minimum of 14:30,
     * a requested 14:10 becomes 14:30, and that clamped value, not the requested one, is written
     * to the order, so the order matches what the picker shows.
     */
    private void setCurrentPickerDate(Calendar pickerDate) {
        if (dateTimePicker != null && pickerDate != null) {
            final Calendar minDate = PickerDates.getMinDate();
            final Calendar maxDate = PickerDates.getMaxDate();

            if (pickerDate.compareTo(minDate) < 0) {
                pickerDate = minDate;
            } else if (pickerDate.compareTo(maxDate) > 0) {
                pickerDate = maxDate;
            }

            dateTimePicker.selectDate(pickerDate);
            setDepartureTime(pickerDate.getTime());
        }
    }

    /**
     * Any work mode other than the two known ones leaves the order unchanged.
     */
    private void setDepartureTime(Date date) {
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            setUncreatedOrderDateTime(date);
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            setCreatedOrderDateTime(date);
        }
    }

    private void setFlightNumberText(String flightNumber) {
        final Order2 order2 = OrderProvider.getInstance().getOrderDetails();

        if (order2 != null) {
            order2.setFlightNumber(flightNumber);
        }
    }

    /**
     * Resets the date to rounded now; the posted picker update then clamps it up to the minimum
     * and writes that back, so the stored date is never earlier than PickerDates allows once the
     * post runs.
     */
    private void setPreOrdersAllowed(Order2 order2) {
        order2.setUrgent(false);
        Calendar currentDate = TimeZoneProvider.getInstance().getAdjustedCalendar(isCreatedOrder());
        currentDate = TimeZoneProvider.getInstance().roundToFiveMinutes(currentDate);
        order2.setDate(currentDate.getTime());

        postPickerDate();
        showPreOrderPicker();
        if (isFlightNumberVisible()) {
            showFlightNumberLayout();
        }

        OrderProvider.getInstance().setOrderDetails(order2);
    }

    /**
     * Clearing the input fires the watcher, which stores an empty string and notifies.
     * hideFlightNumberLayout and the explicit setter then leave the flight number null, so the
     * listener hears about the change more than once.
     */
    private void setPreOrdersNotAllowed(Order2 order2) {
        order2.setUrgent(true);
        Calendar currentDate = TimeZoneProvider.getInstance().getAdjustedCalendar(isCreatedOrder());
        currentDate = TimeZoneProvider.getInstance().roundToFiveMinutes(currentDate);
        order2.setDate(currentDate.getTime());

        hidePicker(true);

        flightNumberInput.setText(null);
        hideFlightNumberLayout();

        order2.setFlightNumber((String) null);

        OrderProvider.getInstance().setOrderDetails(order2);
    }

    /**
     * The date goes into the shared order instance, so other readers of OrderProvider see it at
     * once.
     */
    private void setUncreatedOrderDateTime(Date date) {
        final Order2 order = OrderProvider.getInstance().getOrderDetails();

        if (order != null) {
            order.setDate(date);

            OrderDateLogger.logSetOrderDate(date);

            if (listener != null) {
                listener.onOrderChanged();
            }
        }
    }

    /**
     * Only starts loading; picker configuration waits for hideLoading on every path.
     */
    @Override
    public void onWindowReady() {
        loadPreOrderData();
    }

    private void loadPreOrderData() {
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            loadUncreatedOrderTimeZone();
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            loadCreatedOrderTimeZone();
        }
    }

    /**
     * Loads only when an updated order exists without a time zone; otherwise, including when there
     * is no updated order, setup proceeds at once. Work runs on the io scheduler and results
     * arrive on the main thread.
     */
    private void loadCreatedOrderTimeZone() {
        if (updatedOrder != null && updatedOrder.getTimeZone() == null) {
            showLoading();

            Disposable disposable = TimeZoneProvider.getInstance().loadSpecialTimeZone()
                    .toMaybe()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onSpecialTimeZoneLoaded,
                            this::handleError);

            disposables.add(disposable);
        } else {
            hideLoading();
        }
    }

    /**
     * Same pattern for a new order: loads the current zone only when the order has none, else sets
     * up immediately.
     */
    private void loadUncreatedOrderTimeZone() {
        final Order2 order = OrderProvider.getInstance().getOrderDetails();

        if (order != null && order.getTimeZone() == null) {
            showLoading();

            Disposable disposable = TimeZoneProvider.getInstance().loadCurrentTimeZone()
                    .toMaybe()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onTimeZoneLoaded,
                            this::handleError);

            disposables.add(disposable);
        } else {
            hideLoading();
        }
    }

    /**
     * The picker is hidden and disabled so it cannot be changed while bounds that depend on the
     * time zone are still unknown.
     */
    private void showLoading() {
        dateTimePicker.setVisibility(View.INVISIBLE);
        dateTimePicker.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs once per load outcome and performs the full setup: the picker, the switch and the
     * warning text.
     */
    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        dateTimePicker.setVisibility(View.VISIBLE);
        dateTimePicker.setEnabled(true);
        setupPicker();
        bindPreOrderSwitch();
        updateWarningText();
        dateTimePicker.invalidate();
    }

    /**
     * Passed to getAdjustedCalendar so created orders get their own time adjustment.
     */
    private boolean isCreatedOrder() {
        return workMode != null && workMode == MenuCommentView.WorkMode.CREATED_ORDER;
    }

    private void updatePickerDate() {
        setCurrentPickerDate(getPreOrderDate());
    }

    /**
     * Called from the constructor, before setWorkMode or setUpdatedOrder can run. Small screens
     * lose picker padding only when the flight number is shown.
     */
    public void setupViews() {
        if (ScreenUtils.isSmallScreen()) {
            if (isFlightNumberVisible()) {
                applyPickerPadding();
            }
        }
        saveFlightNumberHeight();
        bindFlightNumber();
        setFlightNumberTitle();
    }

    public EditableOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Intentionally empty here; subscriptions are released in onDetachedFromWindow instead.
     */
    @Override
    public void destroy() {
    }

    /**
     * Shows the device's current time at first; the posted updatePickerDate later replaces it with
     * the clamped order date.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        dateTimePicker.selectDate(Calendar.getInstance());
    }

    /**
     * Scrolls that land outside the bounds computed at this moment are ignored, so the order keeps
     * its last valid date.
     */
    @Override
    public void onDateChanged(String displayed, Date date) {
        final Date minDate = PickerDates.getMinDate().getTime();
        final Date maxDate = PickerDates.getMaxDate().getTime();

        if (date.compareTo(minDate) >= 0 && date.compareTo(maxDate) <= 0) {
            setDepartureTime(date);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        disposables.clear();

        super.onDetachedFromWindow();
    }

    public void setListener(OrderChangeListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(EditableOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(MenuCommentView.WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * The minimum is device now rounded to five minutes, shifted by the order zone offset minus
     * the device offset, plus getPreOrderMinMinutes. Example: offsets 240 and 180 give a diff of
     * 60; a rounded 12:05 becomes 13:05, and adding 30 minimum minutes gives 13:35.
     * getOrderDetails must not be null.
     */
    public static class PickerDates {
        public static Calendar getMinDate() {
            final TimeZoneInfo timeZoneInfo = OrderProvider.getInstance().getOrderDetails().getTimeZone();
            Date currentDate = TimeZoneProvider.getInstance().roundToFiveMinutes(Calendar.getInstance()).getTime();

            final Calendar minimumDate = Calendar.getInstance();
            minimumDate.setTime(currentDate);
            final int deviceOffset = TimeZoneProvider.getInstance().getOffsetMinutes(minimumDate);
            int diff = 0;

            // shift by the difference between the order's time zone and the device's one
            if (timeZoneInfo != null) {
                final int serverOffset = timeZoneInfo.getOffsetMinutes();
                if (serverOffset != deviceOffset) {
                    diff = serverOffset - deviceOffset;
                    minimumDate.add(Calendar.MINUTE, diff);
                }
            }

            final int preOrderSearchTime = OrderProvider.getInstance().getPreOrderMinMinutes();

            minimumDate.add(Calendar.MINUTE, preOrderSearchTime);

            OrderDateLogger.logMinDate(minimumDate, diff);

            return minimumDate;
        }

        /**
         * Adds getPreOrderMaxDays days to a freshly computed minimum, e.g. 13:35 plus 7 days.
         * Calendar.add rolls over month ends.
         */
        public static Calendar getMaxDate() {
            final Calendar minDate = getMinDate();

            final int preOrderDays = OrderProvider.getInstance().getPreOrderMaxDays();

            minDate.add(Calendar.DAY_OF_MONTH, preOrderDays);

            OrderDateLogger.logMaxDate(minDate);

            return minDate;
        }
    }

    /**
     * Debug log helpers for the date calculations; only logMinDate fixes Locale.US for its number
     * formatting.
     */
    static class OrderDateLogger {
        static void logMaxDate(Calendar maxDate) {
            Logger.getInstance().logDebug(TAG,
                    String.format("Max date: %s", maxDate.getTime()));
        }

        static void logMinDate(Calendar minDate, int difference) {
            Logger.getInstance().logDebug(TAG,
                    String.format(Locale.US, "Min date: %1$s offset: %2$d mins", minDate.getTime(), difference));
        }

        static void logSetOrderDate(Date orderDate) {
            Logger.getInstance().logDebug(TAG,
                    String.format("Set order date: %s", orderDate));
        }

        static void logGetOrderDate(Calendar orderDate) {
            Logger.getInstance().logDebug(TAG,
                    String.format("Get order date: %s", orderDate.getTime()));
        }
    }

    /**
     * Called after each change this view writes to an order: a toggle, a date, or a flight number.
     */
    public interface OrderChangeListener {
        void onOrderChanged();
    }
}
