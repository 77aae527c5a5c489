/*
 * Obtains one location fix for subclasses from the source chosen by the shared LocationCache: the
 * fused Google client, the platform LocationManager, or a Yandex location stream. A fallback mode
 * can run several of these sources at once. A subclass calls requestSingleLocation or
 * requestLocationWithTimeout (the second one requests permissions first); the location settings
 * check then starts the sources through openDrawer. The first callback to accept a fix sets
 * locationObtained, hands the fix to each pending listener once, clears that listener and usually
 * writes the fix to LocationCache. onCreate builds the clients, onPause stops updates, onResume
 * restarts them when no location is cached, and onDestroy releases everything.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.tbruyelle.rxpermissions2.Permission;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.location.LocationCache;
import ru.zenrenix.taxophone.provider.location.helper.ForwardingLocationCallback;
import ru.zenrenix.taxophone.provider.location.helper.YandexLocationClient;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * Base activity that handles obtaining the location
 */
@SuppressLint("Registered")
public class BaseLocationActivity extends PermissionsActivity {

    /**
     * Obtained only in device or fallback mode and only with permission, otherwise null, so every
     * use is null-checked.
     */
    private LocationManager locationManager;
    /**
     * Built by updateMenuItems, registered by requestDeviceUpdates and unregistered after its
     * first accepted fix.
     */
    private LocationListener deviceLocationListener;

    /**
     * Claimed by whichever source delivers first so later callbacks are ignored; reset to false by
     * both request methods and by onYandexError.
     */
    private boolean locationObtained;
    /**
     * Set once the Yandex stream fails and never cleared, which keeps shouldUseFallback true for
     * the rest of this activity's life.
     */
    private boolean fallbackEnabled;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * The same wrapper instance is passed to both requestLocationUpdates and
     * removeLocationUpdates, because removal matches by instance.
     */
    private ForwardingLocationCallback locationCallbackWrapper;

    /**
     * Created in onCreate and cleared in onDestroy; holds the permission request subscriptions.
     */
    private CompositeDisposable disposables;
    /**
     * Two-second delayed delivery used in fallback mode; the device listener disposes it when a
     * device fix arrives first.
     */
    private Disposable deviceTimeout;
    private Disposable yandexSubscription;

    /**
     * Pending listener from requestSingleLocation; it is invoked at most once and then nulled.
     */
    private LocationResultListener firstListener;
    /**
     * Pending listener from requestLocationWithTimeout; it follows the same one-shot rule as
     * firstListener.
     */
    private LocationResultListener secondListener;

    private String getGpsStatusText() {
        return LocationCache.getInstance().isGpsEnabled()
                ? "using GPS"
                : "GPS not used";
    }

    /**
     * Waits 2000 ms and then calls deliverGoogleLocation on the main thread. For example, a fused
     * fallback fix arrives at t=0 without claiming the request. If a device fix comes at t=1s, the
     * device listener delivers it and disposes this timer; otherwise the listeners get the fused
     * fix at t=2s.
     */
    private void scheduleDelayedLocation(final Location location) {
        deviceTimeout = Completable.timer(2000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> deliverGoogleLocation(location), this::onTimeoutError);
    }

    /**
     * The settings response is not inspected; reaching success is enough to start the configured
     * sources.
     */
    private void onSettingsResolved(final LocationSettingsResponse settingsResponse) {

        openDrawer();
    }

    /**
     * Logs the timer failure and disposes the timer so it is treated as finished.
     */
    private void onTimeoutError(final Throwable throwable)
            throws Exception {
        Logger.getInstance().logException(throwable);

        deviceTimeout.dispose();
    }

