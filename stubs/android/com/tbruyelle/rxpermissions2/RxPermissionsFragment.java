// Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions, not served on Maven Central):
// the headless fragment that makes the platform permission request and receives its answer.
package com.tbruyelle.rxpermissions2;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

// requestPermissions and onRequestPermissionsResult are deprecated in fragment 1.3 but still
// route through the activity's result registry.
@SuppressWarnings("deprecation")
public class RxPermissionsFragment extends Fragment {

    interface GrantCallback {
        void onGranted(String[] permissions, int[] grantResults);
    }

    private final SparseArray<GrantCallback> pending = new SparseArray<>();
    private int nextRequestCode = 1;

    public RxPermissionsFragment() {
    }

    /**
     * Each call gets its own request code and callback here; the library's fragment uses one fixed
     * code and answers through per-permission subjects.
     */
    void request(String[] permissions, GrantCallback callback) {
        // Request codes must fit in the lower 16 bits.
        int requestCode = nextRequestCode;
        nextRequestCode = nextRequestCode % 0xFFFF + 1;
        pending.put(requestCode, callback);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        GrantCallback callback = pending.get(requestCode);
        if (callback != null) {
            pending.remove(requestCode);
            callback.onGranted(permissions, grantResults);
        }
    }
}
