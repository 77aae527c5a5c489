/*
 * Gives code outside NewsAdapter a way to set its package-private context field.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public final class NewsAdapterBinder {

    public static void setContext(NewsAdapter newsAdapter, Context context) {
        newsAdapter.context = context;
    }
}
