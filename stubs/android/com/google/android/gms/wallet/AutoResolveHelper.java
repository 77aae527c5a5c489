// Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served on Maven Central): delivers the outcome of a
// payment task to the activity's onActivityResult: RESULT_OK with the PaymentData in the Intent
// when the task succeeded, RESULT_ERROR otherwise (which is what the stand-in's tasks give).
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {

    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {
    }

    public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, completed -> {
            Intent data = new Intent();
            int resultCode = RESULT_ERROR;
            // A failed task always comes back here as RESULT_ERROR. Google Pay, unlike this stub,
            // first shows its resolution screen when the failure can be resolved by the user.
            if (completed.isSuccessful() && completed.getResult() != null) {
                completed.getResult().putIntoIntent(data);
                resultCode = Activity.RESULT_OK;
            }
            PendingIntent pending = activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            try {
                pending.send(activity, resultCode, data);
            } catch (PendingIntent.CanceledException e) {
                // The activity is gone; nobody is waiting for the result.
            }
        });
    }
}
