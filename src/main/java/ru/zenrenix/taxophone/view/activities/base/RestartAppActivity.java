/*
 * Restarts the app by launching its launcher activity in a fresh task and then ending the process.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

@SuppressLint("Registered")
public class RestartAppActivity extends ConnectivityActivity {

    protected void restartApp() {
        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            Intent i = packageManager.getLaunchIntentForPackage(getPackageName());
            if (i != null) {
                ComponentName componentName = i.getComponent();
                // makeRestartActivityTask clears the existing task, and exit(0) runs right after
                // startActivity. If there is no package manager or launch intent, nothing happens.
                Intent mainIntent = Intent.makeRestartActivityTask(componentName);
                startActivity(mainIntent);
                Runtime.getRuntime().exit(0);
            }
        }
    }
}
