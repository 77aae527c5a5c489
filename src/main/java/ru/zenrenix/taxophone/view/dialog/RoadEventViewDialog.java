/*
 * Builds a read-only alert from the RoadEvent set before showing. getTypeTitle turns the event's
 * server type into a title string, and its text and creation time form the message. With no event
 * set, the dialog has only the OK button.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.road_events.models.RoadEvent;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Shows one road event: its kind as the title, then its text and when it was reported.
 */
public class RoadEventViewDialog extends BaseDialog {

    /**
     * Must be set before the dialog is shown; it is read when the dialog is built.
     */
    private RoadEvent event;

    public void setEvent(RoadEvent event) {
        this.event = event;
    }

    /**
     * The title for a server event type; unknown types read as "Other".
     */
    static int getTypeTitle(String type) {
        // A switch on a null String throws NullPointerException, so null is handled first.
        if (type == null) {
            return R.string.road_event_type_other;
        }

        // The cases reuse RoadEventCreationDialog's constants, so created and shown events share
        // one set of type strings.
        switch (type) {
            case RoadEventCreationDialog.TYPE_ACCIDENT:
                return R.string.road_event_type_accident;
            case RoadEventCreationDialog.TYPE_ROAD_WORKS:
                return R.string.road_event_type_road_works;
            case RoadEventCreationDialog.TYPE_TRAFFIC_JAM:
                return R.string.road_event_type_traffic_jam;
            default:
                return R.string.road_event_type_other;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.app_ok, null);

        if (event != null) {
            builder.setTitle(getTypeTitle(event.getType()));

            // The time is shown as reported, in the event's own offset.
            String time = TextUtils.isEmpty(event.getCreateTime()) ? null
                    : DateUtils.formatDateTime(DateUtils.parseIsoToCalendar(event.getCreateTime()).getTime());
            String text = event.getText();
            // With both parts present, the message is the text, a blank line, then the formatted
            // time. A missing time leaves the text alone, and an empty text leaves the time alone.
            // With both missing, the message is set to null.
            if (TextUtils.isEmpty(text)) {
                builder.setMessage(time);
            } else {
                builder.setMessage(time == null ? text : text + "\n\n" + time);
            }
        }

        return builder.create();
    }
}
