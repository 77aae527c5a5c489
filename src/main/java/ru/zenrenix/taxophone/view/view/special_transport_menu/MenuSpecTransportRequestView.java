/*
 * Shows and edits a special-transport request: the selected work type, departure date and time,
 * work duration in hours, the type's attributes and an optional order comment. Inflation, view
 * binding and listener wiring happen once in the constructors through init, while initialize
 * refreshes every section from the SpecialTransportRepository selection and the OrderProvider
 * order. Edits are written straight back to those singletons: dates go to the order, duration goes
 * to the selected BundleType, and both clear the repository's crew data. Taps that need another
 * screen are forwarded to the Listener as a DisplayingType request.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.view.dialog.DateTimePickerDialog;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

public class MenuSpecTransportRequestView extends BaseView implements SingleDateAndTimePicker.OnDateChangedListener, DateTimePickerDialog.Listener {

    /**
     * Holds the time-zone load subscription so onDetachedFromWindow can cancel it before the view
     * goes away.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private TextView workTypeHint;
    private TextView dateTimeView;
    private EditText durationInput;
    private ProgressBar progressBar;
    private LinearLayout attrsList;
    private TextView attrsHint;
    private TextView commentHint;
    private TextView commentView;

    /**
     * Kept in a field so it can be detached and reattached around programmatic text changes
     * without re-entering itself.
     */
    private TextWatcher durationWatcher;

    /**
     * Starts false and becomes true once no time-zone load is pending; showDatePicker uses it to
     * enable time selection.
     */
    private boolean progressHidden;

    /**
     * Set to false only inside setDurationValue, so afterTextChanged skips saving and skips
     * clearing crew data for text this view writes itself.
     */
    private boolean textChangeEnabled = true;

    private Listener listener;

    public MenuSpecTransportRequestView(Context context) {
        super(context);
        init();
    }

    public MenuSpecTransportRequestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuSpecTransportRequestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called for each refresh. loadOrderState goes first so the progress state is known before the
     * date picker can be opened, and the keyboard is hidden after the fields are refilled.
     */
    @Override
    protected void initialize() {
        loadOrderState();
        updateWorkType();
        updateAttrsColor();
        updateAttrsList();
        updateCommentText();
        initDepartureTime();
        hideKeyboard(this);
    }

    /**
     * The hint is inflated without a parent so it can later be moved into and out of attrsList as
     * a child; null is returned if the layout root is not a TextView.
     */
    private TextView inflateHintView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout_attr_hint, null);
        if (view instanceof TextView)
            return (TextView) view;
        return null;
    }

    /**
     * Keeps digits only and strips leading zeros, then formats the number with the
     * special_transport_request_hours_abbr resource. Example: "012x" becomes "012", then "12",
     * then is formatted. "000" becomes "" and null or empty input also gives "", which clears the
     * field.
     */
    private String formatHours(CharSequence hours){
        if(!TextUtils.isEmpty(hours)){
            String value = hours.toString().replaceAll("\\D", "").replaceFirst("^0*", "");
            if (!TextUtils.isEmpty(value))
                return String.format(getContext().getString(R.string.special_transport_request_hours_abbr), value);
            else
                return "";
        }
        return "";
    }

    /**
     * bindViews must run before the setup calls because they all use the bound fields; attrsHint
     * is inflated first so setupAttrsHint can set its text.
     */
    private void init(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.layout_menu_special_transport_request_view, this, true);
        attrsHint = inflateHintView(inflater);
        bindViews(view);

        setupProgressBar();
        setupWorkTypeHint();
        setupAttrsHint();
        setupTabs();
        initDepartureTime();
        setupDateTime();
        setupDuration();
        updateComment();
        setIconColors(view);
    }

    /**
     * Below Lollipop the indeterminate drawable is tinted with the accent colour through a colour
     * filter.
     */
    private void setupProgressBar(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressDrawable = progressBar.getIndeterminateDrawable();
            if (progressDrawable != null)
                progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Writes the duration with the save-and-clear side effect turned off. The watcher still
     * reformats the text, so 4 is shown as formatHours("4").
     */
    private void setDurationValue(int duration){
        textChangeEnabled = false;
        durationInput.setText(formatHours(String.valueOf(duration)));
        textChangeEnabled = true;
    }

    /**
     * Returns the stored order date after converting it with the order's time zone, or null when
     * there is no order or its date is empty; initDepartureTime then falls back to the picker
     * minimum.
     */
    private Date getBundleTime(){
        Order2 order = OrderProvider.getInstance().getOrderDetails();
        if(order != null && !order.isDateEmpty()){
            Calendar calendar = TimeZoneProvider.getInstance().toCalendar(order.getDate(), order.getTimeZone());
            return calendar.getTime();
        }

        return null;

    }

    /**
     * Starts from the adjusted current time passed through roundToFiveMinutes, replaces it with
     * the order date if one is stored, then converts the result to the order's time zone. This is
     * the initial value for the picker dialog.
     */
    private Calendar getPreOrderDate(){
        Order2 order = OrderProvider.getInstance().getOrderDetails();

        final Calendar calendar = TimeZoneProvider.getInstance().roundToFiveMinutes(TimeZoneProvider.getInstance().getAdjustedCalendar(false));

        if (order != null && !order.isDateEmpty()) {
            Date date = order.getDate();
            if (date != null)
                calendar.setTime(date);
        }

        TimeZoneInfo timeZoneInfo = OrderProvider.getInstance().getOrderDetails().getTimeZone();
        return TimeZoneProvider.getInstance().toCalendar(calendar.getTime(), timeZoneInfo);
    }

    /**
     * Does nothing for a null view or null layout params; the params are cast to
     * MarginLayoutParams, so the parent layout must supply that type.
     */
    private void setTopMargin(View view, int value){
        if(view != null){
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if(params != null){
                params.topMargin = value;
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    @Override
    public void onDateChanged(String fullDate, Date selectedDate) {

        Date maxDate = MenuSelectPreOrderView.PickerDates.getMaxDate().getTime();
        Date minDate = MenuSelectPreOrderView.PickerDates.getMinDate().getTime();

        // Only a date inside the picker's min/max range is written to the order here. A date
        // outside the range leaves the order date unchanged.
        if (selectedDate.compareTo(maxDate) <= 0 && selectedDate.compareTo(minDate) >= 0) {
            setDepartureTime(selectedDate);
        }
    }

    /**
     * A date picked in the dialog is stored without the min/max check that onDateChanged applies,
     * and any crew data in the repository is cleared because the schedule changed.
     */
    @Override
    public void onDatePicked(Date date) {
        setDepartureTime(date);

        SpecialTransportRepository.getInstance().clearCrewData();
    }

    public void initDepartureTime(){
        // This runs only while the special transport repository is active. Without a stored order
        // date, the picker's min date becomes the departure time.
        if(SpecialTransportRepository.getInstance().isActive()){
            ((TextView)findViewById(R.id.date_time_label)).setText(R.string.special_transport_request_time_label);
            Date departureTime = getBundleTime();
            if(departureTime == null)
                departureTime = MenuSelectPreOrderView.PickerDates.getMinDate().getTime();
            setDepartureTime(departureTime);
            dateTimeView.setText(DateUtils.formatDateTimeSlash(departureTime));
        }
    }

    private void setDepartureTime(Date date){
        Order2 order = OrderProvider.getInstance().getOrderDetails();

        if(order != null && date != null) {
            order.setDate(date);
            // The date set here is the bundle's start, so the order is no longer one for now; the
            // date is marked as not changed on the order.
            order.setUrgent(false);
            order.setTimeChanged(false);
            dateTimeView.setText(DateUtils.formatDateTimeSlash(date));
        }
    }

    /**
     * With a selected type, the label shows its name, and a duration of 0 is replaced by the
     * type's default on the BundleType itself. Example: duration 0 and default 3 store 3 and
     * display formatHours("3"). Editing is allowed only when the type allows it.
     */
    private void updateWorkType(){
        BundleType bundleType = SpecialTransportRepository.getInstance().getSelectedOption();
        if(bundleType != null){
            workTypeHint.setText(bundleType.getName());
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            if(bundleType.getDuration() != 0)
                setDurationValue(bundleType.getDuration());
            else {
                bundleType.setDuration(bundleType.getDefaultDuration());
                setDurationValue(bundleType.getDefaultDuration());
            }
            durationInput.setEnabled(bundleType.isDurationEditable());
            return;
        }

        // With no type selected, the field is disabled and cleared with the watcher detached, so
        // the empty text neither saves a duration nor clears crew data.
        durationInput.setEnabled(false);
        workTypeHint.setText(R.string.special_transport_request_type_hint);
        workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_marker_color));
        if(durationWatcher != null)
            durationInput.removeTextChangedListener(durationWatcher);
        durationInput.setText("");
        if(durationWatcher != null)
            durationInput.addTextChangedListener(durationWatcher);
    }

    /**
     * The attrs_group is hidden when the selected type has no requirements. With no type selected
     * its visibility is left as it was, and only the hint is greyed out.
     */
    private void updateAttrsColor(){
        BundleType bundleType = SpecialTransportRepository.getInstance().getSelectedOption();
        if(bundleType == null)
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_accent_disabled_color));
        else{
            List<Requirement> requirements = bundleType.getRequirements();
            boolean enabled = (requirements != null && !requirements.isEmpty());
            findViewById(R.id.attrs_group).setVisibility(enabled ? View.VISIBLE : View.GONE);
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.secondary_accent_color : R.color.secondary_accent_disabled_color));
        }
    }

    /**
     * Rebuilds attrsList from the selected type's requirements. When none would be shown, the hint
     * view is put back in their place.
     */
    private void updateAttrsList(){
        BundleType bundleType = SpecialTransportRepository.getInstance().getSelectedOption();
        List<Requirement> requirements = bundleType != null ? bundleType.getRequirements() : null;
        boolean enabled = (bundleType != null && requirements != null && !requirements.isEmpty());
        if(!enabled){
            attrsList.removeAllViews();
            attrsList.addView(attrsHint);
            attrsHint.setText(R.string.special_transport_request_attrs_hint);
        }else{
            attrsList.removeAllViews();
            boolean hasAttr = false;
            // A requirement is shown only when it and its value are non-null and its value asks to
            // be shown; BOOL values are also skipped unless true.
            for(Requirement req : requirements){
                if(req != null && req.getValue() != null && req.getValue().isNeedToShowAttr()){
                    MenuSpecTransportAttrView attrView;
                    if(req.getValue().getValueType() == Requirement.ValueType.BOOL){
                        if(!req.getValue().getBooleanValue())
                            continue;
                        attrView = new MenuSpecTransportAttrView(getContext());
                    }else{
                        attrView = new MenuSpecTransportAttrView(getContext());
                    }
                    attrView.setRequirement(req);
                    attrsList.addView(attrView);
                    hasAttr = true;
                }
            }

            if(!hasAttr) {
                attrsList.removeAllViews();
                attrsList.addView(attrsHint);
                attrsHint.setText(R.string.special_transport_request_attrs_hint);
            }

            // Margins follow the row count. One attribute gives small margins on the row, list and
            // icon; several give the first row zero, the list normal and the icon smallest; the
            // hint alone gives the list normal and the icon small.
            if(hasAttr && attrsList.getChildCount() == 1){
                setTopMargin(attrsList.getChildAt(0), (int) getResources().getDimension(R.dimen.small_margin));
                setTopMargin(attrsList, (int) getResources().getDimension(R.dimen.small_margin));
                setTopMargin(findViewById(R.id.work_attrs_hint_select_icon), (int) getResources().getDimension(R.dimen.small_margin));
            }else if(hasAttr && attrsList.getChildCount() > 1) {
                setTopMargin(attrsList.getChildAt(0), 0);
                setTopMargin(attrsList, (int) getResources().getDimension(R.dimen.normal_margin));
                setTopMargin(findViewById(R.id.work_attrs_hint_select_icon), (int) getResources().getDimension(R.dimen.smallest_margin));
            }else if(!hasAttr) {
                setTopMargin(attrsList, (int) getResources().getDimension(R.dimen.normal_margin));
                setTopMargin(findViewById(R.id.work_attrs_hint_select_icon), (int) getResources().getDimension(R.dimen.small_margin));
            }

        }
    }

    /**
     * Clearing the container cancels a pending time-zone load, so its callbacks do not touch views
     * after detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        disposables.clear();
        super.onDetachedFromWindow();
    }

    private void setupWorkTypeHint(){
        workTypeHint.setText(R.string.special_transport_request_type_hint);
        findViewById(R.id.work_type_hint_clickable).setOnClickListener(this::onWorkTypeClick);
    }

    private void setupAttrsHint(){
        attrsHint.setText(R.string.special_transport_request_attrs_hint);
        findViewById(R.id.work_attrs_hint_clickable).setOnClickListener(this::onAttrsClick);
    }

    /**
     * The header holds a single titled tab, and its touch listener swallows input so the tab acts
     * only as a title.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTabs(){
        TabLayout layout = findViewById(R.id.header_tab);
        layout.setOnTouchListener(MenuSpecTransportRequestView::onTabTouch);
        TabLayout.Tab tab = layout.newTab();
        tab.setText(R.string.special_transport_request_title);
        layout.addTab(tab);
    }

    private void setupDateTime(){
        findViewById(R.id.date_time_clickable_area).setOnClickListener(this::onDateTimeClick);
    }

    /**
     * The hint shows how one hour is formatted. The watcher is created before it is added because
     * it refers to itself through the durationWatcher field.
     */
    private void setupDuration(){
        ((TextView)findViewById(R.id.duration_label)).setText(R.string.special_transport_request_work_duration);
        durationInput.setOnClickListener(this::onDurationClick);
        durationInput.setOnFocusChangeListener(this::onDurationFocusChanged);
        durationInput.setHint(formatHours("1"));
        createDurationWatcher();
        durationInput.addTextChangedListener(durationWatcher);
    }

    /**
     * Returns true and asks the listener to go back only when a listener is set and validation
     * passes; otherwise it returns false and does nothing.
     */
    public boolean handleBackPress(){
        if(listener != null && getValidationError() == -1){
            hideKeyboard(durationInput);
            listener.onBackToMenu();
            return true;
        }
        return false;
    }

    /**
     * Returns the string resource id of the first problem found, or -1 when valid. A type must be
     * selected, and a duration of 0 counts as not chosen; saveDuration stores 0 for a field with
     * no digits.
     */
    public int getValidationError(){
        BundleType bundleType = SpecialTransportRepository.getInstance().getSelectedOption();
        if(bundleType == null)
            return R.string.special_transport_request_type_not_selected;
        if(bundleType.getDuration() == 0)
            return R.string.special_transport_request_duration_not_selected;
        return -1;
    }

    private void bindViews(View view){
        workTypeHint = view.findViewById(R.id.work_type_hint);
        dateTimeView = view.findViewById(R.id.date_time);
        durationInput = view.findViewById(R.id.duration);
        progressBar = view.findViewById(R.id.load_progressbar);
        attrsList = view.findViewById(R.id.attrs_list);
        commentHint = view.findViewById(R.id.comment_hint);
        commentView = view.findViewById(R.id.comment);
    }

    /**
     * Sets up the comment section once. When comments are enabled, the hint comes from the
     * resource with any ellipsis character removed; when disabled, the hint, icon, tap area and
     * comment text are all hidden.
     */
    private void updateComment(){

        if(OrderProvider.getInstance().isCommentEnabled()) {
            String hintText = getResources().getString(R.string.finish_order_comment_hint);
            if (hintText.contains("…"))
                hintText = hintText.replaceAll("…", "");
            commentHint.setText(hintText);

            findViewById(R.id.comment_hint_clickable).setOnClickListener(this::onCommentClick);
            findViewById(R.id.comment_hint_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.comment_hint_clickable).setVisibility(View.VISIBLE);
            commentHint.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.comment_hint_icon).setVisibility(View.GONE);
            findViewById(R.id.comment_hint_clickable).setVisibility(View.GONE);
            commentHint.setVisibility(View.GONE);
            commentView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the saved comment limited to two lines. An empty comment hides the text and gives the
     * icon the smallest top margin.
     */
    private void updateCommentText(){
        if(OrderProvider.getInstance().isCommentEnabled()) {
            String comment = OrderProvider.getInstance().getComment();
            commentView.setText(comment);

            if (!TextUtils.isEmpty(comment)) {
                commentView.setVisibility(View.VISIBLE);
                limitLines(commentView, 2);
            } else {
                commentView.setVisibility(View.GONE);
                setTopMargin(findViewById(R.id.comment_hint_icon), (int) getResources().getDimension(R.dimen.smallest_margin));
            }
        }
    }

    /**
     * Line counts are known only after layout, so the work waits for a global layout pass. The
     * listener removes itself first so it runs once, even though setText causes another layout.
     */
    private void limitLines(TextView textView, int lineCount) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Cuts the text at the end of line lineCount, drops lineCount more characters and
                // adds "...". Example: lineCount 2 with the second line ending at offset 80 keeps
                // 78 characters plus the dots.
                if (textView.getLineCount() > lineCount) {
                    String str;
                    int offset = textView.getLayout().getLineEnd(lineCount - 1);
                    str = textView.getText().subSequence(0, offset - lineCount) + "...";
                    textView.setText(str);
                }
                // The icon's top margin follows the line count after truncation: large for two or
                // more lines, normal for one, smallest for none.
                if(textView.getLineCount() >= 2)
                    setTopMargin(findViewById(R.id.comment_hint_icon), (int) getResources().getDimension(R.dimen.large_margin));
                else if(textView.getLineCount() == 1)
                    setTopMargin(findViewById(R.id.comment_hint_icon), (int) getResources().getDimension(R.dimen.normal_margin));
                else
                    setTopMargin(findViewById(R.id.comment_hint_icon), (int) getResources().getDimension(R.dimen.smallest_margin));
            }
        });
    }

    private void showProgress(){
        progressHidden = false;
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress(){
        progressHidden = true;
        progressBar.setVisibility(View.GONE);
    }

    private void setIconColors(View view){
        ImageView selectWorkTypeIcon = view.findViewById(R.id.work_type_hint_select_icon);
        Drawable drawable = DrawableUtils.getDrawable(R.drawable.ic_arrow);
        selectWorkTypeIcon.setImageDrawable(drawable);

        ImageView selectAttrsIcon = view.findViewById(R.id.work_attrs_hint_select_icon);
        selectAttrsIcon.setImageDrawable(drawable);

        ImageView selectCommentIcon = view.findViewById(R.id.comment_hint_icon);
        selectCommentIcon.setImageDrawable(drawable);
    }

    /**
     * No load is needed when there is no order or it already has a time zone, so progress is
     * hidden at once. Otherwise the current time zone is loaded on an io thread and the result is
     * handled on the main thread.
     */
    private void loadOrderState(){
        Order2 order = OrderProvider.getInstance().getOrderDetails();
        if(order == null || order.getTimeZone() != null){
            hideProgress();
            return;
        }
        showProgress();
        Disposable disposable = TimeZoneProvider.getInstance()
                .loadCurrentTimeZone()
                .toMaybe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderTimeLoaded, this::onLoadError);

        disposables.add(disposable);
    }

    /**
     * The loaded value is not stored here; finishing the load only hides the progress bar, which
     * enables time selection in the picker.
     */
    private void onOrderTimeLoaded(TimeZoneInfo tz) throws Exception {
        hideProgress();
    }

    /**
     * A failed load also hides progress, so the screen is not left loading, and the error is
     * logged.
     */
    private void onLoadError(Throwable err){
        hideProgress();
        Logger.getInstance().logException(err);
    }

    // Consumes every touch so the header tab can't be interacted with.
    private static boolean onTabTouch(View v, MotionEvent event){
        return true;
    }

    //#region control listeners

    private void onDateTimeClick(View v){
        hideKeyboard(durationInput);
        showDatePicker();
    }

    /**
     * The dialog needs an AppCompatActivity's fragment manager, so nothing opens in any other
     * context. Time selection stays off while the time-zone load is pending.
     */
    private void showDatePicker(){
        if(getContext() instanceof AppCompatActivity){
            AppCompatActivity activity = (AppCompatActivity) getContext();
            DateTimePickerDialog dialog = new DateTimePickerDialog();
            dialog.setInitialDate(getPreOrderDate());
            dialog.setTimeEnabled(progressHidden);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    /**
     * Dropping and taking focus again fires onDurationFocusChanged, and selectAll runs here too,
     * so a tap selects the whole value and typing replaces it.
     */
    private void onDurationClick(View v){
        if(durationInput.getText() != null) {
            durationInput.clearFocus();
            durationInput.requestFocus();
            durationInput.selectAll();
        }
    }

    private void onDurationFocusChanged(View v, boolean hasFocus){
        if(hasFocus && durationInput.getText() != null)
            durationInput.selectAll();
    }

    private void onWorkTypeClick(View v){
        if(listener != null){
            hideKeyboard(workTypeHint);
            listener.onSelectionRequested(DisplayingType.SELECTING_WORK_TYPE);
        }
    }

    /**
     * Taps are ignored when the selected type has no requirements, which matches the greyed hint
     * shown by updateAttrsColor.
     */
    private void onAttrsClick(View v){
        if(listener != null){
            hideKeyboard(workTypeHint);
            BundleType bundleType = SpecialTransportRepository.getInstance().getSelectedOption();
            if(bundleType == null || bundleType.getRequirements() == null || bundleType.getRequirements().isEmpty())
                return;
            listener.onSelectionRequested(DisplayingType.SELECTING_WORK_ATTRS);
        }
    }

    private void onCommentClick(View view) {
        if (listener != null) {
            listener.onSelectionRequested(DisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
        }
    }

    //#endregion

    //#region Duration edittext handling.

    private void createDurationWatcher(){
        // Each text change is reformatted with this watcher detached, so the formatted text does
        // not trigger the watcher again.
        durationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                durationInput.removeTextChangedListener(durationWatcher);
                durationInput.setText(formatHours(charSequence));
                durationInput.addTextChangedListener(durationWatcher);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(textChangeEnabled) {
                    saveDuration();
                    SpecialTransportRepository.getInstance().clearCrewData();
                }
                moveCursorToEnd();

            }
        };
    }

    // Move cursor before space in edittext.
    private void moveCursorToEnd(){
        // The cursor goes to the first space in the formatted text, which keeps it after the
        // digits when the formatted text has a space.
        if(durationInput.getText() != null){
            String text = durationInput.getText().toString();
            if(!TextUtils.isEmpty(text)){
                int index = text.indexOf(" ");
                durationInput.setSelection(index);
            }
        }
    }

    /**
     * Digits from the field become the selected type's duration. If there are no digits, or the
     * field is empty, the duration is set to 0, which getValidationError reports. A value too
     * large for int throws NumberFormatException, which is swallowed, so the old duration stays.
     * Nothing is stored without a selected type.
     */
    private void saveDuration(){
        BundleType bundleType = SpecialTransportRepository.getInstance().getSelectedOption();
        SpecialTransportRepository.getInstance().setSelectedOption(bundleType);
        String value = durationInput.getText().toString();
        if(!TextUtils.isEmpty(value)){
            value = value.replaceAll("\\D", "");
            if(!TextUtils.isEmpty(value)){
                if(bundleType != null){
                    try{
                        bundleType.setDuration(Integer.parseInt(value));
                    }catch(NumberFormatException e){}
                }
                return;
            }
            if(bundleType == null) return;
        }else if(bundleType == null)
            return;
        bundleType.setDuration(0);
    }

    //#endregion

    public void setListener(Listener listener){
        this.listener = listener;
    }

    /**
     * The host that owns navigation implements this. onSelectionRequested opens the screen for the
     * given DisplayingType, and onBackToMenu is called from handleBackPress after validation
     * passes.
     */
    public interface Listener{

        void onSelectionRequested(DisplayingType displayingType);

        void onBackToMenu();
    }
}
