/*
 * Drives the main-menu strip under the map: a payment tab, a requirements tab, a comment field, a
 * row of extra buttons and a footer action button, all inflated from one layout into this view.
 * Updates from the crew-type, requirements, profile, cleaner-state and client-info streams arrive
 * on the main thread and mostly end in refresh, which does nothing unless the view is displayed. A
 * displayed refresh may first subscribe to preliminary cost info and then settles the app mode. In
 * order, it then lays out the tabs, comment field, footer text and click handler, and tab colors
 * from that mode and the current displaying type. The fields currentAppMode and displayingType are
 * the state every step reads; the host sets the displaying type through setDisplayingType and
 * receives user intents through MenuTabsAndButtonListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.base.models.BaseModel;
import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.models.BankCard;
import ru.zenrenix.taxophone.provider.settings.PreferenceStore;
import ru.zenrenix.taxophone.provider.profile.models.ProfileInfo;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CheckOrderResult;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.animation.ViewAnimationUtils;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.types.AppMode;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;

/**
 * BaseView supplies isDisplayed and the refresh hook. Nearly every decision below reads provider
 * singletons directly at call time rather than the values carried by stream emissions, so a
 * refresh always reflects the providers' latest state.
 */
public class MenuTabsAndButtonView extends BaseView {

    /**
     * The footer's caption is rewritten by updateFooterButton and its click handler by
     * updateFooterClickListener; both run on each displayed refresh, so any text or handler set
     * from outside lasts only until the next refresh.
     */
    private FooterButtonView footerButton;

    /**
     * Holds the add-tech and add-address buttons and the guideline that updateGuideline moves. Its
     * visibility, alpha and height are changed here and by the host, which gets it through
     * getAdditionalGroup.
     */
    private ConstraintLayout additionalButtonsLayout;
    private Button addAddressButton;
    private Button addTechButton;

    /**
     * Its click listener is replaced on each updateTabs call by setPaymentOptionsTabEnabled, and
     * set to null while the tab is disabled, so clicks are ignored until payment data is ready.
     */
    private View paymentOptionsTab;
    private TextView paymentTypeText;
    private TextView paymentTypeSubtitle;
    private ImageView paymentOptionsIcon;
    private ImageView paymentOptionsIconBackground;

    /**
     * Every text change is copied into OrderProvider by the watcher in initCommentField, so
     * OrderProvider, not this field, is the source the order is built from.
     */
    private EditText commentEditText;

    private View requirementsTab;
    private TextView requirementsCountText;
    private ImageView requirementsIcon;
    private ImageView requirementsIconBackground;
    private TextView requirementsLabel;

    /**
     * ConstraintLayout groups let one setVisibility call show or hide all views referenced by the
     * group together with the tab.
     */
    private Group paymentOptionsGroup;
    private Group requirementsGroup;

    private TextView preOrderTimeText;
    private TextView flightNumberText;

    private View tabsLargeSeparator;
    private View tabsVerticalSeparator;
    private View footerButtonSeparator;

    /**
     * Captured once: measureButtonsHeight stores the first non-zero height of
     * additionalButtonsLayout and never updates it afterwards, even if the buttons inside change.
     */
    private int buttonsViewHeight;

    /**
     * Which panel or step is active. It is set by the host through setDisplayingType and by the
     * click handlers here. Several switches below use displayingType.ordinal() with integer cases,
     * so reordering or inserting enum constants in DisplayingType silently changes which branch
     * each value takes.
     */
    private DisplayingType displayingType = DisplayingType.NOTHING_SELECTED;
    /**
     * Recomputed at the start of each displayed refresh by updateSpecialTransportMode, before any
     * layout step reads it; the steps that follow assume it is already current.
     */
    private AppMode currentAppMode = AppMode.APP_IN_UNSPECIFIED_MODE;

    /**
     * Null until setListener is called, which can only happen after the constructor, so calls that
     * go through it during init have no effect.
     */
    private MenuTabsAndButtonListener listener;
    /**
     * Collects the stream subscriptions from subscribeToStreams plus one more preliminary-info
     * subscription for each displayed refresh that passes the checks in updateSubscriptions.
     * clearDisposables disposes all of them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set from outside through setUseAnimation. In the fast and special transport branches of
     * updateButtonsVisibility it makes the view ask the listener to show or hide the extra buttons
     * instead of setting their visibility itself; some of those branches clear it and one leaves
     * it set.
     */
    private boolean useAnimation;

    /**
     * All three constructors call init after the superclass constructor, so the view is fully
     * wired whether it is built in code or inflated from XML.
     */
    public MenuTabsAndButtonView(Context context) {
        super(context);
        init();
    }

    public MenuTabsAndButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuTabsAndButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The layout must be inflated before any findViewById lookup. Tab click listeners are
     * installed and then immediately cleared by the three disable calls, so the tabs stay inert
     * until the first updateTabs finds the data ready. Subscriptions start only after every view
     * except the separators has been looked up.
     */
    private void init() {
        // With attachToRoot true, the layout's views become children of this view, so the
        // findViewById calls below search this view's own subtree.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);

        additionalButtonsLayout = findViewById(R.id.additional_buttons);

        initPaymentViews();
        initRequirementsViews();
        initViews();
        initAddTechButton();
        initAddAddressButton();

        setTabListeners();
        initCommentField();

        // The tabs start disabled. setPaymentOptionsTabEnabled reads PaymentProvider's payment
        // settings right away, so those settings must be available when this view is constructed.
        setCrewTypesSelectionEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);

