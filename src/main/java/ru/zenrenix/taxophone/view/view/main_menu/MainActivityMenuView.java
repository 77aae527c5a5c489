/*
 * Runs the bottom menu of the main screen as a state machine over AddressListener values.
 * setDisplayingType records the new state and moves the old one into previousDisplayingType;
 * refresh() then swaps child views into the menu, crew-types, tabs and top-bar containers to
 * match. Each swap is either instant through replaceView, or animated through ViewAnimationUtils
 * with an end listener that makes the real replaceView once the animation finishes. Child views
 * report user actions through the listener interfaces this class implements, and most callbacks
 * end in setDisplayingType followed by refresh(). Rx subscriptions to profile, logout, loading,
 * client-type and city streams update the pager on the main thread, and the host hears of state,
 * height and order changes through MainActivityMenuListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.ObservableSource;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.AddressManager;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.settings.PreferenceStore;
import ru.zenrenix.taxophone.provider.profile.models.ProfileInfo;
import ru.zenrenix.taxophone.provider.profile.utils.ProfileUtils;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CheckOrderResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.VehicleSlot;
import ru.zenrenix.taxophone.animation.AnimationTask;
import ru.zenrenix.taxophone.animation.ViewAnimationUtils;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.dialog.CancelOrderDialog;
import ru.zenrenix.taxophone.view.dialog.CannotCancelOrderDialog;
import ru.zenrenix.taxophone.view.view.base.BaseCrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuAddSpecTransportTypeView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportAttrsListView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportListView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportSetTime;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportWorkTypesListView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.TaxophoneWebView;
import ru.zenrenix.taxophone.view.view.types.AddressDisplayingType;
import ru.zenrenix.taxophone.view.view.types.AddressListener;
import ru.zenrenix.taxophone.view.view.types.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;
import ru.zenrenix.taxophone.view.view.types.TopBarHeightType;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3;

/**
 * One object acts as listener for every child view it creates, so each child's callbacks land in
 * this class and are turned into a new displaying state or a forwarded host notification.
 */
