// Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions, not served on Maven Central):
// asks the platform for runtime permissions through a headless fragment and reports the results
// as RxJava 2 streams. Permissions already granted are answered without asking.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {

    private static final String FRAGMENT_TAG = "RxPermissionsFragment";

    private interface ResultCallback {
        void onResult(List<Permission> permissions);
    }

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Emits one value, true when every permission is granted, then completes.
     */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions)
                .toList()
                .map(results -> {
                    for (Permission permission : results) {
                        if (!permission.granted) {
                            return false;
                        }
                    }
                    return true;
                })
                .toObservable();
    }

    /**
     * Emits one Permission per requested name, in the order asked, then completes. The request
     * itself runs on the main thread whatever thread subscribes.
     */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.<List<Permission>>create(emitter -> runOnMainThread(() -> {
            try {
                requestOnMainThread(permissions, results -> {
                    emitter.onNext(results);
                    emitter.onComplete();
                });
            } catch (RuntimeException e) {
                emitter.tryOnError(e);
            }
        })).flatMapIterable(results -> results);
    }

    private void requestOnMainThread(String[] permissions, ResultCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty() || activity.isFinishing()) {
            callback.onResult(collect(permissions, new String[0], new int[0]));
            return;
        }
        RxPermissionsFragment fragment = findOrAddFragment();
        fragment.request(missing.toArray(new String[0]),
                (names, grantResults) -> callback.onResult(collect(permissions, names, grantResults)));
    }

    /**
     * Builds the results in the asked order. A permission missing from the platform's answer (a
     * cancelled dialog) counts as denied.
     */
    private List<Permission> collect(String[] asked, String[] answeredNames, int[] grantResults) {
        List<Permission> results = new ArrayList<>();
        for (String permission : asked) {
            boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            for (int i = 0; i < answeredNames.length && i < grantResults.length; i++) {
                if (answeredNames[i].equals(permission)) {
                    granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            boolean rationale = !granted && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            results.add(new Permission(permission, granted, rationale));
        }
        return results;
    }

    private RxPermissionsFragment findOrAddFragment() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
