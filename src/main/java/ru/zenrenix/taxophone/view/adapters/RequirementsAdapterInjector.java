/*
 * Sets the context field of a RequirementsAdapter from outside that class, since the field is
 * reachable within this package.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public final class RequirementsAdapterInjector {

    /**
     * Writes the injected context field directly. This works because both classes share a package.
     */
    public static void injectContext(RequirementsAdapter adapter, Context context) {
        adapter.context = context;
    }
}
