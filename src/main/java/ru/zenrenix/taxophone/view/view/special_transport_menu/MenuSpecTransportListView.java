/*
 * Shows the vehicle slots for the current special transport order and tells a host Listener
 * whether the order can go ahead. Constructors inflate the layout and set up the header tab,
 * adapter, recycler and a non-cancelable dialog. initialize() then subscribes to the repository's
 * state subject, which opens that dialog on each emission, and loads the current order on the io
 * scheduler, binding its slots and availability status on the main thread. State is shared through
 * the SpecialTransportRepository and OrderProvider singletons: the view reads and changes the
 * current order info, the paused flag, the selected option and the order's date. Detaching clears
 * subscriptions and the list and reports availability as true.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CheckOrderResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.VehicleSlot;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.view.dialog.RequestParamDialog;
import ru.zenrenix.taxophone.view.adapters.SpecTransportAdapter;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

/**
 * Custom view that also receives the dialog's confirmation callback and the adapter's
 * select/confirm callbacks.
 */
public class MenuSpecTransportListView extends BaseView implements RequestParamDialog.Listener, SpecTransportAdapter.OnTechActionListener {

    /**
     * Callbacks to the host; onAvailabilityChanged is called from initialize, loading, focus
     * changes and detach, so the host may receive it many times in a row.
     */
    public interface Listener {
        void onAvailabilityChanged(boolean isAvailable);
        void onStateRequested(DisplayingType type);
        void onTechChosen(VehicleSlot techModel);
    }

