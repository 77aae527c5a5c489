/*
 * Keeps the last text set from outside in fullText. After each layout, it rebuilds the shown text
 * from fullText when the layout has more lines than maxLines. setText and onLayout share the
 * trimming flag, so the rebuilt text never replaces fullText.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that ellipsizes at the end of its last allowed line also when maxLines is more than
 * one, where a plain TextView may cut the text without an ellipsis.
 */
public class EllipsizedTextView extends AppCompatTextView {

    private CharSequence fullText;

    private boolean trimming;

    public EllipsizedTextView(Context context) {
        super(context);
    }

    public EllipsizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The inner call made while trimming skips this, so later layouts always start from the
        // untrimmed text.
        if (!trimming) {
            fullText = text;
        }
        super.setText(text, type);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        trimToLastLine();
    }

    private void trimToLastLine() {
        Layout layout = getLayout();
        int maxLines = getMaxLines();
        if (layout == null || fullText == null || maxLines <= 0 || layout.getLineCount() <= maxLines) {
            return;
        }
        // For example, take maxLines 2 and a 4-line layout whose second line starts at offset 30.
        // Characters 0 to 29 stay, and everything from offset 30 on is ellipsized to one line's
        // width.
        int lastLineStart = layout.getLineStart(maxLines - 1);
        CharSequence lastLine = fullText.subSequence(lastLineStart, fullText.length());
        int width = layout.getWidth();
        CharSequence ellipsized = TextUtils.ellipsize(lastLine, getPaint(), width, TextUtils.TruncateAt.END);
        trimming = true;
        setText(TextUtils.concat(fullText.subSequence(0, lastLineStart), ellipsized));
        trimming = false;
    }
}
