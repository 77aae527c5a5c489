package ru.zenrenix.taxophone.ui.callbacks;

import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;

/**
 * Common supertype over RestartAppActivity for the order screens. It runs the subclass's exit and
 * redirect actions on back, and reloads orders when the connection comes back.
 */
public abstract class BaseActivity extends RestartAppActivity {

    /**
     * Runs before the default back handling. Subclasses set it just before calling
     * super.onBackPressed.
     */
    protected Runnable exitAction;

    /**
     * When set, back runs this instead of the default back handling.
     */
    protected Runnable pendingRedirect;

    @Override
    public void onBackPressed() {
        if (exitAction != null) {
            exitAction.run();
        }

        if (pendingRedirect != null) {
            Runnable redirect = pendingRedirect;
            pendingRedirect = null;
            redirect.run();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onConnected() {
        onReloadOrders();
    }

    /**
     * Called when the connection is restored, so the subclass can subscribe to its orders again.
     */
    protected void onReloadOrders() {
        // for override
    }

    protected void onUnused() {
        // for override
    }
}
