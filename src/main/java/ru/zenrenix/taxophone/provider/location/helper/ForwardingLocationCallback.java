/*
 * Wraps another LocationCallback and passes each location result to it after the base class
 * handler runs. Only onLocationResult is forwarded; other callbacks such as availability changes
 * stay with the base class. The delegate must be non-null, or forwarding throws.
 */
package ru.zenrenix.taxophone.provider.location.helper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class ForwardingLocationCallback extends LocationCallback {
    private final LocationCallback delegate;

    public ForwardingLocationCallback(final LocationCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);

        this.delegate.onLocationResult(locationResult);
    }
}