    private Listener listener;
    /**
     * Holds every Rx subscription; it is cleared rather than disposed on detach, so it can accept
     * new subscriptions if initialize runs again.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private Button availabilityTimeButton;
    private RecyclerView techRecycler;
    private ProgressBar progressBar;
    private Group availableStatusGroup;
    private SpecTransportAdapter techAdapter;
    private RequestParamDialog paramChangedDialog;
    private View customTabView;
    private ConstraintLayout rootView;

    /**
     * Order matters: bindViews must run before initProgressDrawable, which uses progressBar, and
     * initAdapter before initRecycler, which attaches techAdapter. initTabs stores customTabView,
     * which updateTabSubtitle needs later.
     */
    private void initViews() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_list_view, this, true);
        bindViews(rootView);
        initProgressDrawable();
        initTabs();
        initAdapter();
        initRecycler();
        initDialog();
    }

    private void initProgressDrawable() {
        // Only API levels below Lollipop get the accent tint, applied with SRC_IN to the
        // indeterminate drawable; newer levels keep the drawable as styled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
            if (indeterminateDrawable != null) {
                indeterminateDrawable.setColorFilter(
                        ContextCompat.getColor(getContext(), R.color.accent),
                        PorterDuff.Mode.SRC_IN
                );
            }
        }
    }

    private void initRecycler() {
        techRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        techRecycler.setAdapter(techAdapter);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTabs() {
        TabLayout tabLayout = findViewById(R.id.header_tab);
        tabLayout.setOnTouchListener(MenuSpecTransportListView::consumeTouch);
        TabLayout.Tab tab = tabLayout.newTab();

        // Inflated without a parent because the tab takes it as its custom view; the reference is
        // kept for later subtitle updates.
        customTabView = LayoutInflater.from(getContext()).inflate(R.layout.layout_cutsom_tab, null);
        TextView tab_title = customTabView.findViewById(R.id.tab_title);
        tab_title.setText(R.string.special_transport_create_order_header_title);
        tab.setCustomView(customTabView);
        tabLayout.addTab(tab);
    }

    private void updateTabSubtitle() {
        // The subtitle is rebuilt from the order date and selected option; getDateTimeString
        // yields an empty string when either is missing.
        TextView tab_subtitle = customTabView.findViewById(R.id.tab_subtitle);
        tab_subtitle.setText(DateUtils.formatTechWorkMessage(getDateTimeString()));
    }

    // Swallows all touches so the header tab cannot be interacted with
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Because the layout was inflated with attachToRoot true, the passed view is this view, so
     * view.findViewById and findViewById search the same tree.
     */
    private void bindViews(View view) {
        rootView = findViewById(R.id.root_view);
        availabilityTimeButton = view.findViewById(R.id.tech_availability_time);
        progressBar = view.findViewById(R.id.load_progressbar);
        techRecycler = findViewById(R.id.tech_list_recycler);
        availableStatusGroup = findViewById(R.id.available_status_view_group);
        // The "not available" block starts hidden and is shown only by updateStatus.
        availableStatusGroup.setVisibility(GONE);
    }

    private void initAdapter() {
        techAdapter = new SpecTransportAdapter();
        techAdapter.setOnItemSelectedListener(this);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initialize() {
        subscribeRequest();
        showProgress();
        loadTechs();
        updateTabSubtitle();

        if (listener != null) {
            if (!hasTechs()) {
                listener.onAvailabilityChanged(true);
                return;
            }
            CheckOrderResult currentRequest = SpecialTransportRepository.getInstance().getCurrentOrderInfo();
            if (currentRequest != null) {
                List<VehicleSlot> techs = currentRequest.getSlots();
                listener.onAvailabilityChanged(currentRequest.isAvailable() && !techs.isEmpty());
            } else {
                listener.onAvailabilityChanged(false);
            }
        }
    }


    private void animateChanges() {
        // Runs only while the view is on screen; it starts a delayed transition on rootView so the
        // next layout changes (list update, status visibility) animate over the system's short
        // animation time.
        if (isShown()) {
            AutoTransition transition = new AutoTransition();
            transition.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
            transition.setInterpolator(new AccelerateDecelerateInterpolator());
            TransitionManager.beginDelayedTransition(rootView, transition);
        }
    }

    private void initDialog() {
        // Cancelation is disabled so the user must confirm; confirmation arrives in
        // onTimeConfirmed.
        paramChangedDialog = new RequestParamDialog();
        paramChangedDialog.setCancelable(false);
        paramChangedDialog.setListener(this);
    }

    private void showParamChangedDialog() {
        // Shows the dialog only when hosted by an AppCompatActivity, and only if it is neither
        // shown nor already added, so repeated state emissions don't stack copies.
        if (getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getContext();
            if (paramChangedDialog != null
                    && !paramChangedDialog.isShown()
                    && !paramChangedDialog.isAdded()
            ) {
                paramChangedDialog.show(activity.getSupportFragmentManager(), "REQUEST_PARAM_CHANGED_DIALOG_TAG");
            }
        }
    }

    /**
     * Returns true when it consumed the back press by asking the host to return to request
     * selection; returns false when there is no listener or the view is not displayed.
     */
    public boolean handleBackPress() {
        if (listener != null && isDisplayed()) {
            listener.onStateRequested(DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    /**
     * Each emission, whatever its value, opens the parameter-changed dialog on the main thread;
     * stream errors are only logged.
     */
    private void subscribeRequest() {
        Disposable disposable = SpecialTransportRepository
                .getInstance()
                .getStateSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onRequestChanged,
                        Logger.getInstance()::logException
                );
        compositeDisposable.add(disposable);
    }

    /**
     * When hasTechs is false, the current info exists, the repository is paused and the slot list
     * is empty. That branch skips the network, empties the list, resets the shared order info and
     * reports the order as available.
     */
    private void loadTechs() {
        if (hasTechs()) {
            availableStatusGroup.setVisibility(View.GONE);

            Disposable disposable = SpecialTransportRepository
                    .getInstance()
                    .loadCurrentOrder()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onRequestUpdated,
                            this::onLoadError
                    );

            compositeDisposable.add(disposable);
        } else {
            availableStatusGroup.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            updateTechList((List<VehicleSlot>) null);
            clearRequest();
            if (listener != null) {
                listener.onAvailabilityChanged(true);
            }
        }
    }

    /**
     * Returns true (load needed) when there is no current order info or the repository is not
     * paused. Otherwise it depends on the slots. For example, paused with two slots gives true,
     * and paused with none gives false.
     */
    private boolean hasTechs() {
        SpecialTransportRepository specialTransportRepository = SpecialTransportRepository.getInstance();
        CheckOrderResult currentRequest = specialTransportRepository.getCurrentOrderInfo();

        if (currentRequest == null || !specialTransportRepository.isPaused()) {
            return true;
        }

        return !currentRequest.getSlots().isEmpty();
    }

    /**
     * Changes the shared order info in place: it marks it available, gives it an empty slot list
     * and clears the nearest available time. There is no null check, so it relies on hasTechs
     * having just found the info non-null.
     */
    private void clearRequest() {
        CheckOrderResult currentRequest = SpecialTransportRepository.getInstance().getCurrentOrderInfo();
        currentRequest.setAvailable(true);
        currentRequest.setSlots(new ArrayList<>());
        currentRequest.clearNearestAvailableTime();
    }

    /**
     * Reports availability and hides the progress bar before binding the list and status.
     */
    private void onRequestUpdated(CheckOrderResult request) throws Exception {
        onRequestLoaded(request);
        bindRequest(request);
    }

    /**
     * The transition is started before the list and status change so that it captures both
     * changes.
     */
    private void bindRequest(CheckOrderResult request) {
        animateChanges();
        updateTechList(request.getSlots());
        updateStatus(request);
    }

    /**
     * Hidden when there is no request or it is available. When it is unavailable but has no
     * nearest time string, visibility is left as is, which after loadTechs is GONE.
     */
    private void updateStatus(CheckOrderResult request) {
        if (request == null || request.isAvailable()) {
            availableStatusGroup.setVisibility(GONE);

        } else {
            if (!TextUtils.isEmpty(request.getNearestAvailableTimeString())) {
                availableStatusGroup.setVisibility(View.VISIBLE);
                setAvailabilityTexts();
                bindTimeButton(request);
            }
        }
    }

    /**
     * The click listener captures this request, so a later tap uses its nearest time even if a
     * newer request has been bound since.
     */
    private void bindTimeButton(CheckOrderResult request) {
        availabilityTimeButton.setText(formatTimeText(request));

        availabilityTimeButton.setOnClickListener(view -> setOrderTime(request, view));
    }

    private void setOrderTime(CheckOrderResult request, View view) {
        // Applies the adjusted nearest time only if it lies within the pre-order picker's min and
        // max dates, inclusive. If so, it writes the time to the order, refreshes the subtitle,
        // drops repository caches and reloads; out-of-range times do nothing.
        try {
            Calendar availableTime = getAdjustedTime(request);
            Calendar minDate = MenuSelectPreOrderView.PickerDates.getMinDate();
            Calendar maxDate = MenuSelectPreOrderView.PickerDates.getMaxDate();
            if (availableTime != null
                    && availableTime.compareTo(minDate) >= 0
                    && availableTime.compareTo(maxDate) <= 0
            ) {
                OrderProvider.getInstance().getOrderDetails().setDate(availableTime.getTime());
                updateTabSubtitle();
                SpecialTransportRepository.getInstance().clearCaches();
                loadTechs();
            }
        } catch (IllegalArgumentException exception) {
            Logger.getInstance().logException(exception);
        }
    }
    private void setAvailabilityTexts() {
        TextView availableStatus = findViewById(R.id.tech_availability_msg);
        availableStatus.setText(R.string.special_transport_create_order_tech_availability_msg);
        TextView availableComment = findViewById(R.id.tech_availability_comment);
        availableComment.setText(R.string.special_transport_create_order_tech_availability_comment);
    }

    /**
     * Replaces the adapter's items and redraws the whole list; a null list is passed through to
     * the adapter unchanged.
     */
    private void updateTechList(List<VehicleSlot> techs) {
        techAdapter.setItems(techs);
        techAdapter.notifyDataSetChanged();
    }

    private void refreshSubtitle() {
        updateTabSubtitle();
    }

    /**
     * Returns an empty string when the order has no date or no option is selected. Otherwise it
     * converts the date into the order's time zone and formats it with the option's duration and
     * the flag set to true.
     */
    private String getDateTimeString() {
        Date date = OrderProvider.getInstance().getOrderDetails().getDate();
        if(date == null) {
            return "";
        }

        BundleType currentOption = SpecialTransportRepository.getInstance().getSelectedOption();
        if (currentOption == null) {
            return "";
        }

        TimeZoneInfo zoneInfo = OrderProvider.getInstance().getOrderDetails().getTimeZone();
        int crewType = currentOption.getDuration();

        return DateUtils.getTechWorkMessage(
                TimeZoneProvider.getInstance().toCalendar(date, zoneInfo).getTime(),
                crewType,
                true);
    }

    /**
     * Uses the nearest available time shifted into the order's zone, with the flag set to false.
     * It returns an empty string for a null result, a missing option or an
     * IllegalArgumentException.
     */
    private String formatTimeText(CheckOrderResult result) {

        if (result == null) {
            return "";
        }

        try {
            Calendar availableTime = getAdjustedTime(result);
            BundleType currentOption = SpecialTransportRepository.getInstance().getSelectedOption();

            if (currentOption == null) {
                return "";
            }

            int crewType = currentOption.getDuration();

            return DateUtils.getTechWorkMessage(availableTime.getTime(), crewType, false);
        } catch (IllegalArgumentException exception) {
            Logger.getInstance().logException(exception);
            return "";
        }
    }

    /**
     * Passing null hides the progress bar without notifying the listener, so the host keeps its
     * last availability value.
     */
    private void onLoadError(Throwable error) throws Exception {
        logError(error);
        onRequestLoaded(null);
        logError(error);
    }

    /**
     * The listener hears only the request's own isAvailable flag here, unlike initialize and focus
     * changes, which also require a non-empty slot list.
     */
    private void onRequestLoaded(CheckOrderResult request) {
        if (listener != null && request != null) {
            listener.onAvailabilityChanged(request.isAvailable());
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The emitted result is not used; any change just prompts the dialog.
     */
    private void onRequestChanged(CheckOrderResult result) throws Exception {
        showParamChangedDialog();
    }

    private void logError(Throwable error) {
        Logger.getInstance().logException(error);
    }

    // Shifts the available time into the order's time zone
    private Calendar getAdjustedTime(CheckOrderResult result) throws IllegalArgumentException {
        // The calendar returned by the result is shifted in place.
        Calendar availableTime = result.getNearestAvailableCalendar();
        TimeZoneInfo techTimeZone = result.getNearestAvailableTimeZone();
        TimeZoneInfo orderTimeZone = OrderProvider.getInstance().getOrderDetails().getTimeZone();

        // Shifts only when the zones differ by equals. For example, an order offset of 180 minutes
        // and a tech offset of 120 give a difference of 60, so 60 minutes are added. A null order
        // zone would throw here.
        if (!orderTimeZone.equals(techTimeZone)) {
            int timeDiff = orderTimeZone.getOffsetMinutes() - techTimeZone.getOffsetMinutes();
            availableTime.add(Calendar.MINUTE, timeDiff);
        }

        return availableTime;
    }

    @Override
    protected void onDetachedFromWindow() {
        compositeDisposable.clear();
        updateTechList(new ArrayList<>());
        com.bumptech.glide.Glide.get(getContext()).clearMemory();

        if (listener != null) {
            listener.onAvailabilityChanged(true);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            CheckOrderResult currentRequest = SpecialTransportRepository.getInstance().getCurrentOrderInfo();
            if (currentRequest != null && listener != null) {
                List<VehicleSlot> techs = currentRequest.getSlots();
                listener.onAvailabilityChanged(currentRequest.isAvailable() && !techs.isEmpty());
            }
        }
    }

    @Override
    public void onTimeConfirmed() {
        applyRequestToOrder();
        refreshSubtitle();
    }

    /**
     * Public entry for the host to force a reload with the progress bar shown.
     */
    public void reloadTechs() {
        showProgress();
        loadTechs();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onTechSelected(VehicleSlot techModel) {
        SpecialTransportRepository specialTransportRepository = SpecialTransportRepository.getInstance();
        specialTransportRepository.setPaused(true);
        CheckOrderResult currentRequest = specialTransportRepository.getCurrentOrderInfo();
        if (currentRequest == null) {
            return;
        }

        // Removal and reload happen only when slots exist and a slot was passed; otherwise nothing
        // else changes.
        if (!currentRequest.getSlots().isEmpty()) {
            if (techModel != null) {
                specialTransportRepository.removeCrew(techModel);
                showProgress();
                loadTechs();
            }
        }
    }

    @Override
    public void onTechConfirmed(VehicleSlot techModel) {
        if (listener != null) {
            listener.onTechChosen(techModel);
            listener.onStateRequested(DisplayingType.SELECTING_WORK_TIME);
        }
    }

    private void applyRequestToOrder() {
        // A null start time leaves the order date as is. A parse that returns null does too. A
        // duration of 0 is treated as absent.
        SpecialTransportRepository specialTransportRepository = SpecialTransportRepository.getInstance();
        OrderProvider orderProvider = OrderProvider.getInstance();
        CheckOrderResult currentRequest = specialTransportRepository.getCurrentOrderInfo();

        if (currentRequest == null) {
            return;
        }

        Calendar date = null;
        Integer duration = null;

        if (currentRequest.getStartTime() != null) {
            date = DateUtils.parseIsoToCalendar(currentRequest.getStartTime());
        }

        if (currentRequest.getDuration() != 0) {
            duration = currentRequest.getDuration();
        }

        if (date != null) {
            orderProvider.getOrderDetails().setDate(date.getTime());
        }

        if (duration != null && specialTransportRepository.getSelectedOption() != null) {
            // With no selected option, the order's duration is not applied.
            specialTransportRepository.getSelectedOption().setDuration(duration);
        }
    }

    /**
     * Each constructor builds the view tree immediately; loading starts only when initialize is
     * called.
     */
    public MenuSpecTransportListView(Context context) {
        super(context);
        initViews();
    }

    public MenuSpecTransportListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuSpecTransportListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
