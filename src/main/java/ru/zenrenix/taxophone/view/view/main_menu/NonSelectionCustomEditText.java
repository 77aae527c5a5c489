/*
 * An EditText that cannot be long-clicked, has text selection turned off and shows no selection
 * action menu. A TextInputFilter is appended after any filters already set. Both constructors run
 * the same setup after super, so filters from the layout are already present when the filter is
 * added. When the styled attribute read into selectable is false, the cursor is kept at the end of
 * the text. A back key release before the IME handles it is reported with the current text to
 * ImeBackListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.TextInputFilter;

public class NonSelectionCustomEditText extends AppCompatEditText {

    //region --------------- Public objects ---------------

    public interface ImeBackListener {
        void onImeBack(String text);
    }

    //endregion

    //region --------------- Private objects ---------------

    private boolean selectable;
    private ImeBackListener imeBackListener;

    //region --------------- Attributes ---------------

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.NonSelectionCustomEditText);
        if (attributes != null) {
            // Reads the first attribute of the NonSelectionCustomEditText styleable, defaulting to
            // true; the TypedArray is recycled after reading.
            selectable = attributes.getBoolean(0, true);
            attributes.recycle();
        }
    }

    private void addCustomFilter() {
        // Keeps the filters already set, for example from layout attributes, and appends
        // TextInputFilter after them.
        ArrayList<InputFilter> inputFilters = new ArrayList<>(Arrays.asList(getFilters()));
        inputFilters.add(new TextInputFilter());

        InputFilter[] resultFilters = new InputFilter[inputFilters.size()];
        inputFilters.toArray(resultFilters);

        setFilters(resultFilters);
    }

    //endregion

    private void disableSelectionMenu() {
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false stops the selection action mode from starting, and
                // onPrepareActionMode clears any menu items as well.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                menu.clear();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
    }

    //endregion

    //region --------------- Getters, setters ---------------

    public boolean isSelectable() {
        return selectable;
    }

    //endregion

    //region --------------- Lifecycle ---------------

    public NonSelectionCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLongClickable(false);
        setTextIsSelectable(false);
        disableSelectionMenu();
        readAttributes(context, attrs);
        addCustomFilter();
    }

    public NonSelectionCustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setLongClickable(false);
        setTextIsSelectable(false);
        disableSelectionMenu();
        readAttributes(context, attrs);
        addCustomFilter();
    }

    //endregion

    //region --------------- Key events ---------------

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of the back key is reported, so a single press calls the listener once;
        // the text is passed as "" when getText returns null.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

            if (imeBackListener != null) {
                imeBackListener.onImeBack(getText() != null ? getText().toString() : "");
            }
        }

        // The event is then dispatched through the superclass, whose result is returned.
        return super.dispatchKeyEvent(event);
    }

    //endregion

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        // When not selectable, a selection anywhere but collapsed at the end is replaced. With
        // text "abc" a tap at 1 gives setSelection(3, 3), which calls this method again with 3 and
        // 3 and reaches super. Empty text is passed through unchanged.
        if (!selectable && !TextUtils.isEmpty(text) && (selStart != text.length() || selEnd != text.length())) {
            // Выставляем позицию курсора в конец текста.
            setSelection(text.length(), text.length());
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }
}
