/*
 * Shows one special transport bundle: number, start date and time, work name, departure address,
 * duration and an optional row of attributes. The caller sets the bundle, an optional transport
 * order and an ExpandListener, then calls initialize(), which fills each field in turn. Start time
 * and duration come from the order when hasDifferentSpecialOrder says it differs from the bundle,
 * and times are shown in the bundle's time zone. A drag handle asks the listener to expand or
 * collapse the sheet, and the parent reports the outcome back through markExpanded or
 * markCollapsed. Heights measured here let the parent size the sheet.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.ConstraintSet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportOrder;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.animation.ViewAnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Вью показа работы, перетягивается пользователем.
 *
 * <p>
 * На этой вью показывается номер, дата, название работы, адрес подачи, длительность и атрибуты.
 * </p>
 */
public class SpecialTransportBundleInfoView extends BaseView {
    private ImageView dragHandle;
    private TextView headerText;
    private TextView dateTimeText;
    private TextView workNameText;
    private TextView workAddressText;
    private TextView durationText;
    private TextView attrsText;

    private Group attrsGroup;

    /**
     * Tells onDragTouch which request to send; only markExpanded and markCollapsed change it.
     */
    private boolean expanded;

    private OrderBundle bundle;
    private TransportOrder specialTransportOrder;
    private ExpandListener listener;

    /**
     * Measured in the constructor and measured again after the attributes row is hidden, so it
     * matches the current layout.
     */
    private int initialHeight;
    /**
     * Set by updateAttrsVisibility: 0 when the attributes row is shown, otherwise the height the
     * hidden row would take.
     */
    private int attrViewHeight;

    private boolean onDragTouch(View view, MotionEvent event) {
        // Every touch event is consumed, but only the finger release acts, so a press on the
        // handle sends one request.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (listener == null) {
                return true;
            }

            // The handle stays unclickable until markExpanded or markCollapsed is called, which
            // enables it again once the parent has handled the request.
            dragHandle.setClickable(false);

