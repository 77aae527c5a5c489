/*
 * A FrameLayout that inflates the numeric attribute row, with its value field and step controls,
 * from each constructor, whether the view is created in code or inflated from XML.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.R;

/**
 * Row of a numeric requirement: the name (attr_name), the value field (number_value) between
 * the minus (value_minus) and plus (value_plus) steps.
 * Only inflates the row; the adapters find its children by id and bind them.
 */
public class AttributeNumber extends FrameLayout {

    public AttributeNumber(Context context) {
        super(context);
        init();
    }

    public AttributeNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AttributeNumber(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // attachToRoot true makes the row's views children of this frame. The steps have no click
        // handling here.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_number, this, true);
    }
}
