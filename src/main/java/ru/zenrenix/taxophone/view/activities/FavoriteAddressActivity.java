/*
 * Shows the user's saved favourite addresses and lets them add, edit or delete one, switching
 * between a list mode and an editor mode held in the mode field. Each change of mode goes through
 * applyMode, which toggles the list, tabs, map and title views. In the editor the address comes
 * from a search view or the map tab and is kept in AddressManager's current order, which the save
 * path reads back. Loading, saving and deleting run on an io thread and report on the main thread,
 * with every subscription held in one CompositeDisposable. After a change the list is reloaded
 * and, on API 25 and later, launcher shortcuts for named favourites are rebuilt.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.address.AddressManager;
import ru.zenrenix.taxophone.provider.address.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.FavoriteAddresseeAdapter;
import ru.zenrenix.taxophone.view.view.ColoredTabLayout;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.NonSelectionCustomEditText;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.types.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.models.AddressSuggestion;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

/**
 * Acts as the listener for its own tabs, list adapter, suggestion view, map and map touch layer,
 * so callbacks from all of them land in the methods below and share the fields here.
 */
public class FavoriteAddressActivity extends RestartAppActivity implements TabLayout.OnTabSelectedListener,
        FavoriteAddresseeAdapter.OnItemClickListener,
        SuggestedAddressesView.FavoriteAddressEditListener,
        MapViewBase.MapListener,
        MapViewTouchableLayer.TouchableLayerListener {

    /**
     * Extra holding an int code for DisplayType; startNew writes NEW.ordinal(), which fromCode
     * turns back into NEW.
     */
    private static final String DISPLAY_TYPE_KEY = "display_type";
    /**
     * Extra put on shortcut intents for InitialActivity, carrying the favourite's id as a long.
     */
    private static final String FAVORITE_ADDRESS_ID_KEY = "FAVORITE_ID";

    /**
     * Every Rx subscription made here is added to this set, so onDestroy can dispose them and no
     * result reaches the views after the activity is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Static, so every instance reuses the same two transitions: the fade for mode and tab
     * switches, the auto transition for showing or hiding the error line.
     */
    private static final Transition fadeTransition = new Fade().setDuration(250);
    private static final Transition autoTransition = new AutoTransition().setDuration(250);

    private SuggestedAddressesView suggestedAddresses;

    private TopBarView topBar;
    private ColoredTabLayout tabLayout;
    private TextView emptyView;
    private Group addTitleGroup;
    private TextView errorView;

    private RecyclerView recyclerView;
    private FavoriteAddresseeAdapter favoritesAdapter;
    /**
     * Last non-empty list delivered by loadFavorites; it is also the list handed to the adapter,
     * so adapter positions index straight into it. It stays null until such a list arrives, and a
     * later empty or failed load leaves it unchanged.
     */
    private List<HistoryAddress> favorites;

    private NonSelectionCustomEditText nameEdit;
    /**
     * Favourite being edited, or the address picked in the editor. A non-null id sends a save to
     * updateFavorite; null or an id-less address sends it to saveNewFavorite.
     */
    private HistoryAddress editedFavorite;
    /**
     * Position taken from the last address picked in onFavoriteSelected; only updateFavorite reads
     * it.
     */
    private Integer serverId;

    private FooterButtonView addButton;
    private PinView pinView;
    private MapViewBase mapView;

    private ConstraintLayout rootLayout;

    /**
     * LIST by default; readDisplayType may switch it to NEW before the views are set up.
     */
    private DisplayType mode = DisplayType.LIST;

    /**
     * The setup order matters: the mode is read before setupList, which applies NEW mode;
     * bindViews comes first because every later step uses the bound views and the suggestion view
     * it creates; the tabs exist before applyMode selects one. The progress bar stays visible
     * until loadFavorites delivers a result or an error.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_addressees);

        readDisplayType();
        bindViews();
        setupTopBar();
        setupNameWatcher();
        setupTabs();
        resetPin();
        setProgressVisible(true);
        setupAddButton();
        setupHeader();
        initMap();
        setupTouchLayer();
        setupList();

        loadFavorites();
    }

    /**
     * Disposes pending loads and saves, releases the suggestion view and hides the error line
     * before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }

        if (suggestedAddresses != null)
            suggestedAddresses.release();

        setErrorMessage(null);
        super.onDestroy();
    }

    /**
     * Cancels a pending onMapIdle posted by a touch-up so it cannot fire while paused. The map is
     * paused under the same condition onResume uses to resume it, so the two calls stay paired:
     * only in the editor with the map tab showing.
     */
    @Override
    protected void onPause() {
        if (hideHandler != null && hideRunnable != null) {
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler = null;
            hideRunnable = null;
        }
        if (mapView != null && mode == DisplayType.NEW && isMapTabSelected()) {
            mapView.pauseMap();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null && mode == DisplayType.NEW && isMapTabSelected()) {
            mapView.resumeUpdates();
        }
    }

    /**
     * In the editor, back discards the picked address and name and returns to the list without
     * leaving; only in list mode does it reach the suggestion view and the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (mode == DisplayType.NEW) {
            clearSelectedAddress();
            mode = DisplayType.LIST;
            applyMode();
        } else {
            if (suggestedAddresses != null)
                suggestedAddresses.handleBackPress();

            super.onBackPressed();
        }
    }

    @Override
    public void resetFlags() {

    }

    /**
     * While in the editor, shows the suggestion view's progress bar; in list mode nothing happens.
     */
    @Override
    public void clearPreliminaryOrder() {
        if (mode == DisplayType.NEW && suggestedAddresses != null) {
            suggestedAddresses.setProgressBarVisibility(true);
        }
    }

    /**
     * Lowers a lifted pin and stops its animation once it is down; a pin already down is left
     * alone.
     */
    @Override
    public void createDialogs() {
        if (pinView.isLifted()) {
            pinView.lowerPin(this::stopPinOnClear);
        }
    }

    private void stopPinOnClear() {
        pinView.stopAnimation();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onSuggestionClicked(AddressSuggestion address) {
    }

    @Override
    public void onMapPointPicked(GpsLocation point) {
    }

    /**
     * Clearing the search also clears the shared current order, so a save made right after finds
     * no address and shows the no-address error.
     */
    @Override
    public void onSearchCleared() {
        AddressManager.getInstance().setCurrentOrder(null);

        if (suggestedAddresses != null)
            suggestedAddresses.reload();
    }

    /**
     * The tab's tag, "manual" or "map" as set in setupTabs, picks which editor panel switchTab
     * shows.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        tabLayout.setTabHighlighted(tab, true);
        switchTab(tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        tabLayout.setTabHighlighted(tab, false);
    }

    @Override
    public void onFavoriteSelected(AddressBeforeCreating address) {
        HistoryAddress addr = new HistoryAddress(address);
        serverId = address.getPosition();

        // When a stored favorite is being edited, the newly picked address keeps its id and sort
        // key, so saving updates that entry instead of inserting a new one. serverId is kept for
        // saveAddressWithId.
        if (editedFavorite != null && editedFavorite.getId() != null) {
            addr.setId(editedFavorite.getId());
            addr.setSortKey(editedFavorite.getSortKey());
        }

        // Even when nothing was being edited, the picked address is stored here; without an id it
        // still leads onSaveClicked to saveNewFavorite.
        editedFavorite = addr;

        // A picked address lifts the disable left by an earlier error; setErrorMessage(null) alone
        // hides the text but never re-enables the button.
        addButton.setEnabled(true);
        setErrorMessage(null);
    }

    /**
     * Runs only in the editor. On the map tab a lifted pin is lowered and stopped once down, while
     * a pin already down is stopped after 250 ms. The suggestion list is then reset and its
     * progress bar hidden.
     */
    @Override
    public void onSuggestionsReady() {
        if (mode == DisplayType.NEW) {
            if (pinView != null && isMapTabSelected()) {
                if (pinView.isLifted()) {
                    pinView.lowerPin(this::stopPinOnSuggestions);
                } else {
                    new Handler().postDelayed(this::stopPinAfterDelay, 250);
                }
            }

            if (suggestedAddresses != null) {
                suggestedAddresses.resetAddressList();
                suggestedAddresses.setProgressBarVisibility(false);
            }
        }
    }

    private void stopPinAfterDelay() {
        pinView.stopAnimation();
    }

    private void stopPinOnSuggestions() {
        pinView.stopAnimation();
    }

    /**
     * The title group holding the name field stays hidden until showNewAddressMode makes it
     * visible.
     */
    private void setupHeader() {
        ImageView icon = findViewById(R.id.favorite_icon);
        icon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.disabled_marker_color));
        addTitleGroup.setVisibility(View.GONE);
        nameEdit.setHint(R.string.favorite_addr_activity_new_addr_title);
    }

    /**
     * Makes the text of the tab at tabPosition bold and every other tab's text normal. It walks
     * the TabLayout's first child, whose children are the tab views, and restyles any TextView
     * inside them. For highlightTab(1) the map tab turns bold and the search tab returns to
     * normal.
     */
    private void highlightTab(int tabPosition) {
        ViewGroup tabLayoutContainer = ((ViewGroup) tabLayout.getChildAt(0));

        final int containerCount = tabLayoutContainer.getChildCount();

        for (int i = 0; i < containerCount; i++) {
            ViewGroup container = ((ViewGroup) tabLayoutContainer.getChildAt(i));
            final int tabCount = container.getChildCount();

            for (int j = 0; j < tabCount; j++) {
                View tab = container.getChildAt(j);
                if (tab instanceof TextView) {
                    ((TextView) tab).setTypeface(null, i == tabPosition ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Any edit clears the error line and re-enables the add button, except emptying the text while
     * the button is already enabled, which changes nothing. For example, after the empty-name
     * error disables the button, typing one character enables it and hides the message.
     */
    private void setupNameWatcher() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (addButton.isEnabled() && TextUtils.isEmpty(s))
                    return;

                addButton.setEnabled(true);
                setErrorMessage(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The top bar's click goes to onNavigationClick, which calls onBackPressed, so it follows the
     * same mode-dependent back behaviour.
     */
    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setButtonsVisible(true, false);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        topBar.setClickListener(this::onNavigationClick);
        topBar.setTitle(getString(R.string.menu_item_favorite_addresses));
        topBar.applyStyle();
        topBar.refresh();
    }

    /**
     * Tabs stay hidden until the editor opens. Titles, tags and icons must keep the same order:
     * index 0 is the "manual" search tab and index 1 the "map" tab, which isMapTabSelected and
     * highlightTab(1) rely on. The listener is added before the first tab is selected, and bold
     * text for that tab is set explicitly.
     */
    private void setupTabs() {
        tabLayout.setVisibility(View.GONE);

        String[] tabs = {getResources().getString(R.string.addresses_tabs_title_search), getResources().getString(R.string.select_address_from_map_label)};
        String[] tags = {"manual", "map"};
        Drawable[] icons = new Drawable[]{
                ContextCompat.getDrawable(this, R.drawable.ic_history),
                ContextCompat.getDrawable(this, R.drawable.ic_nearest)
        };
        tabLayout.setTabs(tabs, tags, icons);
        tabLayout.addOnTabSelectedListener(this);
        selectTab(tabLayout.getTabAt(0));

        highlightTab(0);
    }

    /**
     * Null-safe because getTabAt returns null for an index with no tab.
     */
    private void selectTab(TabLayout.Tab tab) {
        if (tab != null) {
            tab.select();
            tabLayout.setTabHighlighted(tab, true);
        }
    }

    private void setupAddButton() {
        addButton.setText(R.string.favorite_addr_activity_add_new_addr);
        addButton.setClickListener(this::onFooterButtonClick);
    }

    /**
     * The adapter's edit callback passes a position that editFavorite uses to index favorites.
     * When the activity was started in NEW mode, the editor is applied here, in the last setup
     * step before loading.
     */
    private void setupList() {
        favoritesAdapter = new FavoriteAddresseeAdapter();
        favoritesAdapter.setOnItemSelectedListener(this);
        favoritesAdapter.setOnEditListener(this::editFavorite);

        recyclerView.setAdapter(favoritesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (mode == DisplayType.NEW) {
            applyMode();
        }
    }

    /**
     * Starts the pin hidden, lowered and without a pencil; showMapTab makes it visible when the
     * map tab opens.
     */
    private void resetPin() {
        if (pinView != null) {
            pinView.setVisibility(View.GONE);
            pinView.setLifted(false, null);
            pinView.setPoint(3);
            pinView.setShowPencil(false);
        }
    }

    /**
     * Position 1 is the "map" tab by the order set in setupTabs; a null tab layout counts as not
     * selected.
     */
    private boolean isMapTabSelected() {
        return tabLayout != null && tabLayout.getSelectedTabPosition() == 1;
    }

    /**
     * The view is built in code and added to addresses_container, and its favourite-edit callbacks
     * arrive at this activity.
     */
    private void setupSuggestions() {
        suggestedAddresses = new SuggestedAddressesView(this);
        suggestedAddresses.setSelectionType(AddressSelectionType.DEPARTURE);
        suggestedAddresses.setDisplayType(SuggestedAddressesView.DisplayType.NEW_FAVORITE);
        suggestedAddresses.setFavoriteAddressEditListener(this);
        // The entrance typed here belongs to the favourite (saving asks for it).
        suggestedAddresses.setEditable(true);
        addViewToContainer(R.id.addresses_container, suggestedAddresses);
    }

    /**
     * Touches on this layer go to onMapTouchEvent, which drives the pin and then forwards the
     * event to the map container.
     */
    private void setupTouchLayer() {
        MapViewTouchableLayer touchableLayer = findViewById(R.id.map_touchable_layer);
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);
    }

    /**
     * The factory may return null; map calls elsewhere run only after a null check on mapView. The
     * map container stays hidden until the map tab opens, and the map starts at the point from
     * MapSettings without animation.
     */
    private void initMap() {
        findViewById(R.id.map_container).setVisibility(View.GONE);
        mapView = new MapViewFactory().create(this, this);

        if (mapView != null) {
            addViewToContainer(R.id.map_container, mapView);
            mapView.moveToPoint(MapSettings.getInstance().toMapView(), false);
            mapView.setFavoriteAddressEditListener(this);
        }
    }

    /**
     * The list is read on an io thread and shown on the main thread; a failure is logged and then
     * shown as an empty list.
     */
    private void loadFavorites() {
        disposables.add(
                AddressManager.getInstance()
                        .loadFavoriteAddressList()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::showFavorites,
                                this::onLoadFailed
                        )
        );
    }

    private void onLoadFailed(Throwable error) throws Exception {
        Logger.getInstance().logException(error);
        showFavorites(null);
    }

    /**
     * The progress bar is hidden in every case. A null or empty list only shows the empty message,
     * leaving the field and the adapter items as they were.
     */
    private void showFavorites(List<HistoryAddress> favorites) {
        setProgressVisible(false);

        if (favorites == null || favorites.isEmpty()) {
            showEmptyList();
            return;
        }

        this.favorites = favorites;

        favoritesAdapter.setItems(this.favorites);
        favoritesAdapter.notifyDataSetChanged();
    }

    /**
     * The message appears only in list mode, so a load finishing while the editor is open leaves
     * it hidden.
     */
    private void showEmptyList() {
        if (mode == DisplayType.LIST) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.favorite_addr_activity_empty_list_msg);
        }
    }

    /**
     * Opens the editor for the favourite at this position: its address becomes the shared current
     * order, which the suggestion view and map tab read, and keeping it in editedFavorite makes
     * the save update it rather than add a new one.
     */
    private void editFavorite(int position) {
        HistoryAddress favorite = this.favorites.get(position);
        AddressBeforeCreating currentAddress = new AddressBeforeCreating(favorite);
        AddressManager.getInstance().setCurrentOrder(currentAddress);
        editedFavorite = favorite;
        mode = DisplayType.NEW;

        applyMode();
    }

    /**
     * Single place that turns the mode field into visible state. List mode clears name focus,
     * hides the pin and recentres the map on the default point; editor mode first selects the
     * search tab, then lays out the editor. The top bar is refreshed in both cases so a changed
     * title appears.
     */
    private void applyMode() {
        if (mode == DisplayType.LIST) {
            clearFocus(nameEdit);
            showListMode();

            if (pinView != null) {
                if (!pinView.isLifted())
                    pinView.setLifted(false);

                pinView.setVisibility(View.GONE);
            }

            if (mapView != null) {
                mapView.moveToPoint(MapSettings.getInstance().toMapView(), false);
            }
        } else if (mode == DisplayType.NEW) {
            selectTab(tabLayout.getTabAt(0));
            showNewAddressMode();
        }

        topBar.refresh();
    }

    /**
     * suggestedAddresses is used without a null check because bindViews creates it before any mode
     * is applied.
     */
    private void showListMode() {
        TransitionManager.beginDelayedTransition(rootLayout, fadeTransition);
        recyclerView.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
        addTitleGroup.setVisibility(View.GONE);

        suggestedAddresses.setViewExpanded(true);

        findViewById(R.id.map_container).setVisibility(View.GONE);

        topBar.setTitle(getString(R.string.menu_item_favorite_addresses));
        addButton.setText(R.string.favorite_addr_activity_add_new_addr);
    }

    /**
     * Button label and title depend on editedFavorite: null gives the add texts, anything else the
     * update texts. The name is prefilled only when both a current order and an edited favourite
     * exist, as editFavorite sets them.
     */
    private void showNewAddressMode() {
        TransitionManager.beginDelayedTransition(rootLayout, fadeTransition);
        if (editedFavorite == null) {
            addButton.setText(R.string.favorite_addr_activity_new_addr_add);
            topBar.setTitle(getString(R.string.favorite_addr_activity_add_new_addr));
        } else {
            addButton.setText(R.string.deprecated_version_dialog_negative_btn);
            topBar.setTitle(getString(R.string.favorite_addr_activity_update_addr));
        }

        tabLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        suggestedAddresses.resetAddressList();

        suggestedAddresses.setViewExpanded(true);

        addTitleGroup.setVisibility(View.VISIBLE);

        if (AddressManager.getInstance().getCurrentOrder() != null && editedFavorite != null) {
            nameEdit.setText(editedFavorite.getName());
        }

        // For a new entry, the limit is checked against the last loaded list. Reaching it disables
        // the add button through showErrorRes, and the message text routes to the limit-reached string.
        if ((editedFavorite == null || editedFavorite.getId() == null)
                && favorites != null && favorites.size() >= AddressManager.getInstance().getFavoritesLimit()) {
            // The message text must equal the matching case in getErrorMessageRes. If the limit
            // were 10 and ten favourites were loaded, opening a new entry shows the limit message;
            // with nine it does not.
            Exception exception = new Exception("Favorites list limit reached");
            Logger.getInstance().logException(exception);
            showErrorRes(getErrorMessageRes(exception));
        }
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * The footer button serves both modes: in the list it opens the editor, in the editor it
     * saves.
     */
    private void onFooterButtonClick(View view) {
        if (mode == DisplayType.LIST) {
            mode = DisplayType.NEW;
            applyMode();
        } else if (mode == DisplayType.NEW) {
            onSaveClicked();
        }
    }

    /**
     * Checks run in order, each showing its own message and returning: name, then entrance, then
     * address. isEntranceMissing is false when no address is set, so a missing address passes the
     * entrance check and is caught by the next one. Only after all pass is the progress bar shown;
     * the path then depends on whether the edited favourite carries an id.
     */
    private void onSaveClicked() {
        if (TextUtils.isEmpty(nameEdit.getText())) {
            showEmptyNameError();
            return;
        }

        boolean isEntranceFilled = !isEntranceMissing();

        if (!isEntranceFilled) {
            showEntranceWarning();

            if (suggestedAddresses != null)
                suggestedAddresses.focusEntrance();

            return;
        }

        AddressBeforeCreating address = AddressManager.getInstance().getCurrentOrder();

        if (address == null) {
            showNoAddressError();
            return;
        }

        if (editedFavorite != null && editedFavorite.getId() != null) {
            setProgressVisible(true);
            updateFavorite(address);
        } else {
            setProgressVisible(true);
            saveNewFavorite(address);
        }
    }

    /**
     * Builds the entry from the current order but keeps the edited favourite's id. The name starts
     * as the old one and is overwritten by the trimmed field text. Success runs resetState;
     * failure goes to logError, which hides the progress bar.
     */
    private void updateFavorite(AddressBeforeCreating address) {
        HistoryAddress historyAddress = new HistoryAddress(address);
        historyAddress.setId(editedFavorite.getId());
        historyAddress.setName(editedFavorite.getName());

        if (nameEdit.getText() != null) {
            historyAddress.setName(nameEdit.getText().toString().trim());
        }

        disposables.add(
                AddressManager.getInstance()
                        .saveAddressWithId(historyAddress, serverId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::resetState,
                                this::logError
                        )
        );
    }

    /**
     * Deletion runs on an io thread; the row leaves the local list only after it succeeds, and a
     * failure leaves the list untouched and shows the generic message.
     */
    @Override
    public void onFavoriteDeleteRequested(HistoryAddress address, int index) {
        disposables.add(
                AddressManager.getInstance()
                        .deleteFavorite(address)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> onFavoriteRemoved(index),
                                this::onUnexpectedError
                        )
        );
    }

    private void onFavoriteRemoved(int index) throws Exception {
        removeFavorite(index);
    }

    /**
     * index must be valid for favorites, the same list the adapter shows. After removal, rows from
     * index onward are rebound so their positions match the shifted list; with four rows and index
     * 1 the list drops to three and rows from position 1 are refreshed. Shortcuts are rebuilt only
     * on API 25 and later, where ShortcutManager exists.
     */
    private void removeFavorite(int index) {
        favorites.remove(index);
        favoritesAdapter.notifyItemRemoved(index);
        favoritesAdapter.notifyItemRangeChanged(index, favorites.size());

        if (favorites.isEmpty()) {
            showEmptyList();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }
    }

    /**
     * Built from the current order with the trimmed name; success goes through resetAfterChange,
     * failure through logError.
     */
    private void saveNewFavorite(AddressBeforeCreating address) {
        HistoryAddress historyAddress = new HistoryAddress(address);

        if (nameEdit.getText() != null) {
            historyAddress.setName(nameEdit.getText().toString().trim());
        }

        disposables.add(
                AddressManager.getInstance()
                        .saveFavoriteAddress(historyAddress)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::resetAfterChange,
                                this::logError
                        )
        );
    }

    /**
     * Unlike the update path, saving a new favourite also flushes pending analytics events after
     * the state reset.
     */
    private void resetAfterChange() {
        resetState();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }

        AnalyticsProvider.getInstance().sendPendingEvents();
    }

    /**
     * Returns to the list after a save: the editing state is cleared before applyMode, then the
     * picked address and name are cleared and the list is reloaded so the saved entry appears.
     */
    private void resetState() {
        editedFavorite = null;
        mode = DisplayType.LIST;
        applyMode();
        clearSelectedAddress();
        loadFavorites();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }
    }

    /**
     * Unknown tags fall through to the search tab; a null tag does nothing. Opening the map tab
     * clears any error and enables the button while the name field is hidden there.
     */
    private void switchTab(Object tabData) {
        if (tabData == null) return;

        TransitionManager.beginDelayedTransition(rootLayout, fadeTransition);

        switch (tabData.toString()) {
            case "map":
                showMapTab();
                setErrorMessage(null);
                highlightTab(1);
                addButton.setEnabled(true);
                break;
            case "manual":
            default:
                showSearchTab();
                highlightTab(0);
                break;
        }
    }

    /**
     * Turning off geocoding from the map position keeps map movement from changing the address
     * while searching. The pin is lowered and hidden once lowering finishes.
     */
    private void showSearchTab() {
        if (mapView != null) {
            mapView.setCanGeocodeFromMapPosition(false);
        }

        addTitleGroup.setVisibility(View.VISIBLE);
        findViewById(R.id.map_container).setVisibility(View.GONE);

        if (pinView != null) {
            pinView.setLifted(false, this::hidePin);
        }

        if (suggestedAddresses != null) {
            suggestedAddresses.resetAddressList();
        }
    }

    /**
     * Shows the map with the pin down. With a current address it jumps there after 300 ms and
     * animates there again 300 ms later; with none and a Google map it moves to the default point
     * after 100 ms.
     */
    private void showMapTab() {
        clearFocus(nameEdit);
        addTitleGroup.setVisibility(View.GONE);

        if (pinView != null) {
            pinView.setLifted(false);
            pinView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.map_container).setVisibility(View.VISIBLE);

        if (mapView != null) {
            mapView.resumeUpdates();

            AddressBeforeCreating address = AddressManager.getInstance().getCurrentOrder();

            if (address != null) {
                // delay moves the rest of the chain off the main thread, which is why observeOn is
                // applied a second time before the animated move.
                GpsLocation destination = new GpsLocation(address.getLatitude(), address.getLongitude());
                // Show the selected point first, then animate to it once the map has settled
                disposables.add(
                        Completable.timer(300, TimeUnit.MILLISECONDS)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnComplete(() -> showMapPoint(destination))
                                .delay(300, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        () -> moveMapAnimated(destination),
                                        Logger.getInstance()::logException
                                ));
            } else if (mapView instanceof GoogleMapView) {
                GpsLocation defaultPoint = MapSettings.getInstance().toMapView();
                disposables.add(
                        Completable.timer(100, TimeUnit.MILLISECONDS)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        () -> moveMapInstant(defaultPoint),
                                        Logger.getInstance()::logException
                                )
                );
            }
        }
    }

    /**
     * Used as the pin's lowering callback in showSearchTab.
     */
    private void hidePin() {
        pinView.setVisibility(View.GONE);
    }

    private void moveMapAnimated(GpsLocation destination) throws Exception {
        mapView.moveToPoint(destination, true);
    }

    private void moveMapInstant(GpsLocation defaultPoint) throws Exception {
        mapView.moveToPoint(defaultPoint, false);
    }

    /**
     * A press cancels any pending idle check, lifts the pin and lets the map geocode its new
     * centre. A release schedules onMapIdle 250 ms later, kept in hideHandler and hideRunnable so
     * the next press or onPause can cancel it. Every event, moves included, is then forwarded to
     * the map container so the map still handles the gesture.
     */
    @Override
    public void onMapTouchEvent(MotionEvent event) {
        if (pinView != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (hideHandler != null && hideRunnable != null) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler = null;
                hideRunnable = null;
            }

            if (!pinView.isLifted())
                pinView.setLifted(true);

            if (mapView != null) {
                mapView.setCanGeocodeFromMapPosition(true);
                mapView.refreshPosition();
            }
        } else if (pinView != null && event.getAction() == MotionEvent.ACTION_UP) {
            hideHandler = new Handler();
            hideRunnable = this::onMapIdle;
            hideHandler.postDelayed(hideRunnable, 250);
        }

        findViewById(R.id.map_container).dispatchTouchEvent(event);
    }

    /**
     * A lifted pin stays up when nothing is loading and no address is set; otherwise it is lowered
     * and updatePinVisibility picks its animation. A pin already down only plays its animation.
     */
    @Override
    public void onMapIdle() {
        if (pinView.isLifted()) {
            if (!AddressProvider.getInstance().isLoading() && AddressManager.getInstance().getCurrentOrder() == null) {
                return;
            }

            pinView.lowerPin(this::updatePinVisibility);
        } else {
            pinView.playAnimation();
        }
    }

    private void updatePinVisibility() {
        // With an address and nothing loading the pin is stopped first; without an address it is only animated while loading
        if (AddressManager.getInstance().getCurrentOrder() != null && !AddressProvider.getInstance().isLoading()) {
            pinView.stopAnimation();
        } else if (!AddressProvider.getInstance().isLoading()) {
            return;
        }
        pinView.playAnimation();
    }

    private void stopPinOnDrag() {
        pinView.stopAnimation();
    }

    @Override
    public void onMapDragStart(MotionEvent event) {
    }

    @Override
    public void onMapDragEnd(MotionEvent event) {
    }

    /**
     * First timer step in showMapTab: moves the map to the point and lowers a lifted pin, stopping
     * its animation once down.
     */
    private void showMapPoint(GpsLocation point) throws Exception {
        mapView.moveToPoint(point, true);

        if (pinView != null && pinView.isLifted()) {
            pinView.lowerPin(this::stopPinOnDrag);
        }
    }

    /**
     * Clears the edit state, the name field, the shared current order and the suggestion view's
     * selection, so the next editor session starts empty.
     */
    private void clearSelectedAddress() {
        editedFavorite = null;
        nameEdit.setText(null);
        AddressManager.getInstance().setCurrentOrder(null);

        if (suggestedAddresses != null)
            suggestedAddresses.clearSelection();
    }

    /**
     * Every error shown here disables the add button; a name edit, a picked address or opening the
     * map tab enables it again.
     */
    private void showErrorRes(int msgResId) {
        TransitionManager.beginDelayedTransition(rootLayout, autoTransition);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(msgResId);
        addButton.setEnabled(false);
    }

    /**
     * Switches to the search tab, where the name field is visible, and posts the focus request so
     * it runs on a later pass of the main thread's queue.
     */
    private void showEmptyNameError() {
        selectTab(tabLayout.getTabAt(0));
        nameEdit.post(this::focusNameField);
        hideKeyboard();
        showErrorRes(R.string.favorite_addr_activity_empty_name_error_msg);
    }

    private void focusNameField() {
        nameEdit.requestFocus();
    }

    private void showNoAddressError() {
        if (suggestedAddresses != null)
            suggestedAddresses.showAddressRequired();

        hideKeyboard();
        showErrorRes(R.string.favorite_addr_activity_no_address_error_msg);
    }

    /**
     * True only when OrderProvider requires an entrance, an address is set and its entrance is
     * empty.
     */
    private boolean isEntranceMissing() {
        AddressBeforeCreating address = AddressManager.getInstance().getCurrentOrder();
        return OrderProvider.getInstance().isEntranceRequired() && address != null && TextUtils.isEmpty(address.getEntrance());
    }

    /**
     * The entrance label string is passed as the warning's format argument; setErrorMessage also
     * disables the button.
     */
    private void showEntranceWarning() {
        setErrorMessage(getString(R.string.entrance_required_warning, getString(R.string.address_editable_entrance)));
    }

    /**
     * Acts only in the editor on the search tab, and toggles the soft input rather than hiding it
     * outright.
     */
    private void hideKeyboard() {
        if (!isMapTabSelected() && mode != DisplayType.LIST) {
            InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));

            if (imm != null)
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * A null message makes the line INVISIBLE, keeping its space, and leaves the button as it was;
     * any text shows the line and disables the button.
     */
    private void setErrorMessage(String msg) {
        TransitionManager.beginDelayedTransition(rootLayout, autoTransition);
        if (msg == null) {
            errorView.setText(null);
            errorView.setVisibility(View.INVISIBLE);
        } else {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(msg);
            addButton.setEnabled(false);
        }
    }

    /**
     * Shared failure handler for saves: hides the progress bar shown by onSaveClicked, logs, and
     * maps the error to a message.
     */
    private void logError(Throwable error) {
        setProgressVisible(false);
        Logger.getInstance().logException(error);
        showErrorRes(getErrorMessageRes(error));
    }

    /**
     * Chooses the message by exact error text. "Favorites list limit reached", as thrown in
     * showNewAddressMode, gives the limit message; "Item with the same name exists" gives the
     * duplicate-name message; a null error, empty text or anything else gives the generic string.
     */
    private int getErrorMessageRes(Throwable throwable) {
        if (throwable == null || TextUtils.isEmpty(throwable.getMessage())) {
            return R.string.dialog_about_unable_to_cancel_order_title;
        }

        switch (throwable.getMessage()) {
            case "Favorites list limit reached":
                return R.string.favorite_addr_activity_limit_reached_error_msg;
            case "Item with the same name exists":
                return R.string.favorite_addr_activity_name_exists_error_msg;
            default:
                return R.string.dialog_about_unable_to_cancel_order_title;
        }
    }

    private void onUnexpectedError(Throwable throwable) {
        Logger.getInstance().logException(throwable);
        showErrorRes(R.string.dialog_about_unable_to_cancel_order_title);
    }

    /**
     * The accent tint is applied to the indeterminate drawable only below Lollipop.
     */
    private void setProgressVisible(boolean visible) {
        ProgressBar progressBar = findViewById(R.id.load_progress);
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.accent), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * setupSuggestions runs here so the suggestion view exists before any later step, applyMode
     * included, uses it.
     */
    private void bindViews() {
        this.rootLayout = findViewById(R.id.root);

        this.topBar = findViewById(R.id.favor_addr_top_bar_view);
        this.tabLayout = findViewById(R.id.new_favor_addr_tab_layout);
        this.emptyView = findViewById(R.id.addresses_empty);
        this.addTitleGroup = findViewById(R.id.add_new_favorite_title_group);
        this.recyclerView = findViewById(R.id.favor_addr_recycler);

        this.nameEdit = findViewById(R.id.favorite_name);

        this.errorView = findViewById(R.id.favorite_error);
        this.pinView = findViewById(R.id.position_pin);
        this.addButton = findViewById(R.id.add_new_favor_addr);

        setupSuggestions();
    }

    /**
     * With no intent or no extras the mode stays LIST, as when launched through start.
     */
    private void readDisplayType() {
        Intent intent = getIntent();

        if (intent == null)
            return;

        Bundle bundle = intent.getExtras();

        if (bundle == null)
            return;

        mode = DisplayType.fromCode((Integer) bundle.get(DISPLAY_TYPE_KEY));
    }

    /**
     * Pending idle check posted on a map touch-up; both are null when nothing is pending.
     */
    private Handler hideHandler;
    private Runnable hideRunnable;

    /**
     * Opens in list mode, since no display-type extra is passed.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, FavoriteAddressActivity.class));
    }

    /**
     * Opens straight into the editor: NEW.ordinal() is 1, which fromCode maps back to NEW.
     */
    public static void startNew(Context context) {
        Intent intent = new Intent(context, FavoriteAddressActivity.class);
        intent.putExtra(DISPLAY_TYPE_KEY, DisplayType.NEW.ordinal());
        context.startActivity(intent);
    }

    /**
     * Callers reach this only on API 25 and later. When shortcuts are disabled or special
     * transport is active, existing shortcuts are left as they are. The favourite list is loaded
     * again here rather than taken from the field, so the shortcuts follow what was stored.
     */
    private void updateShortcuts() {
        if (OrderProvider.getInstance().areShortcutsEnabled() && !SpecialTransportRepository.getInstance().isActive()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List<ShortcutInfo> infos = new ArrayList<>();

            disposables.add(AddressManager.getInstance().loadFavoriteAddressList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            favoriteAddresses -> {
                                publishShortcuts(infos, shortcutManager, favoriteAddresses);
                            },
                            Logger.getInstance()::logException
                    )
            );
        }
    }

    /**
     * Sorts with RecentAddressComparator and makes one shortcut for each named favourite, up to
     * five; unnamed ones are skipped, and the size check uses continue, so later entries add
     * nothing. With seven named favourites, the first five after sorting get shortcuts. All
     * dynamic shortcuts are then replaced by this set, while a null or empty list just removes
     * them.
     */
    private void publishShortcuts(List<ShortcutInfo> infos, ShortcutManager shortcutManager, List<HistoryAddress> favoriteAddresses) throws Exception {
        if (favoriteAddresses != null && !favoriteAddresses.isEmpty()) {
            Collections.sort(favoriteAddresses, new HistoryAddress.RecentAddressComparator());

            for (HistoryAddress address : favoriteAddresses) {
                String addressName = address.getName();
                if (addressName == null || addressName.isEmpty() || infos.size() >= 5)
                    continue;

                // The shortcut id is the favourite's id as text, so each favourite maps to one
                // shortcut.
                String id = address.getId() + "";
                String name = addressName;
                ShortcutInfo shortcut = new ShortcutInfo.Builder(FavoriteAddressActivity.this, id)
                        .setShortLabel(name)
                        .setIcon(Icon.createWithResource(FavoriteAddressActivity.this, R.drawable.ic_bookmark))
                        .setIntent(createFavoriteIntent(address.getId()))
                        .build();
                infos.add(shortcut);
            }

            shortcutManager.removeAllDynamicShortcuts();
            shortcutManager.setDynamicShortcuts(infos);
        } else {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    /**
     * Each shortcut opens InitialActivity with the favourite's id in an extra; an action is set
     * because a shortcut's intent must have one, and the new-task flag lets it start from the
     * launcher.
     */
    private Intent createFavoriteIntent(long addressId) {
        Intent innerIntent = new Intent(FavoriteAddressActivity.this, InitialActivity.class);
        innerIntent.setAction(Intent.ACTION_VIEW);
        innerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        innerIntent.putExtra(FAVORITE_ADDRESS_ID_KEY, addressId);
        return innerIntent;
    }

    /**
     * Constant order matters: startNew sends the ordinal, and fromCode maps 0 to LIST and 1 to
     * NEW.
     */
    private enum DisplayType {
        LIST,
        NEW;

        /**
         * Any code other than 1 falls to the default branch and gives LIST.
         */
        static DisplayType fromCode(int code) {
            switch (code) {
                default:
                case 0:
                    return LIST;
                case 1:
                    return NEW;
            }
        }
    }
}