    /**
     * Returns without doing anything when permission is missing. Otherwise it checks system
     * location settings against locationRequest, creating a default request if initDrawerListener
     * did not build one. Success starts the sources through onSettingsResolved, and failure goes
     * to onSettingsFailure with the isTimeout flag.
     */
    private void showContactsDenied(final boolean isTimeout) {
        if (!hasLocationPermission()) {
            return;
        }

        if (locationRequest == null) {
            locationRequest = new LocationRequest();
        }
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, this::onSettingsResolved);
        task.addOnFailureListener(this, e -> onSettingsFailure(isTimeout, e));
    }

    /**
     * Only a granted permission continues; a denial ends here and secondListener stays pending.
     */
    private void onPermissionResult(boolean isTimeout, Permission permission)
            throws Exception {
        if (permission.granted) {
            showContactsDenied(isTimeout);
        }
    }

    /**
     * Acts only when isTimeout is true and the failure can be resolved. It records the current
     * time in the cache and shows the system resolution dialog, whose result returns through
     * onActivityResult under the same request code. Other failures are dropped, and a failed
     * dialog launch is ignored.
     */
    private void onSettingsFailure(boolean isTimeout, Exception e) {
        if (isTimeout) {
            if (e instanceof ResolvableApiException) {
                try {
                    LocationCache.getInstance().setTimeout(System.currentTimeMillis());
                    ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                    resolvableApiException.startResolutionForResult(this, 0x1090);
                } catch (IntentSender.SendIntentException ignore) {
                }
            }
        }
    }

    /**
     * Runs only from the delayed timer and delivers only when no source has claimed the request in
     * the meantime. It does not write the cache, because both callers store the fix before
     * scheduling this.
     */
    private void deliverGoogleLocation(final Location location)
            throws Exception {
        if (!locationObtained) {
            // The class lock serialises the listener hand-off and logging with the other sources'
            // cache writes.
            synchronized (BaseLocationActivity.class) {
                locationObtained = true;
                if (firstListener != null) {
                    firstListener.onLocationResult(location);
                    firstListener = null;
                }
                if (secondListener != null) {
                    secondListener.onLocationResult(location);
                    secondListener = null;
                }
                Logger.getInstance().logDebug(BaseLocationActivity.class, String.format("Location obtained from google api %1$s", getGpsStatusText()));
                deviceTimeout.dispose();
            }
        }
    }

    /**
     * Static, so it can be used as a method reference that does not capture the activity.
     */
    private static void logLocationError(final Throwable throwable)
            throws Exception {
        Logger.getInstance().logException(throwable);
    }

    /**
     * A fix with latitude or longitude exactly 0 is treated as empty and ignored, and the stream
     * stays open; for example (55.75, 0.0) is rejected. The first fix that is accepted claims the
     * request.
     */
    private void deliverYandexLocation(final Location location)
            throws Exception {
        if (!locationObtained && location.getLatitude() != 0d && location.getLongitude() != 0d) {
            locationObtained = true;

            // The stream is disposed before the listeners run, so no further emissions arrive.
            if (yandexSubscription != null) {
                yandexSubscription.dispose();
                yandexSubscription = null;
            }
            if (firstListener != null) {
                firstListener.onLocationResult(location);
                firstListener = null;
            }
            if (secondListener != null) {
                secondListener.onLocationResult(location);
                secondListener = null;
            }
            synchronized (BaseLocationActivity.class) {
                LocationCache.getInstance().setLocation(location);
                String statusText = "GPS not used";
                Logger.getInstance().logDebug(BaseLocationActivity.class, String.format("Location obtained from yandex api %1$s", statusText));
            }

            if (shouldUseFallback()) {
                scheduleDelayedLocation(location);
            }
        }
    }

    /**
     * On a Yandex failure it releases the claim, turns on fallback permanently, and then builds
     * and starts the device and fused sources through setupNavigationListener.
     */
    private void onYandexError(final Throwable throwable)
            throws Exception {
        locationObtained = false;
        fallbackEnabled = true;
        Logger.getInstance().logException(throwable);
        setupNavigationListener();
    }

    /**
     * The LocationManager is fetched only in device or fallback mode and only with permission;
     * updateMenuItems and requestDeviceUpdates skip while it is null.
     */
    private void initNavigation() {
        if (isDeviceLocationEnabled() || shouldUseFallback()) {
            if (hasLocationPermission()) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }
        }
    }

    /**
     * Requests a fix about every 1000 ms, accepts one as fast as every 500 ms, and takes its
     * priority from the GPS preference.
     */
    private void initDrawerListener() {
        if (isGoogleLocationEnabled() || shouldUseFallback()) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            locationRequest = new LocationRequest();
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(500);
            locationRequest.setPriority(getLocationPriority());
        }
    }

    /**
     * Builds the fused callback only when the fused client exists, and registers it through
     * ForwardingLocationCallback.
     */
    private void setupHeader() {
        if ((isGoogleLocationEnabled() || shouldUseFallback()) && fusedLocationClient != null) {
            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(final LocationResult locationResult) {
                    if (!locationObtained) {
                        // The flag is set only in fused mode, so in fallback the delayed delivery
                        // or a later device or Yandex fix can still be delivered.
                        if (isGoogleLocationEnabled()) {
                            locationObtained = true;
                        }
                        // getLastLocation takes the most recent fix in the delivered batch.
                        Location location = locationResult.getLastLocation();
                        // Listeners are served directly only in fused mode; in fallback the fix
                        // reaches them only through the delayed delivery.
                        if (firstListener != null && isGoogleLocationEnabled()) {
                            firstListener.onLocationResult(location);
                            firstListener = null;
                        }
                        if (secondListener != null && isGoogleLocationEnabled()) {
                            secondListener.onLocationResult(location);
                            secondListener = null;
                        }
                        // Updates stop after the first callback in every mode, so fused mode
                        // yields at most one fix per request.
                        if (fusedLocationClient != null) {
                            fusedLocationClient.removeLocationUpdates(locationCallbackWrapper);
                        }
                        synchronized (BaseLocationActivity.class) {
                            if (isGoogleLocationEnabled() || shouldUseFallback()) {
                                Logger.getInstance().logDebug(BaseLocationActivity.class, String.format("Location obtained from google api %1$s", getGpsStatusText()));
                                LocationCache.getInstance().setLocation(location);
                            }
                        }
                        if (shouldUseFallback()) {
                            scheduleDelayedLocation(location);
                        }
                    }
                }
            };
            locationCallbackWrapper = new ForwardingLocationCallback(locationCallback);
        }
    }

    /**
     * Builds a device listener with two branches. In device mode it delivers directly. In fallback
     * it also cancels any pending delayed delivery, so a device fix takes precedence over a fused
     * fix that is waiting.
     */
    private void updateMenuItems() {
        if ((isDeviceLocationEnabled() || shouldUseFallback()) && locationManager != null) {
            deviceLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    if (!locationObtained) {
                        if (isDeviceLocationEnabled()) {
                            locationObtained = true;
                            if (firstListener != null) {
                                firstListener.onLocationResult(location);
                                firstListener = null;
                            }
                            if (secondListener != null) {
                                secondListener.onLocationResult(location);
                                secondListener = null;
                            }
                            if (locationManager != null) {
                                // Unregisters after the first accepted fix, so each request yields
                                // a single device fix.
                                locationManager.removeUpdates(deviceLocationListener);
                            }
                            synchronized (BaseLocationActivity.class) {
                                LocationCache.getInstance().setLocation(location);
                                Logger.getInstance().logDebug(BaseLocationActivity.class, String.format("Location obtained from device api %1$s", getGpsStatusText()));
                            }
                        } else if (shouldUseFallback()) {
                            locationObtained = true;
                            // Cancels the two-second timer so the fused fix is not delivered as
                            // well.
                            if (deviceTimeout != null) {
                                deviceTimeout.dispose();
                                deviceTimeout = null;
                            }
                            if (firstListener != null) {
                                firstListener.onLocationResult(location);
                                firstListener = null;
                            }
                            if (secondListener != null) {
                                secondListener.onLocationResult(location);
                                secondListener = null;
                            }
                            if (locationManager != null) {
                                locationManager.removeUpdates(deviceLocationListener);
                            }
                            synchronized (BaseLocationActivity.class) {
                                LocationCache.getInstance().setLocation(location);
                                Logger.getInstance().logDebug(BaseLocationActivity.class, String.format("Location obtained from device api %1$s", getGpsStatusText()));
                            }
                        }
                    }
                }

                // These provider callbacks are required by the interface and are no-ops here.
                @Override
                public void onStatusChanged(final String provider, final int status, final Bundle extras) {
                }

                @Override
                public void onProviderEnabled(final String provider) {
                }

                @Override
                public void onProviderDisabled(final String provider) {
                }
            };
        }
    }

    /**
     * Subscribes to the Yandex stream on the io scheduler and handles results on the main thread;
     * fixes go to deliverYandexLocation and errors to onYandexError.
     */
    private void updateNewsCounter() {
        yandexSubscription = YandexLocationClient.observeLocation(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::deliverYandexLocation, this::onYandexError);
    }

    /**
     * Creates any missing client before building the callbacks, because updateMenuItems and
     * setupHeader skip while their client is null. It then requests both device and fused updates.
     */
    private void setupNavigationListener() {
        if (fusedLocationClient == null) {
            initDrawerListener();
        }
        if (locationManager == null) {
            initNavigation();
        }

        updateMenuItems();
        setupHeader();
        requestDeviceUpdates();
        isBalanceVisible();
    }

    /**
     * Picks sources in priority order: the fused client, then the device provider, then Yandex
     * when isProviderAllowed and a network is present, then fallback. For example, with
     * isProviderAllowed true but no network, shouldUseFallback is true and the fallback branch
     * runs device and fused updates without Yandex.
     */
    private void openDrawer()
            throws SecurityException {
        if (isGoogleLocationEnabled()) {

            isBalanceVisible();
        } else if (isDeviceLocationEnabled()) {
            requestDeviceUpdates();

        } else if (isProviderAllowed() && isNetworkAvailable()) {
            updateNewsCounter();
        } else if (shouldUseFallback()) {
            requestDeviceUpdates();
            isBalanceVisible();

            // Yandex is also queried when a network is present and GPS is not preferred
            if (isNetworkAvailable() && !LocationCache.getInstance().isGpsEnabled()) {
                updateNewsCounter();
            }
        }
    }

    /**
     * Requests fused updates only when the client exists and permission is granted; the null
     * looper makes callbacks run on the calling thread's looper.
     */
    @SuppressLint("MissingPermission")
    private void isBalanceVisible() {
        if (fusedLocationClient != null && hasLocationPermission()) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallbackWrapper, null);
        }

    }

    @SuppressLint("MissingPermission")
    private void requestDeviceUpdates() {
        if (locationManager != null && deviceLocationListener != null) {
            locationManager.requestLocationUpdates(getLocationProvider(), 0, 0f, deviceLocationListener);
        }

    }

    /**
     * The expiry is the cache's last update time plus 30 minutes, so an update at 12:00 expires at
     * 12:30.
     */
    private Calendar getLocationExpiry() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(LocationCache.getInstance().getUpdateTime());
        calendar.add(Calendar.MINUTE, 30);
        return calendar;
    }

    private boolean isProviderAllowed() {
        return LocationCache.getInstance().isApiKind3();
    }

    /**
     * A network counts as available when Wi-Fi is switched on or a SIM is present; actual
     * connectivity is not checked.
     */
    private boolean isNetworkAvailable() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean hasWifi = wifiManager != null && wifiManager.isWifiEnabled();

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasMobileNetwork = telephonyManager != null && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;

        return hasWifi || hasMobileNetwork;
    }

    private boolean isGoogleLocationEnabled() {
        return LocationCache.getInstance().isApiKind0();
    }

    private boolean isDeviceLocationEnabled() {
        return LocationCache.getInstance().isApiKind1();
    }

    /**
     * Fallback applies when the cache selects it, when isProviderAllowed holds with no network (so
     * Yandex cannot run), or once Yandex has failed.
     */
    private boolean shouldUseFallback() {
        return LocationCache.getInstance().isApiKind2() || isProviderAllowed() && !isNetworkAvailable() || fallbackEnabled;
    }

    private String getLocationProvider() {
        boolean useGps = LocationCache.getInstance().isGpsEnabled();
        return useGps
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
    }

    private int getLocationPriority() {
        boolean useGps = LocationCache.getInstance().isGpsEnabled();
        return useGps
                ? LocationRequest.PRIORITY_HIGH_ACCURACY
                : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    /**
     * Stores the chosen city in CityProvider. If company selection is still needed, it opens
     * SelectVtmActivity without saving. Otherwise it saves and commits the city, clears app data
     * and restarts from InitialActivity. Both paths finish this activity.
     */
    protected void onSelectionConfirmed(final GeoObject t) {
        CityProvider.getInstance().selectCity(t);
        if (CityProvider.getInstance().needsCompanySelection()) {
            SelectVtmActivity.start(this);
        } else {
            CityProvider.getInstance().saveCity(t);
            CityProvider.getInstance().commitCity();
            AppCleaner.getInstance().clear();

            InitialActivity.start(this);
        }
        finish();
    }

    /**
     * Resets the claim and stores the listener without requesting permissions. The resolution
     * dialog is offered only when the caller asks for it and the cache reports that the previous
     * timeout has expired.
     */
    protected void requestSingleLocation(final LocationResultListener resultListener, final boolean isTimeout) {
        locationObtained = false;
        firstListener = resultListener;

        showContactsDenied(isTimeout && LocationCache.getInstance().isTimeoutExpired());
    }

    protected void resetAndExit() {
        CityProvider.getInstance().clearCity();
        AppCleaner.getInstance().clear();

        InitialActivity.start(this);
        finish();
    }

    /**
     * Returns true up to and including the expiry instant, so at exactly 12:30 in the example
     * above it is still true.
     */
    protected boolean isWithinLocationWindow() {
        Calendar expires = getLocationExpiry();
        Calendar now = Calendar.getInstance();
        return now.compareTo(expires) <= 0;
    }

    /**
     * Below API 23 permissions are granted at install time, so the check passes; from API 23 on,
     * both fine and coarse location must be granted.
     */
    protected boolean hasLocationPermission() {
        return VERSION.SDK_INT < VERSION_CODES.M
                || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Fetches its own LocationManager, so the result does not depend on the field having been
     * initialised.
     */
    protected boolean isLocationProviderEnabled() {
        boolean useGps = LocationCache.getInstance().isGpsEnabled();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(useGps
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks for permissions first, and the settings check follows only on grant. The subscription
     * is stored in disposables, which exists only after onCreate, so that onDestroy cancels it.
     */
    protected void requestLocationWithTimeout(final LocationResultListener resultListener, final boolean isTimeout) {
        locationObtained = false;
        secondListener = resultListener;

        Disposable subscription = requestLocationPermissions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((permission) -> onPermissionResult(isTimeout, permission), BaseLocationActivity::logLocationError);

        disposables.add(subscription);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Matches the request code passed to startResolutionForResult; only RESULT_OK starts the
        // sources, and a cancelled dialog leaves the listeners pending.
        if (requestCode == 0x1090) {
            if (resultCode == Activity.RESULT_OK) {
                openDrawer();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The clients come first because setupHeader and updateMenuItems build their callbacks
        // only when the clients exist.
        initNavigation();
        initDrawerListener();
        setupHeader();
        updateMenuItems();

        disposables = new CompositeDisposable();
    }

    @Override
    protected void onDestroy() {
        // Updates are removed before the callback references are nulled, because removal needs the
        // same instances that were registered.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallbackWrapper);
            fusedLocationClient = null;
        }
        if (deviceTimeout != null && !deviceTimeout.isDisposed()) {
            deviceTimeout.dispose();
        }
        if (yandexSubscription != null && !yandexSubscription.isDisposed()) {
            yandexSubscription.dispose();
        }

        locationCallbackWrapper = null;
        firstListener = null;
        secondListener = null;

        if (locationManager != null) {
            locationManager.removeUpdates(deviceLocationListener);
            locationManager = null;
        }
        deviceLocationListener = null;
        disposables.clear();

        super.onDestroy();
    }

    /**
     * Stops all updates but keeps the clients and callbacks, so openDrawer in onResume can
     * re-register them.
     */
    @Override
    protected void onPause() {
        if (locationManager != null) {
            locationManager.removeUpdates(deviceLocationListener);
        }
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallbackWrapper);
        }
        if (yandexSubscription != null && !yandexSubscription.isDisposed()) {
            yandexSubscription.dispose();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Restarts location sources only when nothing is cached yet and no referral is active.
        super.onResume();

        if (LocationCache.getInstance().getLocation() == null && !ReferralProvider.getInstance().isReferralActive()) {
            openDrawer();
        }
    }

    /**
     * One-shot receiver of the first accepted fix for a request.
     */
    public interface LocationResultListener {
        void onLocationResult(Location location);
    }
}