public class MainActivityMenuView extends BaseView implements CancelOrderDialog.CancelOrderListener, BaseCrewGroupDetailInfoPagerView.DetailInfoListener,
        CrewGroupListView.CrewGroupListener, MainMenuPagerView.MainMenuPagerListener, MenuCommentView.CommentListener, MenuFullTabsAndButtonView.FullTabsListener,
        MenuRequirementAdditionalView.RequirementAdditionalListener, MenuRequirementsAndPreOrderTimeView.RequirementsPreOrderListener, MenuSelectAddressesView.AddressesListener,
        MenuSelectCrewGroupsView.CrewGroupsListener, MenuSelectCrewListView.CrewListListener, MenuSelectPaymentOptionsView.PaymentOptionsListener,
        MenuSelectPreOrderView.OrderChangeListener, MenuSelectRequirementsListView.Listener, MenuTabsAndButtonView.MenuTabsAndButtonListener,
        MenuTrackListView.Listener, PhoneToDialView.PhoneToDialListener, SuggestedAddressesView.AddressSelectionListener, MenuSpecTransportAttrsListView.Callbacks,
        MenuSpecTransportListView.Listener, MenuSpecTransportRequestView.Listener, MenuSpecTransportSetTime.Listener,
        MenuSpecTransportWorkTypesListView.Listener, TaxophoneWebView.CloseListener {

    /**
     * Every subscription made in this class is passed to disposables, and onPause calls clear() on it.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Stays null until the first pre-draw pass creates it in onPreDrawSetupAnimator, so
     * hideSlideView and showSlideView do nothing before the view has been drawn once. Its forward
     * run ends in onSlideAnimationEnd, which acts only when the animation is not reversed.
     */
    private AnimationTask slideAnimator;

    /**
     * Gets one value, the sum of the three measured heights, once all three measurements are done;
     * being a BehaviorSubject, it replays that last sum to anyone who subscribes later through
     * getHeightMeasureSubject.
     */
    private final io.reactivex.subjects.BehaviorSubject<Integer> heightMeasureSubject = io.reactivex.subjects.BehaviorSubject.create();

    /**
     * May be null at any time, so every call on it in this class is guarded.
     */
    private MainActivityMenuListener listener;

    /**
     * The three containers inflated from the layout; child views are moved in and out of them by
     * id through replaceView and clearContainer.
     */
    private ViewGroup menuContainer;
    private ViewGroup tabsAndButtonContainer;
    private ViewGroup topBarContainer;

    /**
     * The top bar also owns the pager indicator that crewGroupDetailInfoPagerView and
     * addSpecTransportTypeView draw into.
     */
    private TopBarView topBarView;
    private SuggestedAddressesView suggestedAddressesView;
    private MenuTrackListView trackListView;
    private MenuSpecTransportSetTime specTransportSetTimeView;
    private MenuSpecTransportWorkTypesListView specTransportWorkTypesListView;
    private MenuSpecTransportAttrsListView specTransportAttrsListView;
    private MenuSpecTransportListView specTransportListView;
    private MenuSpecTransportRequestView specTransportRequestView;
    private MenuAddSpecTransportTypeView addSpecTransportTypeView;
    private MenuCommentView commentView;
    private MenuRequirementAdditionalView requirementAdditionalView;
    private MenuSelectAddressesView selectAddressesView;
    private MenuSelectCrewListView selectCrewListView;
    private MenuSelectCrewGroupsView selectCrewGroupsView;
    /**
     * The full-width tab row used in full mode; it is shown in the crew-types container instead of
     * the crew groups when two or more full-mode features exist.
     */
    private MenuFullTabsAndButtonView fullTabsAndButtonView;
    private MenuTabsAndButtonView menuTabsAndButtonView;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    private CrewGroupListView crewGroupListView;
    private PhoneToDialView phoneToDialView;
    /**
     * Holds either selectCrewGroupsView or fullTabsAndButtonView depending on the state, and is
     * empty when neither applies.
     */
    private View crewTypesViewContainer;
    /**
     * Passed to every expand and collapse animation so the shadow above the address block moves
     * with the containers.
     */
    private View addressBlockTopShadow;
    private TaxophoneWebView taxophoneWebView;
    private MainMenuPagerView mainMenuPagerView;

    /**
     * The state currently shown. It is null until the first setDisplayingType call, and
     * updateMenuViews reads displayingType.name() without a check, so refresh() expects a state to
     * have been set.
     */
    private AddressListener displayingType;
    /**
     * Saved only when leaving an address state for crew type, requirements or payment;
     * resetDisplayingType returns to it, falling back to departure when it is still null. No
     * method here clears it.
     */
    private AddressListener lastDisplayingType;
    /**
     * The state that was current before the last setDisplayingType call. Several layout decisions,
     * such as isMenuExpandedLayout, depend on where the menu came from rather than where it is
     * going.
     */
    private AddressListener previousDisplayingType;

    /**
     * -1 means "not measured yet"; notifyHeightMeasured waits until none of the three is -1.
     */
    private int addressesHeight = -1;
    private int tabsHeight = -1;
    private int crewGroupsHeight = -1;
    /**
     * One-shot request: refresh() resets it to false and registers a single global-layout listener
     * that reports the menu height.
     */
    private boolean needToMeasureView;
    /**
     * Set by onSuggestedClicked and cleared only through setSuggestedAddressClicked, so the host
     * decides when the click has been consumed.
     */
    private boolean suggestedAddressClicked;
    /**
     * True while the user is adding or editing addresses in the all-address flow. It suppresses
     * replacement animations in the suggested callbacks and, in onSlideAnimationEnd, takes
     * priority over restoreFlag. Showing the track list clears it.
     */
    private boolean allAddressEditing;
    /**
     * Set from onAddressInputFocusChanged's restore argument. onMainContainerCollapsed reads it to
     * hide the slide view instead of finishing normally, and onSlideAnimationEnd clears it after
     * that slide.
     */
    private boolean restoreFlag;
    /**
     * Set by the host before a back press restores the menu; on the slide's end it sends an
     * address state back to its suggested list.
     */
    private boolean restoreByBackPress;
    /**
     * Written by the crew views through setCrewTypesSelectionEnabled; while false,
     * onCrewTypeSelected ignores taps.
     */
    private boolean crewTypeSelectable = true;
    /**
     * Records that the crew-type detail was opened on top of the crew list, so onDetailCleared
     * goes back to crew selection instead of resetting. onSelectCrewShown clears it.
     */
    private boolean crewListShown;

    /**
     * All three constructors end in initViews, so every child view and subscription exists once
     * construction returns.
     */
    public MainActivityMenuView(Context context) {
        super(context);
        initViews();
    }

    public MainActivityMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MainActivityMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Builds the child views in code and wires this class as their listener. Order matters:
     * topBarView comes first because two later views take its pager indicator, and
     * subscribeToPreliminaryInfo is last because its handler refreshes views that must already
     * exist. Apart from the views found by id, none of the children is attached until replaceView
     * puts it into a container.
     */
    private void initViews() {
        Context context = getContext();
        // Inflating with attachToRoot true makes the layout's views children of this view, which
        // is why the containers can be looked up on this view right after.
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);

        menuContainer = (ViewGroup) findViewById(R.id.menu_view_container);
        tabsAndButtonContainer = (ViewGroup) findViewById(R.id.menu_tabs_and_button_view_container);
        topBarContainer = (ViewGroup) findViewById(R.id.top_bar_container);

        topBarView = new TopBarView(context);
        topBarView.setTopBarHeightType(TopBarHeightType.INCREASED);

        suggestedAddressesView = new SuggestedAddressesView(context);
        suggestedAddressesView.setListener(this);
        suggestedAddressesView.setEditable(true);

        selectAddressesView = new MenuSelectAddressesView(context);
        selectAddressesView.setListener(this);

        crewTypesViewContainer = findViewById(R.id.crew_types_view_container);
        selectCrewGroupsView = new MenuSelectCrewGroupsView(context);
        selectCrewGroupsView.setListener(this);
        // Loads the crew groups before the view is shown so the first measurement in measureViews
        // sees real content.
        selectCrewGroupsView.refresh();

        crewGroupDetailInfoPagerView = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailInfoPagerView.setListener(this);
        // The crew-type detail pager and the add-special-transport view share the top bar's
        // indicator; whichever is shown drives it.
        crewGroupDetailInfoPagerView.setIndicator(topBarView.getPagerIndicator());
        crewGroupDetailInfoPagerView.refresh();

        crewGroupListView = new CrewGroupListView(context);
        crewGroupListView.setListener(this);

        taxophoneWebView = new TaxophoneWebView(context);
        taxophoneWebView.setListener(this);

        initMainMenuPager();

        initFullTabsAndButtonView();

        menuTabsAndButtonView = new MenuTabsAndButtonView(context);
        menuTabsAndButtonView.setListener(this);

        selectCrewListView = new MenuSelectCrewListView(context);
        selectCrewListView.setListener(this);

        specTransportRequestView = new MenuSpecTransportRequestView(context);
        specTransportRequestView.setListener(this);

        specTransportListView = new MenuSpecTransportListView(context);
        specTransportListView.setListener(this);

        specTransportWorkTypesListView = new MenuSpecTransportWorkTypesListView(context);
        specTransportWorkTypesListView.setListener(this);

        specTransportAttrsListView = new MenuSpecTransportAttrsListView(context);
        // The attributes list is put into PARAMS mode of RequirementsAdapter3 before it ever
        // receives data.
        specTransportAttrsListView.setDisplayMode(RequirementsAdapter3.RequirementsMode.PARAMS);
        specTransportAttrsListView.setListener(this);

        addSpecTransportTypeView = new MenuAddSpecTransportTypeView(context);
        addSpecTransportTypeView.setListener(this);
        addSpecTransportTypeView.setIndicator(topBarView.getPagerIndicator());
        addSpecTransportTypeView.refresh();

        specTransportSetTimeView = new MenuSpecTransportSetTime(context);
        specTransportSetTimeView.setListener(this);

        addressBlockTopShadow = findViewById(R.id.address_block_top_shadow);

        requirementAdditionalView = new MenuRequirementAdditionalView(context);
        requirementAdditionalView.setListener(this);

        commentView = new MenuCommentView(context);
        commentView.setListener(this);

        trackListView = new MenuTrackListView(context);
        // The track list is used here only for an order that does not exist yet.
        trackListView.setDisplayType(MenuTrackListView.WorkMode.UNCREATED_ORDER);
        trackListView.setListener(this);

        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);

        // The pre-draw listener must be in place before the first draw, since that is where
        // slideAnimator is created.
        registerPreDrawListener();
        subscribeToEvents();
        // Measuring is posted to each child's queue; the total height arrives later through
        // heightMeasureSubject, not synchronously here.
        measureViews();

        subscribeToPreliminaryInfo();
    }

    /**
     * Creates a new tab row and reattaches the listener each time; onOrderDataReloaded calls it
     * again, so code must not keep a reference to an older instance.
     */
    private void initFullTabsAndButtonView() {
        fullTabsAndButtonView = new MenuFullTabsAndButtonView(getContext());
        fullTabsAndButtonView.setListener(this);
    }

    /**
     * The work mode is set before listeners and refresh so the first page set matches the order
     * mode. Scrolling starts disabled and is turned on only by onReferralDone or
     * setPagerState(true).
     */
    private void initMainMenuPager() {
        mainMenuPagerView = new MainMenuPagerView(getContext());
        updatePagerWorkMode();

        mainMenuPagerView.setListener(this);
        mainMenuPagerView.setPaymentOptionsListener(this);
        mainMenuPagerView.setRequirementsListListener(this);
        mainMenuPagerView.setRequirementsPreOrderListener(this);
        mainMenuPagerView.setPreOrderListener(this);
        mainMenuPagerView.setScrollable(false);
        mainMenuPagerView.refresh();
    }

    /**
     * Four app-wide streams are observed on the main thread because every handler touches views.
     * Profile updates pass only when ProfileUtils.isValid accepts them, logout and loading events
     * only when their value is true, and every client-type emission resets the crew groups and
     * tabs whatever its content.
     */
    private void subscribeToEvents() {
        Disposable profileSubscription = PreferenceStore.getInstance().getProfileInfoObservable()
                .filter((Predicate<ProfileInfo>) ProfileUtils::isValid)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onProfileChanged, e -> {
                    onProfileError(e);
                });
        disposables.add(profileSubscription);

        Disposable logoutSubscription = AppCleaner.getInstance().getLogoutStream()
                .filter((Predicate<Boolean>) MainActivityMenuView::unboxBooleanResult)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Boolean>) this::onLogoutChanged, (Consumer<Throwable>) MainActivityMenuView::onLogoutError);
        disposables.add(logoutSubscription);

        Disposable loadingSubscription = AppCleaner.getInstance().getLoadedObservable()
                .filter((Predicate<Boolean>) MainActivityMenuView::unboxBoolean)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Boolean>) this::onLoadingChanged, (Consumer<Throwable>) MainActivityMenuView::onLoadingError);
        disposables.add(loadingSubscription);

        Disposable clientTypeSubscription = ClientTypeManager.getInstance().getClientInfoStream()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(clientInfo -> resetCrewGroupsAndTabs(), MainActivityMenuView::onClientTypeError);
        disposables.add(clientTypeSubscription);
    }

    /**
     * Reached only for true values because of the filter in subscribeToEvents; the pager rebuilds
     * its pages for the logged-out state.
     */
    private void onLogoutChanged(Boolean result) throws Exception {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.updatePages();
        }
    }

    /**
     * Like onLogoutChanged, it runs only for true values and just rebuilds the pager pages.
     */
    private void onLoadingChanged(Boolean result) throws Exception {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.updatePages();
        }
    }

    /**
     * Each measurement is posted to its view's queue so it runs after the current construction
     * work finishes; the three run in any order and the last one to finish triggers the height
     * sum.
     */
    private void measureViews() {
        selectCrewGroupsView.post(this::measureCrewGroups);
        selectAddressesView.post(this::measureAddresses);
        menuTabsAndButtonView.post(this::measureTabsAndButton);
    }

    /**
     * measure(0, 0) passes MeasureSpec UNSPECIFIED with size 0 for both axes, so the view reports
     * the height it wants without a parent limit.
     */
    private void measureCrewGroups() {
        selectCrewGroupsView.measure(0, 0);
        crewGroupsHeight = selectCrewGroupsView.getMeasuredHeight();
        notifyHeightMeasured();
    }

    private void measureAddresses() {
        selectAddressesView.measure(0, 0);
        addressesHeight = selectAddressesView.getMeasuredHeight();
        notifyHeightMeasured();
    }

    private void measureTabsAndButton() {
        menuTabsAndButtonView.measure(0, 0);
        tabsHeight = menuTabsAndButtonView.getMeasuredHeight();
        notifyHeightMeasured();
    }

    /**
     * Emits only when all three heights are known. For example, addresses 200, tabs 120 and crew
     * groups 90 give 410. The first two calls return without emitting because one height is still
     * -1.
     */
    private void notifyHeightMeasured() {
        if (addressesHeight != -1 && tabsHeight != -1 && crewGroupsHeight != -1) {
            heightMeasureSubject.onNext(addressesHeight + tabsHeight + crewGroupsHeight);
        }
    }

    /**
     * Each city emission starts a fresh preliminary-info load on the io scheduler; flatMap keeps
     * earlier loads alive, so two quick city changes can deliver two results. The city value
     * itself is not used by loadPreliminaryInfo.
     */
    private void subscribeToPreliminaryInfo() {
        Disposable infoSubscription = CityProvider.getInstance().getCityStream()
                .flatMap(city -> loadPreliminaryInfo(city))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<OrderPreliminaryInfo>) this::onPreliminaryInfoChanged, (Consumer<Throwable>) MainActivityMenuView::onPreliminaryInfoError);
        disposables.add(infoSubscription);
    }

    /**
     * Any valid profile change only rebuilds the pager pages; the profile itself is not read here.
     */
    private void onProfileChanged(ProfileInfo ignored) throws Exception {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.updatePages();
        }
    }

    /**
     * A null result is ignored. For a real one, the pager mode is recomputed first because reset
     * and refresh build pages for the current mode. Crew groups and the detail pager are reloaded,
     * the tabs view and its container get their heights reset through ViewAnimationUtils, and in
     * full mode the crew group list drops its super group.
     */
    private void onPreliminaryInfoChanged(OrderPreliminaryInfo preliminaryInfo) throws Exception {
        if (preliminaryInfo != null) {
            updatePagerWorkMode();

            if (mainMenuPagerView != null) {
                mainMenuPagerView.reset();
                mainMenuPagerView.refresh();
            }

            if (selectCrewGroupsView != null) {
                selectCrewGroupsView.refresh();
            }

            if (crewGroupDetailInfoPagerView != null) {
                crewGroupDetailInfoPagerView.reloadView();
                crewGroupDetailInfoPagerView.refresh();
            }

            if (menuTabsAndButtonView != null) {
                ViewAnimationUtils.resetViewHeight(menuTabsAndButtonView);
            }
            if (tabsAndButtonContainer != null) {
                ViewAnimationUtils.resetViewHeight(tabsAndButtonContainer);
            }
            if (crewGroupListView != null && OrderProvider.getInstance().isFullMode()) {
                crewGroupListView.setSuperGroup(null);
            }
        }
    }

    /**
     * When the order is in neither fast nor full mode, the pager keeps whatever mode it had.
     */
    private void updatePagerWorkMode() {
        if (OrderProvider.getInstance().isFastModeOrder()) {
            mainMenuPagerView.setWorkMode(MainMenuPagerView.WorkMode.FAST);
        } else if (OrderProvider.getInstance().isFullMode()) {
            mainMenuPagerView.setWorkMode(MainMenuPagerView.WorkMode.FULL);
        }
    }

    /**
     * Counts the full-mode features. For example, requirements and payment selection available
     * without pre-order time gives 2, so the full tab row is used; requirements alone gives 1, so
     * it is not. Outside full mode the answer is always false.
     */
    private boolean isFullTabsLayout() {
        int fullModeItemCount = 0
                + (OrderProvider.getInstance().hasRequirements() ? 1 : 0)
                + (PaymentProvider.getInstance().isPaymentSelectionAvailable() ? 1 : 0)
                + (OrderProvider.getInstance().isPreOrderTimeAvailable() ? 1 : 0);
        return OrderProvider.getInstance().isFullMode() && fullModeItemCount >= 2;
    }

    /**
     * True for a fast order, or for a full-mode order that has neither requirements nor payment
     * selection, because then there is nothing to put in the full tab row.
     */
    private boolean isFastMenuLayout() {
        return OrderProvider.getInstance().isFastModeOrder() ||
                (OrderProvider.getInstance().isFullMode() &&
                        !OrderProvider.getInstance().hasRequirements() &&
                        !PaymentProvider.getInstance().isPaymentSelectionAvailable());
    }

    /**
     * Decides how far the address collapse animation expands, mostly from the state being left
     * (previousDisplayingType). Without crew types for the current mode it is always false; with
     * them, an active special-transport repository alone makes it true.
     */
    private boolean isMenuExpandedLayout() {
        boolean hasCrewTypes = CrewTypesProvider.getInstance().hasCrewTypes(OrderProvider.getInstance().isFullMode());
        if (!hasCrewTypes) {
            return false;
        }

        boolean isFastWithCrewTypesSelectMode = OrderProvider.getInstance().isFastModeOrder();
        boolean isFullWithCrewTypesSelectMode = OrderProvider.getInstance().isFullMode() && (
                previousDisplayingType == AddressListener.SELECTING_CREW_TYPE ||
                        previousDisplayingType == AddressListener.SELECTING_DEPARTURE_ADDRESS ||
                        previousDisplayingType == AddressListener.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                        previousDisplayingType == AddressListener.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                        previousDisplayingType == AddressListener.SELECTING_PAYMENT_OPTIONS
        );

        boolean isSelectRequirements = previousDisplayingType == AddressListener.SELECTING_REQUIREMENTS;
        boolean isSelectPreOrderTime = previousDisplayingType == AddressListener.SELECTING_PRE_ORDER_TIME;
        boolean isFullFreeMenu = (OrderProvider.getInstance().isFullMode() && !OrderProvider.getInstance().hasRequirements() && !PaymentProvider.getInstance().isPaymentSelectionAvailable());

        boolean isPartner = SpecialTransportRepository.getInstance().isActive();

        return isFastWithCrewTypesSelectMode ||
                isFullWithCrewTypesSelectMode ||
                isSelectRequirements ||
                isSelectPreOrderTime ||
                isFullFreeMenu ||
                previousDisplayingType == AddressListener.EDITING_ALL_ADDRESS ||
                previousDisplayingType == AddressListener.SELECTING_CREW ||
                previousDisplayingType == AddressListener.PARTNER ||
                previousDisplayingType == AddressListener.FRAME_PARTNER ||
                isPartner;
    }

    /**
     * True only for a fast order with a crew already selected, when the state being left is not a
     * suggested list, payment, requirements or all-address editing.
     */
    private boolean isFastOrderAddressMode() {
        return OrderProvider.getInstance().isFastModeOrder() &&
                previousDisplayingType != AddressListener.SELECTING_ARRIVAL_FROM_SUGGESTED &&
                previousDisplayingType != AddressListener.SELECTING_DEPARTURE_FROM_SUGGESTED &&
                previousDisplayingType != AddressListener.SELECTING_PAYMENT_OPTIONS &&
                previousDisplayingType != AddressListener.SELECTING_REQUIREMENTS &&
                previousDisplayingType != AddressListener.EDITING_ALL_ADDRESS &&
                OrderProvider.getInstance().isCrewSelected();
    }

    /**
     * The crew-type detail is expanded only in the fast menu layout, and only when the selected
     * crew type exists and is marked hidden.
     */
    private boolean shouldShowCrewTypeDetail() {
        boolean hasCrewTypes = CrewTypesProvider.getInstance().hasCrewTypes(OrderProvider.getInstance().isFullMode());
        CrewType selectedCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();

        return isFastMenuLayout() &&
                hasCrewTypes &&
                selectedCrewType != null &&
                selectedCrewType.isHidden();
    }

    /**
     * Runs at the end of each slideAnimator run but acts only on the forward direction.
     * All-address editing wins over a pending restore. A restore caused by back press turns an
     * address state into its suggested list: departure goes to departure-suggested and arrival to
     * arrival-suggested. A restore not caused by back press only clears restoreFlag. Crew groups
     * are refreshed after every forward run.
     */
    private void onSlideAnimationEnd() {
        if (allAddressEditing && !slideAnimator.isReversed()) {
            restoreFlag = false;
            restoreByBackPress = false;
            setDisplayingType(AddressListener.EDITING_ALL_ADDRESS);
            setTabsAndButtonDisplayingType(AddressListener.EDITING_ALL_ADDRESS);
            refresh();

        } else if (restoreFlag && !slideAnimator.isReversed()) {
            restoreFlag = false;

            if (restoreByBackPress) {
                restoreByBackPress = false;
                if (previousDisplayingType == AddressListener.SELECTING_DEPARTURE_ADDRESS) {
                    setDisplayingType(AddressListener.SELECTING_DEPARTURE_FROM_SUGGESTED);
                    setTabsAndButtonDisplayingType(AddressListener.SELECTING_DEPARTURE_FROM_SUGGESTED);

                } else if (previousDisplayingType == AddressListener.SELECTING_ARRIVAL_ADDRESS) {
                    setDisplayingType(AddressListener.SELECTING_ARRIVAL_FROM_SUGGESTED);
                    setTabsAndButtonDisplayingType(AddressListener.SELECTING_ARRIVAL_FROM_SUGGESTED);
                }
                refresh();
            }
        }

        if (selectCrewGroupsView != null && !slideAnimator.isReversed()) {
            selectCrewGroupsView.refresh();
        }
    }

    /**
     * Always returns true so the pending draw goes ahead. The listener stays registered for the
     * life of the view tree and returns at once after the first call has created the animator.
     */
    private boolean onPreDrawSetupAnimator() {
        if (slideAnimator != null) {
            return true;
        }

        // Moves this view's bottom margin from 0 to -1000 so that the forward run slides the menu
        // down and the reverse run slides it back.
        slideAnimator = ViewAnimationUtils.createAnimation(this, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM, 0, -1000, 150);
        slideAnimator.setInterpolator(new AccelerateInterpolator());
        slideAnimator.setEndListener(this::onSlideAnimationEnd);
        return true;
    }

    /**
     * Lays out the menu container for the current state. It first syncs the crew-groups container,
     * reports the new menu height and turns off partial crew-group selection, which only
     * onSelectCrewShown turns back on. Each case returns early when its target view is already the
     * menu child. Otherwise it swaps immediately, or animates with an end listener that does the
     * swap.
     */
    private void updateMenuViews() {
        Logger.getInstance().logDebug(MainActivityMenuView.class, displayingType.name());

        boolean isFullMode = OrderProvider.getInstance().isFullMode();
        CrewTypesProvider crewTypes = CrewTypesProvider.getInstance();
        SpecialTransportRepository specTransport = SpecialTransportRepository.getInstance();

        boolean partnerSubcrewAvailable = crewTypes.hasCrewTypes(isFullMode);
        boolean selectingAddress = displayingType == AddressListener.SELECTING_DEPARTURE_ADDRESS || displayingType == AddressListener.SELECTING_ARRIVAL_ADDRESS;
        // The crew-types container is touched only in the two address states: the crew groups are
        // added when crew types exist and removed when they do not. Every other state leaves that
        // container as it is.
        if (partnerSubcrewAvailable && selectingAddress) {
            if (!containsView(R.id.crew_types_view_container, selectCrewGroupsView)) {
                replaceView(R.id.crew_types_view_container, selectCrewGroupsView);
            }
        } else if (containsView(R.id.crew_types_view_container, selectCrewGroupsView) && selectingAddress) {
            clearContainer(R.id.crew_types_view_container);
        }

        // The height is reported before the switch, so it reflects the children's sizes before
        // this state change finishes.
        if (listener != null) {
            listener.onMenuHeightChanged(getMenuHeight());
        }

        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.setPartialSelectable(false);
        }

        // Read once here because the special-transport cases use it to choose their animation
        // flags; it may be null, and each use checks for that.
        CheckOrderResult currentOrder = specTransport.getCurrentOrderInfo();

        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                // Both suggested states share one list view; its selection type has already been
                // set by setSelectedAddressType.
                if (!containsView(R.id.menu_view_container, suggestedAddressesView)) {
                    suggestedAddressesView.setViewExpanded(true);

                    if (getAnimateReplacement()) {
                        ViewGroup container = menuContainer;
                        // container.getChildAt(0) is the view being replaced. The animation starts
                        // from it and onAddressesShown makes the swap when it ends.
                        ViewAnimationUtils.expandMainContainer(container, container.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, getAddressesViewShowEndListener(), false, false, OrderProvider.getInstance().isFastModeOrder(), false, false, false, specTransport.isActive(), false, true);
                    } else {
                        // Before an instant swap the list is made fully opaque and the tabs
                        // container is hidden, so the suggested list gets the space the tabs used.
                        if (suggestedAddressesView.getAlpha() != 1.0F) {
                            suggestedAddressesView.setAlpha(1.0F);
                        }
                        ViewAnimationUtils.prepareContainers(menuContainer, topBarView, tabsAndButtonContainer, false);
                        if (tabsAndButtonContainer.getVisibility() != View.GONE) {
                            tabsAndButtonContainer.setVisibility(View.GONE);
                        }
                        replaceView(R.id.menu_view_container, suggestedAddressesView);
                    }
                }
                break;

            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS:
                // Returning to the address block hides the keyboard and makes the tabs container
                // visible again before either path swaps the views.
                if (!containsView(R.id.menu_view_container, selectAddressesView)) {
                    suggestedAddressesView.setViewExpanded(false);
                    hideKeyboard(this);

                    if (tabsAndButtonContainer.getVisibility() != View.VISIBLE) {
                        tabsAndButtonContainer.setVisibility(View.VISIBLE);
                    }

                    if (getAnimateReplacement()) {
                        // The crew groups' height is adjusted before the collapse so the animation
                        // measures the right target. onMainContainerCollapsed swaps in the address
                        // view when the animation ends, and collapseSuggestedAddresses is passed
                        // as a second callback.
                        selectCrewGroupsView.adjustHeight();
                        ViewGroup container = menuContainer;
                        ViewAnimationUtils.collapseMainContainer(container, selectAddressesView, container.getChildAt(0), selectCrewGroupsView, addressBlockTopShadow, tabsAndButtonContainer, crewTypesViewContainer, getMainContainerCollapseEndListener(), () -> collapseSuggestedAddresses(), isFastOrderAddressMode(), isMenuExpandedLayout());
                    } else {
                        replaceView(R.id.menu_view_container, selectAddressesView);
                        hideKeyboard(this);
                    }
                }
                break;

            case SELECTING_REQUIREMENTS:
                // Requirements, payment and pre-order time are pages of one pager view. If the
                // pager is already shown, only the page changes and nothing is animated.
                if (!containsView(R.id.menu_view_container, mainMenuPagerView)) {
                    if (getAnimateReplacement()) {
                        // The full tab row is given the crew groups' height before expanding, so
                        // the row that takes their place keeps the same height.
                        updateCrewGroupsHeight();
                        // The full tab row is passed only when isFullTabsLayout holds. Two of the
                        // flags depend on whether the state being left was comment or phone entry,
                        // split by full and fast mode.
                        ViewAnimationUtils.expandMainContainer(menuContainer, menuContainer.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, isFullTabsLayout() ? fullTabsAndButtonView : null, crewTypesViewContainer, getRequirementViewShowEndListener(), true, false, isFastMenuLayout() || fullTabsAndButtonView.isEmpty(), OrderProvider.getInstance().isFullMode() && (previousDisplayingType == AddressListener.ADDING_COMMENT || previousDisplayingType == AddressListener.ADDING_PHONE), OrderProvider.getInstance().isFastModeOrder() && (previousDisplayingType == AddressListener.ADDING_COMMENT || previousDisplayingType == AddressListener.ADDING_PHONE), false, specTransport.isActive(), false, true);
                    } else {
                        replaceView(R.id.menu_view_container, mainMenuPagerView);
                    }
                } else if (mainMenuPagerView != null) {
                    mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().requirementsPage);
                }

                break;

            case SELECTING_CREW_TYPE:
                // getCrewGroupDetailView picks the crew group list in full mode when the crew list
                // is not empty, and the detail pager otherwise. The same test decides whether the
                // top bar's pager indicator is hidden or shown.
                if (!containsView(R.id.menu_view_container, getCrewGroupDetailView())) {
                    if (getAnimateReplacement()) {
                        ViewGroup container = menuContainer;
                        // The flag passed on is true only for a fast order that already has a crew
                        // selected.
                        boolean isFullTabs = OrderProvider.getInstance().isFastModeOrder() && OrderProvider.getInstance().isCrewSelected();
                        ViewAnimationUtils.expandMainContainer(container, container.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, getSelectCrewTypeShowEndListener(), true, isFullTabs, true, false, false, false, specTransport.isActive(), false, true);
                    } else {
                        replaceView(R.id.menu_view_container, getCrewGroupDetailView());
                        if (OrderProvider.getInstance().isFullMode() && !CrewTypesProvider.getInstance().isEmptyCrewList()) {
                            topBarView.setPagerVisibility(View.GONE);
                        } else {
                            topBarView.setPagerVisibility(View.VISIBLE);
                        }
                    }
                }

                break;

            case SELECTING_PAYMENT_OPTIONS:
                if (!containsView(R.id.menu_view_container, mainMenuPagerView)) {
                    if (getAnimateReplacement()) {
                        updateCrewGroupsHeight();
                        ViewAnimationUtils.expandMainContainer(menuContainer, menuContainer.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, getPaymentOptionsViewShowEndListener(), true, false, OrderProvider.getInstance().isFastModeOrder() || fullTabsAndButtonView.isEmpty(), false, false, false, specTransport.isActive(), false, true);
                    } else {
                        replaceView(R.id.menu_view_container, mainMenuPagerView);
                    }
                } else if (mainMenuPagerView != null) {
                    mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().paymentPage);
                }
                break;

            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                if (!containsView(R.id.menu_view_container, commentView)) {
                    if (getAnimateReplacement()) {
                        ViewGroup container = menuContainer;
                        ViewAnimationUtils.expandMainContainer(container, container.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, () -> showCommentView(), true, false, true, false, false, true, specTransport.isActive(), true, true);
                    } else {
                        replaceView(R.id.menu_view_container, commentView);
                    }
                }

                break;

            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                if (!containsView(R.id.menu_view_container, specTransportRequestView)) {
                    if (getAnimateReplacement()) {
                        ViewGroup container = menuContainer;
                        // The flag after "true" is set only when the request is reopened from the
                        // available-transport list and the current order allows manual selection.
                        ViewAnimationUtils.expandMainContainer(container, container.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, () -> showSpecTransportRequest(), true, previousDisplayingType == AddressListener.SELECTING_AVAILABLE_SPECIAL_TRANSPORT && currentOrder != null && currentOrder.isManualSelectModeAllowed(), true, false, false, false, specTransport.isActive(), false, true);
                    } else {
                        replaceView(R.id.menu_view_container, specTransportRequestView);
                    }
                }

                break;

            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                if (!containsView(R.id.menu_view_container, specTransportListView)) {
                    if (getAnimateReplacement()) {
                        ViewGroup container = menuContainer;
                        ViewAnimationUtils.expandMainContainer(container, container.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, () -> showSpecTransportList(), true, false, true, false, false, currentOrder != null && currentOrder.isManualSelectModeAllowed(), specTransport.isActive(), false, true);
                    } else {
                        replaceView(R.id.menu_view_container, specTransportListView);
                        // The available-transport list does not use the page indicator, so it is
                        // hidden, matching showSpecTransportList on the animated path.
                        topBarView.setPagerVisibility(View.GONE);
                    }
                }
                break;

            case ADDING_SPECIAL_TRANSPORT:
                if (!containsView(R.id.menu_view_container, addSpecTransportTypeView)) {
                    if (getAnimateReplacement()) {
                        ViewGroup container = menuContainer;
                        ViewAnimationUtils.expandMainContainer(container, container.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, () -> showAddSpecTransportType(), true, false, true, false, false, false, specTransport.isActive(), false, true);
                    } else {
                        replaceView(R.id.menu_view_container, addSpecTransportTypeView);
                        // The add-type screen pages through types, so the indicator is shown,
                        // matching showAddSpecTransportType.
                        topBarView.setPagerVisibility(View.VISIBLE);
                    }
                }
                break;

            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                if (!containsView(R.id.menu_view_container, specTransportWorkTypesListView)) {
                    if (getAnimateReplacement()) {
                        ViewGroup container = menuContainer;
                        ViewAnimationUtils.expandMainContainer(container, container.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, () -> showSpecTransportWorkTypes(), true, false, true, false, false, true, specTransport.isActive(), true, true);
                    } else {
                        replaceView(R.id.menu_view_container, specTransportWorkTypesListView);
                    }
                }

                break;

            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                if (!containsView(R.id.menu_view_container, specTransportAttrsListView)) {
                    if (getAnimateReplacement()) {
                        ViewGroup container = menuContainer;
                        ViewAnimationUtils.expandMainContainer(container, container.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, () -> showSpecTransportAttrs(), true, false, true, false, false, true, specTransport.isActive(), true, true);
                    } else {
                        specTransportAttrsListView.initSelectionList();
                        replaceView(R.id.menu_view_container, specTransportAttrsListView);
                    }
                }

                break;

            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                if (!containsView(R.id.menu_view_container, specTransportSetTimeView)) {
                    if (getAnimateReplacement()) {
                        ViewGroup container = menuContainer;
                        ViewAnimationUtils.expandMainContainer(container, container.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, () -> showSpecTransportSetTime(), true, false, true, false, false, false, specTransport.isActive(), false, true);
                    } else {
                        replaceView(R.id.menu_view_container, specTransportSetTimeView);
                    }
                }
                break;

            case SELECTING_PRE_ORDER_TIME:
                if (!containsView(R.id.menu_view_container, mainMenuPagerView)) {
                    if (getAnimateReplacement()) {
                        // The full tab row takes the crew groups' original height before the
                        // expand starts.
                        fullTabsAndButtonView.setHeight(selectCrewGroupsView.getViewOriginalHeight());
                        ViewAnimationUtils.expandMainContainer(menuContainer, menuContainer.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, getPreOrderTimesViewShowEndListener(), true, false, OrderProvider.getInstance().isFastModeOrder() || fullTabsAndButtonView.isEmpty(), false, false, false, specTransport.isActive(), false, true);
                    } else {
                        replaceView(R.id.menu_view_container, mainMenuPagerView);
                    }

                } else if (mainMenuPagerView != null) {
                    mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().preOrderPage);
                }
                break;

            case ADDING_COMMENT:
                // The content is set on every refresh, even when the wrapper is already shown, so
                // moving between comment and phone entry swaps only the inner view.
                requirementAdditionalView.setContent(commentView);
                if (!containsView(R.id.menu_view_container, requirementAdditionalView)) {
                    if (getAnimateReplacement()) {
                        fullTabsAndButtonView.setHeight(selectCrewGroupsView.getViewOriginalHeight());
                        ViewAnimationUtils.expandMainContainer(menuContainer, menuContainer.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, isFullTabsLayout() ? fullTabsAndButtonView : null, crewTypesViewContainer, () -> showRequirementAdditionalView(), true, OrderProvider.getInstance().isFastModeOrder(), true, false, false, false, specTransport.isActive(), false, true);
                    } else {
                        replaceView(R.id.menu_view_container, requirementAdditionalView);
                    }
                }

                break;

            case ADDING_PHONE:
                // Same wrapper as comment entry, with the phone view as its content.
                requirementAdditionalView.setContent(phoneToDialView);
                if (!containsView(R.id.menu_view_container, requirementAdditionalView)) {
                    if (getAnimateReplacement()) {
                        fullTabsAndButtonView.setHeight(selectCrewGroupsView.getViewOriginalHeight());
                        ViewAnimationUtils.expandMainContainer(menuContainer, menuContainer.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, isFullTabsLayout() ? fullTabsAndButtonView : null, crewTypesViewContainer, () -> showPhoneView(), true, OrderProvider.getInstance().isFastModeOrder(), true, false, false, false, specTransport.isActive(), false, true);
                    } else {
                        replaceView(R.id.menu_view_container, requirementAdditionalView);
                    }
                }

                break;

            case EDITING_ALL_ADDRESS:
                // The instant path also does what onTrackListShown does on the animated path:
                // clears allAddressEditing and logs the menu as shown.
                if (!containsView(R.id.menu_view_container, trackListView)) {
                    hideKeyboard(this);

                    if (getAnimateReplacement()) {
                        ViewGroup container = menuContainer;
                        ViewAnimationUtils.expandMainContainer(container, container.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, getSelectTackListShowEndListener(), true, false, true, false, false,
                                OrderProvider.getInstance().isFullMode() || OrderProvider.getInstance().isFastModeOrder() && !OrderProvider.getInstance().isCrewSelected(),
                                false,
                                OrderProvider.getInstance().isFullMode() && !OrderProvider.getInstance().isCrewSelected(),
                                true);
                    } else {
                        if (tabsAndButtonContainer.getVisibility() != View.VISIBLE) {
                            tabsAndButtonContainer.setVisibility(View.VISIBLE);
                        }
                        ViewAnimationUtils.prepareContainers(menuContainer, topBarView, tabsAndButtonContainer, true);
                        replaceView(R.id.menu_view_container, trackListView);
                        allAddressEditing = false;
                        AnalyticsProvider.getInstance().logMenuShown();
                    }
                }
                break;

            case PARTNER:
                // The partner web view serves both PARTNER and FRAME_PARTNER. This case passes the
                // current-crew condition and the expand flag in a different order from
                // FRAME_PARTNER.
                if (!containsView(R.id.menu_view_container, taxophoneWebView)) {
                    if (getAnimateReplacement()) {
                        boolean isFullTabsAndMode = OrderProvider.getInstance().isFastModeOrder() && OrderProvider.getInstance().isCrewSelected();
                        boolean isPartnerMode = SpecialTransportRepository.getInstance().isActive();
                        ViewGroup container = menuContainer;
                        ViewAnimationUtils.expandMainContainer(container, container.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, () -> showPartnerViewFromStart(), true, isFullTabsAndMode, true, false, false, false, isPartnerMode, false, false);
                    } else {
                        replaceView(R.id.menu_view_container, taxophoneWebView);
                    }
                }

                break;

            case SELECTING_CREW:
                // The crew-groups height is synced first so the expanded groups keep their size,
                // and onSelectCrewShown does the swap at the end.
                if (!containsView(R.id.menu_view_container, selectCrewListView)) {
                    // Unlike the other cases, this one always animates, whatever
                    // getAnimateReplacement returns.
                    updateCrewGroupsHeight();
                    ViewAnimationUtils.expandMainContainer(menuContainer, menuContainer.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, getSelectCrewViewShowEndListener(), true, OrderProvider.getInstance().isFastModeOrder(), shouldShowCrewTypeDetail(), OrderProvider.getInstance().isFullMode() && (previousDisplayingType == AddressListener.ADDING_COMMENT || previousDisplayingType == AddressListener.ADDING_PHONE), OrderProvider.getInstance().isFastModeOrder() && (previousDisplayingType == AddressListener.ADDING_COMMENT || previousDisplayingType == AddressListener.ADDING_PHONE), false, specTransport.isActive(), false, true);
                }

                break;

            case FRAME_PARTNER:
                if (!containsView(R.id.menu_view_container, taxophoneWebView)) {
                    if (getAnimateReplacement()) {
                        boolean isFullTabsAndMode = OrderProvider.getInstance().isFastModeOrder();
                        boolean isPartnerMode = SpecialTransportRepository.getInstance().isActive();
                        ViewGroup container = menuContainer;
                        ViewAnimationUtils.expandMainContainer(container, container.getChildAt(0), tabsAndButtonContainer, menuTabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesViewContainer, () -> showPartnerView(), false, false, isFullTabsAndMode, false, false, false, isPartnerMode, false, false);
                    } else {
                        replaceView(R.id.menu_view_container, taxophoneWebView);
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * True for the two suggested-list states and for the three states reached from the address
     * block: crew type, requirements and payment.
     */
    public boolean isSuggestedOrSelectingState() {
        return displayingType == AddressListener.SELECTING_ARRIVAL_FROM_SUGGESTED
                || displayingType == AddressListener.SELECTING_DEPARTURE_FROM_SUGGESTED
                || displayingType == AddressListener.SELECTING_CREW_TYPE
                || displayingType == AddressListener.SELECTING_REQUIREMENTS
                || displayingType == AddressListener.SELECTING_PAYMENT_OPTIONS;
    }

    /**
     * Moves the full tab row into or out of the crew-types container and changes the menu
     * container's height by the same amount. For example, a container of 600 with crew groups 120
     * high becomes 480 when the row comes in, and 600 again when it leaves. This works on the
     * pixel height stored in the layout params, so the container must have an explicit height. A
     * zero original height falls back to the tab row's own height.
     */
    private void updateCrewTypesContainerHeight() {
        if (fullTabsAndButtonView.hasTabs() && !containsView(R.id.crew_types_view_container, fullTabsAndButtonView)) {
            replaceView(R.id.crew_types_view_container, fullTabsAndButtonView);
            int container_height = selectCrewGroupsView.getViewOriginalHeight();

            if (container_height == 0) {
                container_height = ViewAnimationUtils.getViewHeight(fullTabsAndButtonView);
            }

            ViewGroup.LayoutParams lparams = menuContainer.getLayoutParams();
            lparams.height = lparams.height - container_height;
            menuContainer.setLayoutParams(lparams);
            menuContainer.requestLayout();

        } else if (!fullTabsAndButtonView.hasTabs() && containsView(R.id.crew_types_view_container, fullTabsAndButtonView)) {
            int container_height = selectCrewGroupsView.getViewOriginalHeight();

            if (container_height == 0) {
                container_height = ViewAnimationUtils.getViewHeight(fullTabsAndButtonView);
            }

            clearContainer(R.id.crew_types_view_container);
            ViewGroup.LayoutParams lparams = menuContainer.getLayoutParams();
            lparams.height = lparams.height + container_height;
            menuContainer.setLayoutParams(lparams);
            menuContainer.requestLayout();
        }
    }

    /**
     * The suggested lists hide the tab row to give the list the space; every other state makes
     * sure the row is present, animated or not depending on getAnimateReplacement.
     */
    private void updateTabsAndButtonView() {
        switch (displayingType) {
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
                if (containsView(R.id.menu_tabs_and_button_view_container, menuTabsAndButtonView)) {
                    if (getAnimateReplacement()) {
                        ViewAnimationUtils.animateTabsHide(tabsAndButtonContainer, menuTabsAndButtonView, () -> hideTabsAndButton());
                    } else {
                        clearContainer(R.id.menu_tabs_and_button_view_container);
                    }
                }
                break;

            default:
                if (!containsView(R.id.menu_tabs_and_button_view_container, menuTabsAndButtonView)) {
                    if (getAnimateReplacement()) {
                        ViewAnimationUtils.animateTabsShow(tabsAndButtonContainer, menuTabsAndButtonView, () -> showTabsAndButton());
                    } else {
                        replaceView(R.id.menu_tabs_and_button_view_container, menuTabsAndButtonView);
                    }
                }
                break;
        }
    }

    /**
     * Both partner states leave the top bar as it is. The address states remove it, and all other
     * states make sure it is present.
     */
    private void updateTopBarView() {
        switch (displayingType) {
            case PARTNER:
            case FRAME_PARTNER:
                break;

            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS:
                if (containsView(R.id.top_bar_container, topBarView)) {
                    if (getAnimateReplacement()) {
                        ViewAnimationUtils.animateTopBarHide(topBarContainer, topBarView, () -> hideTopBar());
                    } else {
                        clearContainer(R.id.top_bar_container);
                    }
                }
                break;

            default:
                if (!containsView(R.id.top_bar_container, topBarView)) {
                    if (getAnimateReplacement()) {
                        ViewAnimationUtils.animateTopBarShow(topBarContainer, topBarView, () -> showTopBar());
                    } else {
                        replaceView(R.id.top_bar_container, topBarView);
                    }
                }
                break;
        }
    }

    /**
     * The pager indicator appears only in crew-type selection: visible for a fast order, INVISIBLE
     * in other modes so it keeps its space. Every other state sets it to GONE.
     */
    private void updateTopBarVisibility() {
        switch (displayingType) {
            case SELECTING_CREW_TYPE:
                if (OrderProvider.getInstance().isFastModeOrder()) {
                    topBarView.setPagerVisibility(View.VISIBLE);
                } else {
                    topBarView.setPagerVisibility(View.INVISIBLE);
                }
                break;
            default:
                topBarView.setPagerVisibility(View.GONE);
                break;
        }
    }

    private void collapseSuggestedAddresses() {
        suggestedAddressesView.setViewExpanded(false);
    }

    /**
     * A new payment choice can change the labels of both tab rows, so both are refreshed.
     */
    @Override
    public void onPaymentOptionsChanged() {
        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.refresh();
        }

        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }
    }

    /**
     * Runs at the end of every refresh() so each child redraws from current order data. The track
     * list reloads only while it is on screen.
     */
    private void clearViewStates() {
        if (selectAddressesView != null) {
            selectAddressesView.refresh();
        }

        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }

        if (suggestedAddressesView != null) {
            suggestedAddressesView.refresh();
        }

        if (topBarView != null) {
            topBarView.refresh();
        }

        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.refresh();
        }

        if (mainMenuPagerView != null) {
            mainMenuPagerView.refresh();
        }

        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.refresh();
        }

        if (trackListView != null && trackListView.isShown()) {
            trackListView.reloadAddresses();
        }
    }

    /**
     * Sums the three children's getMeasuredHeight values, unlike getMenuHeight, which asks
     * ViewAnimationUtils for their heights. A child that was never measured adds 0.
     */
    public int getChildViewsHeight() {
        int summaryHeight = 0;

        if (selectAddressesView != null) {
            summaryHeight += selectAddressesView.getMeasuredHeight();
        }

        if (menuTabsAndButtonView != null) {
            summaryHeight += menuTabsAndButtonView.getMeasuredHeight();
        }

        if (selectCrewGroupsView != null) {
            summaryHeight += selectCrewGroupsView.getMeasuredHeight();
        }

        return summaryHeight;
    }

    /**
     * Reported to the host from updateMenuViews and from the one-shot layout listener; heights are
     * read through ViewAnimationUtils rather than from the last measure pass.
     */
    public int getMenuHeight() {
        int menuHeight = 0;

        if (selectAddressesView != null) {
            menuHeight += ViewAnimationUtils.getViewHeight(selectAddressesView);
        }

        if (menuTabsAndButtonView != null) {
            menuHeight += ViewAnimationUtils.getViewHeight(menuTabsAndButtonView);
        }

        if (selectCrewGroupsView != null) {
            menuHeight += ViewAnimationUtils.getViewHeight(selectCrewGroupsView);
        }

        return menuHeight;
    }

    /**
     * Called for every client-type emission; it rebuilds the pager pages and refreshes both tab
     * rows and the crew groups.
     */
    private void resetCrewGroupsAndTabs() throws Exception {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.updatePages();
        }
        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }
        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.refresh();
        }
        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.refresh();
        }
    }

    /**
     * End listener of the all-address expand. It mirrors the instant path in updateMenuViews and
     * also reloads the addresses, hides the indicator and lets a touch on the top bar close the
     * menu.
     */
    private void onTrackListShown() {
        allAddressEditing = false;

        replaceView(R.id.menu_view_container, trackListView);

        trackListView.reloadAddresses();
        topBarView.setPagerVisibility(View.GONE);
        topBarView.setCloseByTouching(true);

        AnalyticsProvider.getInstance().logMenuShown();
    }

    /**
     * The outgoing child must be checked before replaceView replaces it. If that child is the crew
     * list, going back from crew type returns to the list.
     */
    private void onCrewTypeShown() {
        // The outgoing child is read before replaceView swaps it out, because afterwards the crew
        // list is no longer the first child.
        if (menuContainer.getChildCount() > 0 && menuContainer.getChildAt(0) instanceof MenuSelectCrewListView) {
            crewListShown = true;
        }
        replaceView(R.id.menu_view_container, getCrewGroupDetailView());
        crewGroupDetailInfoPagerView.refresh();
        crewGroupListView.refresh();

        // Same test as getCrewGroupDetailView: the group list has no pages, so the indicator is
        // hidden; the detail pager has pages, so it is shown.
        if (OrderProvider.getInstance().isFullMode() && !CrewTypesProvider.getInstance().isEmptyCrewList()) {
            topBarView.setPagerVisibility(View.GONE);
        } else {
            topBarView.setPagerVisibility(View.VISIBLE);
        }
    }

    /**
     * The keyboard check is delayed by 750 ms on a Handler bound to the calling thread's looper,
     * so the list has settled before the keyboard is raised.
     */
    private void onAddressesShown() {
        replaceView(R.id.menu_view_container, suggestedAddressesView);
        new Handler().postDelayed(this::onSuggestedShown, 750L);
    }

    /**
     * Runs after the delay, by which time the state may have changed, so the keyboard opens only
     * if a suggested state is still current and the list shows recent addresses. The list is
     * expanded in either case.
     */
    private void onSuggestedShown() {
        if (suggestedAddressesView.getDisplayType() == SuggestedAddressesView.DisplayType.RECENT) {
            if (displayingType.equals(AddressListener.SELECTING_ARRIVAL_FROM_SUGGESTED) ||
                    displayingType.equals(AddressListener.SELECTING_DEPARTURE_FROM_SUGGESTED)) {
                showKeyboard();
            }
        }

        suggestedAddressesView.setViewExpanded(true);
    }

    /**
     * End listener of the pre-order expand. In full mode a non-empty full tab row is made visible
     * and put into the crew-types container; the pre-order page is selected last, after the pager
     * is attached.
     */
    private void onPreOrderTimesShown() {
        replaceView(R.id.menu_view_container, mainMenuPagerView);

        if (OrderProvider.getInstance().isFullMode() && !fullTabsAndButtonView.isEmpty()) {
            if (fullTabsAndButtonView.getVisibility() != View.VISIBLE) {
                fullTabsAndButtonView.setVisibility(View.VISIBLE);
            }
            replaceView(R.id.crew_types_view_container, fullTabsAndButtonView);
        }

        mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().preOrderPage);
    }

    /**
     * Full mode refreshes the tab row's tabs before deciding, so the emptiness check sees the
     * current payment and requirement options. An empty row is neither made visible nor attached.
     */
    private void onPaymentOptionsShown() {
        replaceView(R.id.menu_view_container, mainMenuPagerView);

        if (OrderProvider.getInstance().isFullMode()) {
            fullTabsAndButtonView.updateTabs();
            if (fullTabsAndButtonView.getVisibility() != View.VISIBLE) {
                if (!fullTabsAndButtonView.isEmpty()) {
                    fullTabsAndButtonView.setVisibility(View.VISIBLE);
                }
            }
            if (!fullTabsAndButtonView.isEmpty()) {
                replaceView(R.id.crew_types_view_container, fullTabsAndButtonView);
            }
        }

        mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().paymentPage);
    }

    /**
     * In full mode with neither requirements nor payment selection, the crew-types container is
     * emptied. Otherwise the full tab row is attached unless it is already there or has no tabs.
     */
    private void onRequirementsShown() {
        replaceView(R.id.menu_view_container, mainMenuPagerView);

        if (OrderProvider.getInstance().isFullMode()) {
            if (!OrderProvider.getInstance().hasRequirements() &&
                    !PaymentProvider.getInstance().isPaymentSelectionAvailable()) {
                clearContainer(R.id.crew_types_view_container);
            } else if (!containsView(R.id.crew_types_view_container, fullTabsAndButtonView)) {
                if (fullTabsAndButtonView.getVisibility() != View.VISIBLE) {
                    if (!fullTabsAndButtonView.isEmpty()) {
                        fullTabsAndButtonView.setVisibility(View.VISIBLE);
                    }
                }
                if (!fullTabsAndButtonView.isEmpty()) {
                    replaceView(R.id.crew_types_view_container, fullTabsAndButtonView);
                }
            }
        }

        mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().requirementsPage);
    }

    /**
     * End listener of the collapse back to the address block. With restoreFlag set it hides the
     * slide view and reports onMenuRestored; restoreFlag is cleared later by onSlideAnimationEnd
     * when that slide finishes. Otherwise the host gets onMainContainerCollapsed and the crew
     * groups refresh. Heights are reset only when crew types exist.
     */
    private void onMainContainerCollapsed() {
        boolean isFullMode = OrderProvider.getInstance().isFullMode();
        replaceView(R.id.menu_view_container, selectAddressesView);
        // Only full mode rebuilds the crew-types container here; in other modes it is left as the
        // animation left it.
        if (OrderProvider.getInstance().isFullMode()) {
            if (CrewTypesProvider.getInstance().hasCrewTypes(isFullMode)) {
                replaceView(R.id.crew_types_view_container, selectCrewGroupsView);
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
        }
        suggestedAddressesView.setViewExpanded(false);

        if (restoreFlag) {
            hideSlideView();
            if (listener != null) {
                listener.onMenuRestored();
            }

        } else {
            if (listener != null) {
                listener.onMainContainerCollapsed();
            }
            selectCrewGroupsView.refresh();
        }

        if (CrewTypesProvider.getInstance().hasCrewTypes(isFullMode)) {
            ViewAnimationUtils.resetViewHeight(crewTypesViewContainer);
            ViewAnimationUtils.resetViewHeight(selectCrewGroupsView);
        }

        hideKeyboard(this);
    }

    /**
     * End listener of the crew-selection expand. It clears crewListShown, so a later crew-type
     * detail starts fresh, and re-enables replacement animations. Partial selection of crew groups
     * is turned on only while the crew list is shown.
     */
    private void onSelectCrewShown() {
        replaceView(R.id.menu_view_container, selectCrewListView);
        crewListShown = false;
        setShouldUseAnimationsToReplaceViews(true);

        expandCrewGroupsView();

        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.setPartialSelectable(true);
        }
    }

    /**
     * showPartnerView and showPartnerViewFromStart are the end listeners of FRAME_PARTNER and
     * PARTNER; both end with the web view as the menu child.
     */
    private void showPartnerView() {
        replaceView(R.id.menu_view_container, taxophoneWebView);
    }

    private void showPartnerViewFromStart() {
        replaceView(R.id.menu_view_container, taxophoneWebView);
    }

    private void showSpecTransportSetTime() {
        replaceView(R.id.menu_view_container, specTransportSetTimeView);
    }

    private void showSpecTransportAttrs() {
        replaceView(R.id.menu_view_container, specTransportAttrsListView);
    }

    private void showSpecTransportWorkTypes() {
        replaceView(R.id.menu_view_container, specTransportWorkTypesListView);
    }

    /**
     * The indicator settings in these end listeners match the instant paths of the same states in
     * updateMenuViews.
     */
    private void showAddSpecTransportType() {
        replaceView(R.id.menu_view_container, addSpecTransportTypeView);
        topBarView.setPagerVisibility(View.VISIBLE);
    }

    private void showSpecTransportList() {
        replaceView(R.id.menu_view_container, specTransportListView);
        topBarView.setPagerVisibility(View.GONE);
    }

    private void showCommentView() {
        replaceView(R.id.menu_view_container, commentView);
    }

    private void showSpecTransportRequest() {
        replaceView(R.id.menu_view_container, specTransportRequestView);
    }

    /**
     * Phone entry and comment entry both show the shared wrapper; the content was already set in
     * updateMenuViews.
     */
    private void showPhoneView() {
        replaceView(R.id.menu_view_container, requirementAdditionalView);
    }

    private void showRequirementAdditionalView() {
        replaceView(R.id.menu_view_container, requirementAdditionalView);
    }

    /**
     * Public entry for the host to send the current comment text through the comment view.
     */
    public void submitComment() {
        commentView.submit();
    }

    /**
     * These three callbacks act only in full mode. They change the pager page and the tab row's
     * state, but not displayingType, so the menu layout stays as it is.
     */
    @Override
    public void onPaymentOptionsRequested() {
        if (OrderProvider.getInstance().isFullMode() && mainMenuPagerView != null) {
            mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().paymentPage);
            setTabsAndButtonDisplayingType(AddressListener.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    public void onRequirementsRequested() {
        if (OrderProvider.getInstance().isFullMode() && mainMenuPagerView != null) {
            mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().requirementsPage);
            setTabsAndButtonDisplayingType(AddressListener.SELECTING_REQUIREMENTS);
        }
    }

    @Override
    public void onPreOrderRequested() {
        if (OrderProvider.getInstance().isFullMode() && mainMenuPagerView != null) {
            mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().preOrderPage);
            setTabsAndButtonDisplayingType(AddressListener.SELECTING_PRE_ORDER_TIME);
        }
    }

    /**
     * The message id comes from canContinueSpecialTransportOrder's validation result. Nothing is
     * shown if the context is not a DialogActivity, and showSafely is given the activity along
     * with the fragment manager.
     */
    private void showCityOfferDialog(int messageResId) {
        if (getContext() instanceof DialogActivity) {
            DialogActivity activity = (DialogActivity) getContext();
            CannotCancelOrderDialog cityOfferDialog = new CannotCancelOrderDialog();
            cityOfferDialog.setMessageResId(messageResId);
            cityOfferDialog.showSafely(activity.getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", activity);
        }
    }

    /**
     * Returns to the state saved on the last address-to-crew transition, or to departure selection
     * when none was saved. Callers still need to call refresh() to redraw.
     */
    private void resetDisplayingType() {
        AddressListener displayingType = lastDisplayingType != null ? lastDisplayingType : AddressListener.SELECTING_DEPARTURE_ADDRESS;
        setDisplayingType(displayingType);
    }

    private void registerPreDrawListener() {
        getViewTreeObserver().addOnPreDrawListener(() -> onPreDrawSetupAnimator());
    }

    /**
     * The listener removes itself on its first call, so each request reports the menu height
     * exactly once, after the next layout pass.
     */
    private void notifyMenuHeightOnLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (listener != null) {
                    listener.onMenuHeightChanged(getMenuHeight());
                }
            }
        });
    }

    /**
     * The city only triggers the reload; the preliminary info is fetched on the io scheduler and
     * converted with toObservable so flatMap can merge it.
     */
    private static ObservableSource<? extends OrderPreliminaryInfo> loadPreliminaryInfo(GeoObject city) throws Exception {
        return OrderProvider.getInstance().getPreliminaryInfoObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).toObservable();
    }

    /**
     * Used as stream filters so only true values pass; a false value is dropped before any handler
     * runs.
     */
    private static boolean unboxBoolean(Boolean bool) throws Exception {
        return bool;
    }

    private static boolean unboxBooleanResult(Boolean bool) throws Exception {
        return bool;
    }

    /**
     * Each stream error is only logged. By Rx rules an error ends that subscription, so later
     * emissions of that stream are no longer handled.
     */
    private static void onPreliminaryInfoError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private static void onClientTypeError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private static void onLoadingError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private static void onLogoutError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    private static void onProfileError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    /**
     * Picks the close handler for the top bar from the state's ordinal, so reordering the
     * constants of AddressListener changes which handler each state gets. Ordinals without a case
     * give a null listener.
     */
    private View.OnClickListener createTopBarClickListener(AddressListener displayingType) {
        // the cases are ordinal values of the displaying type
        switch (displayingType.ordinal()) {
            case 0:
                return this::onTrackListClose;
            case 2:
            case 4:
                return this::onSuggestedClose;
            case 3:
                return this::onTrackListBack;
            case 5:
                // The same test as getCrewGroupDetailView, so the close goes to whichever of the
                // two crew views that method puts on screen.
                if (OrderProvider.getInstance().isFullMode() &&
                        !CrewTypesProvider.getInstance().isEmptyCrewList()) {
                    return this::onCrewListClose;
                }
                return this::onCrewDetailClose;
            case 6:
            case 7:
            case 8:
                return this::onPagerClose;
            case 9:
                return this::onSpecRequestClose;
            case 10:
                return this::onSpecListClose;
            case 11:
                return this::onCommentClose;
            case 12:
                return this::onSetTimeClose;
            case 13:
                return this::onAddTypeClose;
            case 14:
                return this::onWorkTypesClose;
            case 15:
                return this::onAttrsClose;
            case 16:
            case 17:
                return this::onRequirementClose;
            case 18:
                return this::hideCrewListView;
            case 19:
                return this::onWebViewHide;
            default:
                return null;
        }
    }

    /**
     * Each getter wraps one *Shown method as an AnimationTask end listener, so the real view swap
     * happens only after the animation finishes.
     */
    private AnimationTask.AnimationEndListener getAddressesViewShowEndListener() {
        return () -> onAddressesShown();
    }

    /**
     * Full mode with a non-empty crew list uses the group list; every other case uses the detail
     * pager.
     */
    private BaseView getCrewGroupDetailView() {
        if (OrderProvider.getInstance().isFullMode() && !CrewTypesProvider.getInstance().isEmptyCrewList()) {
            return crewGroupListView;
        }
        return crewGroupDetailInfoPagerView;
    }

    private AnimationTask.AnimationEndListener getMainContainerCollapseEndListener() {
        return () -> onMainContainerCollapsed();
    }

    private AnimationTask.AnimationEndListener getPaymentOptionsViewShowEndListener() {
        return () -> onPaymentOptionsShown();
    }

    private AnimationTask.AnimationEndListener getPreOrderTimesViewShowEndListener() {
        return () -> onPreOrderTimesShown();
    }

    private AnimationTask.AnimationEndListener getRequirementViewShowEndListener() {
        return () -> onRequirementsShown();
    }

    private AnimationTask.AnimationEndListener getSelectCrewTypeShowEndListener() {
        return () -> onCrewTypeShown();
    }

    private AnimationTask.AnimationEndListener getSelectCrewViewShowEndListener() {
        return () -> onSelectCrewShown();
    }

    private AnimationTask.AnimationEndListener getSelectTackListShowEndListener() {
        return () -> onTrackListShown();
    }

    /**
     * When the crew groups have a known original height, the full tab row takes the larger of that
     * and their current height; for example, original 120 and current 90 give 120. When the
     * original height is 0, the tab row's height is stored as the crew groups' original instead.
     */
    private void updateCrewGroupsHeight() {
        if (selectCrewGroupsView.getViewOriginalHeight() != 0) {
            int height = Math.max(ViewAnimationUtils.getViewHeight(selectCrewGroupsView), selectCrewGroupsView.getViewOriginalHeight());
            fullTabsAndButtonView.setHeight(height);
        } else {
            selectCrewGroupsView.setViewOriginalHeight(ViewAnimationUtils.getViewHeight(fullTabsAndButtonView));
        }
    }

    /**
     * Restores the crew groups to full size and opacity after an animation may have shrunk or
     * faded them, using the larger of the original and current heights.
     */
    private void expandCrewGroupsView() {
        ViewGroup.LayoutParams layoutParams = selectCrewGroupsView.getLayoutParams();
        layoutParams.height = Math.max(selectCrewGroupsView.getViewOriginalHeight(), ViewAnimationUtils.getViewHeight(selectCrewGroupsView));
        selectCrewGroupsView.setLayoutParams(layoutParams);
        selectCrewGroupsView.setAlpha(1.0F);
        selectCrewGroupsView.setVisibility(View.VISIBLE);
    }

    /**
     * Records the new state and updates everything that depends on it except the view swap;
     * callers must call refresh() afterwards. lastDisplayingType has to be captured before
     * displayingType is overwritten, and the top-bar click listener is built from the new state.
     * Setting the same state twice makes previousDisplayingType equal to the current one.
     */
    public void setDisplayingType(AddressListener displayingType) {
        if (isAddressToCrewTransition(displayingType)) {
            lastDisplayingType = this.displayingType;
        }
        previousDisplayingType = this.displayingType;
        this.displayingType = displayingType;
        // Only the two plain address states tell AddressManager which side is being edited; the
        // suggested states leave it as it was.
        if (displayingType == AddressListener.SELECTING_ARRIVAL_ADDRESS) {
            AddressManager.getInstance().setAddressView(AddressSelectionType.ARRIVAL);
        } else if (displayingType == AddressListener.SELECTING_DEPARTURE_ADDRESS) {
            AddressManager.getInstance().setAddressView(AddressSelectionType.DEPARTURE);
        }
        setSelectedAddressType(displayingType);

        setTabsAndButtonDisplayingType(displayingType);

        if (topBarView != null) {
            topBarView.setClickListener(createTopBarClickListener(this.displayingType));
            topBarView.setBackgroundType(BackgroundType.DARK_TRANSPARENT);
            topBarView.setShouldShowTitle(false);
            topBarView.setButtonsVisible(true, true);
            topBarView.setTitleGravity(Gravity.START);
        }

        if (listener != null) {
            listener.onDisplayingTypeChanged(displayingType);
        }
    }

    /**
     * True only when moving from departure or arrival selection to crew type, requirements or
     * payment. Either side being null gives false, so the first ever call never saves a return
     * state.
     */
    private boolean isAddressToCrewTransition(AddressListener displayingType) {
        return (this.displayingType != null && displayingType != null) &&
                (this.displayingType == AddressListener.SELECTING_DEPARTURE_ADDRESS || this.displayingType == AddressListener.SELECTING_ARRIVAL_ADDRESS) &&
                (displayingType == AddressListener.SELECTING_CREW_TYPE || displayingType == AddressListener.SELECTING_REQUIREMENTS || displayingType == AddressListener.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * NONE and entrance focus count as departure. restoreFlag is written only for the handled
     * types; any other type returns early with both the flag and the state unchanged.
     */
    private void setAddressDisplayType(AddressSelectionType type, boolean restore) {
        AddressListener addressDisplayingType;
        switch (type) {
            case NONE:
            case DEPARTURE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                restoreFlag = restore;
                addressDisplayingType = AddressListener.SELECTING_DEPARTURE_ADDRESS;
                break;
            case ARRIVAL:
                restoreFlag = restore;
                addressDisplayingType = AddressListener.SELECTING_ARRIVAL_ADDRESS;
                break;
            default:
                return;
        }
        setDisplayingType(addressDisplayingType);
    }

    /**
     * Keeps the address block and the suggested list on the same side; states that are not about
     * addresses leave both as they are.
     */
    private void setSelectedAddressType(AddressListener displayingType) {
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_ARRIVAL_ADDRESS:
                selectAddressesView.setDisplayingType(AddressDisplayingType.SELECTING_ARRIVAL_ADDRESS);
                suggestedAddressesView.setSelectionType(AddressSelectionType.ARRIVAL);
                break;

            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_ADDRESS:
                selectAddressesView.setDisplayingType(AddressDisplayingType.SELECTING_DEPARTURE_ADDRESS);
                suggestedAddressesView.setSelectionType(AddressSelectionType.DEPARTURE);
                break;
        }
    }

    /**
     * Maps a menu state to the tab row's state. SELECTING_SPECIAL_TRANSPORT_OPTIONS becomes the
     * row's request state, and every state without its own case, including the address, suggested
     * and FRAME_PARTNER states, becomes NOTHING_SELECTED.
     */
    private void setTabsAndButtonDisplayingType(AddressListener displayingType) {
        switch (displayingType) {
            case ADDING_COMMENT:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.ADDING_COMMENT);
                break;
            case ADDING_PHONE:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.ADDING_PHONE);
                break;
            case ADDING_SPECIAL_TRANSPORT:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.ADDING_SPECIAL_TRANSPORT);
                break;
            case SELECTING_REQUIREMENTS:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);
                break;
            case SELECTING_PRE_ORDER_TIME:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.SELECTING_PRE_ORDER_TIME);
                break;
            case SELECTING_CREW_TYPE:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.SELECTING_CREW_TYPE);
                break;
            case SELECTING_CREW:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.SELECTING_CREW);
                break;
            case SELECTING_PAYMENT_OPTIONS:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.SELECTING_PAYMENT_OPTIONS);
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST);
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.SELECTING_WORK_TIME);
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.SELECTING_WORK_TYPE);
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.SELECTING_WORK_ATTRS);
                break;
            case EDITING_ALL_ADDRESS:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.EDITING_ALL_ADDRESS);
                break;
            case PARTNER:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.PARTNER);
                break;
            default:
                menuTabsAndButtonView
                        .setDisplayingType(DisplayingType.NOTHING_SELECTED);
                break;
        }
    }

    @Override
    public void onEditAllAddressRequested() {
        setDisplayingType(AddressListener.EDITING_ALL_ADDRESS);
        // The switch to all-address editing is animated only when the menu is not already in the
        // all-address flow.
        setShouldUseAnimationsToReplaceViews(!allAddressEditing);
        setTabsAndButtonDisplayingType(AddressListener.EDITING_ALL_ADDRESS);
        refresh();
    }

    /**
     * Starts adding one more address: it clears the pending new address, removes the last entry of
     * the preliminary order and opens arrival suggestions. Because allAddressEditing is now true,
     * that opening is not animated and onSlideAnimationEnd later returns to all-address editing.
     */
    @Override
    public void onAddAddressRequested() {
        allAddressEditing = true;
        OrderProvider.getInstance().getPreliminaryOrder().setNewAddress((AddressBeforeCreating) null);
        int size = OrderProvider.getInstance().getPreliminaryOrder().getSize();
        OrderProvider.getInstance().removeAddressAt(size - 1);
        onArrivalSuggested();
    }

    @Override
    public void onAddressInputChanged(AddressSelectionType type, String address) {
        if (listener != null) {
            listener.onAddressSelected(type, address);
        }
    }

    public void editAllAddresses() {
        onEditAllAddressRequested();
        if (listener != null) {
            listener.onAllAddressesEditing();
        }
    }

    /**
     * In the all-address flow, losing focus without restore goes back to all-address editing,
     * while a restore selects the field's side with animation. Outside that flow, only the side is
     * selected. The suggested list always follows the focused field.
     */
    @Override
    public void onAddressInputFocusChanged(AddressSelectionType type, boolean restore) {
        if (allAddressEditing) {
            if (!restore) {
                setDisplayingType(AddressListener.EDITING_ALL_ADDRESS);
                setTabsAndButtonDisplayingType(AddressListener.EDITING_ALL_ADDRESS);
            } else {
                setAddressDisplayType(type, restore);
                setShouldUseAnimationsToReplaceViews(true);
            }
        } else {
            setAddressDisplayType(type, restore);
        }

        suggestedAddressesView.setSelectionType(type);
        refresh();

        if (listener != null) {
            listener.onSelectionTypeChanged(type);
        }
    }

    /**
     * The central dispatcher for tab and screen requests. Animations are switched on first, and a
     * few cases switch them off again before refresh(). The full tab row indices used here, 0 for
     * requirements, 1 for payment and 2 for pre-order time, match those in onPageSelected.
     */
    @Override
    public void onTabSelected(DisplayingType type) {
        setShouldUseAnimationsToReplaceViews(true);

        switch (type) {
            case NOTHING_SELECTED:
                // Returning to the base state also tells the host, so it can restore its own
                // layout.
                resetDisplayingType();
                refresh();
                if (listener != null) {
                    listener.onDisplayingTypeReset();
                }
                topBarView.setCloseByTouching(true);
                break;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(AddressListener.SELECTING_PAYMENT_OPTIONS);
                refresh();
                topBarView.setCloseByTouching(true);
                fullTabsAndButtonView.setSelectedTab(1);
                break;
            case SELECTING_REQUIREMENTS:
                hideKeyboard(this);
                setDisplayingType(AddressListener.SELECTING_REQUIREMENTS);
                refresh();
                topBarView.setCloseByTouching(true);
                fullTabsAndButtonView.setSelectedTab(0);
                break;
            case SELECTING_CREW_TYPE:
                setDisplayingType(AddressListener.SELECTING_CREW_TYPE);
                refresh();
                topBarView.setCloseByTouching(true);
                break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(AddressListener.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                if (previousDisplayingType == AddressListener.SELECTING_DEPARTURE_ADDRESS) {
                    setShouldUseAnimationsToReplaceViews(true);
                }
                refresh();
                topBarView.setCloseByTouching(true);
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(AddressListener.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setShouldUseAnimationsToReplaceViews(false);
                refresh();
                topBarView.setCloseByTouching(true);
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(AddressListener.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                refresh();
                topBarView.setCloseByTouching(true);
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(AddressListener.ADDING_SPECIAL_TRANSPORT);
                refresh();
                topBarView.setCloseByTouching(true);
                break;
            case SELECTING_WORK_TYPE:
                setDisplayingType(AddressListener.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setShouldUseAnimationsToReplaceViews(false);
                refresh();
                // The work-type list is the only state here where touching the top bar does not
                // close the menu.
                topBarView.setCloseByTouching(false);
                break;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(AddressListener.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setShouldUseAnimationsToReplaceViews(false);
                refresh();
                topBarView.setCloseByTouching(true);
                break;
            case SELECTING_WORK_TIME:
                setDisplayingType(AddressListener.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                setShouldUseAnimationsToReplaceViews(true);
                refresh();
                topBarView.setCloseByTouching(true);
                break;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(AddressListener.SELECTING_PRE_ORDER_TIME);
                refresh();
                topBarView.setCloseByTouching(true);
                fullTabsAndButtonView.setSelectedTab(2);
                break;
            case PARTNER:
                setDisplayingType(AddressListener.PARTNER);
                topBarView.setCloseByTouching(true);
                refresh();
                break;
            case FRAME_PARTNER:
                setDisplayingType(AddressListener.FRAME_PARTNER);
                topBarView.setCloseByTouching(true);
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * The tab row, the crew type pages and the special transport screens ask for a state by its
     * tab type; all of them go through onTabSelected.
     */
    @Override
    public void onDisplayingTypeChanged(DisplayingType type) {
        onTabSelected(type);
    }

    @Override
    public void onDetailSelected(DisplayingType type) {
        onTabSelected(type);
    }

    @Override
    public void onSelectionRequested(DisplayingType type) {
        onTabSelected(type);
    }

    @Override
    public void onStateRequested(DisplayingType type) {
        onTabSelected(type);
    }

    @Override
    public void onDisplayingTypeSelected(DisplayingType type) {
        onTabSelected(type);
    }

    /**
     * The attributes list is shown for editing here, so confirming it returns to the request.
     */
    @Override
    public void onConfirm() {
        onTabSelected(DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST);
    }

    /**
     * After the crew type comes the choice of a crew.
     */
    @Override
    public void onCrewTypeConfirmed() {
        showCrewSelection();
    }

    @Override
    public void onShowMyOrders() {
        OrdersActivity.start(getContext());
    }

    /**
     * Sends the changes of the order being edited; the host is told once they are saved.
     */
    @Override
    public void onSaveOrderChanges() {
        disposables.add(OrderProvider.getInstance().updateOrderRequirements()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onOrderChangesSaved, MainActivityMenuView::onSaveError));
    }

    /**
     * The host is told only on an explicit true; false or null leaves everything as it was.
     */
    private void onOrderChangesSaved(Boolean saved) {
        if (saved != null && saved) {
            onOrderChanged();
        }
    }

    private static void onSaveError(Throwable throwable) {
        Logger.getInstance().logException(throwable);
    }

    /**
     * The dialog about a wrong phone to dial: Cancel leaves the phone screen, the other button
     * keeps it open for a correction.
     */
    @Override
    public void onConfirmed() {
    }

    /**
     * The cancel button of the phone error dialog leaves phone entry exactly as the phone view's
     * own cancel does.
     */
    @Override
    public void onCancelOrder() {
        onPhoneCancelled();
    }

    @Override
    public void onKeepOrder() {
    }

    /**
     * Opens the departure suggestions with recent addresses. The change is animated only outside
     * the all-address flow, and the host is told after the refresh.
     */
    @Override
    public void onDepartureSuggested() {
        suggestedAddressesView.setSelectionType(AddressSelectionType.DEPARTURE);
        suggestedAddressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        setShouldUseAnimationsToReplaceViews(!allAddressEditing);
        setDisplayingType(AddressListener.SELECTING_DEPARTURE_FROM_SUGGESTED);
        refresh();
        if (listener != null) {
            listener.onDepartureSuggested();
        }
    }

    /**
     * Like onDepartureSuggested, but for the arrival side; onAddAddressRequested also ends here.
     */
    @Override
    public void onArrivalSuggested() {
        suggestedAddressesView.setSelectionType(AddressSelectionType.ARRIVAL);
        suggestedAddressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        setShouldUseAnimationsToReplaceViews(!allAddressEditing);
        setDisplayingType(AddressListener.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refresh();
        if (listener != null) {
            listener.onArrivalSuggested();
        }
    }

    /**
     * A chosen address always leads to the arrival suggestions, without touching the animation
     * setting, and the host hears onArrivalRecent.
     */
    @Override
    public void onAddressSelected() {
        suggestedAddressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        setDisplayingType(AddressListener.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refresh();
        if (listener != null) {
            listener.onArrivalRecent();
        }
    }

    @Override
    public void onSuggestedDepartureSelected() {
        setShouldUseAnimationsToReplaceViews(true);
        setDisplayingType(AddressListener.SELECTING_DEPARTURE_FROM_SUGGESTED);
        // The departure list is given entrance focus after the state change, so the
        // setSelectedAddressType call inside setDisplayingType does not overwrite it.
        suggestedAddressesView.setSelectionType(AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS);
        refresh();
        if (listener != null) {
            listener.onDepartureSuggested();
        }
    }

    /**
     * Only the state and the host are updated here; no refresh() is called.
     */
    @Override
    public void onArrivalAddressRequested() {
        setDisplayingType(AddressListener.SELECTING_ARRIVAL_ADDRESS);
        if (listener != null) {
            listener.onArrivalAddressRequested();
        }
    }

    @Override
    public void onCreateOrder() {
        if (listener != null) {
            listener.onOrderRequested();
        }
    }

    @Override
    public void onShowAdditionalButtons() {
        if (listener != null) {
            listener.onTabsAndButtonShown(menuTabsAndButtonView);
        }
    }

    @Override
    public void onHideAdditionalButtons() {
        if (listener != null) {
            listener.onTabsAndButtonHidden(menuTabsAndButtonView);
        }
    }

    /**
     * The argument is passed straight to the crew groups as their selectable flag.
     */
    @Override
    public void setWaiting(boolean selectable) {
        selectCrewGroupsView.setSelectable(selectable);
    }

    @Override
    public void setCrewTypesSelectionEnabled(boolean selectable) {
        crewTypeSelectable = selectable;
    }

    /**
     * Closing the partner page, edit done, display reset and the comment and phone cancels all
     * return to the saved state and tell the listener.
     */
    @Override
    public void onClose() {
        resetDisplayingType();
        refresh();

        if (listener != null) {
            listener.onDisplayingTypeReset();
        }
    }

    /**
     * Same as the plain resets, but with the return to the saved state animated.
     */
    @Override
    public void onAddressEditDone() {
        resetDisplayingType();
        setShouldUseAnimationsToReplaceViews(true);
        refresh();
        if (listener != null) {
            listener.onDisplayingTypeReset();
        }
    }

    /**
     * Any change of selection in the track list puts the menu into the all-address flow.
     */
    @Override
    public void onSelectionChanged() {
        allAddressEditing = true;
    }

    public void setAddressesLoading(boolean loading) {
        if (selectAddressesView != null) {
            selectAddressesView.setLoading(loading);
        }
    }

    /**
     * A new client type clears cached crew types and requirements, rebuilds the pager and lands it
     * on the payment page. In full mode the crew-types container is resized for the new tab row
     * before the row refreshes.
     */
    @Override
    public void onClientTypeChanged() {
        CrewTypesProvider.getInstance().resetCrewTypes();
        RequirementsProvider.getInstance().clearSavedRequirements();
        RequirementsProvider.getInstance().clearCacheFor(null);

        if (mainMenuPagerView != null) {
            mainMenuPagerView.reset();
            mainMenuPagerView.refresh();
            mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().paymentPage);
        }

        if (OrderProvider.getInstance().isFullMode()) {
            updateCrewTypesContainerHeight();

            if (fullTabsAndButtonView != null) {
                fullTabsAndButtonView.refresh();
            }
        }

        if (listener != null) {
            listener.onCrewTypesReset();
        }
    }

    @Override
    public void onDisplayReset() {
        resetDisplayingType();
        refresh();
        if (listener != null) {
            listener.onDisplayingTypeReset();
        }
    }

    @Override
    public void onCommentCancelled() {
        resetDisplayingType();
        refresh();
        if (listener != null) {
            listener.onDisplayingTypeReset();
        }
    }

    @Override
    public void onPhoneCancelled() {
        resetDisplayingType();
        refresh();
        if (listener != null) {
            listener.onDisplayingTypeReset();
        }
    }

    /**
     * Both animation callbacks from the child views are forwarded unchanged to the host, which
     * runs the animation in its own layout.
     */
    @Override
    public void onAnimationStart(View startContainer, View parentContainer, View parentBottomContainer, View[] animatingViews, int bottomViewHeight, int increaseHeight, AnimationTask.AnimationEndListener animationEndListener) {
        if (listener != null) {
            listener.onAnimationStart(startContainer, parentContainer, parentBottomContainer, animatingViews, bottomViewHeight, increaseHeight, animationEndListener);
        }
    }

    @Override
    public void onAnimationStart(View startContainer, View parentContainer, View parentBottomContainer, View[] animatingViews, int increaseHeight, AnimationTask.AnimationEndListener animationEndListener) {
        if (listener != null) {
            listener.onAnimationStart(startContainer, parentContainer, parentBottomContainer, animatingViews, increaseHeight, animationEndListener);
        }
    }

    /**
     * Like onAddressEditDone: an animated return to the saved state, then the host is told.
     */
    @Override
    public void onBackRequested() {
        resetDisplayingType();
        setShouldUseAnimationsToReplaceViews(true);
        refresh();
        if (listener != null) {
            listener.onDisplayingTypeReset();
        }
    }

    public void setListener(MainActivityMenuListener listener) {
        this.listener = listener;
    }

    public View getMenuTabsAndButtonView() {
        return menuTabsAndButtonView;
    }

    /**
     * Closes the suggested list's input and refreshes the crew list of the crew groups.
     */
    public void hideSuggestedAndCrews() {
        if (suggestedAddressesView != null) {
            suggestedAddressesView.closeInput();
        }

        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.refreshCrewList();
        }
    }

    /**
     * Stops work that must not run while paused. clear() disposes every subscription in the
     * composite but leaves it open for later additions such as onSaveOrderChanges.
     */
    public void onPause() {
        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.clearDisposables();
        }

        if (selectAddressesView != null) {
            suggestedAddressesView.closeInput();
        }

        if (mainMenuPagerView != null) {
            mainMenuPagerView.onPause();
        }

        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.dispose();
        }

        disposables.clear();
    }

    /**
     * Asks each child in a fixed order and stops at the first that handles the back press. The top
     * bar is first set to close by touch. Closing suggestions or the track list is also logged. A
     * handled comment back press counts only while special transport is active and a comment
     * exists; otherwise the remaining children are still asked.
     */
    public boolean handleBackPress() {
        topBarView.setCloseByTouching(true);

        if (suggestedAddressesView != null) {
            if (suggestedAddressesView.handleBackPress()) {
                AnalyticsProvider.getInstance().logSuggestedAddressesClosed();
                return true;
            }
        }

        if (crewGroupListView != null) {
            if (crewGroupListView.handleBackPress()) {
                return true;
            }
        }

        if (crewGroupDetailInfoPagerView != null) {
            if (crewGroupDetailInfoPagerView.handleBackPress()) {
                return true;
            }
        }

        if (specTransportRequestView != null) {
            if (specTransportRequestView.handleBackPress()) {
                return true;
            }
        }

        if (specTransportListView != null) {
            if (specTransportListView.handleBackPress()) {
                return true;
            }
        }

        if (addSpecTransportTypeView != null) {
            if (addSpecTransportTypeView.handleBackPress()) {
                return true;
            }
        }

        if (specTransportSetTimeView != null) {
            if (specTransportSetTimeView.handleBackPress()) {
                return true;
            }
        }

        if (specTransportWorkTypesListView != null) {
            if (specTransportWorkTypesListView.handleBackPress()) {
                return true;
            }
        }

        if (mainMenuPagerView != null) {
            if (mainMenuPagerView.handleBackPress()) {
                return true;
            }
        }

        if (requirementAdditionalView != null) {
            if (requirementAdditionalView.handleBackPress()) {
                return true;
            }
        }

        if (trackListView != null) {
            if (trackListView.handleBackPress()) {
                AnalyticsProvider.getInstance().logMenuHidden();
                return true;
            }
        }

        if (taxophoneWebView != null) {
            if (taxophoneWebView.handleBackPress()) {
                return true;
            }
        }

        if (commentView != null) {
            if (commentView.handleBackPress()) {
                if (SpecialTransportRepository.getInstance().isActive()
                        && OrderProvider.getInstance().hasComment()) {
                    return true;
                }
            }
        }

        if (specTransportAttrsListView != null) {
            if (specTransportAttrsListView.handleBackPress()) {
                return true;
            }
        }

        if (selectCrewListView != null) {
            if (selectCrewListView.handleBackPress()) {
                return true;
            }
        }

        return false;
    }

    public boolean isRestoreFlag() {
        return restoreFlag;
    }

    /**
     * Set by the host before a restore so that onSlideAnimationEnd turns an address state back
     * into its suggested list.
     */
    public void setRestoreByBackPress(boolean restoreByBackPress) {
        this.restoreByBackPress = restoreByBackPress;
    }

    @Override
    public void onCommentCleared() {
        commentView.clearComment();
    }

    /**
     * The host resets its crew groups first, then the crew list of the crew groups is refreshed.
     */
    @Override
    public void onSelectedCrewTypeChanged() {
        if (listener != null) {
            listener.onCrewGroupsReset();
        }

        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.refreshCrewList();
        }
    }

    /**
     * Ignored while crewTypeSelectable is false. The detail pager gets the type before the state
     * change, so the view shown by refresh() already has it.
     */
    @Override
    public void onCrewTypeSelected(CrewType crewType) {
        if (crewTypeSelectable) {
            crewGroupDetailInfoPagerView.setSelectedCrewType(crewType);
            setDisplayingType(AddressListener.SELECTING_CREW_TYPE);
            setShouldUseAnimationsToReplaceViews(true);
            refresh();

            AnalyticsProvider.getInstance().logCrewTypeSelected();
        }
    }

    /**
     * Needs both a crew and a host listener. The previous crew is reset before the new one is
     * stored on the preliminary order.
     */
    @Override
    public void onCrewClicked(Crew crew) {
        if (crew != null && listener != null) {
            OrderProvider.getInstance().resetCrew();
            OrderProvider.getInstance().setCrewSelected(true);
            OrderProvider.getInstance().getPreliminaryOrder().setCrew(crew);
            listener.onCrewSelected();
        }
    }

    public void onCrewTypeCleared() {
        if (listener != null) {
            listener.onCrewTypeCleared();
        }
    }

    @Override
    public void onAddressesUpdated() {
        if (listener != null) {
            listener.onAddressesEditRequested();
        }
    }

    @Override
    public void onSuggestedClicked() {
        suggestedAddressClicked = true;
    }

    @Override
    public void setPagerState(boolean pagerState) {
        mainMenuPagerView.setScrollable(pagerState);
    }

    /**
     * If the detail was opened from the crew list, it goes back to crew selection without
     * animation; otherwise the menu returns to the saved state and the host is told.
     */
    @Override
    public void onDetailCleared() {
        if (!crewListShown) {
            resetDisplayingType();
            refresh();
            if (listener != null) {
                listener.onDisplayingTypeReset();
            }
        } else {
            setShouldUseAnimationsToReplaceViews(false);
            showCrewSelection();
        }
    }

    /**
     * The detail pager is reloaded only when it is not the view being shown and special transport
     * is inactive; the crew groups always refresh.
     */
    @Override
    public void onGroupSelected() {
        if (crewGroupDetailInfoPagerView != null && displayingType != AddressListener.SELECTING_CREW_TYPE
                && !SpecialTransportRepository.getInstance().isActive()) {
            crewGroupDetailInfoPagerView.reloadView();
            crewGroupDetailInfoPagerView.refresh();
        }

        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.refresh();
        }
    }

    public void updatePages() {
        mainMenuPagerView.updatePages();
    }

    public void hideTabsInternal() {
        menuTabsAndButtonView.setVisibility(View.GONE);
    }

    public void hideCrewListInternal() {
        if (selectCrewListView != null) {
            selectCrewListView.setVisibility(View.GONE);
        }
    }

    /**
     * Closing from the top bar goes through the crew list's own back handling.
     */
    private void hideCrewListView(View view) {
        if (selectCrewListView != null) {
            selectCrewListView.handleBackPress();
        }
    }

    public void resetTabsAndButton() {
        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            menuTabsAndButtonView.refresh();
        }
    }

    /**
     * Same path as choosing "nothing selected" on the tab row.
     */
    public void resetMenu() {
        onTabSelected(DisplayingType.NOTHING_SELECTED);
    }

    /**
     * Starts the forward slide and fades this view to transparent over 150 ms. The slide's end
     * runs onSlideAnimationEnd. Before the first draw there is no animator and nothing happens.
     */
    public void hideSlideView() {
        if (slideAnimator != null) {
            slideAnimator.start();
            animate().alpha(0.0F)
                    .setDuration(150L)
                    .start();
        }
    }

    /**
     * Reverses the slide and fades back in. onSlideAnimationEnd ignores reversed runs, so no state
     * change follows.
     */
    public void showSlideView() {
        if (slideAnimator != null) {
            slideAnimator.reverse();
            animate().alpha(1.0F)
                    .setDuration(150L)
                    .start();
        }
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    public void refreshPagerView() {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.updateCurrentPage();
        }
    }

    /**
     * The layout params must be FrameLayout params, or the cast throws ClassCastException; the
     * margin is truncated to whole pixels.
     */
    public void setBottomMargin(float bottomMargin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.bottomMargin = (int) bottomMargin;
        setLayoutParams(params);

        requestLayout();
        invalidate();
    }

    @Override
    public void onReferralDone() {
        mainMenuPagerView.setScrollable(true);
    }

    @Override
    public void onReferralEdited() {
        mainMenuPagerView.setScrollable(false);
    }

    public boolean isSuggestedAddressClicked() {
        return suggestedAddressClicked;
    }

    public void setSuggestedAddressClicked(boolean suggestedAddressClicked) {
        this.suggestedAddressClicked = suggestedAddressClicked;
    }

    public AddressListener getDisplayingType() {
        return displayingType;
    }

    public io.reactivex.subjects.BehaviorSubject<Integer> getHeightMeasureSubject() {
        return heightMeasureSubject;
    }

    /**
     * Does nothing while the view is not displayed. The order matters: the menu container is laid
     * out first, then the top bar's indicator, the top bar and the tab row, then every child
     * redraws. The optional height report waits for the next layout pass. The tab row is set to
     * loading here and is not cleared in this method.
     */
    @Override
    public void refresh() {
        if (isDisplayed()) {
            if (menuTabsAndButtonView != null) {
                menuTabsAndButtonView.setLoading(true);
            }
            updateMenuViews();
            updateTopBarVisibility();
            updateTopBarView();
            updateTabsAndButtonView();
            clearViewStates();
            if (needToMeasureView) {
                needToMeasureView = false;
                notifyMenuHeightOnLayout();
            }
        }
    }

    /**
     * Keeps both tab rows in step with the page the user swiped to. The pre-order page changes the
     * tab state only in full mode. The tab row is refreshed for every page.
     */
    @Override
    public void onPageSelected(int page) {
        if (page == mainMenuPagerView.getPagerAdapter().paymentPage) {
            setTabsAndButtonDisplayingType(AddressListener.SELECTING_PAYMENT_OPTIONS);
            if (fullTabsAndButtonView != null) {
                fullTabsAndButtonView.setSelectedTab(1);
            }
        } else if (page == mainMenuPagerView.getPagerAdapter().requirementsPage) {
            setTabsAndButtonDisplayingType(AddressListener.SELECTING_REQUIREMENTS);
            if (fullTabsAndButtonView != null) {
                fullTabsAndButtonView.setSelectedTab(0);
            }
        } else if (page == mainMenuPagerView.getPagerAdapter().preOrderPage && OrderProvider.getInstance().isFullMode()) {
            setTabsAndButtonDisplayingType(AddressListener.SELECTING_PRE_ORDER_TIME);
            if (fullTabsAndButtonView != null) {
                fullTabsAndButtonView.setSelectedTab(2);
            }
        }
        menuTabsAndButtonView.refresh();
    }

    public void setTabsLoading(boolean loading) {
        menuTabsAndButtonView.setLoading(loading);
    }

    /**
     * Shared by onCrewTypeConfirmed and the detail-cleared path; it keeps whatever animation
     * setting the caller chose.
     */
    public void showCrewSelection() {
        setDisplayingType(AddressListener.SELECTING_CREW);
        refresh();
    }

    /**
     * Stores the comment, then returns to the special-transport request when that mode is active,
     * or to requirements otherwise.
     */
    private void onOrderCommentConfirmed() {
        OrderProvider.getInstance().setComment(commentView.getOrderComment());
        if (SpecialTransportRepository.getInstance().isActive()) {
            onTabSelected(DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        } else {
            onTabSelected(DisplayingType.SELECTING_REQUIREMENTS);
        }
    }

    @Override
    public void onCrewLinkOpened() {
        if (taxophoneWebView != null) {
            taxophoneWebView.openPartnerLinkInBrowser();
        }
    }

    @Override
    public void onFullOrderCommentConfirmed() {
        onOrderCommentConfirmed();
    }

    @Override
    public void onCommentConfirmed() {
        onOrderCommentConfirmed();
    }

    @Override
    public void onShowAvailableSpecialTransport() {
        // The chosen dates are saved before the available-transport list is requested.
        specTransportSetTimeView.saveDates();
    }

    /**
     * -1 means the request is valid; any other value is a message resource id shown in the city
     * offer dialog, and the order does not continue.
     */
    @Override
    public boolean canContinueSpecialTransportOrder() {
        int error = specTransportRequestView.getValidationError();
        if (error != -1) {
            showCityOfferDialog(error);
        }
        return error == -1;
    }

    /**
     * Does nothing when special transport is inactive or the list is already showing, so repeated
     * calls cause no extra refresh.
     */
    public void showSpecTransportAvailable() {
        if (SpecialTransportRepository.getInstance().isActive()
                && displayingType != AddressListener.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
            setDisplayingType(AddressListener.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            refresh();
            topBarView.setCloseByTouching(true);
        }
    }

    @Override
    public void onTechChosen(VehicleSlot vehicleSlot) {
        specTransportSetTimeView.setTransportItem(vehicleSlot);
    }

    /**
     * Returns to the saved state and also clears the crew on the preliminary order when one
     * exists, before telling the host.
     */
    @Override
    public void onBackToMenu() {
        resetDisplayingType();
        refresh();
        if (OrderProvider.getInstance().getPreliminaryOrder() != null) {
            OrderProvider.getInstance().getPreliminaryOrder().setCrew((Crew) null);
        }
        if (listener != null) {
            listener.onDisplayingTypeReset();
        }
    }

    @Override
    public void onSearchSpecialTransport() {
        if (addSpecTransportTypeView != null) {
            addSpecTransportTypeView.confirmSelection();
        }
    }

    /**
     * The two callbacks open the shared wrapper with different content: onAddRequested with the
     * comment view, onRemoveRequested with the phone view.
     */
    @Override
    public void onAddRequested() {
        setDisplayingType(AddressListener.ADDING_COMMENT);
        refresh();
    }

    @Override
    public void onRemoveRequested() {
        setDisplayingType(AddressListener.ADDING_PHONE);
        refresh();
    }

    @Override
    public void refreshFullTabs() {
        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.refresh();
        }
    }

    /**
     * An empty entry clears the phone to dial and a valid one is stored; both then go on to
     * requirements. An invalid number opens the error dialog, whose buttons call onCancelOrder or
     * onKeepOrder.
     */
    @Override
    public void onPhoneConfirmed() {
        String phoneToDial = phoneToDialView.getPhoneNumber();
        if (TextUtils.isEmpty(phoneToDial)) {
            OrderProvider.getInstance().setPhoneToDial(null);
        } else {
            boolean isValidPhone = AuthProvider.getInstance().isValidPhone(phoneToDial);
            if (isValidPhone) {
                OrderProvider.getInstance().setPhoneToDial(phoneToDial);
            } else {
                // The dialog only appears when the context is an AppCompatActivity. The method returns without
                // continuing either way.
                if (getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
                    androidx.appcompat.app.AppCompatActivity appCompatActivity = (androidx.appcompat.app.AppCompatActivity) getContext();
                    CancelOrderDialog phoneErrorDialog = new CancelOrderDialog();
                    phoneErrorDialog.setListener(this);
                    phoneErrorDialog.show(appCompatActivity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                }
                return;
            }
        }
        onTabSelected(DisplayingType.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onPreOrderTimeReset() {}

    @Override
    public void onAddressesLoaded() {}

    @Override
    public void onSuggestedListScrolled() {}

    /**
     * The availability reported by a child only enables or disables the footer button of the tab
     * row.
     */
    @Override
    public void onAvailabilityChanged(boolean enabled) {
        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.setFooterButtonState(enabled);
        }
    }

    @Override
    public void onPreOrderTimeSelected() {
        if (listener != null) {
            listener.onPreOrderTimeSelected();
        }
    }

    @Override
    public void onOrderChanged() {
        if (listener != null) {
            listener.onOrderDataChanged();
        }
    }

    /**
     * Clears crew-type selection and addresses, tells the host, then resets the display. Special
     * transport also resets its departure time after the reset.
     */
    public void onOrderReset() {
        if (crewGroupDetailInfoPagerView != null) {
            crewGroupDetailInfoPagerView.resetSelection();
        }

        if (selectAddressesView != null) {
            selectAddressesView.resetAddresses();
        }

        if (listener != null) {
            listener.onOrderDataChanged();
        }

        onDisplayReset();
        if (SpecialTransportRepository.getInstance().isActive()) {
            specTransportRequestView.initDepartureTime();
        }
    }

    /**
     * Rebuilds the pager and full tab row for reloaded order data, then returns to the menu when a
     * special-transport or partner crew type is active outside the address states. An ordinary
     * crew type with subgroups reopens crew-type selection in full mode. A partner crew type is
     * handed to the web view. Addresses are updated on both exit paths.
     */
    public void onOrderDataReloaded() {
        initMainMenuPager();
        initFullTabsAndButtonView();

        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.setUseAnimation(true);
            menuTabsAndButtonView.refresh();
        }

        if (topBarView != null) {
            topBarView.refresh();
        }

        if (selectAddressesView != null) {
            selectAddressesView.resetAddresses();
        }

        if (listener != null) {
            listener.onOrderDataChanged();
        }

        if (mainMenuPagerView != null) {
            mainMenuPagerView.reset();
        }

        SpecialTransportRepository specialTransportRepository = SpecialTransportRepository.getInstance();
        OrderProvider orderProvider = OrderProvider.getInstance();
        CrewTypesProvider crewTypesProvider = CrewTypesProvider.getInstance();

        if (specialTransportRepository.isActive()) {
            specTransportRequestView.initDepartureTime();
            // Leaving special transport is skipped while an address is being selected, so the
            // user's address editing is not interrupted.
            if (displayingType != AddressListener.SELECTING_DEPARTURE_ADDRESS && displayingType != AddressListener.SELECTING_ARRIVAL_ADDRESS) {
                onBackToMenu();
            }
        }

        CrewType crewType = crewTypesProvider.getSelectedCrewType();
        if (crewType != null && (crewType.isSpecialTransport() || crewType.isPartner()) && displayingType != AddressListener.SELECTING_DEPARTURE_ADDRESS
                && displayingType != AddressListener.SELECTING_ARRIVAL_ADDRESS) {
            onBackToMenu();
        }

        if (crewGroupListView != null && crewType != null && !crewType.isPartner() && !crewType.isSpecialTransport()) {
            // The selected type is replaced by the provider's matching entry; if none is found,
            // crewType becomes null and the later checks skip it.
            crewType = crewTypesProvider.getCrewTypeByType(crewType);
            crewGroupListView.setSuperGroup(crewType);
            if (orderProvider.isFullMode() && !specialTransportRepository.isActive() && crewType != null && !crewTypesProvider.getSubGroups(crewType).isEmpty()) {
                onTabSelected(DisplayingType.SELECTING_CREW_TYPE);
            }
        }

        if (selectCrewListView != null) {
            // The crew list starts unselectable and without a selection after every reload.
            selectCrewListView.setSelectable(false);
            selectCrewListView.resetSelection();
        }

        if (taxophoneWebView != null && crewType != null && crewType.isPartner()) {
            taxophoneWebView.setCrewType(crewType);
            if (selectAddressesView != null) {
                selectAddressesView.updateAddresses();
            }
            return;
        }

        if (selectAddressesView != null) {
            selectAddressesView.updateAddresses();
        }
    }

    /**
     * A changed requirement can change tab labels and the top bar, so all three views redraw.
     */
    @Override
    public void onRequirementUpdated() {
        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }

        if (topBarView != null) {
            topBarView.refresh();
        }

        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.refresh();
        }
    }

    /**
     * Refreshes the same three views as onRequirementUpdated, then tells the host.
     */
    public void onOrderCancelled() {
        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }

        if (topBarView != null) {
            topBarView.refresh();
        }

        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.refresh();
        }

        if (listener != null) {
            listener.onOrderCancelled();
        }
    }

    /**
     * Choosing another client also drops the phone to dial.
     */
    @Override
    public void onMainScreenShown() {
        OrderProvider.getInstance().setPhoneToDial(null);
        onTabSelected(DisplayingType.SELECTING_REQUIREMENTS);
    }

    /**
     * Public entry for the host to reload the available-transport list.
     */
    public void reloadSpecTransportList() {
        specTransportListView.reloadTechs();
    }

    public void hidePhoneView() {
        if (phoneToDialView != null) {
            phoneToDialView.hide();
        }
    }

    /**
     * The close handlers below all forward to a child's handleBackPress, so closing from the top
     * bar behaves like the back button for that screen. The track list's back handler also logs
     * the menu as hidden, while its close handler does not.
     */
    private void onTrackListClose(View view) {
        if (trackListView != null) {
            trackListView.handleBackPress();
        }
    }

    private void onTrackListBack(View view) {
        if (trackListView != null) {
            trackListView.handleBackPress();
            AnalyticsProvider.getInstance().logMenuHidden();
        }
    }

    private void onSuggestedClose(View view) {
        if (suggestedAddressesView != null) {
            AnalyticsProvider.getInstance().logSuggestedAddressesClosed();
            suggestedAddressesView.handleBackPress();
        }
    }

    private void onPagerClose(View view) {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.handleBackPress();
        }
    }

    private void onRequirementClose(View view) {
        if (requirementAdditionalView != null) {
            requirementAdditionalView.handleBackPress();
        }
    }

    private void onSpecListClose(View view) {
        if (specTransportListView != null) {
            specTransportListView.handleBackPress();
        }
    }

    private void onSpecRequestClose(View view) {
        if (specTransportRequestView != null) {
            specTransportRequestView.handleBackPress();
        }
    }

    private void onAddTypeClose(View view) {
        if (addSpecTransportTypeView != null) {
            addSpecTransportTypeView.handleBackPress();
        }
    }

    private void onCrewDetailClose(View view) {
        if (crewGroupDetailInfoPagerView != null) {
            crewGroupDetailInfoPagerView.handleBackPress();
        }
    }

    private void onCrewListClose(View view) {
        if (crewGroupListView != null) {
            crewGroupListView.handleBackPress();
        }
    }

    private void onAttrsClose(View view) {
        if (specTransportAttrsListView != null) {
            specTransportAttrsListView.handleBackPress();
        }
    }

    private void onSetTimeClose(View view) {
        if (specTransportSetTimeView != null) {
            specTransportSetTimeView.handleBackPress();
        }
    }

    private void onWorkTypesClose(View view) {
        if (specTransportWorkTypesListView != null) {
            specTransportWorkTypesListView.handleBackPress();
        }
    }

    private void onWebViewHide(View view) {
        if (taxophoneWebView != null) {
            taxophoneWebView.handleBackPress();
        }
    }

    private void onCommentClose(View view) {
        if (commentView != null) {
            commentView.handleBackPress();
        }
    }

    /**
     * End callbacks of the top-bar and tab-row show and hide animations; each finishes the change
     * by attaching or clearing the container.
     */
    private void showTopBar() {
        replaceView(R.id.top_bar_container, topBarView);
    }

    private void hideTopBar() {
        clearContainer(R.id.top_bar_container);
    }

    private void showTabsAndButton() {
        replaceView(R.id.menu_tabs_and_button_view_container, menuTabsAndButtonView);
    }

    private void hideTabsAndButton() {
        clearContainer(R.id.menu_tabs_and_button_view_container);
    }

    /**
     * Implemented by the host that places this menu. It gets state changes, height changes,
     * animation requests and order events, and must run the animations passed to onAnimationStart
     * for the view swaps to finish.
     */
    public interface MainActivityMenuListener {
        void onArrivalAddressRequested();

        void onArrivalRecent();

        void onDisplayingTypeReset();

        void onMenuRestored();

        void onMainContainerCollapsed();

        void onCrewTypesReset();

        void onOrderCancelled();

        void onCrewSelected();

        void onOrderDataChanged();

        void onOrderRequested();

        void onPreOrderTimeSelected();

        void onAnimationStart(View startContainer, View parentContainer, View parentBottomContainer, View[] animatingViews, int bottomViewHeight, int increaseHeight, AnimationTask.AnimationEndListener animationEndListener);

        void onAnimationStart(View startContainer, View parentContainer, View parentBottomContainer, View[] animatingViews, int increaseHeight, AnimationTask.AnimationEndListener animationEndListener);

        void onSelectionTypeChanged(AddressSelectionType type);

        void onAddressSelected(AddressSelectionType type, String address);

        void onDisplayingTypeChanged(AddressListener displayingType);

        void onTabsAndButtonShown(MenuTabsAndButtonView view);

        void onTabsAndButtonHidden(MenuTabsAndButtonView view);

        void onMenuHeightChanged(int height);

        void onCrewGroupsReset();

        void onCrewTypeCleared();

        void onAddressesEditRequested();

        void onDepartureSuggested();

        void onArrivalSuggested();

        void onAllAddressesEditing();
    }
}
