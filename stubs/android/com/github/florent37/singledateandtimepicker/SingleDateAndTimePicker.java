// Stand-in for SingleDateAndTimePicker (com.github.florent37:singledateandtimepicker, not served on
// Maven Central): three platform NumberPickers (day, hour, minute in steps) kept between a minimum
// and a maximum date. A date the user picks outside those bounds is moved back inside, and the
// listeners get the shown text and the date. selectDate only shows a date; it tells no listener.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SingleDateAndTimePicker extends LinearLayout {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    // Without bounds the days offered run from today for this many days.
    private static final int DEFAULT_DAYS = 30;

    private final List<OnDateChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Calendar> days = new ArrayList<>();
    private final Paint selectorPaint = new Paint();
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private Date minDate;
    private Date maxDate;
    private int stepMinutes = 1;
    private Calendar selected = Calendar.getInstance();

    public SingleDateAndTimePicker(Context context) {
        super(context);
        init(context);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        selectorPaint.setColor(0x22000000);
        dayPicker = addPicker(context, 2f);
        hourPicker = addPicker(context, 1f);
        minutePicker = addPicker(context, 1f);
        dayPicker.setWrapSelectorWheel(false);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setFormatter(value -> String.format(Locale.getDefault(), "%02d", value));
        rebuildDays();
        rebuildMinutes();
        show(selected);
    }

    private NumberPicker addPicker(Context context, float weight) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener((view, oldValue, newValue) -> onUserChange());
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return picker;
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = Math.max(1, Math.min(60, stepMinutes));
        rebuildMinutes();
        show(selected);
    }

    public void setDisplayDays(boolean displayDays) {
        dayPicker.setVisibility(displayDays ? VISIBLE : GONE);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        rebuildDays();
        show(selected);
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        rebuildDays();
        show(selected);
    }

    public void selectDate(Calendar calendar) {
        if (calendar != null) {
            show(calendar);
        }
    }

    public Date getDate() {
        return selected.getTime();
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnDateChangedListener(OnDateChangedListener listener) {
        listeners.remove(listener);
    }

    public void setSelectorColor(int color) {
        selectorPaint.setColor(color);
        selectorPaint.setAlpha(0x40);
        invalidate();
    }

    /**
     * Size in pixels; the platform picker takes a text size from API 29 on.
     */
    public void setTextSize(int textSize) {
        // Below API 29 the size is ignored here, unlike the library, whose own drawn wheels take
        // the size on every version.
        if (Build.VERSION.SDK_INT >= 29) {
            dayPicker.setTextSize(textSize);
            hourPicker.setTextSize(textSize);
            minutePicker.setTextSize(textSize);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        dayPicker.setEnabled(enabled);
        hourPicker.setEnabled(enabled);
        minutePicker.setEnabled(enabled);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The pickers show three rows; the band marks the middle, selected one.
        float rowHeight = getHeight() / 3f;
        canvas.drawRect(0, rowHeight, getWidth(), rowHeight * 2, selectorPaint);
    }

    private void onUserChange() {
        Calendar calendar = (Calendar) days.get(dayPicker.getValue()).clone();
        calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        calendar.set(Calendar.MINUTE, minutePicker.getValue() * stepMinutes);
        show(calendar);
        String displayed = new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault()).format(selected.getTime());
        for (OnDateChangedListener listener : listeners) {
            listener.onDateChanged(displayed, selected.getTime());
        }
    }

    /**
     * Moves the wheels to the date: minutes rounded down to the step, then kept within the bounds.
     */
    private void show(Calendar calendar) {
        Calendar date = (Calendar) calendar.clone();
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        date.set(Calendar.MINUTE, date.get(Calendar.MINUTE) / stepMinutes * stepMinutes);
        if (minDate != null && date.getTime().before(minDate)) {
            date.setTime(minDate);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            int minute = date.get(Calendar.MINUTE);
            if (minute % stepMinutes != 0 || date.getTime().before(minDate)) {
                date.add(Calendar.MINUTE, stepMinutes - minute % stepMinutes);
            }
        }
        if (maxDate != null && date.getTime().after(maxDate)) {
            date.setTime(maxDate);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            date.set(Calendar.MINUTE, date.get(Calendar.MINUTE) / stepMinutes * stepMinutes);
        }
        selected = date;
        dayPicker.setValue(dayIndexOf(date));
        hourPicker.setValue(date.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(date.get(Calendar.MINUTE) / stepMinutes);
    }

    private int dayIndexOf(Calendar date) {
        for (int i = days.size() - 1; i >= 0; i--) {
            if (!date.before(days.get(i))) {
                return i;
            }
        }
        return 0;
    }

    private void rebuildDays() {
        Calendar first = startOfDay(minDate != null ? minDate : new Date());
        Calendar last;
        if (maxDate != null && !maxDate.before(first.getTime())) {
            last = startOfDay(maxDate);
        } else {
            last = (Calendar) first.clone();
            last.add(Calendar.DAY_OF_MONTH, DEFAULT_DAYS);
        }
        days.clear();
        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        List<String> labels = new ArrayList<>();
        for (Calendar day = first; !day.after(last); day = (Calendar) day.clone(), day.add(Calendar.DAY_OF_MONTH, 1)) {
            days.add(day);
            labels.add(format.format(day.getTime()));
        }
        dayPicker.setDisplayedValues(null);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(days.size() - 1);
        dayPicker.setDisplayedValues(labels.toArray(new String[0]));
    }

    private void rebuildMinutes() {
        int count = (60 + stepMinutes - 1) / stepMinutes;
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = String.format(Locale.getDefault(), "%02d", i * stepMinutes);
        }
        minutePicker.setDisplayedValues(null);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(count - 1);
        minutePicker.setDisplayedValues(labels);
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