            if (expanded) {
                listener.onCollapseRequested();
            } else {
                // true asks the parent to animate the text while expanding, unlike the first
                // request sent after layout.
                listener.onDragReleased(true);
            }
        }

        return true;
    }

    public interface ExpandListener {
        /**
         * Обработчик, вызывается, когда надо развернуть лист состояния.
         */
        void onDragReleased(boolean shouldAnimateText);

        /**
         * Обработчик, вызывается, когда требуется свернуть лист состояния до предыдущего состояния.
         */
        void onCollapseRequested();

        /**
         * Вызывается при клике на строку атрибутов.
         */
        void onAttrsClicked();
    }

    public interface AnimationListener {
        /**
         * Вызывается по окончании анимации.
         */
        void onAnimationEnd();
    }

    public SpecialTransportBundleInfoView(Context context) {
        super(context);

        initViews();
    }

    public SpecialTransportBundleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public SpecialTransportBundleInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void bindViews(View rootView) {
        headerText = rootView.findViewById(R.id.id_header);
        dragHandle = rootView.findViewById(R.id.draggable_element_view);
        dateTimeText = rootView.findViewById(R.id.date_time_header);
        workNameText = rootView.findViewById(R.id.work_name);
        workAddressText = rootView.findViewById(R.id.work_address);
        durationText = rootView.findViewById(R.id.work_duration);
        attrsText = rootView.findViewById(R.id.work_type_attr);

        attrsGroup = rootView.findViewById(R.id.attrs_group);
    }

    private void onAttrsClick(View view) {
        if (listener == null) {
            return;
        }

        listener.onAttrsClicked();
    }

    private void initViews() {
        View root = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_special_transport_info_view, this, true);
        bindViews(root);

        setupDragHandle();
        setupLayoutListener();
        setupAttrsRow();
    }

    private void setupLayoutListener() {
        // Measured at construction time, before any bundle data is shown.
        initialHeight = ViewAnimationUtils.measureHeight(this);
        this.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself at once, so the expand request after layout
                        // is sent only on the first global layout.
                        SpecialTransportBundleInfoView.this
                                .getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (listener == null) {
                            return;
                        }

                        // Asks for expansion without text animation when the view is first laid
                        // out.
                        listener.onDragReleased(false);
                    }
                });
    }

    private void setupAttrsRow() {
        attrsText.setText(R.string.special_transport_request_attrs_hint);

        ImageView attrsIcon = findViewById(R.id.work_type_attr_icon);
        attrsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_arrow));

        View clickable = findViewById(R.id.work_type_attrs_clickable);
        clickable.setOnClickListener(this::onAttrsClick);
    }

    private void updateAttrsVisibility() {
        if (bundle == null) {
            return;
        }

        List<Requirement> requirements = bundle.getRequirements();
        // A null or empty requirement list counts as having no attributes.
        boolean containsRequirements = requirements != null && !requirements.isEmpty();

        attrsGroup.setVisibility(containsRequirements ? VISIBLE : GONE);

        if (containsRequirements) {
            // With the row visible no extra height is reported for it.
            attrViewHeight = 0;

            showAttrs();
        } else {
            int attrHeight = ViewAnimationUtils.measureHeight(attrsText);
            int anchorHeight = (int) getResources().getDimension(R.dimen.icon_size);
            // The hidden row's height is the larger of the measured text and the icon size, so a
            // 40 px text and a 48 px icon give 48.
            attrViewHeight = Math.max(attrHeight, anchorHeight);
            hideAttrs();
            // Measured after hideAttrs so the stored height leaves out the attributes row.
            initialHeight = ViewAnimationUtils.measureHeight(this);
        }
    }

    private void hideAttrs() {
        attrsGroup.setVisibility(GONE);

        ConstraintSet c = new ConstraintSet();
        ConstraintLayout layout = findViewById(R.id.root_view);
        c.clone(layout);

        // привязываем низ длительности (4 - низ) к низу корневого контейнера с отступом.
        c.connect(R.id.work_duration, 4, R.id.root_view,
                4, (int) getResources().getDimension(R.dimen.medium_margin));
        c.applyTo(layout);
    }

    private void showAttrs() {
        attrsGroup.setVisibility(VISIBLE);

        ViewGroup.MarginLayoutParams attrsParams =
                (ViewGroup.MarginLayoutParams) attrsText.getLayoutParams();
        // The attributes text gets the bottom margin instead, since its row is now the lowest one.
        attrsParams.bottomMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        attrsText.setLayoutParams(attrsParams);
        attrsText.requestLayout();

        ConstraintSet c = new ConstraintSet();
        ConstraintLayout layout = findViewById(R.id.root_view);
        c.clone(layout);

        // The bottom anchor set by hideAttrs is cleared so the duration row no longer pins itself
        // to the bottom and the attributes row can sit below it.
        c.clear(R.id.work_duration, 4);

        c.applyTo(layout);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDragHandle() {
        // Starts with the collapse icon, which matches expanded being false.
        dragHandle.setImageDrawable(DrawableUtils.getTintedDrawable
                (R.drawable.collapse_icon, android.R.color.darker_gray));
        dragHandle.setOnTouchListener((view, event) -> onDragTouch(view, event));
    }

    /**
     * Обновление заголовка {@link SpecialTransportBundleInfoView}.
     */
    private void updateHeader() {
        // The bundle id is put into the header string; without a bundle the header text is left
        // unchanged.
        String format = getResources().getString(R.string.special_transport_state_view_header_id);

        if (bundle != null) {
            headerText.setText(String.format(format, String.valueOf(bundle.getBundleId())));
        }
    }

    /**
     * Устанавливает дату и время работы на заголовке.
     * <p>
     * Устанавливается время в часовом поясе bundle.
     */
    private void updateDate() {
        // An expired bundle with no orders gets an empty, invisible date, which still keeps its
        // space in the layout.
        if (isExpiredWithoutOrders()) {
            dateTimeText.setText(null);
            dateTimeText.setVisibility(INVISIBLE);
        } else {
            String startTime;
            if (hasDifferentSpecialOrder()) {
                startTime = specialTransportOrder != null
                        ? specialTransportOrder.getSourceTime() : "";
            } else {
                startTime = bundle != null ? bundle.getStartTime() : "";
            }

            // Start time comes from the order only when hasDifferentSpecialOrder says it differs
            // from the bundle; otherwise the bundle's start time is used.
            Calendar startCalendar = DateUtils.parseIsoToCalendar(startTime);

            TimeZoneProvider timeZoneProvider = TimeZoneProvider.getInstance();

            // The parsed time is moved into the bundle's time zone, or TimeZoneInfo.DEFAULT
            // without a bundle, before formatting.
            Calendar localizedTime
                    = timeZoneProvider.toCalendar(startCalendar.getTime(),
                    bundle != null ? bundle.getTimeZone() : TimeZoneInfo.DEFAULT);

            Locale locale = LocaleProvider.getInstance().getLocale();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);

            String format = getResources().getString(R.string.special_transport_state_view_header);

            // Date as dd.MM.yyyy and time as HH:mm, both in the app locale, are put into the
            // header template.
            String formatted = String.format
                    (format, dateFormat.format(localizedTime.getTime()),
                        timeFormat.format(localizedTime.getTime()));

            dateTimeText.setText(formatted);
            dateTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Отличаются ли время и длительность заказа спецтранспорта от указанных в bundle.
     *
     * @return {@code true} - у заказа своё время, иначе - {@code false}.
     */
    private boolean hasDifferentSpecialOrder() {
        if (specialTransportOrder == null) {
            return false;
        }

        if (bundle == null) {
            return false;
        }

        if (bundle.getStartTime() == null || bundle.getStartTime().isEmpty()) {
            return false;
        }

        String orderStartTime = specialTransportOrder.getSourceTime();

        if (orderStartTime == null || orderStartTime.isEmpty()) {
            return false;
        }

        // Both the start time (compared ignoring case) and the duration must differ; the bundle's
        // duration is in hours, so a bundle of 2 hours and an order of 120 minutes count as the
        // same even when their start times differ.
        return !bundle.getStartTime().equalsIgnoreCase(orderStartTime)
                && bundle.getDuration() * 60 != specialTransportOrder.getDurationMinutes();
    }

    /**
     * Заполняет название работы.
     */
    private void updateWorkName() {
        if (bundle == null) {
            return;
        }

        SpecialTransportRepository provider = SpecialTransportRepository.getInstance();
        List<BundleType> options = provider.getCachedOptions();

        if (options == null || options.isEmpty()) {
            return;
        }

        BundleType type = null;
        // Linear search of the cached types by id; without a match or a cache, the text keeps its
        // previous value.
        for (BundleType currentType : options) {
            if (currentType.getId() == bundle.getBundleTypeId()) {
                type = currentType;
                break;
            }
        }

        if (type != null) {
            workNameText.setText(type.getName());
        }
    }

    /**
     * Заполняет адреса подачи.
     */
    private void updateAddress() {
        if (bundle == null) {
            return;
        }

        List<AddressAfterCreating> addresses = bundle.getAddresses();

        if (addresses == null || addresses.isEmpty()) {
            return;
        }

        // Первый адрес считается адресом подачи.
        AddressAfterCreating departureAddress = addresses.get(0);

        if (departureAddress != null) {
            String address = departureAddress.getDisplayAddress
                    (AddressAfterCreating.OrderPointType.DEPARTURE, ", ");
            String addressName = departureAddress.findKnownAddressName();

            // Joins the display address and the known address name with a comma, for example "Main
            // St 5, Office".
            String result = String.format("%1$s, %2$s", address, addressName);
            workAddressText.setText(result);
        }
    }

    /**
     * Заполняет длительность работы.
     */
    private void updateDuration() {
        String startTime;

        if (hasDifferentSpecialOrder()) {
            startTime = specialTransportOrder != null
                    ? specialTransportOrder.getSourceTime() : "";
        } else {
            startTime = bundle != null ? bundle.getStartTime() : "";
        }

        Calendar startCalendar = DateUtils.parseIsoToCalendar(startTime);

        TimeZoneProvider timeZoneProvider = TimeZoneProvider.getInstance();

        Calendar localizedTime =
                timeZoneProvider
                        .toCalendar(startCalendar.getTime(),
                                bundle != null ? bundle.getTimeZone() : TimeZoneInfo.DEFAULT);

        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(localizedTime.getTimeInMillis());

        // An order with its own duration gives minutes; otherwise the bundle's duration is used
        // and counts as hours.
        int duration = specialTransportOrder != null && specialTransportOrder.hasDuration()
                ? specialTransportOrder.getDurationMinutes() : bundle.getDuration();

        endTime.add(specialTransportOrder != null && specialTransportOrder.hasDuration()
                        ? Calendar.MINUTE : Calendar.HOUR, duration);

        // The duration is read back as the difference between end and start, so 150 order minutes
        // give 2 hours and 30 minutes, and a 3 hour bundle gives 3 hours and 0 minutes.
        long start = localizedTime.getTimeInMillis();
        long end = endTime.getTimeInMillis();

        long durationMillis = end - start;

        long durationSeconds = durationMillis / 1000;
        long durationMinutes = durationSeconds / 60;

        long hours = durationMinutes / 60;
        long minutes = durationMinutes % 60;

        // Negative parts are clamped to 0 before a template is picked.
        hours = Math.max(hours, 0);
        minutes = Math.max(minutes, 0);

        String durationFormatHours = getResources()
                .getString(R.string.special_transport_state_duration);
        String durationFormatHoursMinutes = getResources()
                .getString(R.string.special_transport_state_duration_long);
        String durationFormatMinutes = getResources()
                .getString(R.string.special_transport_state_duration_short);

        // The template depends on which parts are non-zero; when both are 0, the previous text
        // stays.
        if (hours > 0 && minutes > 0) {
            durationText.setText(String.format(durationFormatHoursMinutes, hours, minutes));
        } else if (hours > 0 && minutes == 0) {
            String formatted = String.format(durationFormatHours, hours);
            durationText.setText(formatted);
        } else if (hours == 0 && minutes > 0) {
            String formatted = String.format(durationFormatMinutes, minutes);
            durationText.setText(formatted);
        }
    }

    /**
     * Проверяет, просрочен ли bundle и нет заказов в истории для него.
     */
    private boolean isExpiredWithoutOrders() {
        SpecialTransportRepository specialTransportProvider
                = SpecialTransportRepository.getInstance(); 
        ConcurrentHashMap<OrderBundle, List<TransportOrder>> items
                = specialTransportProvider.getBundleItems();

        if (bundle == null) {
            return false;
        }

        // The repository map is keyed by bundle, so the lookup relies on OrderBundle's equals and
        // hashCode.
        List<TransportOrder> iteratedItemsForBundle = items.get(bundle);

        // A bundle that is missing from the map is not treated as expired.
        if (iteratedItemsForBundle == null) {
            return false;
        }

        return iteratedItemsForBundle.isEmpty() && isPastDeadline();
    }

    private boolean isPastDeadline() {
        if (bundle == null) {
            return false;
        }

        Calendar currentCalendar = Calendar.getInstance();
        // The start time is moved into the bundle's time zone before the comparison.
        Calendar startTimeCalendar = DateUtils.parseIsoToCalendar(bundle.getStartTime());

        TimeZoneProvider timeZoneProvider = TimeZoneProvider.getInstance();
        startTimeCalendar = timeZoneProvider.toCalendar(startTimeCalendar.getTime(),
                bundle.getTimeZone());

        // True once the current moment is after the bundle's start.
        return currentCalendar.compareTo(startTimeCalendar) > 0;
    }

    @Override
    public void initialize() {
        if (bundle == null) {
            return;
        }

        // Each field is filled in turn; updateAttrsVisibility comes last because it measures this
        // view's height after the other texts are set.
        updateHeader();
        updateDate();
        updateWorkName();
        updateAddress();
        updateDuration();
        updateAttrsVisibility();
    }

    /**
     * Устанавливает пометку, что текущий статус развёрнут.
     */
    public void markExpanded() {
        // Switches the handle to the expand icon, sets the state and enables the handle again
        // after onDragTouch disabled it.
        dragHandle.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.expande_icon,
                android.R.color.darker_gray));
        this.expanded = true;
        dragHandle.setClickable(true);
    }

    /**
     * Устанавливает пометку, что текущий статус свёрнут.
     */
    public void markCollapsed() {
        // Mirror of markExpanded: collapse icon, collapsed state, handle enabled again.
        dragHandle.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.collapse_icon,
                android.R.color.darker_gray));
        this.expanded = false;
        dragHandle.setClickable(true);
    }

    public void setListener(ExpandListener listener) {
        this.listener = listener;
    }

    public void setCurrentBundle(OrderBundle bundle) {
        this.bundle = bundle;
    }

    public void setSpecialTransportOrder(TransportOrder specialTransportOrder) {
        this.specialTransportOrder = specialTransportOrder;
    }

    /**
     * Получить все внутренние вьюшки для их последующей обработки.
     *
     * @return все вьюшки, лежащие внутри статус бара {@link SpecialTransportBundleInfoView}.
     */
    public View[] getInnerViews() {
        // Returns the date, work name, address, duration and attribute texts for the caller to
        // process; the header and drag handle are left out.
        return new View[] {
                dateTimeText, workNameText, workAddressText, durationText, attrsText
        };
    }

    public int getViewInitialHeight() {
        return initialHeight;
    }

    public int getAttrViewHeight() {
        // Returns 0 without a bundle, 1 when the bundle has no requirements, and otherwise the
        // stored attrViewHeight, which updateAttrsVisibility sets to 0 in that case.
        if (bundle == null) {
            return 0;
        }

        List<Requirement> requirements = bundle.getRequirements();

        if (requirements == null || requirements.isEmpty()) {
            return 1;
        }

        return attrViewHeight;
    }
}
