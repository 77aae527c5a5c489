/*
 * Wraps runtime permission requests for location, storage and contacts in RxJava observables and
 * shows a toast for each permission the user refuses. The helper is built in onCreate, so the
 * request methods work only after it. The toasts run in doOnNext, and share() lets several
 * subscribers receive the results of one request.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

import ru.zenrenix.taxophone.R;

@SuppressLint("Registered")
public class PermissionsActivity extends MenuActivity {

    private RxPermissions permissionsHelper;

    /**
     * requestEach emits one Permission per name, so the denial toast can appear once for fine and
     * once for coarse location.
     */
    protected Observable<Permission> requestLocationPermissions() {
        return permissionsHelper.requestEach(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ).doOnNext(permission -> {
            handleLocationPermission(permission);
        }).share();
    }

    /**
     * Results for both location and storage go through handleStoragePermission, which picks the
     * message by permission name.
     */
    protected Observable<Permission> requestLocationAndStoragePermissions() {
        return permissionsHelper.requestEach(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ).doOnNext(permission -> {
            handleStoragePermission(permission);
        }).share();
    }

    /**
     * request emits one combined boolean, so the rationale state is read afterwards through
     * ActivityCompat rather than taken from the result.
     */
    public Observable<Boolean> requestContactsPermission() {
        return permissionsHelper.request(
                Manifest.permission.READ_CONTACTS
        ).doOnNext(granted -> {
            showContactsDenied(granted);
        }).share();
    }

    /**
     * Names that are neither location nor storage are ignored.
     */
    private void handleStoragePermission(Permission permission) throws Exception {
        if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
            showLocationDenied(permission);
        else {
            if (permission.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                showStorageDenied(permission);
        }
    }

    private void handleLocationPermission(Permission permission) throws Exception {
        if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
            showLocationDenied(permission);
    }

    /**
     * A granted permission shows nothing. When the system would still show a rationale, the user
     * only denied it this time; otherwise the never-ask-again text is shown. Both texts include
     * the app name.
     */
    private void showStorageDenied(Permission permission) {
        if (permission.granted) return;

        if (permission.shouldShowRequestPermissionRationale)
            Toast.makeText(this, getString(R.string.activity_permissions_storage_denied, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, getString(R.string.activity_permissions_storage_never_ask_again, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
        }

    /**
     * The same message choice as for storage, with the location texts.
     */
    private void showLocationDenied(Permission permission) {
        if (permission.granted) return;

        if (permission.shouldShowRequestPermissionRationale)
            Toast.makeText(this, getString(R.string.activity_permissions_location_denied, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, getString(R.string.activity_permissions_location_never_ask_again, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
        }

    /**
     * Shown for LENGTH_LONG, unlike the location and storage toasts.
     */
    private void showContactsDenied(boolean granted) {
        if (granted) return;

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS))
            Toast.makeText(this, getString(R.string.activity_permissions_contacts_denied, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, getString(R.string.activity_permissions_contacts_never_ask_again, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
        }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound to this activity; every request method depends on it.
        permissionsHelper = new RxPermissions(this);
    }
}
