/*
 * A FrameLayout that inflates the yes/no attribute row into itself from every constructor, so the
 * row exists whether the view is created in code or from XML.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.R;

/**
 * Row of a yes/no requirement: the name (attr_name) and a checkbox image (image_view).
 * Only inflates the row; the adapters find its children by id and bind them.
 */
public class AttributeCheckbox extends FrameLayout {

    public AttributeCheckbox(Context context) {
        super(context);
        init();
    }

    public AttributeCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AttributeCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // attachToRoot true places the row's views inside this frame. The view keeps no reference
        // to them and adds no behaviour.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_checkbox, this, true);
    }
}
