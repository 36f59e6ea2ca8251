package ru.zenrenix.taxophone.core.location.providers;

import android.location.Location;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.reactivex.Single;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The network-based location source (the one the settings call Yandex): one fix of balanced,
 * network-level accuracy from the fused location provider. No fix at all is an error, so the
 * caller can fall back to the other sources.
 */
public class YandexLocationProvider {

    /** Needs the location permission; without it the Single fails with a SecurityException */
    public static Single<Location> requestLocation() {
        return Single.create(emitter -> LocationServices.getFusedLocationProviderClient(TaxophoneApplication.instance())
                .getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, null)
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        emitter.onSuccess(location);
                    } else {
                        emitter.onError(new IllegalStateException("no location fix"));
                    }
                })
                .addOnFailureListener(emitter::onError));
    }
}