        subscribeToStreams();
        initSeparators();
    }

    private void initPaymentViews() {
        paymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
        paymentOptionsIcon = findViewById(R.id.select_payment_options_icon);
        paymentOptionsIconBackground = findViewById(R.id.select_payment_options_icon_background);
        // A default cash icon shown until the first updatePaymentTypeView picks the icon for the
        // real payment type.
        paymentOptionsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_cash));

        paymentTypeText = findViewById(R.id.payment_type);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
    }

    private void initRequirementsViews() {
        requirementsTab = findViewById(R.id.select_requirements_tab_view);
        requirementsIcon = findViewById(R.id.select_requirements_icon);
        requirementsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_requirements_pre_order));
        requirementsIconBackground = findViewById(R.id.select_requirements_icon_background);
        // The background is the same drawable tinted with the secondary accent color;
        // updateTabColors cross-fades the alpha of the plain icon and this tinted copy to mark the
        // active tab.
        requirementsIconBackground.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_requirements_pre_order, R.color.secondary_accent_color));

        requirementsCountText = findViewById(R.id.select_requirements_count_text_view);
        requirementsLabel = findViewById(R.id.requirements_label);

        preOrderTimeText = findViewById(R.id.pre_order_time);
        flightNumberText = findViewById(R.id.flight_number_msg);
    }

    private void initViews() {
        paymentOptionsGroup = findViewById(R.id.payment_options_view_group);
        requirementsGroup = findViewById(R.id.requirements_view_group);
        commentEditText = findViewById(R.id.menu_comment);
        footerButton = findViewById(R.id.footer_button);
    }

    private void initAddTechButton() {
        addTechButton = findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        DrawableUtils.setButtonIcons(addTechButton, R.drawable.icon_add, R.drawable.add_tech_drawable);
        addTechButton.setOnClickListener(this::onAddTechClick);
        // Hidden by default; only the special transport branch of updateButtonsVisibility makes it
        // visible.
        addTechButton.setVisibility(GONE);
    }

    private void initAddAddressButton() {
        addAddressButton = findViewById(R.id.add_address);
        // The add-address button reuses the add-tech background drawable and stays hidden until
        // showEditingAddressState makes it visible.
        addAddressButton.setText(R.string.favorite_addr_activity_add_new_addr);
        DrawableUtils.setButtonIcons(addAddressButton, R.drawable.icon_add, R.drawable.add_tech_drawable);
        addAddressButton.setOnClickListener(this::onAddAddressClick);
        addAddressButton.setVisibility(GONE);
    }

    private void initSeparators() {
        tabsLargeSeparator = findViewById(R.id.tabs_large_separator);
        tabsVerticalSeparator = findViewById(R.id.tabs_vertical_separator);
        footerButtonSeparator = findViewById(R.id.footer_button_separator);
    }

    /**
     * Each stream is observed on the Android main thread because every handler touches views. Five
     * of the handlers only call refresh, so any crew-type, requirements, profile or cleaner-state
     * change re-runs the whole layout pass while the view is displayed. Errors are logged per
     * stream.
     */
    private void subscribeToStreams() {
        disposables.add(CrewTypesProvider.getInstance().getStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewTypesChanged, MenuTabsAndButtonView::logCrewTypesError));

        disposables.add(RequirementsProvider.getInstance().getUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRequirementsChanged, MenuTabsAndButtonView::logRequirementsError));

        disposables.add(PreferenceStore.getInstance().getProfileInfoObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onProfileChanged, MenuTabsAndButtonView::logProfileError));

        disposables.add(AppCleaner.getInstance().getReadyObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBooleanChanged, MenuTabsAndButtonView::logReadyStateError));

        disposables.add(AppCleaner.getInstance().getLoadedObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSettingsBooleanChanged, MenuTabsAndButtonView::logLoadedStateError));

        // The client-info chain subscribes on the io scheduler and delivers on the main thread.
        // doOnNext first disables crew-type selection for every emitted client; the subscriber
        // then reloads crew types and refreshes. On error, onCrewTypesError logs and re-enables
        // selection; under RxJava rules the stream then ends, so no further client changes reach
        // this view.
        disposables.add(ClientTypeManager.getInstance().getClientInfoStream()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onClientInfoCleared)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientInfoChanged, this::onCrewTypesError));

    }

    /**
     * Each listener captures its target displaying type when it is built, not when it is clicked.
     * These first ones are replaced at once by the disable calls in init and later by
     * setPaymentOptionsTabEnabled and setRequirementsTabEnabled on each updateTabs.
     */
    private void setTabListeners() {
        paymentOptionsTab.setOnClickListener(getPaymentOptionsClickListener());

        requirementsTab.setOnClickListener(getRequirementsClickListener());
    }

    /**
     * Skips null views and negative margins. The cast requires the view's layout params to be
     * MarginLayoutParams; anything else throws ClassCastException. The margin persists on the
     * params, so callers must set it back explicitly, as updatePaymentTypeView does with 0.
     */
    private void setTopMargin(View view, int margin) {
        if (view == null || margin < 0) {
            return;
        }
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = margin;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initCommentField() {
        // The touch handler only changes the window's soft-input mode and returns false, so the
        // EditText still gets the touch for focus and cursor placement.
        commentEditText.setOnTouchListener(this::onCommentTouch);

        // Only onTextChanged does work: it pushes the whole current text, not the changed slice,
        // into OrderProvider. Programmatic setText also fires it, so showCommentField writing the
        // stored comment back into the field sends the same comment to OrderProvider again.
        commentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // необходимо оствить пустым
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                OrderProvider.getInstance().setComment(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // необходимо оствить пустым
            }
        });
    }

    /**
     * Nothing happens while the view is not displayed, so stream updates received then are picked
     * up by the next refresh. The order matters: updateSpecialTransportMode settles currentAppMode
     * and may reset displayingType, and each later step reads both. updateFooterClickListener also
     * rewrites the footer caption, and colors are animated last from the final displaying type.
     */
    @Override
    public void refresh() {
        if (isDisplayed()) {
            updateSubscriptions();
            updateSpecialTransportMode();
            updateTabs();
            updateCommentVisibility();
            updateFooterClickListener();
            updateTabColors();
        }
    }

    /**
     * Visibility, payment, requirements, pre-order time and flight number are laid out first. Then
     * crew-type selection and both tabs' enabled states are computed from provider snapshots. The
     * pager is enabled only when both tabs are enabled, and the guideline split inside the
     * extra-buttons layout is applied last.
     */
    private void updateTabs() {
        updateButtonsVisibility();
        updatePaymentTypeView();
        updateRequirementsTab();
        updatePreOrderTime();
        updateFlightNumber();

        // The crew-type result, requirement group and profile are read as cached snapshots from
        // their providers rather than taken from stream payloads, so this method gives the same
        // result no matter which stream triggered the refresh.
        final CrewTypesResult crewTypesResult = CrewTypesProvider.getInstance().getData();
        updateCrewTypesSelection(crewTypesResult);

        final RequirementGroup requirementGroup = RequirementsProvider.getInstance().getRequirementModel();

        final ProfileInfo profileInfo = PreferenceStore.getInstance().getProfileInfo();

        // The cleaner's ready and loaded flags are passed in that order and bound to the
        // parameters named isCleanerBusy and isPaymentManagersBusy; the tab is enabled only when
        // both are true.
        final boolean isPaymentOptionsEnabled = isPaymentOptionsEnabled(profileInfo,
                AppCleaner.getInstance().isReady(), AppCleaner.getInstance().isLoaded());

        setPaymentOptionsTabEnabled(isPaymentOptionsEnabled);

        final boolean isFullModeAvailable =
                isFullModeAvailable(requirementGroup, crewTypesResult, profileInfo);

        setRequirementsTabEnabled(isFullModeAvailable);

        // Example: profile valid and both cleaner flags true, but no requirements, pre-order,
        // extra options or comment flag, so isFullModeAvailable is false and the pager is disabled
        // even though the payment tab is enabled.
        if (listener != null) {
            listener.setPagerState(isPaymentOptionsEnabled && isFullModeAvailable);
        }
        updateGuideline();
    }

    /**
     * Decides what the tab row shows for each app mode. In every mode except special transport,
     * EDITING_ALL_ADDRESS hands off to showEditingAddressState and returns. Fast mode and special
     * transport set everything themselves and return. The full-mode middle screen, the final
     * screen and the unspecified mode break out to the shared tail at the end, which hides the
     * requirements group and count and shows the pre-order time and all three separators.
     */
    private void updateButtonsVisibility() {
        // Runs before any visibility change. A layout that has not been measured yet reports
        // height 0, so the capture is retried on later calls until a real height is seen.
        measureButtonsHeight();
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                if (displayingType == DisplayingType.EDITING_ALL_ADDRESS) {
                    showEditingAddressState();
                    return;
                } else {
                    // The middle screen hides the extra buttons and shows or hides the payment
                    // group from isPaymentOptionsAvailable. The final-screen case below keeps the
                    // payment group INVISIBLE regardless of availability.
                    additionalButtonsLayout.setVisibility(View.GONE);
                    updateGroupsVisibility();
                }
                break;
            case APP_IN_UNSPECIFIED_MODE:
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType == DisplayingType.EDITING_ALL_ADDRESS) {
                    showEditingAddressState();
                    return;
                } else {
                    additionalButtonsLayout.setVisibility(View.GONE);
                    // INVISIBLE rather than GONE keeps the payment views' space, so the row keeps
                    // its height while the tab is hidden.
                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                }
                break;
            case APP_IN_FAST_MODE:
                if (displayingType == DisplayingType.EDITING_ALL_ADDRESS) {
                    showEditingAddressState();
                    return;
                } else {
                    updateGroupsVisibility();
                }
                // With addresses selected and useAnimation set, the flag is cleared and the
                // listener is asked to show the buttons, presumably animating them; otherwise
                // showAdditionalButtons restores them directly. Without addresses, a set flag
                // makes notifyPreOrderState run but is not cleared here, so each later fast-mode
                // pass without addresses calls it again until the flag is reset elsewhere.
                if (OrderProvider.getInstance().areAddressesSelected()) {
                    if (useAnimation) {
                        useAnimation = false;
                        notifyFastModeOrderState();
                    } else {
                        showAdditionalButtons();
                    }
                } else {
                    if (useAnimation) {
                        notifyPreOrderState();
                    } else {
                        additionalButtonsLayout.setVisibility(GONE);
                    }
                }

                // tabsVerticalSeparator is written several times in this branch; only the last
                // write counts. Example: payment available but requirements unavailable makes the
                // check at the end false, so the separator ends up GONE even though it was set
                // VISIBLE just before.
                if (isRequirementsAvailable()) {
                    requirementsGroup.setVisibility(VISIBLE);
                    tabsVerticalSeparator.setVisibility(VISIBLE);
                } else {
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    tabsVerticalSeparator.setVisibility(GONE);
                }
                requirementsCountText.setVisibility(View.VISIBLE);

                addTechButton.setVisibility(GONE);

                preOrderTimeText.setVisibility(VISIBLE);

                addAddressButton.setVisibility(GONE);

                tabsLargeSeparator.setVisibility(VISIBLE);
                tabsVerticalSeparator.setVisibility(VISIBLE);
                footerButtonSeparator.setVisibility(VISIBLE);
                if (!isPaymentOptionsAvailable() || !isRequirementsAvailable()) {
                    tabsVerticalSeparator.setVisibility(GONE);
                } else {
                    tabsVerticalSeparator.setVisibility(VISIBLE);
                }
                return;
            // Special transport never shows the pre-order time or the vertical separator. The
            // inner switch tests raw ordinals, so its cases follow the declaration order of
            // DisplayingType. Ordinals not listed leave the other views as the previous pass set
            // them.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                preOrderTimeText.setVisibility(View.GONE);
                tabsVerticalSeparator.setVisibility(View.GONE);
                // cases are DisplayingType ordinals
                switch (displayingType.ordinal()) {
                    case 0:
                    case 1:
                        // These two ordinals clear the flag before notifying, so the check after
                        // the switch does not notify a second time in the same pass.
                        if (useAnimation) {
                            useAnimation = false;
                            notifyPreOrderState();
                        } else {
                            additionalButtonsLayout.setVisibility(GONE);
                        }
                        paymentOptionsGroup.setVisibility(View.GONE);
                        paymentTypeSubtitle.setVisibility(GONE);
                        requirementsGroup.setVisibility(View.GONE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(VISIBLE);
                        footerButtonSeparator.setVisibility(VISIBLE);
                        break;
                    case 6:
                        paymentOptionsGroup.setVisibility(INVISIBLE);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        requirementsGroup.setVisibility(INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(VISIBLE);
                        footerButtonSeparator.setVisibility(VISIBLE);
                        break;
                    case 7:
                        paymentOptionsGroup.setVisibility(INVISIBLE);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        requirementsGroup.setVisibility(INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        // Only this ordinal makes the add-tech button and its container visible,
                        // which is what lets onAddTechClick be reached; the footer separator is
                        // hidden while the button row shows.
                        addTechButton.setVisibility(VISIBLE);
                        additionalButtonsLayout.setVisibility(VISIBLE);
                        tabsLargeSeparator.setVisibility(VISIBLE);
                        footerButtonSeparator.setVisibility(INVISIBLE);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        paymentOptionsGroup.setVisibility(INVISIBLE);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        requirementsGroup.setVisibility(INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        additionalButtonsLayout.setVisibility(INVISIBLE);
                        tabsLargeSeparator.setVisibility(VISIBLE);
                        footerButtonSeparator.setVisibility(INVISIBLE);
                        break;
                    default:
                        break;
                }
                // Ordinals that did not clear the flag above still trigger one pre-order
                // notification here, and the flag is cleared so that happens only once.
                if (useAnimation) {
                    useAnimation = false;
                    notifyPreOrderState();
                }
                return;
            default:
                return;
        }
        // Shared tail for the middle, final and unspecified modes when not editing addresses. The
        // requirements tab is always hidden in these modes, while the separators and pre-order
        // time view are restored to visible.
        requirementsGroup.setVisibility(View.INVISIBLE);
        requirementsCountText.setVisibility(View.INVISIBLE);
        addTechButton.setVisibility(GONE);
        addAddressButton.setVisibility(GONE);
        preOrderTimeText.setVisibility(VISIBLE);
        tabsLargeSeparator.setVisibility(VISIBLE);
        tabsVerticalSeparator.setVisibility(VISIBLE);
        footerButtonSeparator.setVisibility(VISIBLE);
    }

    /**
     * Address editing replaces the tab row with just the add-address button. The payment and
     * requirements texts are cleared as well as hidden, so the next non-editing pass must
     * repopulate them through updatePaymentTypeView, updatePreOrderTime, updateFlightNumber and
     * updateRequirementsTab. The footer separator stays visible because the footer button remains
     * in use.
     */
    private void showEditingAddressState() {
        additionalButtonsLayout.setVisibility(VISIBLE);
        addTechButton.setVisibility(GONE);
        addAddressButton.setVisibility(VISIBLE);
        requirementsCountText.setVisibility(View.INVISIBLE);
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(View.INVISIBLE);

        requirementsIcon.setVisibility(View.INVISIBLE);
        requirementsIconBackground.setVisibility(View.INVISIBLE);
        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(View.INVISIBLE);
        flightNumberText.setText(null);
        flightNumberText.setVisibility(View.INVISIBLE);
        requirementsGroup.setVisibility(View.INVISIBLE);

        paymentOptionsIcon.setVisibility(View.INVISIBLE);
        paymentOptionsIconBackground.setVisibility(View.INVISIBLE);
        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(View.INVISIBLE);
        paymentTypeSubtitle.setText(null);
        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
        paymentOptionsGroup.setVisibility(View.INVISIBLE);

        tabsLargeSeparator.setVisibility(View.INVISIBLE);
        tabsVerticalSeparator.setVisibility(View.INVISIBLE);
        footerButtonSeparator.setVisibility(VISIBLE);
    }

    /**
     * Asks the host to show the extra buttons only when addresses are selected or the order is a
     * pre-order. Its only caller already checked that addresses are selected, so there the
     * listener is the only condition left.
     */
    private void notifyFastModeOrderState() {
        final OrderProvider orderProvider = OrderProvider.getInstance();
        if (listener != null && (orderProvider.areAddressesSelected() || orderProvider.isPreOrder())) {
            listener.onShowAdditionalButtons();
        }
    }

    /**
     * Asks the host to hide the extra buttons, but only for a fast-mode order and only when a
     * listener is attached; otherwise nothing changes and the buttons keep their current state.
     */
    private void notifyPreOrderState() {
        final OrderProvider orderProvider = OrderProvider.getInstance();
        if (listener != null && orderProvider.isFastModeOrder()) {
            listener.onHideAdditionalButtons();
        }
    }

    /**
     * Undoes any reduced alpha or fixed height left on the container by earlier hiding, then sets
     * the height back to WRAP_CONTENT and requests a layout so the buttons measure again at their
     * natural size.
     */
    private void showAdditionalButtons() {
        if (additionalButtonsLayout.getAlpha() < 1f) {
            additionalButtonsLayout.setAlpha(1f);
        }
        if (additionalButtonsLayout.getVisibility() != VISIBLE) {
            additionalButtonsLayout.setVisibility(VISIBLE);
        }
        ViewGroup.LayoutParams layoutParams = additionalButtonsLayout.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        additionalButtonsLayout.setLayoutParams(layoutParams);
        additionalButtonsLayout.requestLayout();
    }

    /**
     * Only the first non-zero reading is kept. Example: a first call before layout reads 0 and
     * stores nothing; a later call after layout reads, say, 120 px and stores it for good.
     */
    private void measureButtonsHeight() {
        if (buttonsViewHeight == 0) {
            buttonsViewHeight = additionalButtonsLayout.getHeight();
        }
    }

    /**
     * The payment group and its subtitle are toggled together; INVISIBLE keeps their space so the
     * neighbouring tab does not shift.
     */
    private void updateGroupsVisibility() {
        if (isPaymentOptionsAvailable()) {
            paymentOptionsGroup.setVisibility(VISIBLE);
            paymentTypeSubtitle.setVisibility(VISIBLE);
        } else {
            paymentOptionsGroup.setVisibility(INVISIBLE);
            paymentTypeSubtitle.setVisibility(INVISIBLE);
        }
    }

    /**
     * Payment selection counts only outside special transport mode; while the special transport
     * repository reports active this is false regardless of PaymentProvider.
     */
    private boolean isPaymentOptionsAvailable() {
        return PaymentProvider.getInstance().isPaymentSelectionAvailable()
                && !SpecialTransportRepository.getInstance().isActive();
    }

    /**
     * Example: no requirements for the order but pre-order time available, outside special
     * transport, gives true, so the tab is still offered for setting the time.
     */
    private boolean isRequirementsAvailable() {
        final boolean areRequirementsRequired = RequirementsProvider.getInstance().hasRequirements();
        final boolean isPreOrderMode = OrderProvider.getInstance().isPreOrderTimeAvailable();
        return (areRequirementsRequired || isPreOrderMode) && !SpecialTransportRepository.getInstance().isActive();
    }

    /**
     * Copies the container's current constraints, moves the guideline and writes them back, so
     * only the guideline percent changes. In fast mode the split is 0.5 when both tabs are
     * available, 1 for payment only and 0 for requirements only; with neither, the guideline stays
     * where it was. Other modes, apart from the final screen and special transport, use
     * PaymentProvider directly: 0 without payment selection, else 0.5.
     */
    private void updateGuideline() {
        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(additionalButtonsLayout);

        boolean isPaymentOptionsDisabled = !PaymentProvider.getInstance().isPaymentSelectionAvailable();

        switch (currentAppMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                // The final screen and the special-transport request step pass -1 as the guideline
                // percent instead of a value between 0 and 1.
                constraintSet.setGuidelinePercent(R.id.guideline, -1f);
                break;
            case APP_IN_FAST_MODE:
                if (isPaymentOptionsAvailable() && isRequirementsAvailable()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5f);
                } else if (isPaymentOptionsAvailable()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 1f);
                } else if (isRequirementsAvailable()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0f);
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                        constraintSet.setGuidelinePercent(R.id.guideline, -1f);
                        break;
                }
                break;
            default:
                if (isPaymentOptionsDisabled) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0f);
                } else {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5f);
                }
        }
        constraintSet.applyTo(additionalButtonsLayout);
    }

    /**
     * Highlights the selected tab: it animates to the transparent 0x00ffffff background with
     * accent text, while the other tab gets the disabled overlay color and secondary text. The
     * icons cross-fade: the selected tab's plain icon goes to alpha 1 and its tinted background to
     * 0, while the other tab's plain icon goes to 0 and its tinted background to 1. With neither
     * tab selected, both plain icons show and the method returns before the final fade.
     */
    private void updateTabColors() {
        final int disabledColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        final int activeColor = ContextCompat.getColor(getContext(), R.color.accent);
        final int inactiveColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        float iconsAlpha = 0f;
        float iconBackgroundAlpha = 1f;

        ImageView inactiveBackgroundIconView;
        switch (displayingType) {
            case SELECTING_PAYMENT_OPTIONS:
                ViewAnimationUtils.animateBackgroundColor(paymentOptionsTab, disabledColor, 0x00ffffff);
                ViewAnimationUtils.animateBackgroundColor(requirementsTab, 0x00ffffff, disabledColor);

                ViewAnimationUtils.animateTextColor(paymentTypeText, inactiveColor, activeColor);
                ViewAnimationUtils.animateTextColor(paymentTypeSubtitle, activeColor, inactiveColor);

                ViewAnimationUtils.animateTextColor(requirementsLabel, activeColor, inactiveColor);
                ViewAnimationUtils.animateBackgroundColor(requirementsCountText, activeColor, inactiveColor);

                ViewAnimationUtils.animateAlpha(paymentOptionsIcon, 1f);
                ViewAnimationUtils.animateAlpha(paymentOptionsIconBackground, iconsAlpha);

                ViewAnimationUtils.animateAlpha(requirementsIcon, iconsAlpha);
                // Both non-default branches assign inactiveBackgroundIconView and the default
                // branch returns, so it is definitely assigned when the fade after the switch
                // runs.
                inactiveBackgroundIconView = requirementsIconBackground;
                break;
            case SELECTING_REQUIREMENTS:
                ViewAnimationUtils.animateBackgroundColor(requirementsTab, disabledColor, 0x00ffffff);
                ViewAnimationUtils.animateBackgroundColor(paymentOptionsTab, 0x00ffffff, disabledColor);

                ViewAnimationUtils.animateTextColor(paymentTypeText, activeColor, inactiveColor);
                ViewAnimationUtils.animateTextColor(paymentTypeSubtitle, activeColor, inactiveColor);

                ViewAnimationUtils.animateTextColor(requirementsLabel, inactiveColor, activeColor);
                ViewAnimationUtils.animateBackgroundColor(requirementsCountText, inactiveColor, activeColor);

                ViewAnimationUtils.animateAlpha(requirementsIcon, 1f);
                ViewAnimationUtils.animateAlpha(requirementsIconBackground, iconsAlpha);

                ViewAnimationUtils.animateAlpha(paymentOptionsIcon, iconsAlpha);
                inactiveBackgroundIconView = paymentOptionsIconBackground;
                break;
            default:
                ViewAnimationUtils.animateBackgroundColor(requirementsTab, disabledColor, 0x00ffffff);
                ViewAnimationUtils.animateBackgroundColor(paymentOptionsTab, disabledColor, 0x00ffffff);

                ViewAnimationUtils.animateTextColor(paymentTypeText, activeColor, inactiveColor);
                ViewAnimationUtils.animateTextColor(paymentTypeSubtitle, activeColor, inactiveColor);

                ViewAnimationUtils.animateTextColor(requirementsLabel, activeColor, inactiveColor);
                ViewAnimationUtils.animateBackgroundColor(requirementsCountText, inactiveColor, activeColor);

                ViewAnimationUtils.animateAlpha(paymentOptionsIcon, 1f);
                ViewAnimationUtils.animateAlpha(paymentOptionsIconBackground, iconsAlpha);

                ViewAnimationUtils.animateAlpha(requirementsIcon, 1f);
                ViewAnimationUtils.animateAlpha(requirementsIconBackground, iconsAlpha);
                return;
        }
        ViewAnimationUtils.animateAlpha(inactiveBackgroundIconView, iconBackgroundAlpha);
    }

    /**
     * Only the final screen can show the comment field, and only outside address editing. Special
     * transport hides it for the listed steps and leaves it untouched for the rest. The other
     * three modes always hide it. An unlisted mode changes nothing.
     */
    private void updateCommentVisibility() {
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType != DisplayingType.EDITING_ALL_ADDRESS) {
                    showCommentField();
                } else {
                    commentEditText.setVisibility(View.GONE);
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case NOTHING_SELECTED:
                    case SELECTING_WORK_TYPE:
                    case SELECTING_WORK_ATTRS:
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                    case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    case ADDING_SPECIAL_TRANSPORT:
                        commentEditText.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                break;
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
            case APP_IN_FAST_MODE:
            case APP_IN_UNSPECIFIED_MODE:
                commentEditText.setVisibility(View.GONE);
                break;
            default:
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the field's space when comments are disabled. Writing the
     * stored comment back fires the TextWatcher, which stores the same text again, and the
     * selection moves the cursor to the end of that text.
     */
    private void showCommentField() {
        final int visibility = OrderProvider.getInstance().isCommentEnabled() ? VISIBLE : INVISIBLE;
        commentEditText.setVisibility(visibility);
        commentEditText.setHint(R.string.finish_order_comment_hint);
        commentEditText.setText(OrderProvider.getInstance().getComment());
        commentEditText.setSelection(OrderProvider.getInstance().getComment().length());
    }

    /**
     * The payment type string selects icon, scale type and label; a null string would make the
     * switch throw NullPointerException. An unrecognised type leaves the previous icon and label
     * in place. The subtitle is updated first, from the same type and the current client info.
     */
    private void updatePaymentTypeView() {
        final String paymentType = PaymentProvider.getInstance().getPaymentSettings().getPaymentType();
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        updatePaymentSubtitle(paymentType, clientInfo);
        switch (paymentType) {
            case "cash":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_cash, R.color.secondary_accent_color));
                paymentOptionsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_cash));
                paymentTypeText.setText(R.string.select_payment_options_cash);
                // Cash adds a micro_margin top margin to the label; every other branch sets it
                // back to 0 because the margin persists on the view between refreshes.
                setTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                break;
            case "cashless":
            case "cashless_n_cash":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER);
                paymentOptionsIconBackground.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_beznal, R.color.secondary_accent_color));
                paymentOptionsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_beznal));
                // Cashless types show the client's name, or the individual-client string when no
                // client info is available.
                if (clientInfo != null) {
                    paymentTypeText.setText(clientInfo.getName());
                } else {
                    paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                }
                setTopMargin(paymentTypeText, 0);
                break;
            case "card":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                final BankCard bankCard = PaymentProvider.getInstance().getPaymentSettings().getBankCard();
                // The card icon is chosen by card brand, with a generic bank-card icon otherwise.
                // With no card, only the plain icon changes: the label and the tinted background
                // keep whatever the previous payment type left.
                if (bankCard != null) {
                    if (bankCard.isVisa()) {
                        paymentOptionsIcon.setImageResource(R.drawable.ic_visa);
                        paymentOptionsIconBackground.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_visa, R.color.secondary_accent_color));
                    } else if (bankCard.isMasterCard()) {
                        paymentOptionsIcon.setImageResource(R.drawable.ic_mastercard);
                        paymentOptionsIconBackground.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                    } else {
                        paymentOptionsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_bank_card));
                        paymentOptionsIconBackground.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                    }
                    paymentTypeText.setText(bankCard.getTitle());
                } else {
                    paymentOptionsIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                }
                setTopMargin(paymentTypeText, 0);
                break;
            case "gPay":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // This branch sets a fixed label rather than a string resource.
                paymentTypeText.setText("Google Pay");
                paymentOptionsIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);

                Drawable inactiveBackgroundIcon
                        = DrawableUtils.getRecoloredDrawable(R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, Color.parseColor("#FFFFFE"));
                paymentOptionsIconBackground.setImageDrawable(inactiveBackgroundIcon);
                setTopMargin(paymentTypeText, 0);
                break;
            default:
        }

    }

    /**
     * The subtitle text is cleared first, so any path that does not set it leaves it empty.
     * Without client info the subtitle is hidden. For individual clients, cashless types get the
     * individual label only outside the final screen and special transport and when payment
     * selection is available; card hides it, and cash leaves only the cleared text. For entity
     * clients outside the final screen and special transport, cashless gets the entity label and
     * card or cash get the client's name. Other client types get only the cleared text.
     */
    private void updatePaymentSubtitle(String paymentType, ClientInfo clientInfo) {
        paymentTypeSubtitle.setText(null);
        if (clientInfo == null) {
            paymentTypeSubtitle.setVisibility(INVISIBLE);
            return;
        }
        switch (clientInfo.getClientType()) {
            case INDIVIDUAL:
                switch (paymentType) {
                    case "cashless":
                    case "cashless_n_cash":
                        if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                                && !SpecialTransportRepository.getInstance().isActive()
                                && PaymentProvider.getInstance().isPaymentSelectionAvailable()) {
                            paymentTypeSubtitle.setVisibility(VISIBLE);
                            setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_individual));
                        }
                        break;
                    case "card":
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        break;
                }

                break;
            case ENTITY:
                if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                        && !SpecialTransportRepository.getInstance().isActive()) {
                    switch (paymentType) {
                        case "cashless":
                        case "cashless_n_cash":
                            setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_entity));
                            break;
                        case "card":
                        case "cash":
                            setCacheLessPaymentOptionSubtitle(clientInfo.getName());
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Returns without touching the subtitle when payment selection is unavailable or the
     * displaying type is address editing, adding a phone, adding a comment or adding special
     * transport; the text then stays as cleared by updatePaymentSubtitle. Otherwise it makes the
     * subtitle visible and sets the given text.
     */
    private void setCacheLessPaymentOptionSubtitle(String subtitleText) {
        if (!PaymentProvider.getInstance().isPaymentSelectionAvailable()) {
            return;
        }
        switch (displayingType) {
            case EDITING_ALL_ADDRESS:
            case ADDING_PHONE:
            case ADDING_COMMENT:
            case ADDING_SPECIAL_TRANSPORT:
                return;
        }
        paymentTypeSubtitle.setVisibility(VISIBLE);
        paymentTypeSubtitle.setText(subtitleText);
    }

    /**
     * In fast mode the badge shows how many requirements the selected crew type has from
     * getRequirementsByType with true. Example: three requirements show as "3", visible unless
     * addresses are being edited; an empty or null list hides the badge and clears it. Without a
     * selected crew type the badge is left as it was, but the label is still set. Outside fast
     * mode the group and badge are hidden.
     */
    private void updateRequirementsTab() {
        if (currentAppMode == AppMode.APP_IN_FAST_MODE) {
            final CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();

            if (crewType != null) {
                final List<Requirement> selectedWorkTypeRequirements =
                        RequirementsProvider.getInstance().getRequirementsByType(crewType, true);
                if (selectedWorkTypeRequirements != null && !selectedWorkTypeRequirements.isEmpty()) {
                    requirementsCountText.setText(String.valueOf(selectedWorkTypeRequirements.size()));
                    if (displayingType != DisplayingType.EDITING_ALL_ADDRESS) {
                        requirementsCountText.setVisibility(VISIBLE);
                    } else {
                        requirementsCountText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    requirementsCountText.setVisibility(INVISIBLE);
                    requirementsCountText.setText(null);
                }
            }

            requirementsLabel.setText(R.string.requirements_views_list_title);
        } else {
            requirementsGroup.setVisibility(INVISIBLE);
            requirementsCountText.setVisibility(INVISIBLE);
        }
    }

    /**
     * Shows the formatted order date only when pre-order time is available, special transport is
     * inactive and the order is not urgent. An urgent order hides the view but clears its text
     * only when flight numbers are enabled. Otherwise the view is cleared and hidden.
     */
    private void updatePreOrderTime() {
        final OrderProvider orderProvider = OrderProvider.getInstance();
        final SpecialTransportRepository specialTransportRepository = SpecialTransportRepository.getInstance();
        if (orderProvider.isPreOrderTimeAvailable() && !specialTransportRepository.isActive()) {
            final Order2 order = orderProvider.getOrderDetails();
            if (!order.isUrgent()) {
                final Date orderDate = order.getDate();
                // The date is formatted by TimeZoneProvider.formatServerTime, so the shown time
                // depends on that provider's time zone rules rather than the device's default
                // formatting.
                final String formattedDate = TimeZoneProvider.getInstance().formatServerTime(orderDate);
                preOrderTimeText.setText(formattedDate);
                preOrderTimeText.setVisibility(VISIBLE);
            } else {
                if (orderProvider.isFlightNumberEnabled()) {
                    preOrderTimeText.setText(null);
                }
                preOrderTimeText.setVisibility(View.INVISIBLE);
            }
        } else {
            preOrderTimeText.setText(null);
            preOrderTimeText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The flight number shows only when flight numbers are enabled, pre-order time is available,
     * special transport is inactive and the order has a non-empty number. When the gate fails the
     * order is never fetched, and TextUtils.isEmpty treats the resulting null like an empty
     * string, so the view is cleared and hidden.
     */
    private void updateFlightNumber() {
        final OrderProvider orderProvider = OrderProvider.getInstance();
        final SpecialTransportRepository specialTransportRepository = SpecialTransportRepository.getInstance();
        boolean isVisible = orderProvider.isFlightNumberEnabled() && orderProvider.isPreOrderTimeAvailable()
                && !specialTransportRepository.isActive();

        final Order2 order = isVisible ? orderProvider.getOrderDetails() : null;
        final String flightNumber = order != null ? order.getFlightNumber() : null;

        if (TextUtils.isEmpty(flightNumber)) {
            flightNumberText.setText(null);
            flightNumberText.setVisibility(View.INVISIBLE);
        } else {
            flightNumberText.setVisibility(View.VISIBLE);
            flightNumberText.setText(flightNumber);
        }
    }

    /**
     * Crew-type selection is enabled only when the result passes BaseModel.isValid and contains at
     * least one crew type; a null result or an empty or null list disables it.
     */
    private void updateCrewTypesSelection(CrewTypesResult crewTypesResult) {
        final boolean isModelReady = BaseModel.isValid(crewTypesResult);

        final boolean isCrewTypesAvailable = crewTypesResult != null &&
                crewTypesResult.getCrewTypes() != null && crewTypesResult.getCrewTypes().size() > 0;

        final boolean isCrewTypesSelectionEnabled = isModelReady && isCrewTypesAvailable;
        setCrewTypesSelectionEnabled(isCrewTypesSelectionEnabled);
    }

    /**
     * The footer caption is written first by updateFooterButton, and a click handler is then
     * chosen for the same mode and displaying type so that label and action stay in step. A null
     * handler leaves the button without an action. In special transport mode an unlisted ordinal
     * returns early and keeps whichever handler was set before.
     */
    private void updateFooterClickListener() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        SpecialTransportRepository specialTransportRepository = SpecialTransportRepository.getInstance();
        Logger.getInstance().logDebug(MenuTabsAndButtonView.class, currentAppMode.name() + " -> " + displayingType.name());
        updateFooterButton();
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                switch (displayingType) {
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                        // The payment, requirements and pre-order steps of the middle screen
                        // submit directly, like fast mode; unlisted types fall to the default,
                        // which walks through the remaining full-mode steps.
                        footerButton.setClickListener(v -> onFastModeFooterClick(orderProvider, v));
                        break;
                    case SELECTING_CREW_TYPE:
                        footerButton.setClickListener(this::onFullModeCrewTypeClick);
                        break;
                    case ADDING_COMMENT:
                        footerButton.setClickListener(this::onCommentClick);
                        break;
                    case ADDING_PHONE:
                        footerButton.setClickListener(this::onAddPhoneClick);
                        break;
                    case EDITING_ALL_ADDRESS:
                        footerButton.setClickListener(this::onEditAddressClick);
                        break;
                    case PARTNER:
                        footerButton.setClickListener(this::onPartnerClick);
                        break;
                    default:
                        footerButton.setClickListener(v -> onFullModeFooterClick(orderProvider, v));
                }
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                // Example: with a limit of 3 and 3 active orders, or multiple orders disallowed
                // and 1 active order, the footer opens the order list instead of creating an
                // order. updateFooterButton applies the same test so the caption matches.
                if ((orderProvider.getActiveOrdersCount() >= orderProvider.getMaxActiveOrdersCount())
                        || (!orderProvider.isMultipleOrdersAllowed() && orderProvider.getActiveOrdersCount() == 1)) {
                    footerButton.setClickListener(this::onMyOrdersClick);
                } else {
                    if (displayingType == DisplayingType.SELECTING_CREW_TYPE) {
                        footerButton.setClickListener(this::onRestClick);
                    } else {
                        final View.OnClickListener onClickListener;
                        // When the order location is invalid, every step except comment, phone,
                        // address editing and NOTHING_SELECTED gets a null handler, so the footer
                        // does nothing until the location becomes valid.
                        if ((displayingType == DisplayingType.SELECTING_PAYMENT_OPTIONS || displayingType == DisplayingType.SELECTING_REQUIREMENTS)
                                && !MapSettings.getInstance().isOrderLocationValid()) {
                            onClickListener = null;
                        } else if (displayingType == DisplayingType.ADDING_COMMENT) {
                            onClickListener = this::onCommentClick;
                        } else if (displayingType == DisplayingType.ADDING_PHONE) {
                            onClickListener = this::onAddPhoneClick;
                        } else if (displayingType == DisplayingType.EDITING_ALL_ADDRESS) {
                            onClickListener = this::onEditAddressClick;
                        } else if (displayingType != DisplayingType.NOTHING_SELECTED && !MapSettings.getInstance().isOrderLocationValid()) {
                            onClickListener = null;
                        } else {
                            onClickListener = getCreateOrderClickListener();
                        }
                        footerButton.setClickListener(onClickListener);
                    }
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:

                final View.OnClickListener onClickListener;
                // cases are DisplayingType ordinals
                switch (displayingType.ordinal()) {
                    case 1:
                        onClickListener = this::onRestClick;
                        break;
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        onClickListener =
                                v -> onSpecialTransportRequestClick(specialTransportRepository, v);
                        break;
                    case 6:
                        onClickListener =
                                v -> onSpecialTransportAvailableClick(specialTransportRepository, v);
                        break;
                    case 7:
                        onClickListener =
                                v -> onSpecialTransportResetClick(specialTransportRepository, v);
                        break;
                    case 8:
                        onClickListener =
                                v -> onSpecialTransportSelectionClick(specialTransportRepository, v);
                        break;
                    case 12:
                        onClickListener =
                                v -> onSpecialTransportTabClick(specialTransportRepository, v);
                        break;
                    default:
                        return;
                }
                footerButton.setClickListener(onClickListener);
                break;
        }
    }

    /**
     * Special transport mode survives only while the repository also reports it available.
     * Otherwise the flag is written back as false, so every later isActive check,
     * here and in the repository's other users, sees it cleared. The app mode is then recomputed
     * from the profile and order settings.
     */
    private void updateSpecialTransportMode() {
        final SpecialTransportRepository specialTransportRepository = SpecialTransportRepository.getInstance();
        if (specialTransportRepository.isActive() && specialTransportRepository.isSpecialTransportAvailable()) {
            specialTransportRepository.setSpecialTransportMode(true);
            switchToSpecialTransportMode();
        } else {
            specialTransportRepository.setSpecialTransportMode(false);
            updateAppMode();
        }
    }

    /**
     * Skipped entirely in special transport mode. Otherwise, once a departure address exists or
     * addresses are selected, a new preliminary-info subscription is added each time this runs.
     * Both doOnError and the error consumer pass the throwable to the logger, so one error is
     * logged twice.
     */
    private void updateSubscriptions() {
        if (SpecialTransportRepository.getInstance().isActive()) {
            return;
        }
        final OrderProvider orderProvider = OrderProvider.getInstance();
        if (orderProvider.getDepartureAddress() != null || orderProvider.areAddressesSelected()) {
            disposables.add(orderProvider.getPreliminaryInfoObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(MenuTabsAndButtonView::logPreliminaryInfoRequestError)
                    .subscribe(this::onPreliminaryInfoChanged, MenuTabsAndButtonView::logPreliminaryInfoError));
        }
    }

    /**
     * A missing profile forces the unspecified mode. In full mode with addresses selected the
     * displaying type's ordinal picks the middle or final screen, and unlisted ordinals keep the
     * current mode. Full mode without addresses always uses the final screen. A fast-mode order
     * uses fast mode. When neither applies the mode is left as the previous refresh set it.
     */
    private void updateAppMode() {
        final ProfileInfo profileInfo = PreferenceStore.getInstance().getProfileInfo();
        if (profileInfo == null) {
            setCurrentAppMode(AppMode.APP_IN_UNSPECIFIED_MODE);
            return;
        }
        if (OrderProvider.getInstance().isFullMode()) {
            if (OrderProvider.getInstance().areAddressesSelected()) {
                // cases are DisplayingType ordinals
                switch (displayingType.ordinal()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 15:
                        setCurrentAppMode(AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN);
                        break;
                    case 4:
                    case 16:
                        setCurrentAppMode(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN);
                        break;
                    default:
                        break;
                }
            } else {
                setCurrentAppMode(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN);
            }
        } else if (OrderProvider.getInstance().isFastModeOrder()) {
            setCurrentAppMode(AppMode.APP_IN_FAST_MODE);
        }
    }

    /**
     * Entering special transport keeps the displaying type only when its ordinal is one of the
     * special-transport steps listed here; any other type is reset to NOTHING_SELECTED so the
     * special-transport switches start from their first step.
     */
    private void switchToSpecialTransportMode() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);
        if (displayingType != null) {
            // cases are DisplayingType ordinals
            switch (displayingType.ordinal()) {
                case 1:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                default:
                    displayingType = DisplayingType.NOTHING_SELECTED;
            }
        }
    }

    /**
     * The two flags are the cleaner's ready and loaded states as passed by updateTabs. All three
     * conditions must hold: a profile that passes BaseModel.isValid, ready true and loaded true.
     */
    private boolean isPaymentOptionsEnabled(ProfileInfo profileInfo,
                                            boolean isCleanerBusy, boolean isPaymentManagersBusy) {
        final boolean isProfileInfoReady =
                BaseModel.isValid(profileInfo);

        return isProfileInfoReady && isCleanerBusy && isPaymentManagersBusy;
    }

    /**
     * Requires valid crew types, requirements and profile, plus at least one reason for the tab:
     * required requirements, pre-order time, extra options or the comment flag. Example: all three
     * models valid and only extra options available gives true.
     */
    private boolean isFullModeAvailable(RequirementGroup requirementGroup,
                                        CrewTypesResult crewTypesResult, ProfileInfo profileInfo) {
        final boolean isCrewTypesNotNull =
                BaseModel.isValid(crewTypesResult);
        final boolean isRequirementsNotNull =
                BaseModel.isValid(requirementGroup);
        final boolean isProfileInfoReady =
                BaseModel.isValid(profileInfo);

        final boolean isDataReady =
                isCrewTypesNotNull && isRequirementsNotNull && isProfileInfoReady;
        final boolean areRequirementsRequired = RequirementsProvider.getInstance().isRequirementsRequired();
        final boolean isPreOrderMode = OrderProvider.getInstance().isPreOrderTimeAvailable();
        final boolean constructDate = OrderProvider.getInstance().isExtraOptionsAvailable();

        final boolean isPreOrderConfirmation = OrderProvider.getInstance().isCommentEnabled();

        final boolean areRequirementsAvailable =
                areRequirementsRequired || isPreOrderMode || constructDate || isPreOrderConfirmation;

        return isDataReady && areRequirementsAvailable;
    }

    /**
     * Checks run in order and only the first match acts. An unauthorised user starts
     * authentication with the button in progress. An invalid location removes the footer handler.
     * Editing an order with changes saves them. Otherwise a partner or frame-partner crew group
     * opens the matching owner step and logs analytics; any other group continues with
     * getFullModeClickHandler.
     */
    private void onFullModeFooterClick(final OrderProvider orderProvider, final View v) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.startNewAuth(getContext());
        } else if (!MapSettings.getInstance().isOrderLocationValid()) {
            footerButton.setClickListener(null);
        } else if (orderProvider.isOrderEditing() && orderProvider.hasOrderChanges()) {
            listener.onSaveOrderChanges();
        } else if (listener != null) {
            final CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
            boolean openOwnerTab = false;
            if (crewType != null) {
                // The already-selected crew type is set again on the provider before its group
                // properties are read.
                CrewTypesProvider.getInstance().setSelectedCrewType(crewType);
                final CrewType.CrewGroupProperties groupProperties = crewType.getCrewGroupProperties();
                if (groupProperties == CrewType.CrewGroupProperties.PARTNER) {
                    listener.onDisplayingTypeChanged(DisplayingType.PARTNER);
                    AnalyticsProvider.getInstance().logPartnerSelected();
                    openOwnerTab = true;
                } else if (groupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    listener.onDisplayingTypeChanged(DisplayingType.FRAME_PARTNER);
                    AnalyticsProvider.getInstance().logFramePartnerSelected();
                    openOwnerTab = true;
                }
            }
            if (!openOwnerTab) {
                getFullModeClickHandler();
            }
        }
    }

    /**
     * Opens the first applicable step: requirements, then payment options, then pre-order time.
     * When none applies it creates the order. Example: no requirements but payment selection
     * available switches to SELECTING_PAYMENT_OPTIONS.
     */
    private void getFullModeClickHandler() {
        if (RequirementsProvider.getInstance().hasRequirements()) {
            listener.onDisplayingTypeChanged(DisplayingType.SELECTING_REQUIREMENTS);
        } else if (PaymentProvider.getInstance().isPaymentSelectionAvailable()) {
            listener.onDisplayingTypeChanged(DisplayingType.SELECTING_PAYMENT_OPTIONS);
        } else if (OrderProvider.getInstance().isPreOrderTimeAvailable()) {
            listener.onDisplayingTypeChanged(DisplayingType.SELECTING_PRE_ORDER_TIME);
        } else {
            listener.onCreateOrder();
        }
    }

    /**
     * Uses the same first checks as the full-mode handler, then creates the order in one step.
     * prepareOrder runs first only when isCrewTypeEnabledForOrder is true, that is when no crew is
     * selected or the selected crew is unavailable.
     */
    private void onFastModeFooterClick(final OrderProvider orderProvider, final View v) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            AuthActivity.startNewAuth(getContext());
            footerButton.setInProgress(true);
        } else if (!MapSettings.getInstance().isOrderLocationValid()) {
            footerButton.setClickListener(null);
        } else if (orderProvider.isOrderEditing() && orderProvider.hasOrderChanges()) {
            listener.onSaveOrderChanges();
        } else if (listener != null) {
            if (isCrewTypeEnabledForOrder()) {
                OrderProvider.getInstance().prepareOrder();
            }
            listener.onCreateOrder();
        }
    }

    /**
     * Authentication comes first. The comment submit is posted to the UI queue, so it runs after
     * this handler returns and after onShowMyOrders has been called.
     */
    private void onMyOrdersClick(View view) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.startNewAuth(getContext());
            return;
        }
        commentEditText.post(this::submitFullModeComment);
        if (listener != null) {
            listener.onShowMyOrders();
        }
    }

    /**
     * Moves to the available-transport step only while special transport is active; the local
     * displaying type is set before the listener is told, so a refresh triggered by the listener
     * already sees the new step.
     */
    private void onSpecialTransportTabClick(final SpecialTransportRepository specialTransportRepository, final View v) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.startNewAuth(getContext());
        } else if (specialTransportRepository.isActive()) {
            setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            if (listener != null) {
                listener.onShowAvailableSpecialTransport();
                listener.onDisplayingTypeChanged(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            }
        }
    }

    /**
     * Like the tab click, but also marks the repository's search as started before asking the host
     * to search; both happen only when a listener is attached.
     */
    private void onSpecialTransportSelectionClick(final SpecialTransportRepository specialTransportRepository, final View v) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.startNewAuth(getContext());
        } else if (specialTransportRepository.isActive()) {
            setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            if (listener != null) {
                specialTransportRepository.setSearchStarted(true);
                listener.onSearchSpecialTransport();
                listener.onDisplayingTypeChanged(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            }
        }
    }

    /**
     * Continues only when the host allows it and special transport is active. When the order check
     * says no request is needed and no slots are offered, the order is prepared and created at
     * once. In every other case, including no check result yet, the view moves to the
     * available-transport step. updateFooterButton uses the same condition to show the
     * create-order caption.
     */
    private void onSpecialTransportAvailableClick(
            final SpecialTransportRepository specialTransportRepository, View v) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            AuthActivity.startNewAuth(getContext());
            footerButton.setInProgress(true);
        } else if (listener != null && listener.canContinueSpecialTransportOrder()
                && specialTransportRepository.isActive()) {
            final CheckOrderResult checkOrderResult = SpecialTransportRepository.getInstance().getCurrentOrderInfo();
            if (checkOrderResult != null) {
                if (!checkOrderResult.isRequestRequired() && checkOrderResult.getSlots().isEmpty()) {
                    footerButton.setInProgress(true);
                    OrderProvider.getInstance().prepareOrder();
                    listener.onCreateOrder();
                } else {
                    setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                    if (listener != null) {
                        listener.onDisplayingTypeChanged(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                    }
                }
            } else {
                setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                if (listener != null) {
                    listener.onDisplayingTypeChanged(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                }
            }
        }
    }

    /**
     * While special transport is active the button shows progress even without a listener, but the
     * order is prepared and created only when a listener is attached.
     */
    private void onSpecialTransportResetClick(SpecialTransportRepository specialTransportRepository, View v) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.startNewAuth(getContext());
        } else if (specialTransportRepository.isActive()) {
            footerButton.setInProgress(true);
            if (listener != null) {
                OrderProvider.getInstance().prepareOrder();
                listener.onCreateOrder();
            }
        }
    }

    /**
     * After authentication, the comment is confirmed with the host whether or not special
     * transport is active; only an active mode then moves to the request step.
     */
    private void onSpecialTransportRequestClick(final SpecialTransportRepository specialTransportRepository, final View v) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            AuthActivity.startNewAuth(getContext());
            footerButton.setInProgress(true);
            return;
        }
        if (listener != null) {
            listener.onCommentConfirmed();
        }
        if (specialTransportRepository.isActive()) {
            setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            if (listener != null) {
                listener.onDisplayingTypeChanged(DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            }
        }
    }

    /**
     * The three handlers below only forward the confirmation to the host; none changes the
     * displaying type or refreshes here.
     */
    private void onAddPhoneClick(View v) {
        if (listener != null) {
            listener.onPhoneConfirmed();
        }
    }

    private void onRestClick(View v) {
        if (listener != null) {
            listener.onCrewTypeConfirmed();
        }
    }

    private void onCommentClick(View view) {
        if (listener != null) {
            listener.onCommentConfirmed();
        }
    }

    /**
     * Acts only while special transport is active and a listener exists; the refresh right after
     * the listener call redraws the row and footer for the adding step.
     */
    private void onAddTechClick(View view) {
        if (SpecialTransportRepository.getInstance().isActive() && listener != null) {
            setDisplayingType(DisplayingType.ADDING_SPECIAL_TRANSPORT);
            listener.onDisplayingTypeChanged(DisplayingType.ADDING_SPECIAL_TRANSPORT);
            refresh();
        }
    }

    /**
     * The displaying type is reset to NOTHING_SELECTED before the host is asked to add an address,
     * so the refresh that follows lays out the row without the address-editing state.
     */
    private void onAddAddressClick(View view) {
        if (listener != null) {
            setDisplayingType(DisplayingType.NOTHING_SELECTED);
            listener.onAddAddressRequested();
            refresh();
            AnalyticsProvider.getInstance().logAddAddressClick();
        }
    }

    private void onEditAddressClick(View view) {
        if (listener != null) {
            listener.onAddressEditDone();
            AnalyticsProvider.getInstance().logEditAddressesClick();
        }
    }

    /**
     * Mirrors the middle-screen caption rule in updateFooterButton: when full mode does not
     * require a group choice the click advances through the next step, otherwise it confirms the
     * crew type with the host.
     */
    private void onFullModeCrewTypeClick(View view) {
        if (OrderProvider.getInstance().isFullMode()
                && !CrewTypesProvider.getInstance().isGroupSelectionRequired()) {
            getFullModeClickHandler();
        } else if (listener != null) {
            listener.onCrewTypeConfirmed();
        }
    }

    /**
     * Like onFastModeFooterClick but without the location and editing checks and without setting
     * the progress state for unauthorised users. The comment submit is posted to run after this
     * handler.
     */
    private void onCreateOrderClick(View view) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            AuthActivity.startNewAuth(getContext());
            return;
        }
        commentEditText.post(this::submitFastModeComment);
        if (listener != null) {
            if (isCrewTypeEnabledForOrder()) {
                OrderProvider.getInstance().prepareOrder();
            }
            listener.onCreateOrder();
        }
    }

    private void onPartnerClick(View view) {
        if (listener != null) {
            listener.onCrewLinkOpened();
            AnalyticsProvider.getInstance().logPartnerConfirmed();
        }
    }

    /**
     * Sets the type locally, informs the host and refreshes, all only when a listener exists, so
     * without a listener a tab click changes nothing.
     */
    private void onDisplayingTypeClick(DisplayingType displayingType, View view) {
        if (listener != null) {
            setDisplayingType(displayingType);
            listener.onDisplayingTypeChanged(displayingType);
            refresh();
        }
    }

    private boolean onCommentTouch(final View v, final MotionEvent event) {
        showSoftInput();
        return false; // не потреблять, жест должен продолжить распространение
    }

    /**
     * Switching the window to SOFT_INPUT_ADJUST_PAN makes the keyboard pan the window instead of
     * resizing it; this works only when the view's context is an AppCompatActivity.
     */
    private void showSoftInput() {
        final Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Toggle: when payment options are already shown, the listener returns to NOTHING_SELECTED;
     * otherwise it opens payment options. The choice is fixed when the listener is built, so it is
     * correct only because the listener is rebuilt on each updateTabs.
     */
    private View.OnClickListener getPaymentOptionsClickListener() {
        final DisplayingType viewDisplayingType;
        if (displayingType.equals(DisplayingType.SELECTING_PAYMENT_OPTIONS)) {
            viewDisplayingType = DisplayingType.NOTHING_SELECTED;
        } else {
            viewDisplayingType = DisplayingType.SELECTING_PAYMENT_OPTIONS;
        }
        return createTabClickListener(viewDisplayingType);
    }

    /**
     * Same toggle as the payment tab, built from the displaying type current at construction time.
     */
    private View.OnClickListener getRequirementsClickListener() {
        final DisplayingType viewDisplayingType;
        if (displayingType.equals(DisplayingType.SELECTING_REQUIREMENTS)) {
            viewDisplayingType = DisplayingType.NOTHING_SELECTED;
        } else {
            viewDisplayingType = DisplayingType.SELECTING_REQUIREMENTS;
        }
        return createTabClickListener(viewDisplayingType);
    }

    private View.OnClickListener getCreateOrderClickListener() {
        return this::onCreateOrderClick;
    }

    private View.OnClickListener createTabClickListener(DisplayingType displayingType) {
        return clickedView -> MenuTabsAndButtonView.this.onDisplayingTypeClick(displayingType, clickedView);
    }

    /**
     * Missing authorisation and an invalid order location take priority over every mode and return
     * early with an error caption; only the location case also disables the button. Otherwise each
     * mode re-enables the button, clears progress and error, and sets a caption by displaying
     * type. Ordinals not listed keep the previous caption.
     */
    void updateFooterButton() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButton.setErrorState(true);
            footerButton.setTextResource(null, R.string.fragment_menu_select_addresses_estimating_cost_auth_needed,
                    FooterButtonView.TextLayoutType.DOUBLE_LINE);
            return;
        } else if (!MapSettings.getInstance().isOrderLocationValid()) {
            footerButton.setErrorState(true);
            footerButton.setEnabled(false);
            footerButton.setTextResource(null, R.string.not_in_radius_of_taxi,
                    FooterButtonView.TextLayoutType.DOUBLE_LINE);
            return;
        }
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                final OrderProvider orderProvider = OrderProvider.getInstance();
                // The same active-order limit test as in updateFooterClickListener, so the caption
                // reads as a link to the order list exactly when the click opens it.
                if ((orderProvider.getActiveOrdersCount() >= orderProvider.getMaxActiveOrdersCount())
                        || (!orderProvider.isMultipleOrdersAllowed() && orderProvider.getActiveOrdersCount() == 1)) {
                    footerButton.setText(R.string.main_activity_to_my_orders_btn);
                } else {
                    // cases are DisplayingType ordinals
                    switch (displayingType.ordinal()) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                            FooterButtonTextHelper.setButtonTextForStateFast(footerButton, displayingType, getContext());
                            break;
                        case 16:
                            footerButton.setText(R.string.create_order_btn_text);
                            break;
                        case 1:
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                            break;
                        case 13:
                        case 14:
                        case 15:
                            footerButton.setText(R.string.fragment_referral_code_checked_button);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                // cases are DisplayingType ordinals
                switch (displayingType.ordinal()) {
                    case 16:
                        footerButton.setText(R.string.create_order_btn_text);
                        break;
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        FooterButtonTextHelper.setButtonTextForState(footerButton, displayingType, getContext());
                        break;
                    case 1:
                        // Matches onFullModeCrewTypeClick: a full-mode order that does not require
                        // a group choice gets the next caption, otherwise the select-group
                        // caption.
                        if (OrderProvider.getInstance().isFullMode()
                                && !CrewTypesProvider.getInstance().isGroupSelectionRequired()) {
                            footerButton.setText(R.string.button_next);
                        } else {
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 17:
                        footerButton.setText(R.string.btm_to_site_txt);
                        break;
                    default:
                        break;
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                // cases are DisplayingType ordinals
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;
                    case 0:
                    case 6: {
                        // The same condition as onSpecialTransportAvailableClick: no request
                        // required and no slots means the click creates the order directly, so the
                        // caption says so.
                        final CheckOrderResult checkOrderResult = SpecialTransportRepository.getInstance().getCurrentOrderInfo();
                        if (checkOrderResult != null && !checkOrderResult.isRequestRequired()
                                && checkOrderResult.getSlots().isEmpty()) {
                            footerButton.setText(R.string.special_transport_create_order);
                        } else {
                            footerButton.setText(R.string.button_next);
                        }
                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 7:
                        footerButton.setText(R.string.special_transport_create_order);
                        break;
                    case 8:
                        footerButton.setText(R.string.special_transport_create_order_add_tech);
                        break;
                    case 12:
                        footerButton.setText(R.string.special_transport_set_new_time_btn);
                        break;
                    default:
                        break;
                }
                break;
            case APP_IN_UNSPECIFIED_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setText(R.string.activity_main_find_crew);
                break;
            default:
        }
    }

    /**
     * clear disposes every subscription but keeps the container usable, so later calls to
     * updateSubscriptions can still add to it.
     */
    public void clearDisposables() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    /**
     * Both submit methods send IME_ACTION_DONE to the comment field, which triggers whatever
     * editor-action handling the field has as if the user had pressed Done.
     */
    private void submitFullModeComment() {
        commentEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void submitFastModeComment() {
        commentEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * True when no crew is selected or the selected crew is unavailable; the order handlers call
     * prepareOrder only in that case.
     */
    private boolean isCrewTypeEnabledForOrder() {
        return !CrewProvider.getInstance().isCrewSelected()
                || !CrewProvider.getInstance().isCrewAvailable();
    }

    /**
     * Static helpers that set the footer caption from provider state without holding any view
     * state; callers pass in the button and context. Each decision tree ends in one of: next,
     * create order, a preliminary or minimal cost, a prompt for missing addresses, or no change.
     */
    private static class FooterButtonTextHelper {

        /**
         * Caption logic for the full-mode middle screen, by displaying-type ordinal. Example for
         * ordinal 0: points ready, cost ready, both addresses with coordinates and no route
         * recalculation needed gives the next caption. Points not ready also gives next. A
         * departure address with missing stops falls through to setButtonTextForCreateOrder.
         */
        private static void setButtonTextForState(FooterButtonView footerButton, DisplayingType displayingType, Context context) {
            final OrderProvider orderProvider = OrderProvider.getInstance();
            final boolean arePointsReady = orderProvider.arePointsReady();
            final boolean isRouteReady = orderProvider.isRouteReady();
            final boolean isFullModeEnabled = OrderProvider.getInstance().isFullMode();
            final boolean isCostReady = CrewTypesProvider.getInstance().isCostAvailable(isFullModeEnabled);
            final boolean isViaPointReady = orderProvider.isViaPointReady();
            final boolean isPreOrder = orderProvider.isPreOrder();
            final CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
            final AddressBeforeCreating fromAddress = orderProvider.getDepartureAddress();
            final AddressBeforeCreating toAddress = orderProvider.getToAddress();

            // cases are DisplayingType ordinals
            switch (displayingType.ordinal()) {
                case 0:
                    if (!arePointsReady) {
                        footerButton.setText(R.string.button_next);
                        return;
                    }
                    if (isCostReady) {
                        // The && groups bind tighter than ||, so this holds for a crew type with
                        // hidden or unknown cost, or for a complete two-address route that needs
                        // no recalculation.
                        if (crewType != null && crewType.isCostHidden() || crewType != null && crewType.isCostUnknown()
                                || fromAddress != null && fromAddress.hasCoordinates() && toAddress != null && toAddress.hasCoordinates()
                                && !orderProvider.isRouteRecalculationNeeded()) {
                            footerButton.setText(R.string.button_next);
                            return;
                        }
                    } else if (fromAddress != null && fromAddress.hasCoordinates() && toAddress != null && toAddress.hasCoordinates()
                            && !orderProvider.isRouteRecalculationNeeded()) {
                        footerButton.setText(R.string.button_next);
                        return;
                    }
                    if (fromAddress != null && !fromAddress.isEmpty()) {
                        if (isRouteReady && !fromAddress.hasCoordinates()) {
                            footerButton.setText(R.string.button_next);
                            return;
                        }
                        if (orderProvider.hasEmptyStops()) {
                            setButtonTextForCreateOrder(footerButton, context);
                            return;
                        }
                        if (isRouteReady && orderProvider.isRouteRecalculationNeeded()
                                || !isViaPointReady && (toAddress == null || toAddress.isEmpty())) {
                            footerButton.setText(R.string.button_next);
                            return;
                        }
                        if (isViaPointReady && (toAddress == null || toAddress.isEmpty())) {
                            setButtonTextForCreateOrder(footerButton, context);
                            return;
                        }
                        // When this condition is false, for example a pre-order whose destination
                        // has coordinates, the caption keeps whatever text it had before.
                        if (isRouteReady && toAddress != null && !toAddress.hasCoordinates() || !isPreOrder) {
                            footerButton.setText(R.string.button_next);
                        }
                        return;
                    }
                    setButtonTextForCreateOrder(footerButton, context);
                    return;
                case 2:
                case 3:
                case 4:
                    // For these ordinals, missing cost with a complete route shows the preliminary
                    // cost. Hidden cost always shows the plain create caption. Points not ready
                    // and no cost also give the plain create caption. Most remaining paths end in
                    // setCostText.
                    if (arePointsReady) {
                        if (!isCostReady) {
                            if (fromAddress != null && fromAddress.hasCoordinates() && toAddress != null && toAddress.hasCoordinates()
                                    && !orderProvider.isRouteRecalculationNeeded()) {
                                setPreliminaryCostText(footerButton, context);
                                return;
                            }
                            if (fromAddress != null && !fromAddress.isEmpty()) {
                                if (isRouteReady && !fromAddress.hasCoordinates()) {
                                    footerButton.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (!orderProvider.hasEmptyStops()) {
                                    if (isRouteReady && orderProvider.isRouteRecalculationNeeded()
                                            || !isViaPointReady && (toAddress == null || toAddress.isEmpty())) {
                                        footerButton.setText(R.string.create_order_btn_text);
                                        return;
                                    }
                                    if (!isViaPointReady || toAddress != null && !toAddress.isEmpty()) {
                                        if (isRouteReady && toAddress != null && !toAddress.hasCoordinates() || !isPreOrder) {
                                            footerButton.setText(R.string.create_order_btn_text);
                                        }
                                        return;
                                    }
                                }
                            }
                            setButtonTextForCreateOrder(footerButton, context);
                            return;
                        }
                        if (crewType != null && crewType.isCostHidden()) {
                            footerButton.setText(R.string.create_order_btn_text);
                            return;
                        }
                        if (fromAddress != null && fromAddress.hasCoordinates() && toAddress != null && toAddress.hasCoordinates()
                                && !orderProvider.isRouteRecalculationNeeded()) {
                            setPreliminaryCostText(footerButton, context);
                            return;
                        }
                        if (fromAddress == null || fromAddress.isEmpty()) {
                            setButtonTextForCreateOrder(footerButton, context);
                            return;
                        }
                        if (!isRouteReady || fromAddress.hasCoordinates()) {
                            if (orderProvider.hasEmptyStops()) {
                                setButtonTextForCreateOrder(footerButton, context);
                                return;
                            }
                            if ((!isRouteReady || !orderProvider.isRouteRecalculationNeeded())
                                    && (isViaPointReady || toAddress != null && !toAddress.isEmpty())) {
                                if (isViaPointReady && (toAddress == null || toAddress.isEmpty())) {
                                    setButtonTextForCreateOrder(footerButton, context);
                                    return;
                                }
                                // A pre-order whose route is complete returns without any caption
                                // change, so the previous text stays.
                                if ((!isRouteReady || toAddress == null || toAddress.hasCoordinates()) && isPreOrder) {
                                    return;
                                }
                            }
                        }
                    } else if (!isCostReady) {
                        footerButton.setText(R.string.create_order_btn_text);
                        return;
                    }
                    setCostText(footerButton, context);
                    return;
                default:
            }
        }

        /**
         * The crew type's minimum cost is clamped at 0. Example: a minimum of 150 shows the
         * from-format with formatCost(150) above the create caption; 0, a negative value or no
         * crew type shows only the create caption.
         */
        private static void setCostText(FooterButtonView footerButton, Context context) {
            final CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
            if (crewType != null) {
                final double minimalCost = Math.max(crewType.getMinCost(), 0.0);
                if (minimalCost > 0) {
                    final PaymentProvider paymentProvider = PaymentProvider.getInstance();
                    final String text = String.format(
                            context.getString(R.string.available_crew_minimal_cost_format_from),
                            paymentProvider.formatCost(minimalCost));
                    footerButton.setTextResource(text, R.string.create_order_btn_text,
                            FooterButtonView.TextLayoutType.DOUBLE_WORD);
                    return;
                }
            }
            footerButton.setText(R.string.create_order_btn_text);
        }

        /**
         * With no missing departure, incomplete stop or pending stop, the preliminary cost is
         * shown. Otherwise a two-line prompt joins the need-address prefix with a suffix chosen by
         * the first matching condition: both missing, departure missing, stops incomplete, then
         * pending stops. The error state is cleared in each prompt case.
         */
        private static void setButtonTextForCreateOrder(FooterButtonView footerButton, Context context) {
            final boolean isFromEmpty = hasMissingAddress();
            final boolean isToEmpty = isOrderStopsIncomplete();
            final boolean isViaPointEmpty = hasPendingStops();

            final String addressText = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);

            String text;
            if (!isFromEmpty && !isToEmpty && !isViaPointEmpty) {
                setPreliminaryCostText(footerButton, context);
            } else if (isFromEmpty && isToEmpty) {
                text = String.format("%1$s%2$s", addressText,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival));
                footerButton.setErrorState(false);
                footerButton.updateText(null, text, FooterButtonView.TextLayoutType.DOUBLE_LINE);
            } else if (isFromEmpty) {
                text = String.format("%1$s%2$s", addressText,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure));
                footerButton.setErrorState(false);
                footerButton.updateText(null, text, FooterButtonView.TextLayoutType.DOUBLE_LINE);
            } else if (isToEmpty) {
                text = String.format("%1$s%2$s", addressText,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival));
                footerButton.setErrorState(false);
                footerButton.updateText(null, text, FooterButtonView.TextLayoutType.DOUBLE_LINE);
            } else if (isViaPointEmpty) {
                text = String.format("%1$s%2$s", addressText,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops));
                footerButton.setErrorState(false);
                footerButton.updateText(null, text, FooterButtonView.TextLayoutType.DOUBLE_LINE);
            }
        }

        /**
         * Falls back to a minimal cost of 0 when there is no crew type or no preliminary info. It
         * does the same for a non-pre-order when points and cost are ready.
         */
        private static void setPreliminaryCostText(FooterButtonView footerButton, Context context) {
            final CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
            if (crewType == null) {
                setMinimalCostText(footerButton, context, 0);
                return;
            }
            final OrderPreliminaryInfo orderPreliminaryInfo =
                    OrderProvider.getInstance().getPreliminaryInfo();
            if (orderPreliminaryInfo == null) {
                setMinimalCostText(footerButton, context, 0);
                return;
            }

            final boolean isFullModeEnabled = OrderProvider.getInstance().isFullMode();
            if (!OrderProvider.getInstance().isPreOrder()
                    && OrderProvider.getInstance().arePointsReady()
                    && CrewTypesProvider.getInstance().isCostAvailable(isFullModeEnabled)) {
                setMinimalCostText(footerButton, context, 0);
                return;
            }
            // Negative costs are clamped to 0. The "~" prefix marks an estimate: it appears only
            // when the crew type's estimate is not final and the cost is above 0. Example: 350 not
            // final shows "~" plus formatCost(350); 0 shows the formatted zero without the prefix.
            final double cost = Math.max(
                    orderPreliminaryInfo.getCostForCrewType(crewType).getCost(), 0.0);
            final String amount = String.format("%1$s%2$s",
                    crewType.isEstimateIsFinal() || !(cost > 0) ? "" : "~",
                    PaymentProvider.getInstance().formatCost(cost));
            footerButton.setTextResource(amount, R.string.create_order_btn_text,
                    FooterButtonView.TextLayoutType.DOUBLE_WORD);
        }

        /**
         * Negative input is clamped to 0 before formatting; the amount goes on one line and the
         * create-order caption on the other.
         */
        @SuppressLint("StringFormatInvalid")
        private static void setMinimalCostText(FooterButtonView footerButton, Context context,
                                               double minimalCost) {
            final PaymentProvider paymentProvider = PaymentProvider.getInstance();
            final String amount = String.format(
                    context.getString(R.string.available_crew_minimal_cost_format_from),
                    paymentProvider.formatCost(Math.max(minimalCost, 0.0)));

            footerButton.setTextResource(amount, R.string.create_order_btn_text,
                    FooterButtonView.TextLayoutType.DOUBLE_WORD);
        }

        /**
         * Only reports a missing departure once points are ready: the departure is null, empty, or
         * has no coordinates while the route is not ready yet.
         */
        private static boolean hasMissingAddress() {
            final OrderProvider orderProvider = OrderProvider.getInstance();
            final boolean arePointsReady = orderProvider.arePointsReady();
            final boolean isRouteReady = orderProvider.isRouteReady();
            final AddressBeforeCreating fromAddress = orderProvider.getDepartureAddress();
            return (arePointsReady && fromAddress == null) || ((arePointsReady && fromAddress.isEmpty())
                    || (arePointsReady && !fromAddress.hasCoordinates() && !isRouteReady));
        }

        /**
         * Reads the destination from the order details rather than from getToAddress. It is true
         * only for a pre-order whose via point is ready but whose destination is missing or has no
         * coordinates.
         */
        private static boolean isOrderStopsIncomplete() {
            final OrderProvider orderProvider = OrderProvider.getInstance();
            final AddressBeforeCreating toAddress = orderProvider.getOrderDetails().getDestinationAddress();
            final boolean isViaPointReady = orderProvider.isViaPointReady();
            return orderProvider.isPreOrder() && isViaPointReady && (toAddress == null || !toAddress.hasCoordinates());

        }

        /**
         * True when points are ready and the order has stops, at least one of which is empty.
         */
        private static boolean hasPendingStops() {
            final OrderProvider orderProvider = OrderProvider.getInstance();
            return orderProvider.arePointsReady() && orderProvider.hasStops() && orderProvider.hasEmptyStops();
        }

        /**
         * Caption logic for fast mode and the final screen. Unlike the middle-screen version,
         * ordinal 0 with points not ready or a hidden-cost crew type gives the create caption, and
         * the complete-route cases say create order instead of next. Cases 2 to 4 follow the same
         * steps as setButtonTextForState apart from its hidden-cost check.
         */
        private static void setButtonTextForStateFast(FooterButtonView footerButton, DisplayingType displayingType, Context context) {
            final OrderProvider orderProvider = OrderProvider.getInstance();
            final boolean arePointsReady = orderProvider.arePointsReady();
            final boolean isRouteReady = orderProvider.isRouteReady();
            final boolean isFullModeEnabled = OrderProvider.getInstance().isFullMode();
            final boolean isCostReady = CrewTypesProvider.getInstance().isCostAvailable(isFullModeEnabled);
            final boolean isViaPointReady = orderProvider.isViaPointReady();
            final boolean isPreOrder = orderProvider.isPreOrder();
            final CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
            final AddressBeforeCreating fromAddress = orderProvider.getDepartureAddress();
            final AddressBeforeCreating toAddress = orderProvider.getToAddress();

            // cases are DisplayingType ordinals
            switch (displayingType.ordinal()) {
                case 0:
                    if (arePointsReady && (crewType == null || !crewType.isCostHidden())) {
                        if (isCostReady) {
                            if (fromAddress != null && fromAddress.hasCoordinates() && toAddress != null && toAddress.hasCoordinates()
                                    && !orderProvider.isRouteRecalculationNeeded()) {
                                footerButton.setText(R.string.create_order_btn_text);
                                return;
                            }
                            if (fromAddress != null && !fromAddress.isEmpty() && !orderProvider.hasEmptyStops()) {
                                if (isRouteReady && !fromAddress.hasCoordinates()) {
                                    footerButton.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (!orderProvider.hasEmptyStops()) {
                                    if (isRouteReady && orderProvider.isRouteRecalculationNeeded()
                                            || !isViaPointReady && (toAddress == null || toAddress.isEmpty())) {
                                        footerButton.setText(R.string.create_order_btn_text);
                                        return;
                                    }
                                    if (!isViaPointReady || toAddress != null && !toAddress.isEmpty()) {
                                        if (isRouteReady && toAddress != null && !toAddress.hasCoordinates() || !isPreOrder) {
                                            footerButton.setText(R.string.create_order_btn_text);
                                        }
                                        return;
                                    }
                                }
                            }
                            setButtonTextForCreateOrder(footerButton, context);
                            return;
                        }
                        if (fromAddress != null && fromAddress.hasCoordinates() && toAddress != null && toAddress.hasCoordinates()
                                && !orderProvider.isRouteRecalculationNeeded()) {
                            setPreliminaryCostText(footerButton, context);
                            return;
                        }
                        if (fromAddress != null && !fromAddress.isEmpty()) {
                            if (isRouteReady && !fromAddress.hasCoordinates()) {
                                footerButton.setText(R.string.create_order_btn_text);
                                return;
                            }
                            if (!orderProvider.hasEmptyStops()) {
                                if (isRouteReady && orderProvider.isRouteRecalculationNeeded()
                                        || !isViaPointReady && (toAddress == null || toAddress.isEmpty())) {
                                    footerButton.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (!isViaPointReady || toAddress != null && !toAddress.isEmpty()) {
                                    if (isRouteReady && toAddress != null && !toAddress.hasCoordinates() || !isPreOrder) {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                    return;
                                }
                            }
                        }
                        setButtonTextForCreateOrder(footerButton, context);
                        return;
                    }
                    footerButton.setText(R.string.create_order_btn_text);
                    return;
                case 2:
                case 3:
                case 4:
                    if (arePointsReady) {
                        if (!isCostReady) {
                            if (fromAddress != null && fromAddress.hasCoordinates() && toAddress != null && toAddress.hasCoordinates()
                                    && !orderProvider.isRouteRecalculationNeeded()) {
                                setPreliminaryCostText(footerButton, context);
                                return;
                            }
                            if (fromAddress != null && !fromAddress.isEmpty()) {
                                if (isRouteReady && !fromAddress.hasCoordinates()) {
                                    footerButton.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (!orderProvider.hasEmptyStops()) {
                                    if (isRouteReady && orderProvider.isRouteRecalculationNeeded()
                                            || !isViaPointReady && (toAddress == null || toAddress.isEmpty())) {
                                        footerButton.setText(R.string.create_order_btn_text);
                                        return;
                                    }
                                    if (!isViaPointReady || toAddress != null && !toAddress.isEmpty()) {
                                        if (isRouteReady && toAddress != null && !toAddress.hasCoordinates() || !isPreOrder) {
                                            footerButton.setText(R.string.create_order_btn_text);
                                        }
                                        return;
                                    }
                                }
                            }
                            setButtonTextForCreateOrder(footerButton, context);
                            return;
                        }
                        if (fromAddress != null && fromAddress.hasCoordinates() && toAddress != null && toAddress.hasCoordinates()
                                && !orderProvider.isRouteRecalculationNeeded()) {
                            setPreliminaryCostText(footerButton, context);
                            return;
                        }
                        if (fromAddress == null || fromAddress.isEmpty()) {
                            setButtonTextForCreateOrder(footerButton, context);
                            return;
                        }
                        if (!isRouteReady || fromAddress.hasCoordinates()) {
                            if (orderProvider.hasEmptyStops()) {
                                setButtonTextForCreateOrder(footerButton, context);
                                return;
                            }
                            if ((!isRouteReady || !orderProvider.isRouteRecalculationNeeded())
                                    && (isViaPointReady || toAddress != null && !toAddress.isEmpty())) {
                                if (isViaPointReady && (toAddress == null || toAddress.isEmpty())) {
                                    setButtonTextForCreateOrder(footerButton, context);
                                    return;
                                }
                                if ((!isRouteReady || toAddress == null || toAddress.hasCoordinates()) && isPreOrder) {
                                    return;
                                }
                            }
                        }
                    } else if (!isCostReady) {
                        footerButton.setText(R.string.create_order_btn_text);
                        return;
                    }
                    setCostText(footerButton, context);
                    return;
                default:
            }
        }
    }

    /**
     * Exposes the extra-buttons container so the host can animate it; showAdditionalButtons resets
     * alpha and height that such animations may leave behind.
     */
    public View getAdditionalGroup() {
        return additionalButtonsLayout;
    }

    /**
     * While special transport is active this reports 0 instead of the captured height; before any
     * non-zero measurement it is 0 as well.
     */
    public int getButtonsViewHeight() {
        return !SpecialTransportRepository.getInstance().isActive() ? buttonsViewHeight : 0;
    }

    public void setListener(final MenuTabsAndButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the value; callers must call refresh afterwards for the row, footer and colors
     * to reflect it.
     */
    public void setDisplayingType(DisplayingType displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * Unless an order is being created, the button's progress state is set to the opposite of
     * isLoading. When loading, the footer handler is reselected, which also rewrites the caption
     * through updateFooterButton and, in most modes, clears progress again.
     */
    public void setLoading(boolean isLoading) {
        if (!OrderProvider.getInstance().isCreatingOrder()) {
            footerButton.setInProgress(!isLoading);
        }
        if (isLoading) {
            updateFooterClickListener();
        }
    }

    private void setCurrentAppMode(AppMode currentAppMode) {
        this.currentAppMode = currentAppMode;
    }

    /**
     * The enabled or grey tint is applied only to the cash and cashless icons; card and Google Pay
     * icons keep their own colors. Every recognised payment type reaches the switch, and an
     * unknown type simply gets no tint. The click listener is rebuilt here, capturing the current
     * displaying type, or removed when disabled.
     */
    private void setPaymentOptionsTabEnabled(boolean isEnabled) {
        int iconEnabledColor = getTabColor(isEnabled);
        final String paymentType = PaymentProvider.getInstance().getPaymentSettings().getPaymentType();
        switch (paymentType) {
            case "cash":
            case "cashless":
            case "cashless_n_cash":
                DrawableUtils.setTint(paymentOptionsIcon, iconEnabledColor);
                break;
        }

        View.OnClickListener listener = isEnabled ? getPaymentOptionsClickListener() : null;
        paymentOptionsTab.setOnClickListener(listener);
    }

    /**
     * Tints the requirements icon accent or grey and installs or removes the click listener the
     * same way as the payment tab.
     */
    private void setRequirementsTabEnabled(boolean isEnabled) {
        int iconEnabledColor = getTabColor(isEnabled);
        DrawableUtils.setTint(requirementsIcon, iconEnabledColor);

        View.OnClickListener listener = isEnabled ? getRequirementsClickListener() : null;

        requirementsTab.setOnClickListener(listener);
    }

    /**
     * The accent color marks an enabled tab; the platform's darker gray marks a disabled one.
     */
    private int getTabColor(boolean isEnabled) {
        final int enabledColor = ContextCompat.getColor(getContext(), R.color.accent);
        final int disabledColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        return isEnabled ? enabledColor : disabledColor;
    }

    /**
     * Does nothing without a listener, so the call made from init has no effect because no
     * listener can be attached during construction.
     */
    private void setCrewTypesSelectionEnabled(boolean isClickable) {
        if (listener != null) {
            listener.setCrewTypesSelectionEnabled(isClickable);
        }
    }

    /**
     * Crew types are reloaded for the new client before redrawing. updateTabs runs even when the
     * view is not displayed, and refresh then runs it again when displayed.
     */
    private void onClientInfoChanged(ClientInfo clientInfo) throws Exception {
        CrewTypesProvider.getInstance().reloadCrewTypes();
        updateTabs();
        refresh();
    }

    /**
     * All the log handlers below pass the throwable to the shared logger and change no view state.
     */
    private static void logPreliminaryInfoError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private void onProfileChanged(ProfileInfo preferenceInfo) throws Exception {
        refresh();
    }

    private void onBooleanChanged(Boolean b) throws Exception {
        refresh();
    }

    private void onCrewTypesChanged(CrewTypesResult crewTypesResult) throws Exception {
        refresh();
    }

    private void onRequirementsChanged(RequirementGroup requirementGroup) throws Exception {
        refresh();
    }

    private void onSettingsBooleanChanged(Boolean isBusy) throws Exception {
        refresh();
    }

    private static void logCrewTypesError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private static void logPreliminaryInfoRequestError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private static void logRequirementsError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private static void logProfileError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private static void logReadyStateError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private static void logLoadedStateError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    /**
     * Runs for every client-info emission, not only when info is cleared, and disables crew-type
     * selection until the reload finishes and a refresh recomputes it.
     */
    private void onClientInfoCleared(ClientInfo clientInfo) throws Exception {
        setCrewTypesSelectionEnabled(false);
    }

    /**
     * Re-enables crew-type selection after logging, undoing the disable from onClientInfoCleared
     * so the selector does not stay locked after a failure.
     */
    private void onCrewTypesError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
        setCrewTypesSelectionEnabled(true);
    }

    /**
     * Null results and results arriving while the view is hidden are ignored. Otherwise only the
     * caption is redrawn, without reselecting the click handler, and the host is asked to refresh
     * its full tabs.
     */
    private void onPreliminaryInfoChanged(OrderPreliminaryInfo preliminaryInfo) throws Exception {
        if (preliminaryInfo != null && isDisplayed()) {
            updateFooterButton();
            if (listener != null) {
                listener.refreshFullTabs();
            }
        }
    }

    /**
     * A direct override of the enabled state that lasts only until updateFooterButton next runs.
     */
    public void setFooterButtonState(boolean isEnabled) {
        footerButton.setEnabled(isEnabled);
    }

    /**
     * Stored for updateButtonsVisibility. It takes effect on the next displayed refresh, not
     * immediately.
     */
    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /**
     * Clears focus from the activity's decor view when the context is an AppCompatActivity, then
     * from the comment field itself.
     */
    public void clearCommentFocus() {
        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).getWindow().getDecorView().clearFocus();
        }
        commentEditText.clearFocus();
    }

    /**
     * Callbacks the host screen implements to receive intents from this view. Most handlers set
     * the local displaying type before calling onDisplayingTypeChanged, so the host sees a view
     * already in the new step.
     */
    public interface MenuTabsAndButtonListener {

        void onCreateOrder();

        void onSaveOrderChanges();

        void onCommentConfirmed();

        void onSearchSpecialTransport();

        void onDisplayingTypeChanged(DisplayingType displayingType);

        void onCrewTypeConfirmed();

        void onPhoneConfirmed();

        /**
         * Consulted only by onSpecialTransportAvailableClick; returning false makes that click do
         * nothing after authentication.
         */
        boolean canContinueSpecialTransportOrder();

        void onAddAddressRequested();

        void onShowAdditionalButtons();

        void setCrewTypesSelectionEnabled(boolean isClickable);

        void onShowMyOrders();

        void onAddressEditDone();

        void onCrewLinkOpened();

        /**
         * Called from updateTabs with true only when both the payment tab and the requirements tab
         * are enabled.
         */
        void setPagerState(boolean isPagerEnabled);

        void refreshFullTabs();

        void onShowAvailableSpecialTransport();

        void onHideAdditionalButtons();
    }
}
