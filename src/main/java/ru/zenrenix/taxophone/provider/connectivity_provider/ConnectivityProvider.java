/*
 * Holds one process-wide reachability flag in a BehaviorSubject that starts true. The setters and
 * the request callbacks all go through update(), which emits only when the value actually changes.
 * observeConnectivity hands each subscriber the latest value, then later changes.
 */
package ru.zenrenix.taxophone.provider.connectivity_provider;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Whether the server can be reached. The system's connectivity broadcast (ConnectivityListener)
 * and the outcome of the polling requests both update it; subscribers get the current state and
 * every change.
 */
public class ConnectivityProvider {

    private static ConnectivityProvider instance;

    /**
     * Starts online: nothing has failed yet.
     */
    private final BehaviorSubject<Boolean> connectivity = BehaviorSubject.createDefault(true);

    private ConnectivityProvider() {
    }

    public static ConnectivityProvider getInstance() {
        // Double-checked: the lock is taken only while no instance exists, and the second check
        // inside it keeps two racing callers from each building a provider.
        if (instance == null) {
            synchronized (ConnectivityProvider.class) {
                if (instance == null) {
                    instance = new ConnectivityProvider();
                }
            }
        }
        return instance;
    }

    public boolean isOnline() {
        Boolean online = connectivity.getValue();
        // A missing value counts as online, matching the subject's starting state.
        return online == null || online;
    }

    public void setOnline() {
        update(true);
    }

    public void setOffline() {
        update(false);
    }

    /**
     * A server answer came back, so the link is up.
     */
    public void onRequestSucceeded() {
        update(true);
    }

    /**
     * A polling request got no answer, so the link counts as down until the next answer.
     */
    public void onRequestFailed() {
        update(false);
    }

    /**
     * The current state first, then each change; the same state is not repeated.
     */
    public Observable<Boolean> observeConnectivity() {
        return connectivity.distinctUntilChanged();
    }

    /**
     * Synchronized so the read, compare and emit happen as one step, and two threads reporting
     * opposite states cannot interleave between the check and onNext.
     */
    private synchronized void update(boolean online) {
        if (connectivity.getValue() == null || connectivity.getValue() != online) {
            connectivity.onNext(online);
        }
    }
}
