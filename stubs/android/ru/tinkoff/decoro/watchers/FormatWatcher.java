// Stand-in for decoro (ru.tinkoff.decoro, not served on Maven Central): a TextWatcher that
// reformats a TextView's text through a mask after every change, keeping the cursor after the
// same input, and then tells its callback.
package ru.tinkoff.decoro.watchers;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.TextView;

import ru.tinkoff.decoro.FormattedTextChangeListener;
import ru.tinkoff.decoro.Mask;

public abstract class FormatWatcher implements TextWatcher {

    private TextView textView;
    private FormattedTextChangeListener callback;
    private boolean selfChange;
    private String textBefore = "";

    protected abstract Mask getMask();

    public void installOn(TextView textView) {
        if (this.textView != null) {
            this.textView.removeTextChangedListener(this);
        }
        this.textView = textView;
        textView.addTextChangedListener(this);
        CharSequence current = textView.getText();
        if (current != null && current.length() > 0) {
            selfChange = true;
            try {
                getMask().insertFront(current);
                textView.setText(getMask().toString());
            } finally {
                selfChange = false;
            }
        }
    }

    public void setCallback(FormattedTextChangeListener callback) {
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!selfChange) {
            textBefore = s.toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) {
            return;
        }
        String newValue = s.toString();
        if (callback != null && callback.beforeFormatting(textBefore, newValue)) {
            return;
        }
        int cursor = Selection.getSelectionEnd(s);
        // Inputs before the cursor are counted, so the cursor can be put back after the same one.
        getMask().insertFront(cursor >= 0 ? newValue.substring(0, Math.min(cursor, newValue.length())) : newValue);
        int newCursor = getMask().toString().length();
        getMask().insertFront(newValue);
        String formatted = getMask().toString();
        if (!formatted.equals(newValue)) {
            selfChange = true;
            try {
                s.replace(0, s.length(), formatted);
            } finally {
                selfChange = false;
            }
        }
        if (cursor >= 0) {
            Selection.setSelection(s, Math.min(newCursor, s.length()));
        }
        if (callback != null) {
            callback.onTextFormatted(this, formatted);
        }
    }
}
