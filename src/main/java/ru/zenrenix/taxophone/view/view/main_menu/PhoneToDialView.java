/*
 * Edits the phone number to dial for the order in a single text field, filled in initialize from
 * OrderProvider. Unlike the comment editor, Done only releases the field and tells no one, so the
 * host has to read getPhoneNumber when it decides to save. Back is passed to PhoneToDialListener
 * through handleBackPress, which MenuRequirementAdditionalView calls. No text is ever written back
 * to the order from here.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Editor of the other phone: the number the driver calls when the order is for someone else. It
 * shows the order's number each time it comes on screen; checking and saving the number is up to
 * the host, which reads getPhoneNumber.
 */
public class PhoneToDialView extends BaseView {

    public interface PhoneToDialListener {
        /**
         * Back was pressed: the number is left as it was.
         */
        void onPhoneCancelled();
    }

    /**
     * Holds the number being edited; the only state of the editor.
     */
    private EditText phoneEdit;

    /**
     * Told only about back presses; without it handleBackPress returns false.
     */
    private PhoneToDialListener listener;

    public PhoneToDialView(Context context) {
        super(context);
        initViews();
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PhoneToDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_phone_to_dial_view, this, true);
        phoneEdit = findViewById(R.id.phone_to_dial_edit);
        // The lambda returns what onEditorAction returns, so true marks the Done action as
        // consumed.
        phoneEdit.setOnEditorActionListener((view, actionId, event) -> onEditorAction(actionId));
    }

    @Override
    protected void initialize() {
        // Always taken from OrderProvider; there is no edited-order variant here, unlike
        // MenuCommentView.
        phoneEdit.setText(OrderProvider.getInstance().getPhoneToDial());
        // The cursor goes after the loaded number so that editing continues at its end.
        phoneEdit.setSelection(phoneEdit.getText().length());
    }

    public void setListener(PhoneToDialListener listener) {
        this.listener = listener;
    }

    /**
     * The typed number without surrounding spaces; empty when nothing was typed.
     */
    public String getPhoneNumber() {
        // Only outer whitespace is removed: " 555 0101 " gives "555 0101". Inner spaces stay, and
        // the format is not checked here.
        return phoneEdit.getText().toString().trim();
    }

    /**
     * Takes the focus from the field and hides the keyboard.
     */
    public void hide() {
        deactivateInput(phoneEdit);
    }

    /**
     * Taken only while the view is on screen and has a listener.
     */
    public boolean handleBackPress() {
        if (listener != null && isDisplayed()) {
            // The field is released before the listener is told about the cancel.
            hide();
            listener.onPhoneCancelled();
            return true;
        }
        return false;
    }

    private boolean onEditorAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Done only releases the field; no listener is called, unlike MenuCommentView.submit.
            hide();
            return true;
        }
        // Other actions return false and are left to the field's default handling.
        return false;
    }
}
