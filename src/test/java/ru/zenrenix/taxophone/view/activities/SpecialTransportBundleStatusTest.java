/*
 * Tests the bundle status screen against the server's bundle states. A corporate client gets a
 * bundle that started a minute ago, and the launcher intent must open
 * SpecialTransportBundleStatusActivity showing its number, work and one vehicle. The call button
 * must leave a log line on the server. Cancelling must show an error dialog and leave the bundle
 * new. The bundle is then stepped to completed and a new one is made for tomorrow; the launcher
 * opens it, and confirming its cancel leads to MainActivity and a cancelled state.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;

/**
 * With one bundle and no taxi order the app opens the bundle's screen at start; it shows the
 * bundle and its vehicle, the call button asks the server to connect the driver, and the bundle
 * can be cancelled before it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportBundleStatusTest {

    /** The text of the view, "" while the screen has not attached it (the bundle still loads). */
    private static String text(SpecialTransportBundleStatusActivity status, int id) {
        TextView view = status.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }

    /**
     * Counts 0 until the vehicle list is attached, so awaits can poll before the bundle loads.
     */
    private static int vehicles(SpecialTransportBundleStatusActivity status) {
        ViewGroup list = status.findViewById(R.id.crew_info_orders);
        return list != null ? list.getChildCount() : 0;
    }

    /**
     * Waits up to 3000 ms for the dialog fragment with the tag, then taps its positive button; the
     * cast expects an androidx AlertDialog.
     */
    private static void confirm(SpecialTransportBundleStatusActivity status, String tag) {
        assertTrue(TestApp.await(() -> status.getSupportFragmentManager().findFragmentByTag(tag) != null, 3000));
        DialogFragment dialog = (DialogFragment) status.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theStartOpensTheBundleWhichCanBeCalledAndCancelledBeforeItsWorkBegins() {
        // A one-element array lets the lambda given to corporateMain store the id of the bundle it
        // creates.
        long[] id = new long[1];
        // The start lies 60000 ms in the past, so the bundle's work has begun by the time the
        // screen loads.
        ClientSteps.corporateMain(() -> id[0] = ClientSteps.createBundle(System.currentTimeMillis() - 60000L));

        SpecialTransportBundleStatusActivity status = ClientSteps.reach(SpecialTransportBundleStatusActivity.class, TestApp.launcherIntent());
        assertTrue(TestApp.await(() -> vehicles(status) == 1, 5000));
        assertEquals("Order No. " + id[0], text(status, R.id.id_header));
        assertEquals("Грузоперевозка", text(status, R.id.work_name));
        assertEquals("2 h", text(status, R.id.work_duration));

        // the vehicle is at work: the call button asks the server to connect its driver
        status.findViewById(R.id.call_button_clickable).performClick();
        assertTrue(TestApp.await(() -> TestApp.server().getLogLines().stream()
                .anyMatch(l -> l.contains("with driver +79160000108")), 5000));

        // its work has begun: the server refuses to cancel it, the screen says so
        status.findViewById(R.id.cancel_button).performClick();
        confirm(status, "CANCEL_BUNDLE_CONFIRMATION_DIALOG_TAG");
        assertTrue(TestApp.await(() -> status.getSupportFragmentManager().findFragmentByTag("CANCEL_BUNDLE_ERROR_DIALOG_TAG") != null, 5000));
        // The refused cancel must leave the server's state at new.
        assertEquals("new", TestApp.server().getBundleState(id[0]));

        // once that work is over, the next bundle (tomorrow) opens at start and is cancelled
        while (!"completed".equals(TestApp.server().getBundleState(id[0]))) {
            // Steps the server's bundle one state at a time until it reads completed, however many
            // states lie between.
            TestApp.server().advanceBundle(id[0]);
        }
        // 24 * 3600000 ms puts the start a day ahead, before any work begins, so this cancel is
        // accepted.
        long next = ClientSteps.createBundle(System.currentTimeMillis() + 24 * 3600000L);
        SpecialTransportBundleStatusActivity tomorrow = ClientSteps.reach(SpecialTransportBundleStatusActivity.class, TestApp.launcherIntent());
        assertTrue(TestApp.await(() -> text(tomorrow, R.id.id_header).equals("Order No. " + next), 5000));
        tomorrow.findViewById(R.id.cancel_button).performClick();
        confirm(tomorrow, "CANCEL_BUNDLE_CONFIRMATION_DIALOG_TAG");
        ClientSteps.next(MainActivity.class);
        assertEquals("cancelled", TestApp.server().getBundleState(next));
    }
}
