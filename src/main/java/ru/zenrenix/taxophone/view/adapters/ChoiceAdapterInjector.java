/*
 * Sets ChoiceAdapter's package-visible context field directly, without component injection.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public final class ChoiceAdapterInjector {

    public static void injectContext(ChoiceAdapter fragment, Context context) {
        fragment.context = context;
    }
}
