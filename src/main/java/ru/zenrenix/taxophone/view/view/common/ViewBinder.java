/*
 * Lets generic list code fill rows without knowing the item type.
 */
package ru.zenrenix.taxophone.view.view.common;

import android.view.View;

/**
 * Fills an already inflated view with one item.
 */
public interface ViewBinder<T> {

    void bind(View view, T item);
}
