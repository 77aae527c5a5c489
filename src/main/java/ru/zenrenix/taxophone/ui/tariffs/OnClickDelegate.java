/*
 * Adapts the app's ClickListener to Android's View.OnClickListener. It ignores the clicked view
 * and does nothing when the listener is null.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;

import ru.zenrenix.taxophone.ui.callbacks.Contracts;

final class OnClickDelegate implements View.OnClickListener {

    final Contracts.ClickListener clickListener;

    OnClickDelegate(Contracts.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void onClick(View view) {
        if (clickListener != null) {
            clickListener.onAction();
        }
    }

}
