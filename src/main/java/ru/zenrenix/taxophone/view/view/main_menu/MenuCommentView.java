/*
 * Edits the free-text comment of an order and keeps it only in its text field until the listener
 * acts on it. The constructors inflate the layout and wire the keyboard's Done action to submit
 * and the clear button to CommentListener. The field is filled in initialize from the order given
 * to setUpdatedOrder, or from the OrderProvider draft when none was given, so setUpdatedOrder has
 * to come before initialize for the edited order's text to appear. The view never stores the
 * comment itself; the listener reads getOrderComment or calls clearComment, and
 * MenuRequirementAdditionalView forwards back presses here through handleBackPress.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order comment editor. It shows the order's comment each time it comes on screen; saving the
 * text is up to the listener, which reads getOrderComment.
 */
public class MenuCommentView extends BaseView {

    /**
     * Whether a comment belongs to an order being composed or to one already created.
     */
    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    public interface CommentListener {
        /**
         * Back was pressed: the comment is left as it was.
         */
        void onCommentCancelled();

        /**
         * The clear button was tapped; the listener decides whether to call clearComment.
         */
        void onCommentCleared();

        /**
         * The comment was submitted with the keyboard or through submit.
         */
        void onFullOrderCommentConfirmed();
    }

    /**
     * The single text field; until the listener reads it, this is the only place the edited
     * comment lives.
     */
    private EditText commentEdit;

    private CommentListener listener;
    /**
     * Null means the draft comment from OrderProvider is shown. The value stays until
     * setUpdatedOrder is called again, so passing null is needed to go back to the draft after
     * editing a created order.
     */
    private EditableOrder updatedOrder;

    public MenuCommentView(Context context) {
        super(context);
        initViews();
    }

    public MenuCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuCommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // The layout is attached to this view (attachToRoot true), so the findViewById calls below
        // only work after this line.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_comment_view, this, true);
        commentEdit = findViewById(R.id.menu_comment_edit);
        // The lambda returns what onEditorAction returns; true tells the field that the action was
        // consumed.
        commentEdit.setOnEditorActionListener((view, actionId, event) -> onEditorAction(actionId));
        findViewById(R.id.menu_comment_clear).setOnClickListener(this::onClearClick);
    }

    /**
     * The field starts from the order's comment each time the view is shown: the edited order's,
     * when there is one, else the order being composed.
     */
    @Override
    protected void initialize() {
        commentEdit.setText(updatedOrder != null ? updatedOrder.getComment() : OrderProvider.getInstance().getComment());
        // Puts the cursor after the loaded text so typing continues at the end; a comment of 9
        // characters puts it at position 9.
        commentEdit.setSelection(commentEdit.getText().length());
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(EditableOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Hides the keyboard and hands the comment to the listener.
     */
    public void submit() {
        // The input is deactivated before the listener is told, so the listener works with the
        // field already released.
        deactivateInput(commentEdit);
        if (listener != null) {
            listener.onFullOrderCommentConfirmed();
        }
    }

    public void clearComment() {
        // Leaves the field empty, so a following getOrderComment returns an empty string.
        commentEdit.setText(null);
    }

    /**
     * The typed comment without surrounding spaces; empty when nothing was typed.
     */
    public String getOrderComment() {
        // Only leading and trailing whitespace is removed: "  at the gate " gives "at the gate",
        // and a comment of spaces alone gives "".
        return commentEdit.getText().toString().trim();
    }

    /**
     * Taken only while the view is on screen and has a listener.
     */
    public boolean handleBackPress() {
        // Returning false lets the caller, such as MenuRequirementAdditionalView, fall through to
        // its own handling.
        if (listener != null && isDisplayed()) {
            deactivateInput(commentEdit);
            listener.onCommentCancelled();
            return true;
        }
        return false;
    }

    private boolean onEditorAction(int actionId) {
        // Only Done submits; any other action returns false and is left to the field's default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit();
            return true;
        }
        return false;
    }

    /**
     * The field is not emptied here; the text stays until the listener calls clearComment.
     */
    private void onClearClick(View view) {
        if (listener != null) {
            listener.onCommentCleared();
        }
    }
}
