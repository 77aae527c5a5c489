/*
 * Binds TariffsView's text view by id and sets it back to null on unbind. Calling unbind a second
 * time throws.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class TariffsView_ViewBinding implements Unbinder {

    private TariffsView target;

    public TariffsView_ViewBinding(TariffsView target, View source) {
        this.target = target;

        // Throws when R.id.tariffs_content is absent from source or is not a TextView.
        target.tariffsTextView = Utils.findRequiredViewAsType(source, R.id.tariffs_content, "field 'tariffsTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        TariffsView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.tariffsTextView = null;
    }
}
