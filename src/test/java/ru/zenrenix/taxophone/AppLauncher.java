/*
 * A Robolectric run that starts the app and logs which activity ends up on screen, with its
 * lifecycle state and title. It then prints the visible view tree and saves a screenshot. TestApp
 * supplies the server base URL and does the launching, and Screenshots writes the PNG. Every
 * output line starts with "[app]" so the lines can be picked out of the build log.
 */
package ru.zenrenix.taxophone;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as a launcher does, with Robolectric as the device and the servers' stand-in on
 * loopback: the manifest's Application, then its MAIN/LAUNCHER activity, then every activity the
 * program goes on to start. Prints the screen on show and saves a PNG of it. Not a *Test class, so
 * `mvn test` skips it; run: mvn -B -q test -Prun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        System.out.println("[app] servers' stand-in: " + TestApp.server().getBaseUrl());
        System.out.println("[app] application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity activity = TestApp.launch();
        // Only an activity that is a LifecycleOwner reports a state; any other prints a question
        // mark.
        String state = activity instanceof LifecycleOwner
                ? ((LifecycleOwner) activity).getLifecycle().getCurrentState().name() : "?";
        System.out.println("[app] on screen: " + activity.getClass().getName()
                + " (lifecycle=" + state + ", title=\"" + activity.getTitle() + "\")");
        // Starts from android.R.id.content, so the window decor around the app's content is left
        // out of the dump.
        dump(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        System.out.println("[app] screenshot: "
                + Screenshots.save(activity, "launch-" + activity.getClass().getSimpleName()).getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            // getResourceEntryName throws for an id with no resource entry, such as one generated
            // at runtime, and the numeric id is printed instead.
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                id = " #" + v.getId();
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println("[app] " + indent + v.getClass().getSimpleName() + id + text
                + " " + v.getWidth() + "x" + v.getHeight());
        // Recursion stops once the indent reaches 16 characters. The indent starts at two and
        // grows by two per level, so at most eight levels are printed.
        if (v instanceof ViewGroup && indent.length() < 16) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
