/*
 * Shows a custom alert telling the user to wait before another code request, with the remaining
 * time taken from the auth provider. The message is set when the view is built. An Rx timer then
 * refreshes it once per second, running only between onResume and onPause. When the remaining time
 * reads "00:00" the dialog closes itself, and the close button dismisses it as well.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class FrequentCallDialog extends BaseDialog {
    private TextView messageView;
    private io.reactivex.disposables.Disposable timerSubscription;

    @Override
    public void onResume() {
        super.onResume();
        // The width is set on resume because the dialog window must already exist. For example, a
        // 1080-pixel screen gives a width of 1026 pixels.
        adjustWidth();
        startTimer();
    }

    @Override
    public void onPause() {
        // The timer is disposed before super, so no tick touches the view while paused. onResume
        // subscribes again.
        stopTimer();
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_frequent_layout, container, true);

        initViews(rootView);

        return rootView;
    }

    private  void initViews(View rootView) {
        messageView = (TextView) rootView.findViewById(R.id.message);
        messageView.setText(formatCallMessage());

        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(R.string.dialog_alert_title);

        Button closeButton = (Button) rootView.findViewById(R.id.button1);
        closeButton.setText(R.string.app_error_dialog_btn);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void adjustWidth() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) (ScreenUtils.getScreenWidth() * 0.95);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    private void startTimer() {
        //Сколько времени осталось до окончания запрета
        timerSubscription = Flowable.interval(1000L, TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateMessage, Logger.getInstance()::logException);
    }

    private void stopTimer() {
        if(timerSubscription != null && !timerSubscription.isDisposed()) {
            timerSubscription.dispose();
        }
    }

    /**
     * The tick's value is ignored. The text is rebuilt from the provider each time, so it always
     * shows the provider's current remaining time.
     */
    private void updateMessage(io.reactivex.schedulers.Timed timerEvent) throws Exception {
            if (messageView != null) {
                messageView.setText(formatCallMessage());
            }
    }

    @NonNull
    private String formatCallMessage() {
        // Besides building the text, this checks for expiry. A remaining time of "00:00" dismisses
        // the dialog, but the text is still returned.
        String timeout = AuthProvider.getInstance().getRemainingTime();
        if(timeout.equals("00:00")) {
            getDialog().dismiss();
        }

        // The call-based and SMS-based code flows use different message resources, each taking the
        // same time argument.
        return AuthProvider.getInstance().isCodeByCall() ?
                getString(R.string.activity_auth_too_frequent_call_request_error, timeout) :
                getString(R.string.activity_auth_too_frequent_sms_error, timeout);
    }

    private void onCloseClicked(View view) {
        getDialog().dismiss();
    }
}
