/*
 * Keeps a label on one line. When text is set through setLimitedText, the font is reduced one
 * pixel at a time until the text fits the parent's content width or reaches the lower bound. The
 * size is first put back to its start value, so an earlier shrink does not carry over to new text.
 * The fit runs in a posted task because the parent may not have its width yet.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line label that shrinks its text, down to 70% of the size from the layout, to fit the
 * width of its parent, and is ellipsized if it still does not fit.
 */
public class ConstrainedTextView extends AppCompatTextView {

    private static final float MIN_SCALE = 0.7f;

    private float initialTextSize;

    public ConstrainedTextView(Context context) {
        super(context);
        init();
    }

    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConstrainedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Read once, after the superclass has applied the layout attributes, so this is the
        // layout's size in pixels.
        initialTextSize = getTextSize();
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Sets the text and fits it once the parent's width is known.
     */
    public void setLimitedText(String text) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, initialTextSize);
        setText(text);
        post(() -> fitText(text));
    }

    private void fitText(String text) {
        if (text == null || !(getParent() instanceof View)) {
            return;
        }
        View parent = (View) getParent();
        int available = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()
                - getPaddingLeft() - getPaddingRight();
        // Zero or less means the parent is not laid out yet, and the text keeps its start size.
        if (available <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = initialTextSize;
        float minSize = initialTextSize * MIN_SCALE;
        paint.setTextSize(size);
        // With a start size of 20 px the minimum is 14 px; text measuring 230 px in a 200 px width
        // is tried at 19, 18 and so on until it fits or the size reaches 14.
        while (size > minSize && paint.measureText(text) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minSize));
    }
}
