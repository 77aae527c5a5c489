/*
 * A FrameLayout that inflates the free-text attribute row from every constructor, so the row is
 * present however the view is created.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.R;

/**
 * Row of a free-text requirement: the name (attr_name) and the text field (attr_text).
 * Only inflates the row; the adapters find its children by id and bind them.
 */
public class AttributeText extends FrameLayout {

    public AttributeText(Context context) {
        super(context);
        init();
    }

    public AttributeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AttributeText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // attachToRoot true nests the row's views in this frame. The text field gets no listener
        // here.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_text, this, true);
    }
}
