/*
 * Abstract BaseView that adds one abstract destroy method, so each subclass must supply a teardown
 * step that its owner can call when the view is discarded.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import ru.zenrenix.taxophone.view.view.base.BaseView;

public abstract class DestroyableView extends BaseView {

    public DestroyableView(Context context) {
        super(context);
    }

    public DestroyableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DestroyableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void destroy();
}
