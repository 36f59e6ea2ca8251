package ru.zenrenix.taxophone.core.location.providers;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Hands the fused provider's results on to a callback until release. The provider may keep this
 * wrapper after the updates are removed; once released it holds the callback (and what the
 * callback refers to, such as an activity) no longer and drops late results.
 */
public class FusedLocationCallbackWrapper extends LocationCallback {
    private LocationCallback callback;

    public FusedLocationCallbackWrapper(LocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        LocationCallback callback = this.callback;
        if (callback != null) {
            callback.onLocationResult(locationResult);
        }
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        LocationCallback callback = this.callback;
        if (callback != null) {
            callback.onLocationAvailability(locationAvailability);
        }
    }

    public void release() {
        callback = null;
    }

    public boolean isReleased() {
        return callback == null;
    }
}
