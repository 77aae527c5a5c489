/*
 * Callbacks for the actions on one history entry, each given the entry the action was chosen for;
 * the interface keeps no state and sets no call order.
 */
package ru.zenrenix.taxophone.view.auth.history;

import ru.zenrenix.taxophone.provider.order.data.Order;

/**
 * Actions offered for one order-history entry; each receives the entry the sheet was opened for.
 */
public interface OrderHistoryOptionsListener {
    void onDeleteOrder(Order historyEntry);

    void onInsertArrival(Order historyEntry);

    void onInsertDeparture(Order historyEntry);

    void onRepeatReverse(Order historyEntry);

    void onViewChat(Order historyEntry);

    void onViewTrack(Order historyEntry);
}
