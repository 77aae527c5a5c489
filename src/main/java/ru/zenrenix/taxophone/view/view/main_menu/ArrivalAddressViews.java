/*
 * Shows the arrival address row of the current order, read from the OrderProvider singleton, and
 * turns taps on that row into edits of the order or into listener callbacks. Each refresh while
 * displayed rebuilds the container from the order. When special transport is active the container
 * is hidden. Each AddressView gets four click handlers that capture its index and whether it was
 * the last arrival address when it was built. The shared state is the selected arrival index in
 * OrderProvider and the awaitingAddition flag, which onAddAddressClick sets and the next
 * addAddressView clears.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.animation.ViewAnimationUtils;
import ru.zenrenix.taxophone.view.dialog.ArrivalAddressDeleteDialog;
import ru.zenrenix.taxophone.view.view.types.AddressDisplayType;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class ArrivalAddressViews extends BaseView implements ArrivalAddressDeleteDialog.ArrivalAddressDeleteListener {

    /**
     * Holds the AddressView children. deselectAll and setLoadingIndicator cast its children to
     * AddressView, so only AddressView instances should be added to it.
     */
    private LinearLayout addressesLayout;

    private ArrivalAddressListener listener;

    /**
     * Set when an empty arrival address has just been appended. The next addAddressView clears it
     * and fires onAddressesReady, so that callback comes once per addition.
     */
    private boolean awaitingAddition;

    public ArrivalAddressViews (Context context, AttributeSet attrs) {
        super (context, attrs);

        bindViews ();
    }

    public ArrivalAddressViews (Context context, AttributeSet attrs, int styleResId) {
        super (context, attrs, styleResId);

        bindViews ();
    }

    /**
     * Inflates with attachToRoot true, so the returned view is this view. Both constructors must
     * call this before anything else, because every other method uses addressesLayout.
     */
    private void bindViews () {
        LayoutInflater inflater = LayoutInflater.from (getContext ());
        View view = inflater.inflate(R.layout.layout_arrival_address_views, this, true);

        addressesLayout = (LinearLayout) view.findViewById (R.id.arrival_addresses_layout);
    }

    /**
     * Clears the container and resets visibility, then either hides the container or adds one
     * AddressView for index count - 1. For example, with an address count of 3 the row is built
     * for index 2.
     */
    private void rebuildAddresses () {
        addressesLayout.removeAllViews ();

        resetVisibility();

        final Order2 order = OrderProvider.getInstance().getOrderDetails();

        int count = order.getAddressCount();
        // The check runs after resetVisibility, so with special transport active the container
        // ends up GONE even though the reset had just made it visible.
        if (SpecialTransportRepository.getInstance().isActive()) {
            addressesLayout.setVisibility(View.GONE);
            return;
        }
        addressesLayout.setVisibility(VISIBLE);
        addAddressView (count - 1);
    }

    /**
     * Running animations are stopped first. A still-running fade could otherwise overwrite the
     * forced VISIBLE state and alpha of 1 after this method returns.
     */
    private void resetVisibility () {
        ViewAnimationUtils.stopAnimation (this);
        ViewAnimationUtils.stopAnimation (addressesLayout);

        if (getVisibility() != VISIBLE)
        {
            setVisibility (VISIBLE);
        }
        if (getAlpha () != 1)
        {
            setAlpha (1);
        }
        if (addressesLayout.getVisibility() != VISIBLE)
        {
            addressesLayout.setVisibility (VISIBLE);
        }
        if (addressesLayout.getAlpha () != 1)
        {
            addressesLayout.setAlpha (1);
        }
    }

    /**
     * The tapped index becomes the selected arrival index even when no listener is set. After
     * that, the last row asks for a new address and any other row resets the selection.
     */
    private void onAddressClick (int index, boolean isLast, View view) {
        OrderProvider.getInstance().setSelectedArrivalIndex (index);

        if (listener != null) {
            if (isLast) {
                listener.onAddAddressRequested();
            }
            else {
                listener.onSelectionReset();
            }
        }
    }

    /**
     * On the last row this asks the listener for a new address. On any other row it opens a
     * confirmation dialog that carries the index in its arguments. The dialog reports back through
     * onDeleteConfirmed, because this view is its listener. The context cast means the view must
     * be hosted in a FragmentActivity.
     */
    private void onDeleteAddressClick (boolean isLast, int index, View view) {
        if (isLast) {
            listener.onAddAddressRequested();
        }
        else {
            ArrivalAddressDeleteDialog deleteDialog = new ArrivalAddressDeleteDialog ();
            deleteDialog.setListener(this);

            Bundle dialogArg = new Bundle();
            dialogArg.putInt("ARRIVAL_ADDRESS_DELETE_INDEX", index);

            deleteDialog.setArguments(dialogArg);
            deleteDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
        }
    }

    /**
     * On a non-last row this hides the tapped control and appends an empty arrival address. It
     * then selects the new address as the last index, shows its row, refreshes and reports the
     * addition. For example, a count of 2 becomes 3 after the append, so arrivalIndex is 2.
     */
    private void onAddAddressClick (boolean isLast, final View view) {
        if (isLast) {
            listener.onAddAddressRequested();
        }
        else {
            // Set before addAddressView runs, so that call consumes the flag and notifies the
            // listener.
            awaitingAddition = true;

            view.setVisibility (View.GONE);

            // Добавление пустого адреса прибытия и его выбор
            OrderProvider.getInstance().getOrderDetails().addArrivalAddress(null);

            final Order2 order = OrderProvider.getInstance().getOrderDetails();
            int count = order.getAddressCount();
            final int arrivalIndex = count - 1;

            OrderProvider.getInstance().setSelectedArrivalIndex(arrivalIndex);

            addAddressView (arrivalIndex);

            // When the view is displayed, refresh clears the container and rebuilds the row for
            // the new last index. By then awaitingAddition is already false, so onAddressesReady
            // is not fired a second time.
            refresh();

            AnalyticsProvider.getInstance().reportArrivalAddressAdded();
        }
    }

    /**
     * Acts only on the last row and only when a listener is set.
     */
    private void onEntranceClick (boolean isLast, View view) {
        if (listener == null) return;
        if (!isLast) return;

        listener.onAddAddressRequested();
    }

    /**
     * isLastArrivalAddress is read once here and captured, together with index, by all four
     * handlers. A row keeps these values until the next rebuild.
     */
    private void addAddressView (int index) {
        AddressView addressView = new AddressView (getContext ());
        addressView.setDisplayingType (AddressDisplayType.ARRIVAL);
        addressView.setArrivalIndex (index);

        final Order2 order = OrderProvider.getInstance().getOrderDetails();
        boolean isLastArrivalAddress = order.isLastArrivalAddress();

        addressView.setOnAddressClickListener (view -> onAddressClick (index, isLastArrivalAddress, view));
        addressView.setOnEntranceClickListener (view -> onEntranceClick (isLastArrivalAddress, view));
        addressView.setDeleteAddressClickListener (view -> onDeleteAddressClick (isLastArrivalAddress, index, view));
        addressView.setOnAddAddressClickListener (view -> onAddAddressClick (isLastArrivalAddress, view));

        addressesLayout.addView (addressView);

        // Requires a listener whenever awaitingAddition is true, because the listener is called
        // without a null check.
        if (awaitingAddition) {
            awaitingAddition = false;
            listener.onAddressesReady();
        }
    }

    /**
     * Does nothing while isDisplayed returns false, so the rows can go stale until the next
     * refresh while the view is displayed.
     */
    @Override
    public void refresh () {
        if (!isDisplayed()) return;

        rebuildAddresses ();
    }

    /**
     * Removes the address, then picks the new selection against the remaining list, where last =
     * size - 1. For example, if 3 addresses remain, last is 2: deleting index 2 selects 1, and
     * deleting index 0 keeps 0.
     */
    @Override
    public void onDeleteConfirmed (int index) {
        final Order2 order = OrderProvider.getInstance().getOrderDetails();

        order.removeArrivalAddress(index);

        int last = order.getAddresses().size() - 1;
        if (index >= last)
        {
            OrderProvider.getInstance().setSelectedArrivalIndex(last - 1);
        }
        else
        {
            OrderProvider.getInstance().setSelectedArrivalIndex(index);
        }

        if (listener != null)
        {
            listener.onAddressRemoved();
        }

        refresh ();
        AnalyticsProvider.getInstance().reportArrivalAddressDeleted();
    }

    /**
     * -1 means no selection, matching the negative checks in ensureFirstSelected and
     * setLoadingIndicator. Each child row is then cleared.
     */
    public void deselectAll () {
        OrderProvider.getInstance().setSelectedArrivalIndex(-1);

        final int childCount = addressesLayout.getChildCount ();
        for (int i = 0; i < childCount; i++) {
            AddressView addressView = (AddressView) addressesLayout.getChildAt (i);
            addressView.deselect();
        }
    }

    /**
     * Acts only when nothing is selected (a negative index): it selects index 0 and rebuilds.
     */
    public void ensureFirstSelected () {
        if (OrderProvider.getInstance().getSelectedArrivalIndex() < 0) {
            OrderProvider.getInstance().setSelectedArrivalIndex(0);
            final View view = addressesLayout.getChildAt (0);
            refresh ();
        }
    }

    public void setListener (ArrivalAddressListener ArrivalAddressListener) {
        listener = ArrivalAddressListener;
    }

    /**
     * Uses the selected arrival index directly as the child position. If there is no child at that
     * position, getChildAt returns null and nothing happens.
     */
    public void setLoadingIndicator (boolean loading) {
        int index = OrderProvider.getInstance().getSelectedArrivalIndex();
        if (index >= 0) {
            AddressView addressView = (AddressView) addressesLayout.getChildAt(index);
            if (addressView != null)
            {
                addressView.setLoadingIndicator(loading);
            }
        }
    }

    /**
     * Callbacks the host gives through setListener. Some paths call it without a null check, so it
     * should be set before the user can tap.
     */
    public interface ArrivalAddressListener {
        void onAddAddressRequested ();
        void onAddressesReady ();
        void onAddressRemoved ();
        void onSelectionReset ();
    }
}
