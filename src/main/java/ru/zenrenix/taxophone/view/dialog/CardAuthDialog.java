/*
 * Builds an alert dialog around an inflated code field and reports the outcome through
 * CardAuthListener. Confirm stays disabled until the trimmed field has text, and this rule is
 * wired once the dialog is shown. The listener must be set before a button is pressed; without one
 * both buttons only close the dialog.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Asks for the card confirmation code (or the amount held on the card) that the bank requires
 * before the payment goes through.
 */
public class CardAuthDialog extends BaseDialog {

    public interface CardAuthListener {
        void onCardCodeEntered(String code);

        void onPaymentCancelled();
    }

    private CardAuthListener listener;
    /**
     * Created in onCreateDialog, then read by the show handler and the confirm handler.
     */
    private EditText codeEdit;

    public void setListener(CardAuthListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the dialog builder becomes its container.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_card_auth, null);
        codeEdit = view.findViewById(R.id.card_auth_code);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_card_auth_title)
                .setMessage(R.string.dialog_card_auth_msg)
                .setView(view)
                .setPositiveButton(R.string.bottom_view_confirm_bnt_txt, this::onConfirmClicked)
                .setNegativeButton(R.string.app_cancel, this::onCancelClicked)
                .create();

        // Confirm is usable only while a code is typed.
        dialog.setOnShowListener(dialogArg -> onShown(dialog));
        return dialog;
    }

    private void onShown(AlertDialog dialog) {
        // An AlertDialog's buttons exist only once it is shown, which is why this runs from the
        // show listener and not in onCreateDialog.
        Button confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Starts from whatever text is already in the field rather than assuming it is empty.
        confirmButton.setEnabled(codeEdit.getText().toString().trim().length() > 0);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            // Sends the trimmed code; the enabling rule keeps it non-empty when Confirm is
            // pressed.
            listener.onCardCodeEntered(codeEdit.getText().toString().trim());
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onPaymentCancelled();
        }
    }
}
