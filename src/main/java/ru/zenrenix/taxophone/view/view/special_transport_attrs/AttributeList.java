/*
 * A FrameLayout that inflates the list-choice attribute row from each of its constructors, so the
 * row is built whether the view comes from code or from XML.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.R;

/**
 * Row of a requirement chosen from a list: the name (attr_name), the chosen value (attr_value)
 * and an arrow (layout_attr_arrow).
 * Only inflates the row; the adapters find its children by id and bind them.
 */
public class AttributeList extends FrameLayout {

    public AttributeList(Context context) {
        super(context);
        init();
    }

    public AttributeList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AttributeList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // attachToRoot true nests the row's views directly in this frame. No child references are
        // kept here and no listeners are set.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_list, this, true);
    }
}
