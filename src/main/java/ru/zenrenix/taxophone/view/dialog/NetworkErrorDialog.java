/*
 * Shows a full-width custom dialog for a network error, with try-again and exit buttons plus
 * optional call and choose-another buttons. onCreateDialog removes the title bar, onCreateView
 * inflates the layout and wires the buttons, and onStart stretches the window to full width. The
 * two show flags must be set before the view is created, because they are read only while binding.
 * Each click is forwarded to the listener, and only try-again closes the dialog itself.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class NetworkErrorDialog extends BaseDialog
{
    /**
     * Read once in bindClickListeners; changing these after onCreateView does not affect the
     * layout already shown.
     */
    private boolean showChooseAnotherButton;
    private boolean showCallButton;
    private TextView tryAgainButton;
    private TextView callButton;
    private TextView chooseAnotherButton;
    private TextView exitButton;
    private NetworkErrorListener listener;

    /**
     * Try-again and exit are always wired. Call and choose-another are made visible and wired only
     * when their flags are true; otherwise they keep the layout's own visibility and get no click
     * handler.
     */
    private void bindClickListeners()
    {
        tryAgainButton.setOnClickListener(view -> onTryAgainClicked(view));

        if (showCallButton)
        {
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(view -> onCallClicked(view));
        }

        exitButton.setOnClickListener(view -> onExitClicked(view));

        if (showChooseAnotherButton)
        {
            chooseAnotherButton.setVisibility(View.VISIBLE);
            chooseAnotherButton.setOnClickListener(view -> onChooseAnotherClicked(view));
        }
    }

    /**
     * Assumes the inflated layout contains all four ids; a missing one leaves a null field that
     * bindClickListeners would dereference.
     */
    private void findViews(View view)
    {
        tryAgainButton = view.findViewById(R.id.dialog_network_error_try_again);
        callButton = view.findViewById(R.id.dialog_network_error_call);
        chooseAnotherButton = view.findViewById(R.id.dialog_network_error_choose_another_vtm);
        exitButton = view.findViewById(R.id.dialog_network_error_exit);
    }

    private void onChooseAnotherClicked(View view)
    {
        if (listener != null)
        {
            listener.onChooseAnother();
        }
    }

    /**
     * Exit, call and choose-another do not dismiss here; closing the dialog after these choices is
     * left to the listener.
     */
    private void onExitClicked(View view)
    {
        if (listener != null)
        {
            listener.onExit();
        }
    }

    private void onCallClicked(View view)
    {
        if (listener != null)
        {
            listener.onCall();
        }
    }

    /**
     * Notifies the listener before dismissing, so the retry starts while the dialog is still
     * attached.
     */
    private void onTryAgainClicked(View view)
    {
        if (listener != null)
        {
            listener.onTryAgain();
        }

        dismiss();
    }

    public void setListener(NetworkErrorListener listener)
    {
        this.listener = listener;
    }

    public void setShowChooseAnotherButton(boolean showChooseAnotherButton)
    {
        this.showChooseAnotherButton = showChooseAnotherButton;
    }

    public void setShowCallButton(boolean showCallButton)
    {
        this.showCallButton = showCallButton;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The title feature is removed on the base dialog before any content view is set, which is
        // required because Window.requestFeature throws once content has been added.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();

        if (window != null)
        {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_network_error_custom, container, true);
        // findViews must run before bindClickListeners, which uses the fields it fills.
        findViews(view);
        bindClickListeners();
        return view;
    }

    @Override
    public void onStart()
    {
        // The window size is set in onStart, after the dialog's content is attached, so it
        // replaces the default wrap-content width: full width, height fitted to the content.
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog == null)
        {
            return;
        }

        Window window = dialog.getWindow();

        if (window == null)
        {
            return;
        }

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public interface NetworkErrorListener
    {
        void onTryAgain();

        void onCall();

        void onChooseAnother();

        void onExit();
    }
}
