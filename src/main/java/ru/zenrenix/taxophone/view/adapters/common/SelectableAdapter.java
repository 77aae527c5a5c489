/*
 * Base RecyclerView adapter with one optional selection listener. A subclass calls
 * bindClickListener for a view, and tapping that view reports the position given at bind time to
 * the OnItemSelectedListener, if one is set.
 */
package ru.zenrenix.taxophone.view.adapters.common;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemSelectedListener {
        void onSelected(int position);
    }

    private OnItemSelectedListener listener;

    private void notifySelected(int position, View view) {
        if (listener != null) {
            listener.onSelected(position);
        }
    }

    /**
     * The position is captured when binding, so the view must be rebound after items move for the
     * reported position to stay correct.
     */
    protected void bindClickListener(View view, int position) {
        view.setOnClickListener(v -> notifySelected(position, v));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
