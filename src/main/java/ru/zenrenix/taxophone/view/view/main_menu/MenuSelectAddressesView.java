/*
 * The address block: a departure AddressView and an ArrivalAddressViews list, for which this view
 * is the ArrivalAddressListener. Taps on the departure row and the arrival callbacks are turned
 * into AddressesListener calls; this view only passes events on. updateAddresses redraws both
 * parts and then reports onAddressesLoaded, so every refresh and reset also notifies the host.
 * displayingType, set by the host, decides which row shows the loading indicator.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.AnimationTask;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.types.AddressDisplayType;
import ru.zenrenix.taxophone.view.view.types.AddressDisplayingType;

/**
 * The address block of the main menu: the departure row and the arrival rows
 * (ArrivalAddressViews) of the order being composed. Taps on the rows ask the listener to open the
 * address search or the list of all addresses.
 */
public class MenuSelectAddressesView extends BaseView implements ArrivalAddressViews.ArrivalAddressListener {

    public interface AddressesListener {
        /**
         * The departure row was tapped.
         */
        void onDepartureSuggested();

        /**
         * The departure entrance was tapped.
         */
        void onSuggestedDepartureSelected();

        /**
         * An arrival was tapped, or a new arrival is wanted.
         */
        void onArrivalSuggested();

        /**
         * An empty stop was added and selected.
         */
        void onArrivalAddressRequested();

        /**
         * All the addresses are to be edited in one list (the host's own callers ask for it).
         */
        void onEditAllAddressRequested();

        /**
         * An arrival was removed.
         */
        void onAddressesUpdated();

        /**
         * The rows were redrawn from the order.
         */
        void onAddressesLoaded();

        /*
         * The three below are not raised by this view; the host implements them for its own
         * callers.
         */

        void onSuggestedListScrolled();

        void onAnimationStart(View startContainer, View parentContainer, View parentBottomContainer, View[] animatingViews, int bottomViewHeight, int increaseHeight, AnimationTask.AnimationEndListener animationEndListener);

        void onAnimationStart(View startContainer, View parentContainer, View parentBottomContainer, View[] animatingViews, int increaseHeight, AnimationTask.AnimationEndListener animationEndListener);
    }

    /**
     * The departure row; its address and entrance taps go to separate callbacks.
     */
    private AddressView departureView;
    /**
     * The arrival rows; their events come back through the ArrivalAddressListener methods below.
     */
    private ArrivalAddressViews arrivalViews;

    private AddressesListener listener;

    /**
     * Which address is being chosen; the loading indicator goes to its row.
     */
    private AddressDisplayingType displayingType = AddressDisplayingType.SELECTING_DEPARTURE_ADDRESS;

    public MenuSelectAddressesView(Context context) {
        super(context);
        initViews();
    }

    public MenuSelectAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuSelectAddressesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_addresses_view, this, true);

        departureView = findViewById(R.id.departure_address_view);
        // Set before the click listeners so the row is drawn as the departure row.
        departureView.setDisplayingType(AddressDisplayType.DEPARTURE);
        departureView.setOnAddressClickListener(this::onDepartureClick);
        departureView.setOnEntranceClickListener(this::onDepartureEntranceClick);

        arrivalViews = findViewById(R.id.arrival_address_views);
        // This view receives the arrival events and passes them on to its own listener.
        arrivalViews.setListener(this);
    }

    public void setListener(AddressesListener listener) {
        this.listener = listener;
    }

    public void setDisplayingType(AddressDisplayingType displayingType) {
        // Null is ignored, so the previous type, the departure one at the start, stays in place.
        if (displayingType != null) {
            this.displayingType = displayingType;
        }
    }

    @Override
    public void refresh() {
        updateAddresses();
    }

    /**
     * Redraws the rows from the order.
     */
    public void updateAddresses() {
        // Departure first, then the arrivals; the listener is told only after both have been
        // redrawn.
        departureView.updateView();
        arrivalViews.refresh();
        if (listener != null) {
            listener.onAddressesLoaded();
        }
    }

    /**
     * Drops the arrival selection and the loading indicators, then redraws the rows (the order
     * was reset or reloaded).
     */
    public void resetAddresses() {
        // The selection is dropped before the redraw so that the rows are drawn without it.
        arrivalViews.deselectAll();
        departureView.setLoadingIndicator(false);
        updateAddresses();
    }

    /**
     * Shows or hides the loading indicator on the row of the address being chosen.
     */
    public void setLoading(boolean loading) {
        // Every type other than SELECTING_ARRIVAL_ADDRESS, the default included, puts the
        // indicator on the departure row.
        if (displayingType == AddressDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
            arrivalViews.setLoadingIndicator(loading);
        } else {
            departureView.setLoadingIndicator(loading);
        }
    }

    private void onDepartureClick(View view) {
        if (listener != null) {
            listener.onDepartureSuggested();
        }
    }

    private void onDepartureEntranceClick(View view) {
        if (listener != null) {
            listener.onSuggestedDepartureSelected();
        }
    }

    /**
     * Adding a stop ends in the same onArrivalSuggested call as tapping a filled stop
     * (onSelectionReset), so the host opens the same search for both.
     */
    @Override
    public void onAddAddressRequested() {
        // The first arrival of an empty route has index 0.
        arrivalViews.ensureFirstSelected();
        // The listener is called after the first arrival has been selected, so it finds that
        // selection in place.
        if (listener != null) {
            listener.onArrivalSuggested();
        }
    }

    @Override
    public void onAddressesReady() {
        if (listener != null) {
            listener.onArrivalAddressRequested();
        }
    }

    @Override
    public void onAddressRemoved() {
        if (listener != null) {
            listener.onAddressesUpdated();
        }
    }

    /**
     * A filled arrival was tapped (it is the selected one now): it is chosen anew, as an empty
     * one is.
     */
    @Override
    public void onSelectionReset() {
        // Same callback as onAddAddressRequested, so the host cannot tell the two cases apart.
        if (listener != null) {
            listener.onArrivalSuggested();
        }
    }
}
