/*
 * Lets the user choose the start and finish time of one vehicle slot of a special-transport order.
 * The view keeps its own copies of the two dates. updateView reloads them from the slot, or, where
 * the slot has none, from the order date and from the order date plus the selected bundle type's
 * duration. Tapping a row records which bound is being edited and opens a date-time picker.
 * onDateSelected converts the picked date, checks it against the work window and the other bound,
 * then either stores it or shows an error dialog. The slot itself changes only when saveDates is
 * called, and back press asks the listener to switch to the available-transport list.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.VehicleSlot;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.dialog.DateTimePickerDialog;
import ru.zenrenix.taxophone.view.dialog.IncorrectTimeDialog;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSpecTransportSetTime extends BaseView implements DateTimePickerDialog.Listener {

    /**
     * Created once in initTabs; updateView sets its text to the slot's crew type name.
     */
    private TabLayout.Tab tab;
    private TextView startTimeView;
    private TextView endTimeView;

    protected MenuSpecTransportSetTime.Listener listener;
    private DateTimePickerDialog dateTimeDialog;
    private IncorrectTimeDialog incorrectDateDialog;

    private VehicleSlot transportItem;

    /**
     * Working copies of the slot's bounds, written into the slot only by saveDates; picked values
     * are stored after conversion to server time and are shown through toWorkZone.
     */
    private Date startDate, finishDate;
    /**
     * Tells isDateAtBoundary, isDateInBound and onDateSelected which bound they handle, so it must
     * be set before any of them runs; null makes all three do nothing.
     */
    private TimeBound currentBound;

    private enum TimeBound {
        START, FINISH
    }

    public MenuSpecTransportSetTime(Context context) {
        super(context);
        init();
    }

    public MenuSpecTransportSetTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuSpecTransportSetTime(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The layout must be inflated before the findViewById calls, and both dialogs are created here
     * so the click handlers always find them.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_set_time, this, true);
        startTimeView = findViewById(R.id.start_time_value);
        endTimeView = findViewById(R.id.end_time_value);
        initTabs();
        initIcons();
        initLabels();
        initClickListeners();
        initDateTimeDialog();
        initErrorDialog();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTabs() {
        TabLayout tabLayout = findViewById(R.id.header_tab);
        // Returning true swallows every touch, so the header cannot be tapped or swiped and only
        // shows the tab text.
        tabLayout.setOnTouchListener((View v, MotionEvent event) -> {
            return true; // consume all touches on the header
        });
        if (tab == null) {
            tab = tabLayout.newTab();
            tabLayout.addTab(tab);
        }
    }

    private void initIcons() {
        Drawable icon = DrawableUtils.getTintedDrawable(R.drawable.ic_options_more, R.color.accent);
        ((ImageView) findViewById(R.id.start_time_icon)).setImageDrawable(icon);
        ((ImageView) findViewById(R.id.end_time_icon)).setImageDrawable(icon);
    }

    private void initLabels() {
        ((TextView) findViewById(R.id.start_time_label)).setText(R.string.sp_trans_time_group_start_time);
        ((TextView) findViewById(R.id.end_time_label)).setText(R.string.sp_trans_time_group_finish_time);
    }

    private void initClickListeners() {
        findViewById(R.id.start_time_clickable).setOnClickListener((View v) -> MenuSpecTransportSetTime.this.onStartTimeClick(v));
        findViewById(R.id.end_time_clickable).setOnClickListener((View v) -> MenuSpecTransportSetTime.this.onFinishTimeClick(v));
    }

    private void showIncorrectDateDialog() {
        // A fragment manager is needed to show the dialog, so nothing happens when the context is
        // not an AppCompatActivity.
        if (getContext() instanceof AppCompatActivity && incorrectDateDialog != null) {
            AppCompatActivity activity = (AppCompatActivity)getContext();
            // The isAdded and isShown checks keep a fast second error from showing the same
            // fragment twice.
            if (incorrectDateDialog != null && !incorrectDateDialog.isAdded() && !incorrectDateDialog.isShown()) {
                incorrectDateDialog.show(activity.getSupportFragmentManager(), "INCORRECT_DATE_TIME_DIALOG_DIALOG_TAG");
            }
        }
    }

    private void showDateTimePicker(Calendar calendar) {
        if (getContext() instanceof AppCompatActivity && dateTimeDialog != null) {
            AppCompatActivity activity = (AppCompatActivity)getContext();
            // The initial date and time mode are updated even when the dialog is already open;
            // only show is skipped.
            dateTimeDialog.setInitialDate(calendar);
            dateTimeDialog.setTimeEnabled(true);
            if (!dateTimeDialog.isAdded() && !dateTimeDialog.isShown()) {
                dateTimeDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
            }
        }
    }

    private void initDateTimeDialog() {
        if (dateTimeDialog == null) {
            dateTimeDialog = new DateTimePickerDialog();
            dateTimeDialog.setListener(this);
        }
    }

    private void initErrorDialog() {
        if (incorrectDateDialog == null) {
            incorrectDateDialog = new IncorrectTimeDialog();
            // With setCancelable(false), a back press or an outside touch does not dismiss the
            // error dialog.
            incorrectDateDialog.setCancelable(false);
        }
    }

    private void setTextColorRes(TextView tv, int res) {
        tv.setTextColor(ContextCompat.getColor(getContext(), res));
    }

    //region Override

    @Override
    protected void updateView() {
        // Dates are reloaded from the slot each time, so edits not yet passed to saveDates are
        // dropped.
        selectServiceTab();
        refreshDates();

        // currentBound is switched before each color check because isDateAtBoundary reads it; it
        // ends as FINISH until the next row tap sets it again.
        currentBound = TimeBound.START;
        setTextColorRes(startTimeView, isDateAtBoundary(startDate) ? R.color.secondary_accent_color : R.color.colorPrimaryDark);

        currentBound = TimeBound.FINISH;
        setTextColorRes(endTimeView, isDateAtBoundary(finishDate) ? R.color.secondary_accent_color : R.color.colorPrimaryDark);
    }

    @Override
    public void onDateSelected(final Date date) {
        // Picks are ignored while no slot is set or when the dialog returns null.
        if (transportItem != null) {
            if (date != null) {

                // The pick is converted to server time before it is compared with the order-based
                // work window.
                Date normalizedDate = normalizeDate(date);

                if (currentBound == TimeBound.START) {
                    if (isDateInBound(normalizedDate)) {
                        setStartDate(normalizedDate);
                        // Marks the time as edited in the repository; selecting a work type in the
                        // list view resets this flag to false.
                        SpecialTransportRepository.getInstance().setTimeEdited(true);
                        setTextColorRes(startTimeView, isDateAtBoundary(normalizedDate) ? R.color.secondary_accent_color : R.color.colorPrimaryDark);
                        updateTimeLabels();
                    } else {
                        // An out-of-range pick leaves the stored date unchanged; it only
                        // highlights the row and shows the error dialog.
                        setTextColorRes(startTimeView, R.color.secondary_accent_color);
                        showIncorrectDateDialog();
                    }
                } else if (currentBound == TimeBound.FINISH) {
                    if (isDateInBound(normalizedDate)) {
                        setFinishDate(normalizedDate);
                        SpecialTransportRepository.getInstance().setTimeEdited(true);
                        setTextColorRes(endTimeView, isDateAtBoundary(normalizedDate) ? R.color.secondary_accent_color : R.color.colorPrimaryDark);
                        updateTimeLabels();
                    } else {
                        setTextColorRes(endTimeView, R.color.secondary_accent_color);
                        showIncorrectDateDialog();
                    }
                }
            }
        }
    }

    public boolean handleBackPress() {
        if (listener != null && isDisplayed()) {
            listener.onDisplayingTypeSelected(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Open dialogs are dismissed so they do not outlive the view that receives their results.
        if (dateTimeDialog != null && dateTimeDialog.isShown()) {
            dateTimeDialog.dismiss();
        }

        if (incorrectDateDialog != null && incorrectDateDialog.isShown()) {
            incorrectDateDialog.dismiss();
        }

        super.onDetachedFromWindow();
    }

    //endregion

    //region Logic

    private Date normalizeDate(final Date date) {
        return TimeZoneProvider.getInstance().toServerDate(date);
    }

    /**
     * Converts a date to the current order's time zone for display and picker setup; with no order
     * the date comes back unchanged.
     */
    private Date toWorkZone(final Date date) {
        Date result = date;
        final Order2 currentOrder = OrderProvider.getInstance().getOrderDetails();
        if (currentOrder != null) {
            result = TimeZoneProvider.getInstance().toCalendar(date, currentOrder.getTimeZone()).getTime();
        }
        return result;
    }

    /**
     * The work start is the order date. With no order it is a new Date on each call, so
     * comparisons against it shift from call to call.
     */
    private Date getWorkStartDate() {
        Date result = new Date();
        final Order2 currentOrder = OrderProvider.getInstance().getOrderDetails();
        if (currentOrder != null) {
            result = currentOrder.getDate();
        }
        return result;
    }

    /**
     * The work finish is the work start plus the selected type's hours, e.g. 10:00 plus 3 gives
     * 13:00. With no type it equals the start, so isDateInBound rejects every date for both
     * bounds.
     */
    private Date getWorkFinishDate() {
        Date result;

        final BundleType currentBundleType = SpecialTransportRepository.getInstance().getSelectedOption();
        if (currentBundleType != null) {
            final Date workStartDate = getWorkStartDate();
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(workStartDate);
            calendar.add(Calendar.HOUR, currentBundleType.getDurationHours());
            result = calendar.getTime();
        } else {
            result = getWorkStartDate();
        }

        return result;
    }

    /**
     * Picker start for START: the slot's start, else the order date, each shifted to the order
     * zone; with no slot or no order it is the current time.
     */
    private Calendar getStartCalendar() {
        if (transportItem != null) {
            final Date startDate;
            final Calendar calendar = Calendar.getInstance();
            if (transportItem.startDate != null) {
                startDate = transportItem.startDate;
                calendar.setTime(toWorkZone(startDate));
                return calendar;
            } else {
                final Order2 currentOrder = OrderProvider.getInstance().getOrderDetails();
                if (currentOrder != null) {
                    startDate = currentOrder.getDate();
                    calendar.setTime(toWorkZone(startDate));
                    return calendar;
                }
            }
        }
        return Calendar.getInstance();
    }

    /**
     * Same for FINISH, but the fallback needs both an order and a selected type to compute order
     * date plus duration; otherwise it uses the current time.
     */
    private Calendar getFinishCalendar() {
        if (transportItem != null) {
            final Calendar calendar = Calendar.getInstance();
            if (transportItem.endDate != null) {
                calendar.setTime(toWorkZone(transportItem.endDate));
                return calendar;
            } else {
                final Order2 currentOrder = OrderProvider.getInstance().getOrderDetails();
                final BundleType currentBundleType = SpecialTransportRepository.getInstance().getSelectedOption();
                if (currentOrder != null && currentBundleType != null) {
                    calendar.setTime(toWorkZone(currentOrder.getDate()));
                    calendar.add(Calendar.HOUR, currentBundleType.getDurationHours());
                    return calendar;
                }
            }
        }
        return Calendar.getInstance();
    }

    /**
     * Boundary means exact millisecond equality with the work start (START) or work finish
     * (FINISH); the matching row is then drawn in the secondary accent color.
     */
    private boolean isDateAtBoundary(final Date date) {
        boolean result = false;
        if (transportItem != null) {
            if (currentBound == TimeBound.START) {
                result = date.compareTo(getWorkStartDate()) == 0;
            } else if (currentBound == TimeBound.FINISH) {
                result = date.compareTo(getWorkFinishDate()) == 0;
            }
        }
        return result;
    }

    /**
     * START must be in [workStart, workFinish) and FINISH in (workStart, workFinish]. For an order
     * at 10:00 with a 3-hour type, start may be 10:00 up to just before 13:00, and finish just
     * after 10:00 up to 13:00. A start must also precede the chosen finish, and a finish must
     * follow the chosen start.
     */
    private boolean isDateInBound(final Date date) {
        // Stays false with no slot or a null currentBound, so such picks always end in the error
        // dialog.
        boolean result = false;
        if (transportItem != null) {
            if (currentBound == TimeBound.START) {
                result = date.compareTo(getWorkStartDate()) >= 0 && date.compareTo(getWorkFinishDate()) < 0
                        && (finishDate == null || date.compareTo(finishDate) < 0);
            } else if (currentBound == TimeBound.FINISH) {
                result = date.compareTo(getWorkFinishDate()) <= 0 && date.compareTo(getWorkStartDate()) > 0
                        && (startDate == null || date.compareTo(startDate) > 0);
            }
        }
        return result;
    }

    /**
     * Reads transportItem without a null check; refreshDates checks it first.
     */
    private void loadStartDate() {
        if (transportItem.startDate != null) {
            setStartDate(transportItem.startDate);
        } else {
            setStartDate(getWorkStartDate());
        }
    }

    private void loadFinishDate() {
        if (transportItem.endDate != null) {
            setFinishDate(transportItem.endDate);
        } else {
            setFinishDate(getWorkFinishDate());
        }
    }

    /**
     * Both labels show dates shifted to the order's zone, so they match the values the picker
     * opens with.
     */
    private void updateTimeLabels() {
        startTimeView.setText(DateUtils.formatDateTime(toWorkZone(startDate)));
        endTimeView.setText(DateUtils.formatDateTime(toWorkZone(finishDate)));
    }

    private void selectServiceTab() {
        if (transportItem != null) {
            tab.setText(transportItem.crewType.getName());
        }
    }

    private void refreshDates() {
        if (transportItem != null) {
            loadStartDate();
            loadFinishDate();
            updateTimeLabels();
        }
    }

    /**
     * The bound is set before the picker opens because onDateSelected reads it when the dialog
     * returns.
     */
    private void onStartTimeClick(View v) {
        if (transportItem != null) {
            currentBound = TimeBound.START;
            dateTimeDialog.setTitle(R.string.sp_trans_time_group_start_time);
            showDateTimePicker(getStartCalendar());
        }
    }

    private void onFinishTimeClick(View v) {
        if (transportItem != null) {
            currentBound = TimeBound.FINISH;
            dateTimeDialog.setTitle(R.string.sp_trans_time_group_finish_time);
            showDateTimePicker(getFinishCalendar());
        }
    }

    /**
     * Afterwards the slot holds startDate, or the work start if that is null, as its start and
     * always finishDate as its end, because saveFinishDate runs last.
     */
    public void saveDates() {
        saveStartDate(startDate);
        saveFinishDate(finishDate);
    }

    private void saveStartDate(final Date d) {
        transportItem.startDate = d;
        if (transportItem.endDate == null) {
            transportItem.endDate = getWorkFinishDate();
        }
    }

    private void saveFinishDate(final Date d) {
        transportItem.endDate = d;
        if (transportItem.startDate == null) {
            transportItem.startDate = getWorkStartDate();
        }
    }

    private void setStartDate(final Date d) {
        startDate = d;
    }

    private void setFinishDate(final Date d) {
        finishDate = d;
    }

    //endregion

    //region Setters

    public void setTransportItem(VehicleSlot transportItem) {
        // The slot is held by reference: saveDates writes into this same object, and the new slot
        // is shown on the next updateView.
        this.transportItem = transportItem;
    }

    public void setListener(MenuSpecTransportSetTime.Listener listener) {
        this.listener = listener;
    }

    //endregion

    //region Listener

    public interface Listener {
        void onDisplayingTypeSelected(DisplayingType type);
    }

    //endregion
}
