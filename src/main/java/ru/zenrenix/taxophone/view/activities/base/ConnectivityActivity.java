/*
 * Turns connectivity changes into onConnected and onDisconnected callbacks that subclasses
 * override. startConnectivityListening registers a ConnectivityListener receiver for
 * connectivity-change broadcasts and subscribes to ConnectivityProvider's connectivity stream.
 * stopConnectivityListening unregisters the receiver and disposes the subscription, so the two
 * calls are meant to be used as a pair.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.provider.connectivity_provider.ConnectivityProvider;
import ru.zenrenix.taxophone.provider.connectivity_provider.internal.ConnectivityListener;
import ru.zenrenix.taxophone.provider.logging.Logger;

@SuppressLint("Registered")
public class ConnectivityActivity extends InitialRedirectActivity {

    /**
     * Subscription to the connectivity stream; stopConnectivityListening disposes it.
     */
    private Disposable connectivityDisposable;

    /**
     * The registered receiver, or null when not listening, so stopConnectivityListening can be
     * called even if listening never started.
     */
    private ConnectivityListener connectivityListener;

    private void onConnectivityChanged(Boolean connected) throws Exception {
        if (connected) {
            onConnected();
        } else {
            onDisconnected();
        }
    }

    private static void logError(Throwable e) throws Exception {
        Logger.getInstance().logException(e);
    }

    private void resetFlags() {
        // The work is subscribed on a new thread but results arrive on the main thread, so the
        // override hooks can touch views. distinctUntilChanged drops repeated values: the sequence
        // true, true, false gives one onConnected and then one onDisconnected. Stream errors are
        // passed to the logger.
        connectivityDisposable = ConnectivityProvider.getInstance().observeConnectivity()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(this::onConnectivityChanged, ConnectivityActivity::logError);
    }

    protected void onDisconnected() {
        // for override
    }

    protected void startConnectivityListening() {
        connectivityListener = new ConnectivityListener();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityListener, intentFilter);

        resetFlags();
    }

    protected void stopConnectivityListening() {
        if (connectivityListener != null) {
            unregisterReceiver(connectivityListener);

            connectivityListener = null;
        }

        if (connectivityDisposable != null) {
            connectivityDisposable.dispose();
        }
    }

    protected void onConnected() {
        // for override
    }
}
