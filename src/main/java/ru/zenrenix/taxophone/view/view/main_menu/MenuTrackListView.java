/*
 * Shows the order's route addresses in a RecyclerView and lets the user select, add and
 * drag-reorder them through an ItemTouchHelper. In UNCREATED_ORDER mode addresses are read from
 * and written back to OrderProvider's order details. In CREATED_ORDER mode they come from the
 * EditableOrder's raw addresses, converted to AddressBeforeCreating, and reordering is written to
 * that order. setDisplayType sets the mode; while it is unset no addresses load and no drag
 * starts. Row selection and deletion are forwarded to the Listener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.adapters.drag.AddressesReorderListener;
import ru.zenrenix.taxophone.view.adapters.drag.SwipeTouchCallback;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuTrackListView extends BaseView implements TrackListAdapter.Listener, AddressesReorderListener {

    //region --------------- Public objects ---------------

    public interface Listener {
        void onSelectionChanged();
        void onAddressesUpdated();
        void onAddAddressRequested();
        void onAddressSelected();
        void onBackRequested();
    }

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    //endregion

    //region --------------- Private objects ---------------

    private TrackListAdapter addressesAdapter;
    private EditableOrder updatedOrder;
    /**
     * Holds the same list object given to the adapter by setOrders; onOrdersChanged reads it back
     * after a reorder.
     */
    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private Listener listener;
    private ItemTouchHelper touchHelper;
    private ItemTouchHelper.Callback reorderCallback;
    /**
     * Null until setDisplayType is called.
     */
    private WorkMode workMode;

    //endregion

    //region --------------- Lifecycle ---------------

    public MenuTrackListView(Context context) {
        super(context);
        setupRecycler();
    }

    public MenuTrackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupRecycler();
    }

    public MenuTrackListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupRecycler();
    }

    //endregion

    //region --------------- Addresses ---------------

    private void handleAddressSelected(int address) {
        // Position 0 is the add-address row; every other position maps to address index position -
        // 1, so position 3 selects index 2.
        if (address == 0) {
            if (listener != null) {
                listener.onSelectionChanged();
                listener.onAddAddressRequested();
            }
        } else {
            if (workMode == WorkMode.UNCREATED_ORDER) {

                OrderProvider.getInstance().setSelectedArrivalIndex(address - 1);

            } else if (workMode == WorkMode.CREATED_ORDER) {

                Order createdOrder = OrderProvider.getInstance().getCurrentOrder();
                // With no EditableOrder yet, a new one is created from the current order's id and
                // registered with OrderProvider. If there is no current order nothing is stored,
                // but the listener is still notified below.
                if (updatedOrder == null) {
                    if (createdOrder != null) {
                        updatedOrder = new EditableOrder(createdOrder.getId());
                        updatedOrder.setSelectedAddressIndex(address - 1);
                        OrderProvider.getInstance().setUpdatedOrder(updatedOrder);
                    }
                } else {
                    updatedOrder.setSelectedAddressIndex(address - 1);
                    OrderProvider.getInstance().setUpdatedOrder(updatedOrder);
                }
            }

            if (listener != null) {
                listener.onSelectionChanged();
                listener.onAddressSelected();
            }
        }
    }

    private void setupRecycler() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_track_list_view, MenuTrackListView.this, true);
        addressesAdapter = new TrackListAdapter();
        // The cast selects the adapter's Listener role of this class, separately from the reorder
        // role passed to setTouchListener.
        addressesAdapter.setListener((TrackListAdapter.Listener)this);
        addressesAdapter.setTouchListener(this);

        RecyclerView addressesRecycler = v.findViewById(R.id.recycler);
        addressesRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        addressesRecycler.setAdapter(addressesAdapter);
        addressesAdapter.setOnItemSelectedListener(position -> handleAddressSelected(position));

        // The swipe callback gets the adapter and is kept so setDisplayType can pass the mode to
        // it later.
        reorderCallback = new SwipeTouchCallback(addressesAdapter);
        touchHelper = new ItemTouchHelper(reorderCallback);
        touchHelper.attachToRecyclerView(addressesRecycler);
    }

    /**
     * Возвращает список адресов, с которыми сейчас работает пользователь.
     *
     * @return список адресов или null.
     */
    private List<AddressBeforeCreating> getWorkingAddresses() {
        if (workMode == WorkMode.UNCREATED_ORDER) {

            // In UNCREATED_ORDER mode the order details' list is returned as it is, and may be
            // null.
            Order2 uncreatedOrder = OrderProvider.getInstance().getOrderDetails();
            if (uncreatedOrder != null) {
                return uncreatedOrder.getAddresses();
            }
        } else if (workMode == WorkMode.CREATED_ORDER) {

            if (updatedOrder != null) {
                List<AddressAfterCreating> afterCreatingAddresses = updatedOrder.getRawAddresses();
                List<AddressBeforeCreating> tempAddresses = new ArrayList<>();
                if (afterCreatingAddresses != null && !afterCreatingAddresses.isEmpty()) {
                    for (AddressAfterCreating address : afterCreatingAddresses) {
                        // Entries with no address text are dropped during conversion.
                        if (address == null || address.getAddress() == null || address.getAddress().isEmpty()) {
                            continue;
                        }
                        tempAddresses.add(new AddressBeforeCreating(address));
                    }

                    return tempAddresses;
                }
            }
        }

        // Also reached in CREATED_ORDER mode when the raw address list is null or empty, so
        // reloadAddresses then keeps the previous list.
        return null;
    }

    //endregion

    //region --------------- TrackListAdapter.Listener ---------------

    public void reloadAddresses() {
        List<AddressBeforeCreating> workingAddresses = getWorkingAddresses();
        if (workingAddresses != null) {
            // Copies the working list, so the adapter and onOrdersChanged share this copy and not
            // the provider's list.
            addresses = new ArrayList<>(workingAddresses);
            addressesAdapter.setOrders(addresses);
            addressesAdapter.notifyDataSetChanged();
        }
    }

    //endregion

    //region --------------- AddressesReorderListener ---------------

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // In UNCREATED_ORDER mode any row can be dragged. In CREATED_ORDER mode a drag starts only
        // when viewHolder.getLayoutPosition() is not 0. With the mode unset, no drag starts.
        if (workMode == WorkMode.UNCREATED_ORDER || (workMode == WorkMode.CREATED_ORDER && viewHolder.getLayoutPosition() != 0)) {
            touchHelper.startDrag(viewHolder);
        }
    }

    @Override
    public void onOrdersChanged() {
        // The adapter's current order of addresses, taken from the shared list.
        List<AddressBeforeCreating> updatedAddresses = getAddresses();

        if (workMode == WorkMode.UNCREATED_ORDER) {
            Order2 uncreatedOrder = OrderProvider.getInstance().getOrderDetails();
            // In UNCREATED_ORDER mode the new order is saved through OrderProvider. In
            // CREATED_ORDER mode it is only set on updatedOrder.
            uncreatedOrder.setAddresses(updatedAddresses);
            OrderProvider.getInstance().saveUncreatedOrder();
        } else if (workMode == WorkMode.CREATED_ORDER && updatedOrder != null) {
            updatedOrder.setAddresses(updatedAddresses);
        }
    }

    //endregion

    @Override
    public void onOrderDeleted() {
        if (listener != null) {
            // A deletion is reported to the listener as an address update.
            listener.onAddressesUpdated();
        }
    }

    /**
     * Передаёт нажатие "Back" слушателю.
     *
     * @return true - нажатие обработано.
     */
    public boolean handleBackPress() {
        // Handled only when a listener is set and the view is displayed; otherwise false lets the
        // caller handle it.
        if (listener != null && isDisplayed()) {
            listener.onBackRequested();
            return true;
        }

        return false;
    }

    //region --------------- Getters, setters ---------------

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public EditableOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(EditableOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setDisplayType(WorkMode workMode) {
        this.workMode = workMode;

        // Both null checks cover a call made before setupRecycler has created the adapter and the
        // callback.
        if (addressesAdapter != null) {
            addressesAdapter.setWorkMode(workMode);
        }

        if (reorderCallback != null) {
            ((SwipeTouchCallback) reorderCallback).setOrderState(workMode);
        }
    }

    //endregion
}
