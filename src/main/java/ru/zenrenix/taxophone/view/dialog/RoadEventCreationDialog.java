/*
 * Inflates a form with a type radio group and a text field, and on Send posts a road event at the
 * stored location through RoadEventProvider. setLocation and setListener must be called before
 * showing, because onCreateDialog and the handlers read those fields. Every other way out calls
 * notifyCancelled with the stored location: the Cancel button, back, an outside tap, or Send with
 * no location.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.road_events.RoadEventProvider;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

/**
 * Reports a road event at a point of the map: the user picks its kind and may add a text.
 * Cancelling hands the point back to the listener.
 */
public class RoadEventCreationDialog extends BaseDialog {

    /**
     * Event types as the server names them.
     */
    static final String TYPE_ACCIDENT = "accident";
    static final String TYPE_ROAD_WORKS = "road_works";
    static final String TYPE_TRAFFIC_JAM = "traffic_jam";
    static final String TYPE_OTHER = "other";

    public interface Listener {
        void onRoadEventCreationCancelled(GpsLocation location);
    }

    private Listener listener;

    /**
     * Must be set before the dialog is shown; without it nothing can be reported.
     */
    private GpsLocation location;

    /**
     * Both are bound in onCreateDialog and read only by onSendClicked, which runs after the dialog
     * exists.
     */
    private RadioGroup typeGroup;
    private EditText textEdit;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLocation(GpsLocation location) {
        this.location = location;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null root is passed because AlertDialog supplies the container through setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_road_event_creation, null);
        typeGroup = view.findViewById(R.id.road_event_type_group);
        textEdit = view.findViewById(R.id.road_event_text);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_road_event_creation_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_road_event_creation_send_btn, this::onSendClicked)
                .setNegativeButton(R.string.app_cancel, this::onCancelClicked)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This runs on back or an outside tap. A button press dismisses rather than cancels the
        // dialog, so Cancel reaches notifyCancelled only once, through onCancelClicked.
        super.onCancel(dialog);
        notifyCancelled();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        notifyCancelled();
    }

    private void notifyCancelled() {
        if (listener != null) {
            listener.onRoadEventCreationCancelled(location);
        }
    }

    /**
     * The report is sent in the background and outlives the dialog; its result is shown as a
     * toast in the application context.
     */
    private void onSendClicked(DialogInterface dialog, int which) {
        // Without a point nothing is sent, and the listener receives a null location.
        if (location == null) {
            notifyCancelled();
            return;
        }

        String type = getSelectedType();
        // Surrounding whitespace is dropped, so a text of only spaces is sent as an empty string.
        String text = textEdit.getText().toString().trim();
        // The context is captured before subscribing, so the callbacks never touch the fragment,
        // which may be detached by then.
        Context context = TaxophoneApplication.getAppContext();

        // The request runs on the io scheduler and its result arrives on the main thread, where
        // Toast must be shown. The returned Disposable is not kept, so closing the dialog never
        // stops the request.
        RoadEventProvider.getInstance()
                .createRoadEvent(type, location.getLatitude(), location.getLongitude(), text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> Toast.makeText(context, R.string.dialog_road_event_creation_sent, Toast.LENGTH_SHORT).show(),
                        error -> {
                            Logger.getInstance().logException(error);
                            Toast.makeText(context, R.string.dialog_road_event_creation_error, Toast.LENGTH_SHORT).show();
                        });
    }

    /**
     * Maps the checked radio button to a server type string. With none checked (-1) or an unknown
     * id, the result is TYPE_OTHER.
     */
    private String getSelectedType() {
        int checkedId = typeGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.road_event_type_accident) {
            return TYPE_ACCIDENT;
        } else if (checkedId == R.id.road_event_type_road_works) {
            return TYPE_ROAD_WORKS;
        } else if (checkedId == R.id.road_event_type_traffic_jam) {
            return TYPE_TRAFFIC_JAM;
        }
        return TYPE_OTHER;
    }
}
