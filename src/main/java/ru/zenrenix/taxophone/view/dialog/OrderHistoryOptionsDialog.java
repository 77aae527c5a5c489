/*
 * Shows a bottom-anchored popup of actions for one order from the history: repeat reversed, insert
 * as departure, insert as arrival, view track, view chat and delete. setHistoryEntry must be
 * called before the view is created, because the bind methods read historyEntry. Options that do
 * not fit the entry's addresses or the current OrderProvider settings are hidden. onCreateView
 * strips the title and background, inflates and binds the options, and positions the window, and
 * onStart sets the slide-up animation. Any tap dismisses the dialog, then routes by view id to the
 * listener callback that receives the same Order.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.data.Order;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.view.auth.history.OrderHistoryOptionsListener;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class OrderHistoryOptionsDialog extends BaseDialog
{
    /**
     * Must be non-null before onCreateView, since the bind methods call getFirstAddress and
     * getLastAddress on it.
     */
    private Order historyEntry;

    private OrderHistoryOptionsListener listener;

    /**
     * Gives the window's pixel offset from the bottom edge: extra_large_margin plus twice
     * small_margin, each truncated to int before the arithmetic. For example, 24.5 and 8.5 give 24
     * + 8 * 2 = 40. Returns 0 when the fragment has no context.
     */
    private int computeBottomMargin()
    {
        Context context = getContext();

        if (context == null)
        {
            return 0;
        }

        return (int)context.getResources().getDimension(R.dimen.extra_large_margin) + (int)context.getResources().getDimension(R.dimen.small_margin) * 2;
    }

    private void bindOptions(View root)
    {
        // Each bind method configures its own row independently, so the order of these calls does
        // not matter.
        bindRepeatReverse(root);
        bindInsertDeparture(root);
        bindInsertArrival(root);
        bindViewTrack(root);
        bindViewChat(root);
        bindDeleteOrder(root);
    }

    private void applyWindowLayout(Window window)
    {
        // With Gravity.BOTTOM, layoutParams.y is measured up from the bottom edge, so the popup
        // floats by the computed margin above the screen bottom.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        layoutParams.y = computeBottomMargin();
        window.setAttributes(layoutParams);
    }

    /**
     * An address counts as empty when it is absent, or when it has neither text nor coordinates;
     * either text alone or coordinates alone is enough to keep it usable.
     */
    private boolean isEmptyOrder(AddressAfterCreating address)
    {
        return address == null
            || (TextUtils.isEmpty(address.getAddress()) && !address.hasCoordinates());
    }

    /**
     * The reversed trip uses the last address as departure and the first as arrival. The option is
     * hidden only when both ends are empty, so one usable end keeps it visible.
     */
    private void bindRepeatReverse(@NonNull View root)
    {
        AddressAfterCreating depAddress = historyEntry.getLastAddress();
        AddressAfterCreating arrAddress = historyEntry.getFirstAddress();
        TextView view = root.findViewById(R.id.order_history_repeat_reverse);

        if (isEmptyOrder(depAddress) && isEmptyOrder(arrAddress))
        {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setText(R.string.order_history_repeat_reverse);
            view.setOnClickListener(this::onOptionSelected);
        }
    }

    /**
     * Offered only when the order's first address is usable.
     */
    private void bindInsertDeparture(@NonNull View root)
    {
        AddressAfterCreating arrAddress = historyEntry.getFirstAddress();
        TextView view = root.findViewById(R.id.order_history_insert_departure);

        if (isEmptyOrder(arrAddress))
        {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setText(R.string.order_history_insert_departure);
            view.setOnClickListener(this::onOptionSelected);
        }
    }

    private void bindInsertArrival(@NonNull View root)
    {
        AddressAfterCreating depAddress = historyEntry.getLastAddress();
        TextView view = root.findViewById(R.id.order_history_insert_arrival);

        // Hidden when the last address is empty or when OrderProvider currently has destination
        // input disabled.
        if (isEmptyOrder(depAddress) || !OrderProvider.getInstance().isDestinationEnabled())
        {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setText(R.string.order_history_insert_arrival);
            view.setOnClickListener(this::onOptionSelected);
        }
    }

    /**
     * Track viewing and deletion have no conditions, so both rows are always shown and wired.
     */
    private void bindViewTrack(@NonNull View root)
    {
        TextView view = root.findViewById(R.id.order_history_view_track);

        view.setText(R.string.order_history_view_track);
        view.setOnClickListener(this::onOptionSelected);
    }

    private void bindViewChat(@NonNull View root)
    {
        OrderProvider orderProvider = OrderProvider.getInstance();
        TextView view = root.findViewById(R.id.order_history_view_chat);
        // Visibility follows the provider's current chat availability, not anything stored in the
        // history entry.
        boolean isChatAvailable = orderProvider.isChatAvailable();

        if (!isChatAvailable)
        {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setText(R.string.order_history_view_chat);
            view.setOnClickListener(this::onOptionSelected);
        }
    }

    private void bindDeleteOrder(@NonNull View root)
    {
        TextView view = root.findViewById(R.id.order_history_delete_order);

        view.setText(R.string.order_history_delete_order);
        view.setOnClickListener(this::onOptionSelected);
    }

    /**
     * The lint suppression covers the switch on R.id values, which needs them to be compile-time
     * constants.
     */
    @SuppressLint("NonConstantResourceId")
    private void onOptionSelected(View view)
    {
        // Dismisses before dispatching, so the popup closes on every tap, including when no
        // listener is set or the chat check below fails.
        dismiss();

        if (listener != null)
        {
            switch (view.getId())
            {
                case R.id.order_history_delete_order:
                    listener.onDeleteOrder(historyEntry);
                    break;

                case R.id.order_history_insert_arrival:
                    listener.onInsertArrival(historyEntry);
                    break;

                case R.id.order_history_insert_departure:
                    listener.onInsertDeparture(historyEntry);
                    break;

                case R.id.order_history_repeat_reverse:
                    listener.onRepeatReverse(historyEntry);
                    break;

                case R.id.order_history_view_chat:
                    // Chat availability is checked again at tap time because it may have changed
                    // since binding; if it is gone, the tap only closes the popup.
                    OrderProvider orderProvider = OrderProvider.getInstance();

                    if (orderProvider.isChatAvailable())
                    {
                        listener.onViewChat(historyEntry);
                    }

                    break;

                case R.id.order_history_view_track:
                    listener.onViewTrack(historyEntry);
                    break;
            }
        }
    }

    public void setHistoryEntry(Order historyEntry)
    {
        this.historyEntry = historyEntry;
    }

    public void setListener(OrderHistoryOptionsListener listener)
    {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Returns no view when there is no dialog or window, for example when the fragment is not
        // being shown as a dialog.
        Dialog dialog = getDialog();

        if (dialog == null)
        {
            return null;
        }

        Window window = dialog.getWindow();

        if (window == null)
        {
            return null;
        }

        // The title feature must be requested before content is set. The transparent background
        // leaves only the inflated layout visible. The view is inflated unattached, for the
        // fragment to add.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View root = inflater.inflate(R.layout.layout_orders_history_options_dialog, container, false);
        bindOptions(root);
        applyWindowLayout(window);
        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog == null)
        {
            return;
        }

        Window window = dialog.getWindow();

        if (window == null)
        {
            return;
        }

        // The slide-up animation is applied each time the dialog starts, after the window exists.
        window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp);
    }
}
